package io.karma.jvn.feature.marshal;

import io.karma.jvn.feature.AbstractFeature;
import io.karma.jvn.feature.AfterFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;
import io.karma.jvn.feature.IFeatureContext;
import io.karma.jvn.feature.structs.StructsFeature;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * This feature implements marshalling for native methods annotated with {@code Marshal}
 * or whose parameters are annotated with {@code Marshal}, as well as for fields annotated
 * with {@code Marshal}. Marshalled {@link String} values in native method signatures are
 * replaced by {@link org.objectweb.asm.Type#LONG_TYPE} pointers.
 */
@AfterFeature(StructsFeature.class)
@Feature(MarshalFeature.NAME)
public final class MarshalFeature extends AbstractFeature<MarshalFeature> {
    public final static String NAME = "jvn-marshal";
    /**
     * The processor constructors are package-private, so this feature holds the only instances.
     */
    public final MarshalMethodProcessor methodProcessor = new MarshalMethodProcessor();
    public final MarshalFieldProcessor fieldProcessor = new MarshalFieldProcessor();
    public final MarshalFieldOccurrenceProcessor fieldOccProcessor = new MarshalFieldOccurrenceProcessor();

    @Override
    public void init(final @NotNull IFeatureContext context) {
    }

    @Override
    protected void addProcessors(final @NotNull ArrayList<IClassProcessor<MarshalFeature>> processors) {
        // Registration order matches the @AfterProcessor chain.
        processors.add(methodProcessor);
        processors.add(fieldProcessor);
        processors.add(fieldOccProcessor);
    }
}
