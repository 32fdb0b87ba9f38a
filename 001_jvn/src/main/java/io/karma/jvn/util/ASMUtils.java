package io.karma.jvn.util;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.Types;
import io.karma.kommons.function.Functions;
import io.karma.kommons.range.IntRange;
import io.karma.kommons.tuple.Pair;
import io.karma.kommons.util.ExceptionUtils;

import it.unimi.dsi.fastutil.chars.Char2ObjectArrayMap;
import it.unimi.dsi.fastutil.chars.CharOpenHashSet;
import it.unimi.dsi.fastutil.ints.Int2IntArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectArrayMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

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
 * Utilities for ASM
 */
public final class ASMUtils implements Opcodes {
    /**
     * Long and double take two local or stack slots, everything else one. This matches
     * getComputeClass, except that a null type is not expected here.
     */
    private static final ToIntFunction<Type> typeSumMapper = t -> t.equals(Type.LONG_TYPE) || t.equals(Type.DOUBLE_TYPE) ? 2 : 1;

    private static final Char2ObjectArrayMap<Type> id2Boxed = new Char2ObjectArrayMap<>();
    /**
     * Mirrors the key set of id2Boxed for the membership test in isValidPrimitiveId.
     */
    private static final CharOpenHashSet ids = new CharOpenHashSet();
    private static final HashSet<Type> primitiveTypes = new HashSet<>();

    private static final Int2ObjectArrayMap<String> op2Name = new Int2ObjectArrayMap<>();
    private static final Object2IntOpenHashMap<String> name2Op;
    private static final HashMap<String, String> name2Alias = new HashMap<>();
    private static final HashMap<String, String> alias2Name;
    private static final HashSet<String> validInstructions = new HashSet<>();

