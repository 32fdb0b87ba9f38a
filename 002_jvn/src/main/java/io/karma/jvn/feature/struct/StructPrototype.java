/*
 * Pairs a struct class type with its field types. StructDiscoveryPreProcessor builds one per
 * annotated class, and StructDiscoveryPostProcessor checks field types against the set of
 * prototype keys. Equality and hashing compare the type and the field types element by element, so
 * two instances built from the same class agree.
 */
package io.karma.jvn.feature.struct;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;

/**
 * <p>
 * This object represents the declared structure and contains the types
 * used for all the fields.
 */
public final class StructPrototype {
    public final Type type;
    public final Type[] fieldTypes;

    public StructPrototype(@NotNull final Type type, final Type... fieldTypes) {
        this.type = type;
        this.fieldTypes = fieldTypes;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    @NotNull
    public Type[] getFieldTypes() {
        return fieldTypes;
    }

    @Override
    public String toString() {
        return "StructPrototype{" +
                "type=" + type +
                ", fieldTypes=" + Arrays.toString(fieldTypes) +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof StructPrototype other)) {
            return false;
        }
        // Arrays.equals also compares order, so the same field types in another order are not
        // equal.
        return type.equals(other.type) && Arrays.equals(fieldTypes, other.fieldTypes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, Arrays.hashCode(fieldTypes));
    }
}
