package io.karma.jvn;

import io.karma.jvn.asm.ReadTransformer;
import io.karma.jvn.util.ASMUtils;
import io.karma.kommons.util.ClassUtils;
import io.karma.kommons.util.ExceptionUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;

/**
 * One finder per thread, so each thread scans and fills its own caches, and the plain HashMaps
 * below are never shared between threads.
 */
public final class AnnotationFinder {

    private static final ThreadLocal<AnnotationFinder> instance
            = ThreadLocal.withInitial(AnnotationFinder::new);
    private final HashMap<Class<? extends Annotation>, List<Class<?>>> classCache = new HashMap<>();
    private final HashMap<Class<? extends Annotation>, List<Method>> methodCache = new HashMap<>();
    private final HashMap<Class<? extends Annotation>, List<Field>> fieldCache = new HashMap<>();

    private AnnotationFinder() {
    }

    /**
     * @return instance of this AnnotationFinder
     */
    @NotNull
    public static AnnotationFinder getInstance() {
        return instance.get();
    }

    /**
     * Finds all classes annotated with the
     * given annotation {@link Class}.
     *
     * @param annotation The {@link Class} of the annotation whose
     *                   target classes need to be found
     * @return a {@link List} of all detected classes
     */
    @NotNull
    public List<Class<?>> findClasses(@Nullable Class<? extends Annotation> annotation) {
        if (annotation == null)
            return Collections.emptyList();
        // Results are cached per annotation for the life of this thread's finder, so later calls
        // return the same list instance without rescanning.
        if (classCache.containsKey(annotation))
            return classCache.get(annotation);

        final var annType = Type.getType(annotation);
        final var classNodes = new ArrayList<ClassNode>();
        // The reader only collects matching nodes; they are turned into classes after the scan
        // finishes.
        final BiConsumer<Type, ClassNode> scanner = (t, c) -> {
            if (ASMUtils.hasAnnotation(c, annType))
                classNodes.add(c);
        };
        // Only the code source of the calling class is scanned, so annotated classes in other jars
        // or directories are not found.
        ReadTransformer.getInstance().scan(getScanPath()).forEach(p -> scanner.accept(p.left, p.right));

        // ClassNode.name is an internal name, not a descriptor
        final List<Class<?>> classes = classNodes.stream().map(t -> ExceptionUtils
                .<Class<?>>tryGet(() -> Class.forName(Type.getObjectType(t.name).getClassName())))
                .filter(Objects::nonNull).collect(Collectors.toList());
        classCache.put(annotation, classes);
        return classes;
    }

    @NotNull
    private Path getScanPath() {
        // Resolves the location of the code source of findClasses' caller, which is a jar file or a
        // directory.
        final var callerClass = Objects.requireNonNull(ClassUtils.getCallerClass(2));
        final var callerUri = ExceptionUtils.tryGet(
                callerClass.getProtectionDomain().getCodeSource().getLocation()::toURI);
        return Paths.get(Objects.requireNonNull(callerUri));
    }
}
