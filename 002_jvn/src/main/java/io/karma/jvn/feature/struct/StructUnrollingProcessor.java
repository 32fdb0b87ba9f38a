/*
 * Takes a place in the struct processor order after both discovery processors; preProcess leaves
 * the class untouched and process reports no change, so it leaves every class as it found it.
 */
package io.karma.jvn.feature.struct;

import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.AfterProcessor;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

@AfterProcessor({StructDiscoveryPreProcessor.class, StructDiscoveryPostProcessor.class})
public class StructUnrollingProcessor extends AbstractClassProcessor<StructFeature> {
    @Override
    public void preProcess(@NotNull final Type type, @NotNull final ClassNode classNode) {

    }

    @Override
    public boolean process(@NotNull final Type type, @NotNull final ClassNode classNode) {
        return false;
    }
}
