/*
 * Marshal processor ordered to run after the field processor. Both of its hooks leave the class
 * untouched, and process reports no change by returning false.
 */
package io.karma.jvn.feature.marshal;

import io.karma.jvn.feature.AbstractClassProcessor;
import io.karma.jvn.feature.AfterProcessor;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

@AfterProcessor(MarshalFieldProcessor.class)
public final class MarshalFieldOccurrenceProcessor extends AbstractClassProcessor<MarshalFeature> {
    /**
     * Package-private, so instances come from MarshalFeature's fields.
     */
    MarshalFieldOccurrenceProcessor() {
    }

    @Override
    public void preProcess(final @NotNull Type type, final @NotNull ClassNode clazz) {

    }

    @Override
    public boolean process(final @NotNull Type type, final @NotNull ClassNode clazz) {
        return false;
    }
}
