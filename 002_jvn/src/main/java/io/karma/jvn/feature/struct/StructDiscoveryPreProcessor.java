/*
 * Records a StructPrototype for every class carrying the struct annotation. Each prototype holds
 * the class type and its field types in declaration order, in a shared map that later struct
 * processors consult. Annotated classes with no fields, or that are not final, are rejected with a
 * RuntimeException during preProcess. process never changes the class.
 */
package io.karma.jvn.feature.struct;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.ASMUtils;
import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AbstractClassProcessor;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * <p>
 * This pre-processor discovers struct prototypes, that is any class which is annotated with {@link Types.Annotations#STRUCT}.
 */
public final class StructDiscoveryPreProcessor extends AbstractClassProcessor<StructFeature> {
    /**
     * Keyed by class type; StructDiscoveryPostProcessor uses membership here to decide which
     * classes to analyze.
     */
    public final ConcurrentHashMap<Type, StructPrototype> prototypes;

    StructDiscoveryPreProcessor() {
        prototypes = new ConcurrentHashMap<>();
    }

    @Override
    public synchronized void preProcess(@NotNull final Type type, @NotNull final ClassNode classNode) {
        if (!ASMUtils.hasAnnotation(classNode, Types.Annotations.STRUCT)) {
            return;
        }
        if (classNode.fields == null || classNode.fields.isEmpty()) {
            throw new RuntimeException("Structure needs to have at least one field");
        }
        if ((classNode.access & Opcodes.ACC_FINAL) == 0) {
            throw new RuntimeException("Structure class needs to be final");
        }

        final var fields = classNode.fields;
        final var fieldTypes = new Type[fields.size()];
        if (fields == null || fields.isEmpty()) {
            return;
        }
        for (int i = 0; i < fieldTypes.length; i++) {
            fieldTypes[i] = Type.getType(fields.get(i).desc);
        }
        prototypes.put(type, new StructPrototype(type, fieldTypes));
        JVNRuntime.LOGGER.debug("Found structure candidate {}", classNode.name);
    }

    @Override
    public synchronized boolean process(@NotNull final Type type, @NotNull final ClassNode classNode) {
        return false;
    }
}
