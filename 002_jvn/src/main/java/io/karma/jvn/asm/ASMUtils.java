/*
 * Collects static helpers for working with ASM tree instructions: building, slicing and copying
 * InsnLists, picking typed load, store, return, dup, pop and default instructions for a Type,
 * reading int and floating constants, renumbering local variables, matching and replacing
 * instruction runs, logging a debug disassembly, and reading annotations. The helpers share lookup
 * tables (opcode names, four-letter aliases, primitive letters, boxed and primitive types) that
 * are written only in the static blocks at the end, which run in textual order so each block can
 * read what the blocks above it built. parseConstant is the text parser behind the LDC handling in
 * getInstructionType, isConstInt, getConstInt, isConstFloat and isConstDouble. isSame is the node
 * comparison that indexOf, areSame and replaceAll build on. Many methods return an empty or
 * neutral result for null or empty input instead of throwing.
 */
package io.karma.jvn.asm;

import io.karma.jvn.JVNRuntime;
import io.karma.kommons.range.IntRange;
import io.karma.kommons.tuple.Pair;
import io.karma.kommons.util.CollectionUtils;
import io.karma.kommons.util.ExceptionUtils;

import it.unimi.dsi.fastutil.chars.Char2ObjectArrayMap;
import it.unimi.dsi.fastutil.chars.CharOpenHashSet;
import it.unimi.dsi.fastutil.ints.Int2IntArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;

/**
 * Implementing Opcodes lets the bodies name JVM opcodes such as ILOAD or PUTFIELD without a
 * prefix; the class is final with a private constructor, so it is used only through its static
 * members.
 */
@SuppressWarnings("unused")
public final class ASMUtils implements Opcodes {
    // region Private data
    private static final ToIntFunction<Type>                     typeSumMapper    = t -> t.equals(Type.LONG_TYPE) ||
            t.equals(Type.DOUBLE_TYPE) ? 2 : 1;
    /**
     * Maps each JVM descriptor letter for a primitive or void to the Type of its wrapper class;
     * parseConstant reads it for single-letter text.
     */
    private static final Char2ObjectArrayMap<Type>               id2Boxed         = new Char2ObjectArrayMap<>();
    /**
     * Holds the same letters as the keys of id2Boxed, copied in a static block; isValidPrimitiveId
     * tests against it.
     */
    private static final CharOpenHashSet                         ids              = new CharOpenHashSet();
    /**
     * Holds the nine ASM primitive Type constants, void included; isPrimitive, and through it
     * getPrimitiveTypeClass, accept only these.
     */
    private static final HashSet<Type>                           primitiveTypes   = new HashSet<>();
    /**
     * Maps each opcode to its upper-case mnemonic. toString returns null for any opcode missing
     * here, which is how pseudo nodes with opcode -1 drop out of a disassembly.
     */
    private static final Int2ObjectArrayMap<String>              op2Name          = new Int2ObjectArrayMap<>();
    /**
     * Assigned once, in the first static block, by reversing op2Name after all its entries are in
     * place.
     */
    private static final Object2IntOpenHashMap<String>           name2Op;
    /**
     * Maps a full mnemonic to its four-letter short form; mnemonics with no entry are printed in
     * full.
     */
    private static final HashMap<String, String>                 name2Alias       = new HashMap<>();
    /**
     * Reverse of name2Alias, built in the second static block; it has to exist before the third
     * block reads its keys.
     */
    private static final HashMap<String, String>                 alias2Name;
    /**
     * Union of every alias and every full mnemonic, filled in the third static block.
     */
    private static final HashSet<String>                         validInstructions = new HashSet<>();
    // endregion

    @NotNull
    @Contract(pure = true)
    public static InsnList subList(@Nullable InsnList list, int startIdx, int endIdx) {
        // Returns a new list holding clones of the nodes at startIdx through endIdx of list,
        // leaving list unchanged. Example: for a five-node list, subList(list, 1, 3) copies the
        // whole list and then moves the node at index 1 of the copy three times, so the slice gets
        // clones of nodes 1, 2 and 3. Null or empty input, a reversed range, a negative start, or
        // an end at or past the size all give an empty list.
        InsnList slice = new InsnList();
        if(list == null) {
            return slice;
        }
        final int numInstructions = list.size();
        if(numInstructions == 0) {
            return slice;
        }
        // Both bounds are inclusive. A node belongs to one list only, so the slice takes its nodes
        // from a copy of list, each unlinked from the copy first.
        final int d = endIdx - startIdx;
        if(d < 0 || startIdx < 0 || endIdx >= numInstructions) {
            return slice;
        }
        // The copy's labels are fresh ones, so a jump in the slice points at a label of the copy,
        // and that label is inside the slice only when its index falls within the range.
        final InsnList copied = copy(list);
        for(int i = startIdx; i <= endIdx; i++) {
            // Always reads index startIdx: removing a node shifts the next one into that position,
            // so the loop counter only counts how many nodes to move.
            final AbstractInsnNode insn = copied.get(startIdx);
            copied.remove(insn);
            slice.add(insn);
        }
        return slice;
    }

    /**
     * Resolves a Type to a Class through the current thread's context class loader without running
     * static initializers (the false argument); any failure of Class.forName is passed to
     * ExceptionUtils.tryGet. A null type gives null.
     */
    @Nullable
    @Contract(pure = true)
    public static Class<?> getTypeClass(@Nullable Type type) {
        if(type == null) {
            return null;
        }
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return ExceptionUtils.tryGet(() -> Class.forName(type.getClassName(), false, classLoader));
    }

    /**
     * Infers the value type an instruction works on from its opcode, which relocateStack uses to
     * size each local variable. BIPUSH and SIPUSH report byte and short by their operand width,
     * and IINC reports int. Every reference load, store or array access reports Types.OBJECT. NEW,
     * CHECKCAST and ANEWARRAY wrap the TypeInsnNode desc as an object type, which for ANEWARRAY is
     * the component type. Opcodes not listed, RET among them, give null.
     */
    @Nullable
    @Contract(pure = true)
    public static Type getInstructionType(@NotNull AbstractInsnNode instruction) {
        switch(instruction.getOpcode()) {
        case BIPUSH:
        case BALOAD:
        case BASTORE:
            return Type.BYTE_TYPE;
        case SIPUSH:
        case SALOAD:
        case SASTORE:
            return Type.SHORT_TYPE;
        case LDC:
            // An LDC of a class literal already holds a Type. Any other constant is turned back
            // into text and passed to parseConstant, which yields a Type only for
            // descriptor-shaped text or a single primitive letter. Example: an LDC of the int 42
            // parses to a Byte and gives null, while an LDC of the String Ljava/lang/Object; gives
            // that object type.
            var value = ((LdcInsnNode)instruction).cst;
            if(((value instanceof Type))) {
                return (Type)value;
            }
            value = value.toString();
            if(value == null || ((String)value).isEmpty()) {
                return null;
            }
            value = parseConstant(((String)value));
            if(!(value instanceof Type)) {
                return null;
            }
            return (Type)value;
        case ILOAD:
        case ISTORE:
        case IINC:
        case IASTORE:
        case IALOAD:
            return Type.INT_TYPE;
        case LLOAD:
        case LSTORE:
        case LASTORE:
        case LALOAD:
            return Type.LONG_TYPE;
        case FLOAD:
        case FSTORE:
        case FASTORE:
        case FALOAD:
            return Type.FLOAT_TYPE;
        case DLOAD:
        case DSTORE:
        case DASTORE:
        case DALOAD:
            return Type.DOUBLE_TYPE;
        case ALOAD:
        case ASTORE:
        case AASTORE:
        case AALOAD:
            return Types.OBJECT;
        case CHECKCAST:
        case ANEWARRAY:
        case NEW:
            return Type.getObjectType(((TypeInsnNode)instruction).desc);
        default:
            break;
        }
        return null;
    }

    /**
     * Renumbers, in place, the local variable indices of VarInsnNode and IincInsnNode instructions
     * so that they are packed from 0 and then shifted up by baseVarIdx. old2New is both input and
     * output: entries already in it are kept as given and skipped during packing, and every new
     * mapping is written into it for the caller. Returns the highest index written, 0 when there
     * are no variable instructions, and -1 for a null list.
     */
    public static int relocateStack(@Nullable InsnList instructions, int baseVarIdx, @NotNull Int2IntArrayMap old2New) {
        if(instructions == null) {
            return -1;
        }
        final int numInstructions = instructions.size();
        // Create a map of all used local variables
        final Int2ObjectArrayMap<Pair<Type, IntArraySet>> locals = new Int2ObjectArrayMap<>();
        // Each index is recorded once, with the type inferred from the first instruction that uses
        // it and the positions of all instructions that use it; only the type is read later.
        for(int i = 0; i < numInstructions; i++) {
            final AbstractInsnNode instruction = instructions.get(i);
            final int insnType = instruction.getType();
            if(insnType != AbstractInsnNode.VAR_INSN && insnType != AbstractInsnNode.IINC_INSN) {
                continue;
            }
            var localType = getInstructionType(instruction);
            int var = insnType == AbstractInsnNode.VAR_INSN ? ((VarInsnNode)instruction).var : ((IincInsnNode)instruction).var;
            locals.computeIfAbsent(var, v -> new Pair<>(localType, new IntArraySet())).right.add(i);
        }
        // Map old local variables to new ones
        int currentLocal = 0;
        // Packing advances by the slot width of each index's type, so a long or double takes two
        // slots. Example: if index 3 is first used by LLOAD and index 7 by ILOAD, 3 maps to 0 and
        // 7 to 2; with baseVarIdx 10 those instructions become LLOAD 10 and ILOAD 12, and 12 is
        // returned.
        for(var entry : locals.int2ObjectEntrySet()) {
            int var = entry.getIntKey();
            var pair = entry.getValue();
            if(old2New.containsKey(var)) {
                continue;
            }
            old2New.put(var, currentLocal);
            // RET is also a VarInsnNode and gets a null type from getInstructionType, so it adds
            // no width here, since getComputeClass returns 0 for null.
            currentLocal += getComputeClass(pair.left);
        }
        // Remap stack variables
        int maxLocal = 0;
        for(int i = 0; i < numInstructions; i++) {
            final AbstractInsnNode instruction = instructions.get(i);
            final int insnType = instruction.getType();
            if(insnType != AbstractInsnNode.VAR_INSN && insnType != AbstractInsnNode.IINC_INSN) {
                continue;
            }
            if(insnType == AbstractInsnNode.VAR_INSN) {
                VarInsnNode varInsn = (VarInsnNode)instruction;
                int oldVar = varInsn.var;
                int newVar = old2New.getOrDefault(oldVar, oldVar);
                // maxLocal tracks the first slot of the highest variable; for a long or double at
                // the top, its second slot is not included.
                int newIdx = baseVarIdx + newVar;
                varInsn.var = newIdx;
                if(maxLocal < newIdx) {
                    maxLocal = newIdx;
                }
            } else {
                // IINC keeps its index in a different node class, so the same remap is repeated
                // for IincInsnNode.
                IincInsnNode incInsn = (IincInsnNode)instruction;
                int oldVar = incInsn.var;
                int newVar = old2New.getOrDefault(oldVar, oldVar);
                int newIdx = baseVarIdx + newVar;
                incInsn.var = newIdx;
                if(maxLocal < newIdx) {
                    maxLocal = newIdx;
                }
            }
        }
        return maxLocal;
    }

