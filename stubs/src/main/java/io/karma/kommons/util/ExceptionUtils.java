// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.util;

import io.karma.kommons.function.Functions;
import io.karma.kommons.function.Functions.ThrowingSupplier;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ExceptionUtils {
    private ExceptionUtils() {
    }

    public static <T> @Nullable T tryGet(final @NotNull ThrowingSupplier<T> supplier) {
        return Functions.tryGet(supplier);
    }

    /**
     * @return a supplier that reports what the given one throws and then gives null
     */
    public static <T> @NotNull Supplier<T> safeWrap(final @NotNull ThrowingSupplier<T> supplier) {
        return () -> {
            try {
                return supplier.get();
            }
            catch (Throwable error) {
                handleError(error);
                return null;
            }
        };
    }

    public static void handleError(final @NotNull Throwable error) {
        handleError(error, System.err::println);
    }

    /**
     * Hands the error's stack trace to the sink as one message.
     */
    public static void handleError(final @NotNull Throwable error, final @NotNull Consumer<String> sink) {
        final var writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        sink.accept(writer.toString());
    }
}