    static {
        op2Name.put(Opcodes.NOP, "NOP");
        op2Name.put(Opcodes.ACONST_NULL, "ACONST_NULL");
        op2Name.put(Opcodes.ICONST_M1, "ICONST_M1");
        op2Name.put(Opcodes.ICONST_0, "ICONST_0");
        op2Name.put(Opcodes.ICONST_1, "ICONST_1");
        op2Name.put(Opcodes.ICONST_2, "ICONST_2");
        op2Name.put(Opcodes.ICONST_3, "ICONST_3");
        op2Name.put(Opcodes.ICONST_4, "ICONST_4");
        op2Name.put(Opcodes.ICONST_5, "ICONST_5");
        op2Name.put(Opcodes.LCONST_0, "LCONST_0");
        op2Name.put(Opcodes.LCONST_1, "LCONST_1");
        op2Name.put(Opcodes.FCONST_0, "FCONST_0");
        op2Name.put(Opcodes.FCONST_1, "FCONST_1");
        op2Name.put(Opcodes.FCONST_2, "FCONST_2");
        op2Name.put(Opcodes.DCONST_0, "DCONST_0");
        op2Name.put(Opcodes.DCONST_1, "DCONST_1");
        op2Name.put(Opcodes.BIPUSH, "BIPUSH");
        op2Name.put(Opcodes.SIPUSH, "SIPUSH");
        op2Name.put(Opcodes.LDC, "LDC");
        op2Name.put(Opcodes.ILOAD, "ILOAD");
        op2Name.put(Opcodes.LLOAD, "LLOAD");
        op2Name.put(Opcodes.FLOAD, "FLOAD");
        op2Name.put(Opcodes.DLOAD, "DLOAD");
        op2Name.put(Opcodes.ALOAD, "ALOAD");
        op2Name.put(Opcodes.IALOAD, "IALOAD");
        op2Name.put(Opcodes.LALOAD, "LALOAD");
        op2Name.put(Opcodes.FALOAD, "FALOAD");
        op2Name.put(Opcodes.DALOAD, "DALOAD");
        op2Name.put(Opcodes.AALOAD, "AALOAD");
        op2Name.put(Opcodes.BALOAD, "BALOAD");
        op2Name.put(Opcodes.CALOAD, "CALOAD");
        op2Name.put(Opcodes.SALOAD, "SALOAD");
        op2Name.put(Opcodes.ISTORE, "ISTORE");
        op2Name.put(Opcodes.LSTORE, "LSTORE");
        op2Name.put(Opcodes.FSTORE, "FSTORE");
        op2Name.put(Opcodes.DSTORE, "DSTORE");
        op2Name.put(Opcodes.ASTORE, "ASTORE");
        op2Name.put(Opcodes.IASTORE, "IASTORE");
        op2Name.put(Opcodes.LASTORE, "LASTORE");
        op2Name.put(Opcodes.FASTORE, "FASTORE");
        op2Name.put(Opcodes.DASTORE, "DASTORE");
        op2Name.put(Opcodes.AASTORE, "AASTORE");
        op2Name.put(Opcodes.BASTORE, "BASTORE");
        op2Name.put(Opcodes.CASTORE, "CASTORE");
        op2Name.put(Opcodes.SASTORE, "SASTORE");
        op2Name.put(Opcodes.POP, "POP");
        op2Name.put(Opcodes.POP2, "POP2");
        op2Name.put(Opcodes.DUP, "DUP");
        op2Name.put(Opcodes.DUP_X1, "DUP_X1");
        op2Name.put(Opcodes.DUP_X2, "DUP_X2");
        op2Name.put(Opcodes.DUP2, "DUP2");
        op2Name.put(Opcodes.DUP2_X1, "DUP2_X1");
        op2Name.put(Opcodes.DUP2_X2, "DUP2_X2");
        op2Name.put(Opcodes.SWAP, "SWAP");
        op2Name.put(Opcodes.IADD, "IADD");
        op2Name.put(Opcodes.LADD, "LADD");
        op2Name.put(Opcodes.FADD, "FADD");
        op2Name.put(Opcodes.DADD, "DADD");
        op2Name.put(Opcodes.ISUB, "ISUB");
        op2Name.put(Opcodes.LSUB, "LSUB");
        op2Name.put(Opcodes.FSUB, "FSUB");
        op2Name.put(Opcodes.DSUB, "DSUB");
        op2Name.put(Opcodes.IMUL, "IMUL");
        op2Name.put(Opcodes.LMUL, "LMUL");
        op2Name.put(Opcodes.FMUL, "FMUL");
        op2Name.put(Opcodes.DMUL, "DMUL");
        op2Name.put(Opcodes.IDIV, "IDIV");
        op2Name.put(Opcodes.LDIV, "LDIV");
        op2Name.put(Opcodes.FDIV, "FDIV");
        op2Name.put(Opcodes.DDIV, "DDIV");
        op2Name.put(Opcodes.IREM, "IREM");
        op2Name.put(Opcodes.LREM, "LREM");
        op2Name.put(Opcodes.FREM, "FREM");
        op2Name.put(Opcodes.DREM, "DREM");
        op2Name.put(Opcodes.INEG, "INEG");
        op2Name.put(Opcodes.LNEG, "LNEG");
        op2Name.put(Opcodes.FNEG, "FNEG");
        op2Name.put(Opcodes.DNEG, "DNEG");
        op2Name.put(Opcodes.ISHL, "ISHL");
        op2Name.put(Opcodes.LSHL, "LSHL");
        op2Name.put(Opcodes.ISHR, "ISHR");
        op2Name.put(Opcodes.LSHR, "LSHR");
        op2Name.put(Opcodes.IUSHR, "IUSHR");
        op2Name.put(Opcodes.LUSHR, "LUSHR");
        op2Name.put(Opcodes.IAND, "IAND");
        op2Name.put(Opcodes.LAND, "LAND");
        op2Name.put(Opcodes.IOR, "IOR");
        op2Name.put(Opcodes.LOR, "LOR");
        op2Name.put(Opcodes.IXOR, "IXOR");
        op2Name.put(Opcodes.LXOR, "LXOR");
        op2Name.put(Opcodes.IINC, "IINC");
        op2Name.put(Opcodes.I2L, "I2L");
        op2Name.put(Opcodes.I2F, "I2F");
        op2Name.put(Opcodes.I2D, "I2D");
        op2Name.put(Opcodes.L2I, "L2I");
        op2Name.put(Opcodes.L2F, "L2F");
        op2Name.put(Opcodes.L2D, "L2D");
        op2Name.put(Opcodes.F2I, "F2I");
        op2Name.put(Opcodes.F2L, "F2L");
        op2Name.put(Opcodes.F2D, "F2D");
        op2Name.put(Opcodes.D2I, "D2I");
        op2Name.put(Opcodes.D2L, "D2L");
        op2Name.put(Opcodes.D2F, "D2F");
        op2Name.put(Opcodes.I2B, "I2B");
        op2Name.put(Opcodes.I2C, "I2C");
        op2Name.put(Opcodes.I2S, "I2S");
        op2Name.put(Opcodes.LCMP, "LCMP");
        op2Name.put(Opcodes.FCMPL, "FCMPL");
        op2Name.put(Opcodes.FCMPG, "FCMPG");
        op2Name.put(Opcodes.DCMPL, "DCMPL");
        op2Name.put(Opcodes.DCMPG, "DCMPG");
        op2Name.put(Opcodes.IFEQ, "IFEQ");
        op2Name.put(Opcodes.IFNE, "IFNE");
        op2Name.put(Opcodes.IFLT, "IFLT");
        op2Name.put(Opcodes.IFGE, "IFGE");
        op2Name.put(Opcodes.IFGT, "IFGT");
        op2Name.put(Opcodes.IFLE, "IFLE");
        op2Name.put(Opcodes.IF_ICMPEQ, "IF_ICMPEQ");
        op2Name.put(Opcodes.IF_ICMPNE, "IF_ICMPNE");
        op2Name.put(Opcodes.IF_ICMPLT, "IF_ICMPLT");
        op2Name.put(Opcodes.IF_ICMPGE, "IF_ICMPGE");
        op2Name.put(Opcodes.IF_ICMPGT, "IF_ICMPGT");
        op2Name.put(Opcodes.IF_ICMPLE, "IF_ICMPLE");
        op2Name.put(Opcodes.IF_ACMPEQ, "IF_ACMPEQ");
        op2Name.put(Opcodes.IF_ACMPNE, "IF_ACMPNE");
        op2Name.put(Opcodes.IFNULL, "IFNULL");
        op2Name.put(Opcodes.IFNONNULL, "IFNONNULL");
        op2Name.put(Opcodes.GOTO, "GOTO");
        op2Name.put(Opcodes.JSR, "JSR");
        op2Name.put(Opcodes.RET, "RET");
        op2Name.put(Opcodes.TABLESWITCH, "TABLESWITCH");
        op2Name.put(Opcodes.LOOKUPSWITCH, "LOOKUPSWITCH");
        op2Name.put(Opcodes.IRETURN, "IRETURN");
        op2Name.put(Opcodes.LRETURN, "LRETURN");
        op2Name.put(Opcodes.FRETURN, "FRETURN");
        op2Name.put(Opcodes.DRETURN, "DRETURN");
        op2Name.put(Opcodes.ARETURN, "ARETURN");
        op2Name.put(Opcodes.RETURN, "RETURN");
        op2Name.put(Opcodes.GETSTATIC, "GETSTATIC");
        op2Name.put(Opcodes.PUTSTATIC, "PUTSTATIC");
        op2Name.put(Opcodes.GETFIELD, "GETFIELD");
        op2Name.put(Opcodes.PUTFIELD, "PUTFIELD");
        op2Name.put(Opcodes.INVOKEVIRTUAL, "INVOKEVIRTUAL");
        op2Name.put(Opcodes.INVOKESPECIAL, "INVOKESPECIAL");
        op2Name.put(Opcodes.INVOKESTATIC, "INVOKESTATIC");
        op2Name.put(Opcodes.INVOKEINTERFACE, "INVOKEINTERFACE");
        op2Name.put(Opcodes.INVOKEDYNAMIC, "INVOKEDYNAMIC");
        op2Name.put(Opcodes.NEW, "NEW");
        op2Name.put(Opcodes.NEWARRAY, "NEWARRAY");
        op2Name.put(Opcodes.ANEWARRAY, "ANEWARRAY");
        op2Name.put(Opcodes.MULTIANEWARRAY, "MULTIANEWARRAY");
        op2Name.put(Opcodes.ARRAYLENGTH, "ARRAYLENGTH");
        op2Name.put(Opcodes.ATHROW, "ATHROW");
        op2Name.put(Opcodes.CHECKCAST, "CHECKCAST");
        op2Name.put(Opcodes.INSTANCEOF, "INSTANCEOF");
        op2Name.put(Opcodes.MONITORENTER, "MONITORENTER");
        op2Name.put(Opcodes.MONITOREXIT, "MONITOREXIT");
        // Built only after every opcode above is registered. An opcode put into op2Name after this
        // line would have no reverse entry.
        name2Op = io.karma.kommons.util.CollectionUtils.reverseMap(op2Name, Object2IntOpenHashMap::new);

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
        name2Alias.put("NEWARRAY", "NEWA");
        name2Alias.put("ANEWARRAY", "ANWA");
        name2Alias.put("MULTIANEWARRAY", "MANA");
        name2Alias.put("ARRAYLENGTH", "ARRL");
        name2Alias.put("ATHROW", "ATHR");
        name2Alias.put("CHECKCAST", "CHKC");
        name2Alias.put("INSTANCEOF", "INOF");
        name2Alias.put("MONITORENTER", "MNET");
        name2Alias.put("MONITOREXIT", "MNEX");
        // Reversing requires aliases to stay unique, because two names sharing an alias would
        // leave only one of them reachable from that alias.
        alias2Name = Objects.requireNonNull(io.karma.kommons.util.CollectionUtils.reverseMap(name2Alias));
        // Both calls add long names, since the values of alias2Name are full names. Aliases such
        // as ICN0 are therefore not members.
        validInstructions.addAll(alias2Name.values());
        validInstructions.addAll(op2Name.values());

        // Keys are the JVM descriptor characters. parseConstant uses them to turn a one-character
        // string into the boxed type.
        id2Boxed.put('V', Type.getType(Void.class));
        id2Boxed.put('C', Type.getType(Character.class));
        id2Boxed.put('B', Type.getType(Byte.class));
        id2Boxed.put('S', Type.getType(Short.class));
        id2Boxed.put('I', Type.getType(Integer.class));
        id2Boxed.put('J', Type.getType(Long.class));
        id2Boxed.put('F', Type.getType(Float.class));
        id2Boxed.put('D', Type.getType(Double.class));
        id2Boxed.put('Z', Type.getType(Boolean.class));
        ids.addAll(id2Boxed.keySet());

        // void is included, so isPrimitive accepts VOID_TYPE and getPrimitiveTypeClass can return
        // void.class.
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
     * All members are static, so the class is never instantiated.
     */
    private ASMUtils() {
    }

    /**
     * Removes all instruction nodes in list toRemove from list
     *
     * @param list     the list to remove instruction nodes from
     * @param toRemove the instruction nodes to remove
     */
    public static void removeAll(@Nullable InsnList list, @Nullable InsnList toRemove) {
        if(list == null || toRemove == null) {
            return;
        }
        // Nodes are removed by identity, so toRemove must hold the very node objects linked into
        // list, not equal copies.
        final Iterator<AbstractInsnNode> iterator = toRemove.iterator();
        while(iterator.hasNext()) {
            final AbstractInsnNode insn = iterator.next();
            list.remove(insn);
        }
    }

    /**
     * Removes all instruction nodes in list toRemove from list
     *
     * @param list     the list to remove instruction nodes from
     * @param toRemove the instruction nodes to remove
     */
    public static void removeAll(@Nullable InsnList list, @Nullable List<AbstractInsnNode> toRemove) {
        if(list == null || toRemove == null) {
            return;
        }
        // Same identity rule as for the InsnList variant: each entry must be a node of list
        // itself.
        for(AbstractInsnNode insn : toRemove) {
            list.remove(insn);
        }
    }

    /**
     * @param list  the list to sub-element from
     * @param range the range to slice
     * @return a slice of list
     */
    @NotNull
    public static List<AbstractInsnNode> subList(@Nullable InsnList list, @NotNull IntRange range) {
        if(list == null) {
            return Collections.emptyList();
        }
        final int d = range.getDistance();
        if(d < 0 || range.getStart() < 0 || range.getEnd() >= list.size()) {
            return Collections.emptyList();
        }
        final ArrayList<AbstractInsnNode> slice = new ArrayList<>();
        final int start = range.getStart(); // inclusive
        final int end = range.getEnd(); // inclusive
        // Both ends of the range are copied, so the slice holds end - start + 1 nodes.
        for(int i = start; i <= end; i++) {
            slice.add(list.get(i));
        }
        return slice;
    }

    /**
     * @param list  the list to sub-element from
     * @param start the start of the range to slice (inclusive)
     * @param end   the end of the range to slice (inclusive)
     * @return a slice of list
     */
    @NotNull
    public static List<AbstractInsnNode> subList(@Nullable InsnList list, int start, int end) {
        if(list == null) {
            return Collections.emptyList();
        }
        final int numInstructions = list.size();
        final int d = end - start;
        if(d < 0 || start < 0 || end >= numInstructions) {
            return Collections.emptyList();
        }
        final ArrayList<AbstractInsnNode> slice = new ArrayList<>();
        // Both bounds are inclusive. Start 2 and end 4 give d = 2 and copy nodes 2, 3 and 4.
        for(int i = start; i <= end; i++) {
            slice.add(list.get(i));
        }
        return slice;
    }

    /**
     * @param type the type to get class for
     * @return a class that the type should represent
     */
    @Nullable
    public static Class<?> getTypeClass(@Nullable Type type) {
        if(type == null) {
            return null;
        }
        // Resolution goes through the thread's context loader, with initialisation off so that
        // static initialisers do not run.
        final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        return Functions.tryGet(() -> Class.forName(type.getClassName(), false, classLoader));
    }

    /**
     * @param instruction the instruction to get type for
     * @return the instruction's type
     */
    @Nullable
    public static Type getInstructionType(@NotNull AbstractInsnNode instruction) {
        // For field and method instructions the result is the owner class, not the field's type or
        // the method's return type. For INVOKEDYNAMIC it is the bootstrap method's owner.
        final int op = instruction.getOpcode();
        switch(op) {
            // BIPUSH and SIPUSH report byte and short from the width of their operand, even though
            // the value they push is an int.
            case BIPUSH:
            case BALOAD:
            case BASTORE:
                return Type.BYTE_TYPE;
            case SIPUSH:
            case SALOAD:
            case SASTORE:
                return Type.SHORT_TYPE;
            // A Type constant is returned as is. Any other constant only counts if its text parses
            // to a Type. An LDC of 42 parses to a Byte, so it yields null.
            case LDC:
                Object value = ((LdcInsnNode) instruction).cst;
                if(!(value instanceof Type)) {
                    String s = value.toString();
                    if(s == null || s.isEmpty()) {
                        return null;
                    }
                    value = parseConstant(s);
                    if(!(value instanceof Type)) {
                        return null;
                    }
                }
                return (Type) value;
            case ILOAD:
            case IASTORE:
            case IALOAD:
            case ISTORE:
            case IRETURN:
            // IINC always operates on an int local, which is how relocateStack sizes IINC-only
            // slots.
            case IINC:
                return Type.INT_TYPE;
            case LLOAD:
            case LASTORE:
            case LALOAD:
            case LSTORE:
            case LRETURN:
                return Type.LONG_TYPE;
            case FLOAD:
            case FASTORE:
            case FALOAD:
            case FSTORE:
            case FRETURN:
                return Type.FLOAT_TYPE;
            case DLOAD:
            case DASTORE:
            case DALOAD:
            case DSTORE:
            case DRETURN:
                return Type.DOUBLE_TYPE;
            case ALOAD:
            case AASTORE:
            case AALOAD:
            case ASTORE:
            // All reference loads, stores, returns and multi-dimensional arrays collapse to the
            // generic OBJECT type. The actual class is not tracked.
            case MULTIANEWARRAY:
            case ARETURN:
                return Types.OBJECT;
            case RETURN:
                return Type.VOID_TYPE;
            case GETFIELD:
            case PUTFIELD:
            case GETSTATIC:
            case PUTSTATIC:
                return Type.getObjectType(((FieldInsnNode) instruction).owner);
            case INVOKEVIRTUAL:
            case INVOKESPECIAL:
            case INVOKESTATIC:
            case INVOKEINTERFACE:
                return Type.getObjectType(((MethodInsnNode) instruction).owner);
            case Opcodes.INVOKEDYNAMIC:
                return Type.getObjectType(((InvokeDynamicInsnNode) instruction).bsm.getOwner());
            case NEW:
            case ANEWARRAY:
            case CHECKCAST:
                return Type.getObjectType(((TypeInsnNode) instruction).desc);
            default:
                return null;
        }
    }

    /**
     * Relocates all variable indices so that the locals occupy only the minimum amount of slots necessary,
     * with long and double locals taking two slots.
     *
     * @param instructions the instruction set to relocate stack indices
     * @param baseVarIdx   the index of the first local
     * @param old2New      a map of old-to-new indices; already present entries are kept
     * @return the maximum variable index, -1 if input is null
     */
    public static int relocateStack(@Nullable InsnList instructions, int baseVarIdx, @NotNull Int2IntArrayMap old2New) {
        if(instructions == null) {
            return -1;
        }
        // First pass: group every local-variable and IINC instruction by its old slot index. The
        // type recorded for a slot is the one from its first instruction, because computeIfAbsent
        // keeps the first pair and later types for the same slot are ignored.
        final int numInstructions = instructions.size();
        final Int2ObjectArrayMap<Pair<Type, IntArraySet>> locals = new Int2ObjectArrayMap<>();
        for(int i = 0; i < numInstructions; i++) {
            final AbstractInsnNode instruction = instructions.get(i);
            final int insnType = instruction.getType();
            if(insnType == AbstractInsnNode.VAR_INSN || insnType == AbstractInsnNode.IINC_INSN) {
                final Type localType = ASMUtils.getInstructionType(instruction);
                final int var = insnType == AbstractInsnNode.VAR_INSN ? ((VarInsnNode) instruction).var : ((IincInsnNode) instruction).var;
                locals.computeIfAbsent(var, v -> new Pair<>(localType, new IntArraySet())).right.add(i);
            }
        }
        // Second pass: new slots are handed out in the map's iteration order, which for the
        // fastutil array map is the order of first appearance. A long or double advances
        // currentLocal by two. For example, slot 5 holding a long seen first and slot 1 holding an
        // int seen second become 0 and 2.
        int currentLocal = 0;
        final ObjectIterator<Int2ObjectMap.Entry<Pair<Type, IntArraySet>>> iterator = locals.int2ObjectEntrySet().iterator();
        while(iterator.hasNext()) {
            final Int2ObjectMap.Entry<Pair<Type, IntArraySet>> entry = iterator.next();
            final int var = entry.getIntKey();
            final Pair<Type, IntArraySet> pair = entry.getValue();
            // Entries the caller already put into old2New are kept as they are, and they do not
            // advance currentLocal. old2New is filled in place, so the caller sees every mapping
            // made here.
            if(old2New.containsKey(var)) {
                continue;
            }
            old2New.put(var, currentLocal);
            currentLocal += getComputeClass(pair.left);
        }
        // Third pass: rewrite every index as baseVarIdx plus its mapped slot. With base 3, the
        // example above turns var 5 into 3 and var 1 into 5. A slot missing from old2New keeps its
        // old number plus the base.
        int maxLocal = 0;
        for(int i = 0; i < numInstructions; i++) {
            final AbstractInsnNode instruction = instructions.get(i);
            final int insnType = instruction.getType();
            if(insnType == AbstractInsnNode.VAR_INSN || insnType == AbstractInsnNode.IINC_INSN) {
                if(insnType == AbstractInsnNode.VAR_INSN) {
                    final VarInsnNode varInsn = (VarInsnNode) instruction;
                    final int oldVar = varInsn.var;
                    final int newVar = old2New.getOrDefault(oldVar, oldVar);
                    final int newIdx = baseVarIdx + newVar;
                    varInsn.var = newIdx;
                    if(maxLocal < newIdx) {
                        maxLocal = newIdx;
                    }
                } else {
                    final IincInsnNode incInsn = (IincInsnNode) instruction;
                    final int oldVar = incInsn.var;
                    final int newVar = old2New.getOrDefault(oldVar, oldVar);
                    final int newIdx = baseVarIdx + newVar;
                    incInsn.var = newIdx;
                    if(maxLocal < newIdx) {
                        maxLocal = newIdx;
                    }
                }
            }
        }
        // This is the highest first slot written. When that slot holds a long or double, the local
        // also occupies maxLocal + 1.
        return maxLocal;
    }

    /**
     * Relocates all variable indices so that the locals occupy only the minimum amount of slots necessary,
     * with long and double locals taking two slots.
     *
     * @param instructions the instruction set to relocate stack indices
     * @param baseVarIdx   the index of the first local
     * @return the maximum variable index, -1 if input is null
     */
    public static int relocateStack(@Nullable InsnList instructions, int baseVarIdx) {
        return relocateStack(instructions, baseVarIdx, new Int2IntArrayMap());
    }

    /**
     * @param id the method id in the form {@code <name>:<descriptor>}
     * @return the name of method
     */
    @NotNull
    public static String getNameFromMethodId(@Nullable String id) {
        if(id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Malformed method ID");
        }
        // The name is everything before the first colon. For "run:(I)V" this is "run".
        return id.split(":")[0];
    }

    /**
     * @param id the method id in the form {@code <name>:<descriptor>}
     * @return the type of method
     */
    @NotNull
    public static Type getTypeFromMethodId(@Nullable String id) {
        if(id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Malformed method ID");
        }
        // The descriptor is the text after the first colon, so "run:(I)V" gives (I)V. An id
        // without a colon makes the index throw ArrayIndexOutOfBoundsException instead.
        return Type.getMethodType(id.split(":")[1]);
    }

    /**
     * Sums up the native sizes of the given types
     *
     * @param paramTypes the types to accumulate
     * @return the total native size in bytes
     */
    public static long getNativeParamSize(@Nullable Type[] paramTypes) {
        // Sums the per-type sizes. For int, long and boolean that is 4 + 8 + 1 = 13 bytes.
        return Arrays.stream(paramTypes).mapToLong(ASMUtils::getNativeSize).sum();
    }

    /**
     * Native size of the given type
     *
     * @param type the type to get the size of
     * @return the size in bytes, 0 for unsupported types
     */
    public static long getNativeSize(@Nullable Type type) {
        if(type == null) {
            return 0;
        } else if(type == Type.BOOLEAN_TYPE || type == Type.BYTE_TYPE) {
            return Byte.BYTES;
        } else if(type == Type.SHORT_TYPE || type == Type.CHAR_TYPE) {
            return Short.BYTES;
        } else if(type == Type.INT_TYPE || type == Type.FLOAT_TYPE) {
            return Integer.BYTES;
        } else if(type == Type.LONG_TYPE || type == Type.DOUBLE_TYPE
                || type.equals(Types.STRING) || type.equals(Types.UNSAFE_STRING)) {
            return Long.BYTES;
        }
        return 0;
    }

    /**
     * Writes scope data into the specified instruction list
     * into a new VirtualStack which will automatically be closed at the callback's end
     *
     * @param instructions the instruction list to write into
     * @param varIdx       the index to store the virtual stack in
     * @param callback     the callback containing the scoped data
     */
    public static void generateVStackScope(@NotNull InsnList instructions,
                                           int varIdx,
                                           @NotNull Consumer<InsnList> callback) {
        // The VirtualStack is obtained and pushed, then stored into varIdx, before the callback
        // runs. That way the callback's code can load it from that slot, and it must not overwrite
        // varIdx.
        instructions.add(new MethodInsnNode(INVOKESTATIC,
                Types.VIRTUAL_STACK.getInternalName(), "getInstance",
                Types.VirtualStack.GET_INSTANCE.getDescriptor(), false));
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL,
                Types.VIRTUAL_STACK.getInternalName(), "push",
                Types.VirtualStack.PUSH.getDescriptor(), false));
        instructions.add(new VarInsnNode(ASTORE, varIdx));