    /**
     * Starts from an empty mapping, so every variable index in the list is repacked.
     */
    public static int relocateStack(@Nullable InsnList instructions, int baseVarIdx) {
        return relocateStack(instructions, baseVarIdx, new Int2IntArrayMap());
    }

    /**
     * Splits an id built by getMethodId (name, a colon, then the descriptor) and returns the part
     * before the first colon. Example: foo:(I)V gives foo, and an id with no colon comes back
     * whole.
     */
    @NotNull
    @Contract(pure = true)
    public static String getNameFromMethodId(@Nullable String id) {
        if(id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Malformed method ID");
        }
        return id.split(":")[0];
    }

    /**
     * Returns the method Type parsed from the part after the first colon. Example: foo:(I)V gives
     * the type of (I)V. For an id with no colon, the split has one element and reading index 1
     * throws ArrayIndexOutOfBoundsException.
     */
    @NotNull
    @Contract(pure = true)
    public static Type getTypeFromMethodId(@Nullable String id) {
        if(id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Malformed method ID");
        }
        return Type.getMethodType(id.split(":")[1]);
    }

    /**
     * Sums getNativeSize over the parameter types. Example: int, long and String give 4 + 8 + 8 =
     * 20. A null array makes Arrays.stream throw NullPointerException.
     */
    @Contract(pure = true)
    public static long getNativeParamSize(@Nullable Type[] paramTypes) {
        return Arrays.stream(paramTypes).mapToLong(ASMUtils::getNativeSize).sum();
    }

    /**
     * Gives byte widths: 1 for boolean and byte, 2 for short and char, 4 for int and float, and 8
     * for long, double and the two string types. Every other type gives 0, including void, other
     * objects and arrays, and so does null. Primitives are matched by identity with ASM's shared
     * Type constants, the string types with equals.
     */
    @Contract(pure = true)
    public static long getNativeSize(@Nullable Type type) {
        if(type == null) {
            return 0L;
        }
        if(type == Type.BOOLEAN_TYPE || type == Type.BYTE_TYPE) {
            return 1L;
        }
        if(type == Type.SHORT_TYPE || type == Type.CHAR_TYPE) {
            return 2L;
        }
        if(type == Type.INT_TYPE || type == Type.FLOAT_TYPE) {
            return 4L;
        }
        if(type == Type.LONG_TYPE || type == Type.DOUBLE_TYPE) {
            return 8L;
        }
        if(type.equals(Types.STRING) || type.equals(Types.UNSAFE_STRING)) {
            return 8L;
        }
        return 0L;
    }

    /**
     * Appends code that opens a scope on the VirtualStack instance, lets callback emit the body,
     * then closes the scope. The emitted order is getInstance, push on the returned instance,
     * ASTORE of push's result into local varIdx, the callback's instructions, ALOAD varIdx, and
     * close on that value. The callback appends to the same list between the store and the load,
     * so it must not write local varIdx, because the closing ALOAD reads the object stored there.
     */
    public static void generateVStackScope(@NotNull InsnList instructions, int varIdx, @NotNull Consumer<InsnList> callback) {
        instructions.add(new MethodInsnNode(
                INVOKESTATIC,
                Types.VIRTUAL_STACK.getInternalName(),
                "getInstance",
                Types.VirtualStack.GET_INSTANCE.getDescriptor(),
                false));
        instructions.add(new MethodInsnNode(
                INVOKEVIRTUAL,
                Types.VIRTUAL_STACK.getInternalName(),
                "push",
                Types.VirtualStack.PUSH.getDescriptor(),
                false));
        instructions.add(new VarInsnNode(ASTORE, varIdx));
        callback.accept(instructions);
        instructions.add(new VarInsnNode(ALOAD, varIdx));
        // This call uses ASM's four-argument MethodInsnNode constructor, which takes the interface
        // flag from the opcode instead of from an argument.
        instructions.add(new MethodInsnNode(
                INVOKEVIRTUAL,
                Types.VIRTUAL_STACK.getInternalName(),
                "close",
                Types.VirtualStack.CLOSE.getDescriptor()));
    }

    /**
     * Builds the name:descriptor id that getNameFromMethodId and getTypeFromMethodId read back.
     * Example: main with descriptor ([Ljava/lang/String;)V gives main:([Ljava/lang/String;)V.
     */
    @NotNull
    @Contract(pure = true)
    public static String getMethodId(@NotNull MethodNode method) {
        return String.format("%s:%s", method.name, method.desc);
    }

    /**
     * Logs the disassembly using the four-letter aliases wherever a mnemonic has one.
     */
    public static void disassemble(@Nullable InsnList instructions) {
        disassemble(instructions, true);
    }

    /**
     * Writes one debug line per printable instruction to the runtime logger, between begin and end
     * marker lines that are logged even for a null or empty list. Nodes for which toString returns
     * null or empty text are skipped, such as line number and frame nodes, whose opcode -1 has no
     * name. Labels get a line of their own.
     */
    public static void disassemble(@Nullable InsnList instructions, boolean useShortForms) {
        final Logger logger = JVNRuntime.LOGGER;
        logger.debug("------------------------------ DISASSEMBLY BGN ------------------------------");
        if(instructions != null) {
            final int numInstructions = instructions.size();
            if(numInstructions != 0) {
                for(int i = 0; i < numInstructions; i++) {
                    final AbstractInsnNode instruction = instructions.get(i);
                    final String s = toString(instruction, useShortForms);
                    if(s != null && !s.isEmpty()) {
                        logger.debug(s);
                    }
                }
            }
        }
        logger.debug("------------------------------ DISASSEMBLY END ------------------------------");
    }

    /**
     * Returns how many local or operand stack slots a value of the type takes: 2 for long and
     * double, 1 for every other type including void, and 0 for null. For non-null types it agrees
     * with typeSumMapper.
     */
    @Contract(pure = true)
    public static int getComputeClass(@Nullable Type type) {
        if(type == null) {
            return 0;
        }
        return type.equals(Type.LONG_TYPE) || type.equals(Type.DOUBLE_TYPE) ? 2 : 1;
    }

    /**
     * Returns a new list of clones of the nodes in list, in the same order; null or empty input
     * gives an empty list.
     */
    @NotNull
    @Contract("null -> new")
    public static InsnList copy(@Nullable InsnList list) {
        final InsnList result = new InsnList();
        if(list == null || list.size() == 0) {
            return result;
        }
        // Each node is cloned, with labels mapped to new ones, so the caller's list is unchanged.
        final Map<LabelNode, LabelNode> labels = new HashMap<>();
        // All labels are collected before any node is cloned, because clone looks up each jump or
        // switch target in this map, and a jump that comes before its label would otherwise find
        // no entry.
        for(AbstractInsnNode insn : list) {
            if(insn instanceof LabelNode) {
                labels.put((LabelNode)insn, new LabelNode());
            }
        }
        for(AbstractInsnNode insn : list) {
            result.add(insn.clone(labels));
        }
        return result;
    }

    /**
     * Counts the local variable slots taken by the declared parameters, with no receiver slot.
     * Example: descriptor (IJD)V gives 1 + 2 + 2 = 5. A null method gives 0.
     */
    @Contract(pure = true)
    public static int getParamTypeSum(@Nullable MethodNode method) {
        if(method == null) {
            return 0;
        }
        return Arrays.stream(Type.getMethodType(method.desc).getArgumentTypes()).mapToInt(typeSumMapper).sum();
    }

    /**
     * Picks DUP2 for the two-slot long and double and DUP for every other type; void has nothing
     * to duplicate and throws IllegalArgumentException.
     */
    @NotNull
    @Contract(value = "_ -> new", pure = true)
    public static InsnNode autoDup(@NotNull Type type) {
        if(type.equals(Type.VOID_TYPE)) {
            throw new IllegalArgumentException("Cannot DUP void");
        }
        return type.equals(Type.LONG_TYPE) || type.equals(Type.DOUBLE_TYPE) ? new InsnNode(DUP2) : new InsnNode(DUP);
    }

    /**
     * Picks POP2 for long and double and POP for every other type; void throws
     * IllegalArgumentException because there is no value to discard.
     */
    @NotNull
    @Contract(value = "_ -> new", pure = true)
    public static InsnNode autoPop(@NotNull Type type) {
        if(type.equals(Type.VOID_TYPE)) {
            throw new IllegalArgumentException("Cannot POP void");
        }
        return type.equals(Type.LONG_TYPE) || type.equals(Type.DOUBLE_TYPE) ? new InsnNode(POP2) : new InsnNode(POP);
    }

