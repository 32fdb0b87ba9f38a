/*
 * Records one instruction in a method that refers to a struct type: the owning class, the method
 * id from ASMUtils.getMethodId, and the instruction's index in that method's instruction list when
 * it was scanned.
 */
package io.karma.jvn.feature.struct;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;

public final class StructMethodUsage {
    public final Type ownerType;
    public final String methodId;
    public final int instruction;

    StructMethodUsage(
            @NotNull final Type ownerType,
            @NotNull final String methodId,
            final int instruction
    ) {
        this.ownerType = ownerType;
        this.methodId = methodId;
        this.instruction = instruction;
    }

    @NotNull
    public Type getOwnerType() {
        return ownerType;
    }

    @NotNull
    public String getMethodId() {
        return methodId;
    }

    public int getInstruction() {
        return instruction;
    }
}
