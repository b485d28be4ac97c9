/*
 * Static native helpers for moving pictures between layouts, scaling the luma plane and blending
 * an overlay. They take Java buffers and arrays and do all the work in the openh264decoder
 * library. The class holds no state, so every call is independent.
 */
package com.gallalio.android.OpenH264;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

// 像素格式转换、缩放与叠加的本地方法 (I420/NV12/NV21/YV12, Image 平面, 亮度缩放, 水印混合)
public class Decoder {
    static {
        // Loaded when the class is first used. If the library is missing, that first use fails
        // with UnsatisfiedLinkError.
        System.loadLibrary("openh264decoder");
    }

    /**
     * No buffer length is passed, only width and height, so the buffers must hold a whole frame of
     * that size. In I420 a 640x480 frame is 640 * 480 * 3 / 2 = 460800 bytes.
     */
    public static native void nativeI420toYV12(ByteBuffer src, ByteBuffer dst, int width, int height);
    public static native void nativeI420toNV12(ByteBuffer src, ByteBuffer dst, int width, int height);
    public static native void nativeI420toNV21(ByteBuffer src, ByteBuffer dst, int width, int height);
    /**
     * Unlike the methods above, the source here is a byte array and the destination a ByteBuffer.
     */
    public static native void nativeNV21toI420Buffer(byte[] src, ByteBuffer dst, int width, int height);
    /**
     * These take a source size and a separate destination size, with the result written into a
     * byte array.
     */
    public static native void nativeNV12BuffertoI420(ByteBuffer src, int srcWidth, int srcHeight, byte[] dst, int width, int height);
    public static native void nativeI420BuffertoI420(ByteBuffer src, int srcWidth, int srcHeight, byte[] dst, int width, int height);
    /**
     * Takes three separate plane buffers, each with its own row stride and, for chroma, a pixel
     * stride. This is the plane layout that android.media.Image uses.
     */
    public static native void nativeI420toImage(ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStrideY, int rowStrideU, int rowStrideV,
                                                int pixelStrideU, int pixelStrideV, ByteBuffer src, int width, int height);
    /**
     * top, left, width and height name the region of the planes that is read.
     */
    public static native void nativeImageToI420(byte[] dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStrideY, int rowStrideU, int rowStrideV,
                                                int pixelStrideY, int pixelStrideU, int pixelStrideV, int top, int left, int width, int height);
    public static native void nativeImageToI420Buffer(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStrideY, int rowStrideU, int rowStrideV,
                                                      int pixelStrideY, int pixelStrideU, int pixelStrideV, int top, int left, int width, int height);
    /**
     * The four methods below have the same parameters as nativeImageToI420Buffer. Only the native
     * function that is called differs.
     */
    public static native void nativeStereoI420FrameLeftImage(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStrideY, int rowStrideU, int rowStrideV,
                                                             int pixelStrideY, int pixelStrideU, int pixelStrideV, int top, int left, int width, int height);
    public static native void nativeStereoI420FrameRightImage(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStrideY, int rowStrideU, int rowStrideV,
                                                              int pixelStrideY, int pixelStrideU, int pixelStrideV, int top, int left, int width, int height);
    public static native void nativeUpDownI420FrameUpImage(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStrideY, int rowStrideU, int rowStrideV,
                                                           int pixelStrideY, int pixelStrideU, int pixelStrideV, int top, int left, int width, int height);
    public static native void nativeUpDownI420FrameDownImage(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStrideY, int rowStrideU, int rowStrideV,
                                                             int pixelStrideY, int pixelStrideU, int pixelStrideV, int top, int left, int width, int height);
    /**
     * Has the same parameters as the variants above, plus a mode value and a scratch buffer handed
     * to the native code.
     */
    public static native void nativePipI420FrameImage(ByteBuffer dst, ByteBuffer y, ByteBuffer u, ByteBuffer v, int rowStrideY, int rowStrideU, int rowStrideV,
                                                      int pixelStrideY, int pixelStrideU, int pixelStrideV, int top, int left, int width, int height,
                                                      int mode, ByteBuffer scratch);
    /**
     * Scales only the luma plane from an Image-style plane with strides. The two methods after it
     * do the same from a ByteBuffer and from a byte array.
     */
    public static native void nativeScaleLuminanceImage(ByteBuffer dst, int dstWidth, int dstHeight, ByteBuffer y, int rowStride, int pixelStride,
                                                        int top, int left, int width, int height);
    public static native void nativeScaleLuminanceBuffer(ByteBuffer src, int srcStride, int srcWidth, int srcHeight,
                                                         ByteBuffer dst, int dstStride, int dstWidth, int dstHeight);
    public static native void nativeScaleLuminance(byte[] src, int srcStride, int srcWidth, int srcHeight,
                                                   ByteBuffer dst, int dstStride, int dstWidth, int dstHeight);
    /**
     * Splits a bitmap into an I420 buffer and a separate alpha buffer. These are the inputs
     * nativeI420Blend takes as i420 and alpha.
     */
    public static native void nativeBitmapRGBAToI420Alpha(Bitmap bitmap, ByteBuffer i420, ByteBuffer alpha);
    /**
     * Blends an overlay of overlayWidth by overlayHeight into dst in place. position and padding
     * are passed through to native code unchanged.
     */
    public static native void nativeI420Blend(ByteBuffer dst, int width, int height, ByteBuffer i420, ByteBuffer alpha,
                                              int overlayWidth, int overlayHeight, int position, int padding);
}
