package io.karma.jvn.feature.marshal;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.util.ASMUtils;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * This processor replaces {@link String} types with instances of {@code long} in
 * native method descriptors annotated with {@code Marshal}.
 * A wrapper method is generated that handles the marshalling process.
 * The original method is renamed to add a prefix to it's name.
 * This prefix is defined in the field {@link #METHOD_PREFIX}, unless the method
 * specifies its own prefix using {@code NativePrefix}.
 */
public final class MarshalMethodProcessor extends AbstractClassProcessor<MarshalFeature> {
    /**
     * This is used as an identifier to map {@link String} return types in contrast to parameters.
     */
    private final static int MARSHALLED_RETURN = -1;
    /**
     * This prefix is added to modified methods and the wrapper method will
     * use the original name as it handles all calls that end up in native methods.
     */
    private final static String METHOD_PREFIX = "n";
    /**
     * Holds all method signatures that should be marshalled
     */
    private final HashMap<Type, HashMap<String, IntOpenHashSet>> parameters = new HashMap<>();

    /**
     * Package-private, so only the feature in this package creates it.
     */
    MarshalMethodProcessor() {
    }

    /**
     * This method computes a new method type from the given original method type and parameter indices.
     * The return type is replaced by {@link Type#LONG_TYPE} if the original return type is a string and is
     * marked for marshalling.
     * The parameter types are computed similarly.
     *
     * @param methodType        The original method type.
     * @param marshalledParams  A set containing all indices of parameters that should be marshalled.
     * @return the new native method type with marshalled parameters replaced by {@link Type#LONG_TYPE}.
     */
    @NotNull
    private static Type getNativeMethodType(final @NotNull Type methodType, final @NotNull IntOpenHashSet marshalledParams) {
        // Example: (ILjava/lang/String;J)V with indices {1} gives (IJJ)V. If the set also holds
        // MARSHALLED_RETURN, the return type becomes J.
        final var paramTypes = methodType.getArgumentTypes();
        final int numParams = paramTypes.length;
        final var targetParamTypes = new ArrayList<Type>();
        final var targetReturnType = marshalledParams.contains(MARSHALLED_RETURN) ? Type.LONG_TYPE :
                                     methodType.getReturnType();
        for (int i = 0; i < numParams; i++) {
            if (marshalledParams.contains(i)) {
                targetParamTypes.add(Type.LONG_TYPE);
            }
            else {
                targetParamTypes.add(paramTypes[i]);
            }
        }
        return Type.getMethodType(targetReturnType, targetParamTypes.toArray(new Type[0]));
    }

    @NotNull
    private static MethodNode generateWrapperMethod(final @NotNull ClassNode classNode, final @NotNull MethodNode method,
                                                    final @NotNull Type methodType,
                                                    final @NotNull IntOpenHashSet marshalledParams,
                                                    final @NotNull String targetName, final @NotNull Type targetType) {
        final var result = new MethodNode(Opcodes.ASM5);
        final var annotations = method.visibleAnnotations;
        final var paramAnnotations = method.visibleParameterAnnotations;
        // Clearing ACC_NATIVE lets the wrapper carry a bytecode body.
        result.access = method.access & ~Opcodes.ACC_NATIVE;
        result.name = method.name;
        // The wrapper keeps the original name and descriptor, so existing callers bind to it
        // unchanged.
        result.desc = method.desc;
        result.instructions = generateWrapperInstructions(classNode, method, methodType, marshalledParams, targetName,
                targetType);
        result.maxStack = -1;
        result.maxLocals = -1;
        // A new list is made, so replacing the native's annotations later does not affect the
        // wrapper.
        result.visibleAnnotations = annotations != null ? new ArrayList<>(annotations) : Collections.emptyList();
        if (JVNRuntime.AGGR_OPT) {
            result.access |= Opcodes.ACC_SYNTHETIC;
        }
        // Each per-parameter list is copied into a new array. Null or empty entries become empty
        // lists. This keeps the wrapper's array separate when the native's array is filled with
        // empty lists in process.
        if (paramAnnotations != null) {
            result.visibleParameterAnnotations = Arrays.stream(paramAnnotations).map(
                            annotationList -> annotationList != null && !annotationList.isEmpty() ? new ArrayList<>(
                                    annotationList) : Collections.<AnnotationNode>emptyList())
                    .toArray(List[]::new);
        }
        return result;
    }

    /**
     * Generates the body of the wrapper method that calls the native method.
     * If the method is declared as instance method, {@code this} is passed on to the native call.
     * Each marshalled parameter is allocated using {@code IMemory#allocateString} and its
     * memory location is passed to the native method instead of the string.
     * After the native call, all allocated parameters are freed using {@code IMemory#freeString}.
     * If the returned result is marked for marshalling, the return value of the native method is
     * interpreted as a pointer to a string and converted using {@code IMemory#getString}.
     * If it is not marked for marshalling, the value will be returned as is.
     *
     * @return an {@link InsnList} containing the generated instructions.
     */
    @NotNull
    private static InsnList generateWrapperInstructions(final @NotNull ClassNode classNode,
                                                        final @NotNull MethodNode method,
                                                        final @NotNull Type methodType,
                                                        final @NotNull IntOpenHashSet marshalledParams,
                                                        final @NotNull String targetName, final @NotNull Type targetType) {
        final var returnType = methodType.getReturnType();
        final var paramTypes = methodType.getArgumentTypes();
        final int numParams = paramTypes.length;
        final boolean isMarshalledReturn = marshalledParams.contains(MARSHALLED_RETURN);
        final boolean hasReturnValue = !returnType.equals(Type.VOID_TYPE);
        final boolean isStatic = (method.access & Opcodes.ACC_STATIC) != 0;
        // Slot 0 holds this for instance methods, so parameters start at slot 1.
        final int baseVarIdx = isStatic ? 0 : 1;
        int nextVarIdx = baseVarIdx + ASMUtils.getParamTypeSum(method);
        final var result = new InsnList();
        // Define indices and allocate new local variables
        final int memVarIdx = nextVarIdx++;
        // A marshalled return is a long pointer and takes two slots. The value 0 is only read when
        // hasReturnValue is true.
        final int retVarIdx = hasReturnValue ? nextVarIdx : 0;
        if (hasReturnValue) {
            nextVarIdx += isMarshalledReturn ? 2 : ASMUtils.getComputeClass(returnType);
        }
        // idxOffset counts pointer slots. paramIdxOffset counts the slots of the original
        // parameters.
        int idxOffset = 0;
        int paramIdxOffset = 0;
        // Start generating instructions
        result.add(new FieldInsnNode(Opcodes.GETSTATIC, Types.I_MEMORY.getInternalName(), "INSTANCE",
                Types.I_MEMORY.getDescriptor()));
        result.add(new VarInsnNode(Opcodes.ASTORE, memVarIdx));
        // The receiver must be pushed before the arguments for INVOKEVIRTUAL.
        if (!isStatic) {
            result.add(new VarInsnNode(Opcodes.ALOAD, 0));
        }
        for (int i = 0; i < numParams; i++) {
            final var paramType = paramTypes[i];
            if (marshalledParams.contains(i)) {
                result.add(new VarInsnNode(Opcodes.ALOAD, memVarIdx));
                // The string is read from its own parameter slot. It is then replaced on the stack
                // by the pointer that allocateString returns.
                result.add(new VarInsnNode(Opcodes.ALOAD, baseVarIdx + paramIdxOffset));
                result.add(
                        new MethodInsnNode(Opcodes.INVOKEINTERFACE, Types.I_MEMORY.getInternalName(), "allocateString",
                                Types.IMemory.ALLOCATE_STRING.getDescriptor(), true));
                // Keep the pointer on the stack for the call and store a copy to free it afterwards
                result.add(new InsnNode(Opcodes.DUP2));
                // Each pointer is a long and takes two slots, so idxOffset advances by 2.
                result.add(new VarInsnNode(Opcodes.LSTORE, nextVarIdx + idxOffset));
                idxOffset += 2;
            }
            else {
                result.add(ASMUtils.autoLoad(paramType, baseVarIdx + paramIdxOffset));
            }
            paramIdxOffset += ASMUtils.getComputeClass(paramType);
        }
        final int callOp = isStatic ? Opcodes.INVOKESTATIC : Opcodes.INVOKEVIRTUAL;
        // The stack now matches targetType: the optional receiver followed by the arguments, with
        // every marshalled String replaced by a long.
        result.add(new MethodInsnNode(callOp, classNode.name, targetName, targetType.getDescriptor()));
        // The result is parked in a local so the stack is free for the freeString calls.
        if (hasReturnValue) {
            if (isMarshalledReturn) {
                // A marshalled return is stored as a long even though returnType is String,
                // because the native returns a pointer.
                result.add(new VarInsnNode(Opcodes.LSTORE, retVarIdx));
            }
            else {
                result.add(ASMUtils.autoStore(returnType, retVarIdx));
            }
        }
        // Pointers are freed by walking the same slots in the same order they were stored.
        idxOffset = 0;
        for (int i = 0; i < numParams; i++) {
            if (marshalledParams.contains(i)) {
                result.add(new VarInsnNode(Opcodes.ALOAD, memVarIdx));
                result.add(new VarInsnNode(Opcodes.LLOAD, nextVarIdx + idxOffset));
                result.add(
                        new MethodInsnNode(Opcodes.INVOKEINTERFACE, Types.I_MEMORY.getInternalName(), "freeString",
                                Types.IMemory.FREE_STRING.getDescriptor(), true));
                idxOffset += 2;
            }
        }
        // For a marshalled return, getString turns the stored pointer back into a String after the
        // parameters are freed.
        if (hasReturnValue) {
            if (isMarshalledReturn) {
                result.add(new VarInsnNode(Opcodes.ALOAD, memVarIdx));
                result.add(new VarInsnNode(Opcodes.LLOAD, retVarIdx));
                result.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE, Types.I_MEMORY.getInternalName(), "getString",
                        Types.IMemory.GET_STRING.getDescriptor(), true));
            }
            else {
                result.add(ASMUtils.autoLoad(returnType, retVarIdx));
            }
        }
        // The wrapper returns the original return type. Void methods return with nothing pushed.
        result.add(ASMUtils.autoReturn(returnType));
        if (JVNRuntime.PRINT_DISASSEMBLY) {
            JVNRuntime.LOGGER.debug("------------------------------ DISASSEMBLY ------------------------------");
            result.forEach(insn -> JVNRuntime.LOGGER.debug("$> {}", ASMUtils.toString(insn)));
        }
        return result;
    }

    @Override
    public void preProcess(final @NotNull Type type, final @NotNull ClassNode clazz) {
        final var methods = clazz.methods;
        for (final var method : methods) {
            if ((method.access & Opcodes.ACC_NATIVE) == 0) {
                continue;
            }
            final var methodType = Type.getMethodType(method.desc);
            final var returnType = methodType.getReturnType();
            final var marshalledParams = new IntOpenHashSet();
            // The return value is marshalled only when the method carries @Marshal and returns
            // exactly String. @Marshal on any other return type is ignored.
            if (ASMUtils.hasAnnotation(method, Types.Annotations.MARSHAL) && returnType.equals(Types.STRING)) {
                marshalledParams.add(MARSHALLED_RETURN);
            }
            final var paramAnnotations = method.visibleParameterAnnotations;
            if (paramAnnotations != null) {
                final var paramTypes = methodType.getArgumentTypes();
                final int numParams = paramTypes.length;
                for (int i = 0; i < numParams; i++) {
                    final var annotations = paramAnnotations[i];
                    if (annotations == null || annotations.isEmpty()) {
                        continue;
                    }
                    for (final var annotation : annotations) {
                        // One matching annotation is enough to mark the parameter.
                        if (annotation.desc.equals(Types.Annotations.MARSHAL.getDescriptor())) {
                            marshalledParams.add(i);
                            break;
                        }
                    }
                }
            }
            // Native methods with nothing to marshal are left unchanged.
            if (marshalledParams.isEmpty()) {
                continue;
            }
            final var marshalledMethods = parameters.computeIfAbsent(type, key -> new HashMap<>());
            // Entries are keyed by method id (name and descriptor), so only this native is wrapped.
            marshalledMethods.put(ASMUtils.getMethodId(method), marshalledParams);
        }
    }

    @Override
    public boolean process(final @NotNull Type type, final @NotNull ClassNode clazz) {
        if (!parameters.containsKey(type)) {
            return false;
        }
        final var marshalledMethods = parameters.get(type);
        final var methods = clazz.methods;
        // Wrappers are added to a copy so that the original list can be iterated safely.
        final var methodBuffer = new ArrayList<>(methods);
        for (final var method : methods) {
            final var methodType = Type.getMethodType(method.desc);
            final var methodId = ASMUtils.getMethodId(method);
            if (!marshalledMethods.containsKey(methodId)) {
                continue;
            }
            // The default prefix gives nallocS for allocS. @NativePrefix("native_") gives
            // native_freeS instead.
            var targetName = String.format("%s%s", METHOD_PREFIX, method.name);
            final var prefixAnnotationOpt = ASMUtils.getAnnotation(method, Types.Annotations.NATIVE_PREFIX);
            if (prefixAnnotationOpt.isPresent()) {
                final var prefixAnnotation = prefixAnnotationOpt.get();
                final var annotationValues = ASMUtils.getAnnotationValues(prefixAnnotation);
                // The prefix comes from the annotation's single element "value".
                if (!annotationValues.containsKey("value")) {
                    throw new RuntimeException("Could not find native prefix value, this shouldn't happen");
                }
                targetName = String.format("%s%s", annotationValues.get("value"), method.name);
            }
            final var marshalledParams = marshalledMethods.get(methodId);
            final var targetType = getNativeMethodType(methodType, marshalledParams);
            // These values must be read before the renaming below, because the wrapper is built
            // from the original name, descriptor and annotations.
            final var paramAnnotations = method.visibleParameterAnnotations;
            // Use the current annotations for the wrapper method and the new method signature for the renamed method
            methodBuffer.add(
                    generateWrapperMethod(clazz, method, methodType, marshalledParams, targetName, targetType));
            // The renamed native loses all annotations, so it no longer carries @Marshal or
            // @NativePrefix.
            method.name = targetName;
            method.desc = targetType.getDescriptor();
            method.visibleAnnotations = Collections.emptyList();
            if (paramAnnotations != null) {
                Arrays.fill(paramAnnotations, Collections.emptyList());
            }
        }
        // Returns true whenever the class had recorded entries, even if no method matched.
        clazz.methods = new ArrayList<>(methodBuffer);
        return true;
    }
}
