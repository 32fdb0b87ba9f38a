/*
 * Reads, for each type, the inline method ids that InlineDiscoveryPreProcessor recorded, and is
 * ordered after that processor by its annotation.
 */
package io.karma.jvn.feature.inline;

import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.AfterProcessor;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

@AfterProcessor(InlineDiscoveryPreProcessor.class)
public final class InlineDiscoveryPostProcessor extends AbstractClassProcessor<InlineFeature> {
    InlineDiscoveryPostProcessor() {
    }

    @Override
    public synchronized void preProcess(@NotNull Type type, @NotNull ClassNode classNode) {
        // Reaches the pre processor through the owning InlineFeature. A type with no recorded ids,
        // or an empty set, returns at once.
        final var methods = feature.discoveryPreProcessor.methods.get(type);
        if (methods == null || methods.isEmpty()) {
            return;
        }
    }

    @Override
    public boolean process(@NotNull Type type, @NotNull ClassNode classNode) {
        // Reports the type as unmodified.
        return false;
    }
}
