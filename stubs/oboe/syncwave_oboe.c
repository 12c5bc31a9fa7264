/*
 * Stand-in for the native audio library libsyncwave_oboe (OboeEngine's JNI side), which is not in
 * the project. It stands in for the phone's low-latency audio output: there is no sound device
 * here, so a mixer thread consumes the two decks' buffers at the sample rate, mixes the sampler
 * pads in on their scheduled output frames, applies the master gain and feeds the recording tap
 * (the mixed output read by DjRecorder and PadRecorder), then drops the result.
 *
 * Build on this machine (x86-64 Linux, JDK 17):
 *   gcc -O2 -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *       -o stubs/oboe/libsyncwave_oboe.so stubs/oboe/syncwave_oboe.c -lpthread
 * and run the JVM with -Djava.library.path=stubs/oboe so System.loadLibrary("syncwave_oboe")
 * finds it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define DECKS 2
#define PADS 64
#define BLOCK_MS 10

typedef struct {
    int16_t *ring;          /* stereo frames */
    long cap;               /* frames */
    long long written, consumed;
    int playing;
} Deck;

typedef struct {
    float *pcm;             /* stereo frames */
    long frames;
    long long start;        /* output frame the voice starts on */
    long pos;               /* source frame */
    long long stopAt;       /* output frame the voice stops on, -1 none */
    int loop, on;
    float gain;
    /* a pending source swap (samplerSwap) */
    float *next;
    long nextFrames, nextPos;
    long long swapAt;
} Voice;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t thread;
static int running, rate = 48000;
static float master = 1.f, samplerGain = 1.f, padGain[PADS];
static Deck decks[DECKS];
static Voice voices[PADS];
static long long outFrames;
static int16_t *rec;
static long recCap, recHead, recCount;
static int recording;
static long long recDropped;

static void voiceFree(Voice *v) {
    free(v->pcm); free(v->next);
    memset(v, 0, sizeof *v);
    v->stopAt = -1;
}

static float clampf(float x) { return x > 1.f ? 1.f : x < -1.f ? -1.f : x; }

/* Mixes one block of n output frames starting at output frame `at`. */
static void mixBlock(float *mix, int n, long long at) {
    memset(mix, 0, sizeof(float) * 2 * n);
    for (int d = 0; d < DECKS; d++) {
        Deck *k = &decks[d];
        if (!k->playing || !k->ring) continue;
        long long have = k->written - k->consumed;
        int take = have < n ? (int) have : n;
        for (int i = 0; i < take; i++) {
            long idx = (long) ((k->consumed + i) % k->cap) * 2;
            mix[2 * i] += k->ring[idx] / 32768.f;
            mix[2 * i + 1] += k->ring[idx + 1] / 32768.f;
        }
        k->consumed += take;
    }
    for (int p = 0; p < PADS; p++) {
        Voice *v = &voices[p];
        if (!v->on) continue;
        for (int i = 0; i < n && v->on; i++) {
            long long t = at + i;
            if (v->next && t >= v->swapAt) {
                free(v->pcm);
                v->pcm = v->next; v->frames = v->nextFrames; v->pos = v->nextPos;
                v->next = NULL;
            }
            if (v->stopAt >= 0 && t >= v->stopAt) { voiceFree(v); break; }
            if (t < v->start) continue;
            if (v->pos >= v->frames) {
                if (!v->loop || v->frames <= 0) { voiceFree(v); break; }
                v->pos = 0;
            }
            float g = v->gain * padGain[p] * samplerGain;
            mix[2 * i] += v->pcm[2 * v->pos] * g;
            mix[2 * i + 1] += v->pcm[2 * v->pos + 1] * g;
            v->pos++;
        }
    }
    for (int i = 0; i < 2 * n; i++) mix[i] = clampf(mix[i] * master);
    if (recording && rec) {
        for (int i = 0; i < n; i++) {
            if (recCount >= recCap) { recDropped++; continue; }
            long w = (recHead + recCount) % recCap;
            rec[2 * w] = (int16_t) (mix[2 * i] * 32767.f);
            rec[2 * w + 1] = (int16_t) (mix[2 * i + 1] * 32767.f);
            recCount++;
        }
    }
}

static long long nowNs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

