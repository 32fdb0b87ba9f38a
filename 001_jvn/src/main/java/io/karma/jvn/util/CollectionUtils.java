package io.karma.jvn.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * Splits a list into exactly numBatches consecutive batches whose sizes differ by at most one;
     * with fewer elements than batches, the last batches are empty.
     */
    @NotNull
    public static <T, L extends List<T>> List<L> batchSplit(@NotNull Supplier<L> factory, @NotNull List<T> list,
                                                             int numBatches) {
        final var batches = new ArrayList<L>(numBatches);
        final var size = list.size();
        var start = 0;
        for (var i = 0; i < numBatches; i++) {
            final var end = start + size / numBatches + (i < size % numBatches ? 1 : 0);
            final var batch = factory.get();
            batch.addAll(list.subList(start, end));
            batches.add(batch);
            start = end;
        }
        return batches;
    }

    /**
     * @return a new set holding the elements of set and element
     */
    @NotNull
    public static <T, S extends Set<T>> S newCombinedSet(@NotNull Supplier<S> factory, @NotNull Set<T> set,
                                                         T element) {
        final var result = factory.get();
        result.addAll(set);
        result.add(element);
        return result;
    }
}
