package io.karma.jvn.asm;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * The class a mutator of {@link ReadWriteTransformer} works on, and what the mutator reports back.
 */
public interface ITransformationContext {
    @NotNull
    Type getType();

    @NotNull
    ClassNode getClassNode();

    /**
     * @return whether the last mutator changed the class
     */
    boolean getResult();

    void setResult(boolean result);

    /**
     * @return the nanoseconds the last mutator took
     */
    long getLastTime();

    void setLastTime(long lastTime);
}
