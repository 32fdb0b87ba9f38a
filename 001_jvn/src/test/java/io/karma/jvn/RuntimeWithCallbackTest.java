/*
 * Checks that init with a callback runs that callback and still scans the caller's classes, so the
 * fixture feature test-first is loaded.
 */
package io.karma.jvn;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuntimeWithCallbackTest {
    @Test
    void scansTheCallersClassesAndRunsTheCallback() {
        final var ran = new AtomicBoolean();
        JVNRuntime.init(() -> ran.set(true));
        assertTrue(ran.get());
        assertNotNull(JVNRuntime.getFeature("test-first"));
    }
}
