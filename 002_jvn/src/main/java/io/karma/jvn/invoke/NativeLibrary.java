/*
 * Opens native libraries by trying candidate file names across a list of directories, keeps one
 * opened library per module name, and looks up symbols in it. Callers register names with
 * addModuleSources before getModule, which opens the library once and caches it. findFunction then
 * resolves a symbol address and caches one FunctionHandle per name and signature. Open libraries
 * are closed only by shutdown hooks.
 */
package io.karma.jvn.invoke;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.memory.VirtualStack;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("JavaJniMissingFunction")
public final class NativeLibrary {
    private static final List<String> libPaths;
    private static final ConcurrentHashMap<String, HashSet<String>> moduleSources;
    private static final ConcurrentHashMap<String, NativeLibrary> modules;

    static {
        // Search directories come from java.library.path split on ':', then the static block
        // appends an empty entry and the working directory, so those two are tried last.
        libPaths = Arrays.stream(System.getProperty("java.library.path").split(":")).collect(Collectors.toList());
        moduleSources = new ConcurrentHashMap<>();
        modules = new ConcurrentHashMap<>();

        NativeLibrary.libPaths.add("");
        NativeLibrary.libPaths.add(Paths.get("").toAbsolutePath().normalize().toString());
    }

    private final ConcurrentHashMap<String, FunctionHandle> functionHandles = new ConcurrentHashMap<>();
    /**
     * Holds the result of the latest open attempt; 0 after the loop means no candidate opened.
     */
    private long handle;

    private NativeLibrary(final String... names) {
        if (names.length == 0) {
            throw new IllegalArgumentException("Library needs at least one name");
        }
        try (final var stack = VirtualStack.getInstance().push()) {
            // The first name that can be opened from any search path wins
            nameLoop:
            for (final var name : names) {
                for (final var basePath : libPaths) {
                    // Example: base "/opt/lib" and name "libfoo.so" give "/opt/lib/libfoo.so"; the
                    // empty base gives just "libfoo.so".
                    final var path =
                            String.format("%s%s", basePath.isEmpty() ? "" : String.format("%s/", basePath), name);
                    // The path copy lives in the stack frame and is released when the try block
                    // closes, after ndlopen has returned.
                    handle = ndlopen(stack.allocString(path));
                    if (handle != 0L) {
                        JVNRuntime.LOGGER.debug("Loaded {}", path);
                        break nameLoop;
                    }
                }
            }
        }
        if (handle == 0L) {
            throw new NullPointerException("Could not retrieve library handle");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ndlclose(handle)));
    }

    private static native long ndlopen(final long pathPtr);

    private static native void ndlclose(final long handle);

    private static native long ndlsym(final long handle, final long namePtr);

    public static synchronized void addModuleSources(final @NotNull String moduleName, final String... sources) {
        // Repeated calls add to the same set, so duplicate names collapse; each module's set is
        // created on its first registration.
        final var names = moduleSources.computeIfAbsent(moduleName, n -> new HashSet<>());
        names.addAll(Arrays.asList(sources));
    }

    public static synchronized @NotNull NativeLibrary getModule(final @NotNull String name) {
        // Requires sources registered for the name first, since moduleSources.get would otherwise
        // yield null. HashSet order, not registration order, decides which name is tried first.
        return modules.computeIfAbsent(name, n -> new NativeLibrary(moduleSources.get(n).toArray(new String[0])));
    }

    /**
     * Cache key example: name "foo", return 3, params {3, 11} gives "foo:3:3,11,".
     */
    private static @NotNull String getFunctionId(
            final @NotNull String name, final int returnType, final int... paramTypes) {
        final var builder = new StringBuilder();
        builder.append(name);
        builder.append(':');
        builder.append(returnType);
        builder.append(':');
        for (final var t : paramTypes) {
            builder.append(t).append(',');
        }
        return builder.toString();
    }

    public synchronized @Nullable FunctionHandle findFunction(
            final @Nullable String name, final int numVParams, final int returnType, final int... paramTypes) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        final var ptr = findFunctionPtr(name);
        if (ptr == 0L) {
            return null;
        }
        final var functionId = getFunctionId(name, returnType, paramTypes);
        // Repeat lookups with the same id reuse the cached handle, so no second native handle or
        // shutdown hook is created.
        return functionHandles.computeIfAbsent(functionId,
                id -> new FunctionHandle(ptr, numVParams, returnType, paramTypes));
    }

    public long findFunctionPtr(final @Nullable String name) {
        if (name == null || name.isEmpty()) {
            return 0L;
        }
        // The symbol name only needs to live for the ndlsym call, so a stack frame holds it.
        try (final var stack = VirtualStack.getInstance().push()) {
            return ndlsym(handle, stack.allocString(name));
        }
    }
}
