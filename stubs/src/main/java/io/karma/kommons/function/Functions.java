// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs code that may throw and swallows what it throws.
 */
public final class Functions {
    private Functions() {
    }

    /**
     * @return the supplied value, or null when the supplier throws
     */
    public static <T> @Nullable T tryGet(final @NotNull ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        }
        catch (Throwable error) {
            return null;
        }
    }

    public static void tryDo(final @NotNull ThrowingRunnable runnable) {
        try {
            runnable.run();
        }
        catch (Throwable ignored) {
        }
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Throwable;
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Throwable;
    }
}
