/*
 * Stand-in for the game's engine, libherogame.so (the real one is native code that is not part of this
 * project). The build compiles it for this machine and packages it as the library piece libs/libherogame0.so
 * in the assets, which BaseActivity installs and loads. It implements every native method that the Java side
 * declares, prints each call with its arguments on stderr (and appends it to the file that the environment
 * variable HEROGAME_ENGINE_LOG names, where set), and returns plain values.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

static void say(const char *fmt, ...)
{
    va_list ap;
    const char *log = getenv("HEROGAME_ENGINE_LOG");
    FILE *f = log ? fopen(log, "a") : NULL;
    va_start(ap, fmt);
    fprintf(stderr, "engine: ");
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
    if (f) {
        va_start(ap, fmt);
        vfprintf(f, fmt, ap);
        fputc('\n', f);
        va_end(ap);
        fclose(f);
    }
}

/* says name(text), text being a Java string */
static void sayText(JNIEnv *env, const char *name, jstring text)
{
    const char *s = text ? (*env)->GetStringUTFChars(env, text, NULL) : NULL;
    say("%s(%s)", name, s ? s : "null");
    if (s)
        (*env)->ReleaseStringUTFChars(env, text, s);
}

#define VIEW(name) JNIEXPORT void JNICALL Java_com_dorvito_armedwarriors_DemoGLSurfaceView_##name
#define RENDERER(type, name) JNIEXPORT type JNICALL Java_com_dorvito_armedwarriors_DemoRenderer_##name

VIEW(nativeSetString)(JNIEnv *env, jclass cls, jstring key, jstring value)
{
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    sayText(env, k, value);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

VIEW(nativePause)(JNIEnv *env, jclass cls) { say("nativePause()"); }
VIEW(nativeResume)(JNIEnv *env, jclass cls) { say("nativeResume()"); }
VIEW(nativeKeyDown)(JNIEnv *env, jclass cls, jint key) { say("nativeKeyDown(%d)", key); }
VIEW(nativeKeyUp)(JNIEnv *env, jclass cls, jint key) { say("nativeKeyUp(%d)", key); }
VIEW(nativeKeyRock)(JNIEnv *env, jclass cls, jint x, jint y) { say("nativeKeyRock(%d, %d)", x, y); }

RENDERER(void, nativeInit)(JNIEnv *env, jclass cls) { say("nativeInit()"); }
RENDERER(void, nativeResize)(JNIEnv *env, jclass cls, jint w, jint h) { say("nativeResize(%d, %d)", w, h); }
RENDERER(void, nativeRender)(JNIEnv *env, jclass cls) { say("nativeRender()"); }

RENDERER(jstring, nativeGetWord)(JNIEnv *env, jclass cls, jint index)
{
    char word[32];
    snprintf(word, sizeof word, "word %d", index);
    say("nativeGetWord(%d) = %s", index, word);
    return (*env)->NewStringUTF(env, word);
}

/* says the length and the first bytes in hex */
RENDERER(void, nativeSendRecordData)(JNIEnv *env, jclass cls, jbyteArray data)
{
    char hex[33] = "";
    jsize n = data ? (*env)->GetArrayLength(env, data) : 0;
    jbyte *b = n ? (*env)->GetByteArrayElements(env, data, NULL) : NULL;
    for (jsize i = 0; i < n && i < 16; i++)
        snprintf(hex + 2 * i, 3, "%02x", (unsigned char)b[i]);
    if (b)
        (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
    say("nativeSendRecordData(%d bytes: %s)", (int)n, hex);
}

JNIEXPORT void JNICALL Java_com_dorvito_armedwarriors_AInputConnection_nativeSetInputString(JNIEnv *env, jclass cls, jstring text)
{
    sayText(env, "nativeSetInputString", text);
}
