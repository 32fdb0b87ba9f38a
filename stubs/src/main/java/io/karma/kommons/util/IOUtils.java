// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Copies the class path resource {@code <directory>/<name>} into the target directory.
     *
     * @param targetName the name of the copy, or null to keep the resource's name
     * @return the copy, or null when the resource does not exist or could not be copied
     */
    public static @Nullable Path unpackResource(final @NotNull String directory, final @NotNull String name,
                                                final @NotNull Path targetDirectory,
                                                final @Nullable String targetName) {
        var resourcePath = String.format("%s/%s", directory, name);
        while (resourcePath.startsWith("/")) {
            resourcePath = resourcePath.substring(1);
        }
        var loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = IOUtils.class.getClassLoader();
        }
        try (final var stream = loader.getResourceAsStream(resourcePath)) {
            if (stream == null) {
                return null;
            }
            Files.createDirectories(targetDirectory);
            final var target = targetDirectory.resolve(targetName != null ? targetName : name);
            Files.copy(stream, target, StandardCopyOption.REPLACE_EXISTING);
            return target;
        }
        catch (IOException error) {
            ExceptionUtils.handleError(error);
            return null;
        }
    }
}
