/*
 * Holds the process-wide state of the JVN runtime and drives its one-time start-up. init unpacks
 * and loads the platform's native library into a temporary directory, reads the classes found at
 * the runtime's own code location, at the caller's location and at any auxiliary paths, and splits
 * them into batches for a pool of worker threads. A parallel pass collects classes annotated as
 * features. loadFeatures instantiates them, orders them by their @AfterFeature dependencies and
 * initialises them. Then parallel class processors run over the batches and non-parallel ones run
 * in feature order, before the transform callback runs. Feature names and auxiliary paths are read
 * during init, so they must be registered before it, and the platform, natives and feature-lookup
 * getters throw until init has finished.
 */
package io.karma.jvn;

import io.karma.jvn.agent.AgentInjector;
import io.karma.jvn.asm.ReadTransformer;
import io.karma.jvn.asm.Types;
import io.karma.jvn.feature.AfterFeature;
import io.karma.jvn.feature.DummyFeature;
import io.karma.jvn.feature.Feature;
import io.karma.jvn.feature.IClassProcessor;
import io.karma.jvn.feature.IFeature;
import io.karma.jvn.feature.IFeatureContext;
import io.karma.jvn.util.ASMUtils;
import io.karma.jvn.util.CollectionUtils;
import io.karma.kommons.function.Functions;
import io.karma.kommons.topo.TopoNode;
import io.karma.kommons.topo.TopoSorter;
import io.karma.kommons.tuple.Pair;
import io.karma.kommons.util.IOUtils;
import io.karma.kommons.util.SystemInfo;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only holder: the private constructor below prevents instances, and all state lives in
 * static fields.
 */
@SuppressWarnings({ "ResultOfMethodCallIgnored", "UnusedReturnValue", "DuplicatedCode", "unused" })
public final class JVNRuntime
{
    public static final Logger LOGGER = LoggerFactory.getLogger("JVN");
    // Callback used by initWithoutAgent; init runs its callback as the last step, so with this one
    // no agent is injected.
    public static final Runnable EMPTY_TRANSFORM_CALLBACK = () ->
    {
    };
    // Each flag is read once, when the class loads, from a system property; only a
    // case-insensitive "true" turns it on, and any other value or a missing property leaves it
    // false.
    public static final boolean DISABLE_MEM_CHECKS = System
            .getProperty("jvn.runtime.disableMemoryChecks", "false")
            .equalsIgnoreCase("true");
    public static final boolean DEBUG_MODE = System
            .getProperty("jvn.debug", "false")
            .equalsIgnoreCase("true");
    // The ASM flags nest: this one also needs jvn.debug, and the three below also need it, so
    // setting only jvn.asm.debug.printDisassembly=true still leaves PRINT_DISASSEMBLY false.
    public static final boolean ASM_DEBUG_MODE = DEBUG_MODE
            && System.getProperty("jvn.asm.debug", "false")
            .equalsIgnoreCase("true");
    public static final boolean DUMP_CHANGED_CLASSES = ASM_DEBUG_MODE
            && System.getProperty("jvn.asm.debug.dumpChangedClasses", "false")
            .equalsIgnoreCase("true");
    public static final boolean PRINT_CHANGING_PROCESSORS = ASM_DEBUG_MODE
            && System.getProperty("jvn.asm.debug.printChangingProcessors", "false")
            .equalsIgnoreCase("true");
    public static final boolean PRINT_DISASSEMBLY = ASM_DEBUG_MODE
            && System.getProperty("jvn.asm.debug.printDisassembly", "false")
            .equalsIgnoreCase("true");
    // A relative value such as the default .jvn resolves against the working directory.
    public static final Path DUMP_DIR = Paths.get(System.getProperty("jvn.asm.debug.dumpDir", ".jvn"));
    // Aggressive optimisations are on exactly when debug mode is off.
    public static final boolean AGGR_OPT = !DEBUG_MODE;

    static
    {
        if (DEBUG_MODE) LOGGER.debug("Debug mode is enabled, disabling aggressive optimizations");
    }

