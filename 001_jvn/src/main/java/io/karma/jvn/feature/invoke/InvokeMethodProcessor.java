/*
 * Turns native methods marked with the import annotation into ordinary Java methods that call a
 * native function through a stored function handle. preProcess records the ids of these methods in
 * the shared methods map, keyed by class type. process then works on each recorded type: it clears
 * the native flag, adds a private static handle field for each such method, and replaces the
 * method body with bytecode. That bytecode packs the arguments into virtual-stack memory and calls
 * the handle. Last, process puts code at the front of the static initializer that looks up every
 * handle in its module. preProcess has to run for a type before process, because process returns
 * false for any type missing from the map.
 */
package io.karma.jvn.feature.invoke;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.invoke.FFI;
import io.karma.jvn.util.ASMUtils;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.objectweb.asm.Opcodes.*;
import static org.objectweb.asm.Type.BOOLEAN_TYPE;
import static org.objectweb.asm.Type.BYTE_TYPE;
import static org.objectweb.asm.Type.DOUBLE_TYPE;
import static org.objectweb.asm.Type.FLOAT_TYPE;
import static org.objectweb.asm.Type.INT_TYPE;
import static org.objectweb.asm.Type.LONG_TYPE;
import static org.objectweb.asm.Type.SHORT_TYPE;
import static org.objectweb.asm.Type.VOID_TYPE;

@SuppressWarnings("UnusedAssignment")
public final class InvokeMethodProcessor extends AbstractClassProcessor<InvokeFeature> {
    /**
     * Passed as the second argument to getEmbeddedModule for every import whose embedded flag is
     * set.
     */
    private static final String defaultLocation = "/natives";
    /**
     * Maps each class type to the method ids that preProcess found. process reads it to pick which
     * methods to rewrite. The sets come from a ConcurrentHashMap, so they can be added to while
     * other threads look up ids.
     */
    public final ConcurrentHashMap<Type, Set<String>> methods;

    InvokeMethodProcessor() {
        methods = new ConcurrentHashMap<>();
    }

    /**
     * Maps a JVM type to an FFI type constant. The flag chooses between the signed and unsigned
     * form only for byte, short, int and long; boolean is always I8. String and UnsafeString both
     * become TYPE_PTR. Any other type throws, including char, arrays and other objects, so the
     * problem shows up while the class is transformed.
     */
    public static int getFFIType(final @NotNull Type type, final boolean signed) {
        // For primitive types, ASM's parsers return these shared constants, so an identity check
        // matches them. The two string types are object types and need equals.
        if (type == Type.VOID_TYPE) {
            return FFI.TYPE_VOID;
        }
        if (type == Type.BOOLEAN_TYPE) {
            return FFI.TYPE_I8;
        }
        if (type == Type.BYTE_TYPE) {
            return signed ? FFI.TYPE_I8 : FFI.TYPE_U8;
        }
        if (type == Type.SHORT_TYPE) {
            return signed ? FFI.TYPE_I16 : FFI.TYPE_U16;
        }
        if (type == Type.INT_TYPE) {
            return signed ? FFI.TYPE_I32 : FFI.TYPE_U32;
        }
        if (type == Type.LONG_TYPE) {
            return signed ? FFI.TYPE_I64 : FFI.TYPE_U64;
        }
        if (type == Type.FLOAT_TYPE) {
            return FFI.TYPE_F32;
        }
        if (type == Type.DOUBLE_TYPE) {
            return FFI.TYPE_F64;
        }
        if (type.equals(Types.STRING) || type.equals(Types.UNSAFE_STRING)) {
            return FFI.TYPE_PTR;
        }
        throw new IllegalStateException(String.format("Invalid FFI type '%s'", type));
    }

