// Stand-in for the app's native library "opus-jni" (OggOpus.Codec): decodes an Ogg Opus byte
// stream fed in arbitrary slices (Ogg sync state kept across calls) to 16-bit PCM at 48 kHz, and
// encodes 16-bit PCM to Ogg Opus pages with an OpusHead/OpusTags header for each new listener.
// Hands on to Debian's libopus and libogg (decode) and libopusenc (encode, resampling, paging).
// cflags: -I/usr/include/opus
// libs: -lopusenc -lopus -logg
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <ogg/ogg.h>
#include <opus.h>
#include <opusenc.h>
#include "com_gallalio_android_OggOpus_Codec.h"

#define MAX_FRAME 5760

typedef struct { unsigned char *data; size_t len, cap; } Bytes;

static void bytes_add(Bytes *b, const void *p, size_t n) {
    if (b->len + n > b->cap) {
        b->cap = (b->len + n) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, p, n);
    b->len += n;
}

typedef struct {
    ogg_sync_state oy;
    ogg_stream_state os;
    int streamInit, channels;
    OpusDecoder *dec;
    int16_t *pcm;
    size_t cap;
} Dec;

typedef struct { OggOpusEnc *enc; OggOpusComments *comments; Bytes header, out; int channels, inHeader; } Enc;

