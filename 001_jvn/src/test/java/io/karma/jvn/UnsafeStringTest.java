/*
 * Exercises UnsafeString after initWithoutAgent, over heap memory, a virtual stack frame and
 * wrapped native memory. It covers its CharSequence and comparison methods, resizing on set,
 * read-only wrapping, and collection of a closed instance.
 */
package io.karma.jvn;

import io.karma.jvn.memory.IMemory;
import io.karma.jvn.memory.IStringAllocator;
import io.karma.jvn.memory.VirtualStack;

import java.lang.ref.WeakReference;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UnsafeStringTest {
    @BeforeAll
    static void init() {
        JVNRuntime.initWithoutAgent();
    }

    @Test
    void worksOverHeapMemory() {
        final var s = new UnsafeString("hello");
        assertEquals(5, s.length());
        assertEquals('e', s.charAt(1));
        assertThrows(IndexOutOfBoundsException.class, () -> s.charAt(5));
        assertEquals("ell", s.subSequence(1, 4).toString());
        // An empty range gives an empty sequence; an end past the length throws.
        assertEquals("", s.subSequence(2, 2).toString());
        assertThrows(IndexOutOfBoundsException.class, () -> s.subSequence(4, 6));
        assertEquals(s, "hello");
        assertTrue(s.compareTo("hellp") < 0);
        // Setting a longer value grows the storage; a shorter one after it reads back alone, with
        // length 2.
        s.set("hello, world");
        assertEquals("hello, world", s.toString());
        assertEquals(12, s.length());
        s.set("hi");
        assertEquals("hi", s.toString());
        assertEquals(2, s.length());
        s.close();
        // After close the string reads as empty with length 0.
        assertEquals("", s.toString());
        assertEquals(0, s.length());
    }

    @Test
    void growsToTheEncodedLength() {
        final var s = new UnsafeString("é");
        // Length counts encoded bytes: é takes two, so one character gives 2.
        assertEquals(2, s.length());
        assertEquals("é", s.toString());
        s.close();
    }

    @Test
    void worksOverAVirtualStackFrame() {
        try (final var stack = VirtualStack.getInstance().push()) {
            // Starts at capacity 4 from a stack frame's allocator; setting eight characters must
            // still read back whole.
            final var s = new UnsafeString(IStringAllocator.stack(stack), 4);
            s.set("abcd");
            assertEquals("bc", s.subSequence(1, 3).toString());
            s.set("abcdefgh");
            assertEquals("abcdefgh", s.toString());
            s.close();
        }
    }

    @Test
    void wrappedMemoryIsReadOnly() {
        final var mem = IMemory.INSTANCE.allocateString("native");
        final var s = new UnsafeString(mem);
        assertEquals("native", s.toString());
        // A string wrapping memory it did not allocate rejects set.
        assertThrows(IllegalStateException.class, () -> s.set("other"));
        s.close();
        // close leaves wrapped memory untouched, and its owner still frees it.
        assertEquals("native", IMemory.INSTANCE.getString(mem));
        IMemory.INSTANCE.freeString(mem);
    }

    @Test
    void aClosedStringCanBeCollected() {
        var s = new UnsafeString("temporary");
        final var reference = new WeakReference<>(s);
        s.close();
        s = null;
        // System.gc is only a request, so it is retried up to ten times until the weak reference
        // clears.
        for (var i = 0; i < 10 && reference.get() != null; i++) {
            System.gc();
        }
        assertNull(reference.get());
    }
}
