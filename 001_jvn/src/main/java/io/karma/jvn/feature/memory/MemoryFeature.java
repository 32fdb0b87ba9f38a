/*
 * Registers the memory-intrinsics class processor for the feature named jvn-memory. @AfterFeature
 * places it after StructsFeature, whose struct layouts the processor's pattern check looks up.
 */
package io.karma.jvn.feature.memory;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.AfterFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;
import io.karma.jvn.feature.structs.StructsFeature;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@AfterFeature(StructsFeature.class)
@Feature(MemoryFeature.NAME)
public final class MemoryFeature extends AbstractFeature<MemoryFeature> {
    public static final String NAME = "jvn-memory";

    /**
     * A single instance is created with the feature, and addProcessors hands this same object to
     * the processor list.
     */
    public final MemoryIntrinsicsProcessor stackAllocationProcessor = new MemoryIntrinsicsProcessor();

    @Override
    protected void addProcessors(final @NotNull ArrayList<IClassProcessor<MemoryFeature>> processors) {
        processors.add(stackAllocationProcessor);
    }
}
