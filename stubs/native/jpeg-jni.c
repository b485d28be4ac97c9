// Stand-in for the app's native library "jpeg-jni" (LibJpeg.Decoder): I420 to JPEG and JPEG to a
// Surface, handing the coding on to Debian's libturbojpeg. The Surface is drawn through its own
// Java lockCanvas/unlockCanvasAndPost, so no native window is needed.
// libs: -lturbojpeg
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <turbojpeg.h>
#include "com_gallalio_android_LibJpeg_Decoder.h"

typedef struct { jobject surface; tjhandle tj; int width, height; unsigned char *rgb; size_t rgbSize; } JpegDecoder;

JNIEXPORT jint JNICALL Java_com_gallalio_android_LibJpeg_Decoder_nativeI420ToJpeg(JNIEnv *env, jclass cls,
        jobject input, jobject output, jint width, jint height, jint quality) {
    unsigned char *src = (*env)->GetDirectBufferAddress(env, input);
    unsigned char *dst = (*env)->GetDirectBufferAddress(env, output);
    jlong cap = (*env)->GetDirectBufferCapacity(env, output);
    if (!src || !dst || width <= 0 || height <= 0 || (*env)->GetDirectBufferCapacity(env, input) < (jlong)width * height * 3 / 2) return -1;
    tjhandle tj = tjInitCompress();
    if (!tj) return -1;
    // libturbojpeg may write up to its own worst-case size, more than the caller's buffer holds: it
    // encodes into a buffer of its own, copied when the JPEG fits.
    unsigned char *jpeg = NULL;
    unsigned long size = 0;
    int r = tjCompressFromYUV(tj, src, width, 1, height, TJSAMP_420, &jpeg, &size, quality, TJFLAG_FASTDCT);
    tjDestroy(tj);
    int fits = r == 0 && size <= (unsigned long)cap;
    if (fits) memcpy(dst, jpeg, size);
    tjFree(jpeg);
    return fits ? (jint)size : -1;
}

JNIEXPORT jlong JNICALL Java_com_gallalio_android_LibJpeg_Decoder_createDecoder(JNIEnv *env, jclass cls, jobject surface, jboolean enableCrop) {
    JpegDecoder *d = calloc(1, sizeof(JpegDecoder));
    d->tj = tjInitDecompress();
    d->surface = surface ? (*env)->NewGlobalRef(env, surface) : NULL;
    return (jlong)(intptr_t)d;
}

JNIEXPORT void JNICALL Java_com_gallalio_android_LibJpeg_Decoder_destroyDecoder(JNIEnv *env, jclass cls, jlong handle) {
    JpegDecoder *d = (JpegDecoder *)(intptr_t)handle;
    if (!d) return;
    if (d->surface) (*env)->DeleteGlobalRef(env, d->surface);
    if (d->tj) tjDestroy(d->tj);
    free(d->rgb);
    free(d);
}

// Decodes to ARGB ints, makes a Bitmap of them and draws it scaled over the whole Surface canvas.
JNIEXPORT jboolean JNICALL Java_com_gallalio_android_LibJpeg_Decoder_decodeFrameToSurface(JNIEnv *env, jclass cls,
        jlong handle, jbyteArray buffer, jint length) {
    JpegDecoder *d = (JpegDecoder *)(intptr_t)handle;
    int w, h, sub, cs;
    if (!d || !d->tj || !buffer || length <= 0) return JNI_FALSE;
    jbyte *jpeg = (*env)->GetByteArrayElements(env, buffer, NULL);
    int ok = tjDecompressHeader3(d->tj, (unsigned char *)jpeg, length, &w, &h, &sub, &cs) == 0;
    if (ok && d->rgbSize < (size_t)w * h * 4) {
        free(d->rgb);
        d->rgbSize = (size_t)w * h * 4;
        d->rgb = malloc(d->rgbSize);
    }
    // BGRA bytes are ARGB ints on a little-endian machine.
    ok = ok && tjDecompress2(d->tj, (unsigned char *)jpeg, length, d->rgb, w, 0, h, TJPF_BGRA, 0) == 0;
    (*env)->ReleaseByteArrayElements(env, buffer, jpeg, JNI_ABORT);
    if (!ok) return JNI_FALSE;
    d->width = w;
    d->height = h;
    if (!d->surface) return JNI_TRUE;

    jintArray colors = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, colors, 0, w * h, (jint *)d->rgb);
    jclass configCls = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, configCls,
        (*env)->GetStaticFieldID(env, configCls, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jclass bitmapCls = (*env)->FindClass(env, "android/graphics/Bitmap");
    jobject bitmap = (*env)->CallStaticObjectMethod(env, bitmapCls, (*env)->GetStaticMethodID(env, bitmapCls, "createBitmap",
        "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;"), colors, w, h, argb);
    jclass surfaceCls = (*env)->GetObjectClass(env, d->surface);
    jobject canvas = (*env)->CallObjectMethod(env, d->surface, (*env)->GetMethodID(env, surfaceCls, "lockCanvas",
        "(Landroid/graphics/Rect;)Landroid/graphics/Canvas;"), NULL);
    if ((*env)->ExceptionCheck(env) || !canvas || !bitmap) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    jclass canvasCls = (*env)->GetObjectClass(env, canvas);
    jint cw = (*env)->CallIntMethod(env, canvas, (*env)->GetMethodID(env, canvasCls, "getWidth", "()I"));
    jint ch = (*env)->CallIntMethod(env, canvas, (*env)->GetMethodID(env, canvasCls, "getHeight", "()I"));
    jclass rectCls = (*env)->FindClass(env, "android/graphics/Rect");
    jobject dstRect = (*env)->NewObject(env, rectCls, (*env)->GetMethodID(env, rectCls, "<init>", "(IIII)V"), 0, 0, cw, ch);
    (*env)->CallVoidMethod(env, canvas, (*env)->GetMethodID(env, canvasCls, "drawBitmap",
        "(Landroid/graphics/Bitmap;Landroid/graphics/Rect;Landroid/graphics/Rect;Landroid/graphics/Paint;)V"), bitmap, NULL, dstRect, NULL);
    (*env)->CallVoidMethod(env, d->surface, (*env)->GetMethodID(env, surfaceCls, "unlockCanvasAndPost",
        "(Landroid/graphics/Canvas;)V"), canvas);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapCls, "recycle", "()V"));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_FALSE;
    }
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_gallalio_android_LibJpeg_Decoder_getDecodedWidth(JNIEnv *env, jclass cls, jlong handle) {
    return handle ? ((JpegDecoder *)(intptr_t)handle)->width : 0;
}

JNIEXPORT jint JNICALL Java_com_gallalio_android_LibJpeg_Decoder_getDecodedHeight(JNIEnv *env, jclass cls, jlong handle) {
    return handle ? ((JpegDecoder *)(intptr_t)handle)->height : 0;
}
