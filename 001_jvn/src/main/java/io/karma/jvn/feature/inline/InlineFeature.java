/*
 * Defines the inline feature, which is ordered after the invoke, memory and structs features. Its
 * two discovery processors are held in public final fields, so the post processor can read the pre
 * processor's map through the feature.
 */
package io.karma.jvn.feature.inline;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.AfterFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;
import io.karma.jvn.feature.invoke.InvokeFeature;
import io.karma.jvn.feature.memory.MemoryFeature;
import io.karma.jvn.feature.structs.StructsFeature;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@AfterFeature({InvokeFeature.class, MemoryFeature.class, StructsFeature.class})
@Feature(InlineFeature.NAME)
public final class InlineFeature extends AbstractFeature<InlineFeature> {
    public static final String NAME = "jvn-inline";

    public final InlineDiscoveryPreProcessor discoveryPreProcessor = new InlineDiscoveryPreProcessor();
    public final InlineDiscoveryPostProcessor discoveryPostProcessor = new InlineDiscoveryPostProcessor();

    @Override
    protected void addProcessors(@NotNull ArrayList<IClassProcessor<InlineFeature>> processors) {
        // The pre processor is added before the post processor, but their run order comes from the
        // AfterProcessor annotation on the post processor.
        processors.add(discoveryPreProcessor);
        processors.add(discoveryPostProcessor);
    }
}
