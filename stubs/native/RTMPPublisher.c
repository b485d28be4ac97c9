// Stand-in for the app's native library "RTMPPublisher" (RTMPPublisher.RTMPPublisher and
// RTMPPublisher.FlvPublisher): turns Annex-B H.264 and ADTS AAC into FLV tags (onMetaData, AVC
// and AAC sequence headers, media tags). FlvPublisher hands each tag to its ISendCallback;
// RTMPPublisher queues them for a sender thread that publishes to an RTMP url, handing the
// transport on to Debian's librtmp. Events for IErrorCallback.onError: 0 the queue is far behind
// (pause), 1 failed or closed, 2 the queue is behind (lower the bitrate), 3 connected, 4 the
// connection broke (reconnect).
// libs: -lrtmp -lpthread
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <librtmp/rtmp.h>
#include <librtmp/log.h>
#include "com_gallalio_android_RTMPPublisher_RTMPPublisher.h"
#include "com_gallalio_android_RTMPPublisher_FlvPublisher.h"

typedef struct { unsigned char *data; size_t len, cap; } Bytes;
typedef struct Node { struct Node *next; long ts; int video, key; size_t len; unsigned char data[]; } Node;

typedef struct {
    pthread_mutex_t lock;
    pthread_cond_t cond;
    jobject sendCb, errCb;
    Bytes meta, vhdr, ahdr, tag;
    int running, threadActive, stop, waitKey;
    pthread_t thread;
    char *url;
    Node *head, *tail;
    long lastWarn;
} Pub;

static JavaVM *vm;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000;
}

static void put(Bytes *b, const void *p, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2 + 64;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
}

static void put8(Bytes *b, int v) { unsigned char c = (unsigned char)v; put(b, &c, 1); }
static void put16(Bytes *b, int v) { put8(b, v >> 8); put8(b, v); }
static void put24(Bytes *b, int v) { put8(b, v >> 16); put16(b, v); }
static void put32(Bytes *b, long v) { put16(b, (int)(v >> 16)); put16(b, (int)v); }

// Starts a tag of `type` at `ts` ms; end_tag fills in the size and appends PreviousTagSize.
static void begin_tag(Bytes *b, int type, long ts) {
    b->len = 0;
    put8(b, type);
    put24(b, 0);
    put24(b, (int)(ts & 0xffffff));
    put8(b, (int)((ts >> 24) & 0x7f));
    put24(b, 0);
}

static void end_tag(Bytes *b) {
    size_t size = b->len - 11;
    b->data[1] = (unsigned char)(size >> 16);
    b->data[2] = (unsigned char)(size >> 8);
    b->data[3] = (unsigned char)size;
    put32(b, (long)b->len);
}

static void amf_string(Bytes *b, const char *s) { put16(b, (int)strlen(s)); put(b, s, strlen(s)); }

static void amf_number(Bytes *b, const char *name, double v) {
    uint64_t bits;
    memcpy(&bits, &v, 8);
    amf_string(b, name);
    put8(b, 0);
    for (int i = 7; i >= 0; i--) put8(b, (int)(bits >> (i * 8)));
}

static void build_meta(Bytes *b, int vw, int vh, int sr, int ch) {
    begin_tag(b, 18, 0);
    put8(b, 2);
    amf_string(b, "onMetaData");
    put8(b, 8);
    put32(b, (vw > 0 ? 3 : 0) + (sr > 0 ? 4 : 0) + 1);
    amf_number(b, "duration", 0);
    if (vw > 0 && vh > 0) {
        amf_number(b, "width", vw);
        amf_number(b, "height", vh);
        amf_number(b, "videocodecid", 7);
    }
    if (sr > 0 && ch > 0) {
        amf_number(b, "audiocodecid", 10);
        amf_number(b, "audiosamplerate", sr);
        amf_number(b, "audiosamplesize", 16);
        amf_string(b, "stereo");
        put8(b, 1);
        put8(b, ch == 2);
    }
    put24(b, 9);
    end_tag(b);
}

