/*
 * Declares the native entry points for building, classifying, calling and releasing native
 * function call handles, plus integer codes naming return and parameter types. A handle is
 * allocated from a raw function pointer and type codes, then nisIntrinsicHandle decides which of
 * the two call families is used with it, and nfreeHandle releases it. Each call entry point takes
 * the handle and a params value and returns the result as the matching Java primitive.
 */
package io.karma.jvn.invoke;

public final class FFI {
    /**
     * Codes passed as returnType and paramTypes to the allocators; NativeLibrary also writes them
     * into its cache keys.
     */
    public static final int TYPE_VOID = 0;
    public static final int TYPE_I8 = 1;
    public static final int TYPE_I16 = 2;
    public static final int TYPE_I32 = 3;
    public static final int TYPE_I64 = 4;
    public static final int TYPE_U8 = 5;
    public static final int TYPE_U16 = 6;
    public static final int TYPE_U32 = 7;
    public static final int TYPE_U64 = 8;
    public static final int TYPE_F32 = 9;
    public static final int TYPE_F64 = 10;
    public static final int TYPE_PTR = 11;

    /**
     * Only static members, so no instances are ever created.
     */
    private FFI() {
    }

    private static native String ngetLastError();

    static native long nallocHandle(long ptr, int returnType, int... paramTypes);

    /**
     * NativeLibrary picks this variant only when numVParams is greater than zero.
     */
    static native long nallocVHandle(long ptr, int numVParams, int returnType, int... paramTypes);

    static native boolean nisIntrinsicHandle(long handle);

    static native void nfreeHandle(long handle);

    static native void ncallVoid(long handle, long params);

    static native byte ncallByte(long handle, long params);

    static native short ncallShort(long handle, long params);

    static native int ncallInt(long handle, long params);

    static native long ncallLong(long handle, long params);

    static native float ncallFloat(long handle, long params);

    static native double ncallDouble(long handle, long params);

    static native long ncallPtr(long handle, long params);

    /**
     * This family serves only handles that nisIntrinsicHandle reports as intrinsic.
     */
    static native void ncallVoidIntrinsic(long handle, long params);

    static native byte ncallByteIntrinsic(long handle, long params);

    static native short ncallShortIntrinsic(long handle, long params);

    static native int ncallIntIntrinsic(long handle, long params);

    static native long ncallLongIntrinsic(long handle, long params);

    static native float ncallFloatIntrinsic(long handle, long params);

    static native double ncallDoubleIntrinsic(long handle, long params);

    static native long ncallPtrIntrinsic(long handle, long params);

    /**
     * Always throws, with the message from ngetLastError; NativeLibrary calls it when an allocator
     * returns 0.
     */
    public static void throwLastError() {
        throw new RuntimeException(ngetLastError());
    }
}
