/*
 * JVN's native library: the JNI side of io.karma.jvn.memory.NativeMemory,
 * io.karma.jvn.invoke.NativeLibrary and io.karma.jvn.invoke.FFI. Functions are called through
 * libffi, or directly for intrinsic handles; libraries are opened with dlopen.
 */
#include <dlfcn.h>
#include <ffi.h>
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PTR(x) ((void *) (intptr_t) (x))
#define ADDR(x) ((jlong) (intptr_t) (x))

/* The reason of the last failure on this thread, for FFI.ngetLastError. */
static __thread char last_error[512];

static void set_last_error(const char *message) {
    snprintf(last_error, sizeof(last_error), "%s", message != NULL ? message : "Unknown error");
}

/* ------------------------------------------------------------------ NativeMemory */

#define MEMORY(name) Java_io_karma_jvn_memory_NativeMemory_##name

JNIEXPORT jlong JNICALL MEMORY(nmalloc)(JNIEnv *env, jclass clazz, jlong size) {
    return ADDR(malloc((size_t) size));
}

JNIEXPORT jlong JNICALL MEMORY(nmallocAligned)(JNIEnv *env, jclass clazz, jlong size, jlong alignment) {
    void *mem = NULL;
    if (alignment < (jlong) sizeof(void *)) {
        alignment = sizeof(void *);
    }
    return posix_memalign(&mem, (size_t) alignment, (size_t) size) == 0 ? ADDR(mem) : 0;
}

JNIEXPORT jlong JNICALL MEMORY(ncalloc)(JNIEnv *env, jclass clazz, jlong num, jlong size) {
    return ADDR(calloc((size_t) num, (size_t) size));
}

JNIEXPORT jlong JNICALL MEMORY(nrealloc)(JNIEnv *env, jclass clazz, jlong mem, jlong size) {
    return ADDR(realloc(PTR(mem), (size_t) size));
}

JNIEXPORT void JNICALL MEMORY(nfree)(JNIEnv *env, jclass clazz, jlong mem) {
    free(PTR(mem));
}

JNIEXPORT void JNICALL MEMORY(nfreeAligned)(JNIEnv *env, jclass clazz, jlong mem) {
    free(PTR(mem));
}

/* memcpy and memmove take the source first, memset the size before the value. */
JNIEXPORT void JNICALL MEMORY(nmemcpy)(JNIEnv *env, jclass clazz, jlong src, jlong dst, jlong size) {
    memcpy(PTR(dst), PTR(src), (size_t) size);
}

JNIEXPORT void JNICALL MEMORY(nmemset)(JNIEnv *env, jclass clazz, jlong mem, jlong size, jbyte value) {
    memset(PTR(mem), value, (size_t) size);
}

JNIEXPORT jlong JNICALL MEMORY(nmemmove)(JNIEnv *env, jclass clazz, jlong src, jlong dst, jlong size) {
    return ADDR(memmove(PTR(dst), PTR(src), (size_t) size));
}

JNIEXPORT jint JNICALL MEMORY(nmemcmp)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2, jlong size) {
    return memcmp(PTR(mem1), PTR(mem2), (size_t) size);
}

JNIEXPORT jlong JNICALL MEMORY(nmemchr)(JNIEnv *env, jclass clazz, jlong mem, jbyte value, jlong num) {
    return ADDR(memchr(PTR(mem), (unsigned char) value, (size_t) num));
}

/* Strings cross as UTF-8 through String.getBytes and new String, not JNI's modified UTF-8. */
JNIEXPORT jlong JNICALL MEMORY(nallocateString)(JNIEnv *env, jclass clazz, jstring s) {
    if (s == NULL) {
        return 0;
    }
    jclass stringClass = (*env)->GetObjectClass(env, s);
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (bytes == NULL) {
        return 0;
    }
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *mem = malloc((size_t) length + 1);
    if (mem != NULL) {
        (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) mem);
        mem[length] = '\0';
    }
    return ADDR(mem);
}

