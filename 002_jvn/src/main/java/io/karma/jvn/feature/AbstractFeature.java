/*
 * Builds the ordered processor list of a feature once, on the first call to getProcessors, and
 * caches it through the Lazy wrapper. Subclasses supply processors in addProcessors. Each
 * processor becomes a node under one master node and is given this feature through setFeature. An
 * AfterProcessor annotation on a processor class adds edges to the listed processor types.
 * TopoSorter then orders the graph from the master node. Because setFeature is only called during
 * this build, a processor's feature stays unset until getProcessors has been called at least once.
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
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractFeature<I extends IFeature<I>> implements IFeature<I> {
    private final Lazy<List<IClassProcessor<I>>> sortedProcessors = new Lazy<>(() -> {
        final var startTime = System.nanoTime();
        JVNRuntime.LOGGER.debug("Resolving processor dependency graph for feature {}", JVNRuntime.getFeatureName(getClass()));
        final var processors = new ArrayList<IClassProcessor<I>>();
        addProcessors(processors);
        // With no processors, an empty list is returned before any graph is built or any
        // setFeature call is made.
        if(processors.isEmpty()) {
            return Collections.emptyList();
        }
        // The master node takes every processor as a dependency, so one sort from it reaches all
        // of them, including processors that declare no ordering.
        final var masterNode = new TopoNode<IClassProcessor<I>>(DummyClassProcessor.INSTANCE);
        final var nodes = new HashMap<Class<? extends IClassProcessor<I>>, TopoNode<IClassProcessor<I>>>();
        for(IClassProcessor<I> processor : processors) {
            // Nodes are keyed by processor class, so if two processors share a class, only the
            // later one can gain AfterProcessor edges, although both stay under the master node.
            final var type = (Class<? extends IClassProcessor<I>>) processor.getClass();
            final var node = new TopoNode<IClassProcessor<I>>(processor);
            masterNode.addDependency(node);
            nodes.put(type, node);
            processor.setFeature((I) this);
        }
        for(Map.Entry<Class<? extends IClassProcessor<I>>, TopoNode<IClassProcessor<I>>> entry : nodes.entrySet()) {
            final var type = entry.getKey();
            if(!type.isAnnotationPresent(AfterProcessor.class)) {
                continue;
            }
            final var node = entry.getValue();
            final var annotation = type.getAnnotation(AfterProcessor.class);
            final var depTypes = annotation.value();
            // Listed types with no registered processor in this feature return null from the map
            // and are dropped, so they add no edge.
            Arrays.stream(depTypes).map(nodes::get).filter(Objects::nonNull).forEach(node::addDependency);
        }
        final var result = new TopoSorter<>(masterNode).sort().stream().map(TopoNode::getValue).collect(Collectors.toList());
        final var time = System.nanoTime() - startTime;
        // The conversion truncates, so for example 1,500,000 ns is logged as 1 ms.
        final var timeMs = TimeUnit.MILLISECONDS.convert(time, TimeUnit.NANOSECONDS);
        JVNRuntime.LOGGER.debug("Resolving took {}ms ({}ns)", timeMs, time);
        return result;
    });
    
    /**
     * Called once, while the sorted list is being built; the order of additions gives the graph's
     * input order.
     */
    protected abstract void addProcessors(final @NotNull ArrayList<IClassProcessor<I>> processors);
    
    @Override
    public @NotNull List<IClassProcessor<I>> getProcessors() {
        return sortedProcessors.getOrCreate();
    }
}
