/*
 * Base for class processors that keeps the feature handed to setFeature in a protected field, so
 * getFeature returns it.
 */
package io.karma.jvn.feature;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractClassProcessor<F extends IFeature<F>> implements IClassProcessor<F> {
    protected F feature;
    
    @Override
    public @NotNull F getFeature() {
        return feature;
    }
    
    @Override
    public void setFeature(final @NotNull F feature) {
        this.feature = feature;
    }
}