// Finds the next Annex-B NAL unit from *pos; returns its start and sets its length.
static const unsigned char *next_nal(const unsigned char *d, size_t len, size_t *pos, size_t *nalLen) {
    size_t i = *pos;
    while (i + 3 <= len && !(d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1)) i++;
    if (i + 3 > len) return NULL;
    size_t start = i + 3, j = start;
    while (j + 3 <= len && !(d[j] == 0 && d[j + 1] == 0 && (d[j + 2] == 1 || (d[j + 2] == 0 && j + 3 < len && d[j + 3] == 1)))) j++;
    if (j + 3 > len) j = len;
    *pos = j;
    *nalLen = j - start;
    return d + start;
}

// The AVCDecoderConfigurationRecord from the SPS and PPS in an Annex-B buffer.
static int build_avc_header(Bytes *b, const unsigned char *d, size_t len) {
    const unsigned char *sps = NULL, *pps = NULL, *nal;
    size_t pos = 0, n, spsLen = 0, ppsLen = 0;
    while ((nal = next_nal(d, len, &pos, &n)) != NULL) {
        if (n > 0 && (nal[0] & 0x1f) == 7 && !sps) { sps = nal; spsLen = n; }
        if (n > 0 && (nal[0] & 0x1f) == 8 && !pps) { pps = nal; ppsLen = n; }
    }
    if (!sps || !pps || spsLen < 4) return 0;
    begin_tag(b, 9, 0);
    put8(b, 0x17);
    put8(b, 0);
    put24(b, 0);
    put8(b, 1);
    put(b, sps + 1, 3);
    put8(b, 0xff);
    put8(b, 0xe1);
    put16(b, (int)spsLen);
    put(b, sps, spsLen);
    put8(b, 1);
    put16(b, (int)ppsLen);
    put(b, pps, ppsLen);
    end_tag(b);
    return 1;
}

static void build_aac_header(Bytes *b, int sr, int ch) {
    static const int rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };
    int idx = 4;
    for (int i = 0; i < 13; i++) if (rates[i] == sr) idx = i;
    begin_tag(b, 8, 0);
    put8(b, 0xaf);
    put8(b, 0);
    put8(b, (2 << 3) | (idx >> 1));
    put8(b, ((idx & 1) << 7) | (ch << 3));
    end_tag(b);
}

// A video tag of the frame's slices as 4-byte length prefixed NAL units.
static int build_video(Pub *p, const unsigned char *d, size_t len, int key, long ts) {
    const unsigned char *nal;
    size_t pos = 0, n;
    if (key && p->vhdr.len == 0) build_avc_header(&p->vhdr, d, len);
    begin_tag(&p->tag, 9, ts);
    put8(&p->tag, key ? 0x17 : 0x27);
    put8(&p->tag, 1);
    put24(&p->tag, 0);
    size_t before = p->tag.len;
    while ((nal = next_nal(d, len, &pos, &n)) != NULL) {
        int type = n > 0 ? nal[0] & 0x1f : 0;
        if (n == 0 || type == 7 || type == 8 || type == 9) continue;
        put32(&p->tag, (long)n);
        put(&p->tag, nal, n);
    }
    if (p->tag.len == before) return 0;
    end_tag(&p->tag);
    return 1;
}

// An audio tag of the raw AAC frame inside an ADTS frame.
static int build_audio(Pub *p, const unsigned char *d, size_t len, long ts) {
    if (len < 7 || d[0] != 0xff || (d[1] & 0xf0) != 0xf0) return 0;
    size_t hdr = (d[1] & 1) ? 7 : 9;
    if (len <= hdr) return 0;
    begin_tag(&p->tag, 8, ts);
    put8(&p->tag, 0xaf);
    put8(&p->tag, 1);
    put(&p->tag, d + hdr, len - hdr);
    end_tag(&p->tag);
    return 1;
}

static Pub *pub_create(void) {
    Pub *p = calloc(1, sizeof(Pub));
    pthread_mutex_init(&p->lock, NULL);
    pthread_cond_init(&p->cond, NULL);
    return p;
}

static void set_ref(JNIEnv *env, jobject *ref, jobject cb) {
    if (*ref) (*env)->DeleteGlobalRef(env, *ref);
    *ref = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
}

static jobject wrap(JNIEnv *env, Bytes *b) {
    return b->len ? (*env)->NewDirectByteBuffer(env, b->data, (jlong)b->len) : NULL;
}

