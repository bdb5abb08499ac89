/* Stand-in for the P2P player engine behind com.solletia.player.core.player.NativePlayerN
 * (libp2pplayer.so). It decodes nothing and reads nothing (the P2P download SDK holds the data).
 * playeropen reports the source ready from a thread (ON_PREPARED, then the video size, on which
 * the Java side calls onPrepared); the player keeps its play/pause state and a position that
 * advances with the clock up to the plain duration below, then reports completion. Its audio is
 * silence, handed out at the pace it would play. Times are whole seconds, as the Java side expects. */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>

#define DURATION 3000 /* ms */
#define WIDTH 640
#define HEIGHT 360
#define RATE 44100 /* 16-bit stereo */
#define NP(name) Java_com_solletia_player_core_player_NativePlayerN_##name

enum { ON_PREPARED = 1, ON_COMPLETION = 3, ON_VIDEO_SIZE_CHANGED = 7 };

static JavaVM *vm;
static jobject player;
static jmethodID m_post;
static pthread_t thread;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int opened, playing, quit;
static long long pos, since;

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
    long long v = pos + (playing ? now_ms() - since : 0);
    return v > DURATION ? DURATION : v;
}

static void post(JNIEnv *env, int what, int a1, int a2) {
    (*env)->CallVoidMethod(env, player, m_post, what, a1, a2);
    (*env)->ExceptionClear(env);
}

static void *run(void *arg) {
    JNIEnv *env;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    post(env, ON_PREPARED, 0, 0);
    post(env, ON_VIDEO_SIZE_CHANGED, WIDTH, HEIGHT);
    for (;;) {
        struct timespec t = {0, 40000000L};
        nanosleep(&t, NULL);
        pthread_mutex_lock(&lock);
        int done = playing && position() >= DURATION;
        if (done) {
            playing = 0;
            pos = DURATION;
        }
        int q = quit;
        pthread_mutex_unlock(&lock);
        if (q)
            break;
        if (done)
            post(env, ON_COMPLETION, 0, 0);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static int close_player(void) {
    pthread_mutex_lock(&lock);
    int was = opened;
    quit = 1;
    opened = playing = 0;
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

JNIEXPORT jint JNICALL NP(playeropen)(JNIEnv *env, jobject thiz, jstring path, jdouble start, jint net, jint size) {
    close_player();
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
    pos = s < 0 ? 0 : s * 1000 > DURATION ? DURATION : (long long) (s * 1000);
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

JNIEXPORT jint JNICALL NP(playergetDuration)(JNIEnv *env, jobject thiz) { return opened ? DURATION / 1000 : 0; }
JNIEXPORT jboolean JNICALL NP(playerIsPlaying)(JNIEnv *env, jobject thiz) { return playing; }
JNIEXPORT jint JNICALL NP(playerattach)(JNIEnv *env, jobject thiz, jobject surface) { return 0; }
JNIEXPORT jint JNICALL NP(playerdetach)(JNIEnv *env, jobject thiz) { return 0; }
JNIEXPORT jint JNICALL NP(playergetVideoWidth)(JNIEnv *env, jobject thiz) { return opened ? WIDTH : 0; }
JNIEXPORT jint JNICALL NP(playergetVideoHeight)(JNIEnv *env, jobject thiz) { return opened ? HEIGHT : 0; }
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
