package io.karma.jvn;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A failed init leaves the runtime unusable, so each case starts it in a JVM of its own.
 */
class InitErrorTest {
    @Test
    void aFeatureWithoutAnnotationFailsInit() throws Exception {
        final var output = TestSupport.fork(List.of(), "feature:io.karma.jvn.fixture.NotAFeature");
        assertTrue(output.contains("error: Missing @Feature annotation on class io.karma.jvn.fixture.NotAFeature"),
                output);
    }

    @Test
    void aPreProcessorErrorReachesTheCaller() throws Exception {
        final var output = TestSupport.fork(List.of(), "aux:" + TestSupport.compileFixture("struct-not-final"));
        assertTrue(output.contains("error: Struct or union template class io/karma/jvn/bad/NotFinal must be final"),
                output);
    }
}
