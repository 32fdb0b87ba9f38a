/*
 * Runs a fixture program in a forked JVM with the runtime's debug and ASM debug properties set. It
 * checks, from the printed output and the dump directory, that changed classes are dumped and that
 * the changing processors and disassembly are logged. A second case checks that disabling memory
 * checks removes the allocation failure text.
 */
package io.karma.jvn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DebugSwitchesTest {
    private static String run(Path dumpDir, String... extraJvmArgs) throws Exception {
        // Debug log level lets the runtime's messages reach the captured output. Extra arguments
        // are appended after the fixed ones, so a case can add a switch such as
        // disableMemoryChecks.
        final var jvmArgs = new ArrayList<>(List.of("-Dorg.slf4j.simpleLogger.defaultLogLevel=debug",
                "-Djvn.debug=true", "-Djvn.asm.debug=true", "-Djvn.asm.debug.dumpChangedClasses=true",
                "-Djvn.asm.debug.printChangingProcessors=true", "-Djvn.asm.debug.printDisassembly=true",
                "-Djvn.asm.debug.dumpDir=" + dumpDir));
        jvmArgs.addAll(List.of(extraJvmArgs));
        final var output = TestSupport.fork(jvmArgs, "main:io.karma.jvn.fixture.DebugProgram");
        // The fixture must still print abs=3 under transformation. The output is the assertion
        // message, so a failure shows what the forked JVM printed.
        assertTrue(output.contains("abs=3"), output);
        return output;
    }

    @Test
    void dumpsChangedClassesAndLogsProcessorsAndCode(@TempDir Path dumpDir) throws Exception {
        final var output = run(dumpDir);
        // The dump path mirrors the internal class name under dumpDir, one directory per package
        // segment.
        assertTrue(Files.exists(dumpDir.resolve("io/karma/jvn/fixture/LibC.class")));
        assertTrue(output.contains("io/karma/jvn/fixture/LibC was modified in"), output);
        assertTrue(output.contains("by io.karma.jvn.feature.invoke.InvokeMethodProcessor (from jvn-invoke)"), output);
        assertTrue(output.contains("DISASSEMBLY BGN"), output);
        // This text is expected while memory checks are on; the case below expects it gone once
        // they are disabled.
        assertTrue(output.contains("Could not allocate parameter memory"), output);
    }

    @Test
    void leavesTheMemoryCheckOutWhenDisabled(@TempDir Path dumpDir) throws Exception {
        final var output = run(dumpDir, "-Djvn.runtime.disableMemoryChecks=true");
        assertTrue(output.contains("DISASSEMBLY BGN"), output);
        assertFalse(output.contains("Could not allocate parameter memory"), output);
    }
}