JNIEXPORT void JNICALL MEMORY(nfreeString)(JNIEnv *env, jclass clazz, jlong mem) {
    free(PTR(mem));
}

JNIEXPORT jstring JNICALL MEMORY(ngetString)(JNIEnv *env, jclass clazz, jlong mem) {
    if (mem == 0) {
        return NULL;
    }
    jsize length = (jsize) strlen(PTR(mem));
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    if (bytes == NULL) {
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, bytes, 0, length, PTR(mem));
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, stringClass, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT jint JNICALL MEMORY(nstrlen)(JNIEnv *env, jclass clazz, jlong mem) {
    return (jint) strlen(PTR(mem));
}

JNIEXPORT jlong JNICALL MEMORY(nstrcat)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2) {
    return ADDR(strcat(PTR(mem1), PTR(mem2)));
}

JNIEXPORT jint JNICALL MEMORY(nstrcmp)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2) {
    return strcmp(PTR(mem1), PTR(mem2));
}

JNIEXPORT jint JNICALL MEMORY(nstrcoll)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2) {
    return strcoll(PTR(mem1), PTR(mem2));
}

JNIEXPORT jlong JNICALL MEMORY(nstrcpy)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2) {
    return ADDR(strcpy(PTR(mem1), PTR(mem2)));
}

JNIEXPORT jlong JNICALL MEMORY(nstrcspn)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2) {
    return (jlong) strcspn(PTR(mem1), PTR(mem2));
}

JNIEXPORT jlong JNICALL MEMORY(nstrncat)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2, jlong num) {
    return ADDR(strncat(PTR(mem1), PTR(mem2), (size_t) num));
}

JNIEXPORT jlong JNICALL MEMORY(nstrncmp)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2, jlong num) {
    return strncmp(PTR(mem1), PTR(mem2), (size_t) num);
}

JNIEXPORT jlong JNICALL MEMORY(nstrncpy)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2, jlong num) {
    return ADDR(strncpy(PTR(mem1), PTR(mem2), (size_t) num));
}

JNIEXPORT jlong JNICALL MEMORY(nstrpbrk)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2) {
    return ADDR(strpbrk(PTR(mem1), PTR(mem2)));
}

JNIEXPORT jlong JNICALL MEMORY(nstrrchr)(JNIEnv *env, jclass clazz, jlong mem, jbyte value) {
    return ADDR(strrchr(PTR(mem), (unsigned char) value));
}

JNIEXPORT jlong JNICALL MEMORY(nstrspn)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2) {
    return (jlong) strspn(PTR(mem1), PTR(mem2));
}

JNIEXPORT jlong JNICALL MEMORY(nstrstr)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2) {
    return ADDR(strstr(PTR(mem1), PTR(mem2)));
}

JNIEXPORT jlong JNICALL MEMORY(nstrtok)(JNIEnv *env, jclass clazz, jlong mem, jlong delMem) {
    return ADDR(strtok(PTR(mem), PTR(delMem)));
}

JNIEXPORT jlong JNICALL MEMORY(nstrxfrm)(JNIEnv *env, jclass clazz, jlong mem1, jlong mem2, jlong num) {
    return (jlong) strxfrm(PTR(mem1), PTR(mem2), (size_t) num);
}

/* A bool is one byte, and only 1 reads as true, as in UnsafeMemory. */
JNIEXPORT jboolean JNICALL MEMORY(ngetBool)(JNIEnv *env, jclass clazz, jlong mem) {
    return *(jbyte *) PTR(mem) == 1;
}

JNIEXPORT void JNICALL MEMORY(nsetBool)(JNIEnv *env, jclass clazz, jlong mem, jboolean value) {
    *(jbyte *) PTR(mem) = value ? 1 : 0;
}

