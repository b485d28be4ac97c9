/*
 * Runs one VideoStreamReader at a time on its own thread and reports to the listener on the main
 * thread. attachStream stops any earlier reader, stores the new one in the volatile field and
 * starts a thread that runs play with that reader. play reads parts until readFrame returns false,
 * the field no longer holds its reader, or an exception occurs. It posts size changes and a frame
 * rate every second or more, then releases the reader and posts onError. Every post is checked
 * again on the main thread against the current reader, so callbacks from a stopped or replaced
 * reader are dropped. stop clears the field before closing the reader, which ends the loop and any
 * blocked read, then waits up to two seconds for the thread.
 */
package app.video.stream;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Locale;

/**
 * Plays a VideoStreamReader on its own thread: reads part after part until the stream ends or
 * stop() is called, and reports the picture size, the frame rate (once a second) and errors to the
 * listener on the main thread.
 */
public class StreamPlayer {

    public interface PlayerListener {
        void onSizeChanged(int width, int height);
        void onFpsUpdated(String text);
        void onError(String error);
    }

    /**
     * Bound to the main looper, so every listener call runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PlayerListener listener;
    /**
     * Written by attachStream and stop on the caller's thread and read by the playing thread and
     * by posted callbacks. Comparing it by identity is what marks a reader as still current.
     */
    private volatile VideoStreamReader reader;
    private Thread thread;

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void attachStream(final VideoStreamReader streamReader) {
        // Stops the previous reader and waits for its thread before the field is overwritten.
        stop();
        reader = streamReader;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Passes the captured reader, not the field, so play can tell when the field has
                // been changed under it.
                play(streamReader);
            }
        }, "StreamPlayer");
        thread.start();
    }

    private void play(final VideoStreamReader r) {
        int width = 0, height = 0, frames = 0;
        long start = SystemClock.elapsedRealtime();
        String error = null;
        try {
            // The identity check runs before every part, so after stop or a new attachStream the
            // loop ends at the next part, or sooner if close breaks a blocked read.
            while (reader == r && r.readFrame()) {
                frames++;
                // width and height start at 0, so the first part with a nonzero size always posts
                // onSizeChanged.
                if (r.getWidth() != width || r.getHeight() != height) {
                    width = r.getWidth();
                    height = r.getHeight();
                    final int w = width, h = height;
                    post(r, new Runnable() {
                        @Override
                        public void run() {
                            listener.onSizeChanged(w, h);
                        }
                    });
                }
                final long now = SystemClock.elapsedRealtime();
                if (now - start >= 1000) {
                    // Example: 45 frames over 1500 ms gives 45 * 1000 / 1500, which is "30.0 fps".
                    // The window then restarts at now with the count reset.
                    final String text = String.format(Locale.US, "%.1f fps", frames * 1000f / (now - start));
                    post(r, new Runnable() {
                        @Override
                        public void run() {
                            listener.onFpsUpdated(text);
                        }
                    });
                    frames = 0;
                    start = now;
                }
            }
        } catch (Exception e) {
            error = e.getMessage();
        } finally {
            // Frees the decoders on this thread, whether the loop ended normally or threw.
            r.release();
        }
        // The stream ended or broke while still playing.
        final String message = error;
        // Posted with a null message when the stream simply ended. It is dropped when stop or
        // attachStream already replaced the reader.
        post(r, new Runnable() {
            @Override
            public void run() {
                listener.onError(message);
            }
        });
    }

    /**
     * Runs the callback on the main thread unless the reader has been stopped or replaced by then.
     */
    private void post(final VideoStreamReader r, final Runnable callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Both checks run on the main thread when the callback executes, not when it was
                // posted.
                if (reader == r && listener != null) callback.run();
            }
        });
    }

    public void stop() {
        final VideoStreamReader r = reader;
        // Cleared before close so the loop and any pending callbacks already see the reader as
        // gone when the read breaks.
        reader = null;
        if (r != null) {
            r.close();
            try {
                // thread was set together with the reader in attachStream, so it is non-null here.
                // After two seconds the method returns even if the thread is still running.
                thread.join(2000);
            } catch (InterruptedException ignored) {
            }
        }
    }

    public int getWidth() {
        final VideoStreamReader r = reader;
        return r != null ? r.getWidth() : 0;
    }

    public int getHeight() {
        final VideoStreamReader r = reader;
        return r != null ? r.getHeight() : 0;
    }

    public boolean isMjpeg() {
        final VideoStreamReader r = reader;
        // Reports true when no reader is attached.
        return r == null || r.isMjpeg();
    }

    public boolean isPlaying() {
        return reader != null;
    }
}
