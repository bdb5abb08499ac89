/* Stand-in for the P2P player engine behind com.solletia.player.core.player.NativePlayerN
 * (libp2pplayer.so). It decodes nothing. It reads the hash's data that the attached P2P download
 * SDK holds (the file <its folder>/<hash>, growing as it downloads; the hash and the total size come
 * from the path as NativePlayerN reads them). Once the data holds the MP4 header it reports the
 * source ready from a thread (ON_PREPARED, then the video size, on which the Java side calls
 * onPrepared), with the duration and size from that header (other data: the plain values below).
 * As the data grows it posts the share downloaded (ON_BUFFERING_UPDATE); while playing, the
 * position waits between ON_BEGIN_BUFFERING and ON_END_BUFFERING where the data has not got so far.
 * The player keeps its play/pause state and a position that advances with the clock up to the
 * duration, then reports completion. Its audio is silence, handed out at the pace it would play.
 * Times are whole seconds, as the Java side expects. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include "mp4.h"

#define DEFAULT_DURATION 3000 /* ms */
#define DEFAULT_WIDTH 640
#define DEFAULT_HEIGHT 360
#define RATE 44100 /* 16-bit stereo */
#define NP(name) Java_com_solletia_player_core_player_NativePlayerN_##name

enum { ON_PREPARED = 1, ON_COMPLETION = 3, ON_BEGIN_BUFFERING = 4, ON_END_BUFFERING = 5, ON_BUFFERING_UPDATE = 6,
       ON_VIDEO_SIZE_CHANGED = 7 };

