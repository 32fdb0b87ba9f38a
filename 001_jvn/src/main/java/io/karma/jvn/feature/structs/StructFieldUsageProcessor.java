/*
 * Flattens struct-typed fields in ordinary classes into one field per struct member. preProcess
 * skips struct and union classes and finds fields whose type has a layout in structTypes. For each
 * such field it picks a non-clashing flat name per member and stores a StructFieldUsage in
 * fieldUsages. process later reads those usages for the same class, adds the flat FieldNodes,
 * expanding nested structs recursively, and removes the original field. Union fields are recorded
 * without members, so process only removes them.
 */
package io.karma.jvn.feature.structs;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.AfterProcessor;

import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

/**
 * preProcess reads structTypes from StructDiscoveryPostProcessor, so layouts must be complete
 * first.
 */
@AfterProcessor({
                        StructDiscoveryPreProcessor.class,
                        StructDiscoveryPostProcessor.class
})
public final class StructFieldUsageProcessor extends AbstractClassProcessor<StructsFeature> {
    // Keyed by the owning class type; each value is a concurrent set, so usages that are equal
    // under StructFieldUsage.equals are kept once.
    public final ConcurrentHashMap<Type, Set<StructFieldUsage>> fieldUsages = new ConcurrentHashMap<>();

    StructFieldUsageProcessor() {
    }

    // A type with a layout is expanded into its members with name_member suffixes. Any other type
    // becomes one field with the given access, whose descriptor and signature are both the type
    // descriptor. For example, name r_min of type Vec{x,y} adds r_min_x and r_min_y. A marshalled
    // String member has value type LONG and so becomes a long field.
    private static void unrollFieldRecursively(final @NotNull List<FieldNode> fields, final @NotNull String unrolledName,
            final @NotNull Type unrolledType, final @NotNull ConcurrentHashMap<Type, StructValueType> structTypes,
            final int access) {
        final StructValueType structType = structTypes.get(unrolledType);
        // Special case: This is a nested struct
        if(structType != null) {
            // Continue recursively unrolling this for all nested fields
            final ArrayList<OrderedStructField> nestedFields = structType.fields;
            for(final OrderedStructField orderedField : nestedFields) {
                final StructField nestedField = orderedField.field;
                final Type nestedType = nestedField.valueType.getType();
                final String nestedName = String.format("%s_%s", unrolledName, nestedField.name);
                unrollFieldRecursively(fields, nestedName, nestedType, structTypes, access);
            }
            return;
        }
        final String desc = unrolledType.getDescriptor();
        // The first argument is the ASM API level; the trailing null means no constant value.
        fields.add(new FieldNode(Opcodes.ASM5, access, unrolledName, desc, desc, null));
    }

