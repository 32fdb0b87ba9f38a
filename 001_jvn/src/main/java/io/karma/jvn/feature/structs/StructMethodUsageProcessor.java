/*
 * Finds and strips struct construction sequences from method bytecode in two passes. preProcess
 * scans each method for a NEW, DUP, INVOKESPECIAL of a known struct type directly before a field
 * or variable instruction. It records the matched instruction range in methodUsages, keyed by
 * owner type and method id. process later resolves those ranges for each method and removes them
 * from its instruction list. The struct types come from the feature's discoveryPostProcessor, so
 * discovery must be done before preProcess runs.
 */
package io.karma.jvn.feature.structs;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.AfterProcessor;
import io.karma.jvn.util.ASMUtils;
import io.karma.kommons.range.IntRange;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

@AfterProcessor({StructDiscoveryPreProcessor.class, StructDiscoveryPostProcessor.class, StructFieldUsageProcessor.class})
public final class StructMethodUsageProcessor extends AbstractClassProcessor<StructsFeature> {
    // Maps owner type to method id to usages; preProcess writes it and process reads it. The inner
    // sets are concurrent, and identical usages collapse into one.
    public final ConcurrentHashMap<Type, ConcurrentHashMap<String, Set<StructMethodUsage>>> methodUsages;

    StructMethodUsageProcessor() {
        methodUsages = new ConcurrentHashMap<>();
    }

