/* Stand-in for the software video engine behind media/WonderPlayer (libvideoplayer.so, with
 * subtitle.c). It decodes nothing. It reads the source: a file, or an http stream through the
 * player's video cache (startDownload, getInfo, seek, fillBuffer), an HLS playlist first and then
 * its segments (a live one, without #EXT-X-ENDLIST, which the HLS cache takes not, as a plain
 * stream, and no segments). Duration and video size come from the MP4 header (moov/mvhd,
 * trak/tkhd), an HLS duration from the playlist's #EXTINF, an MP3's from its frame header's bit
 * rate and its size, anything else from the plain values below. It plays by the clock: the
 * position advances while playing, the stream is read as far as the position has got (to the end
 * once cache play is on) and the audio output gets silence. Events go back through
 * postEventFromNative. getFrameAtTime gives a plain grey RGB565 frame of the video size. */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include "mp4.h"

#define DEFAULT_DURATION 10000 /* ms */
#define DEFAULT_WIDTH 640
#define DEFAULT_HEIGHT 360
#define RATE 44100 /* silence: 16-bit stereo */
#define TICK 40 /* ms */
#define CHUNK 65536
#define MAX_PLAYERS 64
#define WP(name) Java_com_tencent_mtt_video_internal_media_WonderPlayer_##name

enum { PREPARED = 1, COMPLETE = 2, BUFFERING = 3, SEEK_COMPLETE = 4, VIDEO_SIZE = 5, START_SHOWING = 6, ERROR = 100 };
enum { FILE_SRC, HTTP_SRC, HLS_SRC };

typedef struct {
    jobject self, weak, audio;
    char *src;
    int kind, audio_ok;
    const char *container;
    FILE *file;
    long long base; /* offset of a descriptor's data in its file */
    pthread_t thread;
    int started;
    pthread_mutex_t lock;
    pthread_cond_t cond;
    int quit, prepared, failed, playing, shown, cache_play, seek_to, seek_post, live;
    long long pos, since; /* position in ms at clock time since */
    int duration, width, height;
    long long total, data_start, read_pos; /* stream bytes; total -1 when unknown (HLS) */
    int *seg_end, segs; /* HLS: end of each segment in ms */
} Player;

static JavaVM *vm;
static Player *players[MAX_PLAYERS];
static pthread_mutex_t table = PTHREAD_MUTEX_INITIALIZER;
static jclass wp_class;
static jfieldID f_context;
static jmethodID m_post, m_download, m_fill, m_seek, m_info, a_open, a_write, a_play, a_pause, a_flush, a_release;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *v, void *reserved) {
    vm = v;
    return JNI_VERSION_1_6;
}

static long long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000LL + t.tv_nsec / 1000000;
}

/* under p->lock */
static long long position(Player *p) {
    long long v = p->pos + (p->playing ? now_ms() - p->since : 0);
    return v > p->duration ? p->duration : v;
}

static void set_pos(Player *p, long long v) {
    p->pos = v;
    p->since = now_ms();
}

/* under table */
static Player *lookup(JNIEnv *env, jobject thiz) {
    int i = (*env)->GetIntField(env, thiz, f_context);
    return i > 0 && i <= MAX_PLAYERS ? players[i - 1] : NULL;
}

static void post(JNIEnv *env, Player *p, int what, int a1, int a2) {
    (*env)->CallStaticVoidMethod(env, wp_class, m_post, p->weak, what, a1, a2, NULL);
    (*env)->ExceptionClear(env);
}

static void audio(JNIEnv *env, Player *p, jmethodID m) {
    if (p->audio_ok) {
        (*env)->CallVoidMethod(env, p->audio, m);
        (*env)->ExceptionClear(env);
    }
}

/* up to n bytes: > 0 read, 0 end, -1 error, -2 not now (stopped, paused, network changed) */
static int readsome(JNIEnv *env, Player *p, jbyteArray jb, char *buf, int n) {
    if (p->file) {
        size_t r = fread(buf, 1, n, p->file);
        return r > 0 ? (int) r : ferror(p->file) ? -1 : 0;
    }
    jint r = (*env)->CallIntMethod(env, p->self, m_fill, jb, n);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (r > 0)
        (*env)->GetByteArrayRegion(env, jb, 0, r, (jbyte *) buf);
    return r < -1 ? -2 : r;
}

