// Stand-in for the app's native library "streaming" (RTSPStreaming.RTSPStreaming): a small RTSP
// server (RFC 2326) in plain C with POSIX sockets. It answers OPTIONS, DESCRIBE (SDP), SETUP
// (RTP over the RTSP connection, interleaved, or over UDP), PLAY, GET_PARAMETER and TEARDOWN,
// asks for Basic authentication when a user name is set, answers 404 to DESCRIBE and SETUP of
// another path than the stream's, and sends the frames it is given as RTP:
// H.264 (RFC 6184) or HEVC (RFC 7798), single NAL units or fragments, and AAC from ADTS frames
// (RFC 3640, mpeg4-generic), with RTCP sender reports. Timestamps come from the arrival time
// (audio frames kept 1024 samples apart). IStatusCallback hears onPerpared every 5 s while the
// server runs, onConnection and onSessionCount as players come and go.
// libs: -lpthread
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <netinet/in.h>
#include <poll.h>
#include <stdarg.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>
#include "com_gallalio_android_RTSPStreaming_RTSPStreaming.h"

#define MTU 1400

typedef struct Server Server;

typedef struct Session {
    struct Session *next;
    Server *srv;
    int id, fd, playing, tcp, setup[2], chan[2], udp[2], waitKey;
    struct sockaddr_in dest[2];
    uint16_t seq[2];
    uint32_t ssrc[2], packets[2], octets[2];
    time_t lastSr[2];
    char ip[64], port[16], sid[24];
    pthread_mutex_t wlock;
} Session;

struct Server {
    pthread_mutex_t lock;
    Session *sessions;
    pthread_t acceptThread;
    int listenFd, running, stop, threads, nextId, playing;
    char *user, *pass, *path;
    int port, maxconn, fps, outbps, hevc;
    jobject cb;
    unsigned char ps[3][256];
    int psLen[3];
    int aRate, aCh, aIdx;
    uint32_t aTs;
    struct timespec start;
};

static JavaVM *vm;
static const int rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void base64(const unsigned char *in, int len, char *out) {
    static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    int i, o = 0;
    for (i = 0; i + 2 < len; i += 3) {
        out[o++] = t[in[i] >> 2];
        out[o++] = t[((in[i] & 3) << 4) | (in[i + 1] >> 4)];
        out[o++] = t[((in[i + 1] & 15) << 2) | (in[i + 2] >> 6)];
        out[o++] = t[in[i + 2] & 63];
    }
    if (i < len) {
        out[o++] = t[in[i] >> 2];
        if (i + 1 < len) {
            out[o++] = t[((in[i] & 3) << 4) | (in[i + 1] >> 4)];
            out[o++] = t[(in[i + 1] & 15) << 2];
        } else {
            out[o++] = t[(in[i] & 3) << 4];
            out[o++] = '=';
        }
        out[o++] = '=';
    }
    out[o] = 0;
}

static JNIEnv *attach(void) {
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
    return env;
}

// Calls a status method; `sig` is its JNI signature.
static void status(Server *s, const char *name, const char *sig, ...) {
    JNIEnv *env = attach();
    pthread_mutex_lock(&s->lock);
    jobject cb = s->cb ? (*env)->NewLocalRef(env, s->cb) : NULL;
    pthread_mutex_unlock(&s->lock);
    if (!cb) return;
    jclass c = (*env)->GetObjectClass(env, cb);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, cb, m, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, c);
    (*env)->DeleteLocalRef(env, cb);
}

static void connection_event(Server *s, Session *ss, int opened) {
    JNIEnv *env = attach();
    jstring ip = (*env)->NewStringUTF(env, ss->ip), port = (*env)->NewStringUTF(env, ss->port);
    status(s, "onConnection", "(ILjava/lang/String;Ljava/lang/String;Z)V", ss->id, ip, port, (jboolean)opened);
    (*env)->DeleteLocalRef(env, ip);
    (*env)->DeleteLocalRef(env, port);
    status(s, "onSessionCount", "(I)V", s->playing);
}

static uint32_t clock_rate_time(Server *s, int rate) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    int64_t us = (int64_t)(t.tv_sec - s->start.tv_sec) * 1000000 + (t.tv_nsec - s->start.tv_nsec) / 1000;
    return (uint32_t)(us * rate / 1000000);
}

