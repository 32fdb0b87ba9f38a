/*
 * Abstracts raw off-heap memory addressed by long values: allocation, C-style memory and string
 * routines, primitive reads and writes, and bulk copies between Java arrays and native memory. The
 * single INSTANCE is chosen once when the interface initializes, preferring the Unsafe-based
 * implementation and falling back to the all-native one.
 */
package io.karma.jvn.memory;

import io.karma.kommons.util.ExceptionUtils;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public interface IMemory {
    /**
     * If the UnsafeMemory attempt yields null, orElseGet creates a NativeMemory instead. Either
     * way all callers share this one object, so an allocation and its release go through the same
     * implementation.
     */
    IMemory INSTANCE = Optional.<IMemory>ofNullable(
            ExceptionUtils.tryGet(UnsafeMemory::new)).orElseGet(ExceptionUtils.safeWrap(NativeMemory::new));

    long malloc(final long size);

    /**
     * Blocks from mallocAligned are released with freeAligned, not free; UnsafeMemory's version
     * keeps the base address in the 8 bytes before the returned pointer.
     */
    long mallocAligned(final long size, final long alignment);

    long calloc(final long num, final long size);

    long realloc(final long mem, final long size);

    void free(final long mem);

    void freeAligned(final long mem);

    /**
     * Source comes before destination here and in memmove, the reverse of the C argument order.
     */
    void memcpy(final long srcMem, final long dstMem, final long size);

    /**
     * Size comes before the fill byte, again unlike C.
     */
    void memset(final long mem, final long size, final byte value);

    long memmove(final long srcMem, final long dstMem, final long size);

    int memcmp(final long mem1, final long mem2, final long size);

    long memchr(final long mem, final byte value, final long num);

    /**
     * Addresses from allocateString go back through freeString; both implementations route these
     * to native code.
     */
    long allocateString(final @Nullable String s);

    void freeString(final long mem);

    @Nullable
    String getString(final long mem);

    /**
     * IStringAllocator.stack uses strlen + 1 as the length of a string with its terminator.
     */
    int strlen(final long mem);

    long strcat(final long mem1, final long mem2);

    int strcmp(final long mem1, final long mem2);

    int strcoll(final long mem1, final long mem2);

    long strcpy(final long mem1, final long mem2);

    long strcspn(final long mem1, final long mem2);

    long strncat(final long mem1, final long mem2, final long num);

    long strncmp(final long mem1, final long mem2, final long num);

    long strncpy(final long mem1, final long mem2, final long num);

    long strpbrk(final long mem1, final long mem2);

    long strrchr(final long mem, final byte value);

    long strspn(final long mem1, final long mem2);

    long strstr(final long mem1, final long mem2);

    long strtok(final long mem, final long delMem);

    long strxfrm(final long mem1, final long mem2, final long num);

    /**
     * In UnsafeMemory only a stored byte of 1 reads as true, matching setBool writing 1 or 0.
     */
    boolean getBool(final long mem);

    byte getByte(final long mem);

    short getShort(final long mem);

    int getInt(final long mem);

    long getLong(final long mem);

    float getFloat(final long mem);

    double getDouble(final long mem);

    void setBool(final long mem, final boolean value);

    void setByte(final long mem, final byte value);

    void setShort(final long mem, final short value);

    void setInt(final long mem, final int value);

    void setLong(final long mem, final long value);

    void setFloat(final long mem, final float value);

    void setDouble(final long mem, final double value);

    /**
     * copyFrom methods move the array slice named by start and end to mem; copyTo methods move
     * data from mem into such a slice.
     */
    void copyFromBoolArray(final boolean[] array, final int start, final int end, final long mem);

    void copyFromByteArray(final byte[] array, final int start, final int end, final long mem);

    void copyFromShortArray(final short[] array, final int start, final int end, final long mem);

    void copyFromIntArray(final int[] array, final int start, final int end, final long mem);

    void copyFromLongArray(final long[] array, final int start, final int end, final long mem);

    void copyFromFloatArray(final float[] array, final int start, final int end, final long mem);

    void copyFromDoubleArray(final double[] array, final int start, final int end, final long mem);

    void copyToBoolArray(final long mem, final boolean[] array, final int start, final int end);

    void copyToByteArray(final long mem, final byte[] array, final int start, final int end);

    void copyToShortArray(final long mem, final short[] array, final int start, final int end);

    void copyToIntArray(final long mem, final int[] array, final int start, final int end);

    void copyToLongArray(final long mem, final long[] array, final int start, final int end);

    void copyToFloatArray(final long mem, final float[] array, final int start, final int end);

    void copyToDoubleArray(final long mem, final double[] array, final int start, final int end);
}
