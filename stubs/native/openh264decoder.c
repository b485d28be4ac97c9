// Stand-in for the native pixel routines of the app's OpenH264.Decoder class (library
// "openh264decoder"): I420/NV12/NV21/YV12 copies, camera Image planes to I420 with crop, luma
// scaling for motion detection, side-by-side and picture-in-picture layouts, and the RGBA overlay
// conversion and alpha blend. Plain C; no outside library is needed.
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include "com_gallalio_android_OpenH264_Decoder.h"

typedef unsigned char u8;

static u8 *buf(JNIEnv *env, jobject b, jlong need) {
    if (!b) return NULL;
    u8 *p = (*env)->GetDirectBufferAddress(env, b);
    return p && (*env)->GetDirectBufferCapacity(env, b) >= need ? p : NULL;
}

// Copies w x h samples from a plane with any row and pixel stride into a packed plane.
static void copy_plane(u8 *dst, int dstStride, const u8 *src, jlong srcCap, int rowStride, int pixStride, int w, int h) {
    for (int y = 0; y < h; y++) {
        const u8 *s = src + (jlong)y * rowStride;
        u8 *d = dst + (jlong)y * dstStride;
        jlong last = (jlong)y * rowStride + (jlong)(w - 1) * pixStride;
        if (last >= srcCap) return;
        if (pixStride == 1) memcpy(d, s, w);
        else for (int x = 0; x < w; x++) d[x] = s[x * pixStride];
    }
}

// Writes the cropped Image planes as I420 planes with the given strides.
static int image_to_i420(JNIEnv *env, u8 *dY, int sY, u8 *dU, u8 *dV, int sUV, jobject y, jobject u, jobject v,
                         int rsY, int rsU, int rsV, int psY, int psU, int psV, int top, int left, int w, int h) {
    u8 *py = y ? (*env)->GetDirectBufferAddress(env, y) : NULL, *pu = u ? (*env)->GetDirectBufferAddress(env, u) : NULL,
       *pv = v ? (*env)->GetDirectBufferAddress(env, v) : NULL;
    if (!py || !pu || !pv || w <= 0 || h <= 0) return 0;
    jlong oy = (jlong)top * rsY + (jlong)left * psY, ou = (jlong)(top / 2) * rsU + (jlong)(left / 2) * psU,
          ov = (jlong)(top / 2) * rsV + (jlong)(left / 2) * psV;
    copy_plane(dY, sY, py + oy, (*env)->GetDirectBufferCapacity(env, y) - oy, rsY, psY, w, h);
    copy_plane(dU, sUV, pu + ou, (*env)->GetDirectBufferCapacity(env, u) - ou, rsU, psU, (w + 1) / 2, (h + 1) / 2);
    copy_plane(dV, sUV, pv + ov, (*env)->GetDirectBufferCapacity(env, v) - ov, rsV, psV, (w + 1) / 2, (h + 1) / 2);
    return 1;
}

