/*
 * Groups the five struct processors into one feature, which is declared to follow
 * SemiPublicFeature. Each processor is created once and kept in a public field, so the others can
 * reach its shared maps through the feature. Discovery fills prototypes and structures, usage
 * pre-processing records where struct types appear, and usage post-processing reads all of these.
 * The order in which processors are added here follows that flow, while the AfterProcessor
 * annotations on each class state the dependencies.
 */
package io.karma.jvn.feature.struct;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.AfterFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;
import io.karma.jvn.feature.IFeatureContext;
import io.karma.jvn.feature.semipub.SemiPublicFeature;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@Feature(StructFeature.NAME)
@AfterFeature(SemiPublicFeature.class)
public final class StructFeature extends AbstractFeature<StructFeature> {
    public static final String NAME = "jvn-structures";
    public final StructDiscoveryPreProcessor discoveryPreProcessor;
    public final StructDiscoveryPostProcessor discoveryPostProcessor; // This class will do the actual discovery of structures
    public final StructUsagePreProcessor usagePreProcessor;
    public final StructUsagePostProcessor usagePostProcessor;
    public final StructUnrollingProcessor unrollingProcessor;

    public StructFeature() {
        this.discoveryPreProcessor = new StructDiscoveryPreProcessor();
        this.discoveryPostProcessor = new StructDiscoveryPostProcessor();
        this.usagePreProcessor = new StructUsagePreProcessor();
        this.usagePostProcessor = new StructUsagePostProcessor();
        this.unrollingProcessor = new StructUnrollingProcessor();
    }

    /**
     * Needs nothing from the context; all state is set up in the constructor.
     */
    @Override
    public void init(@NotNull final IFeatureContext context) {

    }

    @Override
    protected void addProcessors(@NotNull final ArrayList<IClassProcessor<StructFeature>> processors) {
        processors.add(discoveryPreProcessor);
        processors.add(discoveryPostProcessor);
        processors.add(usagePreProcessor);
        processors.add(usagePostProcessor);
        processors.add(unrollingProcessor);
    }
}
