/*
 * Collects classes annotated as struct or union into two maps keyed by type. Each class must be
 * final, extend only Object and implement no interfaces, and any failed check throws at once. The
 * layout and usage processors read these maps later, and isStructType answers membership in either
 * map.
 */
package io.karma.jvn.feature.structs;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.util.ASMUtils;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public final class StructDiscoveryPreProcessor extends AbstractClassProcessor<StructsFeature> {
    /**
     * Values are the scanned ClassNode objects themselves, keyed by the class Type.
     */
    public final ConcurrentHashMap<Type, ClassNode> structClassNodes = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<Type, ClassNode> unionClassNodes = new ConcurrentHashMap<>();

    StructDiscoveryPreProcessor() {
    }

    @Override
    public synchronized void preProcess(final @NotNull Type type, final @NotNull ClassNode classNode) {
        final boolean isStruct = ASMUtils.hasAnnotation(classNode, Types.Annotations.STRUCT);
        final boolean isUnion = ASMUtils.hasAnnotation(classNode, Types.Annotations.UNION);
        if(!isStruct && !isUnion) {
            return;
        }
        // Handling a struct / union template class

        // Verification steps, fail-fast
        // Final modifier verification
        final String className = classNode.name;
        final int access = classNode.access;
        if((access & Opcodes.ACC_FINAL) == 0) {
            throw new RuntimeException(String.format("Struct or union template class %s must be final", className));
        }
        // Superclass verification
        final String superName = classNode.superName;
        // A null superName is accepted, as is java/lang/Object.
        if(superName != null && !superName.equals("java/lang/Object")) {
            throw new RuntimeException(
                    String.format("Struct or union template class %s cannot extend another class", className));
        }
        // Interfaces verification
        final List<String> interfaces = classNode.interfaces;
        if(interfaces != null && !interfaces.isEmpty()) {
            throw new RuntimeException(
                    String.format("Struct or union template class %s cannot implement any interfaces", className));
        }
        (isUnion ? unionClassNodes : structClassNodes).put(type, classNode);
        JVNRuntime.LOGGER.debug("Found structure/union candidate {}", classNode.name);
    }

    @Override
    public boolean process(final @NotNull Type type, final @NotNull ClassNode classNode) {
        return false;
    }

    /**
     * Reports that this processor may run in parallel; preProcess is still synchronized, so calls
     * into it on this instance run one at a time.
     */
    @Override
    public boolean isParallel() {
        return true;
    }

    /**
     * Null returns false instead of reaching the ConcurrentHashMap lookups, which throw on a null
     * key.
     */
    public boolean isStructType(final @Nullable Type type) {
        if(type == null) {
            return false;
        }
        return structClassNodes.containsKey(type) || unionClassNodes.containsKey(type);
    }
}
