/*
 * Declares static natives that @Import binds to C functions by module name and symbol: abs and
 * strlen in c, pow in m.
 */
package io.karma.jvn.example;

import io.karma.jvn.Import;
import io.karma.jvn.Marshal;

final class CLib {
    private CLib() {
    }

    @Import(module = "c", value = "abs")
    static native int abs(int x);

    @Import(module = "m", value = "pow")
    static native double pow(double x, double y);

    @Import(module = "c", value = "strlen")
    static native long strlen(@Marshal String s);
}
