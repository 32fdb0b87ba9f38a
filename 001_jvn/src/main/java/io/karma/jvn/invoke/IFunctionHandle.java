/*
 * Common contract for invoking a native handle and reading its result as a chosen Java primitive.
 */
package io.karma.jvn.invoke;

public interface IFunctionHandle {
    long asPointer();

    void callVoid(long params);

    byte callByte(long params);

    short callShort(long params);

    int callInt(long params);

    long callLong(long params);

    float callFloat(long params);

    double callDouble(long params);

    long callPtr(long params);

    /**
     * Only a byte exactly equal to 1 gives true.
     */
    default boolean callBool(final long params) {
        return callByte(params) == 1;
    }

    boolean isIntrinsic();
}
