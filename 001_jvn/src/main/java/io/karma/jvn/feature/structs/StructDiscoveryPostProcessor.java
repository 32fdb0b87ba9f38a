/*
 * Computes a layout for every class annotated as a struct or union, using the class nodes
 * collected by StructDiscoveryPreProcessor, and caches each result in structTypes by type.
 * preProcess starts buildStructInfo for each annotated class. That method validates field types,
 * builds layouts for nested structs first, then creates the StructField list and the
 * StructValueType. A blacklist of types on the current nesting path is passed through the
 * recursion to reject cycles.
 */
package io.karma.jvn.feature.structs;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.AfterProcessor;
import io.karma.jvn.util.ASMUtils;
import io.karma.jvn.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

/**
 * buildStructInfo reads the pre-processor's maps, so they must already hold every struct and
 * union, including nested ones, before any preProcess call here.
 */
@AfterProcessor(StructDiscoveryPreProcessor.class)
public final class StructDiscoveryPostProcessor extends AbstractClassProcessor<StructsFeature> {
    /**
     * Read by StructFieldUsageProcessor to find struct-typed fields and their layouts; each type
     * gets at most one entry.
     */
    public final ConcurrentHashMap<Type, StructValueType> structTypes = new ConcurrentHashMap<>();

    StructDiscoveryPostProcessor() {
    }

