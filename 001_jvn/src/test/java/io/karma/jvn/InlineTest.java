/*
 * After init, checks that the inline feature's discovery pre-processor recorded, for the
 * InlineMethods fixture, exactly one method key made of name and descriptor joined by a colon.
 */
package io.karma.jvn;

import io.karma.jvn.feature.inline.InlineFeature;

import java.util.Set;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

import static org.junit.jupiter.api.Assertions.assertEquals;

class InlineTest {
    @Test
    void recordsInlineMethodsPerClass() {
        JVNRuntime.init();
        final var inline = (InlineFeature) JVNRuntime.getFeature(InlineFeature.NAME);
        assertEquals(Set.of("twice:(I)I"),
                inline.discoveryPreProcessor.methods.get(Type.getObjectType("io/karma/jvn/fixture/InlineMethods")));
    }
}