    @Override
    public synchronized void preProcess(final @NotNull Type type, final @NotNull ClassNode classNode) {
        // Skip struct/union classes themselves
        final ConcurrentHashMap<Type, StructValueType> structTypes = feature.discoveryPostProcessor.structTypes;
        // Struct and union classes are not rewritten here; their members stay as declared.
        if(structTypes.containsKey(type)) {
            return;
        }
        final List<FieldNode> fields = classNode.fields;
        if(fields != null) {
            // Names present before any unrolling; only these are checked for clashes.
            final Set<String> fieldNames = fields.stream().map(f -> f.name).collect(Collectors.toSet());
            for(final FieldNode field : fields) {
                final Type fieldType = Type.getType(field.desc);
                if(!structTypes.containsKey(fieldType)) {
                    continue;
                }
                final StructValueType structType = structTypes.get(fieldType);
                final String fieldName = field.name;
                // Unions are recorded without unrolled fields
                if(structType.isUnion) {
                    getFieldUsages(type).add(
                            new StructFieldUsage(type, fieldName, Collections.emptyMap(), field.access));
                    JVNRuntime.LOGGER.debug("Found union field usage {}#{}", classNode.name, fieldName);
                    continue;
                }
                // Create unrolled field type names for further use
                final ArrayList<OrderedStructField> structFields = structType.fields;
                final HashMap<String, StructField> unrolledFields = new HashMap<>();
                final Object2IntOpenHashMap<String> nameIndices = new Object2IntOpenHashMap<>();
                for(final OrderedStructField structField : structFields) {
                    final StructField actualStructField = structField.field;
                    final String sFieldName = actualStructField.name;
                    // The default name is field_member, and a numeric suffix is added if the class
                    // already declares it. For example, field pos with member x in a class that
                    // also declares pos_x gives pos_x_0, since getInt returns fastutil's default 0
                    // for an absent key.
                    String unrolledName = String.format("%s_%s", fieldName, sFieldName);
                    if(fieldNames.contains(unrolledName)) {
                        final int index = nameIndices.getInt(unrolledName);
                        final String oldName = unrolledName;
                        unrolledName = String.format("%s_%d", unrolledName, index);
                        // Sanity check; there could be field names conflicting with incremental numbering
                        if(fieldNames.contains(unrolledName)) {
                            // If pos_x_0 is also taken, the suffix cannot resolve the clash, so
                            // the class is rejected.
                            throw new RuntimeException(String.format(
                                    "Could not resolve field name conflict(s) for %s#%s", classNode.name, fieldName));
                        }
                        // Counts uses of the clashing base name within this field's map.
                        nameIndices.addTo(oldName, 1);
                    }
                    unrolledFields.put(unrolledName, actualStructField);
                    JVNRuntime.LOGGER.debug("Unrolled structure field into {}#{}", classNode.name, unrolledName);
                }
                // Create usage
                getFieldUsages(type).add(new StructFieldUsage(type, fieldName, unrolledFields, field.access));
                JVNRuntime.LOGGER.debug("Found structure field usage {}#{}", classNode.name, fieldName);
            }
        }
    }

    @Override
    public boolean process(final @NotNull Type type, final @NotNull ClassNode classNode) {
        // Runs per class after preProcess and returns true only if at least one original field was
        // replaced.
        final Set<StructFieldUsage> usages = fieldUsages.get(type);
        final ConcurrentHashMap<Type, StructValueType> structTypes = feature.discoveryPostProcessor.structTypes;
        // Nothing to transform without usages
        if(usages == null || usages.isEmpty()) {
            return false;
        }
        // Unrolling & erasing
        final List<FieldNode> fields = classNode.fields;
        if(fields == null || fields.isEmpty()) {
            return false;
        }
        boolean result = false;
        for(final StructFieldUsage usage : usages) {
            final String fieldName = usage.fieldName;
            // Looks up the original field by name in the class's current field list.
            final Optional<FieldNode> field = fields.stream().filter((f) -> f.name.equals(fieldName)).findFirst();
            if(!field.isPresent()) {
                JVNRuntime.LOGGER.warn("Attempted to transform non-existent field {}#{}, ignoring", classNode.name,
                        usage);
                continue;
            }
            // Generate fields to be added for this usage
            final Map<String, StructField> unrolledFields = usage.unrolledFields;
            // Entries come in HashMap order, so the added fields do not follow the struct's member
            // order.
            for(final Map.Entry<String, StructField> entry : unrolledFields.entrySet()) {
                final String unrolledName = entry.getKey();
                final StructField unrolledField = entry.getValue();
                final Type unrolledType = unrolledField.valueType.getType();
                // The flat names chosen in preProcess are the roots, and nested struct members are
                // expanded further below them.
                unrollFieldRecursively(fields, unrolledName, unrolledType, structTypes, usage.access);
            }
            // Remove main field since we are done adding the unrolled fields
            fields.remove(field.get());
            result = true;
        }
        return result;
    }

    // Creates the set on first use for a type; computeIfAbsent on ConcurrentHashMap runs the
    // creation atomically per key.
    private @NotNull Set<StructFieldUsage> getFieldUsages(final @NotNull Type type) {
        return fieldUsages.computeIfAbsent(type, (t) -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }
}
