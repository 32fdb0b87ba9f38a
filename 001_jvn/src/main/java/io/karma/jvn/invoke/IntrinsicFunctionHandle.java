/*
 * Wraps a native call handle that FFI reported as intrinsic and sends every typed call to the
 * intrinsic FFI call entry points. NativeLibrary.findFunction creates it when nisIntrinsicHandle
 * returns true; freeing the handle is left to the shutdown hook registered there. callBool comes
 * from the interface default.
 */
package io.karma.jvn.invoke;

public final class IntrinsicFunctionHandle implements IFunctionHandle {
    /**
     * Value returned by an FFI allocator; asPointer returns this handle, not the symbol address.
     */
    private final long handle;

    IntrinsicFunctionHandle(final long handle) {
        this.handle = handle;
    }

    @Override
    public long asPointer() {
        return handle;
    }

    @Override
    public void callVoid(final long params) {
        FFI.ncallVoidIntrinsic(handle, params);
    }

    @Override
    public byte callByte(final long params) {
        return FFI.ncallByteIntrinsic(handle, params);
    }

    @Override
    public short callShort(final long params) {
        return FFI.ncallShortIntrinsic(handle, params);
    }

    @Override
    public int callInt(final long params) {
        return FFI.ncallIntIntrinsic(handle, params);
    }

    @Override
    public long callLong(final long params) {
        return FFI.ncallLongIntrinsic(handle, params);
    }

    @Override
    public float callFloat(final long params) {
        return FFI.ncallFloatIntrinsic(handle, params);
    }

    @Override
    public double callDouble(final long params) {
        return FFI.ncallDoubleIntrinsic(handle, params);
    }

    @Override
    public long callPtr(final long params) {
        return FFI.ncallPtrIntrinsic(handle, params);
    }

    /**
     * Fixed true, matching the intrinsic call family used above.
     */
    @Override
    public boolean isIntrinsic() {
        return true;
    }
}
