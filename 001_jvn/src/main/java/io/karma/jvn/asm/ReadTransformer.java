/*
 * Collects parsed classes from directories and JAR files as pairs of an ASM type and its class
 * tree. A caller gets the per-thread instance through getInstance, which clears the record of
 * scanned directories, then passes URLs, URIs, paths or files to scan. Each argument is turned
 * into a path. A directory is walked recursively for .class files, and anything else is opened as
 * a JAR. Every class file goes through scanClass, which drops classes whose internal name starts
 * with an exclusion prefix and appends the rest to the single list that scan returns.
 */
package io.karma.jvn.asm;

import io.karma.kommons.tuple.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

import static io.karma.jvn.JVNRuntime.LOGGER;
import static io.karma.jvn.JVNRuntime.getExclusions;
import static io.karma.kommons.function.Functions.tryGet;
import static io.karma.kommons.util.ExceptionUtils.handleError;
import static org.objectweb.asm.Opcodes.ASM5;

/**
 * Class processor that collects classes as {@linkplain Type}-{@linkplain ClassNode} pairs.
 */
public final class ReadTransformer {
    /**
     * One instance per thread, so the scanned set is never shared between threads; it lives as
     * long as the thread and is cleared by each getInstance call.
     */
    private static final ThreadLocal<ReadTransformer> instance = ThreadLocal.withInitial(ReadTransformer::new);
    /**
     * Normalized absolute paths of directories already walked since the last reset, so a directory
     * passed twice in one batch is read only once; JAR paths are not recorded here.
     */
    private final HashSet<String> scanned = new HashSet<>();

    private ReadTransformer() {}

    @NotNull
    public static ReadTransformer getInstance() {
        return instance.get().reset();
    }

    /**
     * Depth-first walk that hands every file ending in .class to the consumer and ignores all
     * other files.
     */
    private static void forClassesIn(final @NotNull Path path, final @NotNull Consumer<Path> consumer) {
        final var file = path.toFile();
        if (file.isDirectory()) {
            final var subFiles = file.listFiles();
            // listFiles returns null when the directory cannot be read, which quietly ends this
            // branch of the walk.
            if (subFiles == null) {
                return;
            }
            for (final var subFile : subFiles) {
                forClassesIn(subFile.toPath(), consumer);
            }
        }
        else if (!file.getName().endsWith(".class")) {
            return;
        }
        else {
            consumer.accept(path);
        }
    }

    @NotNull
    private ReadTransformer reset() {
        scanned.clear();
        return this;
    }

    /**
     * isHierarchic chooses between a recursive directory walk and reading the path as a JAR.
     */
    private void scanInternal(final @NotNull Path path,
                              final boolean isHierarchic,
                              final @NotNull ArrayList<Pair<Type, ClassNode>> classes) {
        if (isHierarchic) {
            try {
                // Normalizing makes "out/../out" and "out" the same key, so both count as one
                // directory.
                final var absPath = path.toAbsolutePath()
                        .normalize()
                        .toString();
                if (!scanned.contains(absPath)) {
                    LOGGER.info("Scanning directory {}", path);
                    forClassesIn(path, classPath -> {
                        try (final var stream = new FileInputStream(classPath.toFile())) {
                            scanClass(stream, classes);
                        }
                        catch (Throwable error) {
                            // A failure on one class file is handled here, so the walk continues
                            // with the remaining files.
                            handleError(error);
                        }
                    });
                    // The directory is recorded only after the walk, so it is marked only if the
                    // walk itself did not throw.
                    scanned.add(absPath);
                }
            }
            catch (Throwable error) {
                handleError(error, LOGGER::error);
            }
            return;
        }
        LOGGER.info("Scanning file {}", path);
        scanJar(path, classes);
    }

    /**
     * Scans a path for classes.
     *
     * @return A list of found class files
     */
    @NotNull
    public List<Pair<Type, ClassNode>> scan(final @Nullable Object... paths) {
        // An empty call returns an immutable empty list, while any other call returns a new
        // mutable list.
        if (paths.length == 0) {
            return Collections.emptyList();
        }
        final var classes = new ArrayList<Pair<Type, ClassNode>>();
        for (final var path : paths) {
            if (path == null) {
                continue;
            }
            if (path instanceof final URL url) {
                // If tryGet yields null, requireNonNull ends the whole scan with a
                // NullPointerException.
                final var p = tryGet(() -> Paths.get(url.toURI()));
                scanInternal(Objects.requireNonNull(p), p.toFile().isDirectory(), classes);
            }
            else if (path instanceof final URI uri) {
                final var p = tryGet(() -> Paths.get(uri));
                scanInternal(Objects.requireNonNull(p), p.toFile().isDirectory(), classes);
            }
            else if (path instanceof final Path p) {
                scanInternal(p, p.toFile().isDirectory(), classes);
            }
            else if (path instanceof final File f) {
                scanInternal(f.toPath(), f.isDirectory(), classes);
            }
            else {
                // Any other argument type aborts the scan, and the classes collected so far are
                // not returned.
                throw new IllegalArgumentException("Invalid path type");
            }
        }
        return classes;
    }

    private void scanJar(final @NotNull Path path, final @NotNull ArrayList<Pair<Type, ClassNode>> classes) {
        try (final var jarFile = new JarFile(path.toFile())) {
            final var entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                final var entry = entries.nextElement();
                // Directory entries and non-class resources inside the JAR are skipped.
                if (!entry.getName().endsWith(".class")) {
                    continue;
                }
                try (final var classStream = jarFile.getInputStream(entry)) {
                    scanClass(classStream, classes);
                }
            }
        }
        catch (Throwable error) {
            // An unreadable JAR, or an entry whose stream cannot be opened, ends the scan of this
            // JAR; classes already appended stay in the list.
            handleError(error);
        }
    }

    private void scanClass(final @NotNull InputStream stream, final @NotNull ArrayList<Pair<Type, ClassNode>> classes) {
        try {
            final var reader = new ClassReader(stream);
            final var classNode = new ClassNode(ASM5);
            reader.accept(classNode, 0);
            final var className = classNode.name;
            // Matching is a plain prefix test on the slash-separated internal name (as in
            // java/lang/String), so a prefix also matches longer names that begin with it.
            for (final var exclusion : getExclusions()) {
                if (className.startsWith(exclusion)) {
                    return;
                }
            }
            final var classType = Type.getObjectType(className);
            classes.add(new Pair<>(classType, classNode));
        }
        catch (Throwable error) {
            // Any parse failure, including a malformed class file, skips only this class.
            LOGGER.warn("Could not scan class, skipping", error);
        }
    }
}
