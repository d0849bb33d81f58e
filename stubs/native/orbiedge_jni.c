/*
 * STAND-IN for the native OrbiEdge engine library "orbiedge-jni" (liborbiedge-jni.so), which
 * com.pridavex.dbj.OrbiedgeJNI.OrbiedgeJNI loads with System.loadLibrary. The real engine is not
 * available. This library holds no engine of its own: each native method of OrbiedgeJNI hands over to
 * the engine stand-in written in Java, com.pridavex.stubs.engine.OrbiedgeEngine (stubs/java):
 *   startOrbiedge()      -> OrbiedgeEngine.start()       serves the engine; blocks until stop()
 *   stopOrbiedge()       -> OrbiedgeEngine.stop()
 *   closeTraceOrbiedge() -> OrbiedgeEngine.closeTrace()
 * FindClass, called from a native method, uses the class loader of OrbiedgeJNI, the class declaring
 * the method, so it sees the app's classes (under Robolectric: the sandbox class loader, not the system
 * one). An exception raised on the way (class or method not found, or thrown by the engine) is left
 * pending and reaches the Java caller.
 * Plain C and JNI only: the same file builds for Arm and x86 (build/prepare-android.sh).
 */
#include <jni.h>

#define ENGINE_CLASS_PATH "com/pridavex/stubs/engine/OrbiedgeEngine"

static void call_engine(JNIEnv *env, jobject self, const char *method)
{
    jclass engine = (*env)->FindClass(env, ENGINE_CLASS_PATH);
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
