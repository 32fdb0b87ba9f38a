/*
 * A singleton feature with no processors, which DummyClassProcessor returns from getFeature.
 */
package io.karma.jvn.feature;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class DummyFeature implements IFeature<DummyFeature> {
    public static final DummyFeature INSTANCE = new DummyFeature();

    private DummyFeature() {
    }

    @Override
    @NotNull
    public List<IClassProcessor<DummyFeature>> getProcessors() {
        return Collections.emptyList();
    }
}
