/*
 * Checks how init reports failures. Each case runs ForkedInit in a new JVM and searches its
 * printed output, where a failed init shows up as a line starting with "error: " followed by the
 * exception message.
 */
package io.karma.jvn;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A failed init leaves the runtime unusable, so each case starts it in a JVM of its own.
 */
class InitErrorTest {
    @Test
    void aFeatureWithoutAnnotationFailsInit() throws Exception {
        // Passing NotAFeature as feature: makes init try to load it, and its missing annotation
        // must fail init with this message.
        final var output = TestSupport.fork(List.of(), "feature:io.karma.jvn.fixture.NotAFeature");
        assertTrue(output.contains("error: Missing @Feature annotation on class io.karma.jvn.fixture.NotAFeature"),
                output);
    }

    @Test
    void initCanRunAgainAfterItFailed() throws Exception {
        // The auxiliary path adds a bad struct. retry-exclude then excludes its package and runs
        // init again in the same JVM.
        final var output = TestSupport.fork(List.of(), "aux:" + TestSupport.compileFixture("struct-not-final"),
                "retry-exclude:io/karma/jvn/bad/");
        // The first init must fail with the struct error; the retry after the exclusion must print
        // initialized, so init can be repeated after a failure.
        assertTrue(output.contains("error: Struct or union template class io/karma/jvn/bad/NotFinal must be final"),
                output);
        assertTrue(output.contains("initialized"), output);
    }

    /**
     * Each fixture is a bad class that only its case scans; the error its processor throws reaches
     * init's caller, from the parallel phase as well as the sequential one.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
            "struct-not-final | Struct or union template class io/karma/jvn/bad/NotFinal must be final",
            "struct-extends | Struct or union template class io/karma/jvn/bad/Extends cannot extend another class",
            "struct-implements | Struct or union template class io/karma/jvn/bad/Implements cannot implement any interfaces",
            "struct-no-fields | Failed to parse struct Lio/karma/jvn/bad/Empty;: Struct can't have no fields!",
            "struct-object-member | Failed to parse struct Lio/karma/jvn/bad/ObjectMember;: Struct cannot have non-struct member Ljava/lang/Object;!",
            "struct-cycle | Cyclic types are not supported in structures",
            "struct-managed-string | Could not parse struct Lio/karma/jvn/bad/ManagedString;: struct cannot have managed string fields",
            "marshal-primitive | Cannot marshal primitive field value in io/karma/jvn/bad/MarshalledInt",
            "inline-abstract | Inline function io/karma/jvn/bad/AbstractInline#run()V cannot be abstract",
            "inline-native | Inline function io/karma/jvn/bad/NativeInline#run()V cannot be native",
            "processor-error | Cannot process io/karma/jvn/bad/Unprocessable"
    })
    void aBadClassFailsInitWithItsMessage(String fixture, String message) throws Exception {
        // Each fixture is compiled into its own directory and given as the only auxiliary path, so
        // init scans only that bad class.
        final var output = TestSupport.fork(List.of(), "aux:" + TestSupport.compileFixture(fixture));
        // Only the first error line is checked. When none is printed, the whole output is searched
        // instead, so the assertion still fails and shows everything printed.
        final var errorLine = output.lines().filter(l -> l.startsWith("error: ")).findFirst().orElse(output);
        assertTrue(errorLine.contains(message), output);
    }
}
