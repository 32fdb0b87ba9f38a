/*
 * Implements IMemory entirely with private static native methods. Each public method passes its
 * arguments unchanged and in the same order to its native counterpart and returns its result,
 * adding no checks. It is the fallback IMemory.INSTANCE and the base of UnsafeMemory. UnsafeMemory
 * replaces allocation, memcpy, memset and the primitive getters and setters with Unsafe calls, but
 * inherits everything else here: memmove, memcmp, memchr, the string routines and the array
 * copies.
 */
package io.karma.jvn.memory;

import org.jetbrains.annotations.Nullable;

/**
 * Package-private and non-final so UnsafeMemory can extend it; code outside the package reaches it
 * only through IMemory.INSTANCE.
 */
class NativeMemory implements IMemory {
    /**
     * The natives are private, so a subclass override cannot call them directly; the inherited
     * public wrappers remain the only path to them.
     */
    private static native long nmalloc(final long size);

    /**
     * nmallocAligned and nfreeAligned form a pair; UnsafeMemory overrides both wrappers together,
     * so one instance never mixes the two schemes.
     */
    private static native long nmallocAligned(final long size, final long alignment);

    private static native long ncalloc(final long num, final long size);

    /**
     * HEAP string allocation uses malloc, realloc and free from the same instance, so these three
     * must agree; UnsafeMemory overrides all three together.
     */
    private static native long nrealloc(final long mem, final long size);

    private static native void nfree(final long mem);

    private static native void nfreeAligned(final long mem);

    /**
     * Source address first, destination second, carried through to the native call.
     */
    private static native void nmemcpy(final long srcMem, final long dstMem, final long size);

    /**
     * Byte count precedes the fill value.
     */
    private static native void nmemset(final long mem, final long size, final byte value);

    /**
     * Returns a long, unlike nmemcpy, and the wrapper passes it back to the caller.
     */
    private static native long nmemmove(final long srcMem, final long dstMem, final long size);

    private static native int nmemcmp(final long mem1, final long mem2, final long size);

    private static native long nmemchr(final long mem, final byte value, final long num);

    /**
     * Takes the Java String itself and returns the address of a native copy; the wrapper forwards
     * null as well, since the parameter is nullable.
     */
    private static native long nallocateString(final String s);

    private static native void nfreeString(final long mem);

    /**
     * Builds a Java String from native memory; the wrapper's contract allows a null result.
     */
    private static native String ngetString(final long mem);

    /**
     * Returns an int length; IStringAllocator.stack adds 1 to it as a long to count the
     * terminator.
     */
    private static native int nstrlen(final long mem);

    private static native long nstrcat(final long mem1, final long mem2);

    /**
     * strcmp and strcoll return int, while strncmp returns long.
     */
    private static native int nstrcmp(final long mem1, final long mem2);

    private static native int nstrcoll(final long mem1, final long mem2);

    private static native long nstrcpy(final long mem1, final long mem2);

    private static native long nstrcspn(final long mem1, final long mem2);

    private static native long nstrncat(final long mem1, final long mem2, final long num);

    private static native long nstrncmp(final long mem1, final long mem2, final long num);

    private static native long nstrncpy(final long mem1, final long mem2, final long num);

    private static native long nstrpbrk(final long mem1, final long mem2);

    private static native long nstrrchr(final long mem, final byte value);

    private static native long nstrspn(final long mem1, final long mem2);

    private static native long nstrstr(final long mem1, final long mem2);

    private static native long nstrtok(final long mem, final long delMem);

    private static native long nstrxfrm(final long mem1, final long mem2, final long num);

    /**
     * Reached only when this class is the instance; UnsafeMemory instead reads the byte and
     * compares it to 1.
     */
    private static native boolean ngetBool(final long mem);

    private static native byte ngetByte(final long mem);

    private static native short ngetShort(final long mem);

    private static native int ngetInt(final long mem);

    private static native long ngetLong(final long mem);

    private static native float ngetFloat(final long mem);

    private static native double ngetDouble(final long mem);

    private static native void nsetBool(final long mem, final boolean value);

    private static native void nsetByte(final long mem, final byte value);

    private static native void nsetShort(final long mem, final short value);

    private static native void nsetInt(final long mem, final int value);

    private static native void nsetLong(final long mem, final long value);

    private static native void nsetFloat(final long mem, final float value);

    private static native void nsetDouble(final long mem, final double value);

    /**
     * Array copy natives take the Java array itself plus the start and end indices; the wrappers
     * check neither index against the array.
     */
    private static native void ncopyFromBoolArray(final boolean[] array, final int start, final int end, final long mem);

    private static native void ncopyFromByteArray(final byte[] array, final int start, final int end, final long mem);

    private static native void ncopyFromShortArray(final short[] array, final int start, final int end, final long mem);

