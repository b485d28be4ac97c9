/*
 * Writes encoded tracks into an MPEG-4 container through a MediaMuxer opened on a file descriptor,
 * and coordinates at most one video encoder and one audio encoder with it. Encoders are registered
 * with addEncoder, prepareEncoders then prepares them, and each adds its track with addTrack
 * before the muxer starts. The muxer starts only when every registered encoder has called
 * onEncoderStarted. It stops and is released when onEncoderStopped brings that count back to zero.
 * The started flag and the counter are read and changed under this object's monitor, so encoder
 * threads see one consistent state.
 */
package app.encoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public class EncoderMuxer {
    private final MediaMuxer muxer;
    private Context context;
    private MediaEncoder videoEncoder;
    private MediaEncoder audioEncoder;
    private boolean started;

    private int startedCount;
    private int encoderCount;

    public Context getContext() {
        return context;
    }

    /**
     * If the muxer cannot be created, the exception is only printed and the field stays null;
     * prepareEncoders then reports the failure as an IOException.
     */
    public EncoderMuxer(Context context, ParcelFileDescriptor fd) {
        this.context = context;
        MediaMuxer newMuxer;
        try {
            FileDescriptor fileDescriptor = fd.getFileDescriptor();
            if (Build.VERSION.SDK_INT >= 26) {
                newMuxer = new MediaMuxer(fileDescriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            } else {
                // Below API 26 the muxer opens the descriptor through its /proc path.
                newMuxer = new MediaMuxer("/proc/self/fd/" + fd.getFd(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
        } catch (Exception e) {
            e.printStackTrace();
            newMuxer = null;
        }
        muxer = newMuxer;
        startedCount = 0;
        encoderCount = 0;
        started = false;
    }

    /**
     * Tracks can only be added before start, and the returned index is what later writeSampleData
     * calls must pass for this track.
     */
    synchronized int addTrack(MediaFormat format) {
        if (started) {
            throw new IllegalStateException("muxer already started");
        }
        return muxer.addTrack(format);
    }


    synchronized void writeSampleData(int trackIndex, ByteBuffer byteBuf,
                                      MediaCodec.BufferInfo bufferInfo) {
        // Samples are dropped until the muxer has started.
        if (started) {
            muxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }

    void addEncoder(MediaEncoder encoder) {
        if (encoder instanceof VideoEncoder) {
            if (videoEncoder != null)
                throw new IllegalArgumentException("Video encoder already added.");
            videoEncoder = encoder;
        } else if (encoder instanceof SimpleEncoder) {
            if (audioEncoder != null)
                throw new IllegalArgumentException("Audio encoder already added.");
            audioEncoder = encoder;
        } else
            throw new IllegalArgumentException("unsupported encoder");
        // The count is recomputed from both slots, so it is 0, 1 or 2 and equals the number of
        // onEncoderStarted calls needed before the muxer starts.
        encoderCount = ((videoEncoder != null) ? 1 : 0)
                + ((audioEncoder != null) ? 1 : 0);
    }

    public synchronized boolean isStarted() {
        return started;
    }

    public void prepareEncoders() throws IOException {
        // Without a muxer nothing can be written, so recording fails here.
        if (muxer == null)
            throw new IOException("muxer not created");
        if (videoEncoder != null)
            videoEncoder.prepare();
        if (audioEncoder != null)
            audioEncoder.prepare();
    }

    synchronized boolean onEncoderStarted() {
        startedCount++;
        // With video and audio registered, encoderCount is 2: the first call leaves startedCount
        // at 1 and returns false, and the second starts the muxer and returns true.
        if ((encoderCount > 0) && (startedCount == encoderCount)) {
            muxer.start();
            started = true;
            // Wakes any thread waiting on this object's monitor for the start.
            notifyAll();
        }
        return started;
    }

    public void stopEncoders() {
        if (videoEncoder != null)
            videoEncoder.stop();
        if (audioEncoder != null)
            audioEncoder.stop();
    }

    synchronized void onEncoderStopped() {
        startedCount--;
        // The started check makes stop and release happen once, when the last started encoder
        // stops.
        if ((encoderCount > 0) && (startedCount <= 0) && started) {
            muxer.stop();
            muxer.release();
            started = false;
        }
    }

    public void releaseEncoders() {

        if(videoEncoder != null)
        {
            videoEncoder.release();
        }
        videoEncoder = null;
        if(audioEncoder != null)
        {
            audioEncoder.release();
        }
        audioEncoder = null;
        // A muxer that never started was not released by onEncoderStopped; release() stops a
        // started one first and does nothing to one released already.
        if (muxer != null)
            muxer.release();
    }

}
