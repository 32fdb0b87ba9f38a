/*
 * Records that a class declares a field of a struct type: the declaring class, the struct type and
 * the field name. StructUsagePreProcessor creates these, and StructUsagePostProcessor matches them
 * against fields by name and type.
 */
package io.karma.jvn.feature.struct;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;

public final class StructFieldUsage {
    public final Type ownerType;
    public final Type structType;
    public final String fieldName;

    StructFieldUsage(
            @NotNull final Type ownerType,
            @NotNull final Type structType,
            @NotNull final String fieldName
    ) {
        this.ownerType = ownerType;
        this.structType = structType;
        this.fieldName = fieldName;
    }

    @NotNull
    public Type getOwnerType() {
        return ownerType;
    }

    @NotNull
    public Type getStructType() {
        return structType;
    }

    @NotNull
    public String getFieldName() {
        return fieldName;
    }
}
