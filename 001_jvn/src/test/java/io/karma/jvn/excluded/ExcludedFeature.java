package io.karma.jvn.excluded;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;

import java.util.ArrayList;

/**
 * Found by every scan of the test classes, unless its package is excluded.
 */
@Feature("test-excluded")
public final class ExcludedFeature extends AbstractFeature<ExcludedFeature> {
    @Override
    protected void addProcessors(ArrayList<IClassProcessor<ExcludedFeature>> processors) {
    }
}