/* exactly n bytes into buf (NULL: skip them), or -1 */
static int readn(JNIEnv *env, Player *p, jbyteArray jb, char *buf, long long n) {
    static char skip[CHUNK];
    for (long long got = 0; got < n;) {
        int want = n - got > CHUNK ? CHUNK : (int) (n - got);
        int r = readsome(env, p, jb, buf ? buf + got : skip, want);
        if (r <= 0)
            return -1;
        got += r;
        p->read_pos += r;
    }
    return 0;
}

static void seek_stream(JNIEnv *env, Player *p, int seg, long long at) {
    p->read_pos = at;
    if (p->file) {
        fseeko(p->file, p->base + at, SEEK_SET);
    } else {
        (*env)->CallLongMethod(env, p->self, m_seek, seg, (jlong) at, 0);
        (*env)->ExceptionClear(env);
    }
}

/* Reads the MP4 boxes up to moov and leaves the stream at the media data. -1 when it is no MP4;
 * a failed read leaves the duration 0. */
static int read_mp4(JNIEnv *env, Player *p, jbyteArray jb, char *buf) {
    long long at = 0, mdat = -1;
    int moov = 0;
    while (!moov) {
        unsigned char *h = (unsigned char *) buf;
        if (readn(env, p, jb, buf, 8) < 0)
            break;
        long long sz = be32(h), hl = 8;
        if (at == 0 && memcmp(h + 4, "ftyp", 4))
            return -1;
        int is_moov = !memcmp(h + 4, "moov", 4), is_mdat = !memcmp(h + 4, "mdat", 4);
        if (sz == 1) {
            if (readn(env, p, jb, buf, 8) < 0)
                break;
            sz = (long long) be64(h);
            hl = 16;
        }
        if (sz == 0 || sz < hl)
            break;
        if (is_mdat)
            mdat = at + hl;
        if (is_moov && sz - hl <= 16 * CHUNK) {
            unsigned char *m = malloc(sz - hl);
            if (m && readn(env, p, jb, (char *) m, sz - hl) == 0) {
                parse_moov(m, sz - hl, &p->duration, &p->width, &p->height);
                moov = 1;
            }
            free(m);
            if (!moov)
                break;
        } else if (sz - hl <= CHUNK) {
            if (readn(env, p, jb, NULL, sz - hl) < 0)
                break;
        } else {
            seek_stream(env, p, 0, at + sz);
        }
        at += sz;
    }
    p->data_start = mdat >= 0 ? mdat : at;
    if (p->read_pos != p->data_start)
        seek_stream(env, p, 0, p->data_start);
    return 0;
}

static int read_playlist(JNIEnv *env, Player *p, jbyteArray jb) {
    int n = 0, r;
    char *text = malloc(16 * CHUNK + 1), *save;
    seek_stream(env, p, -1, 0);
    while (text && n < 16 * CHUNK && (r = readsome(env, p, jb, text + n, 16 * CHUNK - n > CHUNK ? CHUNK : 16 * CHUNK - n)) > 0)
        n += r;
    if (!text)
        return -1;
    text[n] = 0;
    p->live = !strstr(text, "#EXT-X-ENDLIST");
    double t = 0;
    for (char *line = strtok_r(text, "\r\n", &save); line; line = strtok_r(NULL, "\r\n", &save)) {
        if (!strncmp(line, "#EXTINF:", 8)) {
            t += atof(line + 8) * 1000;
        } else if (line[0] && line[0] != '#') {
            p->seg_end = realloc(p->seg_end, (p->segs + 1) * sizeof(int));
            p->seg_end[p->segs++] = (int) t;
        }
    }
    free(text);
    if (!p->segs)
        return -1;
    p->duration = (int) t;
    p->total = -1;
    p->container = "mpegts";
    if (!p->live)
        seek_stream(env, p, 0, 0);
    return 0;
}

/* An MP3's bit rate (bit/s) from its first frame header (MPEG audio layer III), after an ID3v2 tag
 * (the audio data starts after it); 0 when it is none. */
