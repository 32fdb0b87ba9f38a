/*
 * Bundles a test on FieldNode, an optional replacement type and a size supplier into one value
 * with final fields. The size comes from calling the supplier on each getSize call, so it can
 * reflect values that are only known later.
 */
package io.karma.jvn.feature.struct;

import java.util.function.LongSupplier;
import java.util.function.Predicate;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.FieldNode;

public final class StructFieldType {
    public final Predicate<FieldNode> predicate;
    public final Type newType;
    public final LongSupplier sizeGetter;

    public StructFieldType(
            @NotNull final Predicate<FieldNode> predicate,
            @Nullable final Type newType,
            @NotNull final LongSupplier sizeGetter
    ) {
        this.predicate = predicate;
        // May be null, as the constructor parameter allows.
        this.newType = newType;
        this.sizeGetter = sizeGetter;
    }

    @NotNull
    public Predicate<FieldNode> getPredicate() {
        return predicate;
    }

    @Nullable
    public Type getNewType() {
        return newType;
    }

    public long getSize() {
        return sizeGetter.getAsLong();
    }
}
