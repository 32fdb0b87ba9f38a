/*
 * Describes one struct or union member by name, value type and marshalling flag, all set once in
 * the constructor.
 */
package io.karma.jvn.feature.structs;

import org.jetbrains.annotations.NotNull;

/**
 * A basic struct/union field.
 */
public final class StructField {
    public final String name;
    public final IValueType valueType;
    public final boolean isMarshalled;

    public StructField(final @NotNull String name, final @NotNull IValueType valueType,
            final boolean isMarshalled) {
        this.name = name;
        this.valueType = valueType;
        this.isMarshalled = isMarshalled;
    }

    public @NotNull String getName() {
        return name;
    }

    public @NotNull IValueType getValueType() {
        return valueType;
    }

    public boolean isMarshalled() {
        return isMarshalled;
    }
}
