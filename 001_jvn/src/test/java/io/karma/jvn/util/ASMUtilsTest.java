/*
 * Checks ASMUtils on small hand-built instruction lists: slicing, copying, finding and replacing
 * patterns, operand-aware comparison and parsing of decimal constants. The list helper appends
 * nodes in order, and opcodes reduces a list to its opcodes so that results compare as plain
 * lists.
 */
package io.karma.jvn.util;

import io.karma.kommons.range.IntRange;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.ASTORE;
import static org.objectweb.asm.Opcodes.BIPUSH;
import static org.objectweb.asm.Opcodes.ICONST_1;
import static org.objectweb.asm.Opcodes.NEW;
import static org.objectweb.asm.Opcodes.NOP;
import static org.objectweb.asm.Opcodes.POP;
import static org.objectweb.asm.Opcodes.RETURN;

class ASMUtilsTest {
    private static InsnList list(AbstractInsnNode... nodes) {
        final var list = new InsnList();
        Arrays.stream(nodes).forEach(list::add);
        return list;
    }

    private static List<Integer> opcodes(InsnList list) {
        return Arrays.stream(list.toArray()).map(AbstractInsnNode::getOpcode).collect(Collectors.toList());
    }

    @Test
    void slicesAndCopiesInstructionLists() {
        final var list = list(new InsnNode(ICONST_1), new InsnNode(POP), new InsnNode(RETURN));
        // subList with two ints includes both ends, so (1, 1) gives one node and IntRange(1, 2)
        // gives two. An end past the last index, as in (1, 3), gives an empty list rather than an
        // exception.
        assertEquals(List.of(list.get(1)), ASMUtils.subList(list, 1, 1));
        assertEquals(List.of(list.get(1), list.get(2)), ASMUtils.subList(list, new IntRange(1, 2)));
        assertEquals(List.of(), ASMUtils.subList(list, 1, 3));
        assertEquals(List.of(ICONST_1, POP, RETURN), opcodes(ASMUtils.copy(list)));
        // The source still holds all three nodes after copy, so copying does not take nodes out of
        // it.
        assertEquals(3, list.size());
    }

    @Test
    void findsAndReplacesPatterns() {
        final var load = list(new VarInsnNode(ALOAD, 1), new VarInsnNode(ALOAD, 1), new VarInsnNode(ASTORE, 2));
        assertEquals(2, ASMUtils.indexOf(load, list(new VarInsnNode(ALOAD, 1), new VarInsnNode(ASTORE, 2))));
        final var list = list(new InsnNode(ICONST_1), new InsnNode(POP), new InsnNode(ICONST_1), new InsnNode(POP),
                new InsnNode(RETURN));
        ASMUtils.replaceAll(list, list(new InsnNode(ICONST_1), new InsnNode(POP)), list(new InsnNode(NOP)));
        // Each ICONST_1, POP pair is replaced by one NOP, which leaves NOP, NOP, RETURN.
        assertEquals(List.of(NOP, NOP, RETURN), opcodes(list));
        // isSame compares operands too: equal opcodes with different push values or type names are
        // not the same.
        assertFalse(ASMUtils.isSame(new IntInsnNode(BIPUSH, 1), new IntInsnNode(BIPUSH, 2)));
        assertFalse(ASMUtils.isSame(new TypeInsnNode(NEW, "a/A"), new TypeInsnNode(NEW, "a/B")));
    }

    @Test
    void parsesNegativeAndZeroDecimalsAsFloats() {
        // Decimal strings with a minus sign or a zero value still parse to Float constants.
        assertInstanceOf(Float.class, ASMUtils.parseConstant("-1.5"));
        assertInstanceOf(Float.class, ASMUtils.parseConstant("0.0"));
        assertFalse(ASMUtils.isConstInt(new LdcInsnNode("")));
    }
}
