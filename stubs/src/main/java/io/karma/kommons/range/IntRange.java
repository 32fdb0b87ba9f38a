// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.range;


/**
 * A range of ints from start to end, both inclusive.
 */
public final class IntRange {
    public final int start;
    public final int end;

    public IntRange(final int start, final int end) {
        this.start = start;
        this.end = end;
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    public int getDistance() {
        return end - start;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof IntRange && ((IntRange) o).start == start && ((IntRange) o).end == end;
    }

    @Override
    public int hashCode() {
        return 31 * start + end;
    }
}
