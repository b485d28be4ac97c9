/*
 * Decodes an H.264 Annex-B byte stream with Android's MediaCodec. Frames are either rendered to a
 * Surface or converted to I420 byte arrays for a listener. attachOutput must run first: it stores
 * the listener and optional surface and enables decoding. Each decode call scans the packet for
 * SPS and PPS NAL units until both are held, builds and starts the codec once, feeds the packet
 * into one or more input buffers, and drains every ready output buffer. Without a surface, output
 * goes through the Image API or through raw output buffers plus native conversion from the Decoder
 * class, and any codec failure drops the codec and asks the listener to reset its display.
 */
package app.encoder;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import app.video.stream.VideoStreamReader;

import com.gallalio.android.OpenH264.Decoder;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public final class HwH264Decoder {
    /**
     * Created lazily once both parameter sets are found. Null means it is not yet built or was
     * dropped after a failure; a later decodeFrame call rebuilds it.
     */
    private MediaCodec codec;

    /**
     * Each wraps the caller's array in place, since ByteBuffer.wrap does not copy, from the start
     * code up to the next start code or the packet end. Once set, it is kept until attachOutput or
     * release clears it, so the caller's bytes must stay unchanged until the codec is configured.
     */
    private ByteBuffer spsBuffer;
    private ByteBuffer ppsBuffer;

    /**
     * When non-null, frames render directly to it and the listener only receives null frames; when
     * null, decoded pixels are copied out as I420.
     */
    private Surface surface;

    /**
     * Holds the input format while the codec is being built, then is replaced by the codec's
     * output format on a format change; the buffer path reads its coded width and height.
     */
    private MediaFormat format;
    /**
     * Reused I420 output array of width * height * 3 / 2 bytes, reallocated only when that size
     * changes. The listener gets the same array for every frame, and the next frame overwrites it.
     */
    private byte[] frameBuffer;
    /**
     * Zero marks that the next queued packet is the first for the current codec; every codec setup
     * resets it to zero.
     */
    private long startTimeNs;

    /**
     * True when the output color format interleaves U and V (semi-planar), which selects the NV12
     * conversion instead of the planar one.
     */
    private boolean isNv12 = false;
    /**
     * Set by attachOutput and cleared by release; while false, decodeFrame returns at once.
     */
    private boolean configured = false;
    /**
     * Starts true on API 22 and later. Creating a codec without a surface overwrites it with
     * whether that codec supports the flexible YUV format, which then also steers the output path.
     */
    private boolean useImageApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;

    /**
     * Initial values used only to create the first format; an output format change replaces them
     * with the cropped frame size.
     */
    private int width = 640;
    private int height = 480;

    /**
     * Weak, so this decoder does not keep the listener alive. Every use checks get() for null and
     * casts the result to VideoStreamReader, so the registered object must be one.
     */
    private WeakReference<FrameListener> listener;

    /**
     * Declares no methods; onFrameDecoded and resetDisplay are reached through the
     * VideoStreamReader cast instead.
     */
    public interface FrameListener {
    }

    /**
     * Enables decoding and clears any saved parameter sets. An existing codec stays in use; the
     * cleared sets are searched for again only once codec is null.
     */
    public void attachOutput(FrameListener listener, Surface surface) {
        this.configured = true;
        this.spsBuffer = null;
        this.ppsBuffer = null;
        this.listener = new WeakReference<>(listener);
        this.surface = surface;
    }

    /**
     * Feeds a new H.264 frame into the decoder.  If the buffer contains Annex-B SPS data,
     * the SPS and PPS are extracted from the data and used to configure the codec.
     */
    public synchronized void decode(byte[] data, int offset, int len) {
        // decodeFrame takes no lock of its own and relies on this synchronized entry point to
        // guard the shared fields.
        decodeFrame(data, offset, len);
    }

    /**
     * Reports the flag set by attachOutput, not whether a codec exists; it can be true while
     * packets are still dropped for want of SPS and PPS.
     */
    public synchronized boolean isConfigured() {
        return configured;
    }

    private void decodeFrame(byte[] data, int offset, int len) {
        // Skip while disabled or when the packet is too short for a start code and a NAL header.
        if (!configured || len < 5) {
            return;
        }
        // The parameter-set search runs only while no codec exists. The two sets may arrive in
        // different calls, since each is kept once found, and packets before both are present are
        // dropped at the null check further down.
        if (codec == null) {
            byte[] startCode = new byte[]{0, 0, 0, 1};
            int end = offset + len;
            // Walks 4-byte start codes from the packet start. Example: in 00 00 00 01 67 … 00 00
            // 00 01 68 …, 0x67 & 0x1f is 7 and 0x68 & 0x1f is 8.
            int nextPos = indexOfStartCode(data, end, offset, startCode);
            while (nextPos != -1) {
                // NAL unit type 7 is the SPS, type 8 the PPS
                if (spsBuffer == null && (data[nextPos + startCode.length] & 0x1f) == 7) {
                    // The NAL unit ends where the next start code begins, or at the packet end if
                    // none follows; the wrapped length includes its own leading start code.
                    int nalEnd = indexOfStartCode(data, end, nextPos + startCode.length, startCode);
                    spsBuffer = ByteBuffer.wrap(data, nextPos, nalEnd != -1 ? (nalEnd - nextPos) : (end - nextPos));
                }
                if (ppsBuffer == null && (data[nextPos + startCode.length] & 0x1f) == 8) {
                    int nalEnd = indexOfStartCode(data, end, nextPos + startCode.length, startCode);
                    ppsBuffer = ByteBuffer.wrap(data, nextPos, nalEnd != -1 ? (nalEnd - nextPos) : (end - nextPos));
                }
                // Scanning stops as soon as both sets are held, so later NAL units in the packet
                // are not inspected.
                if (spsBuffer != null && ppsBuffer != null) {
                    break;
                }
                nextPos = indexOfStartCode(data, end, nextPos + startCode.length, startCode);
            }

            // Four setups follow, chosen by whether a surface is attached and by useImageApi. Each
            // resets startTimeNs, builds a 25 fps AVC format at the current width and height with
            // the SPS as csd-0 and the PPS as csd-1, then creates, configures and starts the
            // codec.
            if (spsBuffer != null && ppsBuffer != null) {
                if (surface != null) {
                    // With a surface, both branches request COLOR_FormatSurface and configure with
                    // that surface as output.
                    if (useImageApi) {
                        startTimeNs = 0;

                        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface);
                        format.setByteBuffer("csd-0", spsBuffer);
                        format.setByteBuffer("csd-1", ppsBuffer);

                        try {
                            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                            codec.configure(format, surface, null, 0);
                            codec.start();
                            configured = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (codec != null) codec.release();
                            codec = null;
                            if (listener != null && listener.get() != null) {
                                ((VideoStreamReader) listener.get()).resetDisplay();
                            }
                        }
                    } else {
                        startTimeNs = 0;

                        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                        format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatSurface);
                        format.setByteBuffer("csd-0", spsBuffer);
                        format.setByteBuffer("csd-1", ppsBuffer);

                        try {
                            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                            codec.configure(format, surface, null, 0);
                            codec.start();
                            configured = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (codec != null) codec.release();
                            codec = null;
                            if (listener != null && listener.get() != null) {
                                ((VideoStreamReader) listener.get()).resetDisplay();
                            }
                        }
                    }
                } else if (useImageApi) {
                    // No surface and the Image API wanted: flexible YUV is requested first, and
                    // the codec's capabilities decide whether it is kept.
                    startTimeNs = 0;

                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible);
                    format.setByteBuffer("csd-0", spsBuffer);
                    format.setByteBuffer("csd-1", ppsBuffer);

                    try {
                        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        MediaCodecInfo.CodecCapabilities caps = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        // Overwriting the field means a codec without flexible support switches
                        // this decoder to the raw output-buffer path, both for reading output and
                        // for later rebuilds.
                        useImageApi = supportsColorFormat(caps, CodecCapabilities.COLOR_FormatYUV420Flexible);
                        if (!useImageApi) {
                            // The fallback order is planar, semi-planar, packed planar, packed
                            // semi-planar, then the Qualcomm and TI semi-planar formats. The first
                            // supported one replaces the request; if none is supported, the
                            // flexible request stays.
                            if (supportsColorFormat(caps, CodecCapabilities.COLOR_FormatYUV420Planar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Planar);
                            } else if (supportsColorFormat(caps, CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                            } else if (supportsColorFormat(caps, CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
                            } else if (supportsColorFormat(caps, CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
                            } else if (supportsColorFormat(caps, CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
                            } else if (supportsColorFormat(caps, CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
                            }
                        }

                        // Configured without a surface, so output must be read back from images or
                        // buffers.
                        codec.configure(format, null, null, 0);
                        codec.start();
                        configured = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (codec != null) codec.release();
                        codec = null;
                        if (listener != null && listener.get() != null) {
                            ((VideoStreamReader) listener.get()).resetDisplay();
                        }
                    }
                } else {
                    // Semi-planar is requested by default and replaced by the first supported
                    // format, in the same order as the branch above.
                    startTimeNs = 0;

                    format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, 25);
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                    format.setByteBuffer("csd-0", spsBuffer);
                    format.setByteBuffer("csd-1", ppsBuffer);

                    try {
                        codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        MediaCodecInfo.CodecCapabilities caps = codec.getCodecInfo().getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
                        if (supportsColorFormat(caps, CodecCapabilities.COLOR_FormatYUV420Planar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Planar);
                        } else if (supportsColorFormat(caps, CodecCapabilities.COLOR_FormatYUV420SemiPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
                        } else if (supportsColorFormat(caps, CodecCapabilities.COLOR_FormatYUV420PackedPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420PackedPlanar);
                        } else if (supportsColorFormat(caps, CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar);
                        } else if (supportsColorFormat(caps, CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar);
                        } else if (supportsColorFormat(caps, CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar)) {
                            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar);
                        }

                        codec.configure(format, null, null, 0);
                        codec.start();
                        configured = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (codec != null) codec.release();
                        codec = null;
                        if (listener != null && listener.get() != null) {
                            ((VideoStreamReader) listener.get()).resetDisplay();
                        }
                    }
                }
            }
        }
        // Either setup failed or the parameter sets are still incomplete, so the packet is
        // dropped.
        if (codec == null) {
            return;
        }

        long ptsTimeNs;
        // The first packet gets timestamp 0 and fixes the start; later packets carry the elapsed
        // time. Example: a packet 40 ms later has ptsTimeNs 40,000,000, queued as 40,000
        // microseconds.
        if (startTimeNs == 0) {
            ptsTimeNs = 0;
            startTimeNs = System.nanoTime();
        } else {
            ptsTimeNs = System.nanoTime() - startTimeNs;
        }

        BufferInfo info = new BufferInfo();
        int mark = 0;
        // A packet larger than one input buffer is split, and every piece gets the same timestamp
        // and no flags. Example: len 100,000 with 65,536 bytes free queues 65,536 bytes, then
        // 34,464.
        while (mark < len) {
            try {
                int remaining = len - mark;
                // Waits up to 500 microseconds. On a timeout nothing is queued, the output is
                // still drained, and the loop retries with mark unchanged.
                int index = codec.dequeueInputBuffer(500);
                if (index >= 0) {
                    ByteBuffer buffer = codec.getInputBuffers()[index];
                    // The space left in this input buffer caps the size of each piece.
                    int maxSize = buffer.remaining();
                    if (maxSize >= remaining) {
                        buffer.put(data, offset + mark, remaining);
                        mark += remaining;
                        codec.queueInputBuffer(index, 0, remaining, ptsTimeNs / 1000, 0);
                    } else {
                        buffer.put(data, offset + mark, maxSize);
                        mark += maxSize;
                        codec.queueInputBuffer(index, 0, maxSize, ptsTimeNs / 1000, 0);
                    }
                }

                // Drain every output buffer that is ready before feeding more input.
                while (true) {
                    index = codec.dequeueOutputBuffer(info, 500);
                    // A format change carries no frame; it updates the pixel layout and size, then
                    // draining continues.
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        format = codec.getOutputFormat();
                        // Semi-planar variants select the NV12 conversion and planar ones the I420
                        // copy; anything else is logged and treated as planar.
                        int colorFormat = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);
                        switch (colorFormat) {
                            case CodecCapabilities.COLOR_FormatYUV420Planar:
                            case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                                isNv12 = false;
                                break;
                            case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                            case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                            case CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                            case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                                isNv12 = true;
                                break;
                            default:
                                Log.w("HwH264Decoder", "unknown format " + colorFormat);
                                isNv12 = false;
                        }

                        width = format.getInteger(MediaFormat.KEY_WIDTH);
                        height = format.getInteger(MediaFormat.KEY_HEIGHT);
                        if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                            // Crop edges are inclusive. Example: crop-left 0 and crop-right 1919
                            // give width 1920; crop-top 0 and crop-bottom 1079 give height 1080
                            // even if KEY_HEIGHT is 1088.
                            width = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
                        }
                        if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                            height = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
                        }
                        continue;
                    }

                    // Any other negative index, such as try-again-later or an output-buffers
                    // change, ends this drain pass.
                    if (index < 0) {
                        break;
                    }

                    if (surface == null) {
                        // The Image path sizes its copy from the image's own crop rectangle, not
                        // from the width and height fields.
                        if (useImageApi && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                            Image image = codec.getOutputImage(index);
                            if (image != null) {
                                Rect rect = image.getCropRect();
                                int actualWidth = rect.width();
                                int actualHeight = rect.height();
                                // I420 holds one full luma plane plus two quarter-size chroma
                                // planes. Example: 640 x 480 gives 307,200 + 2 * 76,800 = 460,800
                                // bytes.
                                if (frameBuffer == null || frameBuffer.length != actualWidth * actualHeight * 3 / 2) {
                                    frameBuffer = new byte[actualWidth * actualHeight * 3 / 2];
                                }
                                copyImage(image, frameBuffer);
                                if (listener != null && listener.get() != null) {
                                    ((VideoStreamReader) listener.get()).onFrameDecoded(frameBuffer, actualWidth, actualHeight);
                                }
                            }
                        } else {
                            ByteBuffer buffer = codec.getOutputBuffers()[index];
                            // Buffers carrying no data are released without a callback.
                            if (info.size > 0) {
                                if (frameBuffer == null || frameBuffer.length != width * height * 3 / 2) {
                                    frameBuffer = new byte[width * height * 3 / 2];
                                }

                                // If the output buffer holds fewer bytes than the cropped I420
                                // size, the frame is released without reaching the listener.
                                if (buffer.remaining() >= frameBuffer.length) {
                                    // The conversions take the coded size from the output format
                                    // as source dimensions and the cropped width and height as
                                    // destination.
                                    int originWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                                    int originHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                                    if (isNv12) {
                                        Decoder.nativeNV12BuffertoI420(buffer,
                                                originWidth, originHeight,
                                                frameBuffer,
                                                width, height);
                                    } else {
                                        Decoder.nativeI420BuffertoI420(
                                                buffer,
                                                originWidth, originHeight,
                                                frameBuffer,
                                                width, height);
                                    }
                                    if (listener != null && listener.get() != null) {
                                        ((VideoStreamReader) listener.get()).onFrameDecoded(frameBuffer, width, height);
                                    }
                                }
                            }
                        }
                        // Released without rendering, after the pixels have been copied into
                        // frameBuffer and the callback has returned.
                        codec.releaseOutputBuffer(index, false);
                    } else {
                        // In surface mode the listener hears of each frame with a null array and
                        // the current size. The buffer is then released with render set to true,
                        // which draws it on the surface.
                        if (listener != null && listener.get() != null) {
                            ((VideoStreamReader) listener.get()).onFrameDecoded(null, width, height);
                        }
                        codec.releaseOutputBuffer(index, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The failed codec is dropped and the display reset, as when configuring fails, so
                // the next part configures a new one.
                codec.release();
                codec = null;
                if (listener != null && listener.get() != null) {
                    ((VideoStreamReader) listener.get()).resetDisplay();
                }
                // The rest of this packet is discarded. startTimeNs is left as is; the next
                // successful setup resets it.
                return;
            }
        }
    }

    /**
     * Releases the codec and resets the decoder state.
     */
    public synchronized void release() {
        // An active codec is stopped before it is released. Clearing configured makes decode
        // return at once until attachOutput is called again; surface and listener are left as they
        // are.
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        frameBuffer = null;
        spsBuffer = null;
        ppsBuffer = null;

        configured = false;
    }

    /**
     * end is an absolute index, not a count. Only 4-byte start codes match, and a match must
     * leave at least one byte after it. That keeps the NAL header read at nextPos + 4 in bounds.
     */
    private static int indexOfStartCode(byte[] data, int end, int start, byte[] startCode) {
        // Example: with end 10 and start 0, i runs from 0 to 5, so a match at 5 leaves the NAL
        // header byte at index 9, inside the packet.
        for (int i = start; i < end - startCode.length; i++) {
            // Only positions whose first byte matches get the inner compare, which stops at the
            // first differing byte.
            if (data[i] == startCode[0]) {
                int j = 1;
                while (j < startCode.length) {
                    if (data[i + j] != startCode[j]) {
                        break;
                    }
                    j++;
                }
                if (j == startCode.length) {
                    return i;
                }
            }
        }
        return -1;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static void copyImage(Image image, byte[] outBuffer) {
        // Plane 0 is luma and planes 1 and 2 are chroma of a YUV_420_888 image. Row and pixel
        // strides are passed because that format's chroma may be planar (pixel stride 1) or
        // interleaved (pixel stride 2), with padded rows. The caller sizes outBuffer from this
        // same crop rectangle.
        Rect crop = image.getCropRect();
        final Image.Plane[] planes = image.getPlanes();
        int rowStrideY = planes[0].getRowStride();
        int rowStrideU = planes[1].getRowStride();
        int rowStrideV = planes[2].getRowStride();
        int pixelStrideY = planes[0].getPixelStride();
        int pixelStrideU = planes[1].getPixelStride();
        int pixelStrideV = planes[2].getPixelStride();
        Decoder.nativeImageToI420(outBuffer,
                planes[0].getBuffer(),
                planes[1].getBuffer(),
                planes[2].getBuffer(),
                rowStrideY,
                rowStrideU,
                rowStrideV,
                pixelStrideY,
                pixelStrideU,
                pixelStrideV,
                crop.top, crop.left,
                crop.width(), crop.height());
    }

    /**
     * Linear scan of the codec's advertised color formats; an empty list yields false, and the
     * callers then move on to their next candidate.
     */
    private static boolean supportsColorFormat(MediaCodecInfo.CodecCapabilities caps, int colorFormat) {
        for (int i = 0; i < caps.colorFormats.length; ++i) {
            if (colorFormat == caps.colorFormats[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the codec if the object is collected without an explicit release. release skips a
     * null codec, so a second call only clears the fields.
     */
    @Override
    public void finalize() {
        release();
    }
}
