/*
 * A CharSequence over a null-terminated UTF-8 byte buffer in native memory, read and written
 * through IMemory. An instance either wraps an existing pointer read-only, taking its length from
 * strlen and freeing nothing on close, or owns a writable buffer from an IStringAllocator, the
 * heap one by default, which set fills and grows. close frees an owned buffer and can run from a
 * JVM shutdown hook. Comparison, hashing and equality all go through toString, so they compare
 * decoded text with any CharSequence.
 */
package io.karma.jvn;

import io.karma.jvn.memory.IMemory;
import io.karma.jvn.memory.IStringAllocator;

import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UnsafeString implements CharSequence, Comparable<CharSequence>, AutoCloseable
{
    /**
     * Null for wrapped pointers, which is how close knows not to free them.
     */
    private final IStringAllocator allocator;
    private final boolean isWritable;
    private long pointer;
    /**
     * Byte count of the stored text without the terminator, not a char count; an owned buffer
     * holds at least length + 1 bytes.
     */
    private int length;
    /**
     * Set only by the autoFree constructors; close removes it.
     */
    private Thread shutdownHook;

    /**
     * Wraps memory owned elsewhere: read-only, no allocator, no shutdown hook.
     */
    public UnsafeString(final long pointer)
    {
        this.allocator = null;
        this.isWritable = false;
        this.pointer = pointer;
        this.length = IMemory.INSTANCE.strlen(pointer);
    }

    public UnsafeString()
    {
        // Goes through the String constructor with an empty value: length 0 allocates no buffer,
        // then set allocates a single terminator byte.
        this("");
    }

    public UnsafeString(@NotNull String s)
    {
        this(s, true);
    }

    public UnsafeString(@NotNull String s, boolean autoFree)
    {
        // The buffer is sized by the String's char count, and set grows it when the UTF-8 form is
        // longer: "é" is one char but two bytes, so two bytes are allocated and then reallocated
        // to three.
        this(autoFree, s.length());
        set(s);
    }

    public UnsafeString(int length)
    {
        this(true, length);
    }

    public UnsafeString(boolean autoFree, int length)
    {
        this(IStringAllocator.HEAP, length);
        // The shutdown hook frees the buffer at JVM exit, unless close has removed it before.
        if (autoFree) Runtime.getRuntime().addShutdownHook(shutdownHook = new Thread(this::close));
    }

    public UnsafeString(@NotNull IStringAllocator allocator, int length)
    {
        if (length != 0)
        {
            // One extra byte for the terminator, computed as long so a length of Integer.MAX_VALUE
            // does not overflow; zeroing makes the buffer read as empty until set writes it.
            final long size = length + 1L;
            pointer = allocator.allocate(size);
            if (pointer == 0) throw new RuntimeException("Could not allocate string memory");
            IMemory.INSTANCE.memset(pointer, size, (byte) 0);
        }

        this.allocator = allocator;
        this.length = length;
        this.isWritable = true;
    }

    // Wrapped memory belongs to its owner, so closing only lets go of it.
    @Override
    public void close()
    {
        // removeShutdownHook throws while shutdown is in progress, so removal is skipped when
        // close runs from the hook itself.
        if (shutdownHook != null && Thread.currentThread() != shutdownHook)
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
        shutdownHook = null;
        // A second close finds pointer 0 and does nothing.
        if (pointer != 0)
        {
            if (allocator != null) allocator.free(pointer);
            pointer = 0;
            length = 0;
        }
    }

    @Override
    public int length()
    {
        return length;
    }

    @Override
    public char charAt(int index)
    {
        // Returns one raw byte widened to 0..255, so non-ASCII text yields its UTF-8 bytes rather
        // than decoded chars.
        if (index < 0 || index > length - 1) throw new IndexOutOfBoundsException();
        if (pointer == 0) return ' ';
        return (char) (IMemory.INSTANCE.getByte(pointer + index) & 0xFF);
    }

    @Override
    @NotNull
    public CharSequence subSequence(int start, int end)
    {
        final var d = end - start;
        // Indices count bytes; the slice is decoded as UTF-8 into a plain String, so a cut through
        // a multi-byte character produces replacement characters.
        if (start < 0 || end > length || d < 0) throw new IndexOutOfBoundsException();
        final var bytes = new byte[d];
        IMemory.INSTANCE.copyToByteArray(pointer + start, bytes, 0, d);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public int compareTo(@NotNull CharSequence s)
    {
        // Ordering is String.compareTo on the decoded texts.
        return toString().compareTo(s.toString());
    }

    @Override
    public int hashCode()
    {
        // Equals String.hashCode of the same text, consistent with equals.
        return toString().hashCode();
    }

    @Override
    public boolean equals(@Nullable Object o)
    {
        if (!(o instanceof CharSequence)) return false;
        return ((CharSequence) o).toString().equals(toString());
    }

    @Override
    @NotNull
    public String toString()
    {
        if (length == 0 || pointer == 0) return "";

        final var memory = IMemory.INSTANCE;
        // Reads up to the terminator instead of trusting length, so a wrapped buffer changed
        // natively shows its current text.
        final var actualLength = memory.strlen(pointer);
        final var bytes = new byte[actualLength];

        memory.copyToByteArray(pointer, bytes, 0, actualLength);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * The buffer address; 0 after close, or for a zero-length string that set has not yet filled.
     */
    public long getData()
    {
        return pointer;
    }

    @NotNull
    public UnsafeString set(@Nullable CharSequence s)
    {
        if (s == null) return this;
        return set(s.toString());
    }

    @NotNull
    public UnsafeString set(@Nullable String s)
    {
        if (s == null) return this;
        // Wrapped pointers reject writes; a null argument has already returned before this check.
        if (!isWritable) throw new IllegalStateException("String is not writable");

        final var memory = IMemory.INSTANCE;
        final var bytes = s.getBytes(StandardCharsets.UTF_8);
        // Length in encoded bytes, not chars
        final var newLength = bytes.length;

        // A zero-length string has no buffer yet, so the first set allocates exactly the encoded
        // bytes plus the terminator.
        if (pointer == 0)
        {
            pointer = allocator.allocate(newLength + 1L);
            memory.copyFromByteArray(bytes, 0, newLength, pointer);
            memory.setByte(pointer + newLength, (byte) 0);
            length = newLength;
            return this;
        }

        // A value longer than the current one grows the buffer. After setting "abcdef" and then
        // "ab", length is 2 and toString returns "ab".
        if (newLength > length)
        {
            // pointer takes whatever address reAllocate returns, since the buffer may move.
            pointer = allocator.reAllocate(pointer, newLength + 1L);
        }
        length = newLength;

        memory.copyFromByteArray(bytes, 0, newLength, pointer);
        // toString stops at this terminator, so after a shrink the old bytes beyond it are never
        // read.
        memory.setByte(pointer + newLength, (byte) 0);
        return this;
    }
}
