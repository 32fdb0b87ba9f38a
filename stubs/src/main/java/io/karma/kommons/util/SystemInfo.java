// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.util;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Answers from the running JVM's os.name and os.arch.
 */
public final class SystemInfo {
    private static final String OS_NAME = System.getProperty("os.name").toLowerCase(Locale.ROOT);

    private SystemInfo() {
    }

    private static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    private static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }

    public static @NotNull String getLibraryExtension() {
        return isWindows() ? "dll" : isMac() ? "dylib" : "so";
    }

    public static @NotNull String getLibraryNamePrefix() {
        return isWindows() ? "" : "lib";
    }

    /**
     * @return the operating system and architecture, such as linux-amd64
     */
    public static @NotNull String getPlatformPair() {
        final var os = isWindows() ? "windows" : isMac() ? "macos" : OS_NAME.replace(' ', '_');
        return String.format("%s-%s", os, System.getProperty("os.arch").toLowerCase(Locale.ROOT));
    }
}