static const unsigned char *addr(JNIEnv *env, jobject buf, jint len) {
    const unsigned char *d = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    return d && len > 0 && (*env)->GetDirectBufferCapacity(env, buf) >= len ? d : NULL;
}

static void error_event(JNIEnv *env, Pub *p, int type) {
    jobject cb = p->errCb;
    if (!cb) return;
    jclass c = (*env)->GetObjectClass(env, cb);
    (*env)->CallVoidMethod(env, cb, (*env)->GetMethodID(env, c, "onError", "(I)V"), type);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, c);
}

static void pub_destroy(JNIEnv *env, Pub *p) {
    set_ref(env, &p->sendCb, NULL);
    set_ref(env, &p->errCb, NULL);
    free(p->meta.data);
    free(p->vhdr.data);
    free(p->ahdr.data);
    free(p->tag.data);
    free(p->url);
    free(p);
}

// ---- FlvPublisher: every tag goes to ISendCallback.onSend(meta, video header, audio header, tag, key)

static void flv_send(JNIEnv *env, Pub *p, int key) {
    if (!p->sendCb) return;
    jobject meta = p->meta.len ? wrap(env, &p->meta) : (*env)->NewDirectByteBuffer(env, p, 0);
    jobject v = wrap(env, &p->vhdr), a = wrap(env, &p->ahdr), t = wrap(env, &p->tag);
    jclass c = (*env)->GetObjectClass(env, p->sendCb);
    (*env)->CallVoidMethod(env, p->sendCb, (*env)->GetMethodID(env, c,
        "onSend", "(Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Ljava/nio/ByteBuffer;Z)V"), meta, v, a, t, (jboolean)key);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, meta);
    if (v) (*env)->DeleteLocalRef(env, v);
    if (a) (*env)->DeleteLocalRef(env, a);
    (*env)->DeleteLocalRef(env, t);
}

