/*
 * Full-screen viewer for one camera's MJPEG stream, with audio, snapshots, recording and remote
 * commands. onCreate needs title, URL, user and password extras. It starts ConnectTask for the
 * video and plays Opus audio from the same host and port, and onStreamEvent may switch that audio
 * to MP3. Frames reach onVideoFrame and go to the MJPGView recorder only while it records. The
 * menu drives snapshots into the preference folder, MP4 recording with a one-second timer, an info
 * dialog and command URLs, and onDestroy shuts down audio, view and task.
 */
package com.gallalio.android.WebCam;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gallalio.android.WebCam.MJPG.MJPGView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

public class VideoActivity extends SherlockActivity implements VideoListener {
	MJPGView mjpgView;
	ConnectTask connectTask;
	LinearLayout overlayLayout;
	TextView recordTimeView;
	private String title = "";
	String url = "", user = "", password = "";
	String deviceName;	
	/**
	 * Created by the field initialiser, so it exists before onCreate; init in onCreate and release
	 * in onDestroy bracket its use.
	 */
	AudioStreamer audioStreamer = new AudioStreamer(this);	
	private Timer recordTimer;
	private boolean recordAudio = false;	
	
	/**
	 * Reset to 0 by stopRecordTimer, so each new recording counts from zero.
	 */
	int recordSeconds = 0;
	
	/**
	 * Returns a mutable RGB_565 copy with the current time printed in the top-left corner; the
	 * original bitmap is recycled here, so callers must not use it afterwards.
	 */
	public static Bitmap addTimestamp(final Bitmap original) {
		final SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		Bitmap src;

		src = original.copy(Bitmap.Config.RGB_565, true);
		original.recycle();
		final String timeStr = sdf.format(new Date());
		final Canvas canvas = new Canvas(src);
		final Paint paint = createTextPaint();

		final Rect rect = new Rect();
		paint.getTextBounds(timeStr, 0, timeStr.length(), rect);

		// Black box in the top-left corner behind the white timestamp text
		paint.setColor(Color.BLACK);
		canvas.drawBitmap(src, 0, 0, paint);
		// The box is the measured text size plus 4 pixels each way, leaving a 2-pixel margin
		// around the text drawn next.
		canvas.drawRect(0, 0, rect.width() + 4, rect.height() + 4, paint);
		paint.setColor(Color.WHITE);

		// x shifts by -rect.left so the glyphs start 1 pixel in; y is the box middle,
		// (height+4)/2, minus half of ascent plus descent, which centres the text vertically in
		// the box.
		canvas.drawText(timeStr, -rect.left + 1, (rect.height() + 2)
				/ 2
				- ((paint.ascent() + paint.descent()) / 2) + 1,
				paint);
		
		return src;
	}	
	
	/**
	 * Timestamp style: 16-pixel monospace, left aligned, so digits keep a fixed width.
	 */
	private static Paint createTextPaint() {
		final Paint paint = new Paint();
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTypeface(Typeface.MONOSPACE);
		paint.setTextSize(16);
		return paint;
	}
	
