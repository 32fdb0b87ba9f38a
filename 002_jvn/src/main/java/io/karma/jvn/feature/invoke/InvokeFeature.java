/*
 * Feature named by NAME that holds a single InvokeMethodProcessor, created with the feature and
 * registered in addProcessors, and keeps the context passed to init. Its AfterFeature annotation
 * lists SemiPublicFeature and StructFeature.
 */
package io.karma.jvn.feature.invoke;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.AfterFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;
import io.karma.jvn.feature.IFeatureContext;
import io.karma.jvn.feature.semipub.SemiPublicFeature;
import io.karma.jvn.feature.struct.StructFeature;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

@AfterFeature({ SemiPublicFeature.class, StructFeature.class })
@Feature(InvokeFeature.NAME)
public final class InvokeFeature extends AbstractFeature<InvokeFeature> {
    public static final String NAME = "jvn-invoke";
    // Package-private and unset until init is called, so it stays null before that.
    IFeatureContext context;
    public final InvokeMethodProcessor methodProcessor = new InvokeMethodProcessor();
    
    @Override
    protected void addProcessors(final @NotNull ArrayList<IClassProcessor<InvokeFeature>> processors) {
        processors.add(methodProcessor);
    }
    
    @Override
    public void init(final @NotNull IFeatureContext context) {
        this.context = context;
    }
}