    /**
     * Adds code to the start of the static initializer that fills each handle field. It loads each
     * distinct module once into a new local, then calls findFunction on it for every field that
     * belongs to that module. If the class has no initializer, an empty one is created first.
     */
    private static void injectFieldInitializers(final @NotNull ClassNode clazz,
                                                final @NotNull ArrayList<InvokeFieldEntry> fields) {
        final var methods = clazz.methods;
        // When the class has no methods at all, nothing is injected and the handle fields are
        // never assigned.
        if (methods == null || methods.isEmpty()) {
            JVNRuntime.LOGGER.error("Attempted to inject field initializers into empty class, skipping");
            return;
        }
        final var method = methods.stream().filter(n -> n.name.equals("<clinit>")).findFirst().orElseGet(() ->
                createClassInitializer(clazz));
        // Module locals start past the count that ASMUtils.getLocals reports for the initializer,
        // so they don't overwrite its existing locals. Each group takes the next slot; two modules
        // get n+1 and n+2.
        var nextVarIdx = ASMUtils.getLocals(method) + 1;
        final var instructions = method.instructions;
        // All injected code is inserted ahead of this first instruction, so the handles are
        // assigned before the initializer's own code, which may call the imported methods, runs.
        final var needle = instructions.getFirst();
        // Fields are grouped by module name plus embedded flag. Module "m" loaded embedded gives
        // the key "m:true", and the same name loaded normally gives "m:false", so each form is
        // resolved separately. HashMap order decides the order of the groups in the initializer.
        final var sortedFields = new HashMap<String, ArrayList<InvokeFieldEntry>>();
        for (final var entry : fields) {
            final var key = String.format("%s:%b", entry.moduleName, entry.isEmbedded);
            final var entries = sortedFields.computeIfAbsent(key, n -> new ArrayList<>());
            entries.add(entry);
        }
        for (final var entry : sortedFields.entrySet()) {
            final var groupedFields = entry.getValue();
            // A group is created only when an entry is added to it, so it is never empty. Every
            // member shares the module name and the embedded flag that make up its key.
            final var firstField = groupedFields.get(0);
            final var varIdx = nextVarIdx++;
            final var injection = new InsnList();
            // PUSH_CONST <moduleName>
            injection.add(new LdcInsnNode(firstField.moduleName));
            // INVOKE_STATIC NativeLibrary#<getModule|getEmbeddedModule>
            if (firstField.isEmbedded) {
                // Operand stack is now [moduleName, "/natives"] for the two-argument embedded
                // lookup. The plain lookup gets only the name.
                injection.add(new LdcInsnNode(defaultLocation));
                injection.add(new MethodInsnNode(INVOKESTATIC, Types.NATIVE_LIBRARY.getInternalName(),
                        "getEmbeddedModule", Types.NativeLibrary.GET_EMBEDDED_MODULE.getDescriptor(), false));
            } else {
                injection.add(new MethodInsnNode(INVOKESTATIC, Types.NATIVE_LIBRARY.getInternalName(), "getModule",
                        Types.NativeLibrary.GET_MODULE.getDescriptor(), false));
            }
            // STORE_VAR <module>
            injection.add(new VarInsnNode(ASTORE, varIdx));
            // Per field, the stack is built as [module, name, vParams, returnType, count].
            // NEWARRAY then replaces the count with a filled int array of FFI parameter types
            // before findFunction runs.
            for (final var field : groupedFields) {
                // LOAD_VAR <module>
                injection.add(new VarInsnNode(ALOAD, varIdx));
                // PUSH_CONST <functionName>
                injection.add(new LdcInsnNode(field.functionName));
                // PUSH_CONST <numVParams>
                injection.add(ASMUtils.constInt(field.numVParams));
                // PUSH_CONST <returnType>
                injection.add(ASMUtils.constInt(field.returnType));
                // PUSH_CONST <numParams>
                final var paramTypes = field.paramTypes;
                final var numParams = paramTypes.length;
                injection.add(ASMUtils.constInt(numParams));
                // NEW_ARRAY int
                injection.add(new IntInsnNode(NEWARRAY, T_INT));
                // DUP keeps the array reference under each IASTORE. With two params the loop emits
                // DUP 0 t0 IASTORE DUP 1 t1 IASTORE and leaves the array on the stack. With zero
                // params the array is empty.
                for (var i = 0; i < numParams; ++i) {
                    injection.add(new InsnNode(DUP));
                    injection.add(ASMUtils.constInt(i));
                    injection.add(ASMUtils.constInt(paramTypes[i]));
                    injection.add(new InsnNode(IASTORE));
                }
                // INVOKE NativeLibrary#findFunction
                injection.add(new MethodInsnNode(INVOKEVIRTUAL, Types.NATIVE_LIBRARY.getInternalName(), "findFunction",
                        Types.NativeLibrary.FIND_FUNCTION.getDescriptor(), false));
                // PUT_STATIC
                injection.add(new FieldInsnNode(PUTSTATIC, clazz.name, field.fieldName,
                        Types.I_FUNCTION_HANDLE.getDescriptor()));
            }
            // Each group goes in just before the same original first instruction. Groups therefore
            // run in iteration order, and fields within a group run in list order.
            instructions.insertBefore(needle, injection);
        }
    }