static int read_mp3(JNIEnv *env, Player *p, jbyteArray jb, char *buf) {
    static const short kbps[2][16] = {{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
                                      {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}};
    unsigned char *b = (unsigned char *) buf;
    if (readn(env, p, jb, buf, 10) < 0)
        return 0;
    if (!memcmp(b, "ID3", 3)) {
        p->data_start = 10 + ((b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f));
        seek_stream(env, p, 0, p->data_start);
        if (readn(env, p, jb, buf, 4) < 0)
            return 0;
    }
    seek_stream(env, p, 0, p->data_start);
    return b[0] == 0xff && (b[1] & 0xe6) == 0xe2 ? kbps[(b[1] >> 3 & 3) != 3][b[2] >> 4] * 1000 : 0;
}

/* The source through the player's video cache: type 1 HLS, 0 a file cache, 2 a plain stream */
static int download(JNIEnv *env, Player *p, int type) {
    jstring url = (*env)->NewStringUTF(env, p->src), dir = (*env)->NewStringUTF(env, "");
    jint r = (*env)->CallIntMethod(env, p->self, m_download, url, NULL, dir, type);
    (*env)->ExceptionClear(env);
    (*env)->DeleteLocalRef(env, url);
    (*env)->DeleteLocalRef(env, dir);
    return r;
}

static int open_source(JNIEnv *env, Player *p, jbyteArray jb, char *buf) {
    if (p->kind == FILE_SRC) {
        if (!p->file) {
            const char *path = strncmp(p->src, "file://", 7) ? p->src : p->src + 7;
            if (!(p->file = fopen(path, "rb")))
                return -1;
        }
        fseeko(p->file, 0, SEEK_END);
        p->total = ftello(p->file) - p->base;
        fseeko(p->file, p->base, SEEK_SET);
    } else {
        if (download(env, p, p->kind == HLS_SRC) < 0)
            return -1;
        /* the HLS cache takes no live playlist: that one is read as a plain stream */
        if (p->kind == HLS_SRC)
            return !read_playlist(env, p, jb) || (!download(env, p, 2) && !read_playlist(env, p, jb) && p->live) ? 0 : -1;
    }
    p->container = "mp4";
    int mp3 = 0;
    if (read_mp4(env, p, jb, buf) < 0) {
        p->container = "";
        p->duration = DEFAULT_DURATION;
        p->width = DEFAULT_WIDTH;
        p->height = DEFAULT_HEIGHT;
        p->data_start = 0;
        seek_stream(env, p, 0, 0);
        mp3 = read_mp3(env, p, jb, buf);
    }
    if (p->kind == HTTP_SRC && p->duration > 0) {
        p->total = (*env)->CallLongMethod(env, p->self, m_seek, 0, (jlong) 0, 65536);
        (*env)->ExceptionClear(env);
        jstring jump = (*env)->CallObjectMethod(env, p->self, m_info, NULL, 1);
        (*env)->ExceptionClear(env);
        if (jump && (*env)->GetStringUTFLength(env, jump) > 0) {
            const char *s = (*env)->GetStringUTFChars(env, jump, NULL);
            free(p->src);
            p->src = strdup(s);
            (*env)->ReleaseStringUTFChars(env, jump, s);
        }
    }
    if (mp3 > 0 && p->total > p->data_start)
        p->duration = (int) ((p->total - p->data_start) * 8000 / mp3);
    return p->duration > 0 ? 0 : -1;
}

/* Reads the stream as far as the position has got; 1 at its end, -1 on an error. */
static int feed(JNIEnv *env, Player *p, jbyteArray jb, char *buf, long long pos, int all) {
    long long target = all ? -1 : p->total > 0 ? p->data_start + (p->total - p->data_start) * pos / p->duration : p->read_pos + CHUNK;
    while (target < 0 || p->read_pos < target) {
        int want = target < 0 || target - p->read_pos > CHUNK ? CHUNK : (int) (target - p->read_pos);
        int r = readsome(env, p, jb, buf, want);
        if (r == 0)
            return 1;
        if (r < 0)
            return r == -1 ? -1 : 0;
        p->read_pos += r;
    }
    return 0;
}

static void reposition(JNIEnv *env, Player *p, long long ms) {
    if (p->kind == HLS_SRC) {
        int i = 0;
        while (i < p->segs - 1 && p->seg_end[i] <= ms)
            i++;
        seek_stream(env, p, i, 0);
    } else {
        seek_stream(env, p, 0, p->data_start + (p->total > p->data_start ? (p->total - p->data_start) * ms / p->duration : 0));
    }
}

static void *run(void *arg) {
    Player *p = arg;
    JNIEnv *env;
    char *buf = malloc(CHUNK);
    int ended = 0;
    (*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &env, NULL);
    jbyteArray jb = (*env)->NewByteArray(env, CHUNK), silence = (*env)->NewByteArray(env, RATE * 4 * TICK / 1000);
    if (!buf || open_source(env, p, jb, buf) < 0) {
        pthread_mutex_lock(&p->lock);
        p->failed = 1;
        pthread_cond_broadcast(&p->cond);
        pthread_mutex_unlock(&p->lock);
        if (!p->quit)
            post(env, p, ERROR, 1, 0);
        goto out;
    }
    p->audio_ok = (*env)->CallIntMethod(env, p->audio, a_open, RATE, 2, 2) > 0;
    (*env)->ExceptionClear(env);
    if (p->width > 0)
        post(env, p, VIDEO_SIZE, p->width, p->height);
    pthread_mutex_lock(&p->lock);
    p->prepared = 1;
    pthread_cond_broadcast(&p->cond);
    pthread_mutex_unlock(&p->lock);
    post(env, p, PREPARED, p->live, 0);
    if (p->kind == FILE_SRC)
        post(env, p, BUFFERING, 100, 0);
    for (;;) {
        pthread_mutex_lock(&p->lock);
        int quit = p->quit, seek = p->seek_to, seek_post = p->seek_post, playing = p->playing, all = p->cache_play;
        long long pos = position(p);
        p->seek_to = -1;
        pthread_mutex_unlock(&p->lock);
        if (quit)
            break;
        int r = 0;
        if (seek >= 0) {
            reposition(env, p, seek);
            ended = 0;
            r = feed(env, p, jb, buf, seek, 0);
            audio(env, p, a_flush);
            if (seek_post)
                post(env, p, SEEK_COMPLETE, 0, 0);
        } else if (playing && pos >= p->duration) {
            r = ended ? 0 : feed(env, p, jb, buf, pos, 1);
            pthread_mutex_lock(&p->lock);
            p->playing = 0;
            set_pos(p, p->duration);
            pthread_mutex_unlock(&p->lock);
            audio(env, p, a_pause);
            post(env, p, COMPLETE, 0, 0);
        } else if ((playing || all) && !ended) {
            r = feed(env, p, jb, buf, pos, all);
        }
        if (r < 0) {
            pthread_mutex_lock(&p->lock);
            p->pos = position(p);
            p->playing = 0;
            pthread_mutex_unlock(&p->lock);
            post(env, p, ERROR, 1, 0);
            break;
        }
        ended |= r == 1;
        if (playing && p->audio_ok) {
            (*env)->CallIntMethod(env, p->audio, a_write, silence, 0, RATE * 4 * TICK / 1000);
            (*env)->ExceptionClear(env);
        }
        struct timespec t;
        clock_gettime(CLOCK_REALTIME, &t);
        t.tv_nsec += TICK * 1000000L;
        if (t.tv_nsec >= 1000000000L) {
            t.tv_sec++;
            t.tv_nsec -= 1000000000L;
        }
        pthread_mutex_lock(&p->lock);
        if (!p->quit && p->seek_to < 0)
            pthread_cond_timedwait(&p->cond, &p->lock, &t);
        pthread_mutex_unlock(&p->lock);
    }
out:
    free(buf);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void stop_thread(JNIEnv *env, Player *p) {
    if (p->started) {
        pthread_mutex_lock(&p->lock);
        p->quit = 1;
        pthread_cond_broadcast(&p->cond);
        pthread_mutex_unlock(&p->lock);
        pthread_join(p->thread, NULL);
        p->started = 0;
    }
    audio(env, p, a_release);
    p->audio_ok = 0;
    if (p->file)
        fclose(p->file);
    free(p->src);
    free(p->seg_end);
    p->file = NULL;
    p->src = NULL;
    p->seg_end = NULL;
    p->segs = p->live = p->quit = p->prepared = p->failed = p->playing = p->shown = p->cache_play = 0;
    p->duration = p->width = p->height = 0;
    p->total = p->data_start = p->read_pos = p->base = 0;
    p->seek_to = -1;
    set_pos(p, 0);
}

/* The player of a Java object, with the table locked (unlock with done), or NULL. */
static Player *find(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&table);
    Player *p = lookup(env, thiz);
    if (!p)
        pthread_mutex_unlock(&table);
    return p;
}

static void done(void) {
    pthread_mutex_unlock(&table);
}

JNIEXPORT jint JNICALL WP(native_1init)(JNIEnv *env, jclass cls) {
    if (!wp_class) {
        wp_class = (*env)->NewGlobalRef(env, cls);
        f_context = (*env)->GetFieldID(env, cls, "mNativeContext", "I");
        m_post = (*env)->GetStaticMethodID(env, cls, "postEventFromNative", "(Ljava/lang/Object;IIILjava/lang/Object;)V");
        m_download = (*env)->GetMethodID(env, cls, "startDownload", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I");
        m_fill = (*env)->GetMethodID(env, cls, "fillBuffer", "([BI)I");
        m_seek = (*env)->GetMethodID(env, cls, "seek", "(IJI)J");
        m_info = (*env)->GetMethodID(env, cls, "getInfo", "(Ljava/lang/String;I)Ljava/lang/String;");
    }
    return 1;
}

JNIEXPORT void JNICALL WP(native_1setup)(JNIEnv *env, jobject thiz, jobject weak, jobject track, jint type, jint decode) {
    if (!a_open) {
        jclass c = (*env)->GetObjectClass(env, track);
        a_open = (*env)->GetMethodID(env, c, "open", "(III)I");
        a_write = (*env)->GetMethodID(env, c, "write", "([BII)I");
        a_play = (*env)->GetMethodID(env, c, "play", "()V");
        a_pause = (*env)->GetMethodID(env, c, "pause", "()V");
        a_flush = (*env)->GetMethodID(env, c, "flush", "()V");
        a_release = (*env)->GetMethodID(env, c, "release", "()V");
    }
    Player *p = calloc(1, sizeof(Player));
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->cond, NULL);
    p->self = (*env)->NewGlobalRef(env, thiz);
    p->weak = (*env)->NewGlobalRef(env, weak);
    p->audio = (*env)->NewGlobalRef(env, track);
    p->seek_to = -1;
    pthread_mutex_lock(&table);
    for (int i = 0; i < MAX_PLAYERS; i++) {
        if (!players[i]) {
            players[i] = p;
            (*env)->SetIntField(env, thiz, f_context, i + 1);
            p = NULL;
            break;
        }
    }
    done();
    if (p)
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "too many players");
}

