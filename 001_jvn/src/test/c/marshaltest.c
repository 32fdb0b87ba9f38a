/* JNI natives that MarshalNatives' wrappers call with native strings. */
#include <ctype.h>
#include <jni.h>
#include <stdint.h>
#include <string.h>

static char buffer[256];

JNIEXPORT jlong JNICALL Java_io_karma_jvn_fixture_MarshalNatives_nlength(JNIEnv *env, jclass clazz, jlong s) {
    return (jlong) strlen((const char *) (intptr_t) s);
}

JNIEXPORT jlong JNICALL Java_io_karma_jvn_fixture_MarshalNatives_nupper(JNIEnv *env, jclass clazz, jlong s) {
    const char *source = (const char *) (intptr_t) s;
    size_t i = 0;
    for (; source[i] != '\0' && i < sizeof(buffer) - 1; i++) {
        buffer[i] = (char) toupper((unsigned char) source[i]);
    }
    buffer[i] = '\0';
    return (jlong) (intptr_t) buffer;
}

JNIEXPORT jint JNICALL Java_io_karma_jvn_fixture_MarshalNatives_native_1count(JNIEnv *env, jclass clazz, jlong s,
                                                                              jint c) {
    jint count = 0;
    for (const char *p = (const char *) (intptr_t) s; *p != '\0'; p++) {
        count += *p == c;
    }
    return count;
}
