/*
 * Defines an unchecked exception whose constructors each pass their arguments unchanged to the
 * matching RuntimeException constructor.
 */
package io.karma.jvn.memory;

public class UnmanagedMemoryException extends RuntimeException {
    public UnmanagedMemoryException() {
    }

    public UnmanagedMemoryException(final String message) {
        super(message);
    }

    public UnmanagedMemoryException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public UnmanagedMemoryException(final Throwable cause) {
        super(cause);
    }

    /**
     * Passing false for writableStackTrace skips capturing a stack trace, and false for
     * enableSuppression makes later addSuppressed calls have no effect.
     */
    public UnmanagedMemoryException(final String message, final Throwable cause, final boolean enableSuppression, final boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