#define GET_SET(Name, type)                                                                       \
    JNIEXPORT type JNICALL MEMORY(nget##Name)(JNIEnv *env, jclass clazz, jlong mem) {             \
        type value;                                                                               \
        memcpy(&value, PTR(mem), sizeof(value));                                                  \
        return value;                                                                             \
    }                                                                                             \
    JNIEXPORT void JNICALL MEMORY(nset##Name)(JNIEnv *env, jclass clazz, jlong mem, type value) { \
        memcpy(PTR(mem), &value, sizeof(value));                                                  \
    }

GET_SET(Byte, jbyte)
GET_SET(Short, jshort)
GET_SET(Int, jint)
GET_SET(Long, jlong)
GET_SET(Float, jfloat)
GET_SET(Double, jdouble)

/* The array copies move the elements start to end - 1 of the array, from or to one address. */
#define ARRAY_COPY(Name, JniName, type)                                                                \
    JNIEXPORT void JNICALL MEMORY(ncopyFrom##Name##Array)(JNIEnv *env, jclass clazz, type##Array array, \
                                                          jint start, jint end, jlong mem) {           \
        (*env)->Get##JniName##ArrayRegion(env, array, start, end - start, PTR(mem));                   \
    }                                                                                                  \
    JNIEXPORT void JNICALL MEMORY(ncopyTo##Name##Array)(JNIEnv *env, jclass clazz, jlong mem,          \
                                                        type##Array array, jint start, jint end) {     \
        (*env)->Set##JniName##ArrayRegion(env, array, start, end - start, PTR(mem));                   \
    }

ARRAY_COPY(Bool, Boolean, jboolean)
ARRAY_COPY(Byte, Byte, jbyte)
ARRAY_COPY(Short, Short, jshort)
ARRAY_COPY(Int, Int, jint)
ARRAY_COPY(Long, Long, jlong)
ARRAY_COPY(Float, Float, jfloat)
ARRAY_COPY(Double, Double, jdouble)

/* ------------------------------------------------------------------ NativeLibrary */

JNIEXPORT jlong JNICALL Java_io_karma_jvn_invoke_NativeLibrary_ndlopen(JNIEnv *env, jclass clazz, jlong path) {
    void *handle = dlopen(PTR(path), RTLD_NOW | RTLD_LOCAL);
    if (handle == NULL) {
        set_last_error(dlerror());
    }
    return ADDR(handle);
}

JNIEXPORT jlong JNICALL Java_io_karma_jvn_invoke_NativeLibrary_ndlsym(JNIEnv *env, jclass clazz, jlong handle,
                                                                      jlong name) {
    dlerror();
    void *symbol = dlsym(PTR(handle), PTR(name));
    if (symbol == NULL) {
        set_last_error(dlerror());
    }
    return ADDR(symbol);
}

JNIEXPORT void JNICALL Java_io_karma_jvn_invoke_NativeLibrary_ndlclose(JNIEnv *env, jclass clazz, jlong handle) {
    dlclose(PTR(handle));
}

/* ------------------------------------------------------------------ FFI */

#define FFI(name) Java_io_karma_jvn_invoke_FFI_##name
#define TYPE_VOID 0
#define TYPE_PTR 11
#define MAX_INTRINSIC_PARAMS 6

typedef struct {
    void *function;
    ffi_cif cif;
    int numParams;
    int *paramTypes;
    ffi_type **ffiParamTypes;
    int isIntrinsic;
} Handle;

/* Indexed by the FFI.TYPE_* codes. */
static ffi_type *ffi_types[] = {
    &ffi_type_void, &ffi_type_sint8, &ffi_type_sint16, &ffi_type_sint32, &ffi_type_sint64,
    &ffi_type_uint8, &ffi_type_uint16, &ffi_type_uint32, &ffi_type_uint64,
    &ffi_type_float, &ffi_type_double, &ffi_type_pointer
};

static int is_integral(int type) {
    return (type > TYPE_VOID && type < 9) || type == TYPE_PTR;
}

static void free_handle(Handle *handle) {
    free(handle->paramTypes);
    free(handle->ffiParamTypes);
    free(handle);
}

