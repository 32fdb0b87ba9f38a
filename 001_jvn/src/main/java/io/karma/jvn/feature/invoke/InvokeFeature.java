package io.karma.jvn.feature.invoke;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.AfterFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;
import io.karma.jvn.feature.IFeatureContext;
import io.karma.jvn.feature.marshal.MarshalFeature;
import io.karma.jvn.feature.memory.MemoryFeature;
import io.karma.jvn.feature.structs.StructsFeature;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Ordered after the structs, memory and marshal features. Marshal renames the natives it wraps, so
 * it must run on a class before invoke binds that class's natives.
 */
@AfterFeature({StructsFeature.class, MemoryFeature.class, MarshalFeature.class})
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
