/*
 * JNI library "espeakjni" behind com.calrodor.calllogapp.EspeakJni: espeak-ng text to IPA.
 * Built against libespeak-ng by the Maven build (see pom.xml).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <espeak-ng/speak_lib.h>

/* U+0361 COMBINING DOUBLE INVERTED BREVE ties the two halves of an affricate or diphthong. */
#define TIE_CHAR 0x0361

static void throw_runtime(JNIEnv *env, const char *msg) {
    jclass cls = (*env)->FindClass(env, "java/lang/RuntimeException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg);
}

JNIEXPORT jstring JNICALL
Java_com_calrodor_calllogapp_EspeakJni_nativeInit(JNIEnv *env, jobject thiz, jstring dataPath, jstring voice) {
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    const char *name = (*env)->GetStringUTFChars(env, voice, NULL);
    char msg[512];
    jstring result = NULL;
    /* Synchronous mode with no audio device; the path is the data directory itself. */
    int rate = espeak_Initialize(AUDIO_OUTPUT_SYNCHRONOUS, 0, path, 0);
    if (rate < 0) {
        snprintf(msg, sizeof msg, "espeak_Initialize failed for %s", path);
        throw_runtime(env, msg);
    } else if (espeak_SetVoiceByName(name) != EE_OK) {
        snprintf(msg, sizeof msg, "espeak voice not found: %s", name);
        throw_runtime(env, msg);
    } else {
        snprintf(msg, sizeof msg, "espeak-ng %s voice=%s rate=%d", espeak_Info(NULL), name, rate);
        result = (*env)->NewStringUTF(env, msg);
    }
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
    (*env)->ReleaseStringUTFChars(env, voice, name);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_calrodor_calllogapp_EspeakJni_nativeTextToPhonemes(JNIEnv *env, jobject thiz, jstring text) {
    /* GetStringUTFChars gives modified UTF-8, so standard UTF-8 is built from the UTF-16 form. */
    jsize len = (*env)->GetStringLength(env, text);
    const jchar *chars = (*env)->GetStringChars(env, text, NULL);
    char *in = malloc((size_t) len * 4 + 1);
    size_t n = 0;
    for (jsize i = 0; i < len; i++) {
        unsigned int c = chars[i];
        if (c >= 0xD800 && c <= 0xDBFF && i + 1 < len) {
            c = 0x10000 + ((c - 0xD800) << 10) + (chars[++i] - 0xDC00);
        }
        if (c < 0x80) { in[n++] = (char) c; }
        else if (c < 0x800) { in[n++] = 0xC0 | (c >> 6); in[n++] = 0x80 | (c & 0x3F); }
        else if (c < 0x10000) { in[n++] = 0xE0 | (c >> 12); in[n++] = 0x80 | ((c >> 6) & 0x3F); in[n++] = 0x80 | (c & 0x3F); }
        else { in[n++] = 0xF0 | (c >> 18); in[n++] = 0x80 | ((c >> 12) & 0x3F); in[n++] = 0x80 | ((c >> 6) & 0x3F); in[n++] = 0x80 | (c & 0x3F); }
    }
    in[n] = 0;
    (*env)->ReleaseStringChars(env, text, chars);

    size_t cap = 256, used = 0;
    char *out = malloc(cap);
    out[0] = 0;
    const void *ptr = in;
    int mode = espeakPHONEMES_IPA | espeakPHONEMES_TIE | (TIE_CHAR << 8);
    /* espeak_TextToPhonemes returns one clause per call and advances ptr; NULL ends the text. */
    while (ptr != NULL) {
        const char *ph = espeak_TextToPhonemes(&ptr, espeakCHARS_UTF8, mode);
        if (ph == NULL || *ph == 0) continue;
        size_t pl = strlen(ph);
        if (used + pl + 2 > cap) {
            while (used + pl + 2 > cap) cap *= 2;
            out = realloc(out, cap);
        }
        if (used > 0) out[used++] = ' ';
        memcpy(out + used, ph, pl);
        used += pl;
        out[used] = 0;
    }
    free(in);
    /* NewStringUTF wants modified UTF-8, which equals standard UTF-8 for the BMP IPA output. */
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}
