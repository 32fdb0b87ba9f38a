package io.karma.jvn.feature.structs;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;

/**
 * A base struct/union field type, implemented by {@link PrimitiveValueType} and {@link StructValueType}.
 */
public interface IValueType {
    @NotNull Type getType();

    /**
     * Size and alignment are in bytes, e.g. 4 and 4 for INT.
     */
    long getSize();

    long getAlignment();
}