static void *run(void *arg) {
    (void) arg;
    long long t0 = nowNs(), done = 0;
    float *mix = malloc(sizeof(float) * 2 * rate);
    struct timespec nap = {0, BLOCK_MS * 1000000L};
    while (1) {
        nanosleep(&nap, NULL);
        pthread_mutex_lock(&lock);
        if (!running) { pthread_mutex_unlock(&lock); break; }
        long long due = (nowNs() - t0) * rate / 1000000000LL;
        while (done < due) {
            int n = due - done > rate / 10 ? rate / 10 : (int) (due - done);
            mixBlock(mix, n, outFrames);
            outFrames += n;
            done += n;
        }
        pthread_mutex_unlock(&lock);
    }
    free(mix);
    return NULL;
}

#define FN(ret, name) JNIEXPORT ret JNICALL Java_tech_bellevo_syncwave_OboeEngine_##name

FN(jboolean, nativeStart)(JNIEnv *env, jclass c, jint sampleRate, jint channels) {
    pthread_mutex_lock(&lock);
    if (running) { pthread_mutex_unlock(&lock); return JNI_TRUE; }
    rate = sampleRate > 0 ? sampleRate : 48000;
    for (int d = 0; d < DECKS; d++) {
        free(decks[d].ring);
        memset(&decks[d], 0, sizeof(Deck));
        decks[d].cap = rate * 2;
        decks[d].ring = calloc((size_t) decks[d].cap * 2, sizeof(int16_t));
    }
    for (int p = 0; p < PADS; p++) { voiceFree(&voices[p]); padGain[p] = 1.f; }
    free(rec);
    recCap = rate * 10;
    rec = calloc((size_t) recCap * 2, sizeof(int16_t));
    recHead = recCount = 0;
    outFrames = 0;
    running = 1;
    pthread_mutex_unlock(&lock);
    return pthread_create(&thread, NULL, run, NULL) == 0 ? JNI_TRUE : JNI_FALSE;
}

FN(void, nativeStop)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    int was = running;
    running = 0;
    pthread_mutex_unlock(&lock);
    if (was) pthread_join(thread, NULL);
}

FN(jint, nativeSampleRate)(JNIEnv *env, jclass c) { return rate; }
FN(void, nativeSetMaster)(JNIEnv *env, jclass c, jfloat v) { master = v; }
FN(jboolean, nativeIsRunning)(JNIEnv *env, jclass c) { return running ? JNI_TRUE : JNI_FALSE; }
FN(jlong, nativeOutFrames)(JNIEnv *env, jclass c) { return running ? (jlong) outFrames : -1; }

static int deckOk(int d) { return d >= 0 && d < DECKS && decks[d].ring; }

FN(void, nativeSetPlaying)(JNIEnv *env, jclass c, jint d, jboolean on) {
    pthread_mutex_lock(&lock);
    if (deckOk(d)) decks[d].playing = on;
    pthread_mutex_unlock(&lock);
}

FN(jlong, nativeFramesConsumed)(JNIEnv *env, jclass c, jint d) { return deckOk(d) ? decks[d].consumed : 0; }
FN(jlong, nativeFramesWritten)(JNIEnv *env, jclass c, jint d) { return deckOk(d) ? decks[d].written : 0; }
FN(jint, nativeBufferedFrames)(JNIEnv *env, jclass c, jint d) { return deckOk(d) ? (jint) (decks[d].written - decks[d].consumed) : 0; }

FN(void, nativeClear)(JNIEnv *env, jclass c, jint d) {
    pthread_mutex_lock(&lock);
    if (deckOk(d)) decks[d].consumed = decks[d].written;
    pthread_mutex_unlock(&lock);
}

/* Copies up to `frames` frames of 16-bit audio (mono is doubled) into a deck's ring. */
static jint deckWrite(int d, const int16_t *src, jint frames, jint channels) {
    if (!deckOk(d) || channels < 1) return 0;
    pthread_mutex_lock(&lock);
    Deck *k = &decks[d];
    long long room = k->cap - (k->written - k->consumed);
    jint n = frames < room ? frames : (jint) room;
    for (jint i = 0; i < n; i++) {
        long idx = (long) ((k->written + i) % k->cap) * 2;
        k->ring[idx] = src[i * channels];
        k->ring[idx + 1] = src[i * channels + (channels > 1 ? 1 : 0)];
    }
    k->written += n;
    pthread_mutex_unlock(&lock);
    return n;
}

FN(jint, nativeWriteI16)(JNIEnv *env, jclass c, jint d, jshortArray samples, jint frames, jint channels) {
    jshort *s = (*env)->GetShortArrayElements(env, samples, NULL);
    jint n = deckWrite(d, s, frames, channels);
    (*env)->ReleaseShortArrayElements(env, samples, s, JNI_ABORT);
    return n;
}

