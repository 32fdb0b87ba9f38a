package io.karma.jvn.feature;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * A class processor that modifies a type.
 *
 * @param <F> the feature type implemented by this processor
 */
public interface IClassProcessor<F extends IFeature<F>> {
    /**
     * Called before {@link IClassProcessor#process(Type, ClassNode)} is.<br>
     * Will be called in order of dependencies amongst each other.
     *
     * @param type      the type which is being processed
     * @param classNode the {@code ClassNode} representing the type
     */
    void preProcess(@NotNull Type type, @NotNull ClassNode classNode);

    /**
     * Processes a type.
     *
     * @param type      the type which is being processed
     * @param classNode the {@code ClassNode} representing the type
     * @return {@code true} if the type was modified
     */
    boolean process(@NotNull Type type, @NotNull ClassNode classNode);

    /**
     * Returns the feature associated with this class processor.
     *
     * @return a {@code IFeature} that is not {@code null}
     * @see IClassProcessor#setFeature(IFeature)
     */
    @NotNull
    F getFeature();

    /**
     * "Joins" this class processor with a feature instance.
     *
     * @param feature the feature the class processor instance is registered with
     */
    void setFeature(@NotNull F feature);

    /**
     * Tells whether this processor can be run in parallel with other processors.
     *
     * @return {@code false} unless overridden
     */
    default boolean isParallel() {
        // Sequential by default. InlineDiscoveryPreProcessor returns true here, and it keeps its
        // shared per-type state in concurrent collections because of that.
        return false;
    }
}
