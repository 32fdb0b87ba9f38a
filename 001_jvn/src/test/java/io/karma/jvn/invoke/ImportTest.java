/*
 * Registers library file names for modules c and m and initializes the runtime. It then calls
 * native functions through fixture classes: primitive arguments and results, pointers and strings,
 * a variadic call, and a module embedded in test resources. It also checks the errors for a module
 * without sources and for a missing symbol.
 */
package io.karma.jvn.invoke;

import io.karma.jvn.JVNRuntime;
import io.karma.jvn.TestSupport;
import io.karma.jvn.fixture.EmbeddedLib;
import io.karma.jvn.fixture.InitCallsImport;
import io.karma.jvn.fixture.LibC;
import io.karma.jvn.fixture.MissingModule;
import io.karma.jvn.fixture.MissingSymbol;
import io.karma.jvn.memory.IMemory;

import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImportTest {
    @BeforeAll
    static void init() {
        // Module names are short keys, here mapped to the glibc shared object files.
        NativeLibrary.addModuleSources("c", "libc.so.6");
        NativeLibrary.addModuleSources("m", "libm.so.6");
        JVNRuntime.init();
    }

    @Test
    void loadsTheNativeLibraryOfItsMode() {
        assertEquals(JVNRuntime.DEBUG_MODE ? "libjvnd.so" : "libjvn.so",
                JVNRuntime.getNativeLibPath().getFileName().toString());
    }

    @Test
    void callsFunctionsWithPrimitiveParametersAndResults() {
        assertEquals(42, LibC.abs(-42));
        assertEquals(5_000_000_000L, LibC.labs(-5_000_000_000L));
        assertEquals(1.0, LibC.cos(0.0));
        assertEquals(1024.0, LibC.pow(2.0, 10.0));
        assertEquals(1.5f, LibC.sqrtf(2.25f));
        // strtoul of the largest unsigned 64-bit value returns all bits set, which a Java long
        // reads as -1.
        assertEquals(-1L, LibC.strtoul("18446744073709551615", 0L, 10));
    }

    @Test
    void bindsTheImportsBeforeTheClassesOwnInitializerRuns() {
        // ABS is set in the fixture's static initializer through an import, so 3 shows the import
        // was already usable there.
        assertEquals(3, InitCallsImport.ABS);
    }

    @Test
    void passesPointersAndMarshalledStrings() {
        final var memory = IMemory.INSTANCE;
        final var s = memory.allocateString("native");
        assertEquals(6L, LibC.strlenAt(s));
        memory.freeString(s);
        // 6 because é takes two bytes once marshalled to a native string; strstr's result comes
        // back as a Java String.
        assertEquals(6L, LibC.strlen("héllo"));
        assertEquals("world!", LibC.strstr("hello world!", "wor"));
    }

    @Test
    void callsAVariadicFunction() {
        final var memory = IMemory.INSTANCE;
        final var buffer = memory.malloc(64L);
        // snprintf returns the count of characters written, 10 for "42 and 2.5".
        assertEquals(10, LibC.snprintf(buffer, 64L, "%d and %.1f", 42, 2.5));
        assertEquals("42 and 2.5", memory.getString(buffer));
        memory.free(buffer);
    }

    @Test
    void loadsAnEmbeddedModuleFromTheCallersResources() throws Exception {
        // The library is built under natives/<platform pair> in test-classes so it is found among
        // the caller's resources. Its module source is registered only afterwards.
        TestSupport.buildLibrary("jvntest.c", Paths.get("target/test-classes/natives", JVNRuntime.getPlatformPair(),
                "libjvntest.so"));
        NativeLibrary.addModuleSources("jvntest", "libjvntest.so");
        assertEquals(5, EmbeddedLib.add(2, 3));
        assertTrue(EmbeddedLib.isEven(4));
        assertFalse(EmbeddedLib.isEven(7));
    }

    @Test
    void failsForAModuleWithoutSources() {
        final var error = assertThrows(ExceptionInInitializerError.class, MissingModule::f);
        // A module with no registered sources fails in the fixture's static initializer, so the
        // error reaches the caller as the cause of an ExceptionInInitializerError.
        assertEquals("Could not retrieve sources for module jvn-no-such-module", error.getCause().getMessage());
    }

    @Test
    void failsForASymbolTheLibraryLacks() {
        // Calling a function whose symbol the library lacks surfaces as a NullPointerException.
        assertThrows(NullPointerException.class, MissingSymbol::f);
    }
}
