/*
 * Builds and caches the ordered list of class processors that a feature hands out. A subclass
 * supplies its processors through addProcessors. The lazy initializer joins each processor to this
 * feature and hangs each one under a root node. It then adds edges from each processor class's
 * AfterProcessor annotation and topologically sorts the graph. getProcessors returns the result
 * held by the lazy holder.
 */
package io.karma.jvn.feature;

import io.karma.jvn.JVNRuntime;
import io.karma.kommons.topo.TopoNode;
import io.karma.kommons.topo.TopoSorter;
import io.karma.kommons.util.Lazy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractFeature<I extends IFeature<I>> implements IFeature<I> {
    private final Lazy<List<IClassProcessor<I>>> sortedProcessors = new Lazy<>(() -> {
        final var startTime = System.nanoTime();
        JVNRuntime.LOGGER.debug("Resolving processor dependency graph for feature {}", JVNRuntime.getFeatureName((Class<? extends IFeature<?>>) this.getClass()));
        final var processors = new ArrayList<IClassProcessor<I>>();
        this.addProcessors(processors);
        // With no processors the graph is never built, and an empty list becomes the cached
        // result.
        if (processors.isEmpty()) {
            return Collections.emptyList();
        }
        // The dummy processor acts as the root of the graph, so it cannot share the feature's processor type
        final var masterNode = new TopoNode(DummyClassProcessor.INSTANCE);
        // Keyed by the exact runtime class, so an AfterProcessor entry naming a superclass, or a
        // class this feature never added, finds no node.
        final var nodes = new HashMap<Class<? extends IClassProcessor<I>>, TopoNode<IClassProcessor<I>>>();
        for (var processor : processors) {
            final var type = (Class<? extends IClassProcessor<I>>) processor.getClass();
            final var node = new TopoNode<>(processor);
            masterNode.addDependency(node);
            nodes.put(type, node);
            // Each processor is joined to this feature before sorting, so its feature reference is
            // set before any of its methods can be run in sorted order.
            processor.setFeature((I) this);
        }
        for (var entry : nodes.entrySet()) {
            final var type = entry.getKey();
            if (!type.isAnnotationPresent(AfterProcessor.class)) {
                continue;
            }
            final var node = entry.getValue();
            final var annotation = type.getAnnotation(AfterProcessor.class);
            final var depTypes = annotation.value();
            // Entries naming processors this feature did not register map to null and are dropped
            // rather than failing. For InlineFeature, the post processor's node gains an edge to
            // the pre processor's node.
            Arrays.stream(depTypes)
                    .map(nodes::get)
                    .filter(Objects::nonNull)
                    .forEach(node::addDependency);
        }
        final List<IClassProcessor<I>> result = ((ArrayList<TopoNode<IClassProcessor<I>>>) new TopoSorter(masterNode)
                .sort(ArrayList::new))
                .stream()
                .map(TopoNode::getValue)
                .collect(Collectors.toList());
        final var time = System.nanoTime() - startTime;
        // The conversion truncates, so a run of 1,500,000 ns logs as 1ms.
        final var timeMs = TimeUnit.MILLISECONDS.convert(time, TimeUnit.NANOSECONDS);
        JVNRuntime.LOGGER.debug("Resolving took {}ms ({}ns)", timeMs, time);
        return result;
    });

    /**
     * Called from the lazy initializer with an empty list to fill. Run order comes from the sorted
     * graph, not from the order in which processors are added.
     */
    protected abstract void addProcessors(@NotNull ArrayList<IClassProcessor<I>> processors);

    @Override
    @NotNull
    public List<IClassProcessor<I>> getProcessors() {
        return sortedProcessors.getOrCreate();
    }
}