JNIEXPORT void JNICALL WP(nativeSetCPUType)(JNIEnv *env, jclass c, jint t) {}
JNIEXPORT void JNICALL WP(setAndroidSDKVersion)(JNIEnv *env, jclass c, jint v) {}
JNIEXPORT void JNICALL WP(nativeSetMachineModel)(JNIEnv *env, jclass c, jstring m) {}
JNIEXPORT void JNICALL WP(_1setVideoSurface)(JNIEnv *env, jobject thiz, jobject surface) {}
JNIEXPORT void JNICALL WP(_1set_1pause_1when_1back)(JNIEnv *env, jobject thiz) {}
JNIEXPORT jint JNICALL WP(native_1invoke)(JNIEnv *env, jobject thiz, jobject req, jobject reply) { return 0; }

JNIEXPORT void JNICALL WP(_1setDataSource__Ljava_lang_String_2I)(JNIEnv *env, jobject thiz, jstring path, jint type) {
    Player *p = find(env, thiz);
    if (!p)
        return;
    stop_thread(env, p);
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    p->src = strdup(s);
    (*env)->ReleaseStringUTFChars(env, path, s);
    p->kind = strncasecmp(p->src, "http://", 7) && strncasecmp(p->src, "https://", 8) ? FILE_SRC
            : strcasestr(p->src, ".m3u8") ? HLS_SRC : HTTP_SRC;
    done();
}

