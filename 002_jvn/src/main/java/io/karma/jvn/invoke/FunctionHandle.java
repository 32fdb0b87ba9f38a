/*
 * Wraps one native call handle built from a function address and a type signature, choosing the
 * variadic allocator when numVParams is positive. Every call method forwards the same handle and
 * an argument-block address to the matching FFI call. The handle is released by a JVM shutdown
 * hook rather than by the caller.
 */
package io.karma.jvn.invoke;

import io.karma.jvn.SemiPublic;

@SuppressWarnings("unused")
public final class FunctionHandle {
    @SemiPublic
    private final long handle;

    FunctionHandle(final long ptr, final int numVParams, final int retType, final int... paramTypes) {
        // A zero address leaves the handle at 0 and registers no shutdown hook.
        if (ptr == 0L) {
            this.handle = 0L;
            return;
        }
        this.handle =
                numVParams > 0 ? FFI.nallocVHandle(ptr, numVParams, retType, paramTypes)
                        : FFI.nallocHandle(ptr, retType, paramTypes);
        if (this.handle == 0L) {
            throw new RuntimeException("Could not allocate FFI handle");
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> FFI.nfreeHandle(handle)));
    }

    public void callVoid(final long params) {
        FFI.ncallVoid(handle, params);
    }

    public boolean callBool(final long params) {
        // Only a returned byte of exactly 1 counts as true; 2 or -1 give false.
        return FFI.ncallByte(handle, params) == 0x01;
    }

    public byte callByte(final long params) {
        return FFI.ncallByte(handle, params);
    }

    public short callShort(final long params) {
        return FFI.ncallShort(handle, params);
    }

    public int callInt(final long params) {
        return FFI.ncallInt(handle, params);
    }

    public long callLong(final long params) {
        return FFI.ncallLong(handle, params);
    }

    public float callFloat(final long params) {
        return FFI.ncallFloat(handle, params);
    }

    public double callDouble(final long params) {
        return FFI.ncallDouble(handle, params);
    }
}
