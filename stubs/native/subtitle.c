/* Stand-in for the subtitle reader of the video engine library (libvideoplayer.so), behind
 * player/ui/SubtitleController. It reads SRT files: setSubDataSource(video) finds the .srt files
 * beside the video whose names start with the video's name (sorted by name), loads the first and
 * returns 100 * 1 (the initial index) + their count, 0 when there is none, -1 when it can't be read;
 * switchSubSource(i) loads the i-th (from 1). getSubtitleByTime gives the first cue that has not
 * ended at the time: its text, and in out[0..2] its start and end (ms) and 1 when the text is
 * UTF-8 (0: other bytes, read as GB2312). */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define MAX_SOURCES 16
#define SC(name) Java_com_tencent_mtt_video_internal_player_ui_SubtitleController_##name

typedef struct {
    int start, end, len;
    char *text;
} Cue;

typedef struct {
    jweak owner;
    volatile int interrupted;
    char **files;
    int nfiles, ncues, utf8;
    Cue *cues;
    char *data;
} Source;

static Source *sources[MAX_SOURCES];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* The source of a controller, made on first use; a dead controller's slot is reused. */
static Source *source(JNIEnv *env, jobject thiz) {
    Source *s = NULL;
    int free_slot = -1;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SOURCES && !s; i++) {
        if (sources[i] && (*env)->IsSameObject(env, sources[i]->owner, thiz))
            s = sources[i];
        else if (free_slot < 0 && (!sources[i] || (*env)->IsSameObject(env, sources[i]->owner, NULL)))
            free_slot = i;
    }
    if (!s && free_slot >= 0) {
        if (sources[free_slot])
            free(sources[free_slot]); /* its controller is gone without releasing it */
        s = sources[free_slot] = calloc(1, sizeof(Source));
        s->owner = (*env)->NewWeakGlobalRef(env, thiz);
    }
    pthread_mutex_unlock(&lock);
    return s;
}

static void clear_cues(Source *s) {
    free(s->cues);
    free(s->data);
    s->cues = NULL;
    s->data = NULL;
    s->ncues = 0;
}

static int is_utf8(const unsigned char *b, long n) {
    for (long i = 0; i < n;) {
        int k = b[i] < 0x80 ? 0 : (b[i] & 0xE0) == 0xC0 ? 1 : (b[i] & 0xF0) == 0xE0 ? 2 : (b[i] & 0xF8) == 0xF0 ? 3 : -1;
        if (k < 0 || (k && i + k >= n))
            return 0;
        for (int j = 1; j <= k; j++)
            if ((b[i + j] & 0xC0) != 0x80)
                return 0;
        i += k + 1;
    }
    return 1;
}

static int load(Source *s, const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f)
        return -1;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    fseek(f, 0, SEEK_SET);
    char *d = malloc(n + 1);
    if (!d || fread(d, 1, n, f) != (size_t) n) {
        fclose(f);
        free(d);
        return -1;
    }
    fclose(f);
    d[n] = 0;
    clear_cues(s);
    s->data = d;
    if (n >= 3 && !memcmp(d, "\xEF\xBB\xBF", 3))
        d += 3;
    s->utf8 = is_utf8((unsigned char *) d, strlen(d));
    /* blocks: an index line, "h:m:s,ms --> h:m:s,ms", text lines, a blank line */
    for (char *p = d; *p;) {
        int h1, m1, s1, ms1, h2, m2, s2, ms2;
        char *line = p, *eol = strchr(p, '\n');
        p = eol ? eol + 1 : p + strlen(p);
        if (sscanf(line, "%d:%d:%d%*[,.]%d --> %d:%d:%d%*[,.]%d", &h1, &m1, &s1, &ms1, &h2, &m2, &s2, &ms2) != 8)
            continue;
        Cue c = {((h1 * 60 + m1) * 60 + s1) * 1000 + ms1, ((h2 * 60 + m2) * 60 + s2) * 1000 + ms2, 0, p};
        /* the text runs to the first blank line; its line ends become '\n' */
        char *w = p;
        while (*p && *p != '\n' && !(*p == '\r' && p[1] == '\n')) {
            while (*p && *p != '\n')
                if (*p != '\r')
                    *w++ = *p++;
                else
                    p++;
            if (*p == '\n')
                p++;
            *w++ = '\n';
        }
        c.len = w - c.text > 0 ? (int) (w - c.text) - 1 : 0;
        s->cues = realloc(s->cues, (s->ncues + 1) * sizeof(Cue));
        s->cues[s->ncues++] = c;
    }
    return s->ncues > 0 ? 0 : -1;
}

