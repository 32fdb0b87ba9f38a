/*
 * Checks that getFeature throws IllegalStateException while the runtime has not been initialized.
 */
package io.karma.jvn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertThrows;

class NotInitializedTest {
    @Test
    void gettersFailBeforeInit() {
        assertThrows(IllegalStateException.class, () -> JVNRuntime.getFeature("jvn-structures"));
    }
}
