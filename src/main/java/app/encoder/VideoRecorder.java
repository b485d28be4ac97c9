/*
 * Holds the current recording session: a muxer with its video encoder and optional audio encoder,
 * plus the open file descriptor. Both startRecording variants open a descriptor and pass it to
 * start(). start() fills in the session fields only after the encoders are prepared. The write and
 * query methods act only while those fields are set. stopRecording clears them at once, then a new
 * thread finishes and releases the old muxer, closes the descriptor and runs the callback. Session
 * methods are synchronized on the recorder, so input calls and stopping take turns.
 */
package app.encoder;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.view.Surface;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Records one MP4 at a time: video from I420 frames or an input surface, AAC audio from PCM, to a
 * path or a document. Stopping finishes the file on its own thread and then tells the callback.
 */
public class VideoRecorder {

    public interface RecorderCallback {
        void onRecordingStopped();
    }

    private final Context context;
    private EncoderMuxer muxer;
    private VideoEncoder videoEncoder;
    private SimpleEncoder audioEncoder;
    private ParcelFileDescriptor output;
    private String outputPath;
    private DocumentFile outputDocument;
    /**
     * Taken from System.nanoTime when a recording starts, for getElapsedUs.
     */
    private long startTimeNs;

    public VideoRecorder(Context context) {
        this.context = context;
    }

    public boolean startRecording(DocumentFile file, int width, int height, int sampleRate, int channels, boolean useSurface) {
        try {
            // Opened read-write through the content resolver; the document's name is what
            // getOutputPath then reports.
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(file.getUri(), "rw");
            return start(fd, file, file.getName(), width, height, sampleRate, channels, useSurface);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean startRecording(String path, int width, int height, int sampleRate, int channels, boolean useSurface) {
        try {
            File file = new File(path);
            // Creates the file, or truncates an existing one, before recording into it.
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE
                    | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            return start(fd, DocumentFile.fromFile(file), path, width, height, sampleRate, channels, useSurface);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private synchronized boolean start(ParcelFileDescriptor fd, DocumentFile document, String path, int width, int height,
                                       int sampleRate, int channels, boolean useSurface) {
        // Both encoders are built against the new muxer before prepareEncoders runs.
        EncoderMuxer newMuxer = new EncoderMuxer(context, fd);
        VideoEncoder video = new VideoEncoder(newMuxer, null, width, height, useSurface);
        // No audio track without a known audio format.
        SimpleEncoder audio = (sampleRate > 0 && channels > 0) ? new SimpleEncoder(newMuxer, null, sampleRate, channels) : null;
        try {
            newMuxer.prepareEncoders();
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing has been stored yet, so the recorder's fields are as before; the new
            // descriptor is closed here.
            newMuxer.releaseEncoders();
            close(fd);
            return false;
        }
        // Fields are set only after success, so isRecording turns true only for a prepared
        // session.
        muxer = newMuxer;
        videoEncoder = video;
        audioEncoder = audio;
        output = fd;
        outputDocument = document;
        outputPath = path;
        startTimeNs = System.nanoTime();
        return true;
    }

    /** Frames and audio are no longer taken from here on; the callback hears when the file is complete. */
    public synchronized void stopRecording(final RecorderCallback callback) {
        // The session is detached under the lock first, so later writes see null and return at
        // once while the old muxer is finished.
        final EncoderMuxer oldMuxer = muxer;
        final ParcelFileDescriptor fd = output;
        muxer = null;
        videoEncoder = null;
        audioEncoder = null;
        output = null;
        // Nothing was recording: returns without calling the callback.
        if (oldMuxer == null) return;
        // Stopping drains the encoders and ends the file, which can block, so it runs on its own
        // thread. The callback runs on that thread after the descriptor is closed, even if
        // stopping threw.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    oldMuxer.stopEncoders();
                    oldMuxer.releaseEncoders();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                close(fd);
                callback.onRecordingStopped();
            }
        }, "RecorderStop").start();
    }

    private static void close(ParcelFileDescriptor fd) {
        try {
            // Close errors are ignored.
            fd.close();
        } catch (Exception ignored) {
        }
    }

    public synchronized boolean isRecording() {
        return muxer != null;
    }

    public synchronized boolean isVideoInputReady() {
        return videoEncoder != null;
    }

    public synchronized boolean isAudioInputReady() {
        return audioEncoder != null;
    }

    /** Encodes one I420 frame. */
    public synchronized void writeVideoFrame(ByteBuffer frame, int width, int height) {
        if (videoEncoder != null) videoEncoder.encodeFrame(frame, width, height);
    }

    /** A frame was drawn into the input surface: takes what the encoder has produced. */
    public synchronized void frameAvailable() {
        if (videoEncoder != null) videoEncoder.drain();
    }

    /** Encodes len bytes of 16-bit PCM from the buffer's position. */
    public synchronized void writeAudioFrame(ByteBuffer pcm, int len) {
        if (audioEncoder != null) audioEncoder.encode(pcm, len);
    }

    public synchronized Surface getInputSurface() {
        return videoEncoder != null ? videoEncoder.getInputSurface() : null;
    }

    public synchronized long getElapsedUs() {
        // Microseconds since start, 0 when not recording; nanoTime keeps wall-clock changes out of
        // it.
        return muxer != null ? (System.nanoTime() - startTimeNs) / 1000 : 0;
    }

    /**
     * Not cleared by stopRecording, so it still names the last file.
     */
    public synchronized String getOutputPath() {
        return outputPath;
    }

    public synchronized void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public synchronized DocumentFile getOutputDocument() {
        return outputDocument;
    }
}
