/*
 * Computes and holds the memory layout of a struct or union from an ordered sequence of fields:
 * each field's byte offset, the overall size and the alignment. One constructor takes the
 * alignment from the fields. The other receives the alignment and uses field alignments only for
 * offsets. getBlacklistedType walks nested struct fields recursively to detect a struct that
 * contains itself or a listed type.
 */
package io.karma.jvn.feature.structs;

import io.karma.jvn.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;

public final class StructValueType implements IValueType {
    public final Type type;
    public final long size;
    public final long alignment;
    public final HashMap<String, OrderedStructField> nameToField;
    /**
     * Fields in declaration order, each wrapped with its computed offset.
     */
    public final ArrayList<OrderedStructField> fields;
    public final boolean isUnion;

    public StructValueType(final @NotNull Type type, final @NotNull Iterable<StructField> fields, final boolean isUnion) {
        this.nameToField = new HashMap<>();
        this.fields = new ArrayList<>();
        this.type = type;
        this.isUnion = isUnion;
        // A union overlays its members: size is the largest member size and alignment is the
        // largest member alignment. Every member sits at offset 0.
        if (isUnion) {
            long size = 0L, alignment = 0L;
            for (final var fieldInfo : fields) {
                this.fields.add(new OrderedStructField(fieldInfo, 0L));
                size = Math.max(size, fieldInfo.getValueType().getSize());
                alignment = Math.max(alignment, fieldInfo.getValueType().getAlignment());
            }
            this.size = size;
            this.alignment = alignment;
        } else {
            // Each field is placed at the next multiple of its own alignment, then the offset
            // moves past its size, and the total is padded to the largest alignment. For byte,
            // int, byte (sizes and alignments 1, 4, 1) the offsets are 0, 4 and 8, the end is 9,
            // and the size is 12 with alignment 4.
            long offset = 0L, alignment = 0L;
            for (final var fieldInfo : fields) {
                offset = getNextMultiple(fieldInfo.getValueType().getAlignment(), offset);
                alignment = Math.max(alignment, fieldInfo.getValueType().getAlignment());
                this.fields.add(new OrderedStructField(fieldInfo, offset));
                offset += fieldInfo.getValueType().getSize();
            }
            // With no fields, both offset and alignment stay 0, so size is 0.
            this.size = getNextMultiple(alignment, offset);
            this.alignment = alignment;
        }
    }

    /**
     * Same layout rules, but the given alignment replaces the largest field alignment. Struct size
     * is padded to it: alignment 16 with one int ends at 4 and gives size 16. A union's size stays
     * the largest member size with no padding.
     */
    public StructValueType(final @NotNull Type type, final long alignment, final @NotNull Iterable<StructField> fields, final boolean isUnion) {
        this.nameToField = new HashMap<>();
        this.fields = new ArrayList<>();
        this.type = type;
        this.isUnion = isUnion;
        if (isUnion) {
            long size = 0L;
            for (final var fieldInfo : fields) {
                this.fields.add(new OrderedStructField(fieldInfo, 0L));
                size = Math.max(size, fieldInfo.getValueType().getSize());
            }
            this.size = size;
            this.alignment = alignment;
        } else {
            long offset = 0L;
            for (final var fieldInfo : fields) {
                offset = getNextMultiple(fieldInfo.getValueType().getAlignment(), offset);
                this.fields.add(new OrderedStructField(fieldInfo, offset));
                offset += fieldInfo.getValueType().getSize();
            }
            this.size = getNextMultiple(alignment, offset);
            this.alignment = alignment;
        }
    }

    // Rounds value up to the next multiple of multipleOf; a multipleOf of 0, the alignment of a
    // struct without fields, leaves value as it is.
    public static long getNextMultiple(final long multipleOf, final long value) {
        if (multipleOf == 0L) {
            return value;
        }
        // Adds multipleOf - 1 and drops the remainder: for 8 and 13, 20 - 4 = 16; for 8 and 16, 23
        // - 7 = 16, so exact multiples are unchanged.
        long multiple = value + multipleOf - 1L;
        multiple -= multiple % multipleOf;
        return multiple;
    }

    public boolean isUnion() {
        return isUnion;
    }

    /**
     * Returns this type when a struct field has the same type as its owner, and a nested type that
     * is in the blacklist. Otherwise it searches nested structs depth-first, passing the blacklist
     * extended with this type. Returns null if nothing is found.
     */
    public @Nullable Type getBlacklistedType(final @NotNull Set<Type> blacklist) {
        for (final var orderedField : fields) {
            final IValueType valueType = orderedField.getField().getValueType();
            // Only struct-typed fields can nest, so primitive and other value types are skipped.
            if (!(valueType instanceof StructValueType)) {
                continue;
            }
            final StructValueType structValueType = (StructValueType) valueType;
            if (type.equals(structValueType.getType())) {
                return type;
            }
            if (blacklist.contains(structValueType.getType())) {
                return structValueType.getType();
            }
            final Type blacklistType = structValueType.getBlacklistedType(CollectionUtils.newCombinedSet(HashSet::new, blacklist, type));
            if (blacklistType != null) {
                return blacklistType;
            }
        }
        return null;
    }

    @Override
    public @NotNull Type getType() {
        return this.type;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public long getAlignment() {
        return this.alignment;
    }

    @Override
    public String toString() {
        // Type, size and alignment joined by colons; the fields are not shown.
        final var builder = new StringBuilder();
        builder.append(type);
        builder.append(':');
        builder.append(size);
        builder.append(':');
        builder.append(alignment);
        return builder.toString();
    }
}
