package io.karma.jvn.example;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.invoke.NativeLibrary;

/**
 * Starts the runtime, then calls C functions of libc and libm through {@link CLib}.
 */
public final class Example {
    private Example() {
    }

    public static void main(String[] args) {
        NativeLibrary.addModuleSources("c", "libc.so.6");
        NativeLibrary.addModuleSources("m", "libm.so.6");
        // CLib must load after init, so that its @Import natives are bound.
        JVNRuntime.init();
        System.out.println("abs(-42) = " + CLib.abs(-42));
        System.out.println("pow(2, 10) = " + CLib.pow(2.0, 10.0));
        System.out.println("strlen(\"hello, world\") = " + CLib.strlen("hello, world"));
    }
}
