/*
 * Scans each class for references to analyzed struct types, which must already be in
 * StructDiscoveryPostProcessor's structures map, and records them per class type. Fields whose
 * descriptor type is a struct become StructFieldUsage entries. Instructions for which
 * ASMUtils.getInstructionType yields a struct type become StructMethodUsage entries holding the
 * method id and the instruction index. StructUsagePostProcessor reads both maps later, and process
 * never changes the class.
 */
package io.karma.jvn.feature.struct;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.ASMUtils;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.AfterProcessor;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * <p>
 * This processor will search for any usage of a declared structure-type in any class.
 * This includes fields and instructions within methods.
 */
@AfterProcessor({
        StructDiscoveryPreProcessor.class,
        StructDiscoveryPostProcessor.class,
        StructUnrollingProcessor.class
})
public final class StructUsagePreProcessor extends AbstractClassProcessor<StructFeature> {
    // Keyed by the class that holds the usages, not by the struct type; the values are concurrent
    // sets.
    public final ConcurrentHashMap<Type, Set<StructFieldUsage>> fieldUsages;
    public final ConcurrentHashMap<Type, Set<StructMethodUsage>> methodUsages;

    StructUsagePreProcessor() {
        this.fieldUsages = new ConcurrentHashMap<>();
        this.methodUsages = new ConcurrentHashMap<>();
    }

    @Override
    public synchronized void preProcess(@NotNull final Type type, @NotNull final ClassNode classNode) {
        final var structures = feature.discoveryPostProcessor.structures;
        final var fields = classNode.fields;
        final var methods = classNode.methods;
        if (fields != null && !fields.isEmpty()) {
            // Called before the loop, so the class gets an entry, possibly empty, whenever it has
            // any field.
            final var fieldUsages = getFieldUsages(type);
            for (final var field : fields) {
                final var fieldType = Type.getType(field.desc);
                if (!structures.containsKey(fieldType)) {
                    continue;
                }
                fieldUsages.add(new StructFieldUsage(type, fieldType, field.name));
                JVNRuntime.LOGGER.debug("Found field usage ({}#{}) of structure type {}", classNode.name, field.name,
                        fieldType);
            }
        }
        if (methods != null && !methods.isEmpty()) {
            final var methodUsages = getMethodUsages(type);
            for (final var method : methods) {
                final var instructions = method.instructions;
                if (instructions == null) {
                    continue;
                }
                // The index i recorded below counts every node in the ASM InsnList, including
                // labels and line-number nodes.
                final int numInstructions = instructions.size();
                if (numInstructions == 0) {
                    continue;
                }
                for (int i = 0; i < numInstructions; i++) {
                    final var instruction = instructions.get(i);
                    final var instructionType = ASMUtils.getInstructionType(instruction);
                    // Instructions for which getInstructionType returns null are skipped, and so
                    // are those whose type is not an analyzed struct.
                    if (instructionType == null || !structures.containsKey(instructionType)) {
                        continue;
                    }
                    methodUsages.add(new StructMethodUsage(type, ASMUtils.getMethodId(method), i));
                    JVNRuntime.LOGGER.debug("Found method usage ({}#{}{}) of structure type {}", classNode.name,
                            method.name, method.desc, instructionType);
                }
            }
        }
    }

    @Override
    public synchronized boolean process(@NotNull final Type type, @NotNull final ClassNode classNode) {
        return false;
    }

    @NotNull
    private synchronized Set<StructFieldUsage> getFieldUsages(@NotNull final Type type) {
        // computeIfAbsent creates at most one set per key, and that set is backed by a
        // ConcurrentHashMap, so it can be added to and read concurrently.
        return fieldUsages.computeIfAbsent(type, t -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }

    @NotNull
    private synchronized Set<StructMethodUsage> getMethodUsages(@NotNull final Type type) {
        return methodUsages.computeIfAbsent(type, t -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }
}
