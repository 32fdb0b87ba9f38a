/*
 * Tests NativeLibrary lookups and FFI function handles against the system C and math libraries. It
 * covers calls through the intrinsic and non-intrinsic paths and the reporting of missing symbols
 * and libraries. Every call passes its arguments as a params block built on the thread's
 * VirtualStack, which is freed when its try block closes the frame.
 */
package io.karma.jvn.invoke;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.memory.IMemory;
import io.karma.jvn.memory.VirtualStack;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class NativeLibraryTest {
    private static NativeLibrary libc;

    @BeforeAll
    static void init() {
        JVNRuntime.initWithoutAgent();
        NativeLibrary.addModuleSources("c", "libc.so.6");
        NativeLibrary.addModuleSources("m", "libm.so.6");
        libc = NativeLibrary.getModule("c");
    }

    /**
     * A params block: one pointer per parameter, each to its value.
     */
    private static long params(VirtualStack stack, long... values) {
        // Each 8-byte slot holds the address of a value, not the value, so callers pass what
        // stack.allocInt and similar return. With two values the block takes 16 bytes, and the
        // second address sits at params + 8.
        final var params = stack.alloc(8L * values.length);
        for (var i = 0; i < values.length; i++) {
            IMemory.INSTANCE.setLong(params + 8L * i, values[i]);
        }
        return params;
    }

    @Test
    void callsThroughAnIntrinsicHandle() {
        assertNotEquals(0L, libc.findFunctionPtr("abs"));
        final var abs = libc.findFunction("abs", 0, FFI.TYPE_I32, FFI.TYPE_I32);
        assertTrue(abs.isIntrinsic());
        final var strchr = libc.findFunction("strchr", 0, FFI.TYPE_PTR, FFI.TYPE_PTR, FFI.TYPE_I32);
        try (final var stack = VirtualStack.getInstance().push()) {
            // The slot points at a stack int holding -7, and abs returns 7.
            assertEquals(7, abs.callInt(params(stack, stack.allocInt(-7))));
            final var s = stack.allocString("a=b");
            // For a pointer parameter the slot points at a stack long holding the string's
            // address; '=' is byte 1 of "a=b", so strchr returns s + 1.
            assertEquals(s + 1L, strchr.callPtr(params(stack, stack.allocLong(s), stack.allocInt('='))));
        }
    }

    @Test
    void keepsAHandleForEachSignature() {
        // The same name and return type with swapped parameter types must give two distinct handle
        // objects.
        assertNotSame(libc.findFunction("strchr", 0, FFI.TYPE_PTR, FFI.TYPE_I8, FFI.TYPE_PTR),
                libc.findFunction("strchr", 0, FFI.TYPE_PTR, FFI.TYPE_PTR, FFI.TYPE_I8));
    }

    @Test
    void callsThroughALibffiHandle() {
        final var cos = NativeLibrary.getModule("m").findFunction("cos", 0, FFI.TYPE_F64, FFI.TYPE_F64);
        assertFalse(cos.isIntrinsic());
        try (final var stack = VirtualStack.getInstance().push()) {
            assertEquals(1.0, cos.callDouble(params(stack, stack.allocDouble(0.0))));
        }
    }

    @Test
    void bothPathsGiveTheSameResult() {
        final var handle = FFI.nallocHandle(libc.findFunctionPtr("labs"), FFI.TYPE_I64, FFI.TYPE_I64);
        try (final var stack = VirtualStack.getInstance().push()) {
            final var params = params(stack, stack.allocLong(-5_000_000_000L));
            // The value lies outside int range, so both handle kinds must return the full 64-bit
            // result; they share one raw handle, which is freed only after both calls.
            assertEquals(5_000_000_000L, new FunctionHandle(handle).callLong(params));
            assertEquals(5_000_000_000L, new IntrinsicFunctionHandle(handle).callLong(params));
        }
        FFI.nfreeHandle(handle);
    }

    @Test
    void reportsMissingSymbolsAndLibraries() {
        assertEquals(0L, libc.findFunctionPtr("jvn_no_such_symbol"));
        assertNull(libc.findFunction("jvn_no_such_symbol", 0, FFI.TYPE_VOID));
        NativeLibrary.addModuleSources("missing", "libjvn-no-such-library.so");
        // A library that cannot load makes getModule throw, and its load error stays readable
        // afterwards through FFI.throwLastError, whose message names the file.
        assertThrows(NullPointerException.class, () -> NativeLibrary.getModule("missing"));
        final var error = assertThrows(RuntimeException.class, FFI::throwLastError);
        assertTrue(error.getMessage().contains("libjvn-no-such-library.so"), error.getMessage());
    }
}