	private void sendCommand(String command)
	{
		if(deviceName!=null && deviceName.contains("IP Camera") && url!=null)
		{
			try
			{
				URL urlObj = new URL(url);
				String cmdUrl = "http://"+urlObj.getHost()+":"+(urlObj.getPort() != -1 ? urlObj.getPort() : urlObj.getDefaultPort())+command;			
				SendCommandTask task = new SendCommandTask(this);
				task.execute(cmdUrl, user, password);		
			}
			catch (Exception e) {

			}
		}
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 90 and returns true only if compression succeeded; a
	 * null bitmap or any exception yields false.
	 */
	public static boolean saveJpeg(Bitmap bmp, String fn)
	{
		boolean result = false;
		try
		{
			if(bmp != null)
			{
				FileOutputStream out = new FileOutputStream(fn);
				if(bmp.compress(Bitmap.CompressFormat.JPEG, 90, out))
					result = true;		
				out.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return result;		
	}	
	
	/**
	 * Splits a count of seconds into "HH:MM:SS". For 3725, h = 1, the remainder 125 gives m = 2
	 * and s = 5, so the result is "01:02:05"; 59 gives "00:00:59". Hours are not capped, so 360000
	 * gives "100:00:00".
	 */
	public static String formatDuration(int d) { 
		int h=0,m=0,s=0;
		if(d >= 60*60)
		{
			h = d / (60*60);
			if ((d % (60*60)) != 0)
			{
				d %= (60*60);
				if(d >= 60)
				{
					m = d/60;
					if ((d % 60) != 0)
						s = d % 60;					
				}
				else
					s = d;
			}				
		}
		else
		{
			m = d/60;
			if ((d % 60) != 0)
				s = d % 60;
		}
		return String.format("%02d:%02d:%02d", h, m, s); 
	}
	
	/**
	 * Cancels any earlier timer so only one runs, then schedules a daemon Timer whose task fires
	 * after one second and every second after that.
	 */
	private void startRecordTimer()
	{
		stopRecordTimer();			
		
		recordTimeView.setText("REC 00:00:00");
		
		recordTimer = new Timer(true);	
		recordTimer.schedule(new RecordTimerTask(this), 1000, 1000);		
	}

	private void stopRecordTimer()
	{
		if(recordTimer!=null)
		{
			recordTimer.cancel();
			recordTimer.purge();
			recordTimer = null;
		}
		this.recordSeconds = 0;
	}	
	
	/**
	 * The OK listener gets both edit fields so it can read the entered user and password when the
	 * dialog is confirmed.
	 */
	final void showCredentialsDialog()
	{
		View v = LayoutInflater.from(this).inflate(R.layout.credentials_edit, null);
		final EditText userEdit = (EditText)v.findViewById(R.id.user_edit);
		final EditText passwordEdit = (EditText)v.findViewById(R.id.password_edit);
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.credentials_required);
		builder.setView(v);
		builder.setPositiveButton(android.R.string.ok, new CredentialsOkListener(this, userEdit, passwordEdit));
		builder.setNegativeButton(android.R.string.cancel, new CredentialsCancelListener(this));
		builder.create().show();		
	}
	
	@Override
	public void onStatusChanged(int ret) {		
		// A status of 0 only shows a toast; other values are ignored here.
		if(ret==0)
			Toast.makeText(this, R.string.stream_io_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onStreamEvent(int ev, String url) {
		if(ev == 3)
			Toast.makeText(this, R.string.stream_connected, Toast.LENGTH_SHORT).show();
		
		// When the Opus audio stream ends, fall back to the MP3 stream
		if(ev == 1)
			if(url!=null)
				if(url.endsWith("audio.opus"))
				{
					try
					{
						// The MP3 address is built from this.url, the video URL, rather than from
						// the url parameter, so it targets the video's host and port.
						URL videoUrl = new URL(this.url);
						String audioUrl = "http://"+videoUrl.getHost()+":"+(videoUrl.getPort() != -1 ? videoUrl.getPort() : videoUrl.getDefaultPort())+"/audio.mp3";
						audioStreamer.play(audioUrl, user, password);
					}
					catch (MalformedURLException e)
					{
						
					}
				}
		
	}

	@Override
	public void onVideoFrame(byte[] frame) {
		try
		{
			// Frames go to the recorder only while recording; frames outside a recording, and any
			// exception from pushing, are dropped.
			if(mjpgView.isRecorderReady())
				mjpgView.pushFrame(frame, frame.length);
		}
		catch (Exception e)
		{
			
		}
	}

	final Handler uiHandler = new UiHandler(this);	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = this.getIntent();
		
		// Initialised before the extras check, so it is set up even when the activity closes at
		// once; onDestroy then stops and releases it.
		audioStreamer.init();
		
		// All four extras are required; if any is missing the activity closes straight away.
		if (intent != null && intent.hasExtra("title") && intent.hasExtra("url") && intent.hasExtra("user") && intent.hasExtra("passwd")) {

			// Requested before setContentView; on Honeycomb and later the action bar is drawn over
			// the video.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			
			setContentView(R.layout.url_display);
			
			ActionBar bar = getSupportActionBar();
		       
	        bar.setDisplayHomeAsUpEnabled(true);			
			bar.setHomeButtonEnabled(true);
			
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			title = intent.getStringExtra("title");
			this.setTitle(title+" - "+getString(R.string.app_name));
			mjpgView = (MJPGView)this.findViewById(R.id.mjpg_view);
			
			overlayLayout = (LinearLayout)this.findViewById(R.id.overlayLayout);
			
			recordTimeView = (TextView)this.findViewById(R.id.recordTimeView);

			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			mjpgView.setRecording(prefs.getBoolean("disp_timestamp", true));
			mjpgView.setKeepAspect(prefs.getBoolean("disp_fps", false));
			
	        mjpgView.setOnClickListener(new VideoClickListener(this));
	        
	        mjpgView.setOnNetworkErrorHandle(new NetworkErrorListener(this));

			url = intent.getStringExtra("url"); user = intent.getStringExtra("user");
			password = intent.getStringExtra("passwd");

			connectTask = new ConnectTask(this);
			connectTask.execute(url, user, password);
			
			try
			{
				URL videoUrl = new URL(url);
				// A malformed URL only skips the audio; the video connection started above still
				// proceeds.
				String audioUrl = "http://"+videoUrl.getHost()+":"+(videoUrl.getPort() != -1 ? videoUrl.getPort() : videoUrl.getDefaultPort())+"/audio.opus";
				audioStreamer.play(audioUrl, user, password);
			}
			catch (MalformedURLException e)
			{
				
			}
		}
		else
			finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.cam_menu, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		audioStreamer.stop();
		audioStreamer.release();
		if (mjpgView != null)
			mjpgView.stop();
		if (connectTask != null)
			connectTask.cancel(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While recording, back only shows a notice, so the recording has to be stopped from the
		// menu first; the key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if(mjpgView.isRecorderReady())
				Toast.makeText(this, R.string.stop_recording_notice, Toast.LENGTH_SHORT).show();
			else
				finish();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {		
		case android.R.id.home:
			if(mjpgView.isRecorderReady())
				Toast.makeText(this, R.string.stop_recording_notice, Toast.LENGTH_SHORT).show();
			else
				finish();
			return true;			
		case R.id.get_snapshot:
			// Snapshots are saved only when external storage is mounted. The folder is created if
			// missing, and names use the prefix "IPC_" and the time with dots between its parts.
			if (Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED)) {
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH.mm.ss");
				final String rootDir = Preferences.getSnapshotFolder(this);
				final File root = new File(rootDir);
				if (!root.exists())
					root.mkdirs();

				final String prefix = rootDir+"/IPC_";
				final String fn = prefix + sdf.format(new Date());
				final String fn_s = fn + ".jpg";

					
				// A successful save is announced both by broadcast and through
				// MediaScannerConnection, so the media store indexes the file; a failed save shows
				// nothing.
				if (saveJpeg(mjpgView.getSnapshot(), fn_s)) {
					sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							Uri.fromFile(new File(fn_s))));
					String[] path = {fn_s};
					MediaScannerConnection.scanFile(this, path, null, null);
					Toast.makeText(this,
							getString(R.string.saved_to) + "\"" + fn_s + "\"",
							Toast.LENGTH_LONG).show();
				}
			}
			return true;
		case R.id.record_control:
			// Recording needs API 18 or later and mounted storage; the item toggles between stop
			// and start depending on isRecorderReady.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			{
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					if(mjpgView.isRecorderReady())
					{
						final String fn = mjpgView.getRecordFileName();
						// The file name is taken before stopRecording, then the MP4 is announced
						// to the media scanner the same way as a snapshot.
						mjpgView.stopRecording();

						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
								Uri.fromFile(new File(fn))));

						String[] path = {fn};
						MediaScannerConnection.scanFile(this, path, null, null);

						Toast.makeText(this,
								getString(R.string.saved_to) + "\"" + fn + "\"",
								Toast.LENGTH_LONG).show();

						item.setTitle(R.string.record_start);
						
						stopRecordTimer();
						recordTimeView.setVisibility(View.INVISIBLE);
					}
					else
					{
						SimpleDateFormat sdf = new SimpleDateFormat(
								"yyyy-MM-dd HH.mm.ss");
						
						final String rootDir = Preferences.getSnapshotFolder(this);
						final File root = new File(rootDir);
						if (!root.exists())
							root.mkdirs();
						
						final String prefix = rootDir + "/IPS_";
						
						final String fn = prefix + sdf.format(new Date());
						final String fn_s = fn + ".mp4";
						
						if(recordAudio)
							mjpgView.startRecordingWithSize(fn_s, audioStreamer.getSampleRate(), audioStreamer.getChannelCount());
						else
							mjpgView.startRecording(fn_s);
						// Readiness is checked again after starting because the recorder may fail
						// to open; only then do the item title, the REC label and the timer switch
						// on.
						if(mjpgView.isRecorderReady())
						{
							item.setTitle(R.string.record_stop);
							recordTimeView.setVisibility(View.VISIBLE);
							startRecordTimer();
						}
						else
							Toast.makeText(this, R.string.fail_to_create_recorder, Toast.LENGTH_SHORT).show();
					}
				}				
			}
			else
				Toast.makeText(this, R.string.unsupported_for_record, Toast.LENGTH_SHORT).show();
			
			return true;
		case R.id.menu_qr:
            ServerActivity.showQrDialog(this, this.title, this.url, this.user, this.password);
            return true;		
		case R.id.menu_info:			
			final View v = LayoutInflater.from(this)
					.inflate(R.layout.info_display, null);
			final TextView resolutionText = (TextView) v
					.findViewById(R.id.videoResolutionLable);
			final TextView addrText = (TextView) v.findViewById(R.id.ipAddrLable);

			// When both dimensions are 0 the dialog shows the no-resolution text instead of "0 X
			// 0".
			if (mjpgView.getPicWidth() == 0 && mjpgView.getPicHeight() == 0)
				resolutionText.setText(R.string.no_video_resolution);
			else
				resolutionText.setText(String.valueOf(mjpgView.getPicWidth())
						+ " X " + String.valueOf(mjpgView.getPicHeight()));

			addrText.setText(url);
			
			// The user/password line is filled only when at least one of them is non-empty; the
			// device line only when deviceName is set.
			if(user.length()>0 || password.length()>0)
			{
				final TextView userPasswordText = (TextView) v.findViewById(R.id.userPasswdLable);
				userPasswordText.setText(user+"/"+password);
			}
			
			if(deviceName!=null)
			{
				final TextView deviceText = (TextView) v.findViewById(R.id.deviceLable);
				deviceText.setText(deviceName);
			}		
				
			final AlertDialog dlg = new AlertDialog.Builder(this)
					.setTitle(R.string.video_info).setView(v)
					.setPositiveButton(android.R.string.ok, null).create();

			dlg.show();
			return true;
		case R.id.menu_light:
			// The three command items differ only in the path passed to sendCommand.
			sendCommand("/light");
			return true;
		case R.id.menu_switch:
			sendCommand("/camswitch");
			return true;
		case R.id.menu_focus:
			sendCommand("/focus");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
