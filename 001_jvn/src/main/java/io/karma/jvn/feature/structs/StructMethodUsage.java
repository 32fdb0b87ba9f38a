/*
 * Holds one recorded struct usage inside a method: the owner type, a method id, a range of
 * instruction positions (the needle), and two flags. The flags say whether the target is a local
 * variable and whether the value is temporary. All five fields are final and are set once in the
 * constructor.
 */
package io.karma.jvn.feature.structs;

import io.karma.kommons.range.IntRange;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;

public final class StructMethodUsage {
    public final Type ownerType;
    public final String methodId;
    /**
     * Range of instruction indices in the method's list; StructMethodUsageProcessor passes it to
     * ASMUtils.subList to pick the instructions it removes.
     */
    public final IntRange needle;
    public final boolean isStack;
    public final boolean isTemporary;

    public StructMethodUsage(final @NotNull Type ownerType, final @NotNull String methodId, final @NotNull IntRange needle, final boolean isStack, final boolean isTemporary) {
        this.ownerType = ownerType;
        this.methodId = methodId;
        this.needle = needle;
        this.isStack = isStack;
        this.isTemporary = isTemporary;
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, so a usage set holds at most one entry
        // per distinct combination.
        return Objects.hash(ownerType, methodId, needle, isStack, isTemporary);
    }

    @Override
    public boolean equals(final Object obj) {
        // Also rejects null, since instanceof is false for it.
        if (!(obj instanceof StructMethodUsage)) {
            return false;
        }
        final var other = (StructMethodUsage) obj;
        return other.ownerType.equals(ownerType) && other.methodId.equals(methodId) && other.needle.equals(needle)
                && other.isStack == isStack && other.isTemporary == isTemporary;
    }

    @Override
    public String toString() {
        // Prints owner, method id and both flags separated by colons; the needle is left out, so
        // usages that differ only in range print alike.
        final var builder = new StringBuilder();
        builder.append(ownerType);
        builder.append(':');
        builder.append(methodId);
        builder.append(':');
        builder.append(isStack);
        builder.append(':');
        builder.append(isTemporary);
        return builder.toString();
    }

    @NotNull
    public Type getOwnerType() {
        return this.ownerType;
    }

    @NotNull
    public String getMethodId() {
        return this.methodId;
    }

    @NotNull
    public IntRange getNeedle() {
        return this.needle;
    }

    public boolean isStack() {
        return this.isStack;
    }

    public boolean isTemporary() {
        return this.isTemporary;
    }
}