    /**
     * Chooses the store opcode by type: boolean, byte, char, short and int share ISTORE because
     * the JVM keeps them as int in locals, and long, float and double have their own opcodes.
     * Everything else, objects and arrays included, falls through to ASTORE.
     */
    @NotNull
    @Contract(value = "_, _ -> new", pure = true)
    public static VarInsnNode autoStore(@NotNull Type type, int index) {
        if(type.equals(Type.BYTE_TYPE) || type.equals(Type.SHORT_TYPE) || type.equals(Type.BOOLEAN_TYPE) || type.equals(Type.INT_TYPE) || type.equals(
                Type.CHAR_TYPE)) {
            return new VarInsnNode(ISTORE, index);
        }
        if(type.equals(Type.LONG_TYPE)) {
            return new VarInsnNode(LSTORE, index);
        }
        if(type.equals(Type.FLOAT_TYPE)) {
            return new VarInsnNode(FSTORE, index);
        }
        if(type.equals(Type.DOUBLE_TYPE)) {
            return new VarInsnNode(DSTORE, index);
        }
        return new VarInsnNode(ASTORE, index);
    }

    /**
     * Mirror of autoStore for loads: the int-like types use ILOAD, long, float and double use
     * their own opcodes, and every other type uses ALOAD.
     */
    @NotNull
    @Contract(value = "_, _ -> new", pure = true)
    public static VarInsnNode autoLoad(@NotNull Type type, int index) {
        if(type.equals(Type.BYTE_TYPE) || type.equals(Type.SHORT_TYPE) || type.equals(Type.BOOLEAN_TYPE) || type.equals(Type.INT_TYPE) || type.equals(
                Type.CHAR_TYPE)) {
            return new VarInsnNode(ILOAD, index);
        }
        if(type.equals(Type.LONG_TYPE)) {
            return new VarInsnNode(LLOAD, index);
        }
        if(type.equals(Type.FLOAT_TYPE)) {
            return new VarInsnNode(FLOAD, index);
        }
        if(type.equals(Type.DOUBLE_TYPE)) {
            return new VarInsnNode(DLOAD, index);
        }
        return new VarInsnNode(ALOAD, index);
    }

    /**
     * Pushes the zero value of a type: NOP for void, which pushes nothing, ICONST_0 for the
     * int-like types, LCONST_0, FCONST_0 or DCONST_0 for long, float and double, and ACONST_NULL
     * for any other type.
     */
    @NotNull
    @Contract(value = "_ -> new", pure = true)
    public static InsnNode autoDefault(@NotNull Type type) {
        if(type.equals(Type.VOID_TYPE)) {
            return new InsnNode(NOP);
        }
        if(type.equals(Type.BYTE_TYPE) || type.equals(Type.SHORT_TYPE) || type.equals(Type.BOOLEAN_TYPE) || type.equals(Type.INT_TYPE) || type.equals(
                Type.CHAR_TYPE)) {
            return new InsnNode(ICONST_0);
        }
        if(type.equals(Type.LONG_TYPE)) {
            return new InsnNode(LCONST_0);
        }
        if(type.equals(Type.FLOAT_TYPE)) {
            return new InsnNode(FCONST_0);
        }
        if(type.equals(Type.DOUBLE_TYPE)) {
            return new InsnNode(DCONST_0);
        }

        return new InsnNode(ACONST_NULL);
    }

    /**
     * Picks the return opcode matching a method's return type: RETURN for void, IRETURN shared by
     * the int-like types, typed returns for long, float and double, and ARETURN for anything that
     * is not primitive.
     */
    @NotNull
    @Contract(value = "_ -> new", pure = true)
    public static InsnNode autoReturn(@NotNull Type type) {
        if(type.equals(Type.VOID_TYPE)) {
            return new InsnNode(RETURN);
        }
        if(type.equals(Type.BOOLEAN_TYPE) || type.equals(Type.BYTE_TYPE) || type.equals(Type.SHORT_TYPE) || type.equals(Type.INT_TYPE) || type.equals(
                Type.CHAR_TYPE)) {
            return new InsnNode(IRETURN);
        }
        if(type.equals(Type.LONG_TYPE)) {
            return new InsnNode(LRETURN);
        }
        if(type.equals(Type.FLOAT_TYPE)) {
            return new InsnNode(FRETURN);
        }
        if(type.equals(Type.DOUBLE_TYPE)) {
            return new InsnNode(DRETURN);
        }
        return new InsnNode(ARETURN);
    }

    /**
     * Clears the public and protected bits and sets private, keeping every other flag. Modifier's
     * constants have the same bit values as the class-file access flags, so this works on ASM
     * access fields. Example: public static, 0x0009, becomes 0x000A.
     */
    @Contract(pure = true)
    public static int makePrivate(int access) {
        access &= ~(Modifier.PUBLIC | Modifier.PROTECTED);
        access |= Modifier.PRIVATE;
        return access;
    }

    /**
     * Clears private and protected and sets public. Example: private final, 0x0012, becomes
     * 0x0011.
     */
    @Contract(pure = true)
    public static int makePublic(int access) {
        access &= ~(Modifier.PRIVATE | Modifier.PROTECTED);
        access |= Modifier.PUBLIC;
        return access;
    }

    /**
     * Clears private and public and sets protected. Example: public, 0x0001, becomes 0x0004.
     */
    @Contract(pure = true)
    public static int makeProtected(int access) {
        access &= ~(Modifier.PRIVATE | Modifier.PUBLIC);
        access |= Modifier.PROTECTED;
        return access;
    }

    /**
     * Tests an opcode range: ILOAD through SALOAD covers the typed local loads, their short
     * numbered forms and the array element loads.
     */
    @Contract(pure = true)
    public static boolean isLoad(@NotNull final AbstractInsnNode insn) {
        final int op = insn.getOpcode();
        return op >= ILOAD && op <= SALOAD;
    }

    /**
     * Same range test for ISTORE through SASTORE, which covers the local stores, their short
     * numbered forms and the array element stores.
     */
    @Contract(pure = true)
    public static boolean isStore(@NotNull final AbstractInsnNode insn) {
        final int op = insn.getOpcode();
        return op >= ISTORE && op <= SASTORE;
    }

    /**
     * True only when insn is a field instruction whose owner, name and descriptor equal clazz.name
     * and the field's name and descriptor. Any null argument or null part gives false. An access
     * made through another owner name, such as a subclass, does not match, because only clazz.name
     * is compared.
     */
    @Contract(pure = true)
    public static boolean referencesField(@Nullable AbstractInsnNode insn, @Nullable ClassNode clazz, @Nullable FieldNode field) {
        if(!(insn instanceof final FieldInsnNode fieldInsn) || clazz == null || field == null) {
            return false;
        }
        final String targetOwner = fieldInsn.owner;
        final String targetName = fieldInsn.name;
        final String targetDesc = fieldInsn.desc;
        if(targetOwner == null || targetName == null || targetDesc == null) {
            return false;
        }
        final String owner = clazz.name;
        final String name = field.name;
        final String desc = field.desc;
        if(owner == null || name == null || desc == null) {
            return false;
        }
        return targetOwner.equals(owner) && targetName.equals(name) && targetDesc.equals(desc);
    }

    /**
     * Recognises instructions that push an int constant: ICONST_M1 through ICONST_5, BIPUSH,
     * SIPUSH, or an LDC. The LDC test runs parseConstant on the constant's text and is true only
     * when that text parses to Integer, which happens for values outside the short range. Example:
     * an LDC of 100000 counts, while an LDC of 1000 parses to Short and does not. A String
     * constant whose text is such a number also counts.
     */
    @Contract(pure = true)
    public static boolean isConstInt(@Nullable final AbstractInsnNode insn) {
        if(insn == null) {
            return false;
        }
        final int op = insn.getOpcode();
        final boolean isConst = op >= ICONST_M1 && op <= ICONST_5;
        final boolean isByte = op == BIPUSH;
        final boolean isShort = op == SIPUSH;
        final boolean isLdc = op == LDC && parseConstant(((LdcInsnNode)insn).cst.toString()) instanceof Integer;
        return isConst || isByte || isShort || isLdc;
    }

    /**
     * Reads the value an int-constant instruction pushes: the ICONST forms map to -1 through 5,
     * BIPUSH and SIPUSH give their operand, and LDC gives the number parsed from the constant's
     * text. Null and any other opcode give 0, so a caller needs isConstInt to tell a real 0 apart.
     */
    @Contract(pure = true)
    public static int getConstInt(AbstractInsnNode insn) {
        if(insn == null) {
            return 0;
        }
        final int op = insn.getOpcode();
        if(op >= ICONST_M1 && op <= ICONST_5) {
            return switch(op) {
                case ICONST_M1 -> -1;
                case ICONST_0 -> 0;
                case ICONST_1 -> 1;
                case ICONST_2 -> 2;
                case ICONST_3 -> 3;
                case ICONST_4 -> 4;
                case ICONST_5 -> 5;
                default -> throw new IllegalArgumentException("Constant int instruction out of range");
            };
        } else if(op == BIPUSH || op == SIPUSH) {
            final IntInsnNode intInsn = (IntInsnNode)insn;
            return intInsn.operand;
        } else if(op == LDC) {
            final LdcInsnNode ldcInsn = (LdcInsnNode)insn;
            final Object value = parseConstant(ldcInsn.cst.toString());
            // parseConstant narrows small values to Byte or Short, so any Number is accepted.
            return value != null ? ((Number)value).intValue() : 0;
        }
        return 0;
    }

    /**
     * Recognises FCONST_0 through FCONST_2, or an LDC whose text parseConstant turns into a Float.
     * parseConstant returns Float for any non-integer numeric text within float range, so an LDC
     * of the double 0.5 also counts here.
     */
    @Contract(pure = true)
    public static boolean isConstFloat(@Nullable AbstractInsnNode insn) {
        if(insn == null) {
            return false;
        }
        final int op = insn.getOpcode();
        final boolean isConst = op >= FCONST_0 && op <= FCONST_2;
        final boolean isLdc = op == LDC && parseConstant(((LdcInsnNode)insn).cst.toString()) instanceof Float;
        return isConst || isLdc;
    }

    /**
     * Recognises DCONST_0 and DCONST_1, or an LDC whose text parses to Double. parseConstant gives
     * Double only beyond float range, e.g. 1e300, or for text such as NaN or Infinity that fails
     * the range check.
     */
    @Contract(pure = true)
    public static boolean isConstDouble(@Nullable AbstractInsnNode insn) {
        if(insn == null) {
            return false;
        }
        final int op = insn.getOpcode();
        final boolean isConst = op >= DCONST_0 && op <= DCONST_1;
        final boolean isLdc = op == LDC && parseConstant(((LdcInsnNode)insn).cst.toString()) instanceof Double;
        return isConst || isLdc;
    }

