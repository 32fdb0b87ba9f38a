package io.karma.jvn;

import java.nio.file.Paths;

/**
 * A program of its own that starts the runtime: arguments feature:&lt;class name&gt; and
 * aux:&lt;directory&gt; are handed to the runtime first. Prints "initialized" or the error; each
 * argument retry-exclude:&lt;prefix&gt; then adds that exclusion and starts the runtime again. Last it
 * runs the main method of the class an argument main:&lt;class name&gt; names.
 */
public final class ForkedInit {
    public static void main(String[] args) throws Exception {
        for (final var arg : args) {
            if (arg.startsWith("feature:")) {
                JVNRuntime.addFeature(arg.substring(8));
            }
            else if (arg.startsWith("aux:")) {
                JVNRuntime.addAuxiliaryPath(Paths.get(arg.substring(4)).toUri());
            }
        }
        init();
        for (final var arg : args) {
            if (arg.startsWith("retry-exclude:")) {
                JVNRuntime.addExclusion(arg.substring(14));
                init();
            }
        }
        for (final var arg : args) {
            if (arg.startsWith("main:")) {
                Class.forName(arg.substring(5)).getMethod("main", String[].class).invoke(null, (Object) args);
            }
        }
        System.exit(0);
    }

    private static void init() {
        try {
            JVNRuntime.init();
            System.out.println("initialized");
        }
        catch (RuntimeException error) {
            System.out.println("error: " + error.getMessage());
        }
    }
}
