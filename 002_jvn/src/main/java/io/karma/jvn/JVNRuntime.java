package io.karma.jvn;

import io.karma.jvn.agent.AgentInjector;
import io.karma.jvn.asm.ASMUtils;
import io.karma.jvn.asm.ReadTransformer;
import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AfterFeature;
import io.karma.jvn.feature.DummyFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IFeature;
import io.karma.jvn.feature.IFeatureContext;
import io.karma.kommons.topo.TopoNode;
import io.karma.kommons.topo.TopoSorter;
import io.karma.kommons.util.ClassUtils;
import io.karma.kommons.util.ExceptionUtils;
import io.karma.kommons.util.IOUtils;
import io.karma.kommons.util.SystemInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JVN Runtime. Loads natives and manages features.
 */
public final class JVNRuntime {
    /**
     * Global logger instance
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("JVN");

    /**
     * ASM API version
     */
    public static final int ASM_VERSION = Opcodes.ASM5;

    /** Configuration */
    public static final boolean DISABLE_MEM_CHECKS = System.getProperty("jvn.runtime.disableMemoryChecks",
            "false").equalsIgnoreCase("true");

    /** Debugging & Logging **/
    public static final boolean DEBUG_MODE = System.getProperty("jvn.debug", "false")
            .equalsIgnoreCase("true");
    /**
     * Each debug flag also needs the flag above it. Setting only
     * jvn.asm.debug.printDisassembly=true does nothing without jvn.asm.debug and jvn.debug.
     */
    public static final boolean ASM_DEBUG_MODE = DEBUG_MODE && System.getProperty("jvn.asm.debug",
            "false").equalsIgnoreCase("true");
    public static final boolean DUMP_CHANGED_CLASSES = ASM_DEBUG_MODE && System.getProperty(
            "jvn.asm.debug.dumpChangedClasses", "false").equalsIgnoreCase("true");
    public static final boolean PRINT_DISASSEMBLY = ASM_DEBUG_MODE && System.getProperty("jvn.asm.debug" +
            ".printDisassembly", "false").equalsIgnoreCase("true");

    /** Optimization */
    public static final boolean AGGR_OPT = !DEBUG_MODE;

    /**
     * None of these statics are synchronized. Registration is expected to happen on one thread
     * before init.
     */
    private static final HashSet<String> exclusions = new HashSet<>();
    private static final HashSet<String> featureClasses = new HashSet<>();
    private static final HashMap<String, IFeature<?>> features = new HashMap<>();
    private static final HashMap<Class<? extends IFeature<?>>, String> featureNames = new HashMap<>();
    /**
     * Stays null until loadFeatures has sorted at least one feature.
     */
    private static List<IFeature<?>> sortedFeatures;
    private static boolean isInitialized;
    private static Path nativeLibPath;

    static {
        if(DEBUG_MODE) {
            LOGGER.debug("Debug mode is enabled, disabling aggressive optimizations");
        }
        // Exclusions are package prefixes in internal form, with slashes and a trailing slash. For
        // example "java/" covers java/lang/String.
        exclusions.add("io/karma/jvn/asm/");
        exclusions.add("org/jetbrains/");
        exclusions.add("org/slf4j/");
        exclusions.add("org/objectweb/");
        exclusions.add("java/");
        exclusions.add("com/sun/");
        exclusions.add("sun/misc/");
    }

    private JVNRuntime() {
    }

