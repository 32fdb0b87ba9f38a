package io.karma.jvn.excluded;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;

import java.util.ArrayList;

/**
 * Found by every scan of the test classes, unless its package is excluded; then only addFeature
 * loads it.
 */
@Feature("test-extra")
public final class ExtraFeature extends AbstractFeature<ExtraFeature> {
    @Override
    protected void addProcessors(ArrayList<IClassProcessor<ExtraFeature>> processors) {
    }
}