JNIEXPORT jlong JNICALL Java_com_gallalio_android_OggOpus_Codec_initDecoder(JNIEnv *env, jobject obj) {
    Dec *d = calloc(1, sizeof(Dec));
    ogg_sync_init(&d->oy);
    return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OggOpus_Codec_destroyDecoder(JNIEnv *env, jobject obj, jlong handle) {
    Dec *d = (Dec *)(intptr_t)handle;
    if (!d) return;
    ogg_sync_clear(&d->oy);
    if (d->streamInit) ogg_stream_clear(&d->os);
    if (d->dec) opus_decoder_destroy(d->dec);
    free(d->pcm);
    free(d);
}

JNIEXPORT jobject JNICALL Java_com_gallalio_android_OggOpus_Codec_decode(JNIEnv *env, jobject obj, jlong handle, jbyteArray src, jint size) {
    Dec *d = (Dec *)(intptr_t)handle;
    if (!d || !src || size <= 0) return NULL;
    char *in = ogg_sync_buffer(&d->oy, size);
    (*env)->GetByteArrayRegion(env, src, 0, size, (jbyte *)in);
    ogg_sync_wrote(&d->oy, size);
    size_t samples = 0;
    ogg_page og;
    ogg_packet op;
    while (ogg_sync_pageout(&d->oy, &og) == 1) {
        if (!d->streamInit) {
            ogg_stream_init(&d->os, ogg_page_serialno(&og));
            d->streamInit = 1;
        } else if (ogg_page_bos(&og) || ogg_page_serialno(&og) != d->os.serialno) {
            ogg_stream_reset_serialno(&d->os, ogg_page_serialno(&og));
        }
        if (ogg_stream_pagein(&d->os, &og) != 0) continue;
        int r;
        while ((r = ogg_stream_packetout(&d->os, &op)) != 0) {
            if (r < 0) continue;
            if (op.bytes >= 19 && memcmp(op.packet, "OpusHead", 8) == 0) {
                int ch = op.packet[9] > 2 ? 2 : (op.packet[9] < 1 ? 1 : op.packet[9]);
                if (d->dec && ch != d->channels) {
                    opus_decoder_destroy(d->dec);
                    d->dec = NULL;
                }
                d->channels = ch;
                if (!d->dec) d->dec = opus_decoder_create(48000, ch, &r);
                continue;
            }
            if (op.bytes >= 8 && memcmp(op.packet, "OpusTags", 8) == 0) continue;
            if (!d->dec) continue;
            size_t need = (samples + MAX_FRAME) * d->channels;
            if (need > d->cap) {
                d->cap = need * 2;
                d->pcm = realloc(d->pcm, d->cap * sizeof(int16_t));
            }
            int n = opus_decode(d->dec, op.packet, op.bytes, d->pcm + samples * d->channels, MAX_FRAME, 0);
            if (n > 0) samples += n;
        }
    }
    if (samples == 0) return NULL;
    return (*env)->NewDirectByteBuffer(env, d->pcm, (jlong)(samples * d->channels * sizeof(int16_t)));
}

JNIEXPORT jint JNICALL Java_com_gallalio_android_OggOpus_Codec_getChannelCount(JNIEnv *env, jobject obj, jlong handle) {
    Dec *d = (Dec *)(intptr_t)handle;
    return d ? d->channels : 0;
}

JNIEXPORT jint JNICALL Java_com_gallalio_android_OggOpus_Codec_getSampleRate(JNIEnv *env, jobject obj, jlong handle) {
    Dec *d = (Dec *)(intptr_t)handle;
    return d && d->dec ? 48000 : 0;
}

// Pages go to the header store while the header is flushed, afterwards to the output of the
// current encode call.
static int enc_write(void *user, const unsigned char *ptr, opus_int32 len) {
    Enc *e = user;
    bytes_add(e->inHeader ? &e->header : &e->out, ptr, len);
    return 0;
}

static int enc_close(void *user) {
    return 0;
}

static const OpusEncCallbacks callbacks = { enc_write, enc_close };

JNIEXPORT jlong JNICALL Java_com_gallalio_android_OggOpus_Codec_initEncoder(JNIEnv *env, jobject obj, jint samplerate, jint chan) {
    if (samplerate <= 0 || chan < 1 || chan > 2) return 0;
    Enc *e = calloc(1, sizeof(Enc));
    int err;
    e->channels = chan;
    e->comments = ope_comments_create();
    e->enc = ope_encoder_create_callbacks(&callbacks, e, e->comments, samplerate, chan, 0, &err);
    if (!e->enc) {
        ope_comments_destroy(e->comments);
        free(e);
        return 0;
    }
    // Pages are written as soon as a 20 ms frame is coded, so a listener hears it at once.
    ope_encoder_ctl(e->enc, OPE_SET_MUXING_DELAY(960));
    ope_encoder_ctl(e->enc, OPE_SET_DECISION_DELAY(960));
    e->inHeader = 1;
    ope_encoder_flush_header(e->enc);
    e->inHeader = 0;
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OggOpus_Codec_destroyEncoder(JNIEnv *env, jobject obj, jlong handle) {
    Enc *e = (Enc *)(intptr_t)handle;
    if (!e) return;
    ope_encoder_destroy(e->enc);
    ope_comments_destroy(e->comments);
    free(e->header.data);
    free(e->out.data);
    free(e);
}

JNIEXPORT jobject JNICALL Java_com_gallalio_android_OggOpus_Codec_encode(JNIEnv *env, jobject obj, jlong handle, jobject pcm, jint sizeInBytes) {
    Enc *e = (Enc *)(intptr_t)handle;
    const opus_int16 *in = pcm ? (*env)->GetDirectBufferAddress(env, pcm) : NULL;
    if (!e || !in || sizeInBytes <= 0 || (*env)->GetDirectBufferCapacity(env, pcm) < sizeInBytes) return NULL;
    e->out.len = 0;
    ope_encoder_write(e->enc, in, sizeInBytes / (2 * e->channels));
    if (e->out.len == 0) return NULL;
    return (*env)->NewDirectByteBuffer(env, e->out.data, (jlong)e->out.len);
}

JNIEXPORT jobject JNICALL Java_com_gallalio_android_OggOpus_Codec_getOggHeader(JNIEnv *env, jobject obj, jlong handle) {
    Enc *e = (Enc *)(intptr_t)handle;
    if (!e || e->header.len == 0) return NULL;
    return (*env)->NewDirectByteBuffer(env, e->header.data, (jlong)e->header.len);
}
