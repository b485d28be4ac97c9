/*
 * Push-to-talk button that records microphone audio to an .m4a file in the app's cache while it is
 * held. A press asks the RecordCallback whether to start, opens a dialog showing a level icon, and
 * starts a MediaRecorder plus a thread that polls loudness every 200 ms and posts an icon index to
 * a Handler. Releasing reports the path and held time to the callback, stopping no sooner than
 * three seconds after the press; a cancelled gesture releases the recorder and deletes the file.
 * The recorder, polling thread and dialog are shared by the touch listener, a delayed task and the
 * thread, and every path tears the recorder and thread down through releaseRecorder.
 */
package com.gallalio.android.WebCam;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordButton extends AppCompatButton {
    /**
     * Path of the current recording; null when no press started one, which is how UP and CANCEL
     * tell a real recording apart.
     */
    private String outputPath = null;

    /**
     * Four icons, indexed 0 to 3 by the polling thread's messages.
     */
    private static int[] levelIcons = new int[] {
            R.drawable.ic_volume_level1,
            R.drawable.ic_volume_level2,
            R.drawable.ic_volume_level3,
            R.drawable.ic_volume_level4
    };

    private Context context;
    /**
     * Held weakly, so the button does not keep the callback alive; each use checks get() for null.
     */
    private WeakReference<RecordCallback> listener;
    private MediaRecorder recorder;
    private AmplitudeThread amplitudeThread;
    private Dialog recordDialog;
    private ImageView levelView;
    private Handler levelHandler;
    /**
     * Wall-clock milliseconds; duration is measured at release.
     */
    private long startTime,duration;

    /**
     * A release before 3000 ms keeps the recorder running until 3000 ms have passed. Example:
     * release at 1200 ms posts the stop 1800 ms later, and the callback receives 1200, the held
     * time measured at release, not the recorded length.
     */
    private void stopRecording() {
        duration = System.currentTimeMillis() - startTime;
        if (duration < 3000) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    releaseRecorder();
                    try {
                        // Dismissing fires dismissListener, which calls releaseRecorder again;
                        // that call finds nothing left to release.
                        recordDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                    if (listener != null && listener.get() != null) {
                        listener.get().onRecordFinished(outputPath, duration);
                    }
                    duration = 0;
                }
            }, 3000 - duration);
        } else {
            // Already held long enough, so the recording stops at once.
            releaseRecorder();
            try {
                recordDialog.dismiss();
            } catch (Exception ignored) {
            }
            if (listener != null && listener.get() != null) {
                listener.get().onRecordFinished(outputPath, duration);
            }
        }
    }

    public RecordButton(Context context) {
        super(context);
        this.context = context;
        initView();
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    /**
     * The touch listener drives the whole cycle: DOWN starts, UP finishes, CANCEL discards.
     * Returning true consumes every event, so the button's own click handling never runs.
     */
    private void initView() {
        levelHandler = new LevelHandler(this);
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Cleared first so that UP and CANCEL after a refused press, or after a
                        // setup that fails before a path is chosen, reach no earlier recording.
                        outputPath = null;
                        // The callback may refuse, in which case nothing is set up and outputPath
                        // stays null.
                        if (listener != null && listener.get() != null && listener.get().canStartRecording()) {
                            startTime = System.currentTimeMillis();
                            duration = 0;
                            // A new dialog for each press, themed by R.style.Theme_TransDialog,
                            // with the level view filling it.
                            recordDialog = new Dialog(getContext(), R.style.Theme_TransDialog);
                            levelView = new ImageView(getContext());
                            levelView.setImageResource(levelIcons[0]);
                            recordDialog.setContentView(levelView, new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
                            // Any dismiss, including one not made by this class, releases the
                            // recorder through this listener.
                            recordDialog.setOnDismissListener(dismissListener);
                            Window window = recordDialog.getWindow();
                            if (window != null) {
                                window.getAttributes().gravity = Gravity.CENTER;
                            }
                            try {
                                // MediaRecorder requires this order: source, format, encoder,
                                // output file, then prepare and start.
                                recorder = new MediaRecorder();
                                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss",Locale.US);
                                // Named by the current local time to the second with the pattern
                                // above, in the app's cache directory.
                                outputPath = context.getCacheDir().getPath() + "/" + df.format(new Date()) + ".m4a";
                                recorder.setOutputFile(outputPath);
                                recorder.prepare();
                                recorder.start();

                                amplitudeThread = new AmplitudeThread();
                                amplitudeThread.start();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            recordDialog.show();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Only a press that started a recording has one to finish.
                        if (outputPath != null) stopRecording();
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        // Released before the dialog is dismissed, so the dismiss listener finds
                        // nothing left; the catch also covers a press that never created a dialog.
                        releaseRecorder();
                        try {
                            recordDialog.dismiss();
                        } catch (Exception ignored) {}
                        if (outputPath != null) {
                            Toast.makeText(getContext(), R.string.cancel_sending, Toast.LENGTH_SHORT).show();
                            // Deleted only when this press chose a path, so a refused press
                            // deletes nothing.
                            new File(outputPath).delete();
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Safe to call repeatedly: stop, cancel and dialog dismiss all reach it. The polling thread is
     * stopped before the recorder is released, and the release holds the lock that the thread
     * takes around its use of the recorder. stop() may throw when nothing was captured, and
     * release still runs in finally.
     */
    private synchronized void releaseRecorder() {
        if (amplitudeThread != null) {
            amplitudeThread.stopRunning();
            amplitudeThread = null;
        }
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                recorder.release();
                recorder = null;
            }
        }
    }

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            releaseRecorder();
        }
    };

    public void setRecordListener(RecordCallback listener) {
        // Replaces any earlier callback.
        this.listener = new WeakReference<>(listener);
    }

    public interface RecordCallback {
        /* Returns whether recording may start. */
        boolean canStartRecording();
        /**
         * Called on the thread that handles touches, or from a Handler created there, with the
         * cache file path and the held time in milliseconds.
         */
        void onRecordFinished(String path, long duration);
    }

    /**
     * Static with a weak reference so queued level messages do not keep the button alive; it uses
     * the looper of the thread that constructed the button, so icons change on that thread.
     */
    static class LevelHandler extends Handler {
        private final WeakReference<RecordButton> buttonRef;

        LevelHandler(RecordButton button) {
            this.buttonRef = new WeakReference<>(button);
        }

        @Override
        public void handleMessage(Message message) {
            RecordButton button = buttonRef.get();
            // Messages arriving after the button is collected, or before any press created the
            // view, are ignored.
            if (button == null || button.levelView == null) return;
            button.levelView.setImageResource(levelIcons[message.what]);
        }
    }

    private class AmplitudeThread extends Thread {
        /**
         * Volatile so the stop requested from another thread is seen by the loop.
         */
        private volatile boolean running = true;

        void stopRunning() {
            running = false;
        }

        @Override
        public void run() {
            while (running) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop goes on and checks running below.
                    e.printStackTrace();
                }
                
                // Checked again after the sleep, because releaseRecorder may have run in the
                // meantime; the lock keeps it from running between the check and the call.
                int maxAmplitude;
                synchronized (RecordButton.this) {
                    if (recorder == null || !running) break;
                    maxAmplitude = recorder.getMaxAmplitude();
                }
                // 0 means no new peak since the last read, and log(0) would be negative infinity,
                // so the poll is skipped.
                if (maxAmplitude == 0) continue; 
                // Computes 10·log10(amplitude). Example: 100 gives 20, icon 0; 1000 gives 30, icon
                // 1; 10000 gives 40, icon 3.
                int level = (int) (10 * Math.log(maxAmplitude) / Math.log(10));
                if (level < 26) {
                    levelHandler.sendEmptyMessage(0);
                } else if (level < 32) {
                    levelHandler.sendEmptyMessage(1);
                } else if (level < 38) {
                    levelHandler.sendEmptyMessage(2);
                } else {
                    levelHandler.sendEmptyMessage(3);
                }
            }
        }
    }
}
