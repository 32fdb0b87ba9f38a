// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.topo;

import java.util.HashSet;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Orders the graph reachable from a root node so that every node comes after its dependencies;
 * the root comes last.
 */
public final class TopoSorter<T> {
    private final TopoNode<T> root;

    public TopoSorter(final @NotNull TopoNode<T> root) {
        this.root = root;
    }

    /**
     * @throws IllegalStateException when the graph has a cycle
     */
    public <L extends List<TopoNode<T>>> @NotNull L sort(final @NotNull Supplier<L> listFactory) {
        final var result = listFactory.get();
        visit(root, new HashSet<>(), new HashSet<>(), result);
        return result;
    }

    private void visit(final @NotNull TopoNode<T> node, final @NotNull HashSet<TopoNode<T>> visiting,
                       final @NotNull HashSet<TopoNode<T>> done, final @NotNull List<TopoNode<T>> result) {
        if (done.contains(node)) {
            return;
        }
        if (!visiting.add(node)) {
            throw new IllegalStateException(String.format("Dependency cycle at %s", node.getValue()));
        }
        for (final var dependency : node.getDependencies()) {
            visit(dependency, visiting, done, result);
        }
        visiting.remove(node);
        done.add(node);
        result.add(node);
    }
}
