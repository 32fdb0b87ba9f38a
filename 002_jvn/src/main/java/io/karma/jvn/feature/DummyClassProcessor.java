/*
 * No-op processor singleton that AbstractFeature uses as the value of its topology master node.
 * process always returns false, so it cannot make a feature's combined result true. setFeature
 * ignores its argument, and getFeature always returns the DummyFeature singleton.
 */
package io.karma.jvn.feature;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

public final class DummyClassProcessor implements IClassProcessor {
    public static final DummyClassProcessor INSTANCE = new DummyClassProcessor();
    
    private DummyClassProcessor() {
    }
    
    @Override
    public void preProcess(@NotNull final Type type, @NotNull final ClassNode classNode) {
    }
    
    @Override
    public boolean process(@NotNull final Type type, @NotNull final ClassNode classNode) {
        return false;
    }
    
    @Override
    public @NotNull IFeature getFeature() {
        return DummyFeature.INSTANCE;
    }
    
    @Override
    public void setFeature(@NotNull final IFeature feature) {
    }
}