    private static native void ncopyFromIntArray(final int[] array, final int start, final int end, final long mem);

    private static native void ncopyFromLongArray(final long[] array, final int start, final int end, final long mem);

    private static native void ncopyFromFloatArray(
            final float[] array, final int start, final int end, final long mem);

    private static native void ncopyFromDoubleArray(
            final double[] array, final int start, final int end, final long mem);

    /**
     * Mirror of the copyFrom set: native memory is the source and the array slice the destination.
     */
    private static native void ncopyToBoolArray(final long mem, final boolean[] array, final int start, final int end);

    private static native void ncopyToByteArray(final long mem, final byte[] array, final int start, final int end);

    private static native void ncopyToShortArray(final long mem, final short[] array, final int start, final int end);

    private static native void ncopyToIntArray(final long mem, final int[] array, final int start, final int end);

    private static native void ncopyToLongArray(final long mem, final long[] array, final int start, final int end);

    private static native void ncopyToFloatArray(final long mem, final float[] array, final int start, final int end);

    private static native void ncopyToDoubleArray(final long mem, final double[] array, final int start, final int end);

    /**
     * Whatever nmalloc returns, including 0, reaches the caller unchanged.
     */
    @Override
    public long malloc(final long size) {
        return nmalloc(size);
    }

    @Override
    public long mallocAligned(final long size, final long alignment) {
        // alignment is forwarded as given; unlike UnsafeMemory, no mask arithmetic happens on the
        // Java side.
        return nmallocAligned(size, alignment);
    }

    @Override
    public long calloc(final long num, final long size) {
        // Zeroing is left to ncalloc; UnsafeMemory does it with setMemory.
        return ncalloc(num, size);
    }

    @Override
    public long realloc(final long mem, final long size) {
        // Callers such as IStringAllocator.HEAP use the returned address in place of mem.
        return nrealloc(mem, size);
    }

    @Override
    public void free(final long mem) {
        // Releases a block from malloc, calloc or realloc of this same class; aligned blocks go
        // through freeAligned and strings through freeString.
        nfree(mem);
    }

    @Override
    public void freeAligned(final long mem) {
        // Only for addresses from this class's mallocAligned.
        nfreeAligned(mem);
    }

    @Override
    public void memcpy(final long srcMem, final long dstMem, final long size) {
        // Argument order stays srcMem, dstMem; swapping them at a call site would overwrite the
        // source.
        nmemcpy(srcMem, dstMem, size);
    }

    @Override
    public void memset(final long mem, final long size, final byte value) {
        // A call like memset(p, 16, (byte) 0) clears 16 bytes at p.
        nmemset(mem, size, value);
    }

    @Override
    public long memmove(final long srcMem, final long dstMem, final long size) {
        return nmemmove(srcMem, dstMem, size);
    }

    /**
     * memcmp gives an int result and memchr a long; both are inherited by UnsafeMemory.
     */
    @Override
    public int memcmp(final long mem1, final long mem2, final long size) {
        return nmemcmp(mem1, mem2, size);
    }

    @Override
    public long memchr(final long mem, final byte value, final long num) {
        return nmemchr(mem, value, num);
    }

    @Override
    public long allocateString(final @Nullable String s) {
        // Not overridden by UnsafeMemory, so string allocation is native in both implementations.
        return nallocateString(s);
    }

    @Override
    public void freeString(final long mem) {
        // Pairs with allocateString; other blocks go to free or freeAligned.
        nfreeString(mem);
    }

    @Override
    public @Nullable String getString(final long mem) {
        return ngetString(mem);
    }

    @Override
    public int strlen(final long mem) {
        // Inherited by UnsafeMemory, so string length always comes from native code even when
        // Unsafe serves the rest.
        return nstrlen(mem);
    }

    @Override
    public long strcat(final long mem1, final long mem2) {
        return nstrcat(mem1, mem2);
    }

    @Override
    public int strcmp(final long mem1, final long mem2) {
        return nstrcmp(mem1, mem2);
    }

    @Override
    public int strcoll(final long mem1, final long mem2) {
        return nstrcoll(mem1, mem2);
    }

    @Override
    public long strcpy(final long mem1, final long mem2) {
        return nstrcpy(mem1, mem2);
    }

    @Override
    public long strcspn(final long mem1, final long mem2) {
        return nstrcspn(mem1, mem2);
    }

    @Override
    public long strncat(final long mem1, final long mem2, final long num) {
        // The count-limited variants take the count last, after both addresses.
        return nstrncat(mem1, mem2, num);
    }

    @Override
    public long strncmp(final long mem1, final long mem2, final long num) {
        return nstrncmp(mem1, mem2, num);
    }

    @Override
    public long strncpy(final long mem1, final long mem2, final long num) {
        return nstrncpy(mem1, mem2, num);
    }

