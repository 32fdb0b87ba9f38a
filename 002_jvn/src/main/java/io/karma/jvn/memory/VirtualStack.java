package io.karma.jvn.memory;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.LongConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A per-thread stack allocator over one block of memory from {@link IMemory#INSTANCE}. Each push
 * opens a frame, and close frees everything allocated since the matching push.
 */
public final class VirtualStack implements AutoCloseable {
    /**
     * Bytes per thread.
     */
    public static final long SIZE = 1024L * 1024L;
    /**
     * Every block starts on a multiple of this, so any primitive can be stored in it.
     */
    private static final long ALIGNMENT = 16L;
    private static final ThreadLocal<VirtualStack> instance = ThreadLocal.withInitial(VirtualStack::new);
    private final long memory;
    private long offset;
    private long[] frames = new long[16];
    private int numFrames;

    private VirtualStack() {
        memory = IMemory.INSTANCE.malloc(SIZE);
    }

    @NotNull
    public static VirtualStack getInstance() {
        return instance.get();
    }

    @NotNull
    public VirtualStack push() {
        if (numFrames == frames.length) {
            frames = Arrays.copyOf(frames, numFrames * 2);
        }
        frames[numFrames++] = offset;
        return this;
    }

    /**
     * Frees everything allocated since the matching push.
     */
    @Override
    public void close() {
        if (numFrames > 0) {
            offset = frames[--numFrames];
        }
    }

    /**
     * @return the address of size bytes, or 0 when the stack is full
     */
    public long alloc(final long size) {
        final long alignedSize = (size + ALIGNMENT - 1L) & -ALIGNMENT;
        if (offset + alignedSize > SIZE) {
            return 0L;
        }
        final long address = memory + offset;
        offset += alignedSize;
        return address;
    }

    /**
     * Stores the string NUL-terminated in UTF-8. A null string gives 0.
     */
    public long allocString(final @Nullable String s) {
        if (s == null) {
            return 0L;
        }
        final byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        final long address = alloc(bytes.length + 1L);
        if (address != 0L) {
            IMemory.INSTANCE.copyFromByteArray(bytes, 0, bytes.length, address);
            IMemory.INSTANCE.setByte(address + bytes.length, (byte) 0);
        }
        return address;
    }

    public long allocBool(final boolean value) {
        return store(alloc(1L), address -> IMemory.INSTANCE.setBool(address, value));
    }

    public long allocByte(final byte value) {
        return store(alloc(1L), address -> IMemory.INSTANCE.setByte(address, value));
    }

    public long allocShort(final short value) {
        return store(alloc(2L), address -> IMemory.INSTANCE.setShort(address, value));
    }

    public long allocInt(final int value) {
        return store(alloc(4L), address -> IMemory.INSTANCE.setInt(address, value));
    }

    public long allocLong(final long value) {
        return store(alloc(8L), address -> IMemory.INSTANCE.setLong(address, value));
    }

    public long allocFloat(final float value) {
        return store(alloc(4L), address -> IMemory.INSTANCE.setFloat(address, value));
    }

    public long allocDouble(final double value) {
        return store(alloc(8L), address -> IMemory.INSTANCE.setDouble(address, value));
    }

    /**
     * Writes a value at the address unless it is 0.
     */
    private static long store(final long address, final @NotNull LongConsumer writer) {
        if (address != 0L) {
            writer.accept(address);
        }
        return address;
    }
}