JNIEXPORT void JNICALL WP(_1setDataSource__Ljava_io_FileDescriptor_2JJI)(JNIEnv *env, jobject thiz, jobject fd, jlong offset, jlong length, jint flag) {
    Player *p = find(env, thiz);
    if (!p)
        return;
    stop_thread(env, p);
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fd), "fd", "I");
    p->file = fdopen(dup((*env)->GetIntField(env, fd, f)), "rb");
    p->src = strdup("fd");
    p->kind = FILE_SRC;
    p->base = offset;
    done();
}

static void prepare(JNIEnv *env, jobject thiz, int wait) {
    Player *p = find(env, thiz);
    if (!p)
        return;
    if (!p->started && p->src) {
        p->started = pthread_create(&p->thread, NULL, run, p) == 0;
        pthread_mutex_lock(&p->lock);
        while (wait && p->started && !p->prepared && !p->failed)
            pthread_cond_wait(&p->cond, &p->lock);
        pthread_mutex_unlock(&p->lock);
    }
    done();
}

JNIEXPORT void JNICALL WP(_1prepareAsync)(JNIEnv *env, jobject thiz) { prepare(env, thiz, 0); }
JNIEXPORT void JNICALL WP(prepare)(JNIEnv *env, jobject thiz) { prepare(env, thiz, 1); }

