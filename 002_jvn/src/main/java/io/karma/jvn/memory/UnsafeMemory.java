/*
 * Backs IMemory with sun.misc.Unsafe for allocation, copying, filling and primitive reads and
 * writes, keeping NativeMemory's native code for everything it does not override. The constructor
 * obtains the Unsafe singleton by reflection, so a failure there lets IMemory fall back to plain
 * NativeMemory.
 */
package io.karma.jvn.memory;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

final class UnsafeMemory extends NativeMemory {
    private final Unsafe unsafe;

    UnsafeMemory() throws Exception {
        // Reads the private static field theUnsafe; get(null) works because the field is static,
        // and any reflection exception propagates out of the constructor.
        final Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        this.unsafe = (Unsafe) field.get(null);
    }

    @Override
    public long malloc(final long size) {
        return unsafe.allocateMemory(size);
    }

    @Override
    public long mallocAligned(final long size, final long alignment) {
        // The mask only works when alignment is a power of two. Example: mem 0x1003 with alignment
        // 16 gives mask 15 and ptr = (0x1003 + 15 + 8) & ~15 = 0x1010. The base address is stored
        // at 0x1008, and the size + 23 bytes allocated keep the block's end inside the allocation.
        final long alignMask = alignment - 1L;
        // We require extra memory to store pointer & still have alignment
        final long alignedSize = size + 8L + alignMask;
        // Allocate the memory
        final long mem = unsafe.allocateMemory(alignedSize);
        // Align the pointer
        final long ptr = (mem + alignMask + 8L) & ~alignMask;
        // Store the original pointer so we can find it later at free-time
        unsafe.putLong(ptr - 8L, mem);
        return ptr;
    }

    @Override
    public long calloc(final long num, final long size) {
        final long totalSize = size * num;
        // Unsafe does not zero new memory, so setMemory fills all num * size bytes with 0 to match
        // calloc.
        final long mem = unsafe.allocateMemory(totalSize);
        unsafe.setMemory(mem, totalSize, (byte) 0);
        return mem;
    }

    @Override
    public long realloc(final long mem, final long size) {
        return unsafe.reallocateMemory(mem, size);
    }

    @Override
    public void free(final long mem) {
        unsafe.freeMemory(mem);
    }

    @Override
    public void freeAligned(final long mem) {
        // Reads the base address stored 8 bytes before mem; only pointers from mallocAligned have
        // it there.
        unsafe.freeMemory(unsafe.getLong(mem - 8L));
    }

    @Override
    public void memcpy(final long srcMem, final long dstMem, final long size) {
        unsafe.copyMemory(srcMem, dstMem, size);
    }

    @Override
    public void memset(final long mem, final long size, final byte value) {
        unsafe.setMemory(mem, size, value);
    }

    @Override
    public boolean getBool(final long mem) {
        // Only a byte of 1 reads as true, matching setBool's 1 or 0; any other nonzero byte reads
        // false.
        return unsafe.getByte(mem) == 1;
    }

    @Override
    public byte getByte(final long mem) {
        return unsafe.getByte(mem);
    }

    @Override
    public short getShort(final long mem) {
        return unsafe.getShort(mem);
    }

    @Override
    public int getInt(final long mem) {
        return unsafe.getInt(mem);
    }

    @Override
    public long getLong(final long mem) {
        return unsafe.getLong(mem);
    }

    @Override
    public float getFloat(final long mem) {
        return unsafe.getFloat(mem);
    }

    @Override
    public double getDouble(final long mem) {
        return unsafe.getDouble(mem);
    }

    @Override
    public void setBool(final long mem, final boolean value) {
        unsafe.putByte(mem, (byte) (value ? 1 : 0));
    }

    @Override
    public void setByte(final long mem, final byte value) {
        unsafe.putByte(mem, value);
    }

    @Override
    public void setShort(final long mem, final short value) {
        unsafe.putShort(mem, value);
    }

    @Override
    public void setInt(final long mem, final int value) {
        unsafe.putInt(mem, value);
    }

    @Override
    public void setLong(final long mem, final long value) {
        unsafe.putLong(mem, value);
    }

    @Override
    public void setFloat(final long mem, final float value) {
        unsafe.putFloat(mem, value);
    }

    @Override
    public void setDouble(final long mem, final double value) {
        unsafe.putDouble(mem, value);
    }
}