    /**
     * Checks whether JVNRuntime is initialized
     * and throws an {@link IllegalStateException}
     * if it is not.
     *
     * @throws IllegalStateException when not initialized
     */
    public static void ensureInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("Not initialized");
        }
    }

    /**
     * Returns the current native lib file path
     *
     * @return a {@link Path} to the unpacked native library
     */
    @NotNull
    public static Path getNativeLibPath() {
        ensureInitialized();
        return nativeLibPath;
    }

    /**
     * Adds a feature to the set of features.
     *
     * @param className the class name of the feature to be loaded
     */
    public static void addFeature(@NotNull String className) {
        // Duplicate names are logged and ignored. Because this is a HashSet, registration order is
        // not kept and has no effect on load order.
        if (featureClasses.contains(className)) {
            LOGGER.warn("Attempted to register feature {} twice, skipping", className);
            return;
        }
        featureClasses.add(className);
    }

    /**
     * Adds a exclusion rule to prevent ASM transforms
     * for a package and it's subpackages
     *
     * @param exclusion the package to be excluded
     */
    public static void addExclusion(@NotNull String exclusion) {
        // Stored exactly as given. Callers must pass the internal form, such as "a/b/", to match
        // the built-in entries.
        exclusions.add(exclusion);
    }

    /**
     * @return a {@link List} of all current class exclusions
     */
    @NotNull
    public static List<String> getExclusions() {
        // Returns a copy, so changes made by the caller do not affect the rules.
        return new ArrayList<>(exclusions);
    }

    /**
     * @return a topological sorted {@link List} of
     * all feature instances.
     */
    @NotNull
    public static List<IFeature<?>> getFeatures() {
        // Returns a copy of the sorted list, so callers cannot reorder the features. It is empty
        // when no features were loaded.
        if (sortedFeatures == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(sortedFeatures);
    }

    /**
     * Retrieves the name of a feature type.
     *
     * @param type the type whose alias should be resolved
     * @return the correct alias or <Unknown> if none is found
     */
    @NotNull
    public static String getFeatureName(@Nullable Class<? extends IFeature<?>> type) {
        if (type != null && featureNames.containsKey(type))
            return featureNames.get(type);
        return "<Unknown>";
    }

    /**
     * Maps all feature classes to their
     * respective class types.
     *
     * @return an array of all feature class objects
     */
    @SuppressWarnings("unchecked")
    @NotNull
    private static Class<? extends IFeature<?>>[] getFeaturesClasses() {
        // Names that fail to load, or classes that do not implement IFeature, are dropped without
        // a warning. The unchecked cast is backed by the isAssignableFrom filter.
        return featureClasses.stream().map(n -> (Class<?>) ExceptionUtils.tryGet(() -> Class.forName(n)))
                .filter(Objects::nonNull).filter(IFeature.class::isAssignableFrom).map(c -> (Class<? extends
                        IFeature<?>>) c).toArray(Class[]::new);
    }

    /**
     * Loads all features out of raw class names and sorts
     * the feature dependency graph topologically for any
     * further mutual operations.
     */
    private static void loadFeatures() {
        LOGGER.info("Loading features");

        final var featureClasses = getFeaturesClasses();
        // A retry after a failed init loads every feature again.
        features.clear();
        for (final var clazz : featureClasses) {
            // Every loaded class must carry @Feature, and @Feature names must be unique. Either
            // violation aborts loading with a RuntimeException.
            if (!clazz.isAnnotationPresent(Feature.class)) {
                throw new RuntimeException("Missing @Feature annotation");
            }
            final var annotation = clazz.getAnnotation(Feature.class);
            final var name = annotation.value();
            if (features.containsKey(name)) {
                throw new RuntimeException("Feature with same name already exists");
            }
            // Instantiated reflectively, so each feature needs an accessible no-argument
            // constructor.
            final var feature = (IFeature<?>) ExceptionUtils.tryGet(clazz::newInstance);
            if (feature == null) {
                throw new RuntimeException("Could not create feature instance");
            }
            features.put(name, feature);
            featureNames.put(clazz, name);
            LOGGER.info("Loaded feature {} [{}]", name, clazz.getName());
        }

        LOGGER.info("Resolving feature dependency graph");
        // The master node depends on every feature, so a single sort from it reaches all of them,
        // including features that nothing else depends on.
        final TopoNode<IFeature<?>> masterNode = new TopoNode<>(DummyFeature.INSTANCE);
        final var nodes = new HashMap<String, TopoNode<IFeature<?>>>();
        for (var entry : features.entrySet()) {
            final var featureName = entry.getKey();
            final var feature = entry.getValue();
            final var node = new TopoNode<IFeature<?>>(feature);
            masterNode.addDependency(node);
            nodes.put(featureName, node);
        }
        for (var entry : nodes.entrySet()) {
            final var node = entry.getValue();
            final var feature = node.getValue();
            @SuppressWarnings("unchecked")
            final Class<? extends IFeature<?>> featureType = (Class<? extends IFeature<?>>) feature.getClass();
            if (!featureType.isAnnotationPresent(AfterFeature.class))
                continue;
            final var annotation = featureType.getAnnotation(AfterFeature.class);
            final var depTypes = annotation.value();
            // @AfterFeature entries that are not loaded features resolve to null and are skipped,
            // so they impose no ordering.
            Arrays.stream(depTypes).map(featureNames::get).filter(Objects::nonNull).map(nodes::get)
                    .forEach(node::addDependency);
        }
        if (nodes.isEmpty())
            return;
        // peek runs inside the collecting stream, so init is called on each feature in sorted
        // order.
        sortedFeatures = new TopoSorter<>(masterNode).sort().stream().map(TopoNode::getValue)
                .peek(f -> f.init(FeatureContextImpl.INSTANCE)).collect(Collectors.toList());
    }

    /**
     * Method called by ASM read transformer
     *
     * @param type      the type of the class
     * @param classNode the {@link ClassNode} reference
     */
    private static void scanFeatureClass(@NotNull Type type, @NotNull ClassNode classNode) {
        if (ASMUtils.hasAnnotation(classNode, Types.Annotations.FEATURE)) {
            // ClassNode.name uses slashes; Class.forName needs dotted names.
            final var className = classNode.name.replace('/', '.');
            featureClasses.add(className);
            LOGGER.debug("Found feature candidate {}", className);
        }
    }

    /**
     * Sets up a temporary directory to hold the current native library
     * and passes it to the {@link System} to load the native library
     */
    private static void loadNatives() {
        LOGGER.info("Loading natives");

        // The library name is prefix + "jvn" + "d" when in debug mode + "." + extension. With
        // prefix lib and extension so, debug mode gives libjvnd.so.
        nativeLibPath = ExceptionUtils.tryGet(() -> {
            // Each call unpacks the library into a fresh temporary directory.
            final var tempDir = Files.createTempDirectory("jvn");
            final var libExtension = SystemInfo.getLibraryExtension();
            final var libPrefix = SystemInfo.getLibraryNamePrefix();
            final var libName = String.format("%sjvn%s.%s", libPrefix, DEBUG_MODE ? "d" : "", libExtension);
            final var libFile = IOUtils.unpackResource("/natives", libName, tempDir, libName);
            System.load(Objects.requireNonNull(libFile).normalize().toAbsolutePath().toString());
            return libFile;
        });
        if (nativeLibPath == null) {
            throw new RuntimeException("Could not load the native library");
        }
    }

    /**
     * Initializes the runtime by loading all features and
     * transforming API calls via an ASM transformer.
     * This method guarantees that the call is only executed once.
     */
    public static void init() {
        // The flag is set only at the very end. If init fails partway, it stays false and the next
        // call repeats every step.
        if (isInitialized) {
            return;
        }
        // Natives are loaded before any scanning or feature init runs.
        loadNatives();

        // The caller's code source is scanned together with this library's own, so features and
        // classes in the calling application are found.
        final var callerClass = Objects.requireNonNull(ClassUtils.getCallerClass(1));
        final var callerPath = new File(Objects.requireNonNull(ExceptionUtils.tryGet(
                callerClass.getProtectionDomain().getCodeSource().getLocation()::toURI))).toPath();
        LOGGER.info("Scanning for features");
        final var currentPath = new File(Objects.requireNonNull(ExceptionUtils.tryGet(
                JVNRuntime.class.getProtectionDomain().getCodeSource().getLocation()::toURI))).toPath();
        final var featureScanner = ReadTransformer.getInstance();
        featureScanner.addReader(JVNRuntime::scanFeatureClass);
        featureScanner.scan(currentPath);
        featureScanner.scan(callerPath);
        loadFeatures();
        LOGGER.info("Scanning classes");
        // Each processor gets its own reader and its own full pass over both paths, so scanning
        // cost grows with the number of processors.
        getFeatures().stream().flatMap(f -> f.getProcessors().stream()).forEach(p -> {
            final var transformer = ReadTransformer.getInstance();
            transformer.addReader(p::preProcess);
            transformer.scan(currentPath);
            transformer.scan(callerPath);
        });

        // Runs only after every processor has pre-processed both paths.
        AgentInjector.inject();

        isInitialized = true;
    }

    private static class FeatureContextImpl implements IFeatureContext {
        public static final FeatureContextImpl INSTANCE = new FeatureContextImpl();

        @Override
        public @NotNull Optional<IFeature<?>> getFeature(@Nullable String name) {
            return Optional.ofNullable(features.get(name));
        }
    }
}
