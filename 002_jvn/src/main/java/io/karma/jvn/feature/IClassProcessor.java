/*
 * Contract for a processor that inspects or changes an ASM ClassNode in a pre pass and a main
 * pass, bound to one feature.
 */
package io.karma.jvn.feature;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public interface IClassProcessor<F extends IFeature> {
    void preProcess(final @NotNull Type type, final @NotNull ClassNode classNode);
    
    boolean process(final @NotNull Type type, final @NotNull ClassNode classNode);
    
    @NotNull F getFeature();
    
    void setFeature(final @NotNull F feature);
}
