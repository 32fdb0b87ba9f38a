/*
 * Sets an exclusion, an extra feature and an auxiliary class path before a single init. It checks
 * that classes under the excluded package are neither found as features nor transformed, that the
 * added feature loads anyway, and that a struct compiled to the auxiliary path gets its layout.
 */
package io.karma.jvn;

import io.karma.jvn.excluded.ExtraFeature;
import io.karma.jvn.feature.structs.StructsFeature;

import java.lang.reflect.Modifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class RuntimeOptionsTest {
    @BeforeAll
    static void init() throws Exception {
        // The exclusion is an internal-name prefix with slashes and a trailing slash, matched
        // against class names by startsWith.
        JVNRuntime.addExclusion("io/karma/jvn/excluded/");
        JVNRuntime.addFeature(ExtraFeature.class.getName());
        JVNRuntime.addAuxiliaryPath(TestSupport.compileFixture("auxiliary-struct").toUri());
        JVNRuntime.init();
    }

    @Test
    void excludedClassesAreNeitherScannedNorTransformed() throws Exception {
        assertNull(JVNRuntime.getFeature("test-excluded"));
        final var clazz = Class.forName("io.karma.jvn.excluded.ExcludedSemiPublic");
        assertFalse(Modifier.isPublic(clazz.getModifiers()));
    }

    @Test
    void addFeatureLoadsAFeatureTheScanDidNotFind() {
        assertNotNull(JVNRuntime.getFeature("test-extra"));
    }

    @Test
    void auxiliaryPathsAreScanned() {
        final var structs = (StructsFeature) JVNRuntime.getFeature(StructsFeature.NAME);
        final var type = Type.getObjectType("io/karma/jvn/auxiliary/AuxiliaryStruct");
        // 16 is the size the structures feature computed for the auxiliary struct, showing that
        // directory was scanned.
        assertEquals(16, structs.discoveryPostProcessor.structTypes.get(type).getSize());
    }
}
