// Stand-in for the app's native library "motiondetection" (OpenCV.MotionDetection): motion from
// the luma plane. Each frame is reduced to 4x4 block means and compared (absolute difference)
// with the previous frame's; motion is reported when more than 0.5% of the blocks changed by more
// than 20 levels. Plain C; no outside library is needed.
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include "com_gallalio_android_OpenCV_MotionDetection.h"

#define BLOCK 4
#define DIFF_LEVEL 20

typedef struct { int bw, bh; uint8_t *prev, *cur; } Detector;

JNIEXPORT jlong JNICALL Java_com_gallalio_android_OpenCV_MotionDetection_createMotionDetector(JNIEnv *env, jobject obj) {
    return (jlong)(intptr_t)calloc(1, sizeof(Detector));
}

JNIEXPORT void JNICALL Java_com_gallalio_android_OpenCV_MotionDetection_destroyMotionDetector(JNIEnv *env, jobject obj, jlong handle) {
    Detector *d = (Detector *)(intptr_t)handle;
    if (!d) return;
    free(d->prev);
    free(d->cur);
    free(d);
}

JNIEXPORT jboolean JNICALL Java_com_gallalio_android_OpenCV_MotionDetection_detectFrameNV21(JNIEnv *env, jobject obj, jlong handle,
        jobject buffer, jint width, jint height) {
    Detector *d = (Detector *)(intptr_t)handle;
    const uint8_t *y = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL;
    if (!d || !y || width < BLOCK || height < BLOCK || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong)width * height)
        return JNI_FALSE;
    int bw = width / BLOCK, bh = height / BLOCK;
    int first = !d->prev || d->bw != bw || d->bh != bh;
    if (first) {
        free(d->prev);
        free(d->cur);
        d->prev = malloc((size_t)bw * bh);
        d->cur = malloc((size_t)bw * bh);
        d->bw = bw;
        d->bh = bh;
    }
    for (int by = 0; by < bh; by++)
        for (int bx = 0; bx < bw; bx++) {
            int sum = 0;
            for (int k = 0; k < BLOCK; k++) {
                const uint8_t *row = y + (size_t)(by * BLOCK + k) * width + bx * BLOCK;
                for (int j = 0; j < BLOCK; j++) sum += row[j];
            }
            d->cur[by * bw + bx] = (uint8_t)(sum / (BLOCK * BLOCK));
        }
    int changed = 0;
    for (int i = 0; i < bw * bh; i++)
        if (abs((int)d->cur[i] - (int)d->prev[i]) > DIFF_LEVEL) changed++;
    uint8_t *t = d->prev;
    d->prev = d->cur;
    d->cur = t;
    return !first && changed * 200 > bw * bh ? JNI_TRUE : JNI_FALSE;
}