static JavaVM *vm;
static jobject player;
static jmethodID m_post;
static pthread_t thread;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int opened, ready, playing, quit, stalled, duration, width, height;
static long long pos, since, total, data_start;
static char data[4096]; /* the hash's data file, "" when there is none */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) {
    vm = v;
    return JNI_VERSION_1_6;
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* under lock */
static long long position(void) {
    long long v = pos + (playing && !stalled ? now_ms() - since : 0);
    return v > duration ? duration : v;
}

/* the data needed to play up to ms, under lock */
static long long need(long long ms) {
    return total > data_start ? data_start + (total - data_start) * (ms < duration ? ms : duration) / duration : 0;
}

/* Reads the MP4 header from the data so far: 1 once its moov is read, 0 while it has not come, -1
 * when the source has no hash or its data is no MP4. */
static int read_header(void) {
    FILE *f = data[0] ? fopen(data, "rb") : NULL;
    unsigned char h[16];
    long long at = 0;
    int r = data[0] ? 0 : -1;
    size_t n;
    while (f && !r && fseeko(f, at, SEEK_SET) == 0 && (n = fread(h, 1, 16, f)) >= 8) {
        long long sz = be32(h), hl = sz == 1 ? 16 : 8;
        if (sz == 1 && n < 16)
            break;
        sz = sz == 1 ? (long long) be64(h + 8) : sz;
        if ((at == 0 && memcmp(h + 4, "ftyp", 4)) || sz < hl) {
            r = -1;
        } else if (!memcmp(h + 4, "mdat", 4)) {
            data_start = at + hl;
        } else if (!memcmp(h + 4, "moov", 4)) {
            unsigned char *m = malloc(sz - hl);
            if (m && fseeko(f, at + hl, SEEK_SET) == 0 && fread(m, 1, sz - hl, f) == (size_t) (sz - hl)) {
                parse_moov(m, sz - hl, &duration, &width, &height);
                r = duration > 0 ? 1 : -1;
            }
            free(m);
            if (!r)
                break;
            data_start = data_start ? data_start : at + sz;
        }
        at += sz;
    }
    if (f)
        fclose(f);
    return r;
}

static void post(JNIEnv *env, int what, int a1, int a2) {
    (*env)->CallVoidMethod(env, player, m_post, what, a1, a2);
    (*env)->ExceptionClear(env);
}

static void *run(void *arg) {
    JNIEnv *env;
    int percent = -1;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    for (;;) {
        struct stat st;
        long long len = data[0] && stat(data, &st) == 0 ? st.st_size : 0;
        int header = ready ? 0 : read_header();
        if (header < 0) {
            duration = DEFAULT_DURATION;
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
            data_start = 0;
        }
        int pc = total > 0 ? (int) ((len < total ? len : total) * 100 / total) : 100;
        if (pc != percent)
            post(env, ON_BUFFERING_UPDATE, percent = pc, 0);
        pthread_mutex_lock(&lock);
        ready |= header != 0;
        int was = stalled;
        if (ready && !stalled && playing && len < total && len < need(position())) {
            pos = position();
            stalled = 1;
        } else if (stalled && (len >= total || len >= need(pos + 1000))) {
            since = now_ms();
            stalled = 0;
        }
        int done = playing && ready && position() >= duration;
        if (done) {
            playing = 0;
            pos = duration;
        }
        int q = quit, buffering = stalled - was;
        pthread_mutex_unlock(&lock);
        if (q)
            break;
        if (header) {
            post(env, ON_PREPARED, 0, 0);
            post(env, ON_VIDEO_SIZE_CHANGED, width, height);
        }
        if (buffering)
            post(env, buffering > 0 ? ON_BEGIN_BUFFERING : ON_END_BUFFERING, 0, 0);
        if (done)
            post(env, ON_COMPLETION, 0, 0);
        struct timespec t = {0, 40000000L};
        nanosleep(&t, NULL);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static int close_player(void) {
    pthread_mutex_lock(&lock);
    int was = opened;
    quit = 1;
    opened = ready = playing = stalled = 0;
    pos = 0;
    pthread_mutex_unlock(&lock);
    if (was)
        pthread_join(thread, NULL);
    return 0;
}

JNIEXPORT void JNICALL NP(classInitNative)(JNIEnv *env, jclass cls) {
    m_post = (*env)->GetMethodID(env, cls, "postEventFromNative", "(III)V");
}

JNIEXPORT void JNICALL NP(playernative_1setup)(JNIEnv *env, jobject thiz) {
    if (player)
        (*env)->DeleteGlobalRef(env, player);
    player = (*env)->NewGlobalRef(env, thiz);
}

JNIEXPORT void JNICALL NP(playernative_1release)(JNIEnv *env, jobject thiz) {
    if (player && (*env)->IsSameObject(env, player, thiz)) {
        close_player();
        (*env)->DeleteGlobalRef(env, player);
        player = NULL;
    }
}

/* The hash's data file in the attached SDK's folder: the hash is the first 40-character field of
 * the path (fields between '/' and '|'), the total size the all-digit field before it. */
static void find_data(JNIEnv *env, jobject thiz, jstring path) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    jfieldID f = (*env)->GetStaticFieldID(env, c, "mP2pInstance", "Lcom/solletia/player/core/p2p/IP2PManager;");
    jobject sdk = f ? (*env)->GetStaticObjectField(env, c, f) : NULL;
    jfieldID d = sdk ? (*env)->GetFieldID(env, (*env)->GetObjectClass(env, sdk), "cacheDir", "Ljava/io/File;") : NULL;
    jobject dir = d ? (*env)->GetObjectField(env, sdk, d) : NULL;
    jstring dp = dir ? (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir), "getPath", "()Ljava/lang/String;")) : NULL;
    (*env)->ExceptionClear(env);
    const char *s = (*env)->GetStringUTFChars(env, path, NULL), *dir_path = dp ? (*env)->GetStringUTFChars(env, dp, NULL) : NULL;
    char *copy = strdup(s), *save, *prev = "";
    data[0] = 0;
    total = 0;
    for (char *t = strtok_r(copy, "/|", &save); t && dir_path; prev = t, t = strtok_r(NULL, "/|", &save)) {
        if (strlen(t) == 40) {
            snprintf(data, sizeof data, "%s/%s", dir_path, t);
            total = strspn(prev, "0123456789") == strlen(prev) ? atoll(prev) : 0;
            break;
        }
    }
    free(copy);
    (*env)->ReleaseStringUTFChars(env, path, s);
    if (dir_path)
        (*env)->ReleaseStringUTFChars(env, dp, dir_path);
}

