/*
 * Checks that the annotation finder, asked for classes marked SemiPublic, returns the fixture
 * class SemiPublicClass from the test classes.
 */
package io.karma.jvn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class AnnotationFinderTest {
    @Test
    void findsAnnotatedClassesInTheCallersCodeSource() {
        final var classes = AnnotationFinder.getInstance().findClasses(SemiPublic.class);
        assertTrue(classes.stream().anyMatch(c -> c.getName().equals("io.karma.jvn.fixture.SemiPublicClass")));
    }
}
