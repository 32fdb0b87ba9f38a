// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.tuple;

public final class Pair<L, R> {
    public final L left;
    public final R right;

    public Pair(final L left, final R right) {
        this.left = left;
        this.right = right;
    }
}
