// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.topo;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A value in a dependency graph; its dependencies are sorted before it.
 */
public final class TopoNode<T> {
    private final T value;
    private final ArrayList<TopoNode<T>> dependencies = new ArrayList<>();

    public TopoNode(final T value) {
        this.value = value;
    }

    public void addDependency(final @NotNull TopoNode<T> node) {
        if (!dependencies.contains(node)) {
            dependencies.add(node);
        }
    }

    public T getValue() {
        return value;
    }

    @NotNull List<TopoNode<T>> getDependencies() {
        return dependencies;
    }
}