// Writes an RTP (rtcp 0) or RTCP (rtcp 1) packet of track `tr` (0 video, 1 audio) that starts 4
// bytes into pkt; over TCP it goes interleaved and a failed write ends the session.
static void deliver(Session *ss, int tr, int rtcp, unsigned char *pkt, int n) {
    if (ss->tcp) {
        pkt[0] = '$';
        pkt[1] = (unsigned char)(ss->chan[tr] + rtcp);
        pkt[2] = n >> 8;
        pkt[3] = n & 255;
        pthread_mutex_lock(&ss->wlock);
        if (send(ss->fd, pkt, n + 4, MSG_NOSIGNAL) != n + 4) shutdown(ss->fd, SHUT_RDWR);
        pthread_mutex_unlock(&ss->wlock);
    } else {
        struct sockaddr_in to = ss->dest[tr];
        to.sin_port = htons((uint16_t)(ntohs(to.sin_port) + rtcp));
        sendto(ss->udp[tr], pkt + 4, n, 0, (struct sockaddr *)&to, sizeof(to));
    }
}

static void put32(unsigned char *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

// An RTCP sender report every 5 s, so players can line up audio and video.
static void sender_report(Session *ss, int tr, uint32_t ts) {
    struct timespec now;
    clock_gettime(CLOCK_REALTIME, &now);
    if (ss->lastSr[tr] && now.tv_sec - ss->lastSr[tr] < 5) return;
    ss->lastSr[tr] = now.tv_sec;
    unsigned char pkt[4 + 28];
    unsigned char *r = pkt + 4;
    r[0] = 0x80;
    r[1] = 200;
    r[2] = 0;
    r[3] = 6;
    put32(r + 4, ss->ssrc[tr]);
    put32(r + 8, (uint32_t)(now.tv_sec + 2208988800UL));
    put32(r + 12, (uint32_t)(((uint64_t)now.tv_nsec << 32) / 1000000000));
    put32(r + 16, ts);
    put32(r + 20, ss->packets[tr]);
    put32(r + 24, ss->octets[tr]);
    deliver(ss, tr, 1, pkt, 28);
}

// Sends one RTP packet: fixed header, payload header h2, then the data.
static void rtp_send(Session *ss, int tr, int pt, int marker, uint32_t ts, const unsigned char *h2, int h2len,
                     const unsigned char *data, int len) {
    unsigned char pkt[4 + 12 + 8 + MTU];
    unsigned char *r = pkt + 4;
    sender_report(ss, tr, ts);
    r[0] = 0x80;
    r[1] = (unsigned char)((marker ? 0x80 : 0) | pt);
    r[2] = ss->seq[tr] >> 8;
    r[3] = ss->seq[tr] & 255;
    ss->seq[tr]++;
    put32(r + 4, ts);
    put32(r + 8, ss->ssrc[tr]);
    memcpy(r + 12, h2, h2len);
    memcpy(r + 12 + h2len, data, len);
    ss->packets[tr]++;
    ss->octets[tr] += h2len + len;
    deliver(ss, tr, 0, pkt, 12 + h2len + len);
}

// One NAL unit as a single packet, or as FU-A (H.264) / FU (HEVC) fragments.
static void send_nal(Session *ss, int hevc, const unsigned char *nal, int len, int last, uint32_t ts) {
    int hdr = hevc ? 2 : 1;
    if (len <= MTU) {
        rtp_send(ss, 0, 96, last, ts, NULL, 0, nal, len);
        return;
    }
    unsigned char fu[3];
    int type = hevc ? (nal[0] >> 1) & 0x3f : nal[0] & 0x1f;
    if (hevc) {
        fu[0] = (unsigned char)((nal[0] & 0x81) | (49 << 1));
        fu[1] = nal[1];
    } else {
        fu[0] = (unsigned char)((nal[0] & 0xe0) | 28);
    }
    int pos = hdr;
    while (pos < len) {
        int n = len - pos > MTU ? MTU : len - pos;
        fu[hdr] = (unsigned char)((pos == hdr ? 0x80 : 0) | (pos + n == len ? 0x40 : 0) | type);
        rtp_send(ss, 0, 96, last && pos + n == len, ts, fu, hdr + 1, nal + pos, n);
        pos += n;
    }
}

static const unsigned char *next_nal(const unsigned char *d, int len, int *pos, int *nalLen) {
    int i = *pos;
    while (i + 3 <= len && !(d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1)) i++;
    if (i + 3 > len) return NULL;
    int start = i + 3, j = start;
    while (j + 3 <= len && !(d[j] == 0 && d[j + 1] == 0 && (d[j + 2] == 1 || (d[j + 2] == 0 && j + 3 < len && d[j + 3] == 1)))) j++;
    if (j + 3 > len) j = len;
    *pos = j;
    *nalLen = j - start;
    return d + start;
}

static void send_video(JNIEnv *env, jlong handle, jobject buf, jint length, int hevc) {
    Server *s = (Server *)(intptr_t)handle;
    const unsigned char *d = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (!s || !d || length <= 0 || (*env)->GetDirectBufferCapacity(env, buf) < length) return;
    const unsigned char *nal, *nals[64];
    int pos = 0, n, lens[64], count = 0, key = 0;
    while (count < 64 && (nal = next_nal(d, length, &pos, &n)) != NULL) {
        if (n < 2) continue;
        int type = hevc ? (nal[0] >> 1) & 0x3f : nal[0] & 0x1f;
        int ps = hevc ? (type >= 32 && type <= 34 ? type - 32 : -1) : (type == 7 ? 1 : type == 8 ? 2 : -1);
        pthread_mutex_lock(&s->lock);
        if (ps >= 0 && n <= 256) {
            memcpy(s->ps[ps], nal, n);
            s->psLen[ps] = n;
        }
        pthread_mutex_unlock(&s->lock);
        if (hevc ? (type >= 16 && type <= 21) : type == 5) key = 1;
        nals[count] = nal;
        lens[count++] = n;
    }
    uint32_t ts = clock_rate_time(s, 90000);
    pthread_mutex_lock(&s->lock);
    for (Session *ss = s->sessions; ss; ss = ss->next) {
        if (!ss->playing || !ss->setup[0]) continue;
        if (ss->waitKey && !key) continue;
        ss->waitKey = 0;
        for (int i = 0; i < count; i++) send_nal(ss, hevc, nals[i], lens[i], i == count - 1, ts);
    }
    pthread_mutex_unlock(&s->lock);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTSPStreaming_RTSPStreaming_nativeSendH264Packet(JNIEnv *env, jclass c, jlong h, jobject buf, jint len) {
    send_video(env, h, buf, len, 0);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTSPStreaming_RTSPStreaming_nativeSendHEVCPacket(JNIEnv *env, jclass c, jlong h, jobject buf, jint len) {
    send_video(env, h, buf, len, 1);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTSPStreaming_RTSPStreaming_nativeSendAdtsPacket(JNIEnv *env, jclass c, jlong h, jobject buf, jint len) {
    Server *s = (Server *)(intptr_t)h;
    const unsigned char *d = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL;
    if (!s || !d || len < 7 || (*env)->GetDirectBufferCapacity(env, buf) < len || d[0] != 0xff || (d[1] & 0xf0) != 0xf0) return;
    int hdr = (d[1] & 1) ? 7 : 9, idx = (d[2] >> 2) & 15, ch = ((d[2] & 1) << 2) | (d[3] >> 6);
    int size = len - hdr;
    if (size <= 0 || size > MTU || idx > 12) return;
    pthread_mutex_lock(&s->lock);
    s->aIdx = idx;
    s->aRate = rates[idx];
    s->aCh = ch;
    // Frames stay 1024 samples apart unless the clock has moved more than 200 ms away.
    uint32_t ts = clock_rate_time(s, s->aRate), next = s->aTs + 1024;
    if (abs((int32_t)(ts - next)) < s->aRate / 5) ts = next;
    s->aTs = ts;
    unsigned char au[4] = { 0, 16, (unsigned char)(size >> 5), (unsigned char)((size & 31) << 3) };
    for (Session *ss = s->sessions; ss; ss = ss->next)
        if (ss->playing && ss->setup[1]) rtp_send(ss, 1, 97, 1, ts, au, 4, d + hdr, size);
    pthread_mutex_unlock(&s->lock);
}

static void reply(Session *ss, int code, const char *reason, const char *cseq, const char *extra, const char *body) {
    char out[4096];
    int n = snprintf(out, sizeof(out), "RTSP/1.0 %d %s\r\nCSeq: %s\r\nServer: IpCamera\r\n%s", code, reason, cseq, extra ? extra : "");
    if (body) n += snprintf(out + n, sizeof(out) - n, "Content-Type: application/sdp\r\nContent-Length: %d\r\n\r\n%s", (int)strlen(body), body);
    else n += snprintf(out + n, sizeof(out) - n, "\r\n");
    pthread_mutex_lock(&ss->wlock);
    send(ss->fd, out, n, MSG_NOSIGNAL);
    pthread_mutex_unlock(&ss->wlock);
}

// The value of header `name` in the request, copied into out.
static int header(const char *req, const char *name, char *out, int size) {
    const char *p = req;
    size_t nl = strlen(name);
    while ((p = strchr(p, '\n')) != NULL) {
        p++;
        if (strncasecmp(p, name, nl) == 0 && p[nl] == ':') {
            p += nl + 1;
            while (*p == ' ') p++;
            int i = 0;
            while (p[i] && p[i] != '\r' && p[i] != '\n' && i < size - 1) { out[i] = p[i]; i++; }
            out[i] = 0;
            return 1;
        }
    }
    out[0] = 0;
    return 0;
}

static void build_sdp(Server *s, char *sdp, int size) {
    char b[3][400];
    pthread_mutex_lock(&s->lock);
    for (int i = 0; i < 3; i++) base64(s->ps[i], s->psLen[i], b[i]);
    int n = snprintf(sdp, size, "v=0\r\no=- 0 0 IN IP4 0.0.0.0\r\ns=Live\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n");
    if (s->outbps > 0) n += snprintf(sdp + n, size - n, "b=AS:%d\r\n", s->outbps / 1000);
    n += snprintf(sdp + n, size - n, "m=video 0 RTP/AVP 96\r\na=rtpmap:96 %s/90000\r\n", s->hevc ? "H265" : "H264");
    if (s->hevc && s->psLen[0] && s->psLen[1] && s->psLen[2])
        n += snprintf(sdp + n, size - n, "a=fmtp:96 sprop-vps=%s;sprop-sps=%s;sprop-pps=%s\r\n", b[0], b[1], b[2]);
    else if (!s->hevc && s->psLen[1] > 3 && s->psLen[2])
        n += snprintf(sdp + n, size - n, "a=fmtp:96 packetization-mode=1;profile-level-id=%02X%02X%02X;sprop-parameter-sets=%s,%s\r\n",
                      s->ps[1][1], s->ps[1][2], s->ps[1][3], b[1], b[2]);
    else if (!s->hevc)
        n += snprintf(sdp + n, size - n, "a=fmtp:96 packetization-mode=1\r\n");
    if (s->fps > 0) n += snprintf(sdp + n, size - n, "a=framerate:%d\r\n", s->fps);
    n += snprintf(sdp + n, size - n, "a=control:track0\r\n");
    if (s->aRate > 0) {
        int config = (2 << 11) | (s->aIdx << 7) | (s->aCh << 3);
        snprintf(sdp + n, size - n, "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/%d/%d\r\n"
                 "a=fmtp:97 streamtype=5;profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=%04X\r\n"
                 "a=control:track1\r\n", s->aRate, s->aCh, config);
    }
    pthread_mutex_unlock(&s->lock);
}

static int authorized(Server *s, const char *req) {
    char auth[512], want[600], pair[512];
    if (!s->user || !s->user[0]) return 1;
    if (!header(req, "Authorization", auth, sizeof(auth)) || strncasecmp(auth, "Basic ", 6) != 0) return 0;
    snprintf(pair, sizeof(pair), "%s:%s", s->user, s->pass ? s->pass : "");
    base64((const unsigned char *)pair, (int)strlen(pair), want);
    return strcmp(auth + 6, want) == 0;
}

// Whether the request URI names the stream path, or a track below it.
static int stream_path(Server *s, const char *uri) {
    const char *p = strstr(uri, "://");
    p = p ? strchr(p + 3, '/') : uri;
    if (!p) p = "";
    while (*p == '/') p++;
    size_t n = strlen(s->path);
    return strncmp(p, s->path, n) == 0 && (p[n] == 0 || p[n] == '/');
}

static void handle_request(Session *ss, char *req) {
    Server *s = ss->srv;
    char method[32], uri[512], cseq[32], transport[256], extra[1024];
    if (sscanf(req, "%31s %511s", method, uri) != 2) return;
    header(req, "CSeq", cseq, sizeof(cseq));
    if (strcmp(method, "OPTIONS") == 0) {
        reply(ss, 200, "OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN, GET_PARAMETER\r\n", NULL);
        return;
    }
    if (!authorized(s, req)) {
        reply(ss, 401, "Unauthorized", cseq, "WWW-Authenticate: Basic realm=\"IP Camera\"\r\n", NULL);
        return;
    }
    if ((strcmp(method, "DESCRIBE") == 0 || strcmp(method, "SETUP") == 0) && !stream_path(s, uri)) {
        reply(ss, 404, "Not Found", cseq, NULL, NULL);
        return;
    }
    if (strcmp(method, "DESCRIBE") == 0) {
        char sdp[2048];
        build_sdp(s, sdp, sizeof(sdp));
        snprintf(extra, sizeof(extra), "Content-Base: %s/\r\n", uri);
        reply(ss, 200, "OK", cseq, extra, sdp);
    } else if (strcmp(method, "SETUP") == 0) {
        int tr = strstr(uri, "track1") ? 1 : 0;
        header(req, "Transport", transport, sizeof(transport));
        const char *il = strstr(transport, "interleaved=");
        const char *cp = strstr(transport, "client_port=");
        if (strstr(transport, "TCP") || il) {
            ss->tcp = 1;
            ss->chan[tr] = il ? atoi(il + 12) : tr * 2;
            snprintf(extra, sizeof(extra), "Transport: RTP/AVP/TCP;unicast;interleaved=%d-%d\r\nSession: %s;timeout=60\r\n",
                     ss->chan[tr], ss->chan[tr] + 1, ss->sid);
        } else if (cp) {
            struct sockaddr_in a;
            socklen_t al = sizeof(a);
            memset(&a, 0, sizeof(a));
            a.sin_family = AF_INET;
            if (ss->udp[tr] <= 0) {
                ss->udp[tr] = socket(AF_INET, SOCK_DGRAM, 0);
                bind(ss->udp[tr], (struct sockaddr *)&a, sizeof(a));
            }
            getsockname(ss->udp[tr], (struct sockaddr *)&a, &al);
            ss->dest[tr].sin_family = AF_INET;
            inet_pton(AF_INET, ss->ip, &ss->dest[tr].sin_addr);
            int cport = atoi(cp + 12);
            ss->dest[tr].sin_port = htons((uint16_t)cport);
            snprintf(extra, sizeof(extra), "Transport: RTP/AVP;unicast;client_port=%d-%d;server_port=%d-%d\r\nSession: %s;timeout=60\r\n",
                     cport, cport + 1, ntohs(a.sin_port), ntohs(a.sin_port) + 1, ss->sid);
        } else {
            reply(ss, 461, "Unsupported Transport", cseq, NULL, NULL);
            return;
        }
        ss->setup[tr] = 1;
        reply(ss, 200, "OK", cseq, extra, NULL);
    } else if (strcmp(method, "PLAY") == 0) {
        snprintf(extra, sizeof(extra), "Session: %s\r\nRange: npt=0.000-\r\n", ss->sid);
        reply(ss, 200, "OK", cseq, extra, NULL);
        pthread_mutex_lock(&s->lock);
        int started = !ss->playing;
        if (started) s->playing++;
        ss->playing = 1;
        ss->waitKey = 1;
        pthread_mutex_unlock(&s->lock);
        if (started) connection_event(s, ss, 1);
    } else if (strcmp(method, "PAUSE") == 0 || strcmp(method, "GET_PARAMETER") == 0 || strcmp(method, "SET_PARAMETER") == 0) {
        snprintf(extra, sizeof(extra), "Session: %s\r\n", ss->sid);
        reply(ss, 200, "OK", cseq, extra, NULL);
    } else if (strcmp(method, "TEARDOWN") == 0) {
        snprintf(extra, sizeof(extra), "Session: %s\r\n", ss->sid);
        reply(ss, 200, "OK", cseq, extra, NULL);
        shutdown(ss->fd, SHUT_RDWR);
    } else {
        reply(ss, 405, "Method Not Allowed", cseq, NULL, NULL);
    }
}

// Reads requests until the player leaves; interleaved RTCP from the player is skipped.
static void *session_thread(void *arg) {
    Session *ss = arg;
    Server *s = ss->srv;
    char buf[8192];
    int len = 0;
    attach();
    for (;;) {
        int n = recv(ss->fd, buf + len, sizeof(buf) - 1 - len, 0);
        if (n <= 0) {
            if (n < 0 && (errno == EAGAIN || errno == EINTR) && !s->stop) continue;
            break;
        }
        len += n;
        buf[len] = 0;
        for (;;) {
            if (len >= 4 && buf[0] == '$') {
                int plen = 4 + ((unsigned char)buf[2] << 8 | (unsigned char)buf[3]);
                if (len < plen) break;
                memmove(buf, buf + plen, len - plen);
                len -= plen;
                buf[len] = 0;
                continue;
            }
            char *end = strstr(buf, "\r\n\r\n");
            if (!end) break;
            char cl[16];
            int reqLen = (int)(end - buf) + 4;
            *end = 0;
            if (header(buf, "Content-Length", cl, sizeof(cl))) reqLen += atoi(cl);
            if (reqLen > len) { *end = '\r'; break; }
            handle_request(ss, buf);
            memmove(buf, buf + reqLen, len - reqLen);
            len -= reqLen;
            buf[len] = 0;
        }
        if (len >= (int)sizeof(buf) - 1) break;
    }
    pthread_mutex_lock(&s->lock);
    for (Session **p = &s->sessions; *p; p = &(*p)->next)
        if (*p == ss) { *p = ss->next; break; }
    int was = ss->playing;
    if (was) s->playing--;
    pthread_mutex_unlock(&s->lock);
    if (was) connection_event(s, ss, 0);
    close(ss->fd);
    for (int i = 0; i < 2; i++) if (ss->udp[i] > 0) close(ss->udp[i]);
    pthread_mutex_destroy(&ss->wlock);
    free(ss);
    pthread_mutex_lock(&s->lock);
    s->threads--;
    pthread_mutex_unlock(&s->lock);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void *accept_thread(void *arg) {
    Server *s = arg;
    time_t lastReady = 0;
    attach();
    while (!s->stop) {
        if (time(NULL) - lastReady >= 5) {
            lastReady = time(NULL);
            status(s, "onPerpared", "()V");
        }
        struct pollfd pfd = { s->listenFd, POLLIN, 0 };
        if (poll(&pfd, 1, 500) <= 0) continue;
        struct sockaddr_in a;
        socklen_t al = sizeof(a);
        int fd = accept(s->listenFd, (struct sockaddr *)&a, &al);
        if (fd < 0) continue;
        pthread_mutex_lock(&s->lock);
        int count = 0;
        for (Session *x = s->sessions; x; x = x->next) count++;
        pthread_mutex_unlock(&s->lock);
        if (count >= s->maxconn) {
            close(fd);
            continue;
        }
        struct timeval tv = { 2, 0 };
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof(tv));
        Session *ss = calloc(1, sizeof(Session));
        ss->srv = s;
        ss->fd = fd;
        inet_ntop(AF_INET, &a.sin_addr, ss->ip, sizeof(ss->ip));
        snprintf(ss->port, sizeof(ss->port), "%d", ntohs(a.sin_port));
        for (int i = 0; i < 2; i++) {
            ss->seq[i] = (uint16_t)rand();
            ss->ssrc[i] = ((uint32_t)rand() << 16) ^ (uint32_t)rand();
        }
        pthread_mutex_init(&ss->wlock, NULL);
        pthread_mutex_lock(&s->lock);
        ss->id = ++s->nextId;
        snprintf(ss->sid, sizeof(ss->sid), "%08X", ss->ssrc[0] ^ (uint32_t)ss->id);
        ss->next = s->sessions;
        s->sessions = ss;
        s->threads++;
        pthread_mutex_unlock(&s->lock);
        pthread_t t;
        if (pthread_create(&t, NULL, session_thread, ss) == 0) pthread_detach(t);
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void server_stop(Server *s) {
    if (!s->running) return;
    s->stop = 1;
    pthread_join(s->acceptThread, NULL);
    close(s->listenFd);
    pthread_mutex_lock(&s->lock);
    for (Session *ss = s->sessions; ss; ss = ss->next) shutdown(ss->fd, SHUT_RDWR);
    pthread_mutex_unlock(&s->lock);
    for (int i = 0; i < 300; i++) {
        pthread_mutex_lock(&s->lock);
        int left = s->threads;
        pthread_mutex_unlock(&s->lock);
        if (!left) break;
        usleep(10000);
    }
    s->running = 0;
}

JNIEXPORT jlong JNICALL Java_com_gallalio_android_RTSPStreaming_RTSPStreaming_nativeCreate(JNIEnv *env, jclass c) {
    Server *s = calloc(1, sizeof(Server));
    pthread_mutex_init(&s->lock, NULL);
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTSPStreaming_RTSPStreaming_nativeDestroy(JNIEnv *env, jclass c, jlong h) {
    Server *s = (Server *)(intptr_t)h;
    if (!s) return;
    server_stop(s);
    if (s->cb) (*env)->DeleteGlobalRef(env, s->cb);
    free(s->user);
    free(s->pass);
    free(s->path);
    free(s);
}

static char *dup_string(JNIEnv *env, jstring js) {
    if (!js) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return r;
}

// Binds address:port (any address when it is empty or not an IPv4 literal) and starts serving.
// mode 1 serves HEVC, otherwise H.264; istls is not supported.
JNIEXPORT jboolean JNICALL Java_com_gallalio_android_RTSPStreaming_RTSPStreaming_nativeStartPublish(JNIEnv *env, jclass c, jlong h,
        jstring username, jstring passwd, jstring path, jstring address, jint port, jint maxconn, jint fps, jint outbps, jint mode, jboolean istls) {
    Server *s = (Server *)(intptr_t)h;
    if (!s || s->running || istls || port <= 0 || port > 65535) return JNI_FALSE;
    struct sockaddr_in a;
    memset(&a, 0, sizeof(a));
    a.sin_family = AF_INET;
    a.sin_port = htons((uint16_t)port);
    char *addr = dup_string(env, address);
    if (inet_pton(AF_INET, addr, &a.sin_addr) != 1) a.sin_addr.s_addr = htonl(INADDR_ANY);
    free(addr);
    int fd = socket(AF_INET, SOCK_STREAM, 0), on = 1;
    setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &on, sizeof(on));
    if (bind(fd, (struct sockaddr *)&a, sizeof(a)) != 0 || listen(fd, 8) != 0) {
        close(fd);
        return JNI_FALSE;
    }
    free(s->user);
    free(s->pass);
    free(s->path);
    s->user = dup_string(env, username);
    s->pass = dup_string(env, passwd);
    s->path = dup_string(env, path);
    s->port = port;
    s->maxconn = maxconn > 0 ? maxconn : 10;
    s->fps = fps;
    s->outbps = outbps;
    s->hevc = mode == 1;
    memset(s->psLen, 0, sizeof(s->psLen));
    s->aRate = 0;
    s->listenFd = fd;
    s->stop = 0;
    s->playing = 0;
    clock_gettime(CLOCK_MONOTONIC, &s->start);
    if (pthread_create(&s->acceptThread, NULL, accept_thread, s) != 0) {
        close(fd);
        return JNI_FALSE;
    }
    s->running = 1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTSPStreaming_RTSPStreaming_nativeStopPublish(JNIEnv *env, jclass c, jlong h) {
    if (h) server_stop((Server *)(intptr_t)h);
}

JNIEXPORT jboolean JNICALL Java_com_gallalio_android_RTSPStreaming_RTSPStreaming_nativeIsRunning(JNIEnv *env, jclass c, jlong h) {
    return h && ((Server *)(intptr_t)h)->running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_RTSPStreaming_RTSPStreaming_nativeSetStatusCallback(JNIEnv *env, jclass c, jlong h, jobject cb) {
    Server *s = (Server *)(intptr_t)h;
    if (!s) return;
    pthread_mutex_lock(&s->lock);
    if (s->cb) (*env)->DeleteGlobalRef(env, s->cb);
    s->cb = cb ? (*env)->NewGlobalRef(env, cb) : NULL;
    pthread_mutex_unlock(&s->lock);
}
