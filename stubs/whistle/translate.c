/*
 * Stand-in for the translation pipeline in libwhistle.so (engine.NativeTranslate), which can't
 * be had here. It is no neural translator: a pack's model/model.bin is read as a word list, one
 * "source<TAB>target" pair a line, and each word of each input line is replaced through it; a
 * word the list lacks is left as it is, and so is the punctuation that ends a word.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

struct pack {
    int count;
    char **source, **target;
};

static void throw_state(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

JNIEXPORT jlong JNICALL
Java_com_velleto_whistlekeyboard_engine_NativeTranslate_open(
        JNIEnv *env, jobject self, jstring modelDir, jstring sourceSpm, jstring targetSpm,
        jstring prefix, jint threads) {
    const char *dir = (*env)->GetStringUTFChars(env, modelDir, NULL);
    const char *spm = (*env)->GetStringUTFChars(env, sourceSpm, NULL);
    char path[4096], message[4200];
    snprintf(path, sizeof path, "%s/model.bin", dir);
    FILE *f = access(spm, R_OK) == 0 ? fopen(path, "r") : NULL;
    snprintf(message, sizeof message, "can't open the pack at %s", dir);
    (*env)->ReleaseStringUTFChars(env, modelDir, dir);
    (*env)->ReleaseStringUTFChars(env, sourceSpm, spm);
    if (!f) { throw_state(env, message); return 0; }

    struct pack *p = calloc(1, sizeof *p);
    char line[1024];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char *tab = strchr(line, '\t');
        if (!tab) continue;
        *tab = 0;
        p->source = realloc(p->source, (p->count + 1) * sizeof *p->source);
        p->target = realloc(p->target, (p->count + 1) * sizeof *p->target);
        p->source[p->count] = strdup(line);
        p->target[p->count] = strdup(tab + 1);
        p->count++;
    }
    fclose(f);
    return (jlong) (intptr_t) p;
}

static const char *lookup(const struct pack *p, const char *word) {
    for (int i = 0; i < p->count; i++) if (strcmp(p->source[i], word) == 0) return p->target[i];
    return word;
}

JNIEXPORT jbyteArray JNICALL
Java_com_velleto_whistlekeyboard_engine_NativeTranslate_translate(
        JNIEnv *env, jobject self, jlong handle, jbyteArray sentences, jint beamSize) {
    struct pack *p = (struct pack *) (intptr_t) handle;
    if (!p) { throw_state(env, "the pack is not open"); return NULL; }
    jsize n = (*env)->GetArrayLength(env, sentences);
    char *in = malloc(n + 1), *out = malloc(n + 64);
    size_t cap = n + 64, used = 0;
    (*env)->GetByteArrayRegion(env, sentences, 0, n, (jbyte *) in);
    in[n] = 0;
    for (char *s = in; ; s++) {
        size_t len = strcspn(s, " \n"), core = len;
        while (core > 0 && strchr(".,!?;:", s[core - 1])) core--;
        char end = s[len], word[1024];
        snprintf(word, sizeof word, "%.*s", (int) core, s);
        const char *translated = lookup(p, word);
        size_t need = strlen(translated) + (len - core) + 2;
        if (used + need > cap) out = realloc(out, cap = 2 * (used + need));
        used += sprintf(out + used, "%s%.*s%s", translated, (int) (len - core), s + core,
                        end == '\n' ? "\n" : end ? " " : "");
        if (!end) break;
        s += len;
    }
    jbyteArray result = (*env)->NewByteArray(env, (jsize) used);
    (*env)->SetByteArrayRegion(env, result, 0, (jsize) used, (const jbyte *) out);
    free(in);
    free(out);
    return result;
}

JNIEXPORT void JNICALL
Java_com_velleto_whistlekeyboard_engine_NativeTranslate_close(JNIEnv *env, jobject self, jlong handle) {
    struct pack *p = (struct pack *) (intptr_t) handle;
    if (!p) return;
    for (int i = 0; i < p->count; i++) { free(p->source[i]); free(p->target[i]); }
    free(p->source);
    free(p->target);
    free(p);
}