static jlong alloc_handle(JNIEnv *env, jlong ptr, jint numVParams, jint returnType, jintArray paramTypes) {
    jsize numParams = paramTypes != NULL ? (*env)->GetArrayLength(env, paramTypes) : 0;
    if (returnType < 0 || returnType > TYPE_PTR || numVParams > numParams) {
        set_last_error("Invalid FFI function type");
        return 0;
    }
    Handle *handle = calloc(1, sizeof(Handle));
    handle->function = PTR(ptr);
    handle->numParams = numParams;
    handle->paramTypes = calloc((size_t) numParams + 1, sizeof(int));
    handle->ffiParamTypes = calloc((size_t) numParams + 1, sizeof(ffi_type *));
    if (numParams > 0) {
        (*env)->GetIntArrayRegion(env, paramTypes, 0, numParams, handle->paramTypes);
    }
    handle->isIntrinsic = numVParams <= 0 && numParams <= MAX_INTRINSIC_PARAMS
            && (returnType == TYPE_VOID || is_integral(returnType));
    for (int i = 0; i < numParams; i++) {
        int type = handle->paramTypes[i];
        if (type <= TYPE_VOID || type > TYPE_PTR) {
            set_last_error("Invalid FFI parameter type");
            free_handle(handle);
            return 0;
        }
        handle->ffiParamTypes[i] = ffi_types[type];
        handle->isIntrinsic &= is_integral(type);
    }
    ffi_status status = numVParams > 0
            ? ffi_prep_cif_var(&handle->cif, FFI_DEFAULT_ABI, (unsigned) (numParams - numVParams),
                               (unsigned) numParams, ffi_types[returnType], handle->ffiParamTypes)
            : ffi_prep_cif(&handle->cif, FFI_DEFAULT_ABI, (unsigned) numParams, ffi_types[returnType],
                           handle->ffiParamTypes);
    if (status != FFI_OK) {
        snprintf(last_error, sizeof(last_error), "Could not prepare FFI call interface (status %d)", status);
        free_handle(handle);
        return 0;
    }
    return ADDR(handle);
}

JNIEXPORT jstring JNICALL FFI(ngetLastError)(JNIEnv *env, jclass clazz) {
    return (*env)->NewStringUTF(env, last_error);
}

JNIEXPORT jlong JNICALL FFI(nallocHandle)(JNIEnv *env, jclass clazz, jlong ptr, jint returnType,
                                          jintArray paramTypes) {
    return alloc_handle(env, ptr, 0, returnType, paramTypes);
}

JNIEXPORT jlong JNICALL FFI(nallocVHandle)(JNIEnv *env, jclass clazz, jlong ptr, jint numVParams, jint returnType,
                                           jintArray paramTypes) {
    return alloc_handle(env, ptr, numVParams, returnType, paramTypes);
}

