/*
 * Holds one recorded memory-intrinsic use: the owning class type, a method identifier string, an
 * instruction number and a raw flag, each with a getter.
 */
package io.karma.jvn.feature.memory;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;

public final class MemoryIntrinsicsUsage {
    public final Type ownerType;
    public final String methodId;
    public final int instruction;
    /**
     * Unlike the other fields, this one is not final and can be changed after construction.
     */
    public boolean isRaw;

    MemoryIntrinsicsUsage(final @NotNull Type ownerType, final @NotNull String methodId,
            final int instruction, final boolean isRaw) {
        this.ownerType = ownerType;
        this.methodId = methodId;
        this.instruction = instruction;
        this.isRaw = isRaw;
    }

    public @NotNull Type getOwnerType() {
        return ownerType;
    }

    public @NotNull String getMethodId() {
        return methodId;
    }

    public int getInstruction() {
        return instruction;
    }

    public boolean isRaw() {
        return isRaw;
    }
}
