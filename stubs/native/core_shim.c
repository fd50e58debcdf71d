/*
 * Stand-in for the native cores (libpelronix_jni, libpelronix_call_jni): a JNI shim, built with gcc
 * during the build, that hands each call of the Kotlin client to a JVM stand-in core in stubs/ and
 * hands the core's replies back to the client's private receive(byte[]).
 *
 * One source serves both cores; the build names them:
 *   SHIM_CLIENT      the client class, JNI-mangled (com_pelronix_sdk_NativeClient)
 *   SHIM_CORE        the core class, JNI-mangled (com_pelronix_stubs_im_ImCore)
 *   SHIM_CORE_CLASS  the core class as FindClass takes it ("com/pelronix/stubs/im/ImCore")
 * The core has static create(Object): long, submit(long, long, byte[]): int, destroy(long), and
 * the native deliver(Object client, byte[] bytes) below.
 */
#include <jni.h>

#define PASTE(a, b) Java_##a##_##b
#define NAME(cls, fn) PASTE(cls, fn)

static jclass core(JNIEnv *env) {
    return (*env)->FindClass(env, SHIM_CORE_CLASS);
}

JNIEXPORT jlong JNICALL NAME(SHIM_CLIENT, nativeCreate)(JNIEnv *env, jobject client) {
    jclass cls = core(env);
    if (cls == NULL) return 0;
    jmethodID create = (*env)->GetStaticMethodID(env, cls, "create", "(Ljava/lang/Object;)J");
    if (create == NULL) return 0;
    return (*env)->CallStaticLongMethod(env, cls, create, client);
}

JNIEXPORT jint JNICALL NAME(SHIM_CLIENT, nativeSubmit)(JNIEnv *env, jobject client, jlong handle, jlong request, jbyteArray bytes) {
    jclass cls = core(env);
    if (cls == NULL) return -1;
    jmethodID submit = (*env)->GetStaticMethodID(env, cls, "submit", "(JJ[B)I");
    if (submit == NULL) return -1;
    return (*env)->CallStaticIntMethod(env, cls, submit, handle, request, bytes);
}

JNIEXPORT void JNICALL NAME(SHIM_CLIENT, nativeDestroy)(JNIEnv *env, jobject client, jlong handle) {
    jclass cls = core(env);
    if (cls == NULL) return;
    jmethodID destroy = (*env)->GetStaticMethodID(env, cls, "destroy", "(J)V");
    if (destroy == NULL) return;
    (*env)->CallStaticVoidMethod(env, cls, destroy, handle);
}

/* The core's way back: the client's private receive(byte[]), which JNI may call. */
JNIEXPORT void JNICALL NAME(SHIM_CORE, deliver)(JNIEnv *env, jclass cls, jobject client, jbyteArray bytes) {
    jclass type = (*env)->GetObjectClass(env, client);
    jmethodID receive = (*env)->GetMethodID(env, type, "receive", "([B)V");
    if (receive == NULL) return;
    (*env)->CallVoidMethod(env, client, receive, bytes);
}
