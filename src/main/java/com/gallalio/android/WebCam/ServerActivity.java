/*
 * Runs an HTTP server on the device that streams camera preview frames as MJPEG and microphone
 * audio as MP3 or Ogg Opus, and also serves single JPEG snapshots, an HTML control page and
 * bundled assets. onCreate reads preferences, opens the listening socket, starts the server
 * thread, fills in the page template, builds the audio recorder and encoders, and starts the audio
 * thread. handleClient parses one request and routes it by path: it either answers and closes the
 * socket, or parks the socket in one of the client lists. onPreviewFrame is the video producer: it
 * compresses each frame once, writes it to every parked MJPEG and snapshot socket, and feeds
 * motion detection and the frame recorder. The client lists are shared across threads, each list
 * is guarded by synchronizing on itself, and changes are reported through handler messages.
 */
package com.gallalio.android.WebCam;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.gallalio.android.OggOpus.NativeOggOpus;
import com.gallalio.android.OpenCV.MotionDetection;
import com.gallalio.android.OpenCV.MotionListener;
import com.gallalio.android.WebCam.camera.CameraController;
import com.gallalio.android.WebCam.MJPG.FrameRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.http.conn.util.InetAddressUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that serves camera video, audio and snapshots over HTTP.
 */
public class ServerActivity extends SherlockActivity implements
		Camera.PreviewCallback, SurfaceHolder.Callback,
		MotionListener {
	/**
	 * Started in onCreate with the listening socket; onPreviewFrame re-registers the preview
	 * callback only while this thread is alive, and onDestroy shuts it down and then joins it.
	 */
	private ServerThread serverThread;
	/**
	 * ClientStream entries for open /video connections; frames are written to them in
	 * onPreviewFrame while this list's own monitor is held.
	 */
	final ArrayList mjpegClients = new ArrayList();
	/**
	 * Bare sockets from /snapshot requests, each waiting for the next compressed frame; the list
	 * is cleared after every frame it is served from.
	 */
	private final ArrayList snapshotSockets = new ArrayList();
	/**
	 * Audio listeners, added by handleClient under each list's own lock; onDestroy closes both the
	 * MP3 and the Opus sockets under the mp3Clients lock.
	 */
	final ArrayList mp3Clients = new ArrayList();
	final ArrayList opusClients = new ArrayList();

	private AudioThread audioThread;
	/**
	 * Null when createAudioRecord finds no working rate and channel combination; in that case the
	 * audio routes are not served.
	 */
	AudioRecord audioRecord;
	NativeLameEncode mp3Encoder;
	NativeOggOpus opusEncoder;
	/**
	 * Set as a side effect of createAudioRecord; it holds the doubled minimum of the last
	 * combination that was tried.
	 */
	int minBufferSize;
	private PowerManager.WakeLock wakeLock;
	private boolean surfaceReady = false;
	/**
	 * Receives what codes 0 to 4 from the network and preview threads; what=0 follows every change
	 * to a client list.
	 */
	final ServerHandler handler = new ServerHandler(this);
	/**
	 * Stays empty until onCreate builds it from the local IP and port; the QR menu item does
	 * nothing while it is empty.
	 */
	private String serverUrl = "";
	/**
	 * main.html with every %%...%% placeholder already replaced; it is built once in onCreate and
	 * served as is.
	 */
	private String pageHtml;
	private String pageTitle = "";
	/**
	 * When either credential is empty, handleClient skips Basic authentication entirely.
	 */
	private String userName = "admin";
	private String password = "admin";
	/**
	 * Compared only against the MJPEG client count, but once the limit is reached every new
	 * connection is closed, whatever it requests.
	 */
	private int maxClients = 4;
	private SurfaceView surfaceView;
	CameraController cameraController;
	/**
	 * Preview size requested when the camera opens; switching cameras resets it to 640x480.
	 */
	int previewWidth = 640;
	int previewHeight = 480;
	/**
	 * Passed to the camera open call; the rotate menu item toggles it between the back-facing and
	 * front-facing constants.
	 */
	int cameraIndex = 0;
	/**
	 * Non-null while a snapshot file waits for a frame; onPreviewFrame writes it once, closes it
	 * and sets it back to null.
	 */
	private FileOutputStream snapshotStream = null;
	/**
	 * Path of the pending snapshot, cleared to an empty string once written; while the two match,
	 * buildSnapshotList shows that file without a link.
	 */
	private String snapshotPath;
	/**
	 * When true, surfaceCreated shows the touch overlay instead of opening the camera at once.
	 */
	boolean startCameraOnConnect = true;
	private boolean showControls = true;
	private UpnpTask upnpTask;
	/**
	 * Snapshot directory ending in a slash, because file names are appended to it by plain
	 * concatenation.
	 */
	private String webDir;
	MotionDetection motionDetection = new MotionDetection();
	/**
	 * Motion detection only runs on frames that arrive more than 250 ms after the last frame it
	 * processed.
	 */
	private long lastFrameTime = System.currentTimeMillis();
	private FrameRecorder videoRecorder = new FrameRecorder();

	/**
	 * Returns a 400x400 black-and-white QR bitmap of the text, or null when the ZXing writer
	 * throws WriterException.
	 */
	public static Bitmap encodeQrCode(String content) {
		Bitmap ret = null;
		try {
			try {
				// Rebuilding the string from its UTF-8 bytes as ISO-8859-1 maps each byte to one
				// char, so the writer's Latin-1 encoding emits the original UTF-8 bytes unchanged.
				content = new String(content.getBytes("UTF-8"),
						"ISO-8859-1");
			} catch (UnsupportedEncodingException e1) {
			}

			int size = 400;

			BitMatrix bitMatrix = new MultiFormatWriter().encode(
					content, BarcodeFormat.QR_CODE, size, size);

			// The dimensions are read back from the matrix instead of assuming they equal size.
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			int[] pixels = new int[width * height];
			// Pixels are stored row-major: module (j, i) goes to i*width+j, so with width 400, row
			// 2, column 5 lands at index 805.
			for (int i = 0; i < height; i++) {
				int offset = i * width;
				for (int j = 0; j < width; j++) {
					pixels[offset + j] = bitMatrix.get(j, i) ? Color.BLACK
							: Color.WHITE;
				}
			}
			// RGB_565 is enough to hold pure black and white pixels.
			ret = Bitmap.createBitmap(pixels, width, height,
					Bitmap.Config.RGB_565);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Builds a complete 200 header ending in a blank line. Each caller passes the byte length of
	 * the exact body it writes next, and "Connection: close" matches the socket being closed after
	 * the reply.
	 */
	private static String httpHeader(String contentType, int contentLength) {
		return "HTTP/1.0 200 OK\r\n"
				+ "Server: IP Camera Server from "
				+ Build.MODEL
				+ "\r\n"
				+ "Connection: close\r\n"
				+ "Max-Age: 0\r\n"
				+ "Expires: 0\r\n"
				+ "Date: "
				+ httpDate()
				+ "\r\n"
				+ "Cache-Control: no-cache, private\r\n"
				+ "Pragma: no-cache\r\n"
				+ "Content-Type: " + contentType + "\r\n"
				+ "Content-Length: "
				+ contentLength + "\r\n\r\n";
	}

	/**
	 * Locale.US keeps day and month names in English on any device, and a new formatter is made on
	 * every call, so the network and preview threads never share one.
	 */
	private static String httpDate() {
		final SimpleDateFormat sdf = new SimpleDateFormat(
				"EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		final Date date = new Date(System.currentTimeMillis());
		return sdf.format(date);
	}

	/**
	 * Builds the HTML fragment for /serverinfo. Passing a null receiver to registerReceiver
	 * returns the last sticky battery broadcast without registering anything.
	 */
	private String buildServerInfo() {
		StringBuilder sb = new StringBuilder(256);
		String batteryInfo = "";

		Intent batteryIntent = registerReceiver(null,
				new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryIntent != null) {
			int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS,
					-1);
			int plugged = batteryIntent.getIntExtra(
					BatteryManager.EXTRA_PLUGGED, -1);
			String charging;

			if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
				if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
					charging = "AC";
				} else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
					charging = "USB";
				} else {
					charging = "YES";
				}
			} else {
				charging = "NO";
			}

			// Level and scale give a whole percentage: level 57 of scale 100 gives 57, and level 3
			// of scale 4 gives 75, with integer division truncating any remainder.
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL,
					0);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE,
					100);

			batteryInfo = String.format(getString(R.string.battery_is_charging),
					level * 100 / scale, charging);
		}

		// Only the mjpegClients lock is held, even though the audio lists are read inside it as
		// well.
		synchronized (mjpegClients) {
			final int numClients = mjpegClients.size();
			// Client details appear only while at least one MJPEG client is connected; with
			// audio-only clients the method returns the no-clients text plus the battery line.
			if (numClients > 0) {
				sb.append("<p><strong>");
				sb.append(String.format(
						getString(R.string.number_of_clients),
						mjpegClients.size(), mp3Clients.size()));
				sb.append("  " + batteryInfo);
				sb.append("</strong></p><p>" + getString(R.string.mjpeg) + "</p><ul class=\"list-group\">");

				for (int i = 0; i < mjpegClients.size(); i++) {
					ClientStream clientStream = (ClientStream) mjpegClients
							.get(i);
					final Socket s = clientStream.socket;
					sb.append("<li class=\"list-group-item\"><h4>");
					String msg = String.format(
							getString(R.string.client_details), s
									.getInetAddress().toString(), s.getPort());
					sb.append(msg);
					sb.append("</h4><p>");
					// User agents are HTML-encoded before they go into the page; a missing one is
					// appended through StringBuilder as the text null.
					sb.append(clientStream.userAgent == null ? null
							: TextUtils.htmlEncode(clientStream.userAgent));
					sb.append("</p></li>");
				}

				sb.append("</ul><p>" + getString(R.string.opus) + " MP3</p><ul class=\"list-group\">");

				for (int i = 0; i < mp3Clients.size(); i++) {
					ClientStream clientStream = (ClientStream) mp3Clients
							.get(i);
					final Socket s = clientStream.socket;
					sb.append("<li class=\"list-group-item\"><h4>");
					String msg = String.format(
							getString(R.string.client_details), s
									.getInetAddress().toString(), s.getPort());
					sb.append(msg);
					sb.append("</h4><p>");
					sb.append(clientStream.userAgent == null ? null
							: TextUtils.htmlEncode(clientStream.userAgent));
					sb.append("</p></li>");
				}

				sb.append("</ul><p>" + getString(R.string.opus) + " OPUS</p><ul class=\"list-group\">");

				for (int i = 0; i < opusClients.size(); i++) {
					ClientStream clientStream = (ClientStream) opusClients
							.get(i);
					final Socket s = clientStream.socket;
					sb.append("<li class=\"list-group-item\"><h4>");
					String msg = String.format(
							getString(R.string.client_details), s
									.getInetAddress().toString(), s.getPort());
					sb.append(msg);
					sb.append("</h4><p>");
					sb.append(clientStream.userAgent == null ? null
							: TextUtils.htmlEncode(clientStream.userAgent));
					sb.append("</p></li>");
				}

				sb.append("</ul>");
			}
		}

		return (sb.length() == 0 ? getString(R.string.no_clients) + "  "+batteryInfo
				: sb.toString());
	}

	/**
	 * Synchronized on the activity, like handleClient. The current size is drawn bold and cannot
	 * be clicked, and every other size carries its index in the supported list, matching the
	 * /sizeN form that handleClient parses back.
	 */
	private synchronized String buildSizeList() {
		StringBuilder sb = new StringBuilder(256);
		if (null != cameraController) {
			List<Camera.Size> ss = cameraController.getParameters()
					.getSupportedPreviewSizes();
			for (int i = 0; i < ss.size(); ++i) {
				Camera.Size s = ss.get(i);

				if (s.width == previewWidth && s.height == previewHeight) {
					sb.append(String
							.format("<li><a href=\"#\" onclick=\"return false;\"><strong>%d X %d</strong></a></li>",
									s.width, s.height));
				} else {
					sb.append(String
							.format("<li><a href=\"#\" onclick=\"return onItemClick('size%d')\">%d X %d</a></li>",
									i, s.width, s.height));
				}
			}
		}

		return sb.toString();
	}

	/**
	 * Lists IPC_*.jpg files in webDir as HTML items. Unreadable files and the snapshot still being
	 * written are shown bold without a link; the others link to get/<name>, which handleClient
	 * matches case-insensitively as /get/ipc_.
	 */
	private String buildSnapshotList() {
		StringBuilder sb = new StringBuilder(256);
		File dir = new File(webDir);
		if (dir.exists()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile()) {
						String name = f.getName();
						if (name.endsWith(".jpg") && name.startsWith("IPC_")) {
							if (!f.canRead() || f.getAbsolutePath().equals(snapshotPath)) {
								sb.append(String
										.format("<li><a href=\"javascript:void(0)\"><strong>%s</strong></a></li>",
												name));
							} else {
								sb.append(String
										.format("<li><a href=\"%s\" target=\"_blank\">%s</a></li>",
												"get/" + name, name));
							}
						}
					}
				}
			}
		}

		// An empty directory, or one that does not exist, still yields a single placeholder item.
		if (sb.length() <= 0) {
			sb.append("<li><a href=\"javascript:void(0)\"><strong>...</strong></a></li>");
		}

		return sb.toString();
	}

	/**
	 * The camera is reopened only if surfaceReady is set, because configureSurface checks that
	 * flag.
	 */
	final void restartCapture() {
		releaseCamera();
		configureSurface();
	}

	final void configureSurface() {
		SurfaceHolder sh = surfaceView.getHolder();

		if (sh != null) {
			if (Build.VERSION.SDK_INT < 11) {
				// Camera preview surfaces need push buffers before API 11
				sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}

			if (surfaceReady) {
				startCamera(sh);
			}
		}
	}

	/**
	 * Does nothing when the camera is not open, so it can be called more than once, for example
	 * from onDestroy after a restart.
	 */
	final void releaseCamera() {
		if (null != cameraController && cameraController.isOpen()) {
			cameraController.stopPreview();
			cameraController.release();
		}
	}

	/**
	 * Opens the camera and starts the preview only when it is not already open. On failure it
	 * shows a toast and calls finish.
	 */
	private void startCamera(SurfaceHolder sh) {
		if (sh == null) {
			throw new IllegalStateException("No SurfaceHolder provided");
		}

		if (!cameraController.isOpen()) {
			try {
				cameraController.open(sh, cameraIndex, previewWidth,
						previewHeight);
				cameraController.startPreview();
				cameraController.setPreviewCallback(this);
			} catch (Exception e) {
				Toast.makeText(this, R.string.error_starting,
						Toast.LENGTH_LONG).show();
				finish();
			}

			// Resizes the view to the surface width while keeping the preview's aspect ratio: a
			// width of 1080 with a 640x480 preview gives 1080*480/640 = 810 pixels of height.
			Camera.Parameters parms = cameraController.getParameters();
			if (null != parms) {
				Camera.Size s = parms.getPreviewSize();
				if (null != s) {
					int maxWidth = surfaceView.getWidth();
					FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(
							maxWidth, (maxWidth * s.height) / s.width);
					sl.gravity = Gravity.CENTER_VERTICAL;
					surfaceView.setLayoutParams(sl);
				}
			}
		}
	}

	/**
	 * Synchronized on the activity, so requests are handled one at a time and never overlap
	 * buildSizeList or createSnapshotFile. Each branch either writes a full reply and closes the
	 * socket, or keeps the socket open in a client list.
	 */
	@TargetApi(9)
	private synchronized void handleClient(Socket socket) {
		if (null == socket) {
			return;
		}

		try {

			// The check runs before the request is even read, so a full MJPEG list turns away
			// page, audio and control requests as well.
			if (mjpegClients.size() >= maxClients) {
				socket.close();
				return;
			}

			OutputStream os = socket.getOutputStream();
			InputStream is = socket.getInputStream();
			HttpRequest req = new HttpRequest(is);
			req.parse();

			// This policy answer is sent before authentication, as a bare XML body with no HTTP
			// status line or headers.
			if (req.isPolicyRequest) {
				String response = "<?xml version=\"1.0\" ?>\n"
						+ "<cross-domain-policy>\n"
						+ "    <site-control permitted-cross-domain-policies=\"master-only\" />\n"
						+ "    <allow-access-from domain=\"*\" to-ports=\"*\" />\n"
						+ "    <allow-http-request-headers-from domain=\"*\" headers=\"*\" />\n"
						+ "</cross-domain-policy>";
				os.write(response.getBytes());
				os.flush();
				socket.close();
				return;
			}

			// The expected header is "Basic " plus the Base64 of user:password without line
			// breaks; the comparison ignores case, and a mismatch or missing header gets a 401
			// with a Basic challenge and no body.
			if (userName.length() > 0 && password.length() > 0) {
				String auth = req.getHeader("Authorization");
				String authToSend = "Basic "
						+ Base64.encodeToString(
								(userName + ":" + password).getBytes(), Base64.NO_WRAP);
				if (null == auth || !auth.equalsIgnoreCase(authToSend)) {
					String response = "HTTP/1.0 401 Authorization Required\r\n"
							+ "Server: IP Camera Server from "
							+ Build.MODEL
							+ "\r\n"
							+ "WWW-Authenticate: Basic realm=\"IP Camera Server from "
							+ Build.MODEL + "\"\r\n\r\n";
					os.write(response.getBytes());
					socket.close();
					return;
				}
			}

			String method = req.method;
			String path = req.path;

			// A request with no path is closed without any reply.
			if (path == null || path.length() == 0) {
				socket.close();
				return;
			}

			// Routing uses the lower-cased path, but the /size and /get/ branches take substrings
			// of the original path, so the suffix keeps its case.
			String f = path.toLowerCase();

			// For the root, pick a stream from the Accept header or the browser type
			if (f.equals("/")) {
				String accept = req.getHeader("Accept");
				String UA = req.getHeader("User-Agent");

				if (accept != null && accept.equals("application/ogg")) {
					f = "/audio.opus";
				} else if (accept != null && accept.equals("audio/mpeg")) {
					f = "/audio.mp3";
				} else if ((accept != null && accept.contains("text/html"))
						|| (UA != null && UA.toLowerCase().startsWith(
								"mozilla/"))) {
					f = "/main.html";
				} else {
					f = "/video";
				}
			}

			if (f.equals("/") || f.equals("/index") || f.equals("/main.html")) {
				String response = httpHeader("text/html",
						pageHtml.getBytes().length);

				os.write(response.getBytes());
				os.write(pageHtml.getBytes());
				os.flush();
				socket.close();
			} else if (f.equals("/video")) {
				// No Content-Length is sent because the body is open-ended. The socket is kept,
				// and onPreviewFrame appends one boundary-separated JPEG part per frame.
				String response = "HTTP/1.0 200 OK\r\n"
						+ "Server: IP Camera Server from "
						+ Build.MODEL
						+ "\r\n"
						+ "Connection: close\r\n"
						+ "Max-Age: 0\r\n"
						+ "Expires: 0\r\n"
						+ "Cache-Control: no-cache, private\r\n"
						+ "Date: "
						+ httpDate()
						+ "\r\n"
						+ "Pragma: no-cache\r\n"
						+ "Content-Type: multipart/x-mixed-replace; "
						+ "boundary=--BoundaryString\r\n\r\n";

				os.write(response.getBytes());
				// The socket is added under the list lock so the preview thread never iterates
				// while the list is changing.
				synchronized (mjpegClients) {
					String UA = req.getHeader("User-Agent");
					mjpegClients.add(new ClientStream(this, socket, UA));
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}
			} else if (f.equals("/audio.mp3") && null != audioRecord) {
				String hdr = "HTTP/1.0 200 OK\r\n"
						+ "Server: IP Camera Server from "
						+ Build.MODEL
						+ "\r\n"
						+ "Connection: close\r\n"
						+ "Access-Control-Allow-Origin:*\r\n"
						+ "Expires: -1\r\n"
						+ "Cache-Control: no-store, no-cache, must-revalidate, "
						+ "pre-check=0, post-check=0, max-age=0\r\n"
						+ "Pragma: no-cache\r\n"
						+ "Content-Type:audio/mpeg\r\n\r\n";

				os.write(hdr.getBytes());

				synchronized (mp3Clients) {
					String UA = req.getHeader("User-Agent");
					mp3Clients.add(new ClientStream(this, socket, UA));
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}

			} else if (f.equals("/audio.opus") && null != audioRecord) {
				String hdr = "HTTP/1.0 200 OK\r\n"
						+ "Server: IP Camera Server from "
						+ Build.MODEL
						+ "\r\n"
						+ "Connection: close\r\n"
						+ "Access-Control-Allow-Origin:*\r\n"
						+ "Expires: -1\r\n"
						+ "Cache-Control: no-store, no-cache, must-revalidate, "
						+ "pre-check=0, post-check=0, max-age=0\r\n"
						+ "Pragma: no-cache\r\n"
						+ "Content-Type:application/ogg\r\n\r\n";

				os.write(hdr.getBytes());

				// The Ogg header is written before the socket is listed, so a listener joining
				// mid-stream still receives the stream header first.
				if (null != opusEncoder) {
					byte[] header = opusEncoder.getHeader();
					if (null != header) {
						os.write(header);
						os.flush();
					}
				}
				synchronized (opusClients) {
					String UA = req.getHeader("User-Agent");
					opusClients.add(new ClientStream(this, socket, UA));
					Message msg = new Message();
					msg.what = 0;
					handler.sendMessage(msg);
				}

			} else if (f.equals("/serverinfo")) {
				String content = buildServerInfo();
				String hdr = httpHeader("text/plain",
						content.getBytes().length);
				os.write(hdr.getBytes());
				os.write(content.getBytes());
				os.flush();
				socket.close();

			} else if (f.equals("/snapshot")) {
				synchronized (snapshotSockets) {
					snapshotSockets.add(socket);
				}
			} else if (f.equals("/light")) {
				// Toggling is refused with a text reply when more than one viewer is connected;
				// otherwise what=1 is posted and an empty 200 is returned.
				String content = "";
				if (mjpegClients.size() > 1) {
					content = getString(R.string.clients_connected);
				} else {
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				}

				String hdr = httpHeader("text/plain",
						content.getBytes().length);

				os.write(hdr.getBytes());
				os.write(content.getBytes());
				os.flush();
				socket.close();

			} else if (f.equals("/camswitch")) {
				// Switching needs API 9 and at least two cameras, and like the light it is refused
				// while more than one viewer is connected.
				String content = "";
				if (mjpegClients.size() > 1) {
					content = getString(R.string.clients_connected);
				} else if (Build.VERSION.SDK_INT >= 9
						&& Camera.getNumberOfCameras() >= 2) {
					Message msg = new Message();
					msg.what = 2;
					handler.sendMessage(msg);
				} else {
					content = getString(R.string.not_supported);
				}

				String hdr = httpHeader("text/plain",
						content.getBytes().length);

				os.write(hdr.getBytes());
				os.write(content.getBytes());
				os.flush();
				socket.close();

			} else if (f.equals("/focus")) {
				Message msg = new Message();
				msg.what = 3;
				handler.sendMessage(msg);

				String content = getString(R.string.touched_focus);

				String hdr = httpHeader("text/plain",
						content.getBytes().length);

				os.write(hdr.getBytes());
				os.write(content.getBytes());
				os.flush();
				socket.close();
			} else if (f.startsWith("/size")) {
				if (path.equals("/size")) {
					String content = buildSizeList();
					String hdr = httpHeader("text/plain",
							content.getBytes().length);
					os.write(hdr.getBytes());
					os.write(content.getBytes());
					os.flush();
					socket.close();
				} else {
					String content = "";

					if (mjpegClients.size() > 1) {
						content = getString(R.string.clients_connected);
					} else {
						try {
							int s = Integer.parseInt(path.substring(5));
							Message msg = new Message();
							msg.what = 4;
							msg.arg1 = s;
							handler.sendMessage(msg);
						} catch (Exception e) {
						}
					}
					String hdr = httpHeader("text/plain",
							content.getBytes().length);
					os.write(hdr.getBytes());
					os.write(content.getBytes());
					os.flush();
					socket.close();
				}

			} else if (f.equals("/getsnapshot")) {
				// Only the file is opened here, and onPreviewFrame later fills it with a frame. If
				// a snapshot is already pending, no new file is made and the pending name is
				// reported again.
				createSnapshotFile();
				int i = snapshotPath.lastIndexOf('/');
				String content = getString(R.string.snapshot);
				if (-1 != i) {
					content += snapshotPath.substring(i + 1);
				}

				String hdr = httpHeader("text/plain",
						content.getBytes().length);
				os.write(hdr.getBytes());
				os.write(content.getBytes());
				os.flush();
				socket.close();

			} else if (f.equals("/getsnapshots")) {
				String content = buildSnapshotList();
				String hdr = httpHeader("text/plain",
						content.getBytes().length);
				os.write(hdr.getBytes());
				os.write(content.getBytes());
				os.flush();
				socket.close();
			} else if (f.startsWith("/get/ipc_")) {
				try {
					String fn = path.substring(path.lastIndexOf("/") + 1);
					File file = new File(webDir + fn);
					if (file.exists()) {
						FileInputStream fs = new FileInputStream(file);
						// Content-Length is taken from available() on the freshly opened file
						// stream.
						String hdr = httpHeader("image/jpeg", fs.available());
						os.write(hdr.getBytes());

						byte[] buffer = new byte[4096];
						int len = fs.read(buffer);
						while (len != -1) {
							os.write(buffer, 0, len);
							os.flush();
							len = fs.read(buffer);
						}

						fs.close();
					} else {
						os.write(build404Response().getBytes());
					}
				} catch (Exception e) {
					return;
				} finally {
					os.flush();
					socket.close();
				}

			} else {
				// Serve a bundled asset from "www", or a 404 page
				boolean first404 = true;
				try {
					do {
						int i = path.lastIndexOf("/");
						String dir = path.substring(0, i);
						String fn = path.substring(i + 1);
						String www = "www" + dir;

						for (String ss : getAssets().list(www)) {
							// A file is served only on an exact name match with a known MIME type;
							// otherwise first404 stays true and the 404 page is sent.
							if (ss.equals(fn)) {
								String ans = getMimeType(ss);
								if (ans != null) {
									InputStream fs = getAssets().open(
											www + "/" + ss);
									String hdr = httpHeader(ans,
											fs.available());
									os.write(hdr.getBytes());

									byte[] buffer = new byte[4096];
									int len = fs.read(buffer);
									while (len != -1) {
										os.write(buffer, 0, len);
										os.flush();
										len = fs.read(buffer);
									}
									fs.close();

									first404 = false;
								}
								break;
							}
						}

					} while (false);

					if (first404) {
						os.write(build404Response().getBytes());
					}
				} catch (Exception e) {

				} finally {
					os.flush();
					socket.close();
				}
			}

		} catch (IOException e) {
			try {
				socket.close();
			} catch (IOException e2) {
			}
		}
	}

	/**
	 * Returns the status line, headers and body as one string; the body is www/404.html read in
	 * one call sized by available(), or a short fallback text if it cannot be opened.
	 */
	private String build404Response() {
		String hdr;
		String cnt;
		try {
			InputStream in = getAssets().open("www/404.html");
			byte[] content = new byte[in.available()];
			in.read(content);
			in.close();
			cnt = new String(content);
		} catch (IOException e) {
			cnt = "404 :(";
		}
		final String lin = "\r\n";
		hdr = "HTTP/1.0 404 NOT FOUND" + lin
				+ "Server: IP Camera Server from " + Build.MODEL + lin
				+ "Connection: close" + lin + "Max-Age: 0" + lin + "Expires: 0"
				+ lin + "Date: " + httpDate() + lin
				+ "Cache-Control: no-cache, private" + lin
				+ "Pragma: no-cache" + lin + "Content-Type: text/html" + lin
				+ "Content-Length: " + cnt.getBytes().length + lin + lin + cnt
				+ lin + lin;

		return hdr;
	}

	/**
	 * Opens a file named IPC_ plus the current time down to the second plus .jpg in webDir. If
	 * that file already exists, or creating it fails, no stream is opened but snapshotPath still
	 * names that file.
	 */
	private synchronized void createSnapshotFile() {
		if (null == snapshotStream) {
			SimpleDateFormat dateTime = new SimpleDateFormat(
					"yyyy-MM-dd.HH.mm.ss");
			Date date = new Date();
			snapshotPath = webDir;
			snapshotPath += "IPC_";
			snapshotPath += dateTime.format(date);
			snapshotPath += ".jpg";

			File f = new File(snapshotPath);
			if (!f.exists()) {
				try {
					f.createNewFile();
					snapshotStream = new FileOutputStream(f);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * js, swf and xml are mapped here, and every other extension goes to MimeTypeMap. Null means
	 * the type is unknown, and callers treat that as not found; a name with no dot uses the whole
	 * name as its extension.
	 */
	private static String getMimeType(String url) {
		String ans = "";
		try {
			String extension = url.substring(url.lastIndexOf(".") + 1);
			if (extension.equals("js")) {
				ans = "text/javascript";
			} else if (extension.equals("swf")) {
				ans = "application/x-shockwave-flash";
			} else if (extension.equals("xml")) {
				ans = "application/xml";
			} else {
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				if (mime.hasExtension(extension)) {
					ans = mime.getMimeTypeFromExtension(extension);
				} else {
					ans = null;
				}
			}
		} catch (Exception e) {
			ans = null;
		}

		return ans;
	}

	/**
	 * The address strings are copied while the list is locked and the dialog is built after the
	 * lock is released, although the listener still gets the live list.
	 */
	private void showClientList(ArrayList clients, String title) {
		final String[] dlgs;
		final ArrayList cs;

		synchronized (clients) {
			final int numClients = clients.size();
			if (numClients == 0) {
				Toast.makeText(this, R.string.no_clients, Toast.LENGTH_LONG)
						.show();
				return;
			}

			dlgs = new String[numClients];

			for (int i = 0; i < dlgs.length; ++i) {
				ClientStream clientStream = (ClientStream) clients.get(i);
				final Socket s2 = clientStream.socket;
				dlgs[i] = s2.getInetAddress().toString() + ":" + s2.getPort();
			}

			cs = clients;
		}

		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setTitle(title)
				.setPositiveButton(android.R.string.ok, null)
				.setItems(dlgs, new ClientListDialogListener(this, dlgs, cs))
				.create().show();
	}

	/**
	 * Prefers the Wi-Fi address and falls back to scanning network interfaces only when Wi-Fi is
	 * off or reports no connection info.
	 */
	private String getLocalIp() {
		String ip = null;
		WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		if (null != wifiMgr && wifiMgr.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
			if (null != wifiInfo) {
				int ipAddress = wifiInfo.getIpAddress();

				// The Wi-Fi address int holds the first octet in its lowest byte: 0x0A01A8C0
				// unpacks to 192.168.1.10.
				ip = (ipAddress & 0xff) + "." + (ipAddress >> 8 & 0xff) + "."
						+ (ipAddress >> 16 & 0xff) + "."
						+ (ipAddress >> 24 & 0xff);
			}
		}
		// Returns the first non-loopback IPv4 address found, or null when there is none or listing
		// the interfaces fails.
		if (null == ip) {
			try {
				for (Enumeration<NetworkInterface> en = NetworkInterface
						.getNetworkInterfaces(); en.hasMoreElements();) {
					NetworkInterface intf = en.nextElement();
					for (Enumeration<InetAddress> enumIpAddr = intf
							.getInetAddresses(); enumIpAddr.hasMoreElements();) {
						InetAddress inetAddress = enumIpAddr.nextElement();
						if (!inetAddress.isLoopbackAddress()) {
							String t = inetAddress.getHostAddress();
							if (InetAddressUtils.isIPv4Address(t)) {
								return t;
							}
						}
					}
				}
			} catch (SocketException e) {
			}
		}

		return ip;
	}

	/**
	 * Ignored while already recording. Writes IPS_<timestamp>.mp4 under the MD folder of the
	 * storage path, sized to the current preview size, and marks the title as recording.
	 */
	private void startVideoRecording() {
		if (videoRecorder.isRecording()) {
			return;
		}
		String filePath = "";
		SimpleDateFormat dateTime = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
		Date date = new Date();
		final String outputPath = Preferences.getStoragePath(this)
				+ "/MD";
		File outputFolder = new File(outputPath);
		if (!outputFolder.exists()) {
			outputFolder.mkdirs();
		}
		filePath = outputPath + "/IPS_";
		filePath += dateTime.format(date);
		filePath += ".mp4";

		Camera.Size cameraSize = cameraController.getParameters().getPreviewSize();
		videoRecorder.start(filePath, cameraSize.width, cameraSize.height);

		setTitle(getString(R.string.msg_rec) + getString(R.string.video_record));
	}

	/**
	 * After stopping, the file is announced to the media scanner by both a broadcast and scanFile,
	 * so it shows up in galleries.
	 */
	private void stopVideoRecording() {
		if (videoRecorder.isRecording()) {
			String path =videoRecorder.getFilePath();
			videoRecorder.stop();
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
					Uri.fromFile(new File(path))));

			MediaScannerConnection.scanFile(this, new String[] { path }, null,
					null);
			Toast.makeText(this,
					getString(R.string.video_saved_to)
							+ "\"" + path+ "\"",
					Toast.LENGTH_LONG).show();

			setTitle(getString(R.string.msg_rec));
		}
	}

	/**
	 * Tries 24000, 48000, 12000, 16000 and 8000 Hz in that order, each with four channel settings,
	 * and returns the first recorder that initialises. A buffer of twice the reported minimum is
	 * used, and null is returned if every combination fails.
	 */
	public AudioRecord createAudioRecord() {
		for (int rate : new int[] { 24000, 48000, 12000, 16000, 8000 }) {
			for (short format : new short[] { AudioFormat.CHANNEL_IN_MONO,
					AudioFormat.CHANNEL_CONFIGURATION_MONO,
					AudioFormat.CHANNEL_IN_STEREO,
					AudioFormat.CHANNEL_CONFIGURATION_STEREO }) {
				try {
					minBufferSize = AudioRecord.getMinBufferSize(rate, format,
							AudioFormat.ENCODING_PCM_16BIT);

					if (minBufferSize != AudioRecord.ERROR_BAD_VALUE) {
						minBufferSize *= 2;
						AudioRecord audioRecord = new AudioRecord(
								MediaRecorder.AudioSource.MIC, rate, format,
								AudioFormat.ENCODING_PCM_16BIT, minBufferSize);
						if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
							return audioRecord;
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Motion found starts a recording and motion lost stops it; both calls ignore a recorder that
	 * is already in the requested state.
	 */
	@Override
	public void onMotionResult(boolean isFound) {
		if (isFound) {
			Log.d("Motion Detection", "Found !");
			startVideoRecording();
		} else {
			Log.d("Motion Detection", "Not Found !");
			stopVideoRecording();
		}
	}

	/**
	 * Stops early by calling finish if the port cannot be bound. The server thread is started
	 * before the page template, camera controller and webDir are set up.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		final Intent i = getIntent();
		if (null != i) {
			// A true extra_flag hides the bottom control bar.
			if (i.hasExtra("extra_flag")) {
				if (i.getBooleanExtra("extra_flag", false)) {
					showControls = false;
				}
			}
		}

		setContentView(R.layout.main);

		final LinearLayout bottomControls = (LinearLayout)findViewById(R.id.bottom_controls);
		if (null != bottomControls) {
			bottomControls.setVisibility(showControls ? LinearLayout.VISIBLE
					: LinearLayout.GONE);
		}

		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		int listenPort;
		// If either number fails to parse, both fall back to defaults: a Port of "abc" gives 8081
		// and a limit of 4, even when MaxClients was valid.
		try {
			listenPort = Integer
					.parseInt(prefs.getString("Port", "8081"));
			maxClients = Integer.parseInt(prefs.getString(
					"MaxClients", "4"));
		} catch (NumberFormatException e) {
			listenPort = 8081;
			maxClients = 4;
		}

		startCameraOnConnect = prefs.getBoolean(
				"start_camera_on_connect", true);

		userName = prefs.getString("User", "admin");
		password = prefs.getString("Password", "admin");
		pageTitle = String.format(getString(R.string.page_title_fmt),
				Build.MODEL);
		// Null preferences become empty strings, and an empty user or password turns
		// authentication off.
		if (null == userName) {
			userName = "";
		}
		if (null == password) {
			password = "";
		}

		ServerSocket listenSocket;
		try {
			listenSocket = new ServerSocket(listenPort);
			if (null != listenSocket) {
				serverThread = new ServerThread(this, listenSocket);
				serverThread.start();
			} else {
				Toast.makeText(this, R.string.error_starting,
						Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		} catch (IOException e) {
			Toast.makeText(this,
					getString(R.string.error_starting) + " " + e.getMessage(),
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		String localIp = getLocalIp();

		final String formatTemplate = "http://%s:%s";
		final String baseUrl = String.format(formatTemplate,
				null == localIp ? "" : localIp, listenSocket.getLocalPort());
		serverUrl = baseUrl + "/";

		final String msg = getString(R.string.msg_start);
		TextView tv = (TextView) findViewById(R.id.server_address);
		tv.setText(msg + " " + serverUrl);
		
		String customPageTitle = prefs.getString("PageTitle", "");
		if (customPageTitle != null && customPageTitle.length() > 0) {
			pageTitle = customPageTitle;
		}

		// The template is read in one call sized by available(), and every placeholder is replaced
		// once here, including the user name and password.
		try {
			InputStream pageIn = getAssets().open("www/main.html");
			byte[] content = new byte[pageIn.available()];
			pageIn.read(content);
			pageHtml = new String(content);
			pageHtml = pageHtml.replace("%%TITLE%%", pageTitle)
					.replace("%%AUDIONOSUPPORT%%",
							getString(R.string.audio_not_supported))
					.replace("%%AUDIODELAY%%",
							getString(R.string.audio_may_delay))
					.replace("%%ABOUTAUDIO%%",
							String.format(getString(R.string.about_audio),
									baseUrl + "/audio.mp3"))
					.replace("%%USER%%", userName)
					.replace("%%PASSWORD%%", password)
					.replace("%%SNAPSHOT%%", getString(R.string.snapshot))
					.replace("%%SNAPSHOTLIST%%",
							getString(R.string.snapshot_list))
					.replace("%%SVRINFO%%", getString(R.string.server_info))
					.replace("%%SIZE%%", getString(R.string.frame_size))
					.replace("%%ROTATE%%", getString(R.string.rotate_camera))
					.replace("%%FOCUS%%", getString(R.string.touch_focus))
					.replace("%%LIGHT%%", getString(R.string.toggle_light))
					.replace("%%SWITCH%%", getString(R.string.switch_camera))
					.replace("%%CP%%", getString(R.string.copyright))
					.replace("%%APPURL%%",
							"https://play.google.com/store/apps/details?id=com.example.ipcamera")
					.replace("%%APP%%", getString(R.string.app_name));
		} catch (IOException e) {
			finish();
		}

		final Button clientCounter = (Button) findViewById(R.id.client_counter);
		clientCounter.setText(String.format(getString(R.string.number_of_clients), 0, 0));
		clientCounter.setOnClickListener(new ButtonClickListener(this));

		Button surfaceButton = (Button) findViewById(R.id.surface_view);
		surfaceButton.setOnClickListener(new SurfaceClickListener(this));

		cameraController = new CameraController(this);

		surfaceView = (SurfaceView) findViewById(R.id.surface);
		surfaceView.setOnClickListener(new SurfaceTouchListener(this));

		SurfaceHolder sh = surfaceView.getHolder();
		// The callback is registered so surfaceCreated can set surfaceReady; until then the camera
		// is never opened.
		if (sh != null) {
			if (Build.VERSION.SDK_INT < 11) {
				// Camera preview surfaces need push buffers before API 11
				sh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}

			if (!surfaceReady) {
				sh.addCallback(this);
			}
		}

		audioRecord = createAudioRecord();

		// Both encoders are set up with the recorder's actual channel count and sample rate, and
		// recording starts before the audio thread is launched.
		if (null != audioRecord) {
			mp3Encoder = new NativeLameEncode();
			mp3Encoder.init(audioRecord.getChannelCount(),
					audioRecord.getSampleRate());

			opusEncoder = new NativeOggOpus();
			opusEncoder.open(audioRecord.getChannelCount(),
					audioRecord.getSampleRate());

			audioRecord.startRecording();
			audioThread = new AudioThread(this);
			audioThread.start();
		} else {
			Toast.makeText(this, R.string.audio_rec_no_support,
					Toast.LENGTH_LONG).show();
		}

		if (userName.length() > 0 && password.length() > 0) {
			Toast.makeText(this, getString(R.string.server_started)
					+ "\r\n"
					+ getString(R.string.use_user) + ":" + userName
					+ " "
					+ getString(R.string.use_password) + ":" + password,
					Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(this, R.string.server_started, Toast.LENGTH_LONG)
					.show();
		}

		boolean upnp = prefs.getBoolean("upnp_on", true);
		if (upnp) {
			// The same port is passed as both the local and the mapped port.
			upnpTask = new UpnpTask(this, this, localIp,
					listenSocket.getLocalPort(), listenSocket.getLocalPort());
			upnpTask.execute();
		} else {
			TextView tvUPnP = (TextView) findViewById(R.id.upnp_address);
			tvUPnP.setText(R.string.upnp_off);
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A partial wake lock keeps the CPU running until onDestroy releases it.
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass()
				.getCanonicalName());
		wakeLock.acquire();

		// Snapshots go to external storage when it is mounted, and to the app cache directory
		// otherwise.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			webDir = Preferences.getStoragePath(this)
					+ "/Web/";
		} else {
			webDir = getCacheDir().getAbsolutePath() + "/Web/";
		}

		File webFolder = new File(webDir);
		if (!webFolder.exists()) {
			webFolder.mkdirs();
		}
		
		motionDetection.setCallback(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.options, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Encodes title, URL, user and password as JSON in the QR code; if building the JSON fails,
	 * the bare URL is encoded instead.
	 */
	public static void showQrDialog(Context context, String title, String url,
			String user, String password) {
		String s = url;
		try {
			JSONObject jo = new JSONObject();
			jo.put("title", title);
			jo.put("url", url);
			jo.put("user", user);
			jo.put("password", password);
			s = jo.toString();
		} catch (JSONException ex) {
		}

		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(context);

		LayoutInflater li = LayoutInflater.from(context);
		View view = li.inflate(R.layout.qr_dialog, null);

		ImageView iv = (ImageView) view.findViewById(R.id.qr_img);
		iv.setImageBitmap(encodeQrCode(s));
		dlgAlert.setIcon(R.drawable.ic_launcher);
		dlgAlert.setTitle(R.string.access_by_qr);
		dlgAlert.setPositiveButton(android.R.string.ok, null);
		dlgAlert.setView(view);
		dlgAlert.create().show();
	}

	/**
	 * Tears down in this order: motion detection and recording, UPnP mapping, wake lock, thread
	 * shutdown, audio and encoders, camera, surface callback, thread joins, and finally every
	 * parked client socket.
	 */
	@Override
	protected void onDestroy() {
		motionDetection.stop();
		stopVideoRecording();
		
		if (showControls) {
		}
		if (null != upnpTask) {
			final int p = upnpTask.getMappedPort();
			new UpnpUnregisterTask(this, p).execute();
		}

		if (null != wakeLock) {
			wakeLock.release();
			wakeLock = null;
		}

		if (null != serverThread) {
			serverThread.shutdown();
		}

		if (null != audioThread) {
			audioThread.shutdown();
		}

		if (null != audioRecord) {
			try {
				audioRecord.stop();
				audioRecord = null;
			} catch (Exception e) {
			}
		}

		if (null != mp3Encoder) {
			mp3Encoder.destroy();
		}

		if (null != opusEncoder) {
			opusEncoder.close();
		}

		releaseCamera();

		// The callback is removed only when the surface is not ready at this point.
		if (!surfaceReady && null != surfaceView) {
			SurfaceHolder sh = surfaceView.getHolder();
			if (sh != null) {
				sh.removeCallback(this);
			}
		}

		try {
			if (null != serverThread) {
				serverThread.join();
			}
			if (null != audioThread) {
				audioThread.join();
			}
		} catch (Exception e) {
		}

		synchronized (mjpegClients) {
			Socket s;
			for (int i = 0; i < mjpegClients.size(); i++) {
				s = ((ClientStream) mjpegClients.get(i)).socket;
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}
		}

		synchronized (snapshotSockets) {
			Socket s;
			for (int i = 0; i < snapshotSockets.size(); i++) {
				s = (Socket) snapshotSockets.get(i);
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}
		}
		// The MP3 and Opus sockets are both closed while only the mp3Clients lock is held.
		synchronized (mp3Clients) {
			Socket s;
			for (int i = 0; i < mp3Clients.size(); i++) {
				s = ((ClientStream) mp3Clients.get(i)).socket;
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}
			for (int i = 0; i < opusClients.size(); i++) {
				s = ((ClientStream) opusClients.get(i)).socket;
				if (s != null) {
					try {
						s.close();
					} catch (IOException e) {
					}
				}
			}
		}

		super.onDestroy();
	}

	/**
	 * Called for each preview frame. It also feeds motion detection and recording, but compresses
	 * a JPEG only when MJPEG clients are connected.
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		long t = System.currentTimeMillis();
		// The 250 ms gate means that at 30 fps, about every eighth or ninth frame reaches motion
		// detection.
		if (t - lastFrameTime > 250) {
			lastFrameTime = t;
			try {
				Camera.Parameters cameraParms = camera.getParameters();
				Camera.Size size = cameraParms.getPreviewSize();
				motionDetection.process(data, size.width, size.height);
			} catch (Exception e) {
				
			}
		}
		
		if (videoRecorder.isRecording()) {
			try {
				Camera.Parameters cameraParms = camera.getParameters();
				Camera.Size size = cameraParms.getPreviewSize();
				// The frame is converted to ARGB ints, wrapped in a temporary bitmap and recycled
				// once the recorder has taken it.
				int[] frame = motionDetection.yuvToArgb(data, size.width, size.height);
				Bitmap bmp = Bitmap.createBitmap(frame, size.width, size.height, Bitmap.Config.RGB_565);
				videoRecorder.addFrame(bmp);
				bmp.recycle();
			} catch (Exception e) {
			}
		}
		
		try {
			// The emptiness check is made without the lock, and snapshot sockets and the snapshot
			// file are served only inside this branch.
			if (!mjpegClients.isEmpty()) {
				ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();

				Camera.Parameters cameraParms = camera.getParameters();
				int imageFormat = cameraParms.getPreviewFormat();
				Camera.Size size = cameraParms.getPreviewSize();

				// JPEG previews are passed through unchanged and NV21 is compressed at quality 70.
				// Any other format returns at once, which also skips re-registering the preview
				// callback at the end.
				switch (imageFormat) {
				case ImageFormat.JPEG:
					imageBuffer.write(data);
					break;
				case ImageFormat.NV21:
					YuvImage img = new YuvImage(data, imageFormat, size.width,
							size.height, null);
					img.compressToJpeg(new Rect(0, 0, size.width, size.height),
							70, imageBuffer);
					break;
				default:
					return;
				}

				imageBuffer.flush();

				synchronized (mjpegClients) {

					Socket s;
					OutputStream os;
					for (int i = 0; i < mjpegClients.size(); i++) {
						s = ((ClientStream) mjpegClients.get(i)).socket;
						try {
							os = s.getOutputStream();

							// Every part carries its own Content-Length, equal to the size of the
							// shared JPEG buffer.
							String hdr = "--BoundaryString\r\n"
									+ "Content-type: image/jpg\r\n"
									+ "Content-Length: "
									+ imageBuffer.size() + "\r\n\r\n";
							os.write(hdr.getBytes());
							imageBuffer.writeTo(os);
							os.write("\r\n\r\n".getBytes());
							os.flush();
						} catch (IOException e) {
							// The i-- keeps the loop from skipping a client: removing index 1 of 3
							// moves the old index 2 into slot 1, and that slot is visited next.
							mjpegClients.remove(i--);
							final Message msg = new Message();
							msg.what = 0;
							handler.sendMessage(msg);
						}
					}
				}

				// Each snapshot socket gets a full HTTP reply and is closed, and the list is
				// cleared even if some writes failed.
				synchronized (snapshotSockets) {
					Socket s;
					OutputStream os;
					for (int i = 0; i < snapshotSockets.size(); i++) {
						s = (Socket) snapshotSockets.get(i);
						try {
							os = s.getOutputStream();

							String hdr = httpHeader("image/jpeg",
									imageBuffer.size());
							os.write(hdr.getBytes());
							imageBuffer.writeTo(os);
							os.write("\r\n\r\n".getBytes());
							os.flush();
							s.close();
						} catch (IOException e) {
						}

					}
					snapshotSockets.clear();
				}

				// The pending snapshot file receives exactly one frame and is closed; emptying
				// snapshotPath afterwards lets buildSnapshotList link the file.
				if (snapshotStream != null) {
					try {
						imageBuffer.writeTo(snapshotStream);
						snapshotStream.flush();
						snapshotStream.close();
						snapshotStream = null;
						sendBroadcast(new Intent(
								Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
										.fromFile(new File(snapshotPath))));
						MediaScannerConnection.scanFile(this,
								new String[] { (snapshotPath) }, null, null);
						snapshotPath = "";
					} catch (IOException e) {
					}
				}
			}
		} catch (Exception e) {
		}

		// Keep receiving preview frames while the server thread runs
		if (serverThread.isAlive()) {
			cameraController.setPreviewCallback(this);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// Uses the same aspect rule as startCamera, but with the new surface width: at width 720
		// with a 640x480 preview the height becomes 540.
		Camera.Parameters parms = cameraController.getParameters();
		if (null != parms) {
			Camera.Size s = parms.getPreviewSize();
			if (null != s) {
				FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(
						width, (width * s.height) / s.width);
				sl.gravity = Gravity.CENTER_VERTICAL;
				surfaceView.setLayoutParams(sl);
			}
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Acts only on the first creation. With startCameraOnConnect set, the camera waits and the
		// touch overlay is shown instead.
		if (!surfaceReady) {
			surfaceReady = true;

			if (startCameraOnConnect) {
				findViewById(R.id.touch_overlay).setVisibility(
						FrameLayout.VISIBLE);
			} else {
				startCamera(holder);
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surface) {
		// Clearing the flag stops configureSurface from opening the camera on a surface that no
		// longer exists.
		surfaceReady = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that change the camera are ignored while motion detection is enabled.
		boolean handled = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.qr_code:
			if (null != serverUrl && serverUrl.length() != 0) {
				showQrDialog(this, pageTitle, serverUrl, userName, password);
			}
			break;
		case R.id.rotate_camera:
			if (!motionDetection.isEnabled() && cameraController != null && cameraController.isOpen()) {
				if (android.os.Build.VERSION.SDK_INT >= 9) {
					// Toggling the facing constant also resets the size to 640x480, because the
					// other camera may not support the current size.
					if (cameraIndex == Camera.CameraInfo.CAMERA_FACING_BACK) {
						cameraIndex = Camera.CameraInfo.CAMERA_FACING_FRONT;
					} else {
						cameraIndex = Camera.CameraInfo.CAMERA_FACING_BACK;
					}
					previewWidth = 640;
					previewHeight = 480;
					restartCapture();
					supportInvalidateOptionsMenu();
				}
			}
			break;
		case R.id.size_list:
			if (!motionDetection.isEnabled()) {
				Camera.Parameters cameraParms = cameraController.getParameters();
				
				if (null != cameraParms) {
					List<Camera.Size> sl = cameraParms.getSupportedPreviewSizes();
	
					if (null != sl) {
						String[] ss = new String[sl.size()];
						// The current size is preselected in the dialog; it stays at -1, so
						// nothing is selected, when no supported size matches.
						int defaultItem = -1;
						for (int i = 0; i < sl.size(); ++i) {
							Camera.Size s = sl.get(i);
							ss[i] = s.width + " X " + s.height;
							if (previewWidth == s.width && previewHeight == s.height) {
								defaultItem = i;
							}
						}
	
						AlertDialog.Builder as = new AlertDialog.Builder(this);
						as.setTitle(R.string.frame_size)
								.setPositiveButton(android.R.string.cancel, null)
								.setSingleChoiceItems(ss, defaultItem,
										new PreviewSizeListener(this, sl))
								.create().show();
					}
				}
			}
			break;
		case R.id.use_light:
			if (!motionDetection.isEnabled()) {
				cameraController.setLight(!cameraController.isLightOn());
				supportInvalidateOptionsMenu();
			}
			break;
		case R.id.motion_detection:
			if (android.os.Build.VERSION.SDK_INT < 18) {
				Toast.makeText(this, R.string.require_api18, Toast.LENGTH_SHORT).show();
				break;
			}
			// Turning detection off also stops any recording. With startCameraOnConnect set and no
			// viewers connected, the camera is released and the overlay shown again; turning it on
			// goes through a confirmation dialog.
			if (motionDetection.isEnabled()) {
				motionDetection.stop();
				stopVideoRecording();
				Toast.makeText(this, R.string.motion_detection_off,
						Toast.LENGTH_LONG).show();
				if (cameraController.isOpen() && startCameraOnConnect) {
					if (mjpegClients.size() == 0) {
						releaseCamera();
						findViewById(R.id.touch_overlay).setVisibility(
								FrameLayout.VISIBLE);
					}
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.motion_detection)
						.setMessage(R.string.motion_detection_warning)
						.setNegativeButton(android.R.string.cancel, null)
						.setPositiveButton(R.string.motion_detection,
								new MotionDetectionDialogListener(this, item))
						.create().show();
			}
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ans = false;
		// Back asks for confirmation instead of leaving, and returns true to consume the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
					.setTitle(R.string.msg_rec)
					.setMessage(R.string.exit)
					.setPositiveButton(android.R.string.yes,
							new ExitDialogListener(this))
					.setNegativeButton(android.R.string.no, null).show();
			ans = true;
		} else {
			ans = super.onKeyDown(keyCode, event);
		}

		return ans;
	}

	@Override
	@TargetApi(9)
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean ans = false;
		// A missing menu item or a null cameraController throws NullPointerException, and the call
		// then falls back to the default handling.
		try {
			MenuItem menuItem = menu.findItem(R.id.rotate_camera);
			menuItem.setEnabled(android.os.Build.VERSION.SDK_INT >= 9 && Camera.getNumberOfCameras() > 1);

			menuItem = menu.findItem(R.id.use_light);
			menuItem.setIcon(cameraController.isLightOn() ? R.drawable.ic_menu_flash_on
					: R.drawable.ic_menu_flash_off);

			ans = true;
		} catch (NullPointerException e) {
			ans = super.onPrepareOptionsMenu(menu);
		}

		return ans;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Releases and reopens the camera, which happens only when the surface is already ready.
		restartCapture();
	}
}
