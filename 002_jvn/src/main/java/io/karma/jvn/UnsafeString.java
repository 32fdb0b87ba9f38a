package io.karma.jvn;

import io.karma.jvn.memory.IMemory;
import io.karma.jvn.memory.IStringAllocator;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Class facilitating c-style strings representation.
 * Additionally offers an array of utility methods to interface with java.
 */
public final class UnsafeString implements CharSequence, Comparable<CharSequence>, AutoCloseable {
    /**
     * Null only for instances that wrap an existing pointer, and those are always read-only.
     */
    private final IStringAllocator allocator;
    private final boolean isWritable;
    private long pointer;
    /**
     * Counted in bytes, not characters, and excludes the terminating zero byte.
     */
    private int length;
    private Thread shutdownHook;

    /**
     * Resolves a string from a given reference. Faster and cheaper
     * than {@link UnsafeString#set} and offers read-only access
     *
     * @param pointer pointer to a null-terminated c-style string
     */
    public UnsafeString(long pointer) {
        this.allocator = null;
        this.isWritable = false;
        this.pointer = pointer;
        // Measured once here. Later changes to the native memory are not reflected in length().
        this.length = IMemory.INSTANCE.strlen(pointer);
    }

    /**
     * Creates a new string and initializes it
     * with the given string. Deallocates automatically
     * via the JVM shutdown hook.
     *
     * @param value the initial string value
     * @see UnsafeString#UnsafeString(String, boolean)
     */
    public UnsafeString(@NotNull String value) {
        this(value, true);
    }

    /**
     * Creates a new string and initializes it
     * with the given string.
     *
     * @param value      the initial string value
     * @param autoAlloc  whether to automatically create a shutdown hook
     * @see UnsafeString#UnsafeString(int)
     */
    public UnsafeString(@NotNull String value, boolean autoAlloc) {
        // Allocation is sized by char count, and set then grows it if the UTF-8 form is longer.
        // For example, "é" is 1 char but 2 bytes.
        this(autoAlloc, value.length());
        set(value);
    }

    /**
     * Creates a new string with a given length.
     * Deallocates automatically via shutdown hook.
     *
     * @param length the actual length of the internal string
     * @see UnsafeString#UnsafeString(boolean, int)
     */
    public UnsafeString(int length) {
        this(true, length);
    }

    /**
     * Creates a new string with a given length.
     * Creates a shutdown hook for automatic local memory deallocation if
     * autoAlloc is set to true.
     *
     * @param autoAlloc whether to automatically create a shutdown hook
     * @param length    the actual length of the internal string
     * @see UnsafeString#UnsafeString(IStringAllocator, int)
     */
    public UnsafeString(boolean autoAlloc, int length) {
        this(IStringAllocator.HEAP, length);
        // The hook frees the buffer at exit; close removes it, so a closed instance is not kept
        // reachable until exit.
        if (autoAlloc)
            Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread(this::close));
    }

    /**
     * Creates a new string with a given length and a choosable allocator.
     *
     * @param allocator the allocator used to back the string
     * @param length    the actual length of the internal string
     */
    public UnsafeString(@NotNull IStringAllocator allocator, int length) {
        // A zero length skips allocation, and the pointer stays 0 until the first set. The extra
        // byte holds the terminator.
        if (length != 0) {
            this.pointer = allocator.allocate(length + 1L);
            if (pointer == 0L) {
                throw new RuntimeException("Could not allocate string memory");
            }
        }
        this.allocator = allocator;
        this.length = length;
        this.isWritable = true;
    }

    @Override
    public void close() {
        // Zeroing pointer and length makes repeated close calls do nothing. Wrapped memory belongs
        // to its owner, so it is not freed.
        if (shutdownHook != null && Thread.currentThread() != shutdownHook) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        }
        shutdownHook = null;
        if (pointer != 0L) {
            if (allocator != null) {
                allocator.free(pointer);
            }
            pointer = 0L;
            length = 0;
        }
    }

    @Override
    public int length() {
        return length;
    }

    @Override
    public char charAt(int index) {
        // After close, length is 0, so every index throws. Each call returns a single byte, so
        // multi-byte UTF-8 characters come back as separate bytes.
        if (index < 0 || index > length - 1) {
            throw new IndexOutOfBoundsException();
        }
        if (pointer == 0L) {
            return ' ';
        }
        return (char) (IMemory.INSTANCE.getByte(pointer + index) & 0xFF);
    }

    @Override
    public @NotNull CharSequence subSequence(int start, int end) {
        final var d = end - start;
        // An empty range gives an empty sequence.
        if (start < 0 || end > length || d < 0) {
            throw new IndexOutOfBoundsException();
        }
        final var bytes = new byte[d];
        IMemory.INSTANCE.copyToByteArray(pointer + start, bytes, 0, d);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public int compareTo(@NotNull CharSequence other) {
        // compareTo, hashCode and equals all use the decoded content, so they stay consistent with
        // each other.
        return toString().compareTo(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public boolean equals(@Nullable Object other) {
        if (!(other instanceof CharSequence csq))
            return false;
        return csq.toString().equals(toString());
    }

    /**
     * Maps the string data to a java data type
     *
     * @return the unsafe string data as a java string
     */
    @Override
    public @NotNull String toString() {
        if (length == 0 || pointer == 0L)
            return "";
        final var s = IMemory.INSTANCE.getString(pointer);
        return s != null ? s : "";
    }

    /**
     * @return a pointer to the underlying null-terminated string array
     */
    public long getData() {
        return pointer;
    }

    /**
     * Sets the internal string value to a given
     * char sequence object.
     *
     * @param value the new data for this string
     * @return a reference to itself for method-chaining
     * @see UnsafeString#set(String)
     */
    public @NotNull UnsafeString set(@Nullable CharSequence value) {
        if (value == null)
            return this;
        return set(value.toString());
    }

    /**
     * Sets the internal string value to a given string
     * data. If the string is NULL, the operation does not
     * modify this UnsafeString data.
     * If the given string's length is longer than the
     * current allocation length, it is reallocated to fit.
     *
     * @param value the new string data to be set
     * @return a reference to itself for method-chaining
     * @throws IllegalStateException if the string is read-only
     */
    public @NotNull UnsafeString set(@Nullable String value) {
        if (value == null)
            return this;
        if (!isWritable) {
            throw new IllegalStateException("String is not writable");
        }
        final var memory = IMemory.INSTANCE;
        final var bytes = value.getBytes(StandardCharsets.UTF_8);
        final var newLength = bytes.length;
        // Reached on the first set after a zero-length construction or after close; the buffer is
        // sized exactly to the new bytes.
        if (pointer == 0L) {
            pointer = allocator.allocate(newLength + 1L);
            memory.copyFromByteArray(bytes, 0, newLength, pointer);
            memory.setByte(pointer + newLength, (byte) 0);
            length = newLength;
            return this;
        }
        // A longer value than the current one grows the buffer; length() always gives the new
        // value's size: setting "hello" and then "hi" leaves length() at 2.
        if (newLength > length) {
            // The pointer is replaced by the result, so a value taken earlier from getData may no
            // longer refer to this buffer.
            pointer = allocator.reAllocate(pointer, newLength + 1L);
        }
        length = newLength;
        memory.copyFromByteArray(bytes, 0, newLength, pointer);
        memory.setByte(pointer + newLength, (byte) 0);
        return this;
    }
}
