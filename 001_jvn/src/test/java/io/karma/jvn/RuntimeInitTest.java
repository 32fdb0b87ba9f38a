/*
 * Initializes the runtime once for the class. It checks that built-in features load in an order
 * respecting their dependencies and are reachable by name, and that the semi-public processor
 * makes a SemiPublic class and its members public at load. A class with only some semi-public
 * members keeps its own access and its private field.
 */
package io.karma.jvn;

import io.karma.jvn.feature.IFeature;
import io.karma.jvn.fixture.RecordingFeatures;

import java.lang.reflect.Modifier;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RuntimeInitTest {
    @BeforeAll
    static void init() {
        JVNRuntime.init();
    }

    @Test
    @SuppressWarnings("unchecked")
    void loadsTheFeaturesInDependencyOrder() {
        // Names are taken back from each loaded feature's class, so an index in names matches the
        // same index in getFeatures.
        final List<String> names = JVNRuntime.getFeatures().stream()
                .map(f -> JVNRuntime.getFeatureName((Class<? extends IFeature<?>>) f.getClass()))
                .collect(Collectors.toList());
        for (final var name : List.of("jvn-structures", "jvn-memory", "jvn-invoke", "jvn-inline", "jvn-semi-public",
                "jvn-marshal")) {
            final var feature = JVNRuntime.getFeature(name);
            assertNotNull(feature, name);
            // getFeature must return the very instance getFeatures holds at that name's position,
            // so lookup and list share feature objects.
            assertSame(feature, JVNRuntime.getFeatures().get(names.indexOf(name)));
        }
        // Order pairs checked: structures before memory and marshal, memory and marshal before
        // invoke, invoke before inline.
        assertTrue(names.indexOf("jvn-structures") < names.indexOf("jvn-memory"));
        assertTrue(names.indexOf("jvn-memory") < names.indexOf("jvn-invoke"));
        assertTrue(names.indexOf("jvn-invoke") < names.indexOf("jvn-inline"));
        assertTrue(names.indexOf("jvn-structures") < names.indexOf("jvn-marshal"));
        assertTrue(names.indexOf("jvn-marshal") < names.indexOf("jvn-invoke"));
        // An unknown name gives null, not an exception, once init has run.
        assertNull(JVNRuntime.getFeature("no-such-feature"));
        // The fixture features are expected to load test-first before test-second.
        assertEquals(List.of("test-first", "test-second"), RecordingFeatures.ORDER);
    }

    @Test
    void makesASemiPublicClassAndItsMembersPublicWhenItLoads() throws Exception {
        final var clazz = Class.forName("io.karma.jvn.fixture.SemiPublicClass");
        assertTrue(Modifier.isPublic(clazz.getModifiers()));
        assertTrue(Modifier.isPublic(clazz.getDeclaredField("value").getModifiers()));
        assertTrue(Modifier.isPublic(clazz.getDeclaredMethod("getValue").getModifiers()));
        // Each entry is feature name, colon, processor class name; only the semi-public processor
        // changed this class.
        assertArrayEquals(new String[]{"jvn-semi-public:io.karma.jvn.feature.semipub.SemiPublicProcessor"},
                JVNRuntime.getModifyingProcessors(clazz));
    }

    @Test
    void makesOnlySemiPublicMembersPublic() throws Exception {
        final var clazz = Class.forName("io.karma.jvn.fixture.SemiPublicMembers");
        // The class itself is not marked, so it stays non-public while its marked members open.
        assertFalse(Modifier.isPublic(clazz.getModifiers()));
        assertTrue(Modifier.isPublic(clazz.getDeclaredField("open").getModifiers()));
        assertTrue(Modifier.isPrivate(clazz.getDeclaredField("closed").getModifiers()));
        assertTrue(Modifier.isPublic(clazz.getDeclaredMethod("run").getModifiers()));
    }
}
