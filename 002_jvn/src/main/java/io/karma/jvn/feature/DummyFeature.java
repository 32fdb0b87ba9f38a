/*
 * Singleton feature with no processors, returned by DummyClassProcessor.getFeature; its run
 * methods therefore do nothing and report false.
 */
package io.karma.jvn.feature;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class DummyFeature implements IFeature {
    public static final DummyFeature INSTANCE = new DummyFeature();
    
    private DummyFeature() {
    }
    
    @Override
    public @NotNull List<IClassProcessor> getProcessors() {
        return Collections.emptyList();
    }
}
