/*
 * Encodes PCM chunks to AAC for the shared muxer. prepare() builds and starts the codec and
 * notifies the listener. Each encode() call splits its chunk across input buffers and drains
 * output after each one. Timestamps come from a running sample count, so pauses between calls do
 * not show in the timeline.
 */
package app.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * AAC-LC audio encoder fed 16-bit PCM. Timestamps come from the number of samples queued.
 */
public class SimpleEncoder extends MediaEncoder {

    private final int sampleRate, channels;
    /**
     * Counts sample frames across all channels, at 2 bytes per sample.
     */
    private long samplesQueued;

    public SimpleEncoder(EncoderMuxer muxer, EncoderListener listener, int sampleRate, int channels) {
        super(muxer, listener);
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    @Override
    protected void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 64 kbit/s per channel: stereo gets 128,000.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * channels);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        if (listener != null) {
            listener.onPrepared(this);
        }
    }

    /** Queues len bytes of PCM from the buffer's position, in as many input buffers as needed. */
    public synchronized void encode(ByteBuffer pcm, int len) {
        if (!running || codec == null) {
            return;
        }
        // Works on a duplicate so the caller's position and limit stay untouched.
        ByteBuffer src = pcm.duplicate();
        src.limit(src.position() + len);
        while (src.hasRemaining()) {
            int index = codec.dequeueInputBuffer(10000);
            if (index < 0) {
                // No input buffer within 10 ms: the rest of this chunk is dropped.
                break;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            int n = Math.min(src.remaining(), input.remaining());
            ByteBuffer part = src.duplicate();
            part.limit(src.position() + n);
            input.put(part);
            src.position(src.position() + n);
            // At 44,100 Hz, 44,100 queued samples give 1,000,000 µs; a stereo part of 4,096 bytes
            // then adds 1,024 to the count.
            codec.queueInputBuffer(index, 0, n, samplesQueued * 1000000L / sampleRate, 0);
            samplesQueued += n / (2 * channels);
            drain();
        }
    }
}