    // Class-name prefixes in internal, slash-separated form; the static block seeds the runtime's
    // own ASM package plus library and JDK packages, and getExclusions hands out copies.
    private static final Set<String> exclusions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Dot-separated class names of feature candidates, filled by addFeature and by scanForFeatures
    // and resolved to classes in loadFeatures.
    private static final Set<String> featureClasses = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private static final Set<URI> auxiliaryPaths = Collections.newSetFromMap(new ConcurrentHashMap<>());
    // Feature instances keyed by the value of their @Feature annotation; FeatureContextImpl reads
    // this map directly.
    private static final ConcurrentHashMap<String, IFeature<?>> features = new ConcurrentHashMap<>();
    // Reverse map from feature class to that name, used by markClassModified, getFeatureName and
    // the @AfterFeature resolution.
    private static final ConcurrentHashMap<Class<? extends IFeature<?>>, String> featureNames = new ConcurrentHashMap<>();
    // For each class type, the "featureName:processorClass" entries of processors that reported
    // changing it.
    private static final ConcurrentHashMap<Type, Set<String>> classModifications = new ConcurrentHashMap<>();
    private static final AtomicBoolean isInitialized = new AtomicBoolean(false);
    // Written during init and only read afterwards; sortedFeatures stays null when no features
    // load.
    private static String platformPair;
    private static List<IFeature<?>> sortedFeatures;
    private static Path nativeLibPath;
    private static Path nativesDirectory;

    static
    {
        exclusions.add("io/karma/jvn/asm/");
        exclusions.add("org/jetbrains/");
        exclusions.add("org/slf4j/");
        exclusions.add("org/objectweb/");
        exclusions.add("java/");
        exclusions.add("com/sun/");
        exclusions.add("sun/misc/");
        // DummyFeature roots the dependency graph, so it gets a name here without being loaded
        // from featureClasses.
        featureNames.put(DummyFeature.class, "dummy");
    }

    private JVNRuntime()
    {
    }

    // isInitialized turns true only as the last step of init, so these guarded getters throw when
    // called from inside init, for instance from a feature's init; that is why FeatureContextImpl
    // bypasses this check.
    public static void ensureInitialized()
    {
        if (!isInitialized.get()) throw new IllegalStateException("Not initialized");
    }

    @NotNull
    public static String getPlatformPair()
    {
        ensureInitialized();
        return platformPair;
    }

    @NotNull
    public static Path getNativesDirectory()
    {
        ensureInitialized();
        return nativesDirectory;
    }

    @NotNull
    public static Path getNativeLibPath()
    {
        ensureInitialized();
        return nativeLibPath;
    }

    @Nullable
    public static IFeature<?> getFeature(@Nullable String name)
    {
        ensureInitialized();
        // Null and empty names return null without a lookup.
        if (name == null || name.isEmpty()) return null;
        return features.get(name);
    }

    // Only paths present when init gathers classes are scanned.
    public static synchronized void addAuxiliaryPath(@NotNull URI path)
    {
        auxiliaryPaths.add(path);
    }

