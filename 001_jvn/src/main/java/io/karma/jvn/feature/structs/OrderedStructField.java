package io.karma.jvn.feature.structs;

import org.jetbrains.annotations.NotNull;

/**
 * A struct field together with its offset inside the struct/union layout.
 */
public final class OrderedStructField {
    /**
     * Both values are final, so a changed layout needs new instances.
     */
    public final StructField field;
    public final long offset;

    public OrderedStructField(final @NotNull StructField field, final long offset) {
        this.field = field;
        this.offset = offset;
    }

    public @NotNull StructField getField() {
        return field;
    }

    public long getOffset() {
        return offset;
    }
}
