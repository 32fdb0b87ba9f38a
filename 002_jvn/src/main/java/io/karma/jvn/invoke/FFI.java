/*
 * Declares the native entry points for foreign calls. Integer type codes describe a signature, and
 * a handle is allocated from a function address and those codes. Each call passes that handle plus
 * an argument-block address and gets back a typed result, and the handle is freed afterwards.
 */
package io.karma.jvn.invoke;

@SuppressWarnings("unused")
public final class FFI {
    /**
     * Type codes passed as retType and paramTypes to the handle allocators; NativeLibrary's cache
     * key writes them as these plain numbers.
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

    private FFI() {}

    private static native String ngetLastError();

    static native long nallocHandle(final long ptr, final int retType, final int... paramTypes);

    static native long nallocVHandle(final long ptr, final int numVParams, final int retType, final int... paramTypes);

    static native void nfreeHandle(final long handle);

    static native void ncallVoid(final long handle, final long params);

    static native byte ncallByte(final long handle, final long params);

    static native short ncallShort(final long handle, final long params);

    static native int ncallInt(final long handle, final long params);

    static native long ncallLong(final long handle, final long params);

    static native float ncallFloat(final long handle, final long params);

    static native double ncallDouble(final long handle, final long params);

    public static void throwLastError() {
        // Turns the message from ngetLastError into an unchecked exception, so this method never
        // returns normally.
        throw new RuntimeException(ngetLastError());
    }
}
