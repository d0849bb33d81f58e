/*
 * STAND-IN for the native OrbiEdge engine library "orbiedge-jni" (liborbiedge-jni.so), which
 * com.pridavex.dbj.OrbiedgeJNI.OrbiedgeJNI loads with System.loadLibrary. The real engine is not
 * available. This library holds no engine of its own: each native method of OrbiedgeJNI hands over to
 * the engine stand-in written in Java, com.pridavex.stubs.engine.OrbiedgeEngine (stubs/java):
 *   startOrbiedge()      -> OrbiedgeEngine.start()       serves the engine; blocks until stop()
 *   stopOrbiedge()       -> OrbiedgeEngine.stop()
 *   closeTraceOrbiedge() -> OrbiedgeEngine.closeTrace()
 * The engine class is loaded through the class loader of the calling OrbiedgeJNI object's class, so it
 * is the one that sees the app's classes (under Robolectric: the sandbox class loader, not the system
 * one). An exception raised on the way (class or method not found, or thrown by the engine) is left
 * pending and reaches the Java caller.
 * Plain C and JNI only: the same file builds for Arm and x86 (build/prepare-android.sh).
 */
#include <jni.h>

#define ENGINE_CLASS "com.pridavex.stubs.engine.OrbiedgeEngine"
#define ENGINE_CLASS_PATH "com/pridavex/stubs/engine/OrbiedgeEngine"

static jclass find_engine(JNIEnv *env, jobject self)
{
    jclass self_class = (*env)->GetObjectClass(env, self);
    jclass class_class = (*env)->FindClass(env, "java/lang/Class");
    if (class_class == NULL) {
        return NULL;
    }
    jmethodID get_loader = (*env)->GetMethodID(env, class_class, "getClassLoader", "()Ljava/lang/ClassLoader;");
    if (get_loader == NULL) {
        return NULL;
    }
    jobject loader = (*env)->CallObjectMethod(env, self_class, get_loader);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    if (loader == NULL) {
        /* loaded by the bootstrap loader: no other loader to ask */
        return (*env)->FindClass(env, ENGINE_CLASS_PATH);
    }
    jclass loader_class = (*env)->FindClass(env, "java/lang/ClassLoader");
    if (loader_class == NULL) {
        return NULL;
    }
    jmethodID load_class = (*env)->GetMethodID(env, loader_class, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    if (load_class == NULL) {
        return NULL;
    }
    jstring name = (*env)->NewStringUTF(env, ENGINE_CLASS);
    if (name == NULL) {
        return NULL;
    }
    jobject engine = (*env)->CallObjectMethod(env, loader, load_class, name);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, loader);
    if ((*env)->ExceptionCheck(env)) {
        return NULL;
    }
    return (jclass) engine;
}

static void call_engine(JNIEnv *env, jobject self, const char *method)
{
    jclass engine = find_engine(env, self);
    if (engine == NULL) {
        return;
    }
    jmethodID entry = (*env)->GetStaticMethodID(env, engine, method, "()V");
    if (entry == NULL) {
        return;
    }
    (*env)->CallStaticVoidMethod(env, engine, entry);
    (*env)->DeleteLocalRef(env, engine);
}

JNIEXPORT void JNICALL Java_com_pridavex_dbj_OrbiedgeJNI_OrbiedgeJNI_startOrbiedge(JNIEnv *env, jobject self)
{
    call_engine(env, self, "start");
}

JNIEXPORT void JNICALL Java_com_pridavex_dbj_OrbiedgeJNI_OrbiedgeJNI_stopOrbiedge(JNIEnv *env, jobject self)
{
    call_engine(env, self, "stop");
}

JNIEXPORT void JNICALL Java_com_pridavex_dbj_OrbiedgeJNI_OrbiedgeJNI_closeTraceOrbiedge(JNIEnv *env, jobject self)
{
    call_engine(env, self, "closeTrace");
}
