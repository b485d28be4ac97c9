/*
 * Shows a camera stream on a surface, and can also record it. setSource stores the stream and
 * starts the one RenderThread built in init. Size, display mode, overlay position and the last
 * frame are kept in fields for drawing. Recording goes through a FrameRecorder, and pushed frames
 * reach it only while it reports ready. stop closes the source, interrupts the thread and waits
 * for it to end, then closes the recorder; it also runs when the surface is destroyed.
 */
package com.gallalio.android.WebCam.MJPG;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MJPGView extends SurfaceView implements SurfaceHolder.Callback {

	/**
	 * Each view has its own thread, so starting or stopping one view leaves another's alone.
	 */
	public RenderThread renderThread;
	StreamSource source = null;
	Bitmap frame = null;
	NetworkErrorHandler networkErrorHandler;

	boolean keepAspect = false;
	boolean running = false;
	boolean surfaceReady = false;
	int viewWidth, viewHeight;
	int displayMode, overlayPosition;
	Paint paint;
	private boolean initialized = false;
	private Context context;

	final ViewHandler handler = new ViewHandler(this);

	int picWidth = 0, picHeight = 0;
	boolean recording = false;
	FrameRecorder recorder = new FrameRecorder();

	public MJPGView(Context context) {
		super(context);
		init(context);
	}

	public MJPGView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {

		this.context = context;
		SurfaceHolder holder = getHolder();
		holder.addCallback(this);
		// The thread is built once per view, and a Java thread can be started only once, so start
		// must succeed at most once per view.
		renderThread = new RenderThread(this, holder, context);
		setFocusable(true);
		if (!initialized) {
			initialized = true;
			displayMode = 1;
			// getWidth and getHeight return 0 before layout, so both sizes are 0 when this runs
			// from a constructor.
			viewWidth = getWidth();
			viewHeight = getHeight();
		}
	}

	public void setKeepAspect(boolean keep) {
		keepAspect = keep;
	}

	public void pushFrame(byte[] frame, int sz) {
		// Frames that arrive while the recorder is not ready are dropped.
		if (recorder.isReady())
		{
			recorder.pushFrame(frame, sz);
		}
	}
	
	public boolean isRecorderReady() {
		return recorder.isReady();
}

	public boolean startRecording(String filename) {
		// The recording uses the current picture size, which stays 0 by 0 until picWidth and
		// picHeight are set.
		return recorder.open(filename, picWidth, picHeight);
	}
	
	public boolean startRecordingWithSize(String filename, int width, int height)
	{
		// Opens at the picture size, then requests the output size. Returns false if either step
		// fails; a failed resize leaves the recorder open.
		if (recorder.open(filename, picWidth, picHeight))
		{
			return recorder.setOutputSize(width, height);
		}
		else
		{
			return false;
		}
	}

	public void stopRecording() {
		recorder.close();
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

	public synchronized void start() {
		// With no source nothing starts; setSource calls this method again once a source is set.
		if (source == null) {
			return;
		}

		running = true;
		renderThread.start();
	}

	public synchronized void stop() {
		running = false;

		try {
			// The source is closed before the thread is interrupted and joined. Any exception from
			// this call is ignored, including the one thrown when source is null.
			source.close();

		} catch (Exception e) {
		}

		renderThread.interrupt();
		try {
			// Blocks the caller until the render thread ends; if the caller is interrupted, the
			// wait ends early.
			renderThread.join();
		} catch (InterruptedException e) {
		}

		recorder.close();

	}

	public int getPicHeight() {
		return picHeight;
	}

	public int getPicWidth() {
		return picWidth;
	}

	public String getRecordFileName()
	{
		return recorder.getFileName();
	}
	
	public Bitmap getSnapshot() {

		// Returns null while no frame is held.
		return frame==null? null:Bitmap.createBitmap(frame);
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void setOnNetworkErrorHandle(NetworkErrorHandler handler) {
		this.networkErrorHandler = handler;
	}

	public void setOverlayPosition(int pos) {
		overlayPosition = pos;
	}

	public void setSource(StreamSource source) {
		this.source = source;
		start();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		renderThread.setSurfaceSize(width, height);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;

	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
		// Losing the surface also stops the stream and closes the recorder.
		stop();
	}

}
