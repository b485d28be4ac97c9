// Stand-in for the native part of the app's Adts.Encoder (library "adts-jni"): 16-bit PCM to
// AAC-LC frames, each with its 7-byte ADTS header. Hands on to Debian's libavcodec (its AAC
// encoder).
// libs: -lavcodec -lavutil
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/log.h>
#include "com_gallalio_android_Adts_Encoder.h"

static const int rates[] = { 96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350 };

typedef struct {
    AVCodecContext *ctx;
    AVFrame *frame;
    AVPacket *pkt;
    int channels, rateIndex, filled;
    unsigned char *queue, *current;
    size_t queueLen, queueCap, currentCap;
} Adts;

JNIEXPORT jlong JNICALL Java_com_gallalio_android_Adts_Encoder_nativeOpen(JNIEnv *env, jobject obj, jint sampleRate, jint channels) {
    const AVCodec *codec = avcodec_find_encoder(AV_CODEC_ID_AAC);
    int idx = 0;
    while (idx < 13 && rates[idx] != sampleRate) idx++;
    if (!codec || idx == 13 || channels < 1 || channels > 2) return 0;
    av_log_set_level(AV_LOG_ERROR);
    Adts *a = calloc(1, sizeof(Adts));
    a->ctx = avcodec_alloc_context3(codec);
    a->ctx->sample_fmt = AV_SAMPLE_FMT_FLTP;
    a->ctx->sample_rate = sampleRate;
    av_channel_layout_default(&a->ctx->ch_layout, channels);
    a->ctx->bit_rate = 64000 * channels;
    a->ctx->profile = FF_PROFILE_AAC_LOW;
    if (avcodec_open2(a->ctx, codec, NULL) < 0) {
        avcodec_free_context(&a->ctx);
        free(a);
        return 0;
    }
    a->frame = av_frame_alloc();
    a->frame->format = AV_SAMPLE_FMT_FLTP;
    a->frame->nb_samples = a->ctx->frame_size;
    av_channel_layout_copy(&a->frame->ch_layout, &a->ctx->ch_layout);
    av_frame_get_buffer(a->frame, 0);
    a->pkt = av_packet_alloc();
    a->channels = channels;
    a->rateIndex = idx;
    return (jlong)(intptr_t)a;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_Adts_Encoder_nativeClose(JNIEnv *env, jobject obj, jlong handle) {
    Adts *a = (Adts *)(intptr_t)handle;
    if (!a) return;
    av_packet_free(&a->pkt);
    av_frame_free(&a->frame);
    avcodec_free_context(&a->ctx);
    free(a->queue);
    free(a->current);
    free(a);
}

// Appends each finished packet to the queue as an ADTS frame.
static void drain(Adts *a) {
    while (avcodec_receive_packet(a->ctx, a->pkt) == 0) {
        size_t len = a->pkt->size + 7;
        if (a->queueLen + len > a->queueCap) {
            a->queueCap = (a->queueLen + len) * 2;
            a->queue = realloc(a->queue, a->queueCap);
        }
        unsigned char *h = a->queue + a->queueLen;
        h[0] = 0xff;
        h[1] = 0xf1;
        h[2] = (unsigned char)((1 << 6) | (a->rateIndex << 2) | (a->channels >> 2));
        h[3] = (unsigned char)(((a->channels & 3) << 6) | (len >> 11));
        h[4] = (unsigned char)((len >> 3) & 0xff);
        h[5] = (unsigned char)(((len & 7) << 5) | 0x1f);
        h[6] = 0xfc;
        memcpy(h + 7, a->pkt->data, a->pkt->size);
        a->queueLen += len;
        av_packet_unref(a->pkt);
    }
}

JNIEXPORT void JNICALL Java_com_gallalio_android_Adts_Encoder_nativeSubmit(JNIEnv *env, jobject obj, jlong handle, jobject pcm, jint length) {
    Adts *a = (Adts *)(intptr_t)handle;
    const int16_t *in = pcm ? (*env)->GetDirectBufferAddress(env, pcm) : NULL;
    if (!a || !in || length <= 0 || (*env)->GetDirectBufferCapacity(env, pcm) < length) return;
    int samples = length / (2 * a->channels);
    for (int i = 0; i < samples; i++) {
        if (a->filled == 0 && av_frame_make_writable(a->frame) < 0) return;
        for (int c = 0; c < a->channels; c++)
            ((float *)a->frame->data[c])[a->filled] = in[i * a->channels + c] / 32768.0f;
        if (++a->filled == a->frame->nb_samples) {
            a->filled = 0;
            if (avcodec_send_frame(a->ctx, a->frame) == 0) drain(a);
        }
    }
}

// One ADTS frame from the front of the queue, or null when the queue is empty.
JNIEXPORT jobject JNICALL Java_com_gallalio_android_Adts_Encoder_nativeGetEncodedData(JNIEnv *env, jobject obj, jlong handle) {
    Adts *a = (Adts *)(intptr_t)handle;
    if (!a || a->queueLen < 7) return NULL;
    size_t len = ((a->queue[3] & 3) << 11) | (a->queue[4] << 3) | (a->queue[5] >> 5);
    if (len > a->currentCap) a->current = realloc(a->current, a->currentCap = len * 2);
    memcpy(a->current, a->queue, len);
    memmove(a->queue, a->queue + len, a->queueLen - len);
    a->queueLen -= len;
    return (*env)->NewDirectByteBuffer(env, a->current, (jlong)len);
}
