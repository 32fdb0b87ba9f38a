/*
 * Turns each struct prototype found by StructDiscoveryPreProcessor into a StructInfo whose fields
 * carry size suppliers, and stores it in the shared structures map keyed by class type. Field
 * types must be primitives or other prototype types. A primitive field uses its fixed native size,
 * while a nested struct field looks its size up in structures each time it is asked, so nested
 * sizes resolve only once the nested struct has been analyzed as well. process never changes the
 * class.
 */
package io.karma.jvn.feature.struct;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.ASMUtils;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.AfterProcessor;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * <p>
 * This processor discovers structures using the declared fields / types
 */
@AfterProcessor(StructDiscoveryPreProcessor.class)
public final class StructDiscoveryPostProcessor extends AbstractClassProcessor<StructFeature> {
    /**
     * A concurrent map filled during preProcess and read through the feature by
     * StructUsagePreProcessor and StructUsagePostProcessor.
     */
    public final ConcurrentHashMap<Type, StructInfo> structures;

    StructDiscoveryPostProcessor() {
        structures = new ConcurrentHashMap<>();
    }

    @Override
    public synchronized void preProcess(@NotNull final Type type, @NotNull final ClassNode classNode) {
        final var prototypes = feature.discoveryPreProcessor.prototypes;
        // Prototypes come from the pre-processor's earlier pass; if it has not recorded this type,
        // the class is skipped as a non-struct.
        if (!prototypes.containsKey(type)) {
            // If we know at class parse time that it's not a struct, we don't need further processing.
            return;
        }

        JVNRuntime.LOGGER.debug("Analyzing structure type {}", classNode.name);

        // We expect the structure class to have actual fields with types of either
        //  primitive types or other structure classes.
        final var fields = classNode.fields;
        if (fields == null || fields.isEmpty()) {
            return;
        }

        // Snapshot of the prototype types at this moment, used to accept fields whose type is
        // another struct.
        final var structTypes = new HashSet<>(prototypes.keySet());
        final var structFields = new ArrayList<StructFieldInfo>();
        for (int i = 0, numFields = fields.size(); i < numFields; i++) {
            final var field = fields.get(i);
            final var fieldType = Type.getType(field.desc);
            final boolean isStructure = structTypes.contains(fieldType);
            if (!(ASMUtils.isPrimitive(fieldType) || isStructure)) {
                throw new RuntimeException(String.format("Illegal structure field type: %s", fieldType));
            }
            // A native size of zero means no fixed size is known; for a primitive that is an
            // error, and for a struct it switches to a lazy lookup.
            final long nativeSize = ASMUtils.getNativeSize(fieldType);
            LongSupplier sizeGetter = () -> nativeSize;
            if (nativeSize == 0L) {
                if (!isStructure) {
                    throw new RuntimeException("Could not determine field size");
                }
                JVNRuntime.LOGGER.debug("Detected nested structure, substituting size for {}", fieldType);
                // Evaluated on each getSize call, not now, so the nested struct's StructInfo must
                // be in structures by then or the map lookup yields null.
                sizeGetter = () -> structures.get(fieldType).getSize();
            }
            structFields.add(new StructFieldInfo(fieldType, sizeGetter));
        }

        structures.put(type, new StructInfo(type, structFields.toArray(new StructFieldInfo[0])));
    }

    @Override
    public synchronized boolean process(@NotNull final Type type, @NotNull final ClassNode classNode) {
        return false;
    }
}