    @Contract(pure = true)
    public static int getArrayDimension(@NotNull final Type type) {
        if(!isArray(type)) {
            return 0;
        }
        final char[] chars = type.getDescriptor().toCharArray();
        int dimensions = 0;
        for(char c : chars) {
            if(c == '[') {
                ++dimensions;
            }
        }
        return dimensions;
    }

    /**
     * Finds the sizes a field's array is created with. It scans the static initializers for a
     * static field, or the constructors for an instance field, for a PUTSTATIC or PUTFIELD of that
     * field directly after a NEWARRAY or MULTIANEWARRAY. The result has one slot per array
     * dimension of the field's type and comes from the first such store found. If none is found,
     * an empty array is returned.
     */
    @Contract(pure = true)
    public static int[] getArrayDimensions(@NotNull ClassNode fieldOwner, @NotNull FieldNode field) {
        final boolean isStatic = Modifier.isStatic(field.access);
        final String constructorName = isStatic ? "<clinit>" : "<init>";
        final List<MethodNode> constructors = fieldOwner.methods.stream().filter(m -> m.name.equals(constructorName)).collect(Collectors.toList());
        final Type fieldType = Type.getType(field.desc);
        final int dims = getArrayDimension(fieldType);
        int[] sizes = new int[dims];
        for(var constructor : constructors) {
            final InsnList instructions = constructor.instructions;
            final int numInstructions = instructions.size();
            for(int insnIdx = 0; insnIdx < numInstructions; insnIdx++) {
                final AbstractInsnNode insn = instructions.get(insnIdx);
                final int op = insn.getOpcode();
                if(op != (isStatic ? PUTSTATIC : PUTFIELD) || !referencesField(insn, fieldOwner, field)) {
                    continue;
                }
                // Only a store directly after the array creation is read; a store after ANEWARRAY,
                // or one with any instruction between creation and store, is skipped.
                AbstractInsnNode arrayInsn = instructions.get(insnIdx - 1);
                int arrayOp = arrayInsn.getOpcode();
                if(arrayOp != NEWARRAY && arrayOp != MULTIANEWARRAY) {
                    continue;
                }
                // Constants are read walking back from the array instruction: sizes[0] is the int
                // constant just before it, sizes[1] the one before that, and so on. Example:
                // ICONST_3, NEWARRAY, PUTSTATIC on an int[] field gives {3}. The walk stops at the
                // first non-constant and leaves the remaining slots 0.
                for(int dimIdx = 0; dimIdx < dims; dimIdx++) {
                    var lbInsn = instructions.get(insnIdx - 2 - dimIdx);
                    if(!isConstInt(lbInsn)) {
                        break;
                    }
                    sizes[dimIdx] = getConstInt(lbInsn);
                }
                return sizes;
            }
        }
        return new int[0];
    }

    /**
     * Resolves a Type through the system class loader without initialising the class. Any
     * Throwable, such as ClassNotFoundException, goes to ExceptionUtils.handleError and null is
     * returned. Primitive types end up there too, because Class.forName cannot load names such as
     * int; getPrimitiveTypeClass covers those.
     */
    @Nullable
    @Contract(pure = true)
    @SuppressWarnings("unchecked")
    public static Class<?> loadClass(@Nullable Type type) {
        if(type == null) {
            return null;
        }
        try {
            final String className = type.getClassName().replace('/', '.');
            return Class.forName(className, false, ClassLoader.getSystemClassLoader());
        } catch(Throwable t) {
            ExceptionUtils.handleError(t);
            return null;
        }
    }

    /**
     * Counts any type whose descriptor contains '[' as an array; for a method Type this also holds
     * when only a parameter or the return type is an array.
     */
    @Contract(pure = true)
    public static boolean isArray(@Nullable Type type) {
        if(type == null) {
            return false;
        }
        return type.getDescriptor().contains("[");
    }

    @NotNull
    @Contract(pure = true)
    public static Type getArrayType(@NotNull Type type) {
        String desc = type.getDescriptor();
        while(desc.charAt(0) == '[') {
            desc = desc.substring(1);
        }
        return Type.getType(desc);
    }

    // region Private data getters
    @Contract(pure = true)
    public static boolean isValidInstructionName(@Nullable String name) {
        // Accepts either spelling, e.g. both ALOAD and ALOD; the check is case-sensitive and null
        // gives false.
        return name != null && validInstructions.contains(name);
    }

    /**
     * Maps an alias back to its full mnemonic; any other input, a full name or null included, is
     * returned as is.
     */
    @Contract(pure = true)
    @Nullable
    public static String getNameForAlias(@Nullable String alias) {
        return alias2Name.getOrDefault(alias, alias);
    }

    /**
     * Maps a full mnemonic to its alias and returns the input unchanged for names without one,
     * such as NOP or GOTO.
     */
    @Contract(pure = true)
    @Nullable
    public static String getAliasForName(@Nullable String instructionName) {
        return name2Alias.getOrDefault(instructionName, instructionName);
    }

    /**
     * True only for the nine descriptor letters V, C, B, S, I, J, F, D and Z.
     */
    @Contract(pure = true)
    public static boolean isValidPrimitiveId(char id) {
        return ids.contains(id);
    }

    /**
     * Returns the wrapper class Type for a descriptor letter, e.g. J gives java/lang/Long; unknown
     * letters give null.
     */
    @Contract(pure = true)
    @Nullable
    public static Type getBoxedTypeById(char id) {
        return id2Boxed.get(id);
    }

    /**
     * Membership test against the nine primitive Type constants; HashSet.contains accepts null and
     * then returns false.
     */
    @Contract(pure = true)
    public static boolean isPrimitive(@Nullable final Type type) {
        return primitiveTypes.contains(type);
    }
    //endregion

    @Contract(pure = true)
    @NotNull
    public static Stream<AbstractInsnNode> stream(final @Nullable InsnList instructions) {
        // Returns a sequential stream of the nodes in list order; null and empty lists give an
        // empty stream.
        if(isEmpty(instructions)) {
            return Collections.<AbstractInsnNode>emptyList().stream();
        }
        return StreamSupport.stream(instructions.spliterator(), false);
    }

    /**
     * Same as stream but with the parallel flag set on the stream built from the list's
     * spliterator.
     */
    @Contract(pure = true)
    @NotNull
    public static Stream<AbstractInsnNode> parallelStream(final @Nullable InsnList instructions) {
        if(isEmpty(instructions)) {
            return Collections.<AbstractInsnNode>emptyList().stream();
        }
        return StreamSupport.stream(instructions.spliterator(), true);
    }

    /**
     * Null counts as empty, which stream and parallelStream rely on before touching the list.
     */
    @Contract(pure = true)
    public static boolean isEmpty(@Nullable final InsnList instructions) {
        return instructions == null || instructions.size() == 0;
    }

    /**
     * Accepts either an alias or a full mnemonic by first translating aliases through alias2Name.
     * Example: ALOD resolves to ALOAD and gives its opcode 25. An unknown name gives the default
     * return value of name2Op.
     */
    @Contract(pure = true)
    public static int getOpForName(@Nullable String name) {
        final String resolvedName = alias2Name.get(name);
        return resolvedName != null ? name2Op.getInt(resolvedName) : name2Op.getInt(name);
    }

    /**
     * Looks up the full mnemonic and, when useShortForm is set, swaps in its alias; an opcode with
     * no name gives null either way.
     */
    @Contract(pure = true)
    @Nullable
    public static String getNameForOp(int op, boolean useShortForm) {
        return useShortForm ? getAliasForName(op2Name.get(op)) : op2Name.get(op);
    }

    /**
     * Returns the full mnemonic, never the alias.
     */
    @Contract(pure = true)
    @Nullable
    public static String getNameForOp(int op) {
        return getNameForOp(op, false);
    }

    /**
     * Delegates to the InsnList overload on the method's instructions with the same bound.
     */
    @Contract(pure = true)
    public static int getLocals(@Nullable MethodNode method, int maxIndex) {
        if(method == null) {
            return 0;
        }
        return getLocals(method.instructions, maxIndex);
    }

    /**
     * Passes the last instruction index as the bound, so the scan reads every node before the last
     * one.
     */
    @Contract(pure = true)
    public static int getLocals(@Nullable MethodNode method) {
        if(method == null || method.instructions == null) {
            return 0;
        }
        return getLocals(method, method.instructions.size() - 1);
    }

    /**
     * Returns the highest local index named by a VarInsnNode among the nodes before maxIndex. The
     * loop stops when i reaches maxIndex, so the node at maxIndex itself is not read. A negative
     * maxIndex, or one past the end, never stops the loop early, so the whole list is scanned.
     * IINC nodes are not counted, and the result is an index rather than a count, e.g. ILOAD 0 and
     * ASTORE 4 give 4.
     */
    @Contract(pure = true)
    public static int getLocals(@Nullable InsnList instructions, int maxIndex) {
        if(instructions == null || instructions.size() == 0) {
            return 0;
        }
        final int numInstructions = instructions.size();
        int numLocals = 0;
        for(int i = 0; i < numInstructions && i != maxIndex; i++) {
            final AbstractInsnNode insn = instructions.get(i);
            if(insn.getType() != AbstractInsnNode.VAR_INSN) {
                continue;
            }
            final VarInsnNode varInsn = (VarInsnNode)insn;
            final int currentVarIdx = varInsn.var;
            if(numLocals < currentVarIdx) {
                numLocals = currentVarIdx;
            }
        }
        return numLocals;
    }

    /**
     * Bounds the scan by the last index of the list; null gives 0.
     */
    @Contract(pure = true)
    public static int getLocals(@Nullable InsnList instructions) {
        if(instructions == null) {
            return 0;
        }
        return getLocals(instructions, instructions.size() - 1);
    }

