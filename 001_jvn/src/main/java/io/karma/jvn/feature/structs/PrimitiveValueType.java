/*
 * Maps each JVM primitive type to its byte size and alignment for struct layout, with a static
 * lookup from an ASM Type back to its constant.
 */
package io.karma.jvn.feature.structs;

import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;

/**
 * {@link IValueType} implementation for primitives.
 */
public enum PrimitiveValueType implements IValueType {
    /**
     * Each constant's alignment equals its size; boolean takes one byte like byte, and char takes
     * two like short.
     */
    BOOLEAN(Type.BOOLEAN_TYPE, 1, 1),
    BYTE(Type.BYTE_TYPE, 1, 1),
    CHAR(Type.CHAR_TYPE, 2, 2),
    SHORT(Type.SHORT_TYPE, 2, 2),
    INT(Type.INT_TYPE, 4, 4),
    LONG(Type.LONG_TYPE, 8, 8),
    FLOAT(Type.FLOAT_TYPE, 4, 4),
    DOUBLE(Type.DOUBLE_TYPE, 8, 8);

    /**
     * Filled once by the static initializer below with one entry per constant, and only read
     * afterwards.
     */
    private static final HashMap<Type, PrimitiveValueType> typeToPrimitiveType = new HashMap<>();

    static {
        typeToPrimitiveType.put(Type.BOOLEAN_TYPE, BOOLEAN);
        typeToPrimitiveType.put(Type.BYTE_TYPE, BYTE);
        typeToPrimitiveType.put(Type.CHAR_TYPE, CHAR);
        typeToPrimitiveType.put(Type.SHORT_TYPE, SHORT);
        typeToPrimitiveType.put(Type.INT_TYPE, INT);
        typeToPrimitiveType.put(Type.LONG_TYPE, LONG);
        typeToPrimitiveType.put(Type.FLOAT_TYPE, FLOAT);
        typeToPrimitiveType.put(Type.DOUBLE_TYPE, DOUBLE);
    }

    private final Type type;
    private final long size;
    private final long alignment;

    PrimitiveValueType(final @NotNull Type type, final long size, final long alignment) {
        this.type = type;
        this.size = size;
        this.alignment = alignment;
    }

    /**
     * For a type with no entry, such as an object type or VOID_TYPE, HashMap.get returns null, so
     * callers pass only primitive types.
     */
    public static @NotNull PrimitiveValueType fromType(final @NotNull Type type) {
        return typeToPrimitiveType.get(type);
    }

    @Override
    public @NotNull Type getType() {
        return type;
    }

    @Override
    public long getSize() {
        return size;
    }

    @Override
    public long getAlignment() {
        return alignment;
    }
}
