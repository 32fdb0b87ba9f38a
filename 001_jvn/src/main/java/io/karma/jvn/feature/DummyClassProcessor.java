/*
 * A stateless singleton processor whose hooks do nothing: process reports no change and setFeature
 * ignores its argument. AbstractFeature uses it as the value of the root node that a feature's
 * processors hang from.
 */
package io.karma.jvn.feature;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public final class DummyClassProcessor implements IClassProcessor<DummyFeature> {
    public static final DummyClassProcessor INSTANCE = new DummyClassProcessor();

    private DummyClassProcessor() {
    }

    @Override
    public void preProcess(@NotNull Type type, @NotNull ClassNode classNode) {
    }

    @Override
    public boolean process(@NotNull Type type, @NotNull ClassNode classNode) {
        return false;
    }

    @Override
    @NotNull
    public DummyFeature getFeature() {
        return DummyFeature.INSTANCE;
    }

    @Override
    public void setFeature(@NotNull DummyFeature feature) {
    }
}