    /**
     * Chooses the shortest push for an int: the ICONST forms for -1 through 5, BIPUSH for other
     * byte values, SIPUSH for other short values, and an LDC of the Integer for the rest. Example:
     * 100 gives BIPUSH 100, 200 gives SIPUSH 200 because it exceeds Byte.MAX_VALUE, and 40000
     * gives LDC 40000.
     */
    @Contract(pure = true)
    public static @NotNull AbstractInsnNode constInt(int value) {
        if(value >= -1 && value <= 5) {
            return switch(value) {
                case -1 -> new InsnNode(ICONST_M1);
                case 0 -> new InsnNode(ICONST_0);
                case 1 -> new InsnNode(ICONST_1);
                case 2 -> new InsnNode(ICONST_2);
                case 3 -> new InsnNode(ICONST_3);
                case 4 -> new InsnNode(ICONST_4);
                case 5 -> new InsnNode(ICONST_5);
                default -> throw new IllegalStateException("Constant out of range");
            };
        }
        final boolean fitsByte = value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE;
        final boolean fitsShort = value >= Short.MIN_VALUE && value <= Short.MAX_VALUE;
        return fitsByte || fitsShort ? new IntInsnNode(fitsByte ? BIPUSH : SIPUSH, value) : new LdcInsnNode(value);
    }

    /**
     * Maps a primitive Type to its class literal, e.g. INT_TYPE to int.class and VOID_TYPE to
     * void.class; object, array and null types give null. The identity tests work because the
     * Types ASM hands out for primitives are its shared constants.
     */
    public static @Nullable Class<?> getPrimitiveTypeClass(@Nullable Type type) {
        if(type == null || !isPrimitive(type)) {
            return null;
        }
        if(type == Type.VOID_TYPE) {
            return void.class;
        } else if(type == Type.BOOLEAN_TYPE) {
            return boolean.class;
        } else if(type == Type.BYTE_TYPE) {
            return byte.class;
        } else if(type == Type.CHAR_TYPE) {
            return char.class;
        } else if(type == Type.SHORT_TYPE) {
            return short.class;
        } else if(type == Type.INT_TYPE) {
            return int.class;
        } else if(type == Type.LONG_TYPE) {
            return long.class;
        } else if(type == Type.FLOAT_TYPE) {
            return float.class;
        } else if(type == Type.DOUBLE_TYPE) {
            return double.class;
        }
        return null;
    }

    /**
     * Finds the first run of nodes in list that isSame matches, node by node, against
     * instructions, and returns the index in list of that run's last node. Example: searching A B
     * C in A B A B C matches A B, fails at the second A, resumes at index 1, and finally returns
     * 4. No match, or an empty list on either side, gives 0, the same as a match ending at index
     * 0.
     */
    public static int indexOf(@NotNull InsnList list, @NotNull InsnList instructions) {
        final int numInstructions = list.size();
        final int numMatchInstructions = instructions.size();
        if(numInstructions == 0 || numMatchInstructions == 0) {
            return 0;
        }
        int matching = 0;
        for(int i = 0; i < numInstructions; i++) {
            if(isSame(list.get(i), instructions.get(matching))) {
                if(++matching == numMatchInstructions) {
                    return i;
                }
                continue;
            }
            // The search goes on from the node after the partial match's start.
            i -= matching;
            matching = 0;
        }
        return 0;
    }

    /**
     * Turns constant text into the narrowest value. Descriptor-shaped text (starting with L and
     * ending with ;) becomes a Type, and a single primitive letter becomes its wrapper Type. Whole
     * numbers become Byte, Short, Integer or Long by the smallest range that holds them; other
     * numbers become Float within float range and Double otherwise. Anything else is returned as a
     * String, with one pair of surrounding double quotes removed. Examples: 7 gives Byte, 300
     * gives Short, 70000 gives Integer and 1.5 gives Float.
     */
    @Nullable
    @Contract(pure = true)
    @SuppressWarnings("unchecked")
    public static <T> T parseConstant(@Nullable String s) {
        // Empty text, such as an empty string constant, is returned as it is.
        if(s == null || s.isEmpty()) {
            return (T)s;
        }
        final char firstChar = s.charAt(0);
        // The descriptor test comes before number parsing; array descriptors starting with '[' are
        // not matched here and end up returned as plain text.
        if(firstChar == 'L' && s.endsWith(";")) {
            return (T)Type.getType(s);
        } else if(s.length() == 1 && isValidPrimitiveId(firstChar)) {
            return (T)getBoxedTypeById(firstChar);
        }
        // Long.parseLong runs first, so whole-number text never becomes Float or Double; only text
        // outside long range or with a decimal point or exponent reaches the double branch.
        try {
            long longValue = Long.parseLong(s);
            if(longValue >= Byte.MIN_VALUE && longValue <= Byte.MAX_VALUE) {
                return (T)Byte.valueOf((byte)longValue);
            }
            if(longValue >= Short.MIN_VALUE && longValue <= Short.MAX_VALUE) {
                return (T)Short.valueOf((short)longValue);
            }
            if(longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                return (T)Integer.valueOf((int)longValue);
            }
            return (T)Long.valueOf(longValue);
        } catch(Throwable longError) {
            try {
                double doubleValue = Double.parseDouble(s);
                // The lower bound is -Float.MAX_VALUE because Float.MIN_VALUE is the smallest
                // positive float, not the most negative one.
                final double min = -Float.MAX_VALUE;
                final double max = Float.MAX_VALUE;
                if(doubleValue >= min && doubleValue <= max) {
                    return (T)Float.valueOf((float)doubleValue);
                }
                return (T)Double.valueOf(doubleValue);
            } catch(Throwable doubleError) {
                // Only one pair of surrounding quotes is removed; any escapes inside are left as
                // written.
                return s.startsWith("\"") && s.endsWith("\"") ? (T)s.substring(1, s.length() - 1) : (T)s;
            }
        }
    }

