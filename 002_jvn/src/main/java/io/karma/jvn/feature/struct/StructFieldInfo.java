/*
 * Describes one field of an analyzed struct: its ASM type and a supplier for its byte size, which
 * StructInfo sums to get struct sizes and field offsets.
 */
package io.karma.jvn.feature.struct;

import java.util.function.LongSupplier;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;

public final class StructFieldInfo {
    public final Type type;
    public final LongSupplier sizeGetter;

    StructFieldInfo(@NotNull final Type type, @NotNull final LongSupplier sizeGetter) {
        this.type = type;
        this.sizeGetter = sizeGetter;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    public long getSize() {
        return sizeGetter.getAsLong();
    }
}