JNIEXPORT void JNICALL WP(_1start)(JNIEnv *env, jobject thiz) {
    Player *p = find(env, thiz);
    if (!p)
        return;
    pthread_mutex_lock(&p->lock);
    int first = 0;
    if (p->prepared && !p->playing) {
        if (position(p) >= p->duration) {
            p->seek_to = 0;
            p->seek_post = 0;
            set_pos(p, 0);
        }
        p->playing = 1;
        p->since = now_ms();
        first = !p->shown;
        p->shown = 1;
        pthread_cond_broadcast(&p->cond);
    }
    pthread_mutex_unlock(&p->lock);
    audio(env, p, a_play);
    if (first)
        post(env, p, START_SHOWING, 0, 0);
    done();
}

static void pause_player(JNIEnv *env, jobject thiz, int rewind) {
    Player *p = find(env, thiz);
    if (!p)
        return;
    pthread_mutex_lock(&p->lock);
    if (p->playing)
        p->pos = position(p);
    p->playing = 0;
    if (rewind)
        set_pos(p, 0);
    pthread_mutex_unlock(&p->lock);
    audio(env, p, a_pause);
    done();
}

JNIEXPORT void JNICALL WP(_1pause)(JNIEnv *env, jobject thiz) { pause_player(env, thiz, 0); }
JNIEXPORT void JNICALL WP(_1pause_1player_1and_1download)(JNIEnv *env, jobject thiz) { pause_player(env, thiz, 0); }
JNIEXPORT void JNICALL WP(_1stop)(JNIEnv *env, jobject thiz) { pause_player(env, thiz, 1); }

JNIEXPORT void JNICALL WP(seekTo)(JNIEnv *env, jobject thiz, jint ms) {
    Player *p = find(env, thiz);
    if (!p)
        return;
    pthread_mutex_lock(&p->lock);
    if (p->prepared) {
        ms = ms < 0 ? 0 : ms > p->duration ? p->duration : ms;
        set_pos(p, ms);
        p->seek_to = ms;
        p->seek_post = 1;
        pthread_cond_broadcast(&p->cond);
    }
    pthread_mutex_unlock(&p->lock);
    done();
}

JNIEXPORT void JNICALL WP(nativeSetCachePlay)(JNIEnv *env, jobject thiz, jboolean on) {
    Player *p = find(env, thiz);
    if (!p)
        return;
    p->cache_play = on;
    done();
}

enum { Q_POS, Q_DUR, Q_W, Q_H, Q_PLAYING };

static int query(JNIEnv *env, jobject thiz, int q) {
    int v;
    Player *p = find(env, thiz);
    if (!p)
        return 0;
    pthread_mutex_lock(&p->lock);
    v = q == Q_POS ? (int) position(p) : q == Q_DUR ? p->duration : q == Q_W ? p->width : q == Q_H ? p->height
            : p->playing;
    pthread_mutex_unlock(&p->lock);
    done();
    return v;
}

