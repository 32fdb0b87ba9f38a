/*
 * Builds a JNI library from marshaltest.c and loads it after init. It then checks that
 * String-taking or String-returning natives in MarshalNatives give Java results and gain
 * long-based native twins. Methods left alone and generated field accessors are checked by
 * reflection.
 */
package io.karma.jvn;

import io.karma.jvn.fixture.MarshalNatives;

import java.lang.reflect.Modifier;
import java.nio.file.Paths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarshalTest {
    @BeforeAll
    static void init() throws Exception {
        JVNRuntime.init();
        final var library = Paths.get("target/jni/libmarshaltest.so").toAbsolutePath();
        TestSupport.buildLibrary("marshaltest.c", library);
        System.load(library.toString());
    }

    @Test
    void wrapsNativesThatTakeAndReturnStrings() throws Exception {
        // 6 and not 5, since é takes two bytes in the native string.
        assertEquals(6L, MarshalNatives.length("héllo"));
        assertEquals("HELLO, WORLD", MarshalNatives.upper("hello, world"));
        assertEquals(3, MarshalNatives.count("banana", 'a'));
        // The twin named with an n prefix takes and returns long where the Java method has String;
        // native_count keeps its int argument beside the long.
        assertEquals(long.class, MarshalNatives.class.getDeclaredMethod("nlength", long.class).getReturnType());
        MarshalNatives.class.getDeclaredMethod("native_count", long.class, int.class);
    }

    @Test
    void leavesMethodsWithTheSameDescriptorAlone() throws Exception {
        assertEquals(30L, MarshalNatives.javaLength("abc"));
        final var plain = MarshalNatives.class.getDeclaredMethod("plainLength", String.class);
        assertTrue(Modifier.isNative(plain.getModifiers()));
        // plainLength keeps its native modifier and gets no nplainLength(long) twin.
        assertThrows(NoSuchMethodException.class, () -> MarshalNatives.class.getDeclaredMethod("nplainLength", long.class));
    }

    @Test
    void addsAccessorsForMarshalledFields() throws Exception {
        // Accessors for a marshalled field are expected as _get_ and _set_ plus the field name,
        // the setter taking a String.
        MarshalNatives.class.getDeclaredMethod("_get_label");
        MarshalNatives.class.getDeclaredMethod("_set_label", String.class);
    }
}
