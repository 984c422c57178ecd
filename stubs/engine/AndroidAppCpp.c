/*
 * Stand-in for the game's native engine, libAndroidAppCpp (C++, not in the repository).
 * It implements every native method that the Java side declares and writes each call with its
 * arguments through android.util.Log under the tag "Engine", so a run or a test reads what the
 * engine got. render() only counts frames (the count is logged at BrsExit); mainThreadEntry and
 * loaderThreadEntry return only after onDestroy, as the engine's own loops do.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <unistd.h>

static volatile int destroyed = 0;
static volatile long frames = 0;

static void engine_log(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *buf = malloc(len + 1);
    va_start(ap, fmt);
    vsnprintf(buf, len + 1, fmt, ap);
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "Engine");
    jstring msg = (*env)->NewStringUTF(env, buf);
    (*env)->CallStaticIntMethod(env, log, info, tag, msg);
    (*env)->DeleteLocalRef(env, msg);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
    free(buf);
}

/* Logs a call with one string argument (null shows as "null"). */
static void log_string(JNIEnv *env, const char *name, jstring value)
{
    if (value == NULL) {
        engine_log(env, "%s null", name);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    engine_log(env, "%s %s", name, chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Returns only after onDestroy, as the engine's thread loops do. */
static void wait_for_destroy(JNIEnv *env, const char *name)
{
    engine_log(env, "%s", name);
    while (!__atomic_load_n(&destroyed, __ATOMIC_SEQ_CST)) {
        usleep(1000);
    }
    engine_log(env, "%s end", name);
}

/* com.android.app.AppJni */
JNIEXPORT void JNICALL Java_com_android_app_AppJni_BrsInit(JNIEnv *env, jclass cls)
{
    __atomic_store_n(&destroyed, 0, __ATOMIC_SEQ_CST);
    frames = 0;
    engine_log(env, "BrsInit");
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_BrsSetup(JNIEnv *env, jclass cls, jobject activity, jint width, jint height)
{
    engine_log(env, "BrsSetup %dx%d", width, height);
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_BrsSetupTest(JNIEnv *env, jclass cls)
{
    engine_log(env, "BrsSetupTest");
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_BrsViewUpdate(JNIEnv *env, jclass cls)
{
    engine_log(env, "BrsViewUpdate");
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_BrsExit(JNIEnv *env, jclass cls)
{
    engine_log(env, "BrsExit frames=%ld", frames);
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_render(JNIEnv *env, jclass cls)
{
    frames++;
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_onDestroy(JNIEnv *env, jclass cls)
{
    engine_log(env, "onDestroy");
    __atomic_store_n(&destroyed, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_onPause(JNIEnv *env, jclass cls)
{
    engine_log(env, "onPause");
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_onResume(JNIEnv *env, jclass cls)
{
    engine_log(env, "onResume");
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_imeStarted(JNIEnv *env, jclass cls, jstring text)
{
    log_string(env, "imeStarted", text);
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_imeFinished(JNIEnv *env, jclass cls, jstring text)
{
    log_string(env, "imeFinished", text);
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_mainThreadEntry(JNIEnv *env, jclass cls)
{
    wait_for_destroy(env, "mainThreadEntry");
}

JNIEXPORT void JNICALL Java_com_android_app_AppJni_loaderThreadEntry(JNIEnv *env, jclass cls)
{
    wait_for_destroy(env, "loaderThreadEntry");
}

/* com.android.aql.Graphics */
JNIEXPORT void JNICALL Java_com_android_aql_Graphics_renderEnable(JNIEnv *env, jclass cls)
{
    engine_log(env, "renderEnable");
}

JNIEXPORT void JNICALL Java_com_android_aql_Graphics_renderDisenable(JNIEnv *env, jclass cls)
{
    engine_log(env, "renderDisenable");
}

/* com.android.aql.InputOutputDevices */
JNIEXPORT void JNICALL Java_com_android_aql_InputOutputDevices_onTouchEvent(JNIEnv *env, jclass cls, jint port, jint event, jint action, jint x, jint y)
{
    engine_log(env, "onTouchEvent port=%d event=%d action=%d x=%d y=%d", port, event, action, x, y);
}

JNIEXPORT jboolean JNICALL Java_com_android_aql_InputOutputDevices_onBackKeyDown(JNIEnv *env, jclass cls)
{
    engine_log(env, "onBackKeyDown");
    return JNI_FALSE;
}

/* com.android.aql.Loader */
JNIEXPORT void JNICALL Java_com_android_aql_Loader_setLoaderAssetManager(JNIEnv *env, jclass cls, jobject assets)
{
    engine_log(env, "setLoaderAssetManager %s", assets != NULL ? "set" : "null");
}

/* com.android.aql.MsgDialog */
JNIEXPORT void JNICALL Java_com_android_aql_MsgDialog_close(JNIEnv *env, jclass cls)
{
    engine_log(env, "MsgDialog.close");
}

/* com.android.aql.Network */
JNIEXPORT void JNICALL Java_com_android_aql_Network_httpThreadEntry(JNIEnv *env, jclass cls)
{
    engine_log(env, "httpThreadEntry");
}

JNIEXPORT void JNICALL Java_com_android_aql_Network_httpSetContentLength(JNIEnv *env, jclass cls, jint size)
{
    engine_log(env, "httpSetContentLength %d", size);
}

JNIEXPORT void JNICALL Java_com_android_aql_Network_httpSetReceiveDataSize(JNIEnv *env, jclass cls, jint size)
{
    engine_log(env, "httpSetReceiveDataSize %d", size);
}

/* com.android.app.AppNotification */
JNIEXPORT void JNICALL Java_com_android_app_AppNotification_receiveDeviceToken(JNIEnv *env, jclass cls, jstring token)
{
    log_string(env, "receiveDeviceToken", token);
}

/* com.android.app.AppWebView */
JNIEXPORT void JNICALL Java_com_android_app_AppWebView_loadFinish(JNIEnv *env, jobject self, jboolean error)
{
    engine_log(env, "loadFinish error=%d", error ? 1 : 0);
}

JNIEXPORT void JNICALL Java_com_android_app_AppWebView_nativeCall(JNIEnv *env, jobject self, jstring option)
{
    log_string(env, "nativeCall", option);
}

/* jp.valbemex.brs.NativeAndroid */
JNIEXPORT void JNICALL Java_jp_valbemex_brs_NativeAndroid_callEngineCpp(JNIEnv *env, jclass cls, jstring func, jstring arg)
{
    const char *name = (*env)->GetStringUTFChars(env, func, NULL);
    const char *value = (*env)->GetStringUTFChars(env, arg, NULL);
    engine_log(env, "callEngine %s %s", name, value);
    (*env)->ReleaseStringUTFChars(env, arg, value);
    (*env)->ReleaseStringUTFChars(env, func, name);
}