static int by_name(const void *a, const void *b) {
    return strcmp(*(char *const *) a, *(char *const *) b);
}

JNIEXPORT jint JNICALL SC(setSubDataSource)(JNIEnv *env, jobject thiz, jstring jpath) {
    Source *s = source(env, thiz);
    const char *p = (*env)->GetStringUTFChars(env, jpath, NULL);
    char *path = strdup(strncmp(p, "file://", 7) ? p : p + 7), *slash = strrchr(path, '/'), *base = path, *dot;
    (*env)->ReleaseStringUTFChars(env, jpath, p);
    const char *dir = ".";
    if (slash) {
        *slash = 0;
        dir = slash == path ? "/" : path;
        base = slash + 1;
    }
    if ((dot = strrchr(base, '.')))
        *dot = 0;
    DIR *d = s ? opendir(dir) : NULL;
    struct dirent *e;
    while (d && !s->interrupted && s->nfiles < 99 && (e = readdir(d))) {
        size_t n = strlen(e->d_name);
        if (n > 4 && !strncmp(e->d_name, base, strlen(base)) && !strcasecmp(e->d_name + n - 4, ".srt")) {
            s->files = realloc(s->files, (s->nfiles + 1) * sizeof(char *));
            s->files[s->nfiles] = malloc(strlen(dir) + n + 2);
            sprintf(s->files[s->nfiles++], "%s/%s", dir, e->d_name);
        }
    }
    if (d)
        closedir(d);
    free(path);
    if (!s || s->interrupted || !s->nfiles)
        return 0;
    qsort(s->files, s->nfiles, sizeof(char *), by_name);
    return load(s, s->files[0]) < 0 ? -1 : 100 + s->nfiles;
}

JNIEXPORT jint JNICALL SC(switchSubSource)(JNIEnv *env, jobject thiz, jint index) {
    Source *s = source(env, thiz);
    return s && index >= 1 && index <= s->nfiles ? load(s, s->files[index - 1]) : -1;
}

JNIEXPORT jint JNICALL SC(getSubtitleByTime)(JNIEnv *env, jobject thiz, jbyteArray buf, jint max, jint time, jboolean search, jintArray out) {
    Source *s = source(env, thiz);
    for (int i = 0; s && i < s->ncues; i++) {
        Cue *c = &s->cues[i];
        if (c->end >= time) {
            int n = c->len < max ? c->len : max;
            jint r[3] = {c->start, c->end, s->utf8};
            (*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) c->text);
            (*env)->SetIntArrayRegion(env, out, 0, 3, r);
            return n;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL SC(interruptScan)(JNIEnv *env, jobject thiz) {
    Source *s = source(env, thiz);
    if (s)
        s->interrupted = 1;
}

JNIEXPORT void JNICALL SC(releaseSubSource)(JNIEnv *env, jobject thiz) {
    Source *s = source(env, thiz);
    if (!s)
        return;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_SOURCES; i++)
        if (sources[i] == s)
            sources[i] = NULL;
    pthread_mutex_unlock(&lock);
    clear_cues(s);
    for (int i = 0; i < s->nfiles; i++)
        free(s->files[i]);
    free(s->files);
    (*env)->DeleteWeakGlobalRef(env, s->owner);
    free(s);
}