    public static synchronized void markClassModified(@NotNull IFeature<?> feature,
                                                      @NotNull IClassProcessor<? extends IFeature<?>> processor,
                                                      @NotNull Type type)
    {
        // Each type gets its own concurrent set on first use, so repeated reports from the same
        // feature and processor collapse into one entry; a feature named x with processor class
        // a.P gives "x:a.P".
        final var processors = classModifications.computeIfAbsent(type, t -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
        processors.add(String.format("%s:%s", featureNames.get(feature.getClass()), processor.getClass().getName()));
    }

    @NotNull
    public static String[] getModifyingProcessors(@Nullable Type type)
    {
        // A fresh array each call; a null or never-modified type gives an empty one.
        return type == null ? new String[0] : classModifications
                .getOrDefault(type, Collections.emptySet())
                .toArray(new String[0]);
    }

    @NotNull
    public static String[] getModifyingProcessors(@Nullable Class<?> clazz)
    {
        // Converts the class to its ASM Type so the lookup matches entries recorded by
        // markClassModified under that type.
        return clazz == null ? new String[0] : getModifyingProcessors(Type.getType(clazz));
    }

    public static synchronized void addFeature(@NotNull String className)
    {
        // The set would drop a duplicate anyway; the check exists to log the warning.
        if (featureClasses.contains(className))
        {
            LOGGER.warn("Attempted to register feature {} twice, skipping", className);
            return;
        }
        featureClasses.add(className);
    }

    public static synchronized void addExclusion(@NotNull String exclusion)
    {
        exclusions.add(exclusion);
    }

    @NotNull
    public static List<String> getExclusions()
    {
        // A copy of a concurrent set, so its order is unspecified and editing it leaves the
        // registry unchanged.
        return new ArrayList<>(exclusions);
    }

    @NotNull
    public static List<IFeature<?>> getFeatures()
    {
        // No features were sorted when none were loaded
        if (sortedFeatures == null) return new ArrayList<>();
        return new ArrayList<>(sortedFeatures);
    }

    @NotNull
    public static String getFeatureName(@Nullable Class<? extends IFeature<?>> type)
    {
        // Classes with no recorded name, such as features never loaded, report <Unknown>.
        if (type == null || !featureNames.containsKey(type)) return "<Unknown>";
        return featureNames.get(type);
    }

    @SuppressWarnings("unchecked")
    @NotNull
    private static Class<? extends IFeature<?>>[] getFeaturesClasses()
    {
        // Names for which tryGet around Class.forName yields null are dropped, as are classes that
        // don't implement IFeature, so such names are skipped silently here.
        return featureClasses.stream()
                             .map(n -> (Class<?>) Functions.tryGet(() -> Class.forName(n)))
                             .filter(Objects::nonNull)
                             .filter(IFeature.class::isAssignableFrom)
                             .map(c -> (Class<? extends IFeature<?>>) c)
                             .toArray(Class[]::new);
    }

    @SuppressWarnings("unchecked")
    private static void loadFeatures()
    {
        LOGGER.info("Loading features");

        final Class<? extends IFeature<?>>[] featureClasses = getFeaturesClasses();
        // A retry after a failed init loads every feature again.
        features.clear();
        for (final Class<? extends IFeature<?>> clazz : featureClasses)
        {
            // Every resolved class must carry @Feature; a missing annotation, a name used twice,
            // or an instance that can't be created aborts init with a RuntimeException.
            if (!clazz.isAnnotationPresent(Feature.class))
                throw new RuntimeException(String.format("Missing @Feature annotation on %s", clazz));

            final var annotation = clazz.getAnnotation(Feature.class);
            final var name = annotation.value();
            if (features.containsKey(name))
                throw new RuntimeException(String.format("Feature with same name '%s' already exists", name));
            // Class.newInstance needs an accessible no-argument constructor.
            final var feature = (IFeature<?>) Functions.tryGet(clazz::newInstance);
            if (feature == null)
                throw new RuntimeException(String.format("Could not create feature instance from %s", clazz));
            features.put(name, feature);
            featureNames.put((Class<? extends IFeature<?>>) clazz, name);
            LOGGER.info("Loaded feature {} [{}]", name, clazz.getName());
        }

        LOGGER.info("Resolving dependency graphs");

        // The dummy root depends on every feature, so sorting from it reaches all of them,
        // including features with no dependencies of their own.
        final TopoNode<IFeature<?>> masterNode = new TopoNode<>(DummyFeature.INSTANCE);
        final var nodes = new HashMap<String, TopoNode<IFeature<?>>>();

        for (final var entry : features.entrySet())
        {
            // Create a node for each feature
            final var featureName = entry.getKey();
            final var feature = entry.getValue();
            final var node = new TopoNode<IFeature<?>>(feature);
            masterNode.addDependency(node);
            nodes.put(featureName, node);
        }

        for (final var entry : nodes.entrySet())
        {
            // Setup dependencies
            final var node = entry.getValue();
            final var feature = node.getValue();
            final var featureType = (Class<? extends IFeature<?>>) feature.getClass();
            if (!featureType.isAnnotationPresent(AfterFeature.class)) continue;
            final var annotation = featureType.getAnnotation(AfterFeature.class);
            final var depTypes = annotation.value();
            LOGGER.debug("Feature {} must run after {}",
                         entry.getKey(),
                         Arrays.stream(depTypes).map(Class::getName).toArray(String[]::new));
            // Dependency classes with no recorded name are filtered out before their node is
            // looked up.
            Arrays.stream(depTypes)
                  .map(featureNames::get)
                  .filter(Objects::nonNull)
                  .map(nodes::get)
                  .forEach(node::addDependency);
        }

        // With no features loaded, sortedFeatures is left unset and getFeatures returns an empty
        // list.
        if (nodes.isEmpty()) return;

        // peek calls init on each feature in the order the sorter returns; the same order is kept
        // in sortedFeatures, which scanClassesST and getFeatures use.
        sortedFeatures = new TopoSorter<>(masterNode)
                .sort(ArrayList::new)
                .stream()
                .map(TopoNode::getValue)
                .peek(f -> f.init(FeatureContextImpl.INSTANCE))
                .collect(Collectors.toList());
    }

    private static void loadNatives()
    {
        LOGGER.info("Loading natives");

        // The file name is prefix, "jvn", an optional "d" in debug mode, a dot and the extension;
        // a prefix "lib" with extension "so" gives libjvn.so, or libjvnd.so in debug mode. The
        // file is unpacked from the /natives resources into nativesDirectory, so init must create
        // that directory first.
        nativeLibPath = Functions.tryGet(() ->
        {
            final String libExtension = SystemInfo.getLibraryExtension();
            final String libPrefix = SystemInfo.getLibraryNamePrefix();
            final var libName = String.format("%sjvn%s.%s", libPrefix, DEBUG_MODE ? "d" : "", libExtension);
            final var libFile = Objects.requireNonNull(IOUtils.unpackResource("/natives",
                                                                              libName,
                                                                              nativesDirectory,
                                                                              libName));
            System.load(libFile.normalize().toAbsolutePath().toString());
            return libFile;
        });
        // A failure inside the block leaves the path null and ends init here.
        if (nativeLibPath == null) throw new RuntimeException("Could not load the native library");
    }

    @NotNull
    private static List<Pair<Type, ClassNode>> gatherClasses()
    {
        LOGGER.info("Gathering classes from current and calling path");

        // The caller is the first class on the stack that is not the runtime, whichever init it
        // called.
        final var callerClass = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
                .walk(frames -> frames.map(StackWalker.StackFrame::getDeclaringClass)
                        .filter(c -> c != JVNRuntime.class).findFirst()).orElseThrow();
        // Both locations come from the code source each class was loaded from, a jar or class
        // directory; a URI conversion that yields null stops init through requireNonNull.
        final Path sourceLocation = Paths.get(Objects
                                                      .requireNonNull(Functions.tryGet(JVNRuntime.class
                                                                                               .getProtectionDomain()
                                                                                               .getCodeSource()
                                                                                               .getLocation()::toURI)));
        final Path callerLocation = Paths.get(Objects
                                                      .requireNonNull(Functions.tryGet(callerClass
                                                                                               .getProtectionDomain()
                                                                                               .getCodeSource()
                                                                                               .getLocation()::toURI)));

        final var pathsToScan = new ArrayList<Path>();
        pathsToScan.add(sourceLocation);
        pathsToScan.add(callerLocation);
        // Auxiliary URIs pass through a set, so repeats among them are added once, and URIs that
        // yield no path are dropped.
        pathsToScan.addAll(auxiliaryPaths.stream().map(u -> Functions.tryGet(() -> Paths.get(u)))
                                         .filter(Objects::nonNull).collect(Collectors.toSet()));

        // Each scanned class comes back as its ASM Type paired with its parsed ClassNode; init
        // reuses this list for every later pass.
        return ReadTransformer
                .getInstance()
                .scan(pathsToScan.toArray(new Path[0]));
    }

    private static void scanForFeatures(@NotNull List<ArrayList<Pair<Type, ClassNode>>> classBatches,
                                        int numThreads)
    {
        LOGGER.info("Scanning for features");

        // One task per thread, each taking the batch at its own index; the latch lets the calling
        // thread wait until every task has counted down.
        final var executorService = Executors.newFixedThreadPool(numThreads);
        final var latch = new CountDownLatch(numThreads);

        for (var i = 0; i < numThreads; i++)
        {
            final var index = i;
            executorService.submit(() ->
                                   {
                                       final var batch = Collections.synchronizedList(classBatches.get(index));
                                       final var startTime = System.nanoTime();

                                       for (final var pair : batch)
                                       {
                                           final var classNode = pair.right;
                                           // Internal names use slashes, so com/x/Foo becomes
                                           // com.x.Foo, the form Class.forName in
                                           // getFeaturesClasses expects.
                                           if (ASMUtils.hasAnnotation(classNode, Types.Annotations.FEATURE))
                                           {
                                               final String className = classNode.name.replace('/', '.');
                                               // featureClasses is a concurrent set, so tasks add
                                               // to it in parallel, and a class also registered
                                               // through addFeature is kept once.
                                               featureClasses.add(className);
                                               LOGGER.debug("Found feature candidate {}", className);
                                           }
                                       }

                                       final var time = System.nanoTime() - startTime;
                                       LOGGER.debug("Feature scan task {} with {} classes finished in {}ms ({}ns)",
                                                    index,
                                                    batch.size(),
                                                    TimeUnit.MILLISECONDS.convert(time, TimeUnit.NANOSECONDS),
                                                    time);
                                       latch.countDown();
                                   });
        }

        Functions.tryDo(latch::await);
        // Every task has counted down by now, so shutdownNow only releases the pool threads.
        executorService.shutdownNow();
    }

    private static void scanClasses(@NotNull List<ArrayList<Pair<Type, ClassNode>>> classBatches,
                                    int numThreads)
    {
        LOGGER.info("Scanning classes");

        final var executorService = Executors.newFixedThreadPool(numThreads);
        // Only processors marked parallel run here, gathered from the features map in its own
        // order rather than sorted order; the others wait for scanClassesST.
        final var processors = features
                .values()
                .stream().flatMap(f -> f.getProcessors()
                                        .stream())
                .filter(IClassProcessor::isParallel)
                .collect(Collectors.toList());
        final var latch = new CountDownLatch(numThreads);
        final var error = new AtomicReference<RuntimeException>();

        for (var i = 0; i < numThreads; i++)
        {
            final var index = i;
            executorService.submit(() ->
                                   {
                                       final var sProcessors = Collections.synchronizedList(processors);
                                       final var batch = Collections.synchronizedList(classBatches.get(index));
                                       final var startTime = System.nanoTime();

                                       // The error is kept, so the task still counts the latch down,
                                       // even for an Error such as a stack overflow.
                                       try
                                       {
                                           // Inside a batch each class passes through every
                                           // processor before the next class; batches run at the
                                           // same time, so processors must cope with concurrent
                                           // preProcess calls.
                                           for (final var pair : batch)
                                           {
                                               for (final var processor : sProcessors)
                                                   processor.preProcess(pair.left, pair.right);
                                           }
                                       }
                                       catch (Throwable e)
                                       {
                                           // Only the first failure is kept; other throwables are
                                           // wrapped so they can be rethrown unchecked.
                                           error.compareAndSet(null, e instanceof RuntimeException
                                                                     ? (RuntimeException) e
                                                                     : new RuntimeException(e));
                                       }

                                       final var time = System.nanoTime() - startTime;
                                       LOGGER.debug("Scan task {} with {} classes finished in {}ms ({}ns)",
                                                    index,
                                                    batch.size(),
                                                    TimeUnit.MILLISECONDS.convert(time, TimeUnit.NANOSECONDS),
                                                    time);
                                       latch.countDown();
                                   });
        }

        Functions.tryDo(latch::await);
        executorService.shutdownNow();
        // The first error a pre-processor threw reaches init's caller.
        if (error.get() != null) throw error.get();
    }

    // Runs after the parallel pass, in sorted feature order. Each non-parallel processor sees every
    // class before the next processor starts.
    private static void scanClassesST(@NotNull List<Pair<Type, ClassNode>> classes)
    {
        final var processors = getFeatures()
                .stream().flatMap(f -> f.getProcessors()
                                        .stream())
                .filter(p -> !p.isParallel())
                .collect(Collectors.toList());

        for (final var processor : processors)
        {
            for (final var pair : classes) processor.preProcess(pair.left, pair.right);
        }
    }

    // Order matters: natives load first, the feature scan must finish before loadFeatures resolves
    // names, and features are initialised before any processor runs. isInitialized is set only
    // after every step and the callback succeed, so an exception leaves the runtime uninitialised
    // and a later call starts again.
    public static void init(@NotNull Runnable transformCallback)
    {
        // A call after a successful init does nothing.
        if (isInitialized.get()) return;

        platformPair = SystemInfo.getPlatformPair();
        LOGGER.info("Identified platform as {}", platformPair);
        // A new temporary directory, prefixed jvn, is created on each attempt; loadNatives unpacks
        // into it.
        nativesDirectory = Objects.requireNonNull(Functions.tryGet(() -> Files.createTempDirectory("jvn")));
        LOGGER.info("Created temporary natives directory {}", nativesDirectory);
        loadNatives();

        // One worker per available processor.
        final var numThreads = Runtime.getRuntime().availableProcessors();
        final var classes = gatherClasses();
        // Both parallel passes reuse these batches, while scanClassesST gets the unsplit list.
        final var classBatches = CollectionUtils.batchSplit(ArrayList::new, classes, numThreads);

        scanForFeatures(classBatches, numThreads);
        loadFeatures();
        scanClasses(classBatches, numThreads);
        scanClassesST(classes);
        // Runs after all pre-processing; init() injects the agent here and initWithoutAgent runs
        // nothing.
        transformCallback.run();

        isInitialized.set(true);
    }

    public static void init()
    {
        // Default entry point, with agent injection as the final step.
        init(AgentInjector::inject);
    }

    public static void initWithoutAgent()
    {
        // Same start-up, but the final callback does nothing.
        init(EMPTY_TRANSFORM_CALLBACK);
    }

    // Context passed to each feature's init; it reads the features map without ensureInitialized,
    // so features can look each other up while init is still running.
    private static class FeatureContextImpl implements IFeatureContext
    {
        public static final FeatureContextImpl INSTANCE = new FeatureContextImpl();

        @Override
        @NotNull
        public Optional<IFeature<?>> getFeature(@Nullable String name)
        {
            // Null and unknown names both give an empty Optional.
            if (name == null) return Optional.empty();
            return Optional.ofNullable(JVNRuntime.features.get(name));
        }
    }
}
