/*
 * Contract for a feature that groups class processors and runs them over an ASM ClassNode. init
 * receives a context for finding other features by name and does nothing by default. The run
 * methods walk getProcessors in list order, first for preProcess and then for process.
 */
package io.karma.jvn.feature;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * A feature describes a set of class processors.
 */
public interface IFeature<I extends IFeature<I>> {
    default void init(final @NotNull IFeatureContext context) {
    }
    
    default void runPreProcessors(final @NotNull Type type, final @NotNull ClassNode classNode) {
        final var processors = getProcessors();
        for(IClassProcessor<I> processor : processors) {
            processor.preProcess(type, classNode);
        }
    }
    
    default boolean runProcessors(final @NotNull Type type, final @NotNull ClassNode classNode) {
        final var processors = getProcessors();
        var result = false;
        for(IClassProcessor<I> processor : processors) {
            // Compound OR instead of short-circuit, so every processor still runs after one
            // returns true; the result is true if any did, and false for an empty list.
            result |= processor.process(type, classNode);
        }
        return result;
    }
    
    /**
     * @return The processors of this feature
     */
    @NotNull List<IClassProcessor<I>> getProcessors();
}