JNIEXPORT jint JNICALL NP(playeropen)(JNIEnv *env, jobject thiz, jstring path, jdouble start, jint net, jint size) {
    close_player();
    find_data(env, thiz, path);
    duration = width = height = 0;
    data_start = 0;
    quit = 0;
    pos = (long long) (start * 1000);
    opened = pthread_create(&thread, NULL, run, NULL) == 0;
    return opened ? 0 : -1;
}

JNIEXPORT jint JNICALL NP(playerclose)(JNIEnv *env, jobject thiz) { return close_player(); }
JNIEXPORT void JNICALL NP(_1reset)(JNIEnv *env, jobject thiz) { close_player(); }

static int set_playing(int on) {
    pthread_mutex_lock(&lock);
    if (opened && playing != on) {
        pos = position();
        since = now_ms();
        playing = on;
    }
    pthread_mutex_unlock(&lock);
    return opened ? 0 : -1;
}

JNIEXPORT jint JNICALL NP(playerplay)(JNIEnv *env, jobject thiz) { return set_playing(1); }
JNIEXPORT jint JNICALL NP(playerpause)(JNIEnv *env, jobject thiz) { return set_playing(0); }

JNIEXPORT jint JNICALL NP(playerseek)(JNIEnv *env, jobject thiz, jdouble s) {
    pthread_mutex_lock(&lock);
    pos = s < 0 ? 0 : s * 1000 > duration ? duration : (long long) (s * 1000);
    since = now_ms();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL NP(playergetCurrentTime)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int v = (int) (position() / 1000);
    pthread_mutex_unlock(&lock);
    return v;
}

JNIEXPORT jint JNICALL NP(playergetDuration)(JNIEnv *env, jobject thiz) { return ready ? duration / 1000 : 0; }
JNIEXPORT jboolean JNICALL NP(playerIsPlaying)(JNIEnv *env, jobject thiz) { return playing; }
JNIEXPORT jint JNICALL NP(playerattach)(JNIEnv *env, jobject thiz, jobject surface) { return 0; }
JNIEXPORT jint JNICALL NP(playerdetach)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL NP(playergetVideoWidth)(JNIEnv *env, jobject thiz) { return ready ? width : 0; }
JNIEXPORT jint JNICALL NP(playergetVideoHeight)(JNIEnv *env, jobject thiz) { return ready ? height : 0; }
JNIEXPORT jint JNICALL NP(playercreate)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL NP(getSamplingRate)(JNIEnv *env, jclass c) { return RATE; }
JNIEXPORT jint JNICALL NP(getBytePerSample)(JNIEnv *env, jclass c) { return 2; }
JNIEXPORT jint JNICALL NP(getChannelCount)(JNIEnv *env, jclass c) { return 2; }
JNIEXPORT jint JNICALL NP(getVideoRate)(JNIEnv *env, jclass c) { return 0; }
JNIEXPORT jstring JNICALL NP(getVersion)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "1.0"); }
JNIEXPORT void JNICALL NP(startDrawFrame)(JNIEnv *env, jobject thiz) {}

/* silence, given out no faster than it plays */
JNIEXPORT jint JNICALL NP(getNativeAudioData)(JNIEnv *env, jobject thiz, jbyteArray buf, jint n) {
    long long ms = n * 1000LL / (RATE * 4);
    struct timespec t = {(ms + 1) / 1000, (ms + 1) % 1000 * 1000000L};
    nanosleep(&t, NULL);
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    memset(b, 0, n);
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
    return n;
}
