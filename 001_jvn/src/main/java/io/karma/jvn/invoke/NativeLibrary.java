/*
 * Opens shared libraries by module name, caches them, and turns their symbols into cached callable
 * handles. Callers first register candidate file names with addModuleSources. getModule then tries
 * each name against the java.library.path entries, an empty prefix and the working directory,
 * while getEmbeddedModule unpacks platform resources into the natives directory; the first file
 * ndlopen accepts becomes the module. One shutdown hook closes cached modules, and findFunction
 * resolves a symbol with ndlsym and builds one FFI handle per name and type signature. Strings
 * passed to native code live in a VirtualStack frame closed right after each call.
 */
package io.karma.jvn.invoke;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.memory.VirtualStack;
import io.karma.kommons.util.IOUtils;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.ToLongFunction;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class NativeLibrary {
    /**
     * Search prefixes, tried in order; the static block appends two more after the entries split
     * from the property on ':'.
     */
    private static final List<String> libPaths = Arrays.stream(System.getProperty("java.library.path").split(":"))
                                                       .collect(Collectors.toList());
    /**
     * Module name to candidate file names; as a HashSet, duplicates collapse and the search order
     * does not follow insertion order.
     */
    private static final ConcurrentHashMap<String, HashSet<String>> moduleSources = new ConcurrentHashMap<>();
    /**
     * Loaded modules by name; getModule fills it and the shutdown hook below walks it.
     */
    private static final ConcurrentHashMap<String, NativeLibrary> modules = new ConcurrentHashMap<>();

    static {
        // The empty prefix makes the bare file name reach ndlopen unchanged, as the path building
        // below shows.
        libPaths.add("");
        libPaths.add(Paths.get("").toAbsolutePath().normalize().toString());
        // Runs at JVM exit and closes each module cached at that moment.
        final var cleanupThread = new Thread(() -> {
            for(final var entry : modules.entrySet()) {
                ndlclose(entry.getValue().handle);
                JVNRuntime.LOGGER.debug("Unloaded native library {}", entry.getKey());
            }
        });
        cleanupThread.setName("JVN Natives Unloader");
        Runtime.getRuntime().addShutdownHook(cleanupThread);
    }

    /**
     * Handle cache for this library, keyed by getFunctionId.
     */
    private final ConcurrentHashMap<String, IFunctionHandle> functionHandles = new ConcurrentHashMap<>();
    private final long handle;

    private NativeLibrary(final long handle) {
        this.handle = handle;
    }

    private static native long ndlopen(final long pathPtr);

    private static native void ndlclose(final long handle);

    private static native long ndlsym(final long handle, final long namePtr);

    /**
     * Repeated calls add to the same set, but a module already cached by getModule does not
     * reopen, so later sources do not affect it.
     */
    public static synchronized void addModuleSources(final @NotNull String moduleName, final String... sources) {
        final var names = moduleSources.computeIfAbsent(moduleName, n -> new HashSet<>());
        names.addAll(Arrays.asList(sources));
    }

    public static synchronized @NotNull NativeLibrary getModule(
            final @NotNull String name,
            final @NotNull ToLongFunction<String> loadCallback) {
        // The callback runs only for a name not yet cached; if it throws, nothing is stored and a
        // later call tries again.
        return modules.computeIfAbsent(name, n -> new NativeLibrary(loadCallback.applyAsLong(n)));
    }

    public static synchronized @NotNull NativeLibrary getModule(final @NotNull String name) {
        return getModule(name, n -> {
            final var fileNames = moduleSources.get(name);
            if(fileNames == null || fileNames.isEmpty())
                throw new RuntimeException(String.format("Could not retrieve sources for module %s", name));
            var handle = 0L;
            // Stop searching entirely at the first library that opens
            search:
            for(final var fileName : fileNames) {
                for(final var basePath : libPaths) {
                    // The frame is closed after every attempt, so each path string is released
                    // once ndlopen returns.
                    try(final var stack = VirtualStack.getInstance().push()) {
                        // Example: prefix "/usr/lib" and file "libfoo.so" give
                        // "/usr/lib/libfoo.so"; the empty prefix gives "libfoo.so".
                        final var path = String.format("%s%s", basePath.isEmpty() ? "" : String.format("%s/", basePath), fileName);
                        handle = ndlopen(stack.allocString(path));
                        if(handle != 0L) {
                            JVNRuntime.LOGGER.debug("Loaded {}", path);
                            break search;
                        }
                    }
                }
            }
            // Zero means no candidate opened; the exception leaves computeIfAbsent, so no module
            // is cached.
            if(handle == 0L)
                throw new NullPointerException(String.format("Could not retrieve library handle for module %s",
                                                             name));
            return handle;
        });
    }

    public static synchronized @NotNull NativeLibrary getEmbeddedModule(
            final @NotNull String name,
            final @NotNull String basePath) {
        return getModule(name, n -> {
            final var fileNames = moduleSources.get(name);
            if(fileNames == null || fileNames.isEmpty())
                throw new RuntimeException(String.format("Could not retrieve sources for module %s", name));
            // Resources are looked up under basePath, then a subdirectory named by the platform
            // pair.
            final var platformPath = String.format("%s/%s", basePath, JVNRuntime.getPlatformPair());
            var handle = 0L;
            for(final var fileName : fileNames) {
                try(final var stack = VirtualStack.getInstance().push()) {
                    final var libPath = IOUtils.unpackResource(platformPath, fileName, JVNRuntime.getNativesDirectory(),
                                                               null);
                    // A null result skips to the next candidate file name.
                    if(libPath == null)
                        continue;
                    handle = ndlopen(stack.allocString(libPath.toAbsolutePath().normalize().toString()));
                    // The first handle that opens ends the search; later file names are not tried.
                    if(handle != 0L)
                        break;
                }
            }
            if(handle == 0L)
                throw new NullPointerException(String.format("Could not retrieve library handle for module %s",
                                                             name));
            return handle;
        });
    }

    /**
     * Example: "foo", return 3, params {3, 11} gives "foo:3:3,11,". numVParams is not in the id, so
     * lookups differing only in it share one cached handle.
     */
    private static @NotNull String getFunctionId(
            final @NotNull String name,
            final int returnType,
            final int... paramTypes) {
        final var builder = new StringBuilder();
        builder.append(name);
        builder.append(':');
        builder.append(returnType);
        builder.append(':');
        for(final var t : paramTypes)
            builder.append(t).append(',');
        return builder.toString();
    }

    /**
     * Returns null for a null or empty name or an unresolved symbol, before the cache is
     * consulted.
     */
    public synchronized @Nullable IFunctionHandle findFunction(
            final @Nullable String name,
            final int numVParams,
            final int returnType,
            final int... paramTypes) {
        if(name == null || name.isEmpty())
            return null;
        // The symbol is resolved on every call, even when a cached handle for this signature
        // already exists.
        final var ptr = findFunctionPtr(name);
        if(ptr == 0L)
            return null;
        return functionHandles.computeIfAbsent(getFunctionId(name, returnType, paramTypes), id -> {
            final var handle = numVParams > 0 ? FFI.nallocVHandle(ptr, numVParams, returnType, paramTypes) : FFI.nallocHandle(
                    ptr, returnType, paramTypes);
            // throwLastError always throws, so a failed allocation leaves no cache entry.
            if(handle == 0L)
                FFI.throwLastError();
            // Each new handle gets its own shutdown hook; nothing here frees a handle before the
            // JVM exits.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> FFI.nfreeHandle(handle)));
            // The wrapper type is decided once per cached handle, choosing which FFI call family
            // later calls use.
            return FFI.nisIntrinsicHandle(handle) ? new IntrinsicFunctionHandle(handle) : new FunctionHandle(handle);
        });
    }

    /**
     * Returns 0 for a null or empty name without a native call; findFunction treats a 0 from
     * ndlsym as a missing symbol.
     */
    public long findFunctionPtr(final @Nullable String name) {
        if(name == null || name.isEmpty())
            return 0L;
        try(final var stack = VirtualStack.getInstance().push()) {
            return ndlsym(handle, stack.allocString(name));
        }
    }
}