        callback.accept(instructions);

        // close is emitted inline after the callback's instructions. Only execution that falls
        // through to this point runs it; a return or throw inside the callback's code skips it.
        instructions.add(new VarInsnNode(ALOAD, varIdx));
        instructions.add(new MethodInsnNode(INVOKEVIRTUAL,
                Types.VIRTUAL_STACK.getInternalName(), "close",
                Types.VirtualStack.CLOSE.getDescriptor()));
    }

    /**
     * @param method the method to get id from
     * @return the id {@code <name>:<descriptor>}
     */
    @NotNull
    public static String getMethodId(@NotNull MethodNode method) {
        // Produces the id read back by getNameFromMethodId and getTypeFromMethodId, e.g.
        // "main:([Ljava/lang/String;)V".
        return String.format("%s:%s", method.name, method.desc);
    }

    /**
     * Disassembles all instructions in the given list
     *
     * @param instructions the instruction set to disassemble
     */
    public static void disassemble(@Nullable InsnList instructions) {
        disassemble(instructions, true);
    }

    /**
     * Disassembles all instructions in the given list
     *
     * @param instructions the instruction set to disassemble
     * @param useShortForms whether to disassemble using short forms
     */
    public static void disassemble(@Nullable InsnList instructions, boolean useShortForms) {
        final Logger logger = JVNRuntime.LOGGER;
        // The markers are logged at debug level even for a null list, so empty output still shows
        // where the disassembly was.
        logger.debug("------------------------------ DISASSEMBLY BGN ------------------------------");
        if(instructions != null) {
            for(AbstractInsnNode insn : instructions) {
                final String s = ASMUtils.toString(insn, useShortForms);
                // Nodes with no printable form are skipped instead of logging blank lines.
                if(s == null || s.isEmpty()) {
                    continue;
                }
                logger.debug(s);
            }
        }
        logger.debug("------------------------------ DISASSEMBLY END ------------------------------");
    }

    /**
     * Disassembles all instructions in the given list
     *
     * @param instructions the instruction set to disassemble
     */
    public static void disassemble(@Nullable List<AbstractInsnNode> instructions) {
        disassemble(instructions, true);
    }

    /**
     * Disassembles all instructions in the given list
     *
     * @param instructions the instruction set to disassemble
     * @param useShortForms whether to disassemble using short forms
     */
    public static void disassemble(@Nullable List<AbstractInsnNode> instructions, boolean useShortForms) {
        final Logger logger = JVNRuntime.LOGGER;
        logger.debug("------------------------------ DISASSEMBLY BGN ------------------------------");
        if(instructions != null) {
            for(AbstractInsnNode insn : instructions) {
                final String s = ASMUtils.toString(insn, useShortForms);
                if(s == null || s.isEmpty()) {
                    continue;
                }
                logger.debug(s);
            }
        }
        logger.debug("------------------------------ DISASSEMBLY END ------------------------------");
    }

    /**
     * @param type the type to get the compute class for
     * @return 1 or 2 indicating the computation class of the given type, 0 if the type is null
     */
    public static int getComputeClass(@Nullable Type type) {
        if(type == null) {
            return 0;
        }
        return type.equals(Type.LONG_TYPE) || type.equals(Type.DOUBLE_TYPE) ? 2 : 1;
    }

    /**
     * Copies an instruction set
     *
     * @param list the set to copy
     * @return the copied set
     */
    @NotNull
    public static InsnList copy(@Nullable InsnList list) {
        final InsnList result = new InsnList();
        if(list == null || list.size() == 0) {
            return result;
        }
        // Nodes cannot be shared between lists, so each is cloned, and labels are mapped to new
        // ones so that jumps in the copy target the copy's labels. The caller's list is unchanged.
        final Map<LabelNode, LabelNode> labels = new HashMap<>();
        for(AbstractInsnNode insn : list) {
            if(insn instanceof LabelNode) {
                labels.put((LabelNode) insn, new LabelNode());
            }
        }
        for(AbstractInsnNode insn : list) {
            result.add(insn.clone(labels));
        }
        return result;
    }

    /**
     * @return a new field node with the access, name, descriptor, signature and value of the given field
     */
    @NotNull
    public static FieldNode copy(@NotNull FieldNode field, int api) {
        // -1 selects the ASM5 api. Annotations and attributes of the field are not carried over.
        return new FieldNode(api != -1 ? api : Opcodes.ASM5, field.access, field.name, field.desc, field.signature, field.value);
    }

    /**
     * @return a new field node with the access, name, descriptor, signature and value of the given field
     */
    @NotNull
    public static FieldNode copy(@NotNull FieldNode field) {
        return copy(field, -1);
    }

    /**
     * @return a new method node with the access, name, descriptor, signature and exceptions of the given method
     */
    @NotNull
    public static MethodNode copy(@NotNull MethodNode method, int api) {
        // Only the signature-level data is copied; the new node has no instructions. A null
        // exceptions list becomes an empty array.
        final List<String> exceptions = method.exceptions != null ? method.exceptions : Collections.emptyList();
        return new MethodNode(api != -1 ? api : Opcodes.ASM5, method.access, method.name, method.desc, method.signature, exceptions.toArray(new String[0]));
    }

    /**
     * @return a new method node with the access, name, descriptor, signature and exceptions of the given method
     */
    @NotNull
    public static MethodNode copy(@NotNull MethodNode method) {
        return copy(method, -1);
    }

    /**
     * @param method the method to get param sum for
     * @return the param type sum for the given method
     */
    public static int getParamTypeSum(@Nullable MethodNode method) {
        if(method == null) {
            return 0;
        }
        // The sum covers declared parameters only, with no receiver slot. For
        // (IJLjava/lang/String;)V it is 1 + 2 + 1 = 4.
        return Arrays.stream(Type.getMethodType(method.desc).getArgumentTypes()).mapToInt(typeSumMapper).sum();
    }

    /**
     * Chooses the matching DUP instruction variant for the given type class
     *
     * @param type the type to use for DUP instruction choice
     * @return the matching DUP instruction
     */
    @NotNull
    public static InsnNode autoDup(@NotNull Type type) {
        if(type.equals(Type.VOID_TYPE)) {
            throw new IllegalArgumentException("Cannot DUP void");
        } else if(type.equals(Type.LONG_TYPE) || type.equals(Type.DOUBLE_TYPE)) {
            return new InsnNode(DUP2);
        }
        return new InsnNode(DUP);
    }

    /**
     * Chooses the matching POP instruction variant for the given type.
     *
     * @param type the type to use for POP instruction choice
     * @return the matching POP instruction
     */
    @NotNull
    public static InsnNode autoPop(@NotNull Type type) {
        if(type.equals(Type.VOID_TYPE)) {
            throw new IllegalArgumentException("Cannot POP void");
        } else if(type.equals(Type.LONG_TYPE) || type.equals(Type.DOUBLE_TYPE)) {
            return new InsnNode(POP2);
        }
        return new InsnNode(POP);
    }

    /**
     * Chooses the matching STORE instruction variant for the given type
     *
     * @param type  the type to use for STORE instruction choice
     * @param index the variable index for STORE
     * @return the matching STORE instruction
     */
    @NotNull
    public static VarInsnNode autoStore(@NotNull Type type, int index) {
        // boolean, byte, char and short all live in int slots on the JVM and share ISTORE. Every
        // other type, including arrays, uses ASTORE.
        if(type.equals(Type.BYTE_TYPE) || type.equals(Type.SHORT_TYPE)
                || type.equals(Type.BOOLEAN_TYPE) || type.equals(Type.INT_TYPE)
                || type.equals(Type.CHAR_TYPE)) {
            return new VarInsnNode(ISTORE, index);
        } else if(type.equals(Type.LONG_TYPE)) {
            return new VarInsnNode(LSTORE, index);
        } else if(type.equals(Type.FLOAT_TYPE)) {
            return new VarInsnNode(FSTORE, index);
        } else if(type.equals(Type.DOUBLE_TYPE)) {
            return new VarInsnNode(DSTORE, index);
        }
        return new VarInsnNode(ASTORE, index);
    }

    /**
     * Chooses the matching LOAD instruction variant for the given type
     *
     * @param type  the type to use for LOAD instruction choice
     * @param index the variable index for LOAD
     * @return the matching LOAD instruction
     */
    @NotNull
    public static VarInsnNode autoLoad(@NotNull Type type, int index) {
        // Same mapping as autoStore: sub-int types load with ILOAD and references with ALOAD.
        if(type.equals(Type.BYTE_TYPE) || type.equals(Type.SHORT_TYPE)
                || type.equals(Type.BOOLEAN_TYPE) || type.equals(Type.INT_TYPE)
                || type.equals(Type.CHAR_TYPE)) {
            return new VarInsnNode(ILOAD, index);
        } else if(type.equals(Type.LONG_TYPE)) {
            return new VarInsnNode(LLOAD, index);
        } else if(type.equals(Type.FLOAT_TYPE)) {
            return new VarInsnNode(FLOAD, index);
        } else if(type.equals(Type.DOUBLE_TYPE)) {
            return new VarInsnNode(DLOAD, index);
        }
        return new VarInsnNode(ALOAD, index);
    }

    /**
     * Chooses the default value variant for the given type
     *
     * @param type the method type to get default value variant for
     * @return the default value variant
     */
    @NotNull
    public static InsnNode autoDefault(@NotNull Type type) {
        if(type.equals(Type.VOID_TYPE)) {
            // void pushes nothing, so a NOP keeps the result safe to place before
            // autoReturn(VOID_TYPE).
            return new InsnNode(NOP);
        } else if(type.equals(Type.BYTE_TYPE) || type.equals(Type.SHORT_TYPE)
                || type.equals(Type.BOOLEAN_TYPE) || type.equals(Type.INT_TYPE)
                || type.equals(Type.CHAR_TYPE)) {
            return new InsnNode(ICONST_0);
        } else if(type.equals(Type.LONG_TYPE)) {
            return new InsnNode(LCONST_0);
        } else if(type.equals(Type.FLOAT_TYPE)) {
            return new InsnNode(FCONST_0);
        } else if(type.equals(Type.DOUBLE_TYPE)) {
            return new InsnNode(DCONST_0);
        }
        return new InsnNode(ACONST_NULL);
    }

    /**
     * Chooses the matching return instruction variant for the given type class
     *
     * @param type the type to use for return instruction choice
     * @return the matching return instruction
     */
    @NotNull
    public static InsnNode autoReturn(@NotNull Type type) {
        // Sub-int types return through IRETURN, and references and arrays through ARETURN.
        if(type.equals(Type.VOID_TYPE)) {
            return new InsnNode(RETURN);
        } else if(type.equals(Type.BOOLEAN_TYPE) || type.equals(Type.BYTE_TYPE)
                || type.equals(Type.SHORT_TYPE) || type.equals(Type.INT_TYPE)
                || type.equals(Type.CHAR_TYPE)) {
            return new InsnNode(IRETURN);
        } else if(type.equals(Type.LONG_TYPE)) {
            return new InsnNode(LRETURN);
        } else if(type.equals(Type.FLOAT_TYPE)) {
            return new InsnNode(FRETURN);
        } else if(type.equals(Type.DOUBLE_TYPE)) {
            return new InsnNode(DRETURN);
        }
        return new InsnNode(ARETURN);
    }

    /**
     * Makes access private
     *
     * @param access the accessor to modify
     * @return the modified accessor
     */
    public static int makePrivate(int access) {
        // Both other visibility bits are cleared first so that exactly one remains. For example,
        // ACC_PUBLIC | ACC_STATIC (0x0009) becomes 0x000A, and other flags are untouched.
        access &= ~(ACC_PUBLIC | ACC_PROTECTED);
        access |= ACC_PRIVATE;
        return access;
    }

    /**
     * Makes access public
     *
     * @param access the accessor to modify
     * @return the modified accessor
     */
    public static int makePublic(int access) {
        // Both other visibility bits are cleared first so that exactly one remains; other flags
        // are untouched.
        access &= ~(ACC_PRIVATE | ACC_PROTECTED);
        access |= ACC_PUBLIC;
        return access;
    }

    /**
     * Makes access protected
     *
     * @param access the accessor to modify
     * @return the modified accessor
     */
    public static int makeProtected(int access) {
        // Both other visibility bits are cleared first so that exactly one remains; other flags
        // are untouched.
        access &= ~(ACC_PRIVATE | ACC_PUBLIC);
        access |= ACC_PROTECTED;
        return access;
    }

    /**
     * Checks if given instruction represents a return (IRETURN, LRETURN,...)
     *
     * @param insn the instruction to check
     * @return whether the instruction is a return
     */
    public static boolean isReturn(@Nullable AbstractInsnNode insn) {
        if(insn == null) {
            return false;
        }
        final int op = insn.getOpcode();
        // The six return opcodes are contiguous, from IRETURN to RETURN.
        return op >= IRETURN && op <= RETURN;
    }

    /**
     * Checks if given instruction represents a variable load (ILOAD, LLOAD,...)
     *
     * @param insn the instruction to check
     * @return whether the instruction is a load
     */
    public static boolean isLoad(@Nullable AbstractInsnNode insn) {
        if(insn == null) {
            return false;
        }
        final int op = insn.getOpcode();
        // The range also covers the array element loads IALOAD through SALOAD, not just local
        // loads.
        return op >= ILOAD && op <= SALOAD;
    }

    /**
     * Checks if given instruction represents a method call on some method
     *
     * @param insn the instruction to check
     * @return whether the instruction is a call
     */
    public static boolean isCall(@Nullable AbstractInsnNode insn) {
        if(insn == null) {
            return false;
        }
        final int op = insn.getOpcode();
        // The range includes INVOKEDYNAMIC as well as the four method-owner invocations.
        return op >= INVOKEVIRTUAL && op <= INVOKEDYNAMIC;
    }

    /**
     * Checks if given instruction represents a variable store (ISTORE, LSTORE,...)
     *
     * @param insn the instruction to check
     * @return whether the instruction is a store
     */
    public static boolean isStore(@Nullable AbstractInsnNode insn) {
        if(insn == null) {
            return false;
        }
        final int op = insn.getOpcode();
        // The range also covers the array element stores IASTORE through SASTORE.
        return op >= ISTORE && op <= SASTORE;
    }

    /**
     * @param insn  the instruction to check
     * @param clazz the class the field is declared in
     * @param field the field to check
     * @return whether the given instruction references the given field
     */
    public static boolean referencesField(@Nullable AbstractInsnNode insn, @Nullable ClassNode clazz, @Nullable FieldNode field) {
        if(!(insn instanceof FieldInsnNode) || clazz == null || field == null) {
            return false;
        }
        final FieldInsnNode fieldInsn = (FieldInsnNode) insn;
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
        // The owner must equal the declaring class exactly, so an access through a subclass as
        // owner does not match.
        return targetOwner.equals(owner) && targetName.equals(name) && targetDesc.equals(desc);
    }

    /**
     * Checks if given instruction represents an integer constant that can either be represented by {@code const} or {@code push}
     *
     * @param insn the instruction to check
     * @return whether this instruction is a constant integer
     */
    public static boolean isConstInt(@Nullable AbstractInsnNode insn) {
        if(insn == null) {
            return false;
        }
        final int op = insn.getOpcode();
        final boolean isConst = op >= ICONST_M1 && op <= ICONST_5;
        final boolean isByte = op == BIPUSH;
        final boolean isShort = op == SIPUSH;
        // LDC text is narrowed by parseConstant, so only values outside the short range, such as
        // 100000, come back as Integer.
        final boolean isLdc = op == LDC && parseConstant(((LdcInsnNode) insn).cst.toString()) instanceof Integer;
        return isConst || isByte || isShort || isLdc;
    }

    /**
     * Fetches the integer constant value that can either be represented by {@code const} or {@code push} from the given instruction
     *
     * @param insn the instruction to check
     * @return the integer constant value returned by the given instruction
     */
    public static int getConstInt(@Nullable AbstractInsnNode insn) {
        if(insn == null) {
            return 0;
        }
        final int op = insn.getOpcode();
        if(op >= ICONST_M1 && op <= ICONST_5) {
            final int c;
            switch(op) {
                case ICONST_M1:
                    c = -1;
                    break;
                case ICONST_0:
                    c = 0;
                    break;
                case ICONST_1:
                    c = 1;
                    break;
                case ICONST_2:
                    c = 2;
                    break;
                case ICONST_3:
                    c = 3;
                    break;
                case ICONST_4:
                    c = 4;
                    break;
                case ICONST_5:
                    c = 5;
                    break;
                default:
                    throw new IllegalArgumentException("Constant int instruction out of range");
            }
            return c;
        } else if(op == BIPUSH || op == SIPUSH) {
            final IntInsnNode intInsn = (IntInsnNode) insn;
            // BIPUSH and SIPUSH operands are already sign-extended ints.
            return intInsn.operand;
        } else if(op == LDC) {
            final LdcInsnNode ldcInsn = (LdcInsnNode) insn;
            final Object value = parseConstant(ldcInsn.cst.toString());
            return value != null ? ((Number) value).intValue() : 0;
        }
        return 0;
    }

    /**
     * Checks if given instruction represents a float constant that can either be represented by {@code const} or {@code push}
     *
     * @param insn the instruction to check
     * @return whether this instruction is a constant float
     */
    public static boolean isConstFloat(@Nullable AbstractInsnNode insn) {
        if(insn == null) {
            return false;
        }
        final int op = insn.getOpcode();
        final boolean isConst = op >= FCONST_0 && op <= FCONST_2;
        final boolean isLdc = op == LDC && parseConstant(((LdcInsnNode) insn).cst.toString()) instanceof Float;
        return isConst || isLdc;
    }

    /**
     * Checks if given instruction represents a double constant that can either be represented by {@code const} or {@code push}
     *
     * @param insn the instruction to check
     * @return whether this instruction is a constant double
     */
    public static boolean isConstDouble(@Nullable AbstractInsnNode insn) {
        if(insn == null) {
            return false;
        }
        final int op = insn.getOpcode();
        final boolean isConst = op >= DCONST_0 && op <= DCONST_1;
        final boolean isLdc = op == LDC && parseConstant(((LdcInsnNode) insn).cst.toString()) instanceof Double;
        return isConst || isLdc;
    }

    /**
     * Computes the dimensionality of the given type's array
     *
     * @param type the type to compute dimensionality for
     * @return the dimensionality of the given array
     */
    public static int getArrayDimension(@NotNull Type type) {
        if(!isArray(type)) {
            return 0;
        }
        // Counts every '[' in the descriptor, so "[[I" gives 2. Non-array descriptors never
        // contain '['.
        final char[] chars = type.getDescriptor().toCharArray();
        int dimensions = 0;
        for(char c : chars) {
            if(c == '[')
                dimensions++;
        }
        return dimensions;
    }

    /**
     * Attempts to fetch array dimensions from the given field
     *
     * @param fieldOwner the class owning the given field
     * @param field      the field to get dimensions for
     * @return the field's array dimensions
     */
    public static int[] getArrayDimensions(@NotNull ClassNode fieldOwner, @NotNull FieldNode field) {
        final boolean isStatic = Modifier.isStatic(field.access);
        final String constructorName = isStatic ? "<clinit>" : "<init>";
        // Static fields are looked up in the class initialiser and instance fields in
        // constructors, because those are where their initial arrays are created.
        List<MethodNode> constructors = fieldOwner.methods.stream().filter(m -> m.name.equals(constructorName)).collect(Collectors.toList());
        final Type fieldType = Type.getType(field.desc);
        final int dims = getArrayDimension(fieldType);
        final int[] sizes = new int[dims];
        for(MethodNode constructor : constructors) {
            final InsnList instructions = constructor.instructions;
            final int numInstructions = instructions.size();
            for(int insnIdx = 0; insnIdx < numInstructions; insnIdx++) {
                final AbstractInsnNode insn = instructions.get(insnIdx);
                final int op = insn.getOpcode();
                if(op == (isStatic ? PUTSTATIC : PUTFIELD) && referencesField(insn, fieldOwner, field)) {
                    // The array creation is expected immediately before the PUTFIELD or PUTSTATIC.
                    // An instance field's receiver load sits earlier, ahead of the size constants.
                    final AbstractInsnNode arrayInsn = instructions.get(insnIdx - 1);
                    final int arrayOp = arrayInsn.getOpcode();
                    if(arrayOp != NEWARRAY && arrayOp != MULTIANEWARRAY) {
                        continue;
                    }
                    for(int dimIdx = 0; dimIdx < dims; dimIdx++) {
                        // Size constants are read backwards from the array instruction, so
                        // sizes[0] is the value pushed last. For ICONST_4, NEWARRAY, PUTFIELD the
                        // result is {4}. Scanning stops at the first non-constant and leaves the
                        // remaining entries 0.
                        final AbstractInsnNode lbInsn = instructions.get(insnIdx - 2 - dimIdx);
                        if(!isConstInt(lbInsn)) {
                            break;
                        }
                        sizes[dimIdx] = ASMUtils.getConstInt(lbInsn);
                    }
                    // Only the first matching store across all constructors is used. An empty
                    // array means no store directly fed by NEWARRAY or MULTIANEWARRAY was found.
                    return sizes;
                }
            }
        }
        return new int[0];
    }

    /**
     * Resolves the given type using the system class loader
     *
     * @param type the type to load
     * @return the loaded class or null if not found
     */
    @Nullable
    public static Class<?> loadClass(@Nullable Type type) {
        if(type == null)
            return null;
        try {
            final String className = type.getClassName().replace('/', '.');
            // Unlike getTypeClass, this resolves against the system class loader and ignores the
            // thread's context loader.
            return Class.forName(className, false, ClassLoader.getSystemClassLoader());
        } catch(Throwable t) {
            ExceptionUtils.handleError(t);
            return null;
        }
    }

    /**
     * Determines whether the given type is an array
     *
     * @param type the type to check
     * @return whether the given type is an array
     */
    public static boolean isArray(@Nullable Type type) {
        if(type == null) {
            return false;
        }
        // Only array descriptors contain '[', so this test is enough.
        return type.getDescriptor().contains("[");
    }

    /**
     * Fetches the underlying type of the given type
     *
     * @param type the type to compute underlying type for
     * @return the computed type
     */
    @NotNull
    public static Type getArrayType(@NotNull Type type) {
        String desc = type.getDescriptor();
        // Strips every array level, so "[[Ljava/lang/String;" gives String. A non-array type comes
        // back unchanged.
        while(desc.charAt(0) == '[') {
            desc = desc.substring(1);
        }
        return Type.getType(desc);
    }

    @NotNull
    public static Stream<AbstractInsnNode> stream(@Nullable InsnList instructions) {
        if(isEmpty(instructions)) {
            return Collections.<AbstractInsnNode>emptyList().stream();
        }
        // The stream is sequential. A null or empty list gives an empty stream instead of failing.
        return StreamSupport.stream(instructions.spliterator(), false);
    }

    @NotNull
    public static Stream<AbstractInsnNode> parallelStream(@Nullable InsnList instructions) {
        if(isEmpty(instructions)) {
            return Collections.<AbstractInsnNode>emptyList().stream();
        }
        // The stream is parallel over the list's spliterator. A null or empty list gives an empty
        // stream.
        return StreamSupport.stream(instructions.spliterator(), true);
    }

    /**
     * Checks whether an ASM instruction name (long) is actually valid
     *
     * @param name the name to check
     * @return whether the name is valid
     */
    public static boolean isValidInstructionName(@Nullable String name) {
        // Only long names are members, so an alias such as ILOD is rejected.
        return name != null && validInstructions.contains(name);
    }

    /**
     * @param alias the alias to get name for
     * @return a proper name for the given alias
     */
    @Nullable
    public static String getNameForAlias(@Nullable String alias) {
        // Unknown input is returned unchanged, so passing a long name gives it back.
        return alias2Name.getOrDefault(alias, alias);
    }

    /**
     * @param name the name to get alias for
     * @return the alias for the given name
     */
    @Nullable
    public static String getAliasForName(@Nullable String name) {
        // Names without an alias, such as NOP or POP, are returned unchanged.
        return name2Alias.getOrDefault(name, name);
    }

    /**
     * Checks whether a character is a valid primitive ID
     *
     * @param id the id to check
     * @return whether id is a valid primitive ID
     */
    public static boolean isValidPrimitiveId(char id) {
        return ids.contains(id);
    }

    /**
     * @param id the id to resolve boxed type from
     * @return the boxed type represented by id
     */
    @Nullable
    public static Type getBoxedTypeById(char id) {
        return id2Boxed.get(id);
    }

    /**
     * Checks whether a type is primitive
     *
     * @param type the type to check
     * @return whether type is a valid primitive
     */
    public static boolean isPrimitive(@Nullable Type type) {
        return primitiveTypes.contains(type);
    }

    /**
     * Checks whether an instruction list is empty
     *
     * @param instructions the instruction list to check
     * @return whether the given instruction list is empty
     */
    public static boolean isEmpty(@Nullable InsnList instructions) {
        return instructions == null || instructions.size() == 0;
    }

    /**
     * @param name the name to get op for
     * @return the opcode of the instruction named by name
     */
    public static int getOpForName(@Nullable String name) {
        // Accepts either an alias or a long name; aliases are resolved first.
        final String resolvedName = alias2Name.get(name);
        return resolvedName != null ? name2Op.getInt(resolvedName) : name2Op.getInt(name);
    }

    /**
     * @param op the opcode to get name for
     * @return a pretty instruction name for the given opcode
     */
    @Nullable
    public static String getNameForOp(int op, boolean useShortNames) {
        return useShortNames ? getAliasForName(op2Name.get(op)) : op2Name.get(op);
    }

    /**
     * @param op the opcode to get name for
     * @return a pretty instruction name for the given opcode
     */
    @Nullable
    public static String getNameForOp(int op) {
        return getNameForOp(op, false);
    }

    /**
     * Collects the highest local variable index used by the given method up to {@code maxIndex}
     *
     * @param method   the method to collect locals for
     * @param maxIndex the index of the instruction to stop at (exclusive)
     * @return the highest local variable index used
     */
    public static int getLocals(@Nullable MethodNode method, int maxIndex) {
        if(method == null) {
            return 0;
        }
        return getLocals(method.instructions, maxIndex);
    }

    /**
     * Collects the highest local variable index used by the given method, excluding its last instruction
     *
     * @param method the method to collect locals for
     * @return the highest local variable index used
     */
    public static int getLocals(@Nullable MethodNode method) {
        if(method == null || method.instructions == null) {
            return 0;
        }
        // size() - 1 stops before the last instruction, so a local used only there is not seen.
        return getLocals(method, method.instructions.size() - 1);
    }

    /**
     * Collects the highest local variable index used in the given instruction list up to {@code maxIndex}
     *
     * @param instructions the instruction list to collect locals for
     * @param maxIndex     the index of the instruction to stop at (exclusive)
     * @return the highest local variable index used
     */
    public static int getLocals(@Nullable InsnList instructions, int maxIndex) {
        if(instructions == null || instructions.size() == 0) {
            return 0;
        }
        final int numInstructions = instructions.size();
        int numLocals = 0;
        // A negative maxIndex never equals i, so the whole list is scanned.
        for(int i = 0; i < numInstructions && i != maxIndex; i++) {
            final AbstractInsnNode insn = instructions.get(i);
            final int type = insn.getType();
            final boolean isIInc = type == AbstractInsnNode.IINC_INSN;
            if(type == AbstractInsnNode.VAR_INSN || isIInc) {
                final int currentVarIdx = isIInc ? ((IincInsnNode) insn).var : ((VarInsnNode) insn).var;
                if(numLocals < currentVarIdx) {
                    numLocals = currentVarIdx;
                }
            }
        }
        // This is the highest index, not a count. A long in slot 3 also uses slot 4, and a result
        // of 0 fits both no locals and slot 0 only.
        return numLocals;
    }

    /**
     * Collects the highest local variable index used in the given instruction list, excluding its last instruction
     *
     * @param instructions the instruction list to collect locals for
     * @return the highest local variable index used
     */
    public static int getLocals(@Nullable InsnList instructions) {
        if(instructions == null) {
            return 0;
        }
        // size() - 1 stops before the last instruction, so a local used only there is not seen.
        return getLocals(instructions, instructions.size() - 1);
    }

    /**
     * Generates an integer constant store that can either be used with {@code push} or {@code ldc}
     *
     * @param value the integer to generate constant from
     * @return an integer constant store
     */
    @NotNull
    public static AbstractInsnNode constInt(int value) {
        // The shortest encoding is chosen: -1 to 5 use ICONST, 100 uses BIPUSH, 1000 uses SIPUSH,
        // and 40000 falls back to LDC.
        if(value >= -1 && value <= 5) {
            final int c;
            switch(value) {
                case -1:
                    c = ICONST_M1;
                    break;
                case 0:
                    c = ICONST_0;
                    break;
                case 1:
                    c = ICONST_1;
                    break;
                case 2:
                    c = ICONST_2;
                    break;
                case 3:
                    c = ICONST_3;
                    break;
                case 4:
                    c = ICONST_4;
                    break;
                case 5:
                    c = ICONST_5;
                    break;
                default:
                    throw new IllegalStateException("Constant out of range");
            }
            return new InsnNode(c);
        } else {
            final boolean fitsByte = value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE;
            final boolean fitsShort = value >= Short.MIN_VALUE && value <= Short.MAX_VALUE;
            if(fitsByte || fitsShort) {
                return new IntInsnNode(fitsByte ? BIPUSH : SIPUSH, value);
            } else {
                return new LdcInsnNode(value);
            }
        }
    }

    /**
     * @return the primitive class for the given type
     */
    @Nullable
    public static Class<?> getPrimitiveTypeClass(@Nullable Type type) {
        if(type == null || !isPrimitive(type)) {
            return null;
        }

        // Each primitive is matched by identity against ASM's shared constants.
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
     * The result is the index of the last instruction of the first full match, not its start. A
     * three-instruction pattern found at 4 to 6 returns 6. 0 is returned when either list is empty
     * or nothing matches.
     */
    public static int indexOf(@NotNull InsnList list, @NotNull InsnList instructions) {
        final int numInstructions = list.size();
        final int numMatchInstructions = instructions.size();
        if(numInstructions == 0 || numMatchInstructions == 0) {
            return 0;
        }
        int matching = 0;
        for(int i = 0; i < numInstructions; i++) {
            final AbstractInsnNode insn1 = list.get(i);
            final AbstractInsnNode insn2 = instructions.get(matching);
            if(isSame(insn1, insn2)) {
                matching++;
                if(matching == numMatchInstructions) {
                    return i;
                }
            } else {
                // The search goes on from the node after the partial match's start.
                i -= matching;
                matching = 0;
            }
        }
        return 0;
    }

    /**
     * Parses out a parsable constant from the given string
     *
     * @param s the string to parse
     * @param <T> the return type
     * @return a constant represented by the given string
     */
    @Nullable
    @SuppressWarnings({ "unchecked", "CatchMayIgnoreException" })
    public static <T> T parseConstant(@Nullable String s) {
        // Parsing order matters here. Class descriptors come first, then single-character
        // primitive ids, then whole numbers, then decimals, then internal names, and finally
        // quoted strings. The caller picks T, so a wrong choice only fails with a
        // ClassCastException at the call site.
        // Empty text, such as an empty string constant, is returned as it is.
        if(s == null || s.isEmpty()) {
            return (T) s;
        }
        final char firstChar = s.charAt(0);
        // Parse object types and primitive ids
        if(firstChar == 'L' && s.endsWith(";")) {
            return (T) Type.getType(s);
        } else if(s.length() == 1 && isValidPrimitiveId(firstChar)) {
            return (T) getBoxedTypeById(firstChar);
        }

        // Parse numbers
        try {
            // Whole numbers are narrowed to the smallest box that holds them. "100" gives a Byte,
            // "1000" a Short, "100000" an Integer and "5000000000" a Long.
            final long longValue = Long.parseLong(s);
            if(longValue >= Byte.MIN_VALUE && longValue <= Byte.MAX_VALUE) {
                return (T) Byte.valueOf((byte) longValue);
            } else if(longValue >= Short.MIN_VALUE && longValue <= Short.MAX_VALUE) {
                return (T) Short.valueOf((short) longValue);
            } else if(longValue >= Integer.MIN_VALUE && longValue <= Integer.MAX_VALUE) {
                return (T) Integer.valueOf((int) longValue);
            }
            return (T) Long.valueOf(longValue);
        } catch(Throwable t) {
        }
        try {
            // Reached only when the text is not a whole number, so "1.5" lands here and comes back
            // as a Float.
            final double doubleValue = Double.parseDouble(s);
            if(doubleValue >= -Float.MAX_VALUE && doubleValue <= Float.MAX_VALUE) {
                return (T) Float.valueOf((float) doubleValue);
            }
            return (T) Double.valueOf(doubleValue);
        } catch(Throwable t) {
        }

        // Parse object ref
        try {
            return (T) Type.getObjectType(s);
        } catch(Throwable t) {
        }
        // Parse string
        if(s.startsWith("\"") && s.endsWith("\"")) {
            return (T) (s.substring(1, s.length() - 1));
        }
        return (T) s;
    }

    /**
     * Generates text representation for the given instruction
     *
     * @param insn the instruction to represent as text
     * @param useShortForms whether to disassemble using short forms
     * @return the text representation of the given instruction
     */
    @Nullable
    public static String toString(@Nullable AbstractInsnNode insn, boolean useShortForms) {
        if(insn == null) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        final int op = insn.getOpcode();
        final int sanitizedOp = op == -1 ? 0 : op;
        // Labels are printed before the opcode lookup because their opcode is -1 and has no name
        // in op2Name.
        if(insn.getType() == AbstractInsnNode.LABEL) {
            builder.append(((LabelNode) insn).getLabel().toString());
            builder.append(":");
            return builder.toString();
        }
        final String opName = op2Name.get(op);
        // Frame and line-number nodes also have opcode -1, so they produce null here and the
        // disassembler skips them.
        if(opName == null || opName.isEmpty()) {
            return null;
        }
        final String actualOpName = useShortForms ? name2Alias.getOrDefault(opName, opName) : opName;
        // Example: ILOAD 1 with short forms prints as "\t[0x02][0x15] ILOD\t1". The node type
        // comes first, then the opcode, then the alias and the operands.
        builder.append(String.format("\t[0x%02X][0x%02X] %s\t", insn.getType(), sanitizedOp, actualOpName));
        if(insn instanceof VarInsnNode) {
            builder.append(((VarInsnNode) insn).var);
        } else if(insn instanceof FieldInsnNode) {
            final FieldInsnNode fieldInsn = (FieldInsnNode) insn;
            builder.append(String.format("%s %s %s", fieldInsn.owner, fieldInsn.name, fieldInsn.desc));
        } else if(insn instanceof MethodInsnNode) {
            final MethodInsnNode methodInsn = (MethodInsnNode) insn;
            builder.append(String.format("%s %s %s", methodInsn.owner, methodInsn.name, methodInsn.desc));
        } else if(insn instanceof IincInsnNode) {
            final IincInsnNode iincInsn = (IincInsnNode) insn;
            builder.append(String.format("%d %d", iincInsn.var, iincInsn.incr));
        } else if(insn instanceof InvokeDynamicInsnNode) {
            final InvokeDynamicInsnNode dyInsn = (InvokeDynamicInsnNode) insn;
            final Handle bsm = dyInsn.bsm;
            builder.append(String.format("%s %s -> %s#%s%s", dyInsn.name, dyInsn.desc, bsm.getOwner(), bsm.getName(), bsm.getDesc()));
        } else if(insn instanceof IntInsnNode) {
            final IntInsnNode intInsn = (IntInsnNode) insn;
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
            final LdcInsnNode ldcInsn = (LdcInsnNode) insn;
            final Object value = ldcInsn.cst;
            if(value instanceof Integer) {
                builder.append(String.format("0x%08X", (int) value));
            } else if(value instanceof Long) {
                builder.append(String.format("0x%016X", (long) value));
            } else if(value instanceof Float) {
                builder.append(String.format("%.7f", (float) value));
            } else if(value instanceof Double) {
                builder.append(String.format("%.15f", (double) value));
            } else {
                String s = value.toString();
                if(s.endsWith("\n")) {
                    // A single trailing newline is dropped so that the constant stays on one log
                    // line.
                    s = s.substring(0, s.length() - 1);
                }
                builder.append(s);
            }
        } else if(insn instanceof JumpInsnNode) {
            builder.append(((JumpInsnNode) insn).label.getLabel().toString());
        } else if(insn instanceof MultiANewArrayInsnNode) {
            final MultiANewArrayInsnNode manaInsn = (MultiANewArrayInsnNode) insn;
            builder.append(String.format("%d %s", manaInsn.dims, manaInsn.desc));
        }
        return builder.toString();
    }

    /**
     * Generates text representation for the given instruction
     *
     * @param insn the instruction to represent as text
     * @return the text representation of the given instruction
     */
    @Nullable
    public static String toString(@Nullable AbstractInsnNode insn) {
        return toString(insn, true);
    }

    /**
     * Compares two instructions for functional semantic equality
     *
     * @param insn1 the first instruction to compare
     * @param insn2 the second instruction to compare
     * @return whether insn1 and insn2 are the same instruction
     */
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
            final VarInsnNode varInsn1 = (VarInsnNode) insn1;
            final VarInsnNode varInsn2 = (VarInsnNode) insn2;
            return varInsn1.var == varInsn2.var;
        } else if(insn1 instanceof FieldInsnNode && insn2 instanceof FieldInsnNode) {
            final FieldInsnNode fldInsn1 = (FieldInsnNode) insn1;
            final FieldInsnNode fldInsn2 = (FieldInsnNode) insn2;
            return fldInsn1.name.equals(fldInsn2.name)
                    && fldInsn1.desc.equals(fldInsn2.desc)
                    && fldInsn1.owner.equals(fldInsn2.owner);
        } else if(insn1 instanceof MethodInsnNode && insn2 instanceof MethodInsnNode) {
            final MethodInsnNode mthInsn1 = (MethodInsnNode) insn1;
            final MethodInsnNode mthInsn2 = (MethodInsnNode) insn2;
            return mthInsn1.owner.equals(mthInsn2.owner)
                    && mthInsn1.desc.equals(mthInsn2.desc)
                    && mthInsn1.name.equals(mthInsn2.name)
                    && mthInsn1.itf == mthInsn2.itf;
        } else if(insn1 instanceof IincInsnNode && insn2 instanceof IincInsnNode) {
            final IincInsnNode iinInsn1 = (IincInsnNode) insn1;
            final IincInsnNode iinInsn2 = (IincInsnNode) insn2;
            return iinInsn1.incr == iinInsn2.incr && iinInsn1.var == iinInsn2.var;
        } else if(insn1 instanceof InvokeDynamicInsnNode && insn2 instanceof InvokeDynamicInsnNode) {
            final InvokeDynamicInsnNode dynInsn1 = (InvokeDynamicInsnNode) insn1;
            final InvokeDynamicInsnNode dynInsn2 = (InvokeDynamicInsnNode) insn2;
            return dynInsn1.desc.equals(dynInsn2.desc)
                    && dynInsn1.name.equals(dynInsn2.name)
                    && dynInsn1.bsm.equals(dynInsn2.bsm);
        } else if(insn1 instanceof LdcInsnNode && insn2 instanceof LdcInsnNode) {
            final LdcInsnNode ldcInsn1 = (LdcInsnNode) insn1;
            final LdcInsnNode ldcInsn2 = (LdcInsnNode) insn2;
            return ldcInsn1.cst.equals(ldcInsn2.cst);
        } else if(insn1 instanceof JumpInsnNode && insn2 instanceof JumpInsnNode) {
            final JumpInsnNode jmpInsn1 = (JumpInsnNode) insn1;
            final JumpInsnNode jmpInsn2 = (JumpInsnNode) insn2;
            // Jump targets are compared by Label identity, so jumps in two separately built lists
            // compare equal only if they share the same Label object.
            return jmpInsn1.label.getLabel() == jmpInsn2.label.getLabel();
        } else if(insn1 instanceof MultiANewArrayInsnNode && insn2 instanceof MultiANewArrayInsnNode) {
            final MultiANewArrayInsnNode manaInsn1 = (MultiANewArrayInsnNode) insn1;
            final MultiANewArrayInsnNode manaInsn2 = (MultiANewArrayInsnNode) insn2;
            return manaInsn1.dims == manaInsn2.dims && manaInsn1.desc.equals(manaInsn2.desc);
        } else if(insn1 instanceof IntInsnNode && insn2 instanceof IntInsnNode) {
            return ((IntInsnNode) insn1).operand == ((IntInsnNode) insn2).operand;
        } else if(insn1 instanceof TypeInsnNode && insn2 instanceof TypeInsnNode) {
            return ((TypeInsnNode) insn1).desc.equals(((TypeInsnNode) insn2).desc);
        } else if(insn1 instanceof LabelNode && insn2 instanceof LabelNode) {
            final LabelNode lblInsn1 = (LabelNode) insn1;
            final LabelNode lblInsn2 = (LabelNode) insn2;
            return lblInsn1.getLabel().toString().equals(lblInsn2.getLabel().toString());
        }
        // Any other pair of node kinds counts as the same once the opcodes match. InsnNode carries
        // no operands beyond its opcode.
        return true;
    }

    /**
     * Compares two instruction lists
     *
     * @param list1 the first instruction list to compare
     * @param list2 the second instruction list to compare
     * @return whether the given lists are identical
     */
    public static boolean areSame(@Nullable InsnList list1, @Nullable InsnList list2) {
        // An empty list is never considered the same as anything, not even another empty list.
        if(list1 == null || list1.size() == 0 || list2 == null || list2.size() == 0) {
            return false;
        }
        final int numInstructions = list1.size();
        if(numInstructions != list2.size()) {
            return false;
        }
        int count = 0;
        for(int idx = 0; idx < numInstructions; idx++) {
            final AbstractInsnNode insn1 = list1.get(idx);
            final AbstractInsnNode insn2 = list2.get(idx);
            if(isSame(insn1, insn2)) {
                count++;
            }
        }
        return count == numInstructions;
    }

    /**
     * Finds and replaces all pattern occurrences in the list
     *
     * @param list        the list to replace the pattern in
     * @param pattern     the pattern to find
     * @param replacement the pattern to replace all occurrences of pattern with
     * @return whether the replacement was attempted
     */
    public static boolean replaceAll(@Nullable InsnList list, @Nullable InsnList pattern,
                                     @Nullable InsnList replacement) {
        if(list == null || list.size() == 0 || pattern == null || pattern.size() == 0
                || replacement == null || replacement.size() == 0) {
            return false;
        }
        final ArrayList<IntRange> matches = new ArrayList<>();
        final int numInstructions = list.size();
        final int patternSize = pattern.size();
        int currentMatch = 0;
        for(int idx = 0; idx < numInstructions; idx++) {
            final AbstractInsnNode instruction = list.get(idx);
            final AbstractInsnNode cmInstruction = pattern.get(currentMatch);
            if(isSame(instruction, cmInstruction)) {
                currentMatch++;
                if(currentMatch == patternSize) {
                    matches.add(new IntRange(idx - patternSize + 1, idx + 1));
                    currentMatch = 0;
                }
            } else {
                idx -= currentMatch;
                currentMatch = 0;
            }
        }
        // The last match is replaced first, so the indices of those before it stay valid. Each
        // removal moves the next node of the match to its start, and each match gets its own copy
        // of the replacement.
        Collections.reverse(matches);
        for(IntRange range : matches) {
            final int end = range.end;
            for(int idx = range.start; idx < end; idx++) {
                final AbstractInsnNode instruction = list.get(range.start);
                if(idx == end - 1) {
                    list.insert(instruction, copy(replacement));
                }
                list.remove(instruction);
            }
        }
        return true;
    }

    /**
     * Parses an annotation node data into a map of names and values with custom class loader to load enums
     *
     * @param annotationNode the node to parse
     * @param classLoader the class loader to load enums with
     * @return a map of parsed annotation name-value pairs
     */
    @NotNull
    public static Map<String, Object> getAnnotationValues(@Nullable AnnotationNode annotationNode, @NotNull ClassLoader classLoader) {
        if(annotationNode == null) {
            return Collections.emptyMap();
        }
        final List<Object> values = annotationNode.values;
        if(values == null || values.isEmpty()) {
            // An annotation without members yields an empty, immutable map.
            return Collections.emptyMap();
        }
        final HashMap<String, Object> mappedValues = new HashMap<>();
        String currentKey = null;
        for(Object value : values) {
            if(currentKey == null) {
                currentKey = (String) value;
                continue;
            }
            // AnnotationNode.values alternates name and value. An enum value arrives as a
            // two-element String array: the enum's descriptor and the constant's name.
            if(value instanceof String[]) { // Enums
                final String[] pair = (String[]) value;
                // requireNonNull throws when the enum class cannot be loaded through the given
                // loader, and that aborts the whole parse.
                final Class<? extends Enum<?>> enumType = (Class<? extends Enum<?>>) Objects.requireNonNull(Functions.tryGet(() -> classLoader.loadClass(Type.getType(pair[0]).getClassName())));
                final Enum<?>[] enumValues = Objects.requireNonNull(enumType.getEnumConstants());
                final String key = currentKey;
                Functions.tryDo(() -> {
                    final Enum<?> enumValue = Arrays.stream(enumValues).filter(c -> c.name().equals(pair[1])).findFirst().orElseThrow(() -> new NoSuchFieldException("No such enum constant"));
                    mappedValues.put(key, enumValue);
                });
            } else {
                // Nested annotations and arrays are stored as the raw ASM objects, as
                // AnnotationNode and List, and are not converted.
                mappedValues.put(currentKey, value);
            }
            currentKey = null;
        }
        return mappedValues;
    }

    /**
     * Parses an annotation node data into a map of names and values with the system ClassLoader for enums
     *
     * @param annotationNode the node to parse
     * @return a map of parsed annotation name-value pairs
     */
    @NotNull
    public static Map<String, Object> getAnnotationValues(@Nullable AnnotationNode annotationNode) {
        return getAnnotationValues(annotationNode, ClassLoader.getSystemClassLoader());
    }

    /**
     * Checks for an annotation on a class
     *
     * @param classNode to check
     * @param type the annotation
     * @return whether the node has the given annotation
     */
    public static boolean hasAnnotation(@Nullable ClassNode classNode, @Nullable Type type) {
        if(classNode == null || type == null) {
            return false;
        }
        // Only runtime-visible annotations are searched. Annotations kept only in the class file
        // live in invisibleAnnotations and are never found.
        final List<AnnotationNode> annotations = classNode.visibleAnnotations;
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
     * Attempts to retrieve an annotation from a class node that matches the given type
     *
     * @param classNode to check
     * @param type the annotation to search for
     * @return an optional annotation
     */
    @NotNull
    public static Optional<AnnotationNode> getAnnotation(@Nullable ClassNode classNode, @Nullable Type type) {
        // Passing hasAnnotation guarantees that visibleAnnotations is non-null and holds a match,
        // so findFirst is never empty here.
        if(!hasAnnotation(classNode, type)) {
            return Optional.empty();
        }
        return classNode.visibleAnnotations.stream().filter(f -> f.desc.equals(type.getDescriptor())).findFirst();
    }

    /**
     * Checks for an annotation on a field
     *
     * @param fieldNode to check
     * @param type the annotation to search for
     * @return whether the node has the given annotation
     */
    public static boolean hasAnnotation(@Nullable FieldNode fieldNode, @Nullable Type type) {
        if(fieldNode == null || type == null) {
            return false;
        }
        final List<AnnotationNode> annotations = fieldNode.visibleAnnotations;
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
     * Attempts to retrieve an annotation from a field node that matches the given type
     *
     * @param fieldNode the node to check
     * @param type the annotation to search for
     * @return an optional annotation
     */
    @NotNull
    public static Optional<AnnotationNode> getAnnotation(@Nullable FieldNode fieldNode, @Nullable Type type) {
        // Same guarantee as for classes: hasAnnotation has already proved the list is non-null and
        // contains the type.
        if(!hasAnnotation(fieldNode, type)) {
            return Optional.empty();
        }
        return fieldNode.visibleAnnotations.stream().filter(f -> f.desc.equals(type.getDescriptor())).findFirst();
    }

    /**
     * Checks for an annotation on a method
     *
     * @param methodNode to check
     * @param type the annotation to search for
     * @return whether the node has the given annotation
     */
    public static boolean hasAnnotation(@Nullable MethodNode methodNode, @Nullable Type type) {
        if(methodNode == null || type == null) {
            return false;
        }
        final List<AnnotationNode> annotations = methodNode.visibleAnnotations;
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
     * Attempts to retrieve an annotation from a method node that matches the given type
     *
     * @param methodNode the node to check
     * @param type the annotation to search for
     * @return an optional annotation
     */
    @NotNull
    public static Optional<AnnotationNode> getAnnotation(@Nullable MethodNode methodNode, @Nullable Type type) {
        // Same guarantee as for classes: hasAnnotation has already proved the list is non-null and
        // contains the type.
        if(!hasAnnotation(methodNode, type)) {
            return Optional.empty();
        }
        return methodNode.visibleAnnotations.stream().filter(f -> f.desc.equals(type.getDescriptor())).findFirst();
    }
}
