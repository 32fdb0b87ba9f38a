/*
 * Scans each class in preProcess for methods carrying the inline annotation and records their ids
 * in a concurrent map keyed by type. InlineDiscoveryPostProcessor later reads that map through the
 * feature. An abstract or native inline method stops processing with a RuntimeException. The
 * processor reports itself as parallel, and process never reports a change.
 */
package io.karma.jvn.feature.inline;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.util.ASMUtils;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public final class InlineDiscoveryPreProcessor extends AbstractClassProcessor<InlineFeature> {
    /**
     * Both the map and each per-type set are concurrent-backed because isParallel returns true.
     */
    public final ConcurrentHashMap<Type, Set<String>> methods = new ConcurrentHashMap<>();

    InlineDiscoveryPreProcessor() {
    }

    @Override
    public synchronized void preProcess(@NotNull Type type, @NotNull ClassNode classNode) {
        final var methods = classNode.methods;
        if (methods == null || methods.isEmpty()) {
            return;
        }
        final var occurrences = this.getMethods(type);
        for (var method : methods) {
            if (!ASMUtils.hasAnnotation(method, Types.Annotations.INLINE)) {
                continue;
            }
            final var access = method.access;
            // The abstract check comes first, so a method flagged both abstract and native is
            // reported as abstract, for example "Inline function a/B#run()V cannot be abstract".
            if ((access & Opcodes.ACC_ABSTRACT) != 0) {
                throw new RuntimeException(String.format("Inline function %s#%s%s cannot be abstract",
                        classNode.name, method.name, method.desc));
            }
            if ((access & Opcodes.ACC_NATIVE) != 0) {
                throw new RuntimeException(String.format("Inline function %s#%s%s cannot be native",
                        classNode.name, method.name, method.desc));
            }
            occurrences.add(ASMUtils.getMethodId(method));
            JVNRuntime.LOGGER.debug("Found inline candidate {}#{}{}", classNode.name, method.name, method.desc);
        }
    }

    @Override
    public boolean process(@NotNull Type type, @NotNull ClassNode classNode) {
        return false;
    }

    @NotNull
    private Set<String> getMethods(@Nullable Type type) {
        // A null type gets an empty set that is never stored in the map.
        if (type == null) {
            return Collections.emptySet();
        }
        // The set is created once per type and reused. Scanning a type again adds to the same set,
        // and repeated ids collapse into one entry.
        return methods.computeIfAbsent(type, t -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
    }

    @Override
    public boolean isParallel() {
        return true;
    }
}