    // Checks whether the three instructions before the given one are NEW, DUP, INVOKESPECIAL of a struct type
    private static boolean isStructInitializer(final @NotNull InsnList instructions, final @NotNull AbstractInsnNode callInsn, final @NotNull ConcurrentHashMap<Type, StructValueType> structTypes) {
        final int numInstructions = instructions.size();
        final int index = instructions.indexOf(callInsn);
        // Three instructions must come before the call, so the smallest accepted index is 3; a
        // smaller one would reach below position 0.
        if (index <= 2 || index >= numInstructions) {
            return false;
        }
        Type newType = null;
        for (var i = 0; i < 3; ++i) {
            // i = 0, 1, 2 maps to index - 3, index - 2, index - 1. With NEW at 5, DUP at 6,
            // INVOKESPECIAL at 7 and ASTORE at 8, index is 8 and positions 5, 6 and 7 are checked.
            final int currentIndex = index - (3 - i);
            final var insn = instructions.get(currentIndex);
            final int op = insn.getOpcode();
            switch (i) {
                case 0: {
                    if (op != Opcodes.NEW) {
                        return false;
                    }
                    final var newInsn = (TypeInsnNode) insn;
                    newType = Type.getObjectType(newInsn.desc);
                    // Only types already in the discovered struct map count; any other NEW ends
                    // the match.
                    if (!structTypes.containsKey(newType)) {
                        return false;
                    }
                    break;
                }
                case 1: {
                    if (op != Opcodes.DUP) {
                        return false;
                    }
                    break;
                }
                case 2: {
                    if (op != Opcodes.INVOKESPECIAL) {
                        return false;
                    }
                    final var initInsn = (MethodInsnNode) insn;
                    final Type initOwnerType = Type.getObjectType(initInsn.owner);
                    // Only the owner of the call is compared with the NEW type; its name and
                    // descriptor are not checked.
                    if (!initOwnerType.equals(newType)) {
                        return false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return true;
    }

    private static @NotNull Optional<IntRange> getStructFieldSetNeedle(final @NotNull InsnList instructions, final @NotNull AbstractInsnNode callInsn, final @NotNull ConcurrentHashMap<Type, StructValueType> structTypes) {
        return Optional.empty();
    }

    private static @NotNull Optional<IntRange> getStructFieldGetNeedle(final @NotNull InsnList instructions, final @NotNull AbstractInsnNode callInsn, final @NotNull ConcurrentHashMap<Type, StructValueType> structTypes) {
        return Optional.empty();
    }

    @Override
    public synchronized void preProcess(final @NotNull Type type, final @NotNull ClassNode classNode) {
        // Filled by the discovery post-processor; this method only reads it.
        final ConcurrentHashMap<Type, StructValueType> structTypes = feature.discoveryPostProcessor.structTypes;
        final List<MethodNode> methods = classNode.methods;
        if (methods == null) {
            return;
        }
        for (final var method : methods) {
            final String methodName = method.name;
            final String methodId = ASMUtils.getMethodId(method);
            // Called for every method, even those without matches, so process finds a possibly
            // empty set for each method seen here.
            final Set<StructMethodUsage> usages = getMethodUsages(type, methodId);
            final InsnList instructions = method.instructions;
            final int numInstructions = instructions.size();
            for (var i = 0; i < numInstructions; ++i) {
                final var insn = instructions.get(i);
                final int insnType = insn.getType();
                // Only field and local-variable instructions can end a match; method calls, jumps
                // and all other kinds are skipped.
                if (insnType != AbstractInsnNode.FIELD_INSN && insnType != AbstractInsnNode.VAR_INSN) {
                    continue;
                }
                // Same value as i, because insn was taken from position i and the list is not
                // changed in this loop.
                final int index = instructions.indexOf(insn);
                final int op = insn.getOpcode();
                switch (op) {
                    case Opcodes.ALOAD:
                    case Opcodes.GETFIELD:
                    case Opcodes.GETSTATIC: {
                        final Optional<IntRange> getNeedle = getStructFieldGetNeedle(instructions, insn, structTypes);
                        if (getNeedle.isPresent()) {
                            usages.add(new StructMethodUsage(type, methodId, getNeedle.get(), op == Opcodes.ALOAD, false));
                            JVNRuntime.LOGGER.debug("Found structure field get in {}#{}{}", classNode.name, methodName, method.desc);
                        }
                        break;
                    }
                    case Opcodes.ASTORE:
                    case Opcodes.PUTFIELD:
                    case Opcodes.PUTSTATIC: {
                        // A struct that is created and stored straight away gets a needle from the
                        // NEW through the store itself; index 8 gives 5 to 8. isStack is true only
                        // for ASTORE, a store into a local variable.
                        if (isStructInitializer(instructions, insn, structTypes)) {
                            // NEW, DUP, INVOKESPECIAL
                            final IntRange needle = new IntRange(index - 3, index);
                            usages.add(new StructMethodUsage(type, methodId, needle, op == Opcodes.ASTORE, false));
                            JVNRuntime.LOGGER.debug("Found structure initializer in {}#{}{}", classNode.name, methodName, method.desc);
                            // Breaking here keeps an initializer from also being recorded as a
                            // field set.
                            break;
                        }
                        final Optional<IntRange> setNeedle = getStructFieldSetNeedle(instructions, insn, structTypes);
                        if (setNeedle.isPresent()) {
                            usages.add(new StructMethodUsage(type, methodId, setNeedle.get(), op == Opcodes.ASTORE, false));
                            JVNRuntime.LOGGER.debug("Found structure field set in {}#{}{}", classNode.name, methodName, method.desc);
                        }
                        break;
                    }
                    default: {
                        // A struct that is built and then followed by any other field or variable
                        // instruction, such as ILOAD, gets a needle that stops at index - 1. That
                        // instruction stays in place, and the usage is marked as both stack and
                        // temporary.
                        if (isStructInitializer(instructions, insn, structTypes)) {
                            // NEW, DUP, INVOKESPECIAL
                            final IntRange needle = new IntRange(index - 3, index - 1);
                            usages.add(new StructMethodUsage(type, methodId, needle, true, true));
                            JVNRuntime.LOGGER.debug("Found temporary structure initializer in {}#{}{}", classNode.name, methodName, method.desc);
                        }
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean process(final @NotNull Type type, final @NotNull ClassNode classNode) {
        final ConcurrentHashMap<String, Set<StructMethodUsage>> usages = methodUsages.get(type);
        final List<MethodNode> methods = classNode.methods;
        // Nothing to do when the class has no methods or preProcess recorded nothing for it; false
        // means no instruction was removed.
        if (methods == null || methods.isEmpty() || usages == null || usages.isEmpty()) {
            return false;
        }
        boolean result = false;
        for (final var method : methods) {
            final String methodId = ASMUtils.getMethodId(method);
            final var scopedUsages = usages.get(methodId);
            if (scopedUsages.isEmpty()) {
                continue;
            }
            final var instructions = method.instructions;
            // An empty instruction list is skipped before any range is resolved against it.
            if (instructions.size() == 0) {
                continue;
            }
            // Every range is turned into its instructions before the first removal, while
            // positions still match those recorded in preProcess; removing first would shift later
            // indices.
            final var localNeedles = scopedUsages.stream().map(u -> ASMUtils.subList(instructions, u.needle)).collect(Collectors.toList());
            var needleIndex = 0;
            for (final var usage : scopedUsages) {
                // needleIndex walks localNeedles in step with a second pass over the same set,
                // pairing each needle with the order in which it was built.
                final var needle = localNeedles.get(needleIndex++);
                ASMUtils.removeAll(instructions, needle);
                JVNRuntime.LOGGER.debug("Removed structure method usage in {}#{}{}", classNode.name, method.name, method.desc);
                // result becomes true once any range is removed in any method.
                result = true;
            }
        }
        return result;
    }

    private @NotNull Set<StructMethodUsage> getMethodUsages(final @NotNull Type type, final @NotNull String methodId) {
        // Creates the per-type map and the per-method set on first request; the set is backed by a
        // ConcurrentHashMap, so concurrent adds work and equal usages are kept once.
        return methodUsages.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).computeIfAbsent(methodId, i -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }
}
