package io.karma.jvn;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Compiles fixtures that must stay outside what the tests scan, and starts the runtime in JVMs of
 * their own for inits that are meant to fail.
 */
public final class TestSupport {
    private TestSupport() {
    }

    /**
     * Compiles src/test/fixtures/&lt;name&gt; into target/fixtures/&lt;name&gt;.
     */
    public static Path compileFixture(String name) throws IOException {
        final var sourceDir = Paths.get("src/test/fixtures", name);
        final var outputDir = Paths.get("target/fixtures", name);
        final List<String> args = new ArrayList<>(List.of("-d", outputDir.toString(),
                "-cp", System.getProperty("java.class.path")));
        try (Stream<Path> files = Files.walk(sourceDir)) {
            args.addAll(files.filter(p -> p.toString().endsWith(".java")).map(Path::toString)
                    .collect(Collectors.toList()));
        }
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return outputDir;
    }

    /**
     * Runs {@link ForkedInit} in a new JVM and returns what it printed; fails when it does not end
     * within a minute.
     */
    public static String fork(List<String> jvmArgs, String... args) throws Exception {
        final var command = new ArrayList<String>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmArgs);
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), ForkedInit.class.getName()));
        command.addAll(List.of(args));
        final var outputFile = Files.createTempFile("jvn-fork", ".txt");
        final var process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(outputFile.toFile())
                .start();
        final var hasEnded = process.waitFor(1, TimeUnit.MINUTES);
        process.destroyForcibly();
        assertTrue(hasEnded, "forked JVM did not end");
        return Files.readString(outputFile);
    }

    /**
     * Builds a shared library from a C file of src/test/c.
     */
    public static void buildLibrary(String source, Path output) throws Exception {
        Files.createDirectories(output.getParent());
        final var javaHome = System.getProperty("java.home");
        final var process = new ProcessBuilder("gcc", "-shared", "-fPIC", "-I" + javaHome + "/include",
                "-I" + javaHome + "/include/linux", "-o", output.toString(), "src/test/c/" + source).inheritIO().start();
        assertEquals(0, process.waitFor());
    }
}
