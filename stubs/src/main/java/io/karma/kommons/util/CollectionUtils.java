// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.util;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Maps each value to its key. Of keys sharing a value, the last one iterated wins.
     */
    public static <K, V, M extends Map<V, K>> @NotNull M reverseMap(final @NotNull Map<K, V> map,
                                                                    final @NotNull Supplier<M> factory) {
        final var result = factory.get();
        for (final var entry : map.entrySet()) {
            result.put(entry.getValue(), entry.getKey());
        }
        return result;
    }

    public static <K, V> @NotNull HashMap<V, K> reverseMap(final @NotNull Map<K, V> map) {
        return reverseMap(map, HashMap::new);
    }
}
