/*
 * Wraps a native call handle that FFI reported as non-intrinsic and sends every typed call to the
 * plain FFI call entry points with the stored handle. NativeLibrary.findFunction creates it and
 * registers the shutdown hook that frees the handle, so this class never frees it.
 */
package io.karma.jvn.invoke;

public final class FunctionHandle implements IFunctionHandle {
    /**
     * Value returned by an FFI allocator; asPointer hands back this handle, not the resolved
     * symbol address.
     */
    private final long handle;

    FunctionHandle(final long handle) {
        this.handle = handle;
    }

    @Override
    public long asPointer() {
        return handle;
    }

    @Override
    public void callVoid(final long params) {
        FFI.ncallVoid(handle, params);
    }

    /**
     * True only for a byte of exactly 1; a result of 2 or -1 yields false.
     */
    @Override
    public boolean callBool(final long params) {
        return FFI.ncallByte(handle, params) == 1;
    }

    @Override
    public byte callByte(final long params) {
        return FFI.ncallByte(handle, params);
    }

    @Override
    public short callShort(final long params) {
        return FFI.ncallShort(handle, params);
    }

    @Override
    public int callInt(final long params) {
        return FFI.ncallInt(handle, params);
    }

    @Override
    public long callLong(final long params) {
        return FFI.ncallLong(handle, params);
    }

    @Override
    public float callFloat(final long params) {
        return FFI.ncallFloat(handle, params);
    }

    @Override
    public double callDouble(final long params) {
        return FFI.ncallDouble(handle, params);
    }

    @Override
    public long callPtr(final long params) {
        return FFI.ncallPtr(handle, params);
    }

    /**
     * Fixed false, matching the non-intrinsic call family used above.
     */
    @Override
    public boolean isIntrinsic() {
        return false;
    }
}