    /**
     * Builds a static no-argument initializer whose only instruction is RETURN and adds it to the
     * class. That RETURN gives injectFieldInitializers a first instruction to insert before.
     */
    @NotNull
    private static MethodNode createClassInitializer(final @NotNull ClassNode clazz) {
        final var method = new MethodNode(ASM5);
        method.access = ACC_STATIC;
        method.name = "<clinit>";
        method.desc = "()V";
        final var instructions = new InsnList();
        instructions.add(new InsnNode(RETURN));
        method.instructions = instructions;
        if (clazz.methods == null) {
            clazz.methods = new ArrayList<>();
        }
        clazz.methods.add(method);
        return method;
    }

    /**
     * Builds the new body of an imported method. With parameters, it takes IMemory.INSTANCE and
     * opens a virtual stack scope. There it allocates one 8-byte slot per argument, copies each
     * argument onto the virtual stack, writes that copy's address into the argument's slot, and
     * calls the handle with the slots' base address. The result goes into a local and is loaded
     * again after the scope. Without parameters, it passes 0 as the address.
     */
    @NotNull
    private static InsnList generateInstructions(final @NotNull ClassNode clazz,
                                                 final @NotNull MethodNode method,
                                                 final @NotNull InvokeFieldEntry fieldEntry) {
        final var methodType = Type.getMethodType(method.desc);
        final var returnType = methodType.getReturnType();
        final var paramTypes = methodType.getArgumentTypes();
        final var numParams = paramTypes.length;
        final var paramAnnotations = method.visibleParameterAnnotations;
        final var hasResult = returnType != VOID_TYPE;
        final var hasMarshalledReturn = ASMUtils.hasAnnotation(method, Types.Annotations.MARSHAL);
        // A marshalled return is made with the long-returning call; that address is turned into a
        // String with IMemory.getString afterwards.
        final var actualReturnType = hasMarshalledReturn ? LONG_TYPE : returnType;
        // Instance methods hold this in slot 0, so their arguments start at slot 1.
        final var baseVarIdx = (method.access & ACC_STATIC) != 0 ? 0 : 1;

        // New locals start right after the argument slots. Take a static (int, long, String)
        // method whose arguments fill slots 0 to 3: memory goes in slot 4, the stack in 5, params
        // in 6 and 7, and the result in 8.
        var nextVarIdx = baseVarIdx + ASMUtils.getParamTypeSum(method);

        final var instructions = new InsnList();
        if (numParams > 0) {
            // local: IMemory memory = IMemory.INSTANCE
            final var memVarIdx = nextVarIdx++;
            instructions.add(new FieldInsnNode(GETSTATIC, Types.I_MEMORY.getInternalName(), "INSTANCE",
                    Types.I_MEMORY.getDescriptor()));
            instructions.add(new VarInsnNode(ASTORE, memVarIdx));
            // local: VirtualStack stack, scoped around the call
            final var stackVarIdx = nextVarIdx++;
            // local: long params (two slots)
            final var paramsVarIdx = nextVarIdx;
            nextVarIdx += 2;
            // The result slot comes after the two-slot params local; a long or double result uses
            // two slots from here.
            final var retVarIdx = nextVarIdx;
            // Everything that touches the virtual stack is emitted through this callback. The
            // call's result leaves it only through retVarIdx.
            ASMUtils.generateVStackScope(instructions, stackVarIdx, list -> {
                // local: long params = stack.alloc(8L * (long) numParams);
                list.add(new VarInsnNode(ALOAD, stackVarIdx));
                // One 8-byte address slot per argument; three arguments give 24 bytes.
                list.add(new LdcInsnNode(numParams * 8L));
                list.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(), "alloc",
                        Types.VirtualStack.ALLOC.getDescriptor(), false));
                // When memory checks are disabled, a zero allocation is not caught here.
                if (!JVNRuntime.DISABLE_MEM_CHECKS) {
                    // check if params handle == 0
                    final var noErrorLabel = new LabelNode(new Label());
                    // DUP2 copies the two-slot handle so that the comparison uses up the copy and
                    // the original remains for the LSTORE below.
                    list.add(new InsnNode(DUP2));
                    list.add(new InsnNode(LCONST_0));
                    list.add(new InsnNode(LCMP));
                    list.add(new JumpInsnNode(IFNE, noErrorLabel));
                    // throw exception
                    list.add(new InsnNode(POP2)); // pop param handles from the stack, to make space for exception
                    list.add(new VarInsnNode(ALOAD, stackVarIdx));
                    // On this error path the stack is closed explicitly before the exception is
                    // thrown.
                    list.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(), "close",
                            Types.VirtualStack.CLOSE.getDescriptor(), false));
                    list.add(new TypeInsnNode(NEW, Types.RUNTIME_EXCEPTION.getInternalName()));
                    list.add(new InsnNode(DUP));
                    list.add(new LdcInsnNode("Could not allocate parameter memory"));
                    list.add(new MethodInsnNode(INVOKESPECIAL, Types.RUNTIME_EXCEPTION.getInternalName(), "<init>",
                            Types.RuntimeException.INIT.getDescriptor(), false));
                    list.add(new InsnNode(ATHROW));
                    list.add(noErrorLabel);
                }
                list.add(new VarInsnNode(LSTORE, paramsVarIdx)); // STORE: params handles, pop handles from the stack
                // call setLong for all params
                var paramOffset = 0;
                var paramMemOffset = 0L;
                // Two offsets move together. paramOffset walks the local slots by type width, and
                // paramMemOffset walks the 8-byte address slots: for (int, long, String) they go
                // 0,1,3 and 0,8,16.
                for (var i = 0; i < numParams; ++i) {
                    final var paramType = paramTypes[i];
                    // check if this param is marshalled
                    var isMarshalled = false;
                    // visibleParameterAnnotations is null when no parameter has a visible
                    // annotation, and a single entry can be null too; both mean not marshalled.
                    if (paramAnnotations != null) {
                        final var annotations = paramAnnotations[i];
                        if (annotations != null && !annotations.isEmpty()) {
                            for (final var annotation : annotations) {
                                if (annotation.desc.equals(Types.Annotations.MARSHAL.getDescriptor())) {
                                    isMarshalled = true;
                                    break;
                                }
                            }
                        }
                    }
                    // push memory & paramsHandle
                    list.add(new VarInsnNode(ALOAD, memVarIdx));
                    list.add(new VarInsnNode(LLOAD, paramsVarIdx));
                    // The first slot sits at the base address itself, so no add is emitted for
                    // offset 0.
                    if (paramMemOffset > 0L) {
                        list.add(new LdcInsnNode(paramMemOffset));
                        list.add(new InsnNode(LADD));
                    }
                    if (isMarshalled) {
                        // marshalled unsafe string
                        if (paramType.equals(Types.UNSAFE_STRING)) {
                            list.add(new VarInsnNode(ALOAD, stackVarIdx)); // stack.allocLong(unsafeString.getData())
                            list.add(new VarInsnNode(ALOAD, baseVarIdx + paramOffset));
                            list.add(new MethodInsnNode(INVOKEVIRTUAL, Types.UNSAFE_STRING.getInternalName(),
                                    "getData", Types.UnsafeString.GET_DATA.getDescriptor(), false));
                        }
                        // marshalled string
                        else if (paramType.equals(Types.STRING)) {
                            list.add(new VarInsnNode(ALOAD, stackVarIdx)); // stack.allocLong(stack.allocString(str))
                            // The second stack reference is used by allocLong after allocString
                            // has used the first to copy the string. The slot again receives the
                            // address of a cell holding a pointer.
                            list.add(new InsnNode(DUP));
                            list.add(new VarInsnNode(ALOAD, baseVarIdx + paramOffset));
                            list.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(),
                                    "allocString", Types.VirtualStack.ALLOC_STRING.getDescriptor(), false));
                        } else {
                            // Only String and UnsafeString can be marshalled. Any other marshalled
                            // type fails while the class is transformed.
                            throw new IllegalStateException(String.format("Cannot marshal type '%s'", paramType));
                        }
                        // store the string address on the vstack
                        list.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(), "allocLong",
                                Types.VirtualStack.ALLOC_LONG.getDescriptor(), false));
                    } else {
                        // PUSH: VirtualStack
                        list.add(new VarInsnNode(ALOAD, stackVarIdx));
                        // LOAD VAR <baseVarIdx + paramOffset>
                        list.add(ASMUtils.autoLoad(paramType, baseVarIdx + paramOffset));
                        // copy the value onto the vstack
                        emitAlloc(list, paramType);
                    }
                    // memory.setLong(params + offset, address)
                    list.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_MEMORY.getInternalName(), "setLong",
                            Types.IMemory.SET_LONG.getDescriptor(), true));
                    // Long and double arguments use two local slots, every other type uses one.
                    paramOffset += ASMUtils.getComputeClass(paramType);
                    paramMemOffset += 8L;
                }
                // call <fieldName>.<emitCall>(params)
                list.add(new FieldInsnNode(GETSTATIC, clazz.name, fieldEntry.fieldName,
                        Types.I_FUNCTION_HANDLE.getDescriptor())); // IFunctionHandle handle = <static field handle>
                // Stack is now [handle, paramsAddress], which is what every call variant chosen by
                // emitCall expects.
                list.add(new VarInsnNode(LLOAD, paramsVarIdx));
                emitCall(list, actualReturnType);
                // store the result
                if (hasResult) {
                    // Stored with actualReturnType, so a marshalled String result is kept as a
                    // long address until after the scope.
                    list.add(ASMUtils.autoStore(actualReturnType, retVarIdx));
                }
            });
            if (hasResult) {
                // Turns the stored native address into a String with IMemory.getString.
                if (hasMarshalledReturn) {
                    // memory.getString(result)
                    instructions.add(new VarInsnNode(ALOAD, memVarIdx));
                    instructions.add(new VarInsnNode(LLOAD, retVarIdx));
                    instructions.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_MEMORY.getInternalName(), "getString",
                            Types.IMemory.GET_STRING.getDescriptor(), true));
                } else {
                    instructions.add(ASMUtils.autoLoad(returnType, retVarIdx));
                }
            }
        }
        // if method has no params, but has a marshalled return we have to load memory
        else {
            // IMemory is pushed before the handle so that after the long call the stack is
            // [memory, address], ready for getString.
            if (hasMarshalledReturn) {
                instructions.add(new FieldInsnNode(GETSTATIC, Types.I_MEMORY.getInternalName(), "INSTANCE",
                        Types.I_MEMORY.getDescriptor()));
            }
            instructions.add(new FieldInsnNode(GETSTATIC, clazz.name, fieldEntry.fieldName,
                    Types.I_FUNCTION_HANDLE.getDescriptor())); // IFunctionHandle handle = <static field handle>
            // With no arguments, 0 is passed as the parameter array address.
            instructions.add(new InsnNode(LCONST_0));
            emitCall(instructions, actualReturnType); // .call()
            if (hasMarshalledReturn) {
                instructions.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_MEMORY.getInternalName(), "getString",
                        Types.IMemory.GET_STRING.getDescriptor(), true));
            }
        }
        // Returns using the declared type; a marshalled return is a String by now, so it is an
        // object return.
        instructions.add(ASMUtils.autoReturn(returnType));
        // When PRINT_DISASSEMBLY is set, the generated body is handed to ASMUtils.disassemble.
        if (JVNRuntime.PRINT_DISASSEMBLY) {
            ASMUtils.disassemble(instructions);
        }
        return instructions;
    }

    /**
     * Expects [VirtualStack, value] on the operand stack. It emits the matching alloc call, which
     * copies the value and leaves its virtual-stack address for setLong. An unmarshalled String, a
     * char or any object reaches the final branch and throws.
     */
    private static void emitAlloc(final @NotNull InsnList instructions, final @NotNull Type type) {
        // TODO: check for pointer case and handle to apply appropriate data sizes
        if (type == BOOLEAN_TYPE) {
            // VirtualStack::allocBool
            instructions.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(), "allocBool",
                    Types.VirtualStack.ALLOC_BOOL.getDescriptor(), false));
        } else if (type == BYTE_TYPE) {
            // VirtualStack::allocByte
            instructions.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(), "allocByte",
                    Types.VirtualStack.ALLOC_BYTE.getDescriptor(), false));
        } else if (type == SHORT_TYPE) {
            // VirtualStack::allocShort
            instructions.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(), "allocShort",
                    Types.VirtualStack.ALLOC_SHORT.getDescriptor(), false));
        } else if (type == INT_TYPE) {
            // VirtualStack::allocInt
            instructions.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(), "allocInt",
                    Types.VirtualStack.ALLOC_INT.getDescriptor(), false));
        } else if (type == LONG_TYPE) {
            // VirtualStack::allocLong
            instructions.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(), "allocLong",
                    Types.VirtualStack.ALLOC_LONG.getDescriptor(), false));
        } else if (type == FLOAT_TYPE) {
            // VirtualStack::allocFloat
            instructions.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(), "allocFloat",
                    Types.VirtualStack.ALLOC_FLOAT.getDescriptor(), false));
        } else if (type == DOUBLE_TYPE) {
            // VirtualStack::allocDouble
            instructions.add(new MethodInsnNode(INVOKEVIRTUAL, Types.VIRTUAL_STACK.getInternalName(),
                    "allocDouble", Types.VirtualStack.ALLOC_DOUBLE.getDescriptor(), false));
        } else {
            throw new IllegalStateException("Unsupported allocation type");
        }
    }

    /**
     * Expects [handle, paramsAddress] and picks the call variant from the return type. A String
     * return that is not marshalled, or a char return, throws here.
     */
    private static void emitCall(final @NotNull InsnList instructions, final @NotNull Type returnType) {
        if (returnType == VOID_TYPE) {
            instructions.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_FUNCTION_HANDLE.getInternalName(),
                    "callVoid", Types.IFunctionHandle.CALL_VOID.getDescriptor(), true));
        } else if (returnType == BOOLEAN_TYPE) {
            instructions.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_FUNCTION_HANDLE.getInternalName(),
                    "callBool", Types.IFunctionHandle.CALL_BOOL.getDescriptor(), true));
        } else if (returnType == BYTE_TYPE) {
            instructions.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_FUNCTION_HANDLE.getInternalName(),
                    "callByte", Types.IFunctionHandle.CALL_BYTE.getDescriptor(), true));
        } else if (returnType == SHORT_TYPE) {
            instructions.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_FUNCTION_HANDLE.getInternalName(),
                    "callShort", Types.IFunctionHandle.CALL_SHORT.getDescriptor(), true));
        } else if (returnType == INT_TYPE) {
            instructions.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_FUNCTION_HANDLE.getInternalName(),
                    "callInt", Types.IFunctionHandle.CALL_INT.getDescriptor(), true));
        } else if (returnType == LONG_TYPE) {
            instructions.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_FUNCTION_HANDLE.getInternalName(),
                    "callLong", Types.IFunctionHandle.CALL_LONG.getDescriptor(), true));
        } else if (returnType == FLOAT_TYPE) {
            instructions.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_FUNCTION_HANDLE.getInternalName(),
                    "callFloat", Types.IFunctionHandle.CALL_FLOAT.getDescriptor(), true));
        } else if (returnType == DOUBLE_TYPE) {
            instructions.add(new MethodInsnNode(INVOKEINTERFACE, Types.I_FUNCTION_HANDLE.getInternalName(),
                    "callDouble", Types.IFunctionHandle.CALL_DOUBLE.getDescriptor(), true));
        } else {
            throw new IllegalStateException("Unsupported return type");
        }
    }

    /**
     * Creates the handle field entry for one imported method, taking the module, function name,
     * variadic count and embedded flag from its import annotation. Names carry a counter for each
     * method name, so overloads foo(int) and foo(long) get __foo_0 and __foo_1.
     */
    @NotNull
    private static InvokeFieldEntry generateHandleField(final @NotNull ClassNode classNode,
                                                        final @NotNull MethodNode method,
                                                        final @NotNull InsnList initInstructions,
                                                        final @NotNull Object2IntOpenHashMap<String> fieldIndices) {
        // Generate the field that is going to store the actual function handle.
        final var access = ACC_PRIVATE | ACC_STATIC | ACC_FINAL | (JVNRuntime.AGGR_OPT ? ACC_SYNTHETIC : 0);

        final var methodName = method.name;
        if (!fieldIndices.containsKey(methodName)) {
            fieldIndices.put(methodName, 0);
        }
        final var fieldName = String.format("__%s_%d", methodName, fieldIndices.getInt(methodName));
        fieldIndices.addTo(methodName, 1);

        final var fieldDesc = Types.I_FUNCTION_HANDLE.getDescriptor();
        final var field = new FieldNode(ASM5, access, fieldName, fieldDesc, fieldDesc, null);

        // Missing the annotation is a hard error, even though process only passes methods that
        // preProcess matched.
        final AnnotationNode importAnnotation = ASMUtils.getAnnotation(method, Types.Annotations.IMPORT)
                .orElseThrow(() -> new RuntimeException("Missing @Import annotation"));
        final Map<String, Object> annotationValues = ASMUtils.getAnnotationValues(importAnnotation);
        final String moduleName = ((String) annotationValues.get("module"));
        final String functionName = ((String) annotationValues.get("value"));
        // If vParams is absent it becomes 0, and if embedded is absent it becomes false.
        final int numVParams = (int) annotationValues.getOrDefault("vParams", 0);
        final boolean isEmbedded = (boolean) annotationValues.getOrDefault("embedded", false);

        // Determine stuff related to the specific class method we're transforming.
        final Type methodType = Type.getMethodType(method.desc);
        final Type[] paramTypes = methodType.getArgumentTypes();
        final int numParams = paramTypes.length;
        final int returnType = getFFIType(methodType.getReturnType(),
                ASMUtils.hasAnnotation(method, Types.Annotations.UNSIGNED));
        // A method with no arguments gets an empty type array, so the initializer builds a
        // zero-length array.
        final int[] actualParamTypes = numParams > 0 ? getFFIParamTypes(numParams, paramTypes, method) : new int[0];

        return new InvokeFieldEntry(fieldName, moduleName, functionName, numVParams,
                returnType, actualParamTypes, field, isEmbedded);
    }

    /**
     * Builds the FFI type of each argument. A parameter marked as a pointer must be declared long
     * and is mapped to TYPE_PTR; every other parameter goes through getFFIType.
     */
    private static int[] getFFIParamTypes(final int numParams, final @NotNull Type[] paramTypes,
                                          final @NotNull MethodNode method) {
        final var paramAnnotations = method.visibleParameterAnnotations;
        final var types = new int[numParams];
        for (var i = 0; i < numParams; ++i) {
            final var paramType = paramTypes[i];
            var isUnsigned = false;
            var isPointer = false;
            if (paramAnnotations != null) {
                final var annotations = paramAnnotations[i];
                if (annotations != null) {
                    for (final var annotation : annotations) {
                        if (annotation.desc.equals(Types.Annotations.UNSIGNED.getDescriptor())) {
                            isUnsigned = true;
                        }
                        // If a parameter has both the unsigned and the pointer annotation, the
                        // pointer branch below wins.
                        if (annotation.desc.equals(Types.Annotations.PTR.getDescriptor())) {
                            isPointer = true;
                        }
                    }
                }
            }
            // pointers are passed as long
            if (isPointer) {
                // Pointers share TYPE_PTR with strings, but here they must be declared as long.
                if (paramType != LONG_TYPE) {
                    throw new IllegalStateException("Pointer has to be of type long");
                }
                // Pointers share TYPE_PTR with strings and must be declared as long.
                types[i] = FFI.TYPE_PTR;
            } else {
                types[i] = getFFIType(paramType, isUnsigned);
            }
        }
        return types;
    }

    @Override
    public synchronized void preProcess(final @NotNull Type type, final @NotNull ClassNode classNode) {
        final var methods = classNode.methods;
        if (methods == null || methods.isEmpty()) {
            return;
        }
        for (final var method : methods) {
            // Make sure this method has the @Import annotation
            if (!ASMUtils.hasAnnotation(method, Types.Annotations.IMPORT)) {
                continue;
            }

            // Check if method is also native
            if ((method.access & ACC_NATIVE) == 0) {
                throw new RuntimeException("Imported method must be native");
            }

            // Put the method into the methods map
            final Set<String> candidates = this.methods.computeIfAbsent(type,
                    t -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
            // The set removes duplicates, so a method seen twice is recorded once.
            candidates.add(ASMUtils.getMethodId(method));
            JVNRuntime.LOGGER.debug("Found import candidate {}#{}{}", classNode.name, method.name, method.desc);
        }
    }

    /**
     * Returns true only when at least one recorded method was rewritten. Types with no candidates,
     * or never preprocessed, come back unchanged with false.
     */
    @Override
    public boolean process(final @NotNull Type type, final @NotNull ClassNode classNode) {
        if (!methods.containsKey(type)) {
            return false;
        }
        final var methods = classNode.methods;
        if (methods == null || methods.isEmpty()) {
            throw new RuntimeException("Attempted to process empty class, this shouldn't happen");
        }
        final var candidates = this.methods.get(type);
        if (candidates == null || candidates.isEmpty()) {
            return false;
        }

        final var handleFields = new ArrayList<InvokeFieldEntry>();
        final var fieldIndices = new Object2IntOpenHashMap<String>();
        final var fieldInitInstructions = new InsnList();
        for (final var method : methods) {
            if (candidates.contains(ASMUtils.getMethodId(method))) {
                // Clearing the native flag lets the generated instructions act as a real method
                // body.
                method.access = method.access & ~ACC_NATIVE;
                method.maxStack = -1; // reset, the method body is replaced below
                method.maxLocals = -1;
                // The entry has to exist before the body is generated, because the body reads the
                // handle field by the name stored in it.
                final var handleField = generateHandleField(classNode, method, fieldInitInstructions, fieldIndices);
                handleFields.add(handleField);
                method.instructions = generateInstructions(classNode, method, handleField);
            }
        }
        if (classNode.fields == null) {
            classNode.fields = new ArrayList<>();
        }
        // Fields are added after the loop so that all the handle entries are known before the
        // initializer is extended.
        classNode.fields.addAll(handleFields.stream().map(InvokeFieldEntry::getField).collect(Collectors.toList()));
        injectFieldInitializers(classNode, handleFields);
        return true;
    }

    /**
     * Reports that this processor may run in parallel.
     */
    @Override
    public boolean isParallel() {
        return true;
    }
}
