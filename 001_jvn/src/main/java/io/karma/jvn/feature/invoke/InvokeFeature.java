package io.karma.jvn.feature.invoke;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.AfterFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;
import io.karma.jvn.feature.IFeatureContext;
import io.karma.jvn.feature.memory.MemoryFeature;
import io.karma.jvn.feature.structs.StructsFeature;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Ordered after the structs and memory features.
 */
@AfterFeature({StructsFeature.class, MemoryFeature.class})
@Feature(InvokeFeature.NAME)
public final class InvokeFeature extends AbstractFeature<InvokeFeature> {
    public static final String NAME = "jvn-invoke";

    public final InvokeMethodProcessor methodProcessor = new InvokeMethodProcessor();

    // Null until init is called. Package-private so classes in this package can read it.
    IFeatureContext context; // Set by init

    @Override
    protected void addProcessors(@NotNull ArrayList<IClassProcessor<InvokeFeature>> processors) {
        processors.add(methodProcessor);
    }

    @Override
    public void init(@NotNull IFeatureContext context) {
        this.context = context;
    }
}
