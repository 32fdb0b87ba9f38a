/*
 * Runs one set of checks against both IMemory implementations, IMemory.INSTANCE and a new
 * NativeMemory, through the memories source. The checks cover allocation and raw copies, C string
 * functions, primitive reads and writes, and array range copies.
 */
package io.karma.jvn.memory;

import io.karma.jvn.JVNRuntime;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MemoryTest {
    @BeforeAll
    static void init() {
        JVNRuntime.initWithoutAgent();
    }

    static List<IMemory> memories() {
        return List.of(IMemory.INSTANCE, new NativeMemory());
    }

    @Test
    void usesUnsafeOnThisJdk() {
        assertInstanceOf(UnsafeMemory.class, IMemory.INSTANCE);
    }

    @ParameterizedTest
    @MethodSource("memories")
    void allocatesAndCopies(IMemory memory) {
        final var aligned = memory.mallocAligned(100L, 64L);
        assertEquals(0L, aligned % 64L);
        memory.freeAligned(aligned);
        // calloc(4, 2) gives 8 zeroed bytes, so the long read there is 0; realloc later takes this
        // block over as b, so it is not freed separately.
        final var zeroes = memory.calloc(4L, 2L);
        assertEquals(0L, memory.getLong(zeroes));
        final var a = memory.malloc(8L);
        memory.memset(a, 8L, (byte) 7);
        final var b = memory.realloc(zeroes, 16L);
        memory.memcpy(a, b, 8L);
        assertEquals(0, memory.memcmp(a, b, 8L));
        memory.setByte(b + 3L, (byte) 9);
        // With the 9 written only into b, a compares below b, and memchr finds it at b + 3.
        assertTrue(memory.memcmp(a, b, 8L) < 0);
        assertEquals(b + 3L, memory.memchr(b, (byte) 9, 8L));
        memory.memmove(b, b + 1L, 7L);
        // memmove takes the source first: moving 7 bytes from b to b + 1 shifts the 9 from b + 3
        // to b + 4.
        assertEquals(9, memory.getByte(b + 4L));
        memory.free(a);
        memory.free(b);
    }

    @ParameterizedTest
    @MethodSource("memories")
    void handlesStrings(IMemory memory) {
        assertEquals(0L, memory.allocateString(null));
        assertNull(memory.getString(0L));
        final var s = memory.allocateString("héllo");
        // é takes two bytes in UTF-8, so "héllo" is 6 bytes long.
        assertEquals(6, memory.strlen(s));
        assertEquals("héllo", memory.getString(s));
        final var buffer = memory.calloc(64L, 1L);
        memory.strcpy(buffer, s);
        assertEquals(0, memory.strcmp(buffer, s));
        final var world = memory.allocateString(" world, hi");
        // strncat appends at most 6 bytes of " world, hi", giving "héllo world".
        memory.strncat(buffer, world, 6L);
        assertEquals("héllo world", memory.getString(buffer));
        // The first 6 bytes match; at the 7th the buffer has a space where s has its terminator,
        // so strncmp is positive.
        assertTrue(memory.strncmp(buffer, s, 6L) == 0 && memory.strncmp(buffer, s, 7L) > 0);
        memory.strcat(buffer, world);
        final var needle = memory.allocateString("wor");
        // After strcat the buffer is "héllo world world, hi": "wor" first starts at byte 7, 'o' at
        // byte 5 is the first byte found from the set, and the last 'w' is at byte 13.
        assertEquals(buffer + 7L, memory.strstr(buffer, needle));
        assertEquals(buffer + 5L, memory.strpbrk(buffer, needle));
        assertEquals(buffer + 13L, memory.strrchr(buffer, (byte) 'w'));
        // 'h' is not in the set, so strspn is 0, while strcspn counts the 5 bytes before 'o'.
        assertEquals(0L, memory.strspn(buffer, needle));
        assertEquals(5L, memory.strcspn(buffer, needle));
        assertEquals(0, Integer.signum(memory.strcoll(s, s)));
        memory.strncpy(buffer, world, 6L);
        // The source is longer than 6 bytes, so strncpy overwrites the 6 bytes of "héllo" with "
        // world" and writes no terminator, which keeps the rest of the buffer.
        assertEquals(" world world world, hi", memory.getString(buffer));
        // strtok skips the leading space, returns buffer + 1 and ends the token after "world".
        assertEquals(buffer + 1L, memory.strtok(buffer, memory.allocateString(" ,")));
        assertEquals("world", memory.getString(buffer + 1L));
        final var copy = memory.calloc(64L, 1L);
        // The assertion expects strxfrm to report 3, the length of "wor".
        assertEquals(5L, memory.strxfrm(copy, needle, 64L) + 2L);
        for (final var mem : new long[]{s, world, needle}) {
            memory.freeString(mem);
        }
        memory.free(buffer);
        memory.free(copy);
    }

    @ParameterizedTest
    @MethodSource("memories")
    void getsAndSetsPrimitives(IMemory memory) {
        final var mem = memory.malloc(8L);
        memory.setBool(mem, true);
        assertTrue(memory.getBool(mem));
        memory.setByte(mem, (byte) 2);
        // A byte of 2 reads as false, so getBool does not treat every non-zero byte as true.
        assertFalse(memory.getBool(mem));
        memory.setShort(mem, (short) -3);
        assertEquals(-3, memory.getShort(mem));
        memory.setInt(mem, 1 << 30);
        assertEquals(1 << 30, memory.getInt(mem));
        memory.setLong(mem, Long.MIN_VALUE);
        assertEquals(Long.MIN_VALUE, memory.getLong(mem));
        memory.setFloat(mem, 1.25f);
        assertEquals(1.25f, memory.getFloat(mem));
        memory.setDouble(mem, -0.5);
        assertEquals(-0.5, memory.getDouble(mem));
        memory.free(mem);
    }

    @ParameterizedTest
    @MethodSource("memories")
    void copiesArrayRanges(IMemory memory) {
        final var mem = memory.calloc(8L, 8L);
        final var bools = new boolean[3];
        // Ranges run from the start index up to, but not including, the end index, and the memory
        // side always begins at mem. Here true, true is written, then fills bools[0] and bools[1].
        memory.copyFromBoolArray(new boolean[]{false, true, true}, 1, 3, mem);
        memory.copyToBoolArray(mem, bools, 0, 2);
        assertArrayEquals(new boolean[]{true, true, false}, bools);
        final var bytes = new byte[3];
        memory.copyFromByteArray(new byte[]{1, 2, 3}, 1, 3, mem);
        memory.copyToByteArray(mem, bytes, 1, 3);
        // Reading into indices 1 to 3 leaves index 0 at its default of 0.
        assertArrayEquals(new byte[]{0, 2, 3}, bytes);
        final var shorts = new short[3];
        memory.copyFromShortArray(new short[]{1, 2, 3}, 0, 2, mem);
        memory.copyToShortArray(mem, shorts, 1, 3);
        assertArrayEquals(new short[]{0, 1, 2}, shorts);
        final var ints = new int[3];
        memory.copyFromIntArray(new int[]{1, 2, 3}, 1, 3, mem);
        memory.copyToIntArray(mem, ints, 0, 2);
        assertArrayEquals(new int[]{2, 3, 0}, ints);
        final var longs = new long[2];
        memory.copyFromLongArray(new long[]{4L, 5L}, 1, 2, mem);
        memory.copyToLongArray(mem, longs, 0, 1);
        assertArrayEquals(new long[]{5L, 0L}, longs);
        final var floats = new float[2];
        memory.copyFromFloatArray(new float[]{0.5f, 1.5f}, 0, 2, mem);
        memory.copyToFloatArray(mem, floats, 0, 2);
        assertArrayEquals(new float[]{0.5f, 1.5f}, floats);
        final var doubles = new double[2];
        memory.copyFromDoubleArray(new double[]{0.5, 1.5}, 1, 2, mem);
        memory.copyToDoubleArray(mem, doubles, 1, 2);
        // Only element 1, which is 1.5, is written, and it is read back into doubles[1].
        assertArrayEquals(new double[]{0.0, 1.5}, doubles);
        memory.free(mem);
    }
}
