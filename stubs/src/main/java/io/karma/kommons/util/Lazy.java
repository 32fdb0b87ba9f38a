// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.util;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * A value created by its factory on first use, once.
 */
public final class Lazy<T> {
    private final Supplier<T> factory;
    private boolean isCreated;
    private T value;

    public Lazy(final @NotNull Supplier<T> factory) {
        this.factory = factory;
    }

    public synchronized T getOrCreate() {
        if (!isCreated) {
            value = factory.get();
            isCreated = true;
        }
        return value;
    }
}
