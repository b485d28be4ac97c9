// Stand-in for the app's native library "openh264jni" (OpenH264.Encoder): H.264 baseline
// encoding of I420 frames to Annex-B access units, SPS/PPS in band on every IDR frame, with
// bitrate changes and forced key frames. Hands on to Debian's libopenh264.
// libs: -lopenh264
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <wels/codec_api.h>
#include "com_gallalio_android_OpenH264_Encoder.h"

typedef struct {
    ISVCEncoder *enc;
    int width, height, key, frames;
    float fps;
    unsigned char *out, *spspps;
    size_t outCap, spsppsLen;
} H264Enc;

JNIEXPORT jlong JNICALL Java_com_gallalio_android_OpenH264_Encoder_createEncoder(JNIEnv *env, jobject obj, jint width, jint height, jint fps, jint initQP) {
    ISVCEncoder *enc = NULL;
    if (width <= 0 || height <= 0 || WelsCreateSVCEncoder(&enc) != 0 || !enc) return 0;
    SEncParamExt p;
    int level = WELS_LOG_ERROR;
    (*enc)->SetOption(enc, ENCODER_OPTION_TRACE_LEVEL, &level);
    (*enc)->GetDefaultParams(enc, &p);
    p.iUsageType = CAMERA_VIDEO_REAL_TIME;
    p.iPicWidth = width;
    p.iPicHeight = height;
    p.fMaxFrameRate = fps > 0 && fps <= 120 ? fps : 25;
    p.iTargetBitrate = width * height * 4;
    p.iMaxBitrate = UNSPECIFIED_BIT_RATE;
    p.iRCMode = RC_BITRATE_MODE;
    p.bEnableFrameSkip = false;
    p.uiIntraPeriod = 0;
    p.iMultipleThreadIdc = 1;
    p.eSpsPpsIdStrategy = CONSTANT_ID;
    p.iSpatialLayerNum = 1;
    p.iTemporalLayerNum = 1;
    p.sSpatialLayers[0].iVideoWidth = width;
    p.sSpatialLayers[0].iVideoHeight = height;
    p.sSpatialLayers[0].fFrameRate = p.fMaxFrameRate;
    p.sSpatialLayers[0].iSpatialBitrate = p.iTargetBitrate;
    p.sSpatialLayers[0].iMaxSpatialBitrate = UNSPECIFIED_BIT_RATE;
    p.sSpatialLayers[0].uiProfileIdc = PRO_BASELINE;
    p.sSpatialLayers[0].sSliceArgument.uiSliceMode = SM_SINGLE_SLICE;
    if (initQP > 0) {
        p.iMinQp = initQP > 10 ? initQP - 10 : 0;
        p.iMaxQp = initQP + 10 < 51 ? initQP + 10 : 51;
    }
    if ((*enc)->InitializeExt(enc, &p) != 0) {
        WelsDestroySVCEncoder(enc);
        return 0;
    }
    int format = videoFormatI420;
    (*enc)->SetOption(enc, ENCODER_OPTION_DATAFORMAT, &format);
    H264Enc *h = calloc(1, sizeof(H264Enc));
    h->enc = enc;
    h->width = width;
    h->height = height;
    h->fps = p.fMaxFrameRate;
    return (jlong)(intptr_t)h;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Encoder_destroyEncoder(JNIEnv *env, jobject obj, jlong handle) {
    H264Enc *h = (H264Enc *)(intptr_t)handle;
    if (!h) return;
    (*h->enc)->Uninitialize(h->enc);
    WelsDestroySVCEncoder(h->enc);
    free(h->out);
    free(h->spspps);
    free(h);
}

// Returns the access unit; a skipped or failed frame gives an empty buffer, never null.
JNIEXPORT jobject JNICALL Java_com_gallalio_android_OpenH264_Encoder_encodeFrameI420(JNIEnv *env, jobject obj, jlong handle,
        jobject i420, jint length, jint width, jint height) {
    H264Enc *h = (H264Enc *)(intptr_t)handle;
    unsigned char *src = i420 ? (*env)->GetDirectBufferAddress(env, i420) : NULL;
    size_t total = 0;
    if (!h) return NULL;
    h->key = 0;
    if (src && width == h->width && height == h->height && length >= width * height * 3 / 2) {
        SSourcePicture pic;
        SFrameBSInfo info;
        memset(&pic, 0, sizeof(pic));
        memset(&info, 0, sizeof(info));
        pic.iPicWidth = width;
        pic.iPicHeight = height;
        pic.iColorFormat = videoFormatI420;
        pic.iStride[0] = width;
        pic.iStride[1] = pic.iStride[2] = width / 2;
        pic.pData[0] = src;
        pic.pData[1] = src + width * height;
        pic.pData[2] = pic.pData[1] + (width / 2) * (height / 2);
        pic.uiTimeStamp = (long long)(h->frames++ * 1000 / h->fps);
        if ((*h->enc)->EncodeFrame(h->enc, &pic, &info) == cmResultSuccess && info.eFrameType != videoFrameTypeSkip) {
            if (info.iFrameSizeInBytes > 0 && (size_t)info.iFrameSizeInBytes > h->outCap) {
                h->outCap = info.iFrameSizeInBytes * 2;
                h->out = realloc(h->out, h->outCap);
            }
            h->key = info.eFrameType == videoFrameTypeIDR;
            for (int l = 0; l < info.iLayerNum; l++) {
                SLayerBSInfo *layer = &info.sLayerInfo[l];
                unsigned char *nal = layer->pBsBuf;
                for (int n = 0; n < layer->iNalCount; n++) {
                    int len = layer->pNalLengthInByte[n];
                    // The IDR frame starts with SPS and PPS; they are also kept for getSpsPpsData.
                    int type = nal[len > 3 && nal[2] == 1 ? 3 : 4] & 0x1f;
                    if (h->key && (type == 7 || type == 8)) {
                        if (type == 7) h->spsppsLen = 0;
                        h->spspps = realloc(h->spspps, h->spsppsLen + len);
                        memcpy(h->spspps + h->spsppsLen, nal, len);
                        h->spsppsLen += len;
                    }
                    memcpy(h->out + total, nal, len);
                    total += len;
                    nal += len;
                }
            }
        }
    }
    if (!h->out) h->out = malloc(h->outCap = 1);
    return (*env)->NewDirectByteBuffer(env, h->out, (jlong)total);
}

JNIEXPORT jboolean JNICALL Java_com_gallalio_android_OpenH264_Encoder_lastFrameIsKeyFrame(JNIEnv *env, jobject obj, jlong handle) {
    H264Enc *h = (H264Enc *)(intptr_t)handle;
    return h && h->key ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Encoder_forceIntraFrame(JNIEnv *env, jobject obj, jlong handle) {
    H264Enc *h = (H264Enc *)(intptr_t)handle;
    if (h) (*h->enc)->ForceIntraFrame(h->enc, true);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Encoder_setBitrate(JNIEnv *env, jobject obj, jlong handle, jint value) {
    H264Enc *h = (H264Enc *)(intptr_t)handle;
    if (!h || value <= 0) return;
    SBitrateInfo info;
    info.iLayer = SPATIAL_LAYER_ALL;
    info.iBitrate = value;
    (*h->enc)->SetOption(h->enc, ENCODER_OPTION_BITRATE, &info);
}

JNIEXPORT jobject JNICALL Java_com_gallalio_android_OpenH264_Encoder_getSpsPpsData(JNIEnv *env, jobject obj, jlong handle) {
    H264Enc *h = (H264Enc *)(intptr_t)handle;
    if (!h || !h->spsppsLen) return NULL;
    return (*env)->NewDirectByteBuffer(env, h->spspps, (jlong)h->spsppsLen);
}