    // region Instruction info
    @Contract(pure = true)
    @Nullable
    public static String toString(@Nullable AbstractInsnNode insn, boolean useShortForms) {
        // Renders one node as a disassembly line. Labels print as their label text and a colon.
        // Other nodes print a tab, the node type and opcode in hex brackets, the mnemonic (aliased
        // when useShortForms is set), a tab, and the operands for that node kind. Example: ALOAD 0
        // with short forms gives [0x02][0x19] ALOD followed by 0. Null gives null, and so do nodes
        // whose opcode has no name, such as line numbers and frames.
        if(insn == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        final int op = insn.getOpcode();
        final int sanitizedOp = op == -1 ? NOP : op; // Pseudo instructions report -1, show them as 0
        // Labels are handled before the name lookup because their opcode -1 has no entry in
        // op2Name, so they would otherwise print nothing.
        if(insn.getType() == AbstractInsnNode.LABEL) {
            builder.append(((LabelNode)insn).getLabel().toString());
            builder.append(":");
            return builder.toString();
        }
        String opName = op2Name.get(op);
        if(opName == null || opName.isEmpty()) {
            return null;
        }
        if(useShortForms) {
            opName = name2Alias.getOrDefault(opName, opName);
        }
        builder.append(String.format("\t[0x%02X][0x%02X] %s\t", insn.getType(), sanitizedOp, opName));
        if(insn instanceof VarInsnNode) {
            builder.append(((VarInsnNode)insn).var);
        } else if(insn instanceof FieldInsnNode) {
            final FieldInsnNode fieldInsn = (FieldInsnNode)insn;
            builder.append(String.format("%s %s %s", fieldInsn.owner, fieldInsn.name, fieldInsn.desc));
        } else if(insn instanceof MethodInsnNode) {
            final MethodInsnNode methodInsn = (MethodInsnNode)insn;
            builder.append(String.format("%s %s %s", methodInsn.owner, methodInsn.name, methodInsn.desc));
        } else if(insn instanceof IincInsnNode) {
            final IincInsnNode iincInsn = (IincInsnNode)insn;
            builder.append(String.format("%d %d", iincInsn.var, iincInsn.incr));
        } else if(insn instanceof InvokeDynamicInsnNode) {
            final InvokeDynamicInsnNode dyInsn = (InvokeDynamicInsnNode)insn;
            final Handle bsm = dyInsn.bsm;
            builder.append(String.format("%s %s -> %s#%s%s", dyInsn.name, dyInsn.desc, bsm.getOwner(), bsm.getName(), bsm.getDesc()));
        } else if(insn instanceof IntInsnNode) {
            final IntInsnNode intInsn = (IntInsnNode)insn;
            // BIPUSH prints at least two hex digits and SIPUSH at least four. %X on a negative int
            // prints its 32-bit two's complement, so BIPUSH -1 shows as 0xFFFFFFFF. NEWARRAY is
            // also an IntInsnNode; it reaches the default branch, which throws
            // IllegalStateException.
            switch(op) {
            case BIPUSH:
                builder.append(String.format("0x%02X", intInsn.operand));
                break;
            case SIPUSH:
                builder.append(String.format("0x%04X", intInsn.operand));
                break;
            default:
                throw new IllegalStateException("Unsupported opcode");
            }
        } else if(insn instanceof LdcInsnNode) {
            final LdcInsnNode ldcInsn = (LdcInsnNode)insn;
            final Object value = ldcInsn.cst;
            // Integers and longs print as fixed-width hex, floats with 7 decimals and doubles with
            // 15. Other constants, such as strings and Types, print through toString with one
            // trailing newline dropped, so a string ending in a newline stays on one log line.
            if(value instanceof Integer) {
                builder.append(String.format("0x%08X", (Integer)value));
            } else if(value instanceof Long) {
                builder.append(String.format("0x%016X", (Long)value));
            } else if(value instanceof Float) {
                builder.append(String.format("%.7f", (Float)value));
            } else if(value instanceof Double) {
                builder.append(String.format("%.15f", (Double)value));
            } else {
                String s = value.toString();
                if(s.endsWith("\n")) {
                    s = s.substring(0, s.length() - 1);
                }
                builder.append(s);
            }
        } else if(insn instanceof JumpInsnNode) {
            builder.append(((JumpInsnNode)insn).label.getLabel().toString());
        } else if(insn instanceof MultiANewArrayInsnNode) {
            final MultiANewArrayInsnNode manaInsn = (MultiANewArrayInsnNode)insn;
            builder.append(String.format("%d %s", manaInsn.dims, manaInsn.desc));
        }
        // Node kinds with no branch above, such as type instructions and switches, end after the
        // mnemonic with no operand.
        return builder.toString();
    }

    /**
     * Uses the short aliases by default, unlike getNameForOp's one-argument form, which gives full
     * names.
     */
    @Contract(pure = true)
    @Nullable
    public static String toString(@Nullable AbstractInsnNode insn) {
        return toString(insn, true);
    }

    /**
     * Compares two nodes by opcode and then by the operands of their node kind; method
     * instructions also compare the interface flag. Jumps are equal only when they target the very
     * same Label object, and labels when their toString texts match. Nodes of any other kind, such
     * as plain InsnNode or switches, are equal whenever their opcodes are, so two TABLESWITCH
     * nodes match whatever their targets. Null on either side gives false.
     */
    @Contract(pure = true)
    public static boolean isSame(@Nullable AbstractInsnNode insn1, @Nullable AbstractInsnNode insn2) {
        if(insn1 == null || insn2 == null) {
            return false;
        }
        final int op1 = insn1.getOpcode();
        final int op2 = insn2.getOpcode();
        if(op1 != op2) {
            return false;
        }
        if(insn1 instanceof VarInsnNode && insn2 instanceof VarInsnNode) {
            VarInsnNode varInsn1 = (VarInsnNode)insn1;
            VarInsnNode varInsn2 = (VarInsnNode)insn2;
            return varInsn1.var == varInsn2.var;
        } else if(insn1 instanceof FieldInsnNode && insn2 instanceof FieldInsnNode) {
            FieldInsnNode fldInsn1 = (FieldInsnNode)insn1;
            FieldInsnNode fldInsn2 = (FieldInsnNode)insn2;
            return fldInsn1.name.equals(fldInsn2.name) && fldInsn1.desc.equals(fldInsn2.desc) && fldInsn1.owner.equals(fldInsn2.owner);
        } else if(insn1 instanceof MethodInsnNode && insn2 instanceof MethodInsnNode) {
            MethodInsnNode mthInsn1 = (MethodInsnNode)insn1;
            MethodInsnNode mthInsn2 = (MethodInsnNode)insn2;
            return mthInsn1.owner.equals(mthInsn2.owner) && mthInsn1.desc.equals(mthInsn2.desc) && mthInsn1.name.equals(
                    mthInsn2.name) && mthInsn1.itf == mthInsn2.itf;
        } else if(insn1 instanceof IincInsnNode && insn2 instanceof IincInsnNode) {
            IincInsnNode iinInsn1 = (IincInsnNode)insn1;
            IincInsnNode iinInsn2 = (IincInsnNode)insn2;
            return iinInsn1.incr == iinInsn2.incr && iinInsn1.var == iinInsn2.var;
        } else if(insn1 instanceof InvokeDynamicInsnNode && insn2 instanceof InvokeDynamicInsnNode) {
            InvokeDynamicInsnNode dynInsn1 = (InvokeDynamicInsnNode)insn1;
            InvokeDynamicInsnNode dynInsn2 = (InvokeDynamicInsnNode)insn2;
            return dynInsn1.desc.equals(dynInsn2.desc) && dynInsn1.name.equals(dynInsn2.name) && dynInsn1.bsm.equals(dynInsn2.bsm);
        } else if(insn1 instanceof LdcInsnNode && insn2 instanceof LdcInsnNode) {
            LdcInsnNode ldcInsn1 = (LdcInsnNode)insn1;
            LdcInsnNode ldcInsn2 = (LdcInsnNode)insn2;
            return ldcInsn1.cst.equals(ldcInsn2.cst);
        } else if(insn1 instanceof JumpInsnNode && insn2 instanceof JumpInsnNode) {
            JumpInsnNode jmpInsn1 = (JumpInsnNode)insn1;
            JumpInsnNode jmpInsn2 = (JumpInsnNode)insn2;
            return jmpInsn1.label.getLabel() == jmpInsn2.label.getLabel();
        } else if(insn1 instanceof MultiANewArrayInsnNode && insn2 instanceof MultiANewArrayInsnNode) {
            MultiANewArrayInsnNode manaInsn1 = (MultiANewArrayInsnNode)insn1;
            MultiANewArrayInsnNode manaInsn2 = (MultiANewArrayInsnNode)insn2;
            return manaInsn1.dims == manaInsn2.dims && manaInsn1.desc.equals(manaInsn2.desc);
        } else if(insn1 instanceof IntInsnNode && insn2 instanceof IntInsnNode) {
            return ((IntInsnNode)insn1).operand == ((IntInsnNode)insn2).operand;
        } else if(insn1 instanceof TypeInsnNode && insn2 instanceof TypeInsnNode) {
            return ((TypeInsnNode)insn1).desc.equals(((TypeInsnNode)insn2).desc);
        } else if(insn1 instanceof LabelNode && insn2 instanceof LabelNode) {
            LabelNode lblInsn1 = (LabelNode)insn1;
            LabelNode lblInsn2 = (LabelNode)insn2;
            return lblInsn1.getLabel().toString().equals(lblInsn2.getLabel().toString());
        }
        return true;
    }
    // endregion

    @Contract(pure = true)
    public static boolean areSame(@Nullable InsnList list1, @Nullable InsnList list2) {
        // True only when both lists are non-empty and of equal length and isSame holds at every
        // position; two empty or null lists give false.
        if(list1 == null || list1.size() == 0 || list2 == null || list2.size() == 0) {
            return false;
        }
        final int numInstructions = list1.size();
        if(numInstructions != list2.size()) {
            return false;
        }
        int count = 0;
        for(int idx = 0; idx < numInstructions; idx++) {
            AbstractInsnNode insn1 = list1.get(idx);
            AbstractInsnNode insn2 = list2.get(idx);
            if(isSame(insn1, insn2)) {
                ++count;
            }
        }
        return count == numInstructions;
    }

    /**
     * Replaces, in place, every non-overlapping occurrence of pattern in list with a fresh copy of
     * replacement. Matching scans left to right as indexOf does and records each match as a range
     * from its first index to one past its last; after a full match the scan goes on right after
     * it. Returns false only when an argument is null or empty, and true otherwise, even when
     * nothing matched.
     */
    public static boolean replaceAll(@Nullable InsnList list, @Nullable InsnList pattern, @Nullable InsnList replacement) {
        if(list == null || list.size() == 0 || pattern == null || pattern.size() == 0 || replacement == null || replacement.size() == 0) {
            return false;
        }
        final ArrayList<IntRange> matches = new ArrayList<>();

        final int numInstructions = list.size();
        final int patternSize = pattern.size();
        int currentMatch = 0;
        for(int idx = 0; idx < numInstructions; idx++) {
            AbstractInsnNode instruction = list.get(idx);
            AbstractInsnNode cmInstruction = pattern.get(currentMatch);
            if(isSame(instruction, cmInstruction)) {
                currentMatch++;
                if(currentMatch == patternSize) {
                    // Example: a two-node pattern completed at index 3 records the range from 2 to
                    // 4.
                    matches.add(new IntRange(idx - patternSize + 1, idx + 1));
                    currentMatch = 0;
                }
            } else {
                // Stepping back by currentMatch, plus the loop's increment, resumes the scan one
                // past the start of the failed partial match.
                idx -= currentMatch;
                currentMatch = 0;
            }
        }

        // The last match is replaced first, so the indices of those before it stay valid. Each
        // removal moves the next node of the match to its start, and each match gets its own copy
        // of the replacement.
        Collections.reverse(matches);
        for(var range : matches) {
            final int end = range.end;
            for(int idx = range.start; idx < end; idx++) {
                AbstractInsnNode instruction = list.get(range.start);
                // The copy is inserted after the last node of the match before that node is
                // removed, so it takes the match's place; the earlier nodes of the match are
                // already gone by then.
                if(idx == end - 1) {
                    list.insert(instruction, copy(replacement));
                }
                list.remove(instruction);
            }
        }

        return true;
    }

    /**
     * Turns an annotation's values into a name-to-value map. ASM stores them as one flat list
     * alternating a String name and its value, so key holds the pending name and is cleared after
     * each value. An enum value arrives as a two-String array of the enum descriptor and the
     * constant name; the enum class is loaded through classLoader and the constant with that name
     * is stored. Other values, such as nested annotations, lists and Types, are stored as ASM
     * gives them. A null annotation or no values gives an unmodifiable empty map.
     */
    @NotNull
    @Contract(pure = true)
    public static Map<String, Object> getAnnotationValues(@Nullable AnnotationNode annotationNode, @NotNull ClassLoader classLoader) {
        if(annotationNode == null) {
            return Collections.emptyMap();
        }
        List<Object> values = annotationNode.values;
        if(values == null || values.isEmpty()) {
            return Collections.emptyMap();
        }
        final HashMap<String, Object> mappedValues = new HashMap<>();
        String key = null;
        for(Object value : values) {
            if(key == null) {
                key = (String)value;
                continue;
            }
            if(value instanceof String[] pair) {
                // requireNonNull throws NullPointerException when the class comes back null or is
                // not an enum, since getEnumConstants returns null for non-enum classes. A
                // constant name with no match raises NoSuchFieldException inside
                // ExceptionUtils.tryDo before any entry is put for the key.
                final Class<? extends Enum<?>> enumType = Objects.requireNonNull(ExceptionUtils.<Class<? extends Enum<?>>>tryGet(() -> (Class<? extends Enum<?>>)classLoader.loadClass(
                        Type.getType(pair[0]).getClassName())));
                final Enum<?>[] enumValues = Objects.requireNonNull(enumType.getEnumConstants());
                // The key is copied into an effectively final local so the lambda can capture it.
                String k = key;
                ExceptionUtils.tryDo(() -> {
                    final Enum<?> enumValue = Arrays.stream(enumValues).filter(c -> c.name().equals(pair[1])).findFirst().orElseThrow(() -> new NoSuchFieldException(
                            "No such enum constant"));
                    mappedValues.put(k, enumValue);
                });
            } else {
                mappedValues.put(key, value);
            }
            key = null;
        }
        return mappedValues;
    }

    /**
     * Resolves enum values through the system class loader.
     */
    @NotNull
    @Contract(pure = true)
    public static Map<String, Object> getAnnotationValues(@Nullable AnnotationNode annotationNode) {
        return getAnnotationValues(annotationNode, ClassLoader.getSystemClassLoader());
    }

    /**
     * Checks only the class's runtime-visible annotations, matching the annotation descriptor,
     * such as Ljava/lang/Deprecated;, against the Type's descriptor; annotations kept in the
     * invisible list are not examined.
     */
    @Contract(pure = true)
    public static boolean hasAnnotation(@Nullable final ClassNode classNode, @Nullable final Type type) {
        if(classNode == null || type == null) {
            return false;
        }
        List<AnnotationNode> annotations = classNode.visibleAnnotations;
        if(annotations == null || annotations.isEmpty()) {
            return false;
        }
        for(AnnotationNode annotation : annotations) {
            if(annotation.desc.equals(type.getDescriptor())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first visible annotation with the type's descriptor; the hasAnnotation check
     * handles null arguments and a null or empty list, so the stream below never sees them.
     */
    @NotNull
    @Contract(pure = true)
    public static Optional<AnnotationNode> getAnnotation(@Nullable final ClassNode classNode, @Nullable final Type type) {
        if(!hasAnnotation(classNode, type)) {
            return Optional.empty();
        }
        return classNode.visibleAnnotations.stream().filter(f -> f.desc.equals(type.getDescriptor())).findFirst();
    }

    /**
     * Same visible-annotation check as the class form, applied to a field.
     */
    @Contract(pure = true)
    public static boolean hasAnnotation(@Nullable final FieldNode fieldNode, @Nullable final Type type) {
        if(fieldNode == null || type == null) {
            return false;
        }
        List<AnnotationNode> annotations = fieldNode.visibleAnnotations;
        if(annotations == null || annotations.isEmpty()) {
            return false;
        }
        for(AnnotationNode annotation : annotations) {
            if(annotation.desc.equals(type.getDescriptor())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Field form of getAnnotation, guarded by the field form of hasAnnotation in the same way.
     */
    @NotNull
    @Contract(pure = true)
    public static Optional<AnnotationNode> getAnnotation(@Nullable final FieldNode fieldNode, @Nullable final Type type) {
        if(!hasAnnotation(fieldNode, type)) {
            return Optional.empty();
        }
        return fieldNode.visibleAnnotations.stream().filter(f -> f.desc.equals(type.getDescriptor())).findFirst();
    }

    /**
     * Method form; ASM keeps parameter annotations in separate lists, so they are not examined
     * here.
     */
    @Contract(pure = true)
    public static boolean hasAnnotation(@Nullable final MethodNode methodNode, @Nullable final Type type) {
        if(methodNode == null || type == null) {
            return false;
        }
        List<AnnotationNode> annotations = methodNode.visibleAnnotations;
        if(annotations == null || annotations.isEmpty()) {
            return false;
        }
        for(AnnotationNode annotation : annotations) {
            if(annotation.desc.equals(type.getDescriptor())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Method form of getAnnotation, guarded by the method form of hasAnnotation.
     */
    @NotNull
    @Contract(pure = true)
    public static Optional<AnnotationNode> getAnnotation(@Nullable final MethodNode methodNode, @Nullable final Type type) {
        if(!hasAnnotation(methodNode, type)) {
            return Optional.empty();
        }
        return methodNode.visibleAnnotations.stream().filter(f -> f.desc.equals(type.getDescriptor())).findFirst();
    }

    static {
        {
            // Static blocks run in the order written, after the field initialisers above them, so
            // op2Name is filled here before name2Op is derived from it, and both alias maps exist
            // before validInstructions is filled.
            op2Name.put(NOP, "NOP");
            op2Name.put(ACONST_NULL, "ACONST_NULL");
            op2Name.put(ICONST_M1, "ICONST_M1");
            op2Name.put(ICONST_0, "ICONST_0");
            op2Name.put(ICONST_1, "ICONST_1");
            op2Name.put(ICONST_2, "ICONST_2");
            op2Name.put(ICONST_3, "ICONST_3");
            op2Name.put(ICONST_4, "ICONST_4");
            op2Name.put(ICONST_5, "ICONST_5");
            op2Name.put(LCONST_0, "LCONST_0");
            op2Name.put(LCONST_1, "LCONST_1");
            op2Name.put(FCONST_0, "FCONST_0");
            op2Name.put(FCONST_1, "FCONST_1");
            op2Name.put(FCONST_2, "FCONST_2");
            op2Name.put(DCONST_0, "DCONST_0");
            op2Name.put(DCONST_1, "DCONST_1");
            op2Name.put(BIPUSH, "BIPUSH");
            op2Name.put(SIPUSH, "SIPUSH");
            op2Name.put(LDC, "LDC");

            // Local variable and array access
            op2Name.put(ILOAD, "ILOAD");
            op2Name.put(LLOAD, "LLOAD");
            op2Name.put(FLOAD, "FLOAD");
            op2Name.put(DLOAD, "DLOAD");
            op2Name.put(ALOAD, "ALOAD");
            op2Name.put(IALOAD, "IALOAD");
            op2Name.put(LALOAD, "LALOAD");
            op2Name.put(FALOAD, "FALOAD");
            op2Name.put(DALOAD, "DALOAD");
            op2Name.put(AALOAD, "AALOAD");
            op2Name.put(BALOAD, "BALOAD");
            op2Name.put(CALOAD, "CALOAD");
            op2Name.put(SALOAD, "SALOAD");
            op2Name.put(ISTORE, "ISTORE");
            op2Name.put(LSTORE, "LSTORE");
            op2Name.put(FSTORE, "FSTORE");
            op2Name.put(DSTORE, "DSTORE");
            op2Name.put(ASTORE, "ASTORE");
            op2Name.put(IASTORE, "IASTORE");
            op2Name.put(LASTORE, "LASTORE");
            op2Name.put(FASTORE, "FASTORE");
            op2Name.put(DASTORE, "DASTORE");
            op2Name.put(AASTORE, "AASTORE");
            op2Name.put(BASTORE, "BASTORE");
            op2Name.put(CASTORE, "CASTORE");
            op2Name.put(SASTORE, "SASTORE");

            op2Name.put(POP, "POP");
            op2Name.put(POP2, "POP2");
            op2Name.put(DUP, "DUP");
            op2Name.put(DUP_X1, "DUP_X1");
            op2Name.put(DUP_X2, "DUP_X2");
            op2Name.put(DUP2, "DUP2");
            op2Name.put(DUP2_X1, "DUP2_X1");
            op2Name.put(DUP2_X2, "DUP2_X2");
            op2Name.put(SWAP, "SWAP");

            // Arithmetic and Boolean algebra instructions
            op2Name.put(IADD, "IADD");
            op2Name.put(LADD, "LADD");
            op2Name.put(FADD, "FADD");
            op2Name.put(DADD, "DADD");
            op2Name.put(ISUB, "ISUB");
            op2Name.put(LSUB, "LSUB");
            op2Name.put(FSUB, "FSUB");
            op2Name.put(DSUB, "DSUB");
            op2Name.put(IMUL, "IMUL");
            op2Name.put(LMUL, "LMUL");
            op2Name.put(FMUL, "FMUL");
            op2Name.put(DMUL, "DMUL");
            op2Name.put(IDIV, "IDIV");
            op2Name.put(LDIV, "LDIV");
            op2Name.put(FDIV, "FDIV");
            op2Name.put(DDIV, "DDIV");
            op2Name.put(IREM, "IREM");
            op2Name.put(LREM, "LREM");
            op2Name.put(FREM, "FREM");
            op2Name.put(DREM, "DREM");
            op2Name.put(INEG, "INEG");
            op2Name.put(LNEG, "LNEG");
            op2Name.put(FNEG, "FNEG");
            op2Name.put(DNEG, "DNEG");
            op2Name.put(ISHL, "ISHL");
            op2Name.put(LSHL, "LSHL");
            op2Name.put(ISHR, "ISHR");
            op2Name.put(LSHR, "LSHR");
            op2Name.put(IUSHR, "IUSHR");
            op2Name.put(LUSHR, "LUSHR");
            op2Name.put(IAND, "IAND");
            op2Name.put(LAND, "LAND");
            op2Name.put(IOR, "IOR");
            op2Name.put(LOR, "LOR");
            op2Name.put(IXOR, "IXOR");
            op2Name.put(LXOR, "LXOR");
            op2Name.put(IINC, "IINC");

            // Type conversion instructions
            op2Name.put(I2L, "I2L");
            op2Name.put(I2F, "I2F");
            op2Name.put(I2D, "I2D");
            op2Name.put(L2I, "L2I");
            op2Name.put(L2F, "L2F");
            op2Name.put(L2D, "L2D");
            op2Name.put(F2I, "F2I");
            op2Name.put(F2L, "F2L");
            op2Name.put(F2D, "F2D");
            op2Name.put(D2I, "D2I");
            op2Name.put(D2L, "D2L");
            op2Name.put(D2F, "D2F");
            op2Name.put(I2B, "I2B");
            op2Name.put(I2C, "I2C");
            op2Name.put(I2S, "I2S");

            // Comparisons
            op2Name.put(LCMP, "LCMP");
            op2Name.put(FCMPL, "FCMPL");
            op2Name.put(FCMPG, "FCMPG");
            op2Name.put(DCMPL, "DCMPL");
            op2Name.put(DCMPG, "DCMPG");
            op2Name.put(IFEQ, "IFEQ");
            op2Name.put(IFNE, "IFNE");
            op2Name.put(IFLT, "IFLT");
            op2Name.put(IFGE, "IFGE");
            op2Name.put(IFGT, "IFGT");
            op2Name.put(IFLE, "IFLE");
            op2Name.put(IF_ICMPEQ, "IF_ICMPEQ");
            op2Name.put(IF_ICMPNE, "IF_ICMPNE");
            op2Name.put(IF_ICMPLT, "IF_ICMPLT");
            op2Name.put(IF_ICMPGE, "IF_ICMPGE");
            op2Name.put(IF_ICMPGT, "IF_ICMPGT");
            op2Name.put(IF_ICMPLE, "IF_ICMPLE");
            op2Name.put(IF_ACMPEQ, "IF_ACMPEQ");
            op2Name.put(IF_ACMPNE, "IF_ACMPNE");
            op2Name.put(IFNULL, "IFNULL");
            op2Name.put(IFNONNULL, "IFNONNULL");

            // Control transfer
            op2Name.put(GOTO, "GOTO");
            op2Name.put(JSR, "JSR");
            op2Name.put(RET, "RET");
            op2Name.put(TABLESWITCH, "TABLESWITCH");
            op2Name.put(LOOKUPSWITCH, "LOOKUPSWITCH");
            op2Name.put(IRETURN, "IRETURN");
            op2Name.put(LRETURN, "LRETURN");
            op2Name.put(FRETURN, "FRETURN");
            op2Name.put(DRETURN, "DRETURN");
            op2Name.put(ARETURN, "ARETURN");
            op2Name.put(RETURN, "RETURN");

            // Field access
            op2Name.put(GETSTATIC, "GETSTATIC");
            op2Name.put(PUTSTATIC, "PUTSTATIC");
            op2Name.put(GETFIELD, "GETFIELD");
            op2Name.put(PUTFIELD, "PUTFIELD");

            // Method invocation
            op2Name.put(INVOKEVIRTUAL, "INVOKEVIRTUAL");
            op2Name.put(INVOKESPECIAL, "INVOKESPECIAL");
            op2Name.put(INVOKESTATIC, "INVOKESTATIC");
            op2Name.put(INVOKEINTERFACE, "INVOKEINTERFACE");
            op2Name.put(INVOKEDYNAMIC, "INVOKEDYNAMIC");

            // Object creation and manipulation
            op2Name.put(NEW, "NEW");
            op2Name.put(NEWARRAY, "NEWARRAY");
            op2Name.put(ANEWARRAY, "ANEWARRAY");
            op2Name.put(MULTIANEWARRAY, "MULTIANEWARRAY");
            op2Name.put(ARRAYLENGTH, "ARRAYLENGTH");
            op2Name.put(ATHROW, "ATHROW");
            op2Name.put(CHECKCAST, "CHECKCAST");
            op2Name.put(INSTANCEOF, "INSTANCEOF");

            // Synchronization
            op2Name.put(MONITORENTER, "MONITORENTER");
            op2Name.put(MONITOREXIT, "MONITOREXIT");
        }
        // name2Op is the reverse of the finished op2Name; getOpForName uses it to go from a
        // mnemonic back to its opcode.
        name2Op = CollectionUtils.reverseMap(op2Name, Object2IntOpenHashMap::new);
    }

    static {
        {
            // Each alias has four characters. Every mnemonic longer than four characters gets one,
            // while of the shorter ones only RET does, as RTSR, which keeps it apart from RETURN's
            // RTRN.
            name2Alias.put("ACONST_NULL", "ACNN");
            name2Alias.put("ICONST_M1", "ICNM");
            name2Alias.put("ICONST_0", "ICN0");
            name2Alias.put("ICONST_1", "ICN1");
            name2Alias.put("ICONST_2", "ICN2");
            name2Alias.put("ICONST_3", "ICN3");
            name2Alias.put("ICONST_4", "ICN4");
            name2Alias.put("ICONST_5", "ICN5");
            name2Alias.put("LCONST_0", "LCN0");
            name2Alias.put("LCONST_1", "LCN1");
            name2Alias.put("FCONST_0", "FCN0");
            name2Alias.put("FCONST_1", "FCN1");
            name2Alias.put("FCONST_2", "FCN2");
            name2Alias.put("DCONST_0", "DCN0");
            name2Alias.put("DCONST_1", "DCN1");
            name2Alias.put("BIPUSH", "LDBT");
            name2Alias.put("SIPUSH", "LDSH");
            // LDC does not have an alias since its already only 3 letters long

            name2Alias.put("ILOAD", "ILOD");
            name2Alias.put("LLOAD", "LLOD");
            name2Alias.put("FLOAD", "FLOD");
            name2Alias.put("DLOAD", "DLOD");
            name2Alias.put("ALOAD", "ALOD");

            name2Alias.put("IALOAD", "IALD");
            name2Alias.put("LALOAD", "LALD");
            name2Alias.put("FALOAD", "FALD");
            name2Alias.put("DALOAD", "DALD");
            name2Alias.put("AALOAD", "AALD");
            name2Alias.put("BALOAD", "BALD");
            name2Alias.put("CALOAD", "CALD");
            name2Alias.put("SALOAD", "SALD");

            name2Alias.put("ISTORE", "ISTO");
            name2Alias.put("LSTORE", "LSTO");
            name2Alias.put("FSTORE", "FSTO");
            name2Alias.put("DSTORE", "DSTO");
            name2Alias.put("ASTORE", "ASTO");

            name2Alias.put("IASTORE", "IAST");
            name2Alias.put("LASTORE", "LAST");
            name2Alias.put("FASTORE", "FAST");
            name2Alias.put("DASTORE", "DAST");
            name2Alias.put("AASTORE", "AAST");
            name2Alias.put("BASTORE", "BAST");
            name2Alias.put("CASTORE", "CAST");
            name2Alias.put("SASTORE", "SAST");
            // POP and DUP instructions are already short, so they have no alias
            name2Alias.put("DUP_X1", "DPX1");
            name2Alias.put("DUP_X2", "DPX2");
            name2Alias.put("DUP2_X1", "D2X1");
            name2Alias.put("DUP2_X2", "D2X2");

            name2Alias.put("IUSHR", "IUSR");
            name2Alias.put("LUSHR", "LUSR");

            name2Alias.put("FCMPL", "FCPL");
            name2Alias.put("FCMPG", "FCPG");
            name2Alias.put("DCMPL", "DCPL");
            name2Alias.put("DCMPG", "DCPG");

            name2Alias.put("IF_ICMPEQ", "ICEQ");
            name2Alias.put("IF_ICMPNE", "ICNE");
            name2Alias.put("IF_ICMPLT", "ICLT");
            name2Alias.put("IF_ICMPGE", "ICGE");
            name2Alias.put("IF_ICMPGT", "ICGT");
            name2Alias.put("IF_ICMPLE", "ICLE");

            name2Alias.put("IF_ACMPEQ", "ACEQ");
            name2Alias.put("IF_ACMPNE", "ACNE");

            name2Alias.put("IFNULL", "IFNL");
            name2Alias.put("IFNONNULL", "IFNN");

            // GOTO and JSR have no alias
            name2Alias.put("TABLESWITCH", "TBSW");
            name2Alias.put("LOOKUPSWITCH", "LUSW");

            name2Alias.put("IRETURN", "IRET");
            name2Alias.put("LRETURN", "LRET");
            name2Alias.put("FRETURN", "FRET");
            name2Alias.put("DRETURN", "DRET");
            name2Alias.put("ARETURN", "ARET");
            name2Alias.put("RETURN", "RTRN");
            name2Alias.put("RET", "RTSR");

            name2Alias.put("GETSTATIC", "GTFS");
            name2Alias.put("PUTSTATIC", "PTFS");
            name2Alias.put("GETFIELD", "GETF");
            name2Alias.put("PUTFIELD", "PUTF");

            name2Alias.put("INVOKEVIRTUAL", "IVVT");
            name2Alias.put("INVOKESPECIAL", "IVSP");
            name2Alias.put("INVOKESTATIC", "IVST");
            name2Alias.put("INVOKEINTERFACE", "IVIF");
            name2Alias.put("INVOKEDYNAMIC", "IVDY");
            // NEW has no alias because its already only 3 letters long
            name2Alias.put("NEWARRAY", "NEWA");
            name2Alias.put("ANEWARRAY", "ANWA");
            name2Alias.put("MULTIANEWARRAY", "MANA");
            name2Alias.put("ARRAYLENGTH", "ARRL");
            name2Alias.put("ATHROW", "ATHR");
            name2Alias.put("CHECKCAST", "CHKC");
            name2Alias.put("INSTANCEOF", "INOF");

            name2Alias.put("MONITORENTER", "MNET");
            name2Alias.put("MONITOREXIT", "MNEX");
        }
        // alias2Name is built only after every alias is added; getNameForAlias, getOpForName and
        // the next block read it.
        alias2Name = (HashMap<String, String>)Objects.requireNonNull(CollectionUtils.reverseMap(name2Alias));
    }

    static {
        // Takes every alias and every full mnemonic, so isValidInstructionName accepts either
        // spelling; this block must follow the two above because it reads both maps.
        alias2Name.keySet().forEach(validInstructions::add);
        op2Name.values().forEach(validInstructions::add);
    }

    static {
        // Keys are the JVM descriptor letters for the primitives and void, and values are the
        // wrapper class types, e.g. Z to java/lang/Boolean and V to java/lang/Void.
        id2Boxed.put('V', Type.getType(Void.class));
        id2Boxed.put('C', Type.getType(Character.class));
        id2Boxed.put('B', Type.getType(Byte.class));
        id2Boxed.put('S', Type.getType(Short.class));
        id2Boxed.put('I', Type.getType(Integer.class));
        id2Boxed.put('J', Type.getType(Long.class));
        id2Boxed.put('F', Type.getType(Float.class));
        id2Boxed.put('D', Type.getType(Double.class));
        id2Boxed.put('Z', Type.getType(Boolean.class));
    }

    static {
        // Copies the letters so isValidPrimitiveId can test them; it must run after id2Boxed is
        // filled.
        ids.addAll(id2Boxed.keySet());
    }

    static {
        // Lists the nine shared primitive Type constants, void included, that isPrimitive tests
        // against.
        primitiveTypes.add(Type.VOID_TYPE);
        primitiveTypes.add(Type.CHAR_TYPE);
        primitiveTypes.add(Type.BYTE_TYPE);
        primitiveTypes.add(Type.SHORT_TYPE);
        primitiveTypes.add(Type.INT_TYPE);
        primitiveTypes.add(Type.LONG_TYPE);
        primitiveTypes.add(Type.FLOAT_TYPE);
        primitiveTypes.add(Type.DOUBLE_TYPE);
        primitiveTypes.add(Type.BOOLEAN_TYPE);
    }

    /**
     * Private so the class cannot be instantiated.
     */
    private ASMUtils() {
    }
}