FN(jint, nativeWriteDirect)(JNIEnv *env, jclass c, jint d, jobject buf, jint frames, jint channels) {
    int16_t *s = (*env)->GetDirectBufferAddress(env, buf);
    if (!s) return 0;
    return deckWrite(d, s, frames, channels);
}

FN(void, nativeRecStart)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    recHead = recCount = 0;
    recDropped = 0;
    recording = 1;
    pthread_mutex_unlock(&lock);
}

FN(void, nativeRecStop)(JNIEnv *env, jclass c) { recording = 0; }
FN(jlong, nativeRecDropped)(JNIEnv *env, jclass c) { return recDropped; }

FN(jint, nativeRecRead)(JNIEnv *env, jclass c, jshortArray dst, jint maxFrames) {
    jint room = (*env)->GetArrayLength(env, dst) / 2;
    if (maxFrames > room) maxFrames = room;
    pthread_mutex_lock(&lock);
    jint n = recCount < maxFrames ? (jint) recCount : maxFrames;
    jshort *out = (*env)->GetShortArrayElements(env, dst, NULL);
    for (jint i = 0; i < n; i++) {
        long r = (recHead + i) % recCap;
        out[2 * i] = rec[2 * r];
        out[2 * i + 1] = rec[2 * r + 1];
    }
    recHead = (recHead + n) % (recCap ? recCap : 1);
    recCount -= n;
    (*env)->ReleaseShortArrayElements(env, dst, out, 0);
    pthread_mutex_unlock(&lock);
    return n;
}

/* Copies a stereo float array into native memory; *frames gets its length in frames. */
static float *copyPcm(JNIEnv *env, jfloatArray a, long *frames) {
    jsize len = (*env)->GetArrayLength(env, a);
    float *p = malloc(sizeof(float) * (len > 0 ? len : 1));
    (*env)->GetFloatArrayRegion(env, a, 0, len, p);
    *frames = len / 2;
    return p;
}

/* Starts pad `pad` on output frame `at` (now when in the past), entering the audio at source frame `from`. */
FN(void, nativeSamplerPlay)(JNIEnv *env, jclass c, jint pad, jfloatArray pcm, jlong at, jint from,
                            jboolean loop, jfloat gain, jboolean restart) {
    if (pad < 0 || pad >= PADS) return;
    long frames;
    float *p = copyPcm(env, pcm, &frames);
    pthread_mutex_lock(&lock);
    Voice *v = &voices[pad];
    if (v->on && !restart) { free(p); pthread_mutex_unlock(&lock); return; }
    voiceFree(v);
    v->pcm = p; v->frames = frames;
    v->start = at > outFrames ? at : outFrames;
    v->pos = from > 0 && from < frames ? from : 0;
    v->loop = loop; v->gain = gain; v->on = 1;
    pthread_mutex_unlock(&lock);
}

/* From output frame `at`, a sounding pad plays `pcm` instead, entering it at source frame `from`. */
FN(void, nativeSamplerSwap)(JNIEnv *env, jclass c, jint pad, jfloatArray pcm, jlong at, jint from) {
    if (pad < 0 || pad >= PADS) return;
    long frames;
    float *p = copyPcm(env, pcm, &frames);
    pthread_mutex_lock(&lock);
    Voice *v = &voices[pad];
    if (!v->on) { free(p); pthread_mutex_unlock(&lock); return; }
    free(v->next);
    v->next = p; v->nextFrames = frames;
    v->nextPos = from > 0 && from < frames ? from : 0;
    v->swapAt = at;
    pthread_mutex_unlock(&lock);
}

/* Stops a pad on output frame `at`, or at once when `at` is negative. */
FN(void, nativeSamplerStop)(JNIEnv *env, jclass c, jint pad, jlong at) {
    if (pad < 0 || pad >= PADS) return;
    pthread_mutex_lock(&lock);
    if (at < 0) voiceFree(&voices[pad]);
    else if (voices[pad].on) voices[pad].stopAt = at;
    pthread_mutex_unlock(&lock);
}

FN(void, nativeSamplerStopAll)(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    for (int p = 0; p < PADS; p++) voiceFree(&voices[p]);
    pthread_mutex_unlock(&lock);
}

FN(void, nativeSamplerGain)(JNIEnv *env, jclass c, jfloat v) { samplerGain = v; }
FN(void, nativeSamplerPadGain)(JNIEnv *env, jclass c, jint pad, jfloat v) { if (pad >= 0 && pad < PADS) padGain[pad] = v; }
FN(jboolean, nativeSamplerActive)(JNIEnv *env, jclass c, jint pad) { return pad >= 0 && pad < PADS && voices[pad].on ? JNI_TRUE : JNI_FALSE; }