JNIEXPORT jlong JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeCreate(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)pub_create();
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeDestroy(JNIEnv *env, jclass cls, jlong h) {
    if (h) pub_destroy(env, (Pub *)(intptr_t)h);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeSetErrorCallback(JNIEnv *env, jclass cls, jlong h, jobject cb) {
    Pub *p = (Pub *)(intptr_t)h;
    pthread_mutex_lock(&p->lock);
    set_ref(env, &p->errCb, cb);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeSetSendCallback(JNIEnv *env, jclass cls, jlong h, jobject cb) {
    Pub *p = (Pub *)(intptr_t)h;
    pthread_mutex_lock(&p->lock);
    set_ref(env, &p->sendCb, cb);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeSetMetaPacket(JNIEnv *env, jclass cls, jlong h, jint vw, jint vh, jint sr, jint ch) {
    Pub *p = (Pub *)(intptr_t)h;
    pthread_mutex_lock(&p->lock);
    build_meta(&p->meta, vw, vh, sr, ch);
    p->vhdr.len = p->ahdr.len = 0;
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeSetH264Header(JNIEnv *env, jclass cls, jlong h, jobject buf, jint len) {
    Pub *p = (Pub *)(intptr_t)h;
    const unsigned char *d = addr(env, buf, len);
    pthread_mutex_lock(&p->lock);
    if (d) build_avc_header(&p->vhdr, d, len);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeSetAACHeader(JNIEnv *env, jclass cls, jlong h, jint sr, jint ch) {
    Pub *p = (Pub *)(intptr_t)h;
    pthread_mutex_lock(&p->lock);
    build_aac_header(&p->ahdr, sr, ch);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeSendH264Packet(JNIEnv *env, jclass cls, jlong h, jobject buf, jint len, jboolean key, jlong ts) {
    Pub *p = (Pub *)(intptr_t)h;
    const unsigned char *d = addr(env, buf, len);
    pthread_mutex_lock(&p->lock);
    if (d && p->running && build_video(p, d, len, key, ts)) flv_send(env, p, key);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeSendAdtsPacket(JNIEnv *env, jclass cls, jlong h, jobject buf, jint len, jlong ts) {
    Pub *p = (Pub *)(intptr_t)h;
    const unsigned char *d = addr(env, buf, len);
    pthread_mutex_lock(&p->lock);
    if (d && p->running && build_audio(p, d, len, ts)) flv_send(env, p, 0);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT jboolean JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeStartPublish(JNIEnv *env, jclass cls, jlong h) {
    Pub *p = (Pub *)(intptr_t)h;
    pthread_mutex_lock(&p->lock);
    p->running = 1;
    p->meta.len = p->vhdr.len = p->ahdr.len = 0;
    pthread_mutex_unlock(&p->lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeStopPublish(JNIEnv *env, jclass cls, jlong h) {
    ((Pub *)(intptr_t)h)->running = 0;
}

JNIEXPORT jboolean JNICALL Java_com_gallalio_android_RTMPPublisher_FlvPublisher_nativeIsRunning(JNIEnv *env, jclass cls, jlong h) {
    return ((Pub *)(intptr_t)h)->running ? JNI_TRUE : JNI_FALSE;
}

// ---- RTMPPublisher: tags are queued and written by a sender thread through librtmp

static void clear_queue(Pub *p) {
    while (p->head) {
        Node *n = p->head;
        p->head = n->next;
        free(n);
    }
    p->tail = NULL;
}

// Queues the tag in p->tag. A backlog of over 1 s asks for a lower bitrate (2), over 3 s drops
// the queue until the next key frame and asks for a pause (0); both at most every 2 s.
static int enqueue(Pub *p, int video, int key, long ts) {
    int event = -1;
    if (p->head && ts - p->head->ts > 3000) {
        clear_queue(p);
        p->waitKey = 1;
        event = 0;
    } else if (p->head && ts - p->head->ts > 1000) {
        event = 2;
    }
    if (event >= 0) {
        long t = now_ms();
        if (t - p->lastWarn < 2000) event = -1;
        else p->lastWarn = t;
    }
    if (video && key) p->waitKey = 0;
    if (p->waitKey && video) return event;
    Node *n = malloc(sizeof(Node) + p->tag.len);
    n->next = NULL;
    n->ts = ts;
    n->video = video;
    n->key = key;
    n->len = p->tag.len;
    memcpy(n->data, p->tag.data, p->tag.len);
    if (p->tail) p->tail->next = n;
    else p->head = n;
    p->tail = n;
    pthread_cond_signal(&p->cond);
    return event;
}

static void *rtmp_thread(void *arg) {
    Pub *p = arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    RTMP_LogSetLevel(RTMP_LOGERROR);
    RTMP *r = RTMP_Alloc();
    RTMP_Init(r);
    r->Link.timeout = 10;
    char *url = strdup(p->url);
    int ok = RTMP_SetupURL(r, url);
    if (ok) {
        RTMP_EnableWrite(r);
        ok = RTMP_Connect(r, NULL) && RTMP_ConnectStream(r, 0);
    }
    pthread_mutex_lock(&p->lock);
    int event = p->stop ? -1 : (ok ? 3 : 1);
    p->running = ok && !p->stop;
    pthread_mutex_unlock(&p->lock);
    if (event >= 0) error_event(env, p, event);
    while (p->running) {
        pthread_mutex_lock(&p->lock);
        while (!p->stop && !p->head) pthread_cond_wait(&p->cond, &p->lock);
        Node *n = p->stop ? NULL : p->head;
        if (n) {
            p->head = n->next;
            if (!p->head) p->tail = NULL;
        }
        pthread_mutex_unlock(&p->lock);
        if (!n) break;
        int written = RTMP_Write(r, (const char *)n->data, (int)n->len);
        free(n);
        if (written <= 0 || !RTMP_IsConnected(r)) {
            pthread_mutex_lock(&p->lock);
            event = p->stop ? -1 : 4;
            p->running = 0;
            pthread_mutex_unlock(&p->lock);
            if (event >= 0) error_event(env, p, event);
        }
    }
    RTMP_Close(r);
    RTMP_Free(r);
    free(url);
    pthread_mutex_lock(&p->lock);
    p->running = 0;
    clear_queue(p);
    pthread_mutex_unlock(&p->lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void rtmp_stop(Pub *p) {
    pthread_mutex_lock(&p->lock);
    int active = p->threadActive;
    p->stop = 1;
    p->threadActive = 0;
    pthread_cond_signal(&p->cond);
    pthread_mutex_unlock(&p->lock);
    if (active) pthread_join(p->thread, NULL);
}

JNIEXPORT jlong JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeCreate(JNIEnv *env, jclass cls) {
    return (jlong)(intptr_t)pub_create();
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeDestroy(JNIEnv *env, jclass cls, jlong h) {
    Pub *p = (Pub *)(intptr_t)h;
    if (!p) return;
    rtmp_stop(p);
    pub_destroy(env, p);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeSetErrorCallback(JNIEnv *env, jclass cls, jlong h, jobject cb) {
    Pub *p = (Pub *)(intptr_t)h;
    pthread_mutex_lock(&p->lock);
    set_ref(env, &p->errCb, cb);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeSendMetaPacket(JNIEnv *env, jclass cls, jlong h, jint vw, jint vh, jint sr, jint ch) {
    Pub *p = (Pub *)(intptr_t)h;
    pthread_mutex_lock(&p->lock);
    build_meta(&p->tag, vw, vh, sr, ch);
    p->vhdr.len = 0;
    if (p->running) enqueue(p, 0, 0, 0);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeSendH264Header(JNIEnv *env, jclass cls, jlong h, jobject buf, jint len) {
    Pub *p = (Pub *)(intptr_t)h;
    const unsigned char *d = addr(env, buf, len);
    pthread_mutex_lock(&p->lock);
    if (d && p->running && build_avc_header(&p->vhdr, d, len)) {
        p->tag.len = 0;
        put(&p->tag, p->vhdr.data, p->vhdr.len);
        enqueue(p, 0, 0, 0);
    }
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeSendAACHeader(JNIEnv *env, jclass cls, jlong h, jint sr, jint ch) {
    Pub *p = (Pub *)(intptr_t)h;
    pthread_mutex_lock(&p->lock);
    build_aac_header(&p->tag, sr, ch);
    if (p->running) enqueue(p, 0, 0, 0);
    pthread_mutex_unlock(&p->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeSendH264Packet(JNIEnv *env, jclass cls, jlong h, jobject buf, jint len, jboolean key, jlong ts) {
    Pub *p = (Pub *)(intptr_t)h;
    const unsigned char *d = addr(env, buf, len);
    int event = -1;
    pthread_mutex_lock(&p->lock);
    if (d && p->running && build_video(p, d, len, key, ts)) event = enqueue(p, 1, key, ts);
    pthread_mutex_unlock(&p->lock);
    if (event >= 0) error_event(env, p, event);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeSendAdtsPacket(JNIEnv *env, jclass cls, jlong h, jobject buf, jint len, jlong ts) {
    Pub *p = (Pub *)(intptr_t)h;
    const unsigned char *d = addr(env, buf, len);
    int event = -1;
    pthread_mutex_lock(&p->lock);
    if (d && p->running && build_audio(p, d, len, ts)) event = enqueue(p, 0, 0, ts);
    pthread_mutex_unlock(&p->lock);
    if (event >= 0) error_event(env, p, event);
}

// Connects on a thread of its own; the result comes as event 3 or 1.
JNIEXPORT jboolean JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeStartPublish(JNIEnv *env, jclass cls, jlong h, jstring url, jint reconnect) {
    Pub *p = (Pub *)(intptr_t)h;
    if (!url) return JNI_FALSE;
    rtmp_stop(p);
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    pthread_mutex_lock(&p->lock);
    free(p->url);
    p->url = strdup(u);
    p->stop = 0;
    p->running = 0;
    p->waitKey = 1;
    p->threadActive = pthread_create(&p->thread, NULL, rtmp_thread, p) == 0;
    pthread_mutex_unlock(&p->lock);
    (*env)->ReleaseStringUTFChars(env, url, u);
    return p->threadActive ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeStopPublish(JNIEnv *env, jclass cls, jlong h) {
    rtmp_stop((Pub *)(intptr_t)h);
}

JNIEXPORT jboolean JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeIsRunning(JNIEnv *env, jclass cls, jlong h) {
    return ((Pub *)(intptr_t)h)->running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jlong JNICALL Java_com_gallalio_android_RTMPPublisher_RTMPPublisher_nativeMicroTime(JNIEnv *env, jclass cls) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (jlong)t.tv_sec * 1000000 + t.tv_nsec / 1000;
}
