/*
 * Holds an analyzed struct's type and its fields in declaration order, and derives the total size
 * and per-field byte offsets from the fields' size suppliers, with fields packed back to back.
 */
package io.karma.jvn.feature.struct;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;

public final class StructInfo {
    public final Type type;
    public final StructFieldInfo[] fields;

    StructInfo(@NotNull final Type type, final StructFieldInfo... fields) {
        this.type = type;
        this.fields = fields;
    }

    @NotNull
    public Type getType() {
        return type;
    }

    @NotNull
    public StructFieldInfo[] getFields() {
        return fields;
    }

    public long getSize() {
        return Arrays.stream(fields).mapToLong(StructFieldInfo::getSize).sum();
    }

    /**
     * For field sizes 4, 8 and 2, index 2 gives 4 + 8 = 12 and getSize gives 14; index 0 always
     * gives 0.
     */
    public long getFieldOffset(final int index) {
        if (index < 0 || index >= fields.length) {
            throw new IndexOutOfBoundsException();
        }
        // The offset is the combined size of all preceding fields
        long offset = 0L;
        for (int i = 0; i < index; i++) {
            offset += fields[i].getSize();
        }
        return offset;
    }
}
