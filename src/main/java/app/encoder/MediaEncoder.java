package app.encoder;

import android.media.MediaCodec;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One MediaCodec encoder writing into a shared EncoderMuxer. Output is drained on the caller's
 * thread; it stays in the codec until every track of the muxer has started.
 */
public abstract class MediaEncoder {

    public interface EncoderListener {
        void onPrepared(MediaEncoder encoder);
    }

    protected final EncoderMuxer muxer;
    protected final EncoderListener listener;
    protected MediaCodec codec;
    protected int trackIndex = -1;
    protected boolean endOfStream;
    protected boolean released;
    // Input is taken until stop().
    protected volatile boolean running = true;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    MediaEncoder(EncoderMuxer muxer, EncoderListener listener) {
        this.muxer = muxer;
        this.listener = listener;
        muxer.addEncoder(this);
    }

    protected abstract void prepare() throws IOException;

    protected synchronized void drain() {
        int tries = 0;
        while (codec != null && !released) {
            // The other track has not started yet: keep the output in the codec for later.
            if (trackIndex >= 0 && !muxer.isStarted()) return;
            int index = codec.dequeueOutputBuffer(bufferInfo, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // At the end, wait up to a second for the end-of-stream buffer.
                if (!endOfStream || ++tries > 100) return;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.onEncoderStarted();
            } else if (index >= 0) {
                ByteBuffer data = codec.getOutputBuffer(index);
                // The codec config already reached the muxer with the output format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) bufferInfo.size = 0;
                if (bufferInfo.size > 0 && data != null) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                codec.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) return;
            }
        }
    }

    protected void releaseInputSurface() {
    }

    protected void signalEndOfStream() {
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            endOfStream = true;
        }
    }

    /** Ends the stream, writes what is left and tells the muxer. */
    void stop() {
        running = false;
        synchronized (this) {
            if (codec != null && !released) {
                try {
                    signalEndOfStream();
                    if (endOfStream) drain();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (trackIndex >= 0) muxer.onEncoderStopped();
        }
    }

    void release() {
        releaseInputSurface();
        if (codec != null && !released) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        released = true;
        codec = null;
    }
}
