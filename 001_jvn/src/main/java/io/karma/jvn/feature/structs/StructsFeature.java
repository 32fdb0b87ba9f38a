/*
 * Creates the four struct processors once per feature instance and hands them to the feature
 * framework. The processors share data through this object's public fields, as
 * StructMethodUsageProcessor does when it reads feature.discoveryPostProcessor.structTypes.
 */
package io.karma.jvn.feature.structs;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@Feature(StructsFeature.NAME)
public final class StructsFeature extends AbstractFeature<StructsFeature> {
    public static final String NAME = "jvn-structures";

    public final StructDiscoveryPreProcessor discoveryPreProcessor;
    public final StructDiscoveryPostProcessor discoveryPostProcessor;
    public final StructFieldUsageProcessor fieldUsageProcessor;
    public final StructMethodUsageProcessor methodUsageProcessor;

    public StructsFeature() {
        discoveryPreProcessor = new StructDiscoveryPreProcessor();
        discoveryPostProcessor = new StructDiscoveryPostProcessor();
        fieldUsageProcessor = new StructFieldUsageProcessor();
        methodUsageProcessor = new StructMethodUsageProcessor();
    }

    @Override
    protected void addProcessors(final @NotNull ArrayList<IClassProcessor<StructsFeature>> processors) {
        // Added in discovery, field-usage, method-usage order; the method-usage processor also
        // names the other three in its @AfterProcessor annotation.
        processors.add(discoveryPreProcessor);
        processors.add(discoveryPostProcessor);
        processors.add(fieldUsageProcessor);
        processors.add(methodUsageProcessor);
    }
}