JNIEXPORT jint JNICALL WP(getCurrentPosition)(JNIEnv *env, jobject thiz) { return query(env, thiz, Q_POS); }
JNIEXPORT jint JNICALL WP(getDuration)(JNIEnv *env, jobject thiz) { return query(env, thiz, Q_DUR); }
JNIEXPORT jint JNICALL WP(getVideoWidth)(JNIEnv *env, jobject thiz) { return query(env, thiz, Q_W); }
JNIEXPORT jint JNICALL WP(getVideoHeight)(JNIEnv *env, jobject thiz) { return query(env, thiz, Q_H); }
JNIEXPORT jboolean JNICALL WP(isPlaying)(JNIEnv *env, jobject thiz) { return query(env, thiz, Q_PLAYING); }

/* 0: bit rate (bit/s), 1: container, 2: codec (none: nothing is decoded) */
JNIEXPORT jbyteArray JNICALL WP(getQualityData)(JNIEnv *env, jobject thiz, jint type) {
    char s[32] = "";
    Player *p = find(env, thiz);
    if (!p)
        return NULL;
    if (type == 0)
        snprintf(s, sizeof s, "%lld", p->duration > 0 && p->total > 0 ? p->total * 8000 / p->duration : 0);
    else if (type == 1 && p->prepared)
        strcpy(s, p->container);
    done();
    jbyteArray a = (*env)->NewByteArray(env, strlen(s));
    (*env)->SetByteArrayRegion(env, a, 0, strlen(s), (jbyte *) s);
    return a;
}

JNIEXPORT void JNICALL WP(_1reset)(JNIEnv *env, jobject thiz) {
    Player *p = find(env, thiz);
    if (!p)
        return;
    stop_thread(env, p);
    done();
}

JNIEXPORT void JNICALL WP(_1release)(JNIEnv *env, jobject thiz) {
    Player *p = find(env, thiz);
    if (!p)
        return;
    players[(*env)->GetIntField(env, thiz, f_context) - 1] = NULL;
    (*env)->SetIntField(env, thiz, f_context, 0);
    done();
    stop_thread(env, p);
    (*env)->DeleteGlobalRef(env, p->self);
    (*env)->DeleteGlobalRef(env, p->weak);
    (*env)->DeleteGlobalRef(env, p->audio);
    pthread_mutex_destroy(&p->lock);
    pthread_cond_destroy(&p->cond);
    free(p);
}

/* A local file only. Time -100 asks for the duration (in out[0]); otherwise a grey frame of the
 * video size, which goes in out[0] and out[1]. */
JNIEXPORT jbyteArray JNICALL WP(getFrameAtTime)(JNIEnv *env, jclass cls, jobject surface, jstring url, jint time, jintArray out) {
    Player p = {0};
    char buf[8];
    jint res[2] = {0, 0};
    jbyteArray frame = NULL;
    const char *s = (*env)->GetStringUTFChars(env, url, NULL);
    p.file = fopen(strncmp(s, "file://", 7) ? s : s + 7, "rb");
    (*env)->ReleaseStringUTFChars(env, url, s);
    if (!p.file)
        return NULL;
    if (read_mp4(env, &p, NULL, buf) < 0) {
        p.duration = DEFAULT_DURATION;
        p.width = DEFAULT_WIDTH;
        p.height = DEFAULT_HEIGHT;
    }
    fclose(p.file);
    if (time == -100) {
        res[0] = p.duration;
    } else if (p.width > 0 && p.height > 0) {
        int n = p.width * p.height * 2;
        unsigned char *px = malloc(n);
        for (int i = 0; px && i < n; i += 2) {
            px[i] = 0x10;
            px[i + 1] = 0x84;
        }
        if (px && (frame = (*env)->NewByteArray(env, n)))
            (*env)->SetByteArrayRegion(env, frame, 0, n, (jbyte *) px);
        free(px);
        res[0] = p.width;
        res[1] = p.height;
    }
    (*env)->SetIntArrayRegion(env, out, 0, 2, res);
    return frame;
}
