/*
 * Records a field of struct or union type found in some class: its owner, field name and access
 * flags. It also holds a map from generated flat field names to the struct fields they stand for.
 * An empty map marks a union usage.
 */
package io.karma.jvn.feature.structs;

import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;

/**
 * A struct/union field usage to be transformed.
 */
public final class StructFieldUsage {
    public final Type ownerType;
    public final String fieldName;
    public final Map<String, StructField> unrolledFields;
    public final int access;

    public StructFieldUsage(final @NotNull Type ownerType, final @NotNull String fieldName,
            final @NotNull Map<String, StructField> unrolledFields, final int access) {
        this.ownerType = ownerType;
        this.fieldName = fieldName;
        this.unrolledFields = unrolledFields;
        this.access = access;
    }

    /**
     * Access is left out of the hash but checked in equals; objects equal under equals still hash
     * alike, so hash-based sets stay consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ownerType, fieldName);
    }

    @Override
    public boolean equals(final @Nullable Object o) {
        if(!(o instanceof StructFieldUsage)) {
            return false;
        }
        final StructFieldUsage other = (StructFieldUsage) o;
        // unrolledFields takes no part in equality.
        return other.ownerType.equals(ownerType) && other.fieldName.equals(fieldName) && other.access == access;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        // For owner Lcom/x/A;, field pos and access 2 this gives Lcom/x/A;:pos:2.
        builder.append(ownerType).append(':').append(fieldName).append(':').append(access);
        return builder.toString();
    }

    public @NotNull Type getOwnerType() {
        return ownerType;
    }

    public @NotNull String getFieldName() {
        return fieldName;
    }

    public @NotNull Map<String, StructField> getUnrolledFields() {
        return unrolledFields;
    }

    public int getAccess() {
        return access;
    }

    /**
     * buildStructInfo rejects a struct with no fields, so only union usages, created with an empty
     * map, return true.
     */
    public boolean isUnion() {
        return unrolledFields.isEmpty();
    }
}
