/*
 * Stand-in for the speech engine in libwhistle.so (engine.NativeNeedle), which can't be had
 * here. It is no recogniser: it "hears" one word for each stretch of sound in the samples it
 * is given, named after the stretch's pitch ("tone440" for a 440 Hz whistle, rounded to
 * 10 Hz); silence gives no word. The newest word comes back as "pending" and moves into
 * "text" on the next call, as a streaming recogniser's tail settles.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <string.h>

#define RATE 16000.0
#define FRAME 160            /* 10 ms at 16 kHz */
#define THRESHOLD 0.02       /* a frame louder than this (RMS) is sound */

/* The stream: a stretch of sound may run on from one call into the next. */
static long run_samples, run_crossings;
static float last_sample;
static char pending[32], language[16];

static void throw_state(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

static jbyteArray to_bytes(JNIEnv *env, const char *s) {
    jsize n = (jsize) strlen(s);
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) s);
    return out;
}

static void append_word(char *text, size_t size, const char *word) {
    if (!*word || strlen(text) + strlen(word) + 2 > size) return;
    if (*text) strcat(text, " ");
    strcat(text, word);
}

/* Ends the stretch in progress, if any, naming it by its zero-crossing rate. */
static int end_run(char *word, size_t size) {
    if (run_samples == 0) return 0;
    double hz = run_crossings / 2.0 / (run_samples / RATE);
    snprintf(word, size, "tone%ld", lround(hz / 10.0) * 10);
    run_samples = run_crossings = 0;
    return 1;
}

static jbyteArray update(JNIEnv *env, const char *text, const char *tail) {
    char json[8300];
    snprintf(json, sizeof json, "{\"text\":\"%s\",\"pending\":\"%s\",\"language\":\"%s\"}",
             text, tail, language);
    return to_bytes(env, json);
}

JNIEXPORT void JNICALL
Java_com_velleto_whistlekeyboard_engine_NativeNeedle_load(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    char message[600];
    snprintf(message, sizeof message, "can't read the model at %s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (!f) { throw_state(env, message); return; }
    fclose(f);
}

JNIEXPORT jbyteArray JNICALL
Java_com_velleto_whistlekeyboard_engine_NativeNeedle_streamProcess(
        JNIEnv *env, jobject self, jfloatArray pcm, jstring code) {
    const char *c = (*env)->GetStringUTFChars(env, code, NULL);
    snprintf(language, sizeof language, "%s", *c ? c : "en");
    (*env)->ReleaseStringUTFChars(env, code, c);

    jsize n = (*env)->GetArrayLength(env, pcm);
    jfloat *s = (*env)->GetFloatArrayElements(env, pcm, NULL);
    char text[8192] = "", word[32];
    append_word(text, sizeof text, pending);
    pending[0] = 0;
    for (jsize start = 0; start < n; start += FRAME) {
        jsize end = start + FRAME < n ? start + FRAME : n;
        double sum = 0;
        for (jsize i = start; i < end; i++) sum += (double) s[i] * s[i];
        if (sqrt(sum / (end - start)) < THRESHOLD) {
            if (end_run(word, sizeof word)) {
                append_word(text, sizeof text, pending);
                snprintf(pending, sizeof pending, "%s", word);
            }
            continue;
        }
        for (jsize i = start; i < end; i++) {
            if (run_samples > 0 && (s[i] >= 0) != (last_sample >= 0)) run_crossings++;
            last_sample = s[i];
            run_samples++;
        }
    }
    (*env)->ReleaseFloatArrayElements(env, pcm, s, JNI_ABORT);
    return update(env, text, pending);
}

JNIEXPORT jbyteArray JNICALL
Java_com_velleto_whistlekeyboard_engine_NativeNeedle_streamStop(JNIEnv *env, jobject self) {
    char text[64] = "", word[32];
    append_word(text, sizeof text, pending);
    if (end_run(word, sizeof word)) append_word(text, sizeof text, word);
    jbyteArray out = update(env, text, "");
    pending[0] = 0;
    language[0] = 0;
    return out;
}
