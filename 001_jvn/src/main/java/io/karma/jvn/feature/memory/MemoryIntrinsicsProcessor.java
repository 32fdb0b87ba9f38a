/*
 * Recognizes a stack-allocation idiom in method bytecode that ends just before a given call
 * instruction. The idiom is a registered struct or union type pushed by LDC, passed to
 * IMemory.stackAlloc, and the result cast with CHECKCAST. The check is a static helper that takes
 * the struct layout map as a parameter. The public usages map groups MemoryIntrinsicsUsage records
 * by owning class type. Both class-processor hooks leave the class as it is.
 */
package io.karma.jvn.feature.memory;

import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.structs.StructValueType;
import io.karma.jvn.util.ASMUtils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * This class processes JVN memory intrinsics.
 */
public final class MemoryIntrinsicsProcessor extends AbstractClassProcessor<MemoryFeature> {
    /**
     * Keyed by owner class type; as a ConcurrentHashMap it can be accessed from several threads.
     */
    public final ConcurrentHashMap<Type, Set<MemoryIntrinsicsUsage>> usages = new ConcurrentHashMap<>();

    MemoryIntrinsicsProcessor() {
    }

    /**
     * Returns true only when the three instructions right before callInsn match the pattern. For
     * example, a call at index 5 checks indices 2, 3 and 4 in that order, and any mismatch returns
     * false at once.
     */
    private static boolean isRIStructInitializer(final @NotNull InsnList instructions,
            final @NotNull AbstractInsnNode callInsn, final @NotNull ConcurrentHashMap<Type, StructValueType> structTypes) {
        final int numInstructions = instructions.size();
        final int index = instructions.indexOf(callInsn);
        // With fewer than three instructions before the call, the three-step pattern cannot fit.
        if(index < 3 || index >= numInstructions) {
            return false;
        }
        /*
            Check the three instructions before the call for the following pattern:

            LDC T
            INVOKESTATIC IMemory.stackAlloc
            CHECKCAST

            ( T can be any registered JVN struct/union )
        */
        for(int i = 0; i < 3; i++) {
            final int currentIndex = index - (3 - i);
            final AbstractInsnNode insn = instructions.get(currentIndex);
            final int op = insn.getOpcode();
            switch(i) {
                case 0: {
                    if(op != Opcodes.LDC) {
                        return false;
                    }
                    // The LDC constant is parsed back from its string form, and it passes only if
                    // it is a Type that is a key of structTypes.
                    final Object cst = ASMUtils.parseConstant(((LdcInsnNode) insn).cst.toString());
                    if(!(cst instanceof Type) || !structTypes.containsKey(cst)) {
                        return false;
                    }
                    break;
                }
                case 1: {
                    if(op != Opcodes.INVOKESTATIC) {
                        return false;
                    }
                    final MethodInsnNode invokeInsn = (MethodInsnNode) insn;
                    final Type invokeOwnerType = Type.getObjectType(invokeInsn.owner);
                    // Owner, name and exact descriptor must all match, so other stackAlloc
                    // overloads are rejected.
                    if(!invokeOwnerType.equals(Types.I_MEMORY) || !invokeInsn.name.equals("stackAlloc")
                            || !invokeInsn.desc.equals(Types.IMemory.STACK_ALLOC_OBJ.getDescriptor())) {
                        return false;
                    }
                    break;
                }
                case 2: {
                    // Only the opcode is checked; the cast target type is not compared.
                    if(op != Opcodes.CHECKCAST) {
                        return false;
                    }
                    break;
                }
            }
        }
        return true;
    }

    @Override
    public synchronized void preProcess(final @NotNull Type type, final @NotNull ClassNode classNode) {
    }

    @Override
    public boolean process(final @NotNull Type type, final @NotNull ClassNode classNode) {
        return false;
    }
}