JNIEXPORT jboolean JNICALL FFI(nisIntrinsicHandle)(JNIEnv *env, jclass clazz, jlong handle) {
    return ((Handle *) PTR(handle))->isIntrinsic ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL FFI(nfreeHandle)(JNIEnv *env, jclass clazz, jlong handle) {
    free_handle(PTR(handle));
}

typedef union {
    ffi_arg integer;
    float f;
    double d;
    void *pointer;
} Result;

/* params is an array of one pointer per parameter, each pointing at that parameter's value. */
static Result call(jlong handle, jlong params) {
    Handle *h = PTR(handle);
    Result result;
    memset(&result, 0, sizeof(result));
    ffi_call(&h->cif, FFI_FN(h->function), &result, (void **) PTR(params));
    return result;
}

/* Reads a parameter of an intrinsic handle, extended to a full register. */
static intptr_t intrinsic_param(Handle *h, void **params, int i) {
    switch (h->paramTypes[i]) {
        case 1: return *(int8_t *) params[i];
        case 2: return *(int16_t *) params[i];
        case 3: return *(int32_t *) params[i];
        case 5: return *(uint8_t *) params[i];
        case 6: return *(uint16_t *) params[i];
        case 7: return *(uint32_t *) params[i];
        default: return *(intptr_t *) params[i];
    }
}

typedef intptr_t (*Intrinsic0)(void);
typedef intptr_t (*Intrinsic1)(intptr_t);
typedef intptr_t (*Intrinsic2)(intptr_t, intptr_t);
typedef intptr_t (*Intrinsic3)(intptr_t, intptr_t, intptr_t);
typedef intptr_t (*Intrinsic4)(intptr_t, intptr_t, intptr_t, intptr_t);
typedef intptr_t (*Intrinsic5)(intptr_t, intptr_t, intptr_t, intptr_t, intptr_t);
typedef intptr_t (*Intrinsic6)(intptr_t, intptr_t, intptr_t, intptr_t, intptr_t, intptr_t);

/* Calls an intrinsic handle's function directly, with its parameters in integer registers. */
static intptr_t call_intrinsic(jlong handle, jlong params) {
    Handle *h = PTR(handle);
    void **p = PTR(params);
    intptr_t a[MAX_INTRINSIC_PARAMS] = {0};
    for (int i = 0; i < h->numParams; i++) {
        a[i] = intrinsic_param(h, p, i);
    }
    switch (h->numParams) {
        case 0: return ((Intrinsic0) h->function)();
        case 1: return ((Intrinsic1) h->function)(a[0]);
        case 2: return ((Intrinsic2) h->function)(a[0], a[1]);
        case 3: return ((Intrinsic3) h->function)(a[0], a[1], a[2]);
        case 4: return ((Intrinsic4) h->function)(a[0], a[1], a[2], a[3]);
        case 5: return ((Intrinsic5) h->function)(a[0], a[1], a[2], a[3], a[4]);
        default: return ((Intrinsic6) h->function)(a[0], a[1], a[2], a[3], a[4], a[5]);
    }
}

JNIEXPORT void JNICALL FFI(ncallVoid)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    call(handle, params);
}

JNIEXPORT jbyte JNICALL FFI(ncallByte)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return (jbyte) call(handle, params).integer;
}

JNIEXPORT jshort JNICALL FFI(ncallShort)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return (jshort) call(handle, params).integer;
}

JNIEXPORT jint JNICALL FFI(ncallInt)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return (jint) call(handle, params).integer;
}

JNIEXPORT jlong JNICALL FFI(ncallLong)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return (jlong) call(handle, params).integer;
}

JNIEXPORT jfloat JNICALL FFI(ncallFloat)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return call(handle, params).f;
}

JNIEXPORT jdouble JNICALL FFI(ncallDouble)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return call(handle, params).d;
}

JNIEXPORT jlong JNICALL FFI(ncallPtr)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return ADDR(call(handle, params).pointer);
}

JNIEXPORT void JNICALL FFI(ncallVoidIntrinsic)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    call_intrinsic(handle, params);
}

JNIEXPORT jbyte JNICALL FFI(ncallByteIntrinsic)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return (jbyte) call_intrinsic(handle, params);
}

JNIEXPORT jshort JNICALL FFI(ncallShortIntrinsic)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return (jshort) call_intrinsic(handle, params);
}

JNIEXPORT jint JNICALL FFI(ncallIntIntrinsic)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return (jint) call_intrinsic(handle, params);
}

JNIEXPORT jlong JNICALL FFI(ncallLongIntrinsic)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return (jlong) call_intrinsic(handle, params);
}

JNIEXPORT jlong JNICALL FFI(ncallPtrIntrinsic)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return (jlong) call_intrinsic(handle, params);
}

/* An intrinsic handle has no floating point result to read directly, so these go through libffi. */
JNIEXPORT jfloat JNICALL FFI(ncallFloatIntrinsic)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return call(handle, params).f;
}

JNIEXPORT jdouble JNICALL FFI(ncallDoubleIntrinsic)(JNIEnv *env, jclass clazz, jlong handle, jlong params) {
    return call(handle, params).d;
}