    @Override
    public long strpbrk(final long mem1, final long mem2) {
        return nstrpbrk(mem1, mem2);
    }

    @Override
    public long strrchr(final long mem, final byte value) {
        return nstrrchr(mem, value);
    }

    @Override
    public long strspn(final long mem1, final long mem2) {
        return nstrspn(mem1, mem2);
    }

    @Override
    public long strstr(final long mem1, final long mem2) {
        return nstrstr(mem1, mem2);
    }

    @Override
    public long strtok(final long mem, final long delMem) {
        // Inherited unchanged by UnsafeMemory, like every string routine here.
        return nstrtok(mem, delMem);
    }

    @Override
    public long strxfrm(final long mem1, final long mem2, final long num) {
        return nstrxfrm(mem1, mem2, num);
    }

    @Override
    public boolean getBool(final long mem) {
        // Overridden in UnsafeMemory, as are all the getters and setters below.
        return ngetBool(mem);
    }

    @Override
    public byte getByte(final long mem) {
        return ngetByte(mem);
    }

    @Override
    public short getShort(final long mem) {
        return ngetShort(mem);
    }

    @Override
    public int getInt(final long mem) {
        return ngetInt(mem);
    }

    @Override
    public long getLong(final long mem) {
        return ngetLong(mem);
    }

    @Override
    public float getFloat(final long mem) {
        return ngetFloat(mem);
    }

    @Override
    public double getDouble(final long mem) {
        return ngetDouble(mem);
    }

    @Override
    public void setBool(final long mem, final boolean value) {
        // Forwards the boolean itself; the byte stored for it is decided in native code, whereas
        // UnsafeMemory writes 1 or 0.
        nsetBool(mem, value);
    }

    @Override
    public void setByte(final long mem, final byte value) {
        nsetByte(mem, value);
    }

    @Override
    public void setShort(final long mem, final short value) {
        nsetShort(mem, value);
    }

    @Override
    public void setInt(final long mem, final int value) {
        nsetInt(mem, value);
    }

    @Override
    public void setLong(final long mem, final long value) {
        nsetLong(mem, value);
    }

    @Override
    public void setFloat(final long mem, final float value) {
        nsetFloat(mem, value);
    }

    @Override
    public void setDouble(final long mem, final double value) {
        nsetDouble(mem, value);
    }

    @Override
    public void copyFromBoolArray(final boolean[] array, final int start, final int end, final long mem) {
        // Array copies are inherited by UnsafeMemory, so these wrappers serve both
        // implementations.
        ncopyFromBoolArray(array, start, end, mem);
    }

    @Override
    public void copyFromByteArray(final byte[] array, final int start, final int end, final long mem) {
        ncopyFromByteArray(array, start, end, mem);
    }

    @Override
    public void copyFromShortArray(final short[] array, final int start, final int end, final long mem) {
        ncopyFromShortArray(array, start, end, mem);
    }

    @Override
    public void copyFromIntArray(final int[] array, final int start, final int end, final long mem) {
        ncopyFromIntArray(array, start, end, mem);
    }

    @Override
    public void copyFromLongArray(final long[] array, final int start, final int end, final long mem) {
        ncopyFromLongArray(array, start, end, mem);
    }

    @Override
    public void copyFromFloatArray(final float[] array, final int start, final int end, final long mem) {
        ncopyFromFloatArray(array, start, end, mem);
    }

    @Override
    public void copyFromDoubleArray(final double[] array, final int start, final int end, final long mem) {
        ncopyFromDoubleArray(array, start, end, mem);
    }

    @Override
    public void copyToBoolArray(final long mem, final boolean[] array, final int start, final int end) {
        // start and end pass through unchanged; nothing here compares them with the array length.
        ncopyToBoolArray(mem, array, start, end);
    }

    @Override
    public void copyToByteArray(final long mem, final byte[] array, final int start, final int end) {
        ncopyToByteArray(mem, array, start, end);
    }

    @Override
    public void copyToShortArray(final long mem, final short[] array, final int start, final int end) {
        ncopyToShortArray(mem, array, start, end);
    }

    @Override
    public void copyToIntArray(final long mem, final int[] array, final int start, final int end) {
        ncopyToIntArray(mem, array, start, end);
    }

    @Override
    public void copyToLongArray(final long mem, final long[] array, final int start, final int end) {
        ncopyToLongArray(mem, array, start, end);
    }

    @Override
    public void copyToFloatArray(final long mem, final float[] array, final int start, final int end) {
        ncopyToFloatArray(mem, array, start, end);
    }

    @Override
    public void copyToDoubleArray(final long mem, final double[] array, final int start, final int end) {
        ncopyToDoubleArray(mem, array, start, end);
    }
}