    /**
     * blacklist holds the types on the current nesting path, and a field whose type is in it is a
     * cycle. The method is synchronized, and the lock is reentrant, so the recursive calls below
     * run under the same lock.
     */
    private synchronized void buildStructInfo(final @NotNull Type type, final @NotNull Set<Type> blacklist) {
        // Already built, possibly as a nested member of an earlier type, so a repeat call does
        // nothing.
        if(structTypes.containsKey(type)) {
            return;
        }
        // Retrieve type
        final StructDiscoveryPreProcessor preProcessor = feature.discoveryPreProcessor;
        ClassNode node = preProcessor.structClassNodes.get(type);
        boolean isUnion = false;
        if(node == null) {
            // Not a struct, so the only remaining possibility is a union.
            node = preProcessor.unionClassNodes.get(type);
            isUnion = true;
            // Should not be possible but verify anyway
            if(node == null) {
                throw new RuntimeException(String.format("Could not parse struct %s: Unknown type", type));
            }
        }
        // Verify fields
        if(node.fields == null || node.fields.size() == 0) {
            throw new RuntimeException(String.format("Failed to parse struct %s: Struct can't have no fields!", type));
        }
        // First pass: every nested struct/union field type gets a layout before any field of this
        // type is created. Primitive, string and @Marshal fields need none here; the second pass
        // checks the strings.
        for(final FieldNode fieldNode : node.fields) {
            final Type fieldType = Type.getType(fieldNode.desc);
            if(ASMUtils.isPrimitive(fieldType) || fieldType.equals(Types.STRING) || fieldType.equals(Types.UNSAFE_STRING)
                    || ASMUtils.hasAnnotation(fieldNode, Types.Annotations.MARSHAL)) {
                continue;
            }
            // The top-level call from preProcess seeds the blacklist with the type itself, so a
            // field of the struct's own type stops here.
            if(blacklist.contains(fieldType)) {
                throw new RuntimeException(String.format(
                        "Failed to parse struct %s: Cyclic types are not supported in structures, found with type %s!",
                        type, fieldType));
            }
            // Require another struct or union. Other types aren't allowed.
            if(!preProcessor.structClassNodes.containsKey(fieldType) &&
                    !preProcessor.unionClassNodes.containsKey(fieldType)) {
                throw new RuntimeException(String.format(
                        "Failed to parse struct %s: Struct cannot have non-struct member %s!", type, fieldType));
            }
            // Attempt to lookup struct type. If it isn't found, create it.
            StructValueType structType = structTypes.get(fieldType);
            // The nested layout is built first so the second pass can read it. The nested call
            // gets a blacklist made by CollectionUtils.newCombinedSet from the current blacklist
            // and this type.
            if(structType == null) {
                buildStructInfo(fieldType, CollectionUtils.newCombinedSet(
                        () -> Collections.newSetFromMap(new ConcurrentHashMap<>()), blacklist, type));
                structType = structTypes.get(fieldType);
                // Should not be possible but verify anyway
                if(structType == null) {
                    throw new RuntimeException("Could not retrieve structure type, this shouldn't happen");
                }
            }
        }
        final ArrayList<StructField> fields = new ArrayList<>();
        for(final FieldNode fieldNode : node.fields) {
            final Type fieldType = Type.getType(fieldNode.desc);
            final boolean isMarshalled = ASMUtils.hasAnnotation(fieldNode, Types.Annotations.MARSHAL);
            // Primitive fields that can be added directly in-place to the structure
            if(ASMUtils.isPrimitive(fieldType)) {
                // Primitive fields get false for marshalling even when annotated with @Marshal.
                fields.add(new StructField(fieldNode.name, PrimitiveValueType.fromType(fieldType), false));
                continue;
            }
            // Handle java strings, which are only allowed if they are marshalled
            if(fieldType.equals(Types.STRING)) {
                if(!isMarshalled) {
                    throw new RuntimeException(String.format(
                            "Could not parse struct %s: struct cannot have managed string fields", type));
                }
                // A marshalled String occupies a long-sized slot, 8 bytes aligned to 8, in the
                // layout.
                fields.add(new StructField(fieldNode.name, PrimitiveValueType.LONG, true));
                continue;
            }
            // UnsafeString fields are never allowed
            if(fieldType.equals(Types.UNSAFE_STRING)) {
                throw new RuntimeException(String.format(
                        "Could not parse struct %s: struct cannot have UnsafeString fields", type));
            }
            // Fields which are structs or unions
            final StructValueType structType = structTypes.get(fieldType);
            // Verify nesting
            final Type blacklistType = type.equals(fieldType) ? type : structType.getBlacklistedType(Collections.singleton(type));
            if(blacklistType != null) {
                throw new RuntimeException(String.format(
                        "Failed to parse struct %s: Cyclic types are not supported in structures, found with type %s!",
                        type, blacklistType));
            }
            // Nested type verified, add field
            fields.add(new StructField(fieldNode.name, structType, isMarshalled));
        }
        // -1 means no alignment annotation was found and selects the constructor without an
        // explicit alignment.
        long alignment = -1;
        if(node.visibleAnnotations != null) {
            final Optional<AnnotationNode> annotationNode = ASMUtils.getAnnotation(node, Types.Annotations.ALIGN_AS);
            if(annotationNode.isPresent()) {
                // ASM stores annotation values as alternating name and value entries, so index 1
                // is the first element's value; the cast requires it to be a Long.
                alignment = (long) annotationNode.get().values.get(1);
            }
        }
        // Add struct type
        structTypes.put(type, alignment == -1 ? new StructValueType(type, fields, isUnion) :
                new StructValueType(type, alignment, fields, isUnion));
    }

    /**
     * The blacklist starts with the type itself. Afterwards the built layout's size and alignment
     * are logged.
     */
    @Override
    public synchronized void preProcess(final @NotNull Type type, final @NotNull ClassNode classNode) {
        if(ASMUtils.hasAnnotation(classNode, Types.Annotations.STRUCT) ||
                ASMUtils.hasAnnotation(classNode, Types.Annotations.UNION)) {
            buildStructInfo(type, Collections.singleton(type)); // Populate cache & blacklist self for further checks
            final StructValueType structType = structTypes.get(type);
            JVNRuntime.LOGGER.debug("Done building structure/union layout [{}:{}] for {}", structType.getSize(),
                    structType.getAlignment(), classNode.name);
        }
    }

    @Override
    public boolean process(final @NotNull Type type, final @NotNull ClassNode classNode) {
        // Layouts are only gathered here; no class is changed.
        return false;
    }
}
