/*
 * Checks that initWithoutAgent still loads features such as jvn-semi-public but transforms no
 * class, so the SemiPublic fixture stays non-public when loaded.
 */
package io.karma.jvn;

import java.lang.reflect.Modifier;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class RuntimeWithoutAgentTest {
    @Test
    void loadsFeaturesButTransformsNothing() throws Exception {
        JVNRuntime.initWithoutAgent();
        assertNotNull(JVNRuntime.getFeature("jvn-semi-public"));
        final var clazz = Class.forName("io.karma.jvn.fixture.SemiPublicClass");
        assertFalse(Modifier.isPublic(clazz.getModifiers()));
    }
}
