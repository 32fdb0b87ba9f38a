/*
 * Registers the semi-public feature under its name and contributes exactly one class processor, a
 * single shared SemiPublicProcessor instance, so every class this feature handles goes through
 * that one object.
 */
package io.karma.jvn.feature.semipub;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@Feature(SemiPublicFeature.NAME)
public final class SemiPublicFeature extends AbstractFeature<SemiPublicFeature> {
    public static final String NAME = "jvn-semi-public";
    public final SemiPublicProcessor processor = new SemiPublicProcessor();

    @Override
    protected void addProcessors(@NotNull final ArrayList<IClassProcessor<SemiPublicFeature>> processors) {
        processors.add(processor);
    }
}
