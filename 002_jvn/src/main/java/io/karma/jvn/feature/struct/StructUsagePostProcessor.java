/*
 * Acts on classes that StructUsagePreProcessor recorded. In process it pairs the class's fields
 * with the recorded field usages for its type, matching both field name and struct type, and logs
 * each match. Method usages are passed to processMethods together with the structures map, and the
 * two boolean results are combined, so process returns true if either reports a change. preProcess
 * does nothing, so everything rests on the maps filled in earlier passes.
 */
package io.karma.jvn.feature.struct;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.AfterProcessor;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * <p>
 * This processor handles the usages of structures by using
 * the information provided by {@link StructDiscoveryPostProcessor} which discovers struct types
 * and {@link StructUsagePreProcessor} which discovers all usages of those types.
 */
@AfterProcessor({
        StructDiscoveryPreProcessor.class,
        StructDiscoveryPostProcessor.class,
        StructUsagePreProcessor.class,
        StructUnrollingProcessor.class
})
public final class StructUsagePostProcessor extends AbstractClassProcessor<StructFeature> {
    // Package-private; StructFeature creates the single instance.
    StructUsagePostProcessor() {}

    @Override
    public void preProcess(@NotNull final Type type, @NotNull final ClassNode classNode) {
    }

    @Override
    public synchronized boolean process(@NotNull final Type type, @NotNull final ClassNode classNode) {
        final var fields = classNode.fields;
        final var methods = classNode.methods;
        final var structures = feature.discoveryPostProcessor.structures;
        final var fieldUsages = feature.usagePreProcessor.fieldUsages;
        final var methodUsages = feature.usagePreProcessor.methodUsages;

        // Classes absent from both maps skip all work; the pre-processor adds a key for any class
        // it saw with fields or methods, even when nothing matched.
        if (!fieldUsages.containsKey(type) && !methodUsages.containsKey(type)) {
            return false;
        }
        var result = false;
        if (fields != null && !fields.isEmpty()) {
            final var usages = fieldUsages.get(type);
            result = processFields(classNode, fields, structures, usages);
        }
        if (methods != null && !methods.isEmpty()) {
            final var usages = methodUsages.get(type);
            // The OR-assignment keeps a true from the field pass even when the method pass reports
            // false.
            result |= processMethods(classNode, methods, structures, usages);
        }
        return result;
    }

    private synchronized static boolean processFields(
            @NotNull final ClassNode classNode,
            @NotNull final List<FieldNode> fields,
            @NotNull final ConcurrentHashMap<Type, StructInfo> structures,
            @NotNull final Set<StructFieldUsage> usages
    ) {
        var result = false;
        for (final var field : fields) {
            final var fieldType = Type.getType(field.desc);
            for (final var usage : usages) {
                // Both the name and the descriptor type must match, so a field with the same name
                // but a different type is ignored.
                if (!usage.fieldName.equals(field.name) || !usage.structType.equals(fieldType)) {
                    continue;
                }
                JVNRuntime.LOGGER.debug("Processing struct field usage");
                result = true;
            }
        }
        return result;
    }

    private synchronized static boolean processMethods(
            @NotNull final ClassNode classNode,
            @NotNull final List<MethodNode> methods,
            @NotNull final ConcurrentHashMap<Type, StructInfo> structures,
            @NotNull final Set<StructMethodUsage> usages
    ) {
        var result = false;
        return result;
    }
}
