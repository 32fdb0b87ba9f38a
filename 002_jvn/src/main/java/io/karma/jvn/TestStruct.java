/*
 * Sample struct with primitive fields, an unrolled nested struct and a marshalled String field,
 * plus native methods whose String parameters or results are marked for marshalling; freeS also
 * sets its own native prefix.
 */
package io.karma.jvn;

@Struct
public final class TestStruct {
    public int iField;
    public float fField;
    public boolean bField;
    @Unroll
    public NestedStruct strct;

    @Marshal
    public String sField;

    @Struct
    public static final class NestedStruct {
        public int iValue;
    }

    @NativePrefix("native_")
    public static native void freeS(int test, @Marshal String str, long oSize);

    @Marshal
    public static native String allocS(final long write, final @Marshal String string, final long length, final int _byte,
                                       final long rm);

    public static native int testing(final String str, final @Marshal String str2, final String str3, float f, double d);
}
