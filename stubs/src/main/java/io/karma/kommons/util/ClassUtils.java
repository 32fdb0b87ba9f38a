// Stand-in for the maker's kommons library, which is not fetched: only the members JVN calls.
package io.karma.kommons.util;

import org.jetbrains.annotations.Nullable;

public final class ClassUtils {
    private static final StackWalker WALKER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    private ClassUtils() {
    }

    /**
     * Counts frames from the method that asks: depth 1 is its caller, depth 2 the caller's caller.
     *
     * @return the class at that depth, or null when the stack is not that deep
     */
    public static @Nullable Class<?> getCallerClass(final int depth) {
        // Skips this method's frame and the asking method's frame.
        return WALKER.walk(frames -> frames.skip(depth + 1L).findFirst())
                .map(StackWalker.StackFrame::getDeclaringClass)
                .orElse(null);
    }
}