static void i420_to_semi(JNIEnv *env, jobject src, jobject dst, int w, int h, int vFirst) {
    jlong ys = (jlong)w * h, cs = ys / 4;
    u8 *s = buf(env, src, ys + 2 * cs), *d = buf(env, dst, ys + 2 * cs);
    if (!s || !d) return;
    memcpy(d, s, ys);
    const u8 *u = s + ys, *v = u + cs;
    u8 *uv = d + ys;
    for (jlong i = 0; i < cs; i++) {
        uv[2 * i] = vFirst ? v[i] : u[i];
        uv[2 * i + 1] = vFirst ? u[i] : v[i];
    }
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeI420toYV12(JNIEnv *env, jclass c, jobject src, jobject dst, jint w, jint h) {
    jlong ys = (jlong)w * h, cs = ys / 4;
    u8 *s = buf(env, src, ys + 2 * cs), *d = buf(env, dst, ys + 2 * cs);
    if (!s || !d) return;
    memcpy(d, s, ys);
    memcpy(d + ys, s + ys + cs, cs);
    memcpy(d + ys + cs, s + ys, cs);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeI420toNV12(JNIEnv *env, jclass c, jobject src, jobject dst, jint w, jint h) {
    i420_to_semi(env, src, dst, w, h, 0);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeI420toNV21(JNIEnv *env, jclass c, jobject src, jobject dst, jint w, jint h) {
    i420_to_semi(env, src, dst, w, h, 1);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeNV21toI420Buffer(JNIEnv *env, jclass c, jbyteArray src, jobject dst, jint w, jint h) {
    jlong ys = (jlong)w * h, cs = ys / 4;
    u8 *d = buf(env, dst, ys + 2 * cs);
    if (!d || !src || (*env)->GetArrayLength(env, src) < ys + 2 * cs) return;
    u8 *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    memcpy(d, s, ys);
    for (jlong i = 0; i < cs; i++) {
        d[ys + i] = s[ys + 2 * i + 1];
        d[ys + cs + i] = s[ys + 2 * i];
    }
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

// A decoder buffer of codedW x codedH (NV12 or I420) cropped to its top-left w x h as I420.
static void coded_to_i420(JNIEnv *env, jobject src, int cw, int ch, jbyteArray dst, int w, int h, int nv12) {
    u8 *s = buf(env, src, (jlong)cw * ch * 3 / 2);
    if (!s || !dst || w > cw || h > ch || (*env)->GetArrayLength(env, dst) < (jlong)w * h * 3 / 2) return;
    u8 *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    jlong cap = (jlong)cw * ch * 3 / 2 - (jlong)cw * ch;
    u8 *dU = d + (jlong)w * h, *dV = dU + (jlong)(w / 2) * (h / 2);
    copy_plane(d, w, s, (jlong)cw * ch, cw, 1, w, h);
    if (nv12) {
        copy_plane(dU, w / 2, s + (jlong)cw * ch, cap, cw, 2, w / 2, h / 2);
        copy_plane(dV, w / 2, s + (jlong)cw * ch + 1, cap - 1, cw, 2, w / 2, h / 2);
    } else {
        copy_plane(dU, w / 2, s + (jlong)cw * ch, cap, cw / 2, 1, w / 2, h / 2);
        copy_plane(dV, w / 2, s + (jlong)cw * ch + cap / 2, cap / 2, cw / 2, 1, w / 2, h / 2);
    }
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeNV12BuffertoI420(JNIEnv *env, jclass c, jobject src, jint cw, jint ch, jbyteArray dst, jint w, jint h) {
    coded_to_i420(env, src, cw, ch, dst, w, h, 1);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeI420BuffertoI420(JNIEnv *env, jclass c, jobject src, jint cw, jint ch, jbyteArray dst, jint w, jint h) {
    coded_to_i420(env, src, cw, ch, dst, w, h, 0);
}

// Packed I420 into the planes of an encoder's input Image, whatever their strides.
JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeI420toImage(JNIEnv *env, jclass c, jobject y, jobject u, jobject v,
        jint rsY, jint rsU, jint rsV, jint psU, jint psV, jobject src, jint w, jint h) {
    jlong ys = (jlong)w * h;
    int cw = w / 2, chh = h / 2;
    u8 *s = buf(env, src, ys * 3 / 2), *py = buf(env, y, 1), *pu = buf(env, u, 1), *pv = buf(env, v, 1);
    if (!s || !py || !pu || !pv) return;
    jlong capY = (*env)->GetDirectBufferCapacity(env, y), capU = (*env)->GetDirectBufferCapacity(env, u), capV = (*env)->GetDirectBufferCapacity(env, v);
    for (int r = 0; r < h && (jlong)r * rsY + w <= capY; r++) memcpy(py + (jlong)r * rsY, s + (jlong)r * w, w);
    for (int r = 0; r < chh; r++)
        for (int x = 0; x < cw; x++) {
            jlong ou = (jlong)r * rsU + (jlong)x * psU, ov = (jlong)r * rsV + (jlong)x * psV;
            if (ou < capU) pu[ou] = s[ys + (jlong)r * cw + x];
            if (ov < capV) pv[ov] = s[ys + ys / 4 + (jlong)r * cw + x];
        }
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeImageToI420(JNIEnv *env, jclass c, jbyteArray dst, jobject y, jobject u, jobject v,
        jint rsY, jint rsU, jint rsV, jint psY, jint psU, jint psV, jint top, jint left, jint w, jint h) {
    jlong ys = (jlong)w * h;
    if (!dst || (*env)->GetArrayLength(env, dst) < ys + 2 * ((jlong)((w + 1) / 2) * ((h + 1) / 2))) return;
    u8 *d = (*env)->GetPrimitiveArrayCritical(env, dst, NULL);
    u8 *dU = d + ys, *dV = dU + (jlong)((w + 1) / 2) * ((h + 1) / 2);
    image_to_i420(env, d, w, dU, dV, (w + 1) / 2, y, u, v, rsY, rsU, rsV, psY, psU, psV, top, left, w, h);
    (*env)->ReleasePrimitiveArrayCritical(env, dst, d, 0);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeImageToI420Buffer(JNIEnv *env, jclass c, jobject dst, jobject y, jobject u, jobject v,
        jint rsY, jint rsU, jint rsV, jint psY, jint psU, jint psV, jint top, jint left, jint w, jint h) {
    jlong ys = (jlong)w * h, cs = (jlong)((w + 1) / 2) * ((h + 1) / 2);
    u8 *d = buf(env, dst, ys + 2 * cs);
    if (d) image_to_i420(env, d, w, d + ys, d + ys + cs, (w + 1) / 2, y, u, v, rsY, rsU, rsV, psY, psU, psV, top, left, w, h);
}

// One camera's frame into the left or right half of a 2w x h I420 frame.
static void stereo(JNIEnv *env, jobject dst, int right, jobject y, jobject u, jobject v,
                   int rsY, int rsU, int rsV, int psY, int psU, int psV, int top, int left, int w, int h) {
    jlong ys = (jlong)2 * w * h, cs = ys / 4;
    u8 *d = buf(env, dst, ys + 2 * cs);
    if (!d) return;
    int ox = right ? w : 0;
    image_to_i420(env, d + ox, 2 * w, d + ys + ox / 2, d + ys + cs + ox / 2, w, y, u, v, rsY, rsU, rsV, psY, psU, psV, top, left, w, h);
}

// One camera's frame into the top or bottom half of a w x 2h I420 frame.
static void updown(JNIEnv *env, jobject dst, int down, jobject y, jobject u, jobject v,
                   int rsY, int rsU, int rsV, int psY, int psU, int psV, int top, int left, int w, int h) {
    jlong ys = (jlong)2 * w * h, cs = ys / 4;
    u8 *d = buf(env, dst, ys + 2 * cs);
    if (!d) return;
    jlong oy = down ? (jlong)w * h : 0, oc = down ? (jlong)(w / 2) * (h / 2) : 0;
    image_to_i420(env, d + oy, w, d + ys + oc, d + ys + cs + oc, w / 2, y, u, v, rsY, rsU, rsV, psY, psU, psV, top, left, w, h);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeStereoI420FrameLeftImage(JNIEnv *env, jclass c, jobject dst, jobject y, jobject u, jobject v,
        jint rsY, jint rsU, jint rsV, jint psY, jint psU, jint psV, jint top, jint left, jint w, jint h) {
    stereo(env, dst, 0, y, u, v, rsY, rsU, rsV, psY, psU, psV, top, left, w, h);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeStereoI420FrameRightImage(JNIEnv *env, jclass c, jobject dst, jobject y, jobject u, jobject v,
        jint rsY, jint rsU, jint rsV, jint psY, jint psU, jint psV, jint top, jint left, jint w, jint h) {
    stereo(env, dst, 1, y, u, v, rsY, rsU, rsV, psY, psU, psV, top, left, w, h);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeUpDownI420FrameUpImage(JNIEnv *env, jclass c, jobject dst, jobject y, jobject u, jobject v,
        jint rsY, jint rsU, jint rsV, jint psY, jint psU, jint psV, jint top, jint left, jint w, jint h) {
    updown(env, dst, 0, y, u, v, rsY, rsU, rsV, psY, psU, psV, top, left, w, h);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeUpDownI420FrameDownImage(JNIEnv *env, jclass c, jobject dst, jobject y, jobject u, jobject v,
        jint rsY, jint rsU, jint rsV, jint psY, jint psU, jint psV, jint top, jint left, jint w, jint h) {
    updown(env, dst, 1, y, u, v, rsY, rsU, rsV, psY, psU, psV, top, left, w, h);
}

// Nearest-sample scaling of one plane (any source pixel stride) into a packed destination.
static void scale_plane(u8 *dst, int dstStride, int dw, int dh, const u8 *src, jlong srcCap, int rowStride, int pixStride, int sw, int sh) {
    for (int y = 0; y < dh; y++) {
        jlong row = (jlong)(y * (jlong)sh / dh) * rowStride;
        for (int x = 0; x < dw; x++) {
            jlong o = row + (jlong)(x * (jlong)sw / dw) * pixStride;
            dst[(jlong)y * dstStride + x] = o < srcCap ? src[o] : 0;
        }
    }
}

// The sub camera scaled to a third of the frame and put into corner `mode` (0 top left, 1 top
// right, 2 bottom left, 3 bottom right) of the w x h I420 frame in dst.
JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativePipI420FrameImage(JNIEnv *env, jclass c, jobject dst, jobject y, jobject u, jobject v,
        jint rsY, jint rsU, jint rsV, jint psY, jint psU, jint psV, jint top, jint left, jint w, jint h, jint mode, jobject scratch) {
    jlong ys = (jlong)w * h, cs = ys / 4;
    u8 *d = buf(env, dst, ys + 2 * cs), *py = buf(env, y, 1), *pu = buf(env, u, 1), *pv = buf(env, v, 1);
    if (!d || !py || !pu || !pv) return;
    int pw = (w / 3) & ~1, ph = (h / 3) & ~1, margin = (w / 32) & ~1;
    int x0 = (mode == 1 || mode == 3) ? w - pw - margin : margin, y0 = (mode >= 2) ? h - ph - margin : margin;
    jlong oy = (jlong)top * rsY + (jlong)left * psY, ou = (jlong)(top / 2) * rsU + (jlong)(left / 2) * psU,
          ov = (jlong)(top / 2) * rsV + (jlong)(left / 2) * psV;
    scale_plane(d + (jlong)y0 * w + x0, w, pw, ph, py + oy, (*env)->GetDirectBufferCapacity(env, y) - oy, rsY, psY, w, h);
    scale_plane(d + ys + (jlong)(y0 / 2) * (w / 2) + x0 / 2, w / 2, pw / 2, ph / 2, pu + ou,
                (*env)->GetDirectBufferCapacity(env, u) - ou, rsU, psU, w / 2, h / 2);
    scale_plane(d + ys + cs + (jlong)(y0 / 2) * (w / 2) + x0 / 2, w / 2, pw / 2, ph / 2, pv + ov,
                (*env)->GetDirectBufferCapacity(env, v) - ov, rsV, psV, w / 2, h / 2);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeScaleLuminanceImage(JNIEnv *env, jclass c, jobject dst, jint dw, jint dh,
        jobject y, jint rowStride, jint pixStride, jint top, jint left, jint sw, jint sh) {
    u8 *d = buf(env, dst, (jlong)dw * dh), *s = buf(env, y, 1);
    if (!d || !s || sw <= 0 || sh <= 0) return;
    jlong o = (jlong)top * rowStride + (jlong)left * pixStride;
    scale_plane(d, dw, dw, dh, s + o, (*env)->GetDirectBufferCapacity(env, y) - o, rowStride, pixStride, sw, sh);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeScaleLuminanceBuffer(JNIEnv *env, jclass c, jobject src, jint srcStride, jint sw, jint sh,
        jobject dst, jint dstStride, jint dw, jint dh) {
    u8 *s = buf(env, src, (jlong)srcStride * sh), *d = buf(env, dst, (jlong)dstStride * dh);
    if (s && d && dw > 0 && dh > 0) scale_plane(d, dstStride, dw, dh, s, (jlong)srcStride * sh, srcStride, 1, sw, sh);
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeScaleLuminance(JNIEnv *env, jclass c, jbyteArray src, jint srcStride, jint sw, jint sh,
        jobject dst, jint dstStride, jint dw, jint dh) {
    u8 *d = buf(env, dst, (jlong)dstStride * dh);
    if (!d || !src || dw <= 0 || dh <= 0 || (*env)->GetArrayLength(env, src) < (jlong)srcStride * sh) return;
    u8 *s = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
    scale_plane(d, dstStride, dw, dh, s, (jlong)srcStride * sh, srcStride, 1, sw, sh);
    (*env)->ReleasePrimitiveArrayCritical(env, src, s, JNI_ABORT);
}

// Reads the Bitmap through getPixels (ARGB ints) and writes BT.601 I420 plus an alpha plane; the
// chroma of each 2x2 block is weighted by alpha so transparent pixels don't tint the edges.
JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeBitmapRGBAToI420Alpha(JNIEnv *env, jclass c, jobject bitmap, jobject i420, jobject alpha) {
    if (!bitmap) return;
    jclass bc = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getHeight", "()I"));
    jlong ys = (jlong)w * h;
    u8 *d = buf(env, i420, ys * 3 / 2), *a = buf(env, alpha, ys);
    if (!d || !a || ys <= 0) return;
    jintArray arr = (*env)->NewIntArray(env, (jsize)ys);
    if (!arr) return;
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bc, "getPixels", "([IIIIIII)V"), arr, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) return;
    jint *px = (*env)->GetPrimitiveArrayCritical(env, arr, NULL);
    u8 *dU = d + ys, *dV = dU + ys / 4;
    for (int yy = 0; yy < h; yy++)
        for (int x = 0; x < w; x++) {
            uint32_t p = (uint32_t)px[(jlong)yy * w + x];
            int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
            d[(jlong)yy * w + x] = (u8)(((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            a[(jlong)yy * w + x] = (u8)(p >> 24);
        }
    for (int yy = 0; yy < h / 2; yy++)
        for (int x = 0; x < w / 2; x++) {
            int su = 0, sv = 0, sa = 0;
            for (int k = 0; k < 4; k++) {
                uint32_t p = (uint32_t)px[(jlong)(2 * yy + k / 2) * w + 2 * x + k % 2];
                int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255, al = (p >> 24) + 1;
                su += al * (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                sv += al * (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                sa += al;
            }
            dU[(jlong)yy * (w / 2) + x] = (u8)(su / sa);
            dV[(jlong)yy * (w / 2) + x] = (u8)(sv / sa);
        }
    (*env)->ReleasePrimitiveArrayCritical(env, arr, px, JNI_ABORT);
    (*env)->DeleteLocalRef(env, arr);
}

// Blends an I420+alpha overlay into corner `position` (0 top left, 1 top right, 2 bottom left,
// 3 bottom right) of the frame, `padding` pixels from the edges.
JNIEXPORT void JNICALL Java_com_gallalio_android_OpenH264_Decoder_nativeI420Blend(JNIEnv *env, jclass c, jobject dst, jint w, jint h,
        jobject i420, jobject alpha, jint ow, jint oh, jint position, jint padding) {
    jlong ys = (jlong)w * h, os = (jlong)ow * oh;
    u8 *d = buf(env, dst, ys * 3 / 2), *o = buf(env, i420, os * 3 / 2), *a = buf(env, alpha, os);
    if (!d || !o || !a || ow <= 0 || oh <= 0) return;
    int x0 = (position == 1 || position == 3) ? w - ow - padding : padding, y0 = (position >= 2) ? h - oh - padding : padding;
    x0 &= ~1;
    y0 &= ~1;
    for (int yy = 0; yy < oh; yy++) {
        int fy = y0 + yy;
        if (fy < 0 || fy >= h) continue;
        for (int x = 0; x < ow; x++) {
            int fx = x0 + x;
            if (fx < 0 || fx >= w) continue;
            int al = a[(jlong)yy * ow + x];
            u8 *p = d + (jlong)fy * w + fx;
            *p = (u8)((*p * (255 - al) + o[(jlong)yy * ow + x] * al) / 255);
            if (!(yy & 1) && !(x & 1) && yy / 2 < oh / 2 && x / 2 < ow / 2) {
                jlong dc = (jlong)(fy / 2) * (w / 2) + fx / 2, oc = (jlong)(yy / 2) * (ow / 2) + x / 2;
                u8 *pu = d + ys + dc, *pv = d + ys + ys / 4 + dc;
                *pu = (u8)((*pu * (255 - al) + o[os + oc] * al) / 255);
                *pv = (u8)((*pv * (255 - al) + o[os + os / 4 + oc] * al) / 255);
            }
        }
    }
}
