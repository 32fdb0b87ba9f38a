/*
 * Runs registered mutators over each class the JVM passes to this instrumentation transformer, and
 * returns rewritten bytecode when any mutator reports a change. transform parses the bytes into an
 * ASM class tree and wraps it in a fresh context. It then calls every mutator in registration
 * order on that same tree, so later mutators see earlier edits. A changed tree is re-serialized
 * with recomputed stack sizes and frames, and is optionally written under the dump directory while
 * the contributing processors are logged. Any failure yields null, which tells the JVM to keep the
 * original class.
 */
package io.karma.jvn.asm;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

import static io.karma.jvn.JVNRuntime.DUMP_CHANGED_CLASSES;
import static io.karma.jvn.JVNRuntime.DUMP_DIR;
import static io.karma.jvn.JVNRuntime.LOGGER;
import static io.karma.jvn.JVNRuntime.PRINT_CHANGING_PROCESSORS;
import static io.karma.jvn.JVNRuntime.getModifyingProcessors;
import static java.lang.String.format;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.NANOSECONDS;
import static org.objectweb.asm.ClassWriter.COMPUTE_FRAMES;
import static org.objectweb.asm.ClassWriter.COMPUTE_MAXS;

/**
 * Class processor that allows modification of classes.
 */
public final class ReadWriteTransformer implements ClassFileTransformer {
    /**
     * Registration order is call order, and add and remove compare with equals, so a mutator is
     * held at most once.
     */
    private final ArrayList<Consumer<ITransformationContext>> mutators = new ArrayList<>();

    private static byte[] getClassBytes(final @NotNull ClassNode classNode) {
        // COMPUTE_FRAMES rebuilds stack map frames from scratch, so mutators can change method
        // code without keeping frames up to date themselves.
        final var writer = new ClassWriter(COMPUTE_MAXS | COMPUTE_FRAMES);
        classNode.accept(writer);
        return writer.toByteArray();
    }

    public void addMutator(final @NotNull Consumer<ITransformationContext> mutator) {
        if (mutators.contains(mutator)) {
            return;
        }
        mutators.add(mutator);
    }

    public void removeMutator(final @NotNull Consumer<ITransformationContext> mutator) {
        if (!mutators.contains(mutator)) {
            return;
        }
        mutators.remove(mutator);
    }

    @Override
    public byte[] transform(final ClassLoader loader,
                            final String className,
                            final Class<?> classBeingRedefined,
                            final ProtectionDomain protectionDomain,
                            final byte[] classBytes) {
        try {
            if (classBytes == null || classBytes.length == 0) {
                // Null or empty input yields an empty array, not null and not the input.
                return new byte[0];
            }
            final var reader = new ClassReader(classBytes);
            final var classNode = new ClassNode();
            reader.accept(classNode, 0);
            final var classType = Type.getObjectType(classNode.name);
            // Each class gets its own context, so a class loaded while this one is transformed does
            // not disturb it. Mutators report through setResult and setLastTime.
            final var ctx = ContextImpl.getInstance(classType, classNode);
            var hasChanged = false;
            long totalTime = 0;
            for (final var mutator : mutators) {
                // lastTime is cleared so each mutator's time is counted once. result is not
                // cleared, so a true set by one mutator is still visible until a later one sets it
                // otherwise, and hasChanged stays true once set.
                ctx.lastTime = 0;
                mutator.accept(ctx);
                hasChanged |= ctx.result;
                totalTime += ctx.lastTime;
            }
            if (!hasChanged) {
                // Returning the original array skips re-serialization when no mutator reported a
                // change.
                return classBytes;
            }
            final var newBytes = getClassBytes(classNode);
            if (!DUMP_CHANGED_CLASSES) {
                return newBytes;
            }
            final var dumpDirFile = DUMP_DIR.toFile();
            // If the dump directory neither exists nor can be created, the rewritten bytes are
            // still returned, just not dumped.
            if (!(dumpDirFile.exists() || dumpDirFile.mkdirs())) {
                return newBytes;
            }
            final var dumpClassPath = classNode.name; // ex: org/foo/bar/Bar
            final var dumpClassName = format("%s.class", // ex: Bar
                    dumpClassPath.substring(dumpClassPath.lastIndexOf('/') + 1));
            // Classes in the default package are dumped directly into the dump directory
            final var dumpClassBasePath = dumpClassPath.lastIndexOf('/') < 0 ? dumpDirFile : new File(dumpDirFile,
                    dumpClassPath.substring(0, dumpClassPath.lastIndexOf('/'))); // ex: org/foo/bar
            // The mkdirs result is ignored; a directory that is still missing surfaces as a
            // failure when the stream below is opened.
            dumpClassBasePath.mkdirs();
            File dumpFile = new File(dumpClassBasePath, dumpClassName); // ex: <DUMP DIR>/org/foo/bar/Bar.class
            // A write failure here reaches the outer catch, so the method then returns null and
            // the class loads unchanged.
            try (final var stream = new FileOutputStream(dumpFile)) {
                stream.write(newBytes);
            }
            // Logging is reached only when dumping is enabled and the dump succeeded, because the
            // earlier branches return first.
            if (PRINT_CHANGING_PROCESSORS) {
                final var modifiers = getModifyingProcessors(ctx.type);
                if (modifiers.length != 0) {
                    LOGGER.debug("--------------------------------------------------");
                    LOGGER.debug("{} was modified in {}ms ({}ns)", classNode.name,
                            MILLISECONDS.convert(totalTime, NANOSECONDS), totalTime);
                    for (final var m : modifiers) {
                        // Each entry is read as "source:processor", with split[0] logged as the
                        // source and split[1] as the processor.
                        final var split = m.split(":");
                        LOGGER.debug("|_\tby {} (from {})", split[1], split[0]);
                    }
                    LOGGER.debug("--------------------------------------------------");
                    return newBytes;
                }
            }
            return newBytes;
        }
        catch (Throwable error) {
            // Returning null is the ClassFileTransformer signal for no transformation, so the JVM
            // loads the class from its original bytes.
            LOGGER.warn("Could not transform {}, skipping", className);
            return null;
        }
    }

    /**
     * Mutable holder from which a mutator reads the class and into which it writes its outcome;
     * transform reads result and lastTime back after each call.
     */
    private static class ContextImpl implements ITransformationContext {
        private boolean result;
        private Type type;
        private ClassNode classNode;
        /**
         * Time reported by the current mutator, which transform sums across all mutators and logs
         * as nanoseconds.
         */
        private long lastTime;

        @NotNull
        static ContextImpl getInstance(final @NotNull Type type, final @NotNull ClassNode classNode) {
            final var ctx = new ContextImpl();
            ctx.type = type;
            ctx.classNode = classNode;
            return ctx;
        }

        @Override
        @NotNull
        public Type getType() {
            return type;
        }

        @Override
        @NotNull
        public ClassNode getClassNode() {
            return classNode;
        }

        @Override
        public boolean getResult() {
            return result;
        }

        @Override
        public void setResult(boolean result) {
            this.result = result;
        }

        @Override
        public long getLastTime() {
            return lastTime;
        }

        @Override
        public void setLastTime(long lastTime) {
            this.lastTime = lastTime;
        }
    }
}
