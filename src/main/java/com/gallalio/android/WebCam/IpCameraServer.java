/*
 * Runs an HTTP server on a configurable port. It serves a web page, MJPEG video, FLV video, Ogg
 * Opus audio, snapshots and recorded files, and it also feeds an RTSP server and an RTMP publisher
 * from the same camera frames. AcceptThread hands each accepted socket to handleConnection, which
 * checks credentials and routes by path. Each request is either answered and closed, or its socket
 * is parked in one of the client lists. The frame entry points (onJpegFrame, onRawFrame,
 * onHevcFrame, pushFrame) encode only for outputs that currently have consumers, write to the
 * parked sockets and drop any that fail. startStreaming opens the port and stopServer tears
 * everything down. Client changes reach a weakly held ServerCallback through ServerHandler
 * messages.
 */
package com.gallalio.android.WebCam;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.documentfile.provider.DocumentFile;

import app.encoder.HevcEncoder;
import app.encoder.HwH264Encoder;
import app.encoder.VideoEncoder;
import app.media.common.net.HttpRequest;
import app.media.common.net.UpnpClient;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.apache.commons.codec.binary.Base32;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;

import com.gallalio.android.LibJpeg.Decoder;
import com.gallalio.android.OggOpus.Codec;
import com.gallalio.android.OpenH264.Encoder;
import com.gallalio.android.RTMPPublisher.FlvPublisher;
import com.gallalio.android.RTMPPublisher.IErrorCallback;
import com.gallalio.android.RTMPPublisher.ISendCallback;
import com.gallalio.android.RTMPPublisher.RTMPPublisher;
import com.gallalio.android.RTSPStreaming.IStatusCallback;
import com.gallalio.android.RTSPStreaming.RTSPStreaming;
import com.gallalio.android.WebCam.Activities.SettingsActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class IpCameraServer
implements HwH264Encoder.OutputListener, HevcEncoder.HevcEncoderListener, ISendCallback, IStatusCallback
{
    /**
     * SimpleDateFormat is not thread-safe, and it is used only inside the synchronized
     * getHttpDate. Locale.US keeps day and month names in English, as HTTP Date headers expect.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

    private final Context context;
    /**
     * A single worker runs mDNS teardown and registration, so a close submitted earlier always
     * finishes before a later JmDNS.create starts.
     */
    private final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    /**
     * Delivers the what-0 (clients changed) and what-5 (toggle motion) messages posted from
     * request threads and encoder callbacks. It holds this server only weakly.
     */
    private final ServerHandler uiHandler = new ServerHandler(this);
    private final Encoder openH264Encoder = new Encoder();
    private final HevcEncoder hevcEncoder = new HevcEncoder();
    private final HwH264Encoder avcEncoder = new HwH264Encoder();
    private final RTMPPublisher rtmpPublisher = new RTMPPublisher();
    private final FlvPublisher flvPublisher = new FlvPublisher();
    private final RTSPStreaming rtspStreaming = new RTSPStreaming();
    /**
     * Sockets of pending /snapshot.jpg requests. Each one is answered with the next JPEG and then
     * closed. Access is guarded by synchronizing on the list itself.
     */
    private final ArrayList<Socket> snapshotSockets = new ArrayList<>();
    private final Codec opusCodec = new Codec();
    private final com.gallalio.android.Adts.Encoder adtsEncoder = new com.gallalio.android.Adts.Encoder();
    
    /**
     * Set in startStreaming from the hw_encoder preference. In onRawFrame and configureAvcEncoder
     * it selects HwH264Encoder over the OpenH264 Encoder.
     */
    private boolean useHardwareEncoder = false;
    private HwH264Encoder.AvcProfile avcProfile = HwH264Encoder.AvcProfile.Baseline;
    private boolean running = false;
    /**
     * The audio fields stay 0 until setAudioFormat, and a 0 in either one disables pushFrame and
     * the /audio.opus route. encodeWidth and encodeHeight record the size the running video
     * encoder was configured for, so a frame of another size triggers a restart of the encoder.
     */
    private int audioSampleRate = 0, audioChannels = 0, frameWidth = 0, frameHeight = 0, encodeWidth = 640, encodeHeight = 480;
	
    private String serverUrl = "", pageTitle = "";
    private JmDNS jmDns;
    private String indexPage;
    /**
     * jpegBuffer holds the latest JPEG, of jpegLength bytes. jpegBusy stays true while
     * sendFrameTask is writing that buffer, so onJpegFrame drops new frames instead of overwriting
     * data that is being sent.
     */
    private int jpegLength = 0;
    private ByteBuffer jpegBuffer;
    private volatile boolean jpegBusy;

    private PortMappingTask upnpTask;
    private WeakReference<ServerCallback> callbackRef;
    /**
     * rtspReady is set by onPerpared and cleared by resetViewTask 10 s later, or at once when
     * onSessionCount reports 0. Together with sessionCount it decides hasRtspViewers.
     */
    private volatile boolean rtspReady = false;
    /**
     * globalIpMatched is true only after PortMappingTask has found the router's external IP equal
     * to the address reported by a public lookup. rtspHevc makes RTSP carry HEVC instead of H.264.
     */
    private boolean globalIpMatched = false, rtspHevc = false;
    private volatile int sessionCount = 0;

    private WifiManager.MulticastLock multicastLock;
    private AcceptThread serverThread;
	private MediaPlayer mediaPlayer;

    /**
     * Default Basic-auth credentials, which startStreaming replaces from preferences. When either
     * one is empty, handleConnection skips the Authorization check entirely.
     */
    private String user = "admin", password = "admin";

    /**
     * Parked streaming clients, one list per output type. Each list is its own lock. The writers
     * (sendFrameTask, onSend, pushFrame) remove failed entries while holding that lock.
     */
    private final ArrayList<ClientConnection> mjpegClients = new ArrayList<>(),
                    flvClients = new ArrayList<>(),
                    opusClients = new ArrayList<>();
    /**
     * RTSP sessions keyed by the id from onConnection. Their ClientConnection has a null socket
     * and serves only for labels in status views.
     */
    private final SparseArray<ClientConnection> rtspSessions = new SparseArray<>();
    
    /**
     * dispatchExecutor runs sendFrameTask off the camera thread. clientExecutor writes one Opus
     * frame to up to four clients in parallel.
     */
    private final ExecutorService dispatchExecutor = Executors.newSingleThreadExecutor();
    private final ExecutorService clientExecutor = Executors.newFixedThreadPool(4);
    /**
     * Scratch lists that are reused on each send. Sockets whose write failed are collected here
     * and removed after the loop, so the client list is never changed while it is being iterated.
     */
    private final ArrayList<ClientConnection> flvFailed = new ArrayList<>(), mjpegFailed = new ArrayList<>(), opusFailed = new ArrayList<>();
    private final ArrayList<Future<?>> sendFutures = new ArrayList<>();

    /**
     * Implemented by the owning UI and held through a WeakReference, so every call site first
     * checks that the referent still exists. The request* methods return the text that is sent
     * back to the browser.
     */
    public interface ServerCallback
    {
        void onServerUrlChanged(String url, boolean globalIp);
        void showMessage(String s);
        void setPublishing(boolean publishing);
        void onNetworkChanged();
        void onClientsChanged();
        void onUpnpFailed();
        void onServerStopped();
        String requestSnapshot();
        Map.Entry<Integer, String[]> getResolutionOptions();
        String requestSize(int sizeIndex);
        String requestCameraSwitch();
        int getMotionStatus();        
        void toggleMotion();
        String requestLightToggle();
    }
	
	/**
	 * Stops the outgoing RTMP publish and restores the bitrate of whichever H.264 encoder is
	 * active. The hardware encoder is checked first, so only one of the two is touched.
	 */
	public synchronized void stopStreaming()
	{
		rtmpPublisher.stop();		
        if (avcEncoder.isRunning())
            avcEncoder.resetBitrate();
        else if (openH264Encoder.isInitialized())
            openH264Encoder.restoreBitrate();
	}
	
    /**
     * Only creates a reference-counted multicast lock, and only when the Wi-Fi service is
     * available. startStreaming acquires the lock and stopServer releases it, so multicast mDNS
     * traffic is received while the server runs. Nothing else is started here.
     */
    public IpCameraServer(Context context)
    {
        this.context = context;
        WifiManager wm = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
        {
            multicastLock = wm.createMulticastLock("ipcamera_server_multicastLock");
            multicastLock.setReferenceCounted(true);
        }
    }

    private AssetManager assetManager() { return context.getAssets(); }

    /**
     * Used in Server headers and in the Basic realm. It gives the device model followed by the API
     * level, for example the model name plus " level 30".
     */
    private static String getServerName() { return Build.MODEL + " level " + Build.VERSION.SDK_INT; }

    /**
     * Synchronized because the shared SimpleDateFormat keeps mutable state, and request threads
     * call this concurrently.
     */
    private static synchronized String getHttpDate()
    {
        return dateFormat.format(new Date(System.currentTimeMillis()));
    }

    private static class PortMappingTask extends AsyncTask<Void, Void, Object>
    {
        private int port, externalPort;
        private UpnpClient upnp;
        private String localIp;
        private WeakReference<IpCameraServer> serverRef;

        /**
         * Returns the router-reported external port after a successful run, and otherwise the
         * local port it was built with. updateNetworkServices and stopServer pass this value to
         * PortUnmapTask.
         */
        int getPortNumber() { return port; }

        PortMappingTask(IpCameraServer server, String localIp, int port, int externalPort)
        {
            super();
            serverRef = new WeakReference<>(server);
            this.localIp = localIp;
            this.port = port;            
            this.externalPort = externalPort;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // The client is created on the calling thread before doInBackground. doInBackground
            // does nothing when the client is null.
            upnp = new UpnpClient();
        }

        @Override
        protected Object doInBackground(Void[] p)
        {
            if (upnp != null)
            {
                try
                {
                    // Walks the external port upwards in steps of 10 until a mapping is obtained
                    while (true)
                    {
                        // A rejected addMapping ends the search at once, which returns null and
                        // leads to onUpnpFailed. Only an accepted add goes on to ask which
                        // external port was really mapped.
                        boolean okAdd = upnp.addMapping("", port, localIp, externalPort, "IP Camera for Android");
                        if (!okAdd)
                            break;
                        // The next candidate is computed up front. Starting from 8081 the attempts
                        // are 8081, 8091, 8101 and so on, and the loop stops once the next
                        // candidate would exceed 65500.
                        int nextPort = externalPort + 10;
                        int mapped = upnp.getMappedPort(localIp, externalPort);
                        if (mapped > 0)
                        {
                            // The mapped port replaces the local port field. It appears in the
                            // returned URL and is the port later removed by PortUnmapTask.
                            port = mapped;
                            final String externalIp = upnp.getExternalIp();
                            // Cross-checks the router's external address against the one a public
                            // lookup returns, within a 5 s connect timeout. globalIpMatched
                            // becomes true only when the two are equal ignoring case. Any failure
                            // here is swallowed and leaves the flag as it was, and the URL is
                            // still returned.
                            URL myexternalip = new URL("https://myexternalip.com/raw");
                            HttpURLConnection connection = (HttpURLConnection)myexternalip.openConnection();
                            BufferedInputStream in = null;
                            try
                            {
                                connection.setConnectTimeout(5000);

                                int responseCode = connection.getResponseCode();

                                if (responseCode == HttpURLConnection.HTTP_OK)
                                {
                                    in = new BufferedInputStream(connection.getInputStream());
                                    String body = IOUtils.toString(in, Charset.defaultCharset()).trim();
                                    Log.i("Global IP", body);
                                    IpCameraServer server = serverRef.get();
                                    if (server != null)
                                        server.globalIpMatched = externalIp.equalsIgnoreCase(body);
                                }
                            }
                            catch (Exception e) { }
                            finally
                            {
                                connection.disconnect();
                                if (in != null) try { in.close(); } catch (Exception e) {}
                            }
                            return "http://" + externalIp + ":" + port + "/";
                        }
                        if (nextPort > 65500)
                            break;
                        externalPort = nextPort;
                    }
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object res)
        {
            super.onPostExecute(res);
            IpCameraServer server = serverRef.get();
            if (server == null) return;
            if (server.callbackRef != null && server.callbackRef.get() != null)
            {
                if (res != null)
                {
                	server.serverUrl = (String)res;
                    server.callbackRef.get().onServerUrlChanged((String)res, server.globalIpMatched);
                }
                else
                {
                    server.callbackRef.get().onUpnpFailed();
                }
            }
        }
    }

    /**
     * Removes the UPnP mapping for one port off the UI thread. A port of 0 or below is ignored,
     * and errors are only logged.
     */
    private static class PortUnmapTask extends AsyncTask<Void, Void, Object>
    {
        private int port;
        private UpnpClient upnp;

        PortUnmapTask(int port)
        {
            super();
            this.port = port;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            upnp = new UpnpClient();
        }

        @Override
        protected Object doInBackground(Void[] p)
        {
			if (upnp != null && port > 0)
			{
				try
				{
					upnp.removeMapping("", port);
				}
				catch (final Exception e)
				{
					e.printStackTrace();
				}
			}
			return null;
        }
    }

    /**
     * Accept loop for the HTTP port. Each accepted socket is handled on this thread's own
     * four-thread pool, so at most four handleConnection calls run at once. Streaming routes
     * return soon after parking their socket, which frees their pool thread.
     */
    private class AcceptThread extends Thread
    {
        private final ServerSocket serverSocket;
        private final ExecutorService pool = Executors.newFixedThreadPool(4);

        AcceptThread(ServerSocket serverSocket)
        {
            this.serverSocket = serverSocket;
        }

        /**
         * Closing the socket makes the blocked accept throw, and that ends run. stopServer calls
         * this before join so that the join can return.
         */
        public void closeServer()
        {
            try { serverSocket.close(); } catch (Exception e) {}
        }

        public void run()
        {
            setName("AcceptThread");
            // The loop ends either when the socket is closed or on any accept exception, including
            // the one raised by closeServer.
            while (serverSocket != null && !serverSocket.isClosed())
            {
                try
                {
                    final Socket accepted = serverSocket.accept();
                    pool.submit(new Runnable() {
                            @Override
                            public void run() { handleConnection(accepted); }
                        });
                }
                catch (Exception e)
                {
                    break;
                }
            }
        }
    }

    /**
     * One client socket with its User-Agent. headerSent records whether the stream prologue (the
     * Ogg header for Opus, the metadata and SPS/PPS for FLV) has been written to it yet. RTSP
     * entries carry no socket and use displayName as their label.
     */
    private static final class ClientConnection
    {
        final Socket socket;
        final String displayName;
        final String userAgent;
        boolean headerSent;

        ClientConnection(Socket socket, String userAgent)
        {
            this.socket = socket;
            this.displayName = null;
            this.userAgent = userAgent;
            this.headerSent = false;
        }

        ClientConnection(Socket socket, String userAgent, String displayName)
        {
            this.socket = socket;
            this.displayName = displayName;
            this.userAgent = userAgent;
            this.headerSent = false;
        }

        String getClientLabel()
        {
            // Without a display name the label is the peer address and port, for example an IP
            // followed by :51234.
            return (displayName == null) ? (socket.getInetAddress().getHostAddress() + ":" + socket.getPort()) : displayName;
        }
    }

    /**
     * Parses one HTTP request and answers it. The order matters: the cross-domain policy request
     * is answered before authentication, Basic credentials are checked next, PUT uploads come
     * after that, and GET routes last. Streaming routes (/video, /live.flv, /audio.opus,
     * /snapshot.jpg) return with the socket open. Every other route falls through to the final
     * flush and close, and an IOException closes the socket.
     */
    private void handleConnection(Socket connection)
    {
        String path, auth;
        try
        {
            // Small stream chunks go out without Nagle delay. A client that sends nothing for 10 s
            // makes the read fail, which reaches the IOException branch that closes the socket.
            connection.setTcpNoDelay(true);
            connection.setSoTimeout(10000);
            connection.setKeepAlive(true);
            OutputStream output = connection.getOutputStream();
            InputStream input = connection.getInputStream();

            final HttpRequest request = new HttpRequest(input);
            request.parse();

            // Answered with raw XML and no HTTP status line, before any credential check, and the
            // socket is closed right after.
            if (request.policyRequest)
            {
                output.write(("<?xml version=\"1.0\" ?>\n" +
                              "<cross-domain-policy>\n" +
                              "    <site-control permitted-cross-domain-policies=\"master-only\" />\n" +
                              "    <allow-access-from domain=\"*\" to-ports=\"*\" />\n" +
                              "    <allow-http-request-headers-from domain=\"*\" headers=\"*\" />\n" +
                              "</cross-domain-policy>").getBytes());
                output.flush();
                connection.close();
                return;
            }

            // The check runs only when user and password are both non-empty. The expected header
            // is "Basic " plus Base64 of user:password; for admin:admin that is Basic
            // YWRtaW46YWRtaW4=.
            if (user.length() > 0 && password.length() > 0)
            {
                auth = request.getHeader("Authorization");
                final String token = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
                if (auth == null || !auth.equalsIgnoreCase(token))
                {
                    output.write(("HTTP/1.0 401 Authorization Required\r\n" +
                                  "Server: IP Camera Server from " + getServerName() + "\r\n" +
                                  "WWW-Authenticate: Basic realm=\"IP Camera Server from " + getServerName() + "\"\r\n" +
                                  "\r\n").getBytes());
                    connection.close();
                    return;
                }
            }

            path = request.path;

            // Only PUT /put_voice with Content-Type audio/m4a and a Content-Length header is
            // accepted. Any other PUT is closed without a response.
            if (request.method.equalsIgnoreCase("PUT"))
            {
                String lenInfo = request.getHeader("Content-Length");
                String contentType = request.getHeader("Content-Type");
                if (lenInfo == null || contentType == null || !contentType.equalsIgnoreCase("audio/m4a") || !path.equalsIgnoreCase("/put_voice"))
                {
                    connection.close();
                    return;
                }
                try
                {
                    int len = Integer.parseInt(lenInfo);
                    // A body of 512 bytes or less is closed without a reply. A larger body is
                    // stored in the cache directory under a timestamp name such as
                    // 2000-01-01.12.00.00.m4a, acknowledged with OK and then played. A parse or
                    // I/O failure leads to the close below.
                    if (len > 512)
                    {
                        final String filePath = new SimpleDateFormat("yyyy-MM-dd.HH.mm.ss", Locale.US).format(new Date()) + ".m4a";
						final File cacheFile = new File(context.getCacheDir().getPath() + "/" + filePath);			
						final FileOutputStream fos = new FileOutputStream(cacheFile);
						byte[] recBuf = new byte[4096];
						// Reads until Content-Length bytes have arrived or the stream ends. A last
						// chunk that overshoots still brings len to 0 or below, which ends the
						// loop.
						while (true)
						{
							int rc = request.read(recBuf);
							if (rc > 0)
							{
								fos.write(recBuf, 0, rc);
								len -= rc;
								if (len <= 0)
									break;
							}
							else
								break;
						}
						fos.close();
						output.write(buildHttpHeader("text/plain", "OK".getBytes().length).getBytes());
						output.write("OK".getBytes());
						output.flush();
						connection.close();
						// A clip that is still playing is released first, so only one uploaded
						// clip plays at a time. The completion listener releases the player and
						// deletes its cache file.
						if (mediaPlayer != null)
						{
							mediaPlayer.release();
							mediaPlayer = null;
						}
						mediaPlayer = MediaPlayer.create(context, Uri.fromFile(cacheFile));
						
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
							{
								@Override
								public void onCompletion(MediaPlayer mp)
								{
									mp.release();
									mediaPlayer = null;
									cacheFile.delete();
								}
							});
						
						mediaPlayer.start();
                    }
                    else
                        connection.close();
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                connection.close();
                return;
            }

            // Apart from the PUT upload, only GET requests with a non-empty path get any answer.
            if (!request.method.equalsIgnoreCase("GET") || path == null || path.length() == 0)
            {
                connection.close();
                return;
            }

            // Routes are matched in lower case, but file names further down are taken from the
            // original path, so their case is kept.
            String route = path.toLowerCase();
			// The root path is negotiated. An Accept of exactly application/ogg gets the Opus
			// stream. A browser, recognized by text/html in Accept or a User-Agent starting with
			// mozilla/, gets the index page. Any other client, such as a player, gets MJPEG as if
			// it had asked for /video.
			if (route.equals("/"))
			{
				String accept = request.getHeader("Accept"), agent;
				agent = request.getHeader("User-Agent");
				if ("application/ogg".equals(accept))
					route = "/audio.opus";
				else if (accept != null && accept.contains("text/html"))
					;
				else if (agent != null && agent.toLowerCase().startsWith("mozilla/"))
					;
				else
				    route = "/video";
			}
			
            if (route.equals("/") || route.equals("/index") || route.equals("/main.html"))
            {
                // The index page is built once from www/main.html and cached in indexPage.
                // pageTitle and the localized labels are substituted on that first request, and
                // later requests reuse the result unchanged.
                if (TextUtils.isEmpty(indexPage))
                {
                    try
                    {
                        indexPage = IOUtils.toString(context.getAssets().open("www/main.html"), "UTF-8");
                        indexPage = indexPage.replace("%%TITLE%%", pageTitle);
						indexPage = indexPage.replace("%%SNAPSHOT%%", getStringRes(R.string.linktext));
						indexPage = indexPage.replace("%%SNAPSHOTLIST%%", getStringRes(R.string.historytext));
						indexPage = indexPage.replace("%%SVRINFO%%", getStringRes(R.string.srvtext));
						indexPage = indexPage.replace("%%SIZE%%", getStringRes(R.string.sizetext));
						indexPage = indexPage.replace("%%ROTATE%%", getStringRes(R.string.rotatetext));
						indexPage = indexPage.replace("%%MOTIONDETECTION%%", getStringRes(R.string.motiontext));
						indexPage = indexPage.replace("%%MOTIONDETECTIONON%%", getStringRes(R.string.motion_on));
						indexPage = indexPage.replace("%%MOTIONDETECTIONOFF%%", getStringRes(R.string.motion_off));
						// The motion prompt embeds the motion_timeout preference, which is 15 when
						// unset.
						indexPage = indexPage.replace("%%MOTIONDETECTIONPROMPT%%", getStringFormatted(R.string.motion_recording, PreferenceManager.getDefaultSharedPreferences(context).getInt("motion_timeout", 15)));
						indexPage = indexPage.replace("%%LIGHT%%", getStringRes(R.string.lighttext));
						indexPage = indexPage.replace("%%SWITCH%%", getStringRes(R.string.switchtext));
						indexPage = indexPage.replace("%%CP%%", getStringFormatted(R.string.cp, Calendar.getInstance().get(Calendar.YEAR)));
						indexPage = indexPage.replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.gallalio.android.WebCam");
						indexPage = indexPage.replace("%%APP%%", getStringRes(R.string.app_name));
                        }
                    catch (final IOException e) { }
                }
                // The header length is the UTF-8 byte count of the page rather than its character
                // count, so non-ASCII labels still give a correct Content-Length.
                output.write(buildHttpHeader("text/html", indexPage.getBytes().length).getBytes());
                output.write(indexPage.getBytes());
            }
            else if (route.equals("/video"))
            {
                // A multipart/x-mixed-replace response with no length. sendFrameTask later appends
                // one JPEG part per frame for as long as the socket accepts writes.
                output.write(("HTTP/1.0 200 OK\r\n" +
                              "Server: IP Camera Server from " + getServerName() + "\r\n" +
                              "Connection: close\r\n" +
                              "Max-Age: 0\r\n" +
                              "Expires: 0\r\n" +
                              "Cache-Control: no-cache, private\r\n" +
                              "Date: " + getHttpDate() + "\r\n" +
                              "Pragma: no-cache\r\n" +
                              "Content-Type: multipart/x-mixed-replace; boundary=--BoundaryString\r\n" +
                              "\r\n").getBytes());

                // The socket is added and the message posted under the list lock, so sendFrameTask
                // never iterates while the list changes. The what-0 message refreshes the UI and
                // forces key frames.
                synchronized (mjpegClients)
                {
                    mjpegClients.add(new ClientConnection(connection, request.getHeader("User-Agent")));
                    Message msg = new Message();
                    msg.what = 0;
                    uiHandler.sendMessage(msg);
                }
                // Streaming clients keep their socket open
                return;
            }
            else if (route.equals("/live.flv"))
            {
                output.write(("HTTP/1.1 200 OK\r\n" +
                              "Server: IP Camera Server from " + getServerName() + "\r\n" +
                              "Connection: Keep-Alive\r\n" +
                              "Date: " + getHttpDate() + "\r\n" +
                              "Content-Type: video/x-flv\r\n" +
                              "\r\n").getBytes());
                // The FLV file header is sent at once, with the audio flag set only when sample
                // rate times channels is non-zero. onSend writes metadata and codec config before
                // the first key frame this client receives.
                byte[] header = FlvPublisher.createHeader(true, audioSampleRate * audioChannels > 0);
                output.write(header);
                output.flush();

                synchronized (flvClients)
                {
                    flvClients.add(new ClientConnection(connection, request.getHeader("User-Agent")));
                    Message msg = new Message();
                    msg.what = 0;
                    uiHandler.sendMessage(msg);
                }
                return;
            }
            else if (route.equals("/audio.opus"))
            {
                // The Opus stream exists only after setAudioFormat has given a non-zero rate and
                // channel count. Otherwise the request gets the 404 page.
                if (audioSampleRate != 0 && audioChannels != 0)
                {
	                output.write(("HTTP/1.0 200 OK\r\n" +
								  "Server: IP Camera Server from " + getServerName() + "\r\n" +
								  "Connection: close\r\n" +
								  "Access-Control-Allow-Origin:*\r\n" +
								  "Expires: -1\r\n" +
								  "Cache-Control: no-store, no-cache, must-revalidate, pre-check=0, post-check=0, max-age=0\r\n" +
								  "Pragma: no-cache\r\n" +
								  "Content-Type:application/ogg\r\n\r\n").getBytes());
	
	                synchronized (opusClients)
	                {
	                    opusClients.add(new ClientConnection(connection, request.getHeader("User-Agent")));
	                    Message msg = new Message();
	                    msg.what = 0;
	                    uiHandler.sendMessage(msg);
	                }
	                return;
	            }
	            else
	                output.write(buildNotFoundResponse().getBytes());
            }
            else if (route.equals("/snapshot.jpg"))
            {
                // Answered by the next JPEG frame
                synchronized (snapshotSockets)
                {
                    snapshotSockets.add(connection);
                }
                // The what-0 message refreshes the UI and forces key frames. Because
                // snapshotSockets is now non-empty, onJpegFrame encodes the next frame, and
                // sendFrameTask answers and closes this socket.
                uiHandler.sendEmptyMessage(0);
                return;
            }
            else if (route.equals("/serverinfo"))
            {
                final String svrInfo = buildServerInfo();
                output.write(buildHttpHeader("text/plain", svrInfo.getBytes().length).getBytes());
                output.write(svrInfo.getBytes());
            }
            else if (route.equals("/getsnapshot"))
            {
                // With no callback attached nothing is written, and the socket is simply closed at
                // the end.
                if (callbackRef != null && callbackRef.get() != null)
                {
                    String result = getStringRes(R.string.linktext) + " " + callbackRef.get().requestSnapshot();
                    output.write(buildHttpHeader("text/plain", result.getBytes().length).getBytes());
                    output.write(result.getBytes());
                }
            }
			else if (route.equals("/get_motion_status"))
			{
				String result = "";
				if (callbackRef != null && callbackRef.get() != null)
					result = Integer.toString(callbackRef.get().getMotionStatus());
                output.write(buildHttpHeader("text/plain", result.getBytes().length).getBytes());
                output.write(result.getBytes());
			}
			else if (route.equals("/toggle_motion"))
			{
                // The toggle is handed to ServerHandler as what 5. The empty 200 response goes out
                // without waiting for the toggle to run.
                Message msg = new Message();
                msg.what = 5;
                uiHandler.sendMessage(msg);
                output.write(buildHttpHeader("text/plain", "".getBytes().length).getBytes());
                output.write("".getBytes());
			}
            else if (route.equals("/light"))
            {
            	String result = "";
                // Light, camera-switch and size changes are refused with the multiviewtips text
                // when more than one MJPEG or FLV viewer is connected.
                if (mjpegClients.size() + flvClients.size() > 1)
                	result = getStringRes(R.string.multiviewtips);
                else 
				{
					if (callbackRef != null && callbackRef.get() != null)
					    result = callbackRef.get().requestLightToggle();
                }
                
                output.write(buildHttpHeader("text/plain", result.getBytes().length).getBytes());
                output.write(result.getBytes());
            }
            else if (route.equals("/camswitch"))
            {
            	String result = "";
                if (mjpegClients.size() + flvClients.size() > 1)
                	result = getStringRes(R.string.multiviewtips);
                else
                {
                	if (callbackRef != null && callbackRef.get() != null)
					   result = callbackRef.get().requestCameraSwitch();
                }
                
				output.write(buildHttpHeader("text/plain", result.getBytes().length).getBytes());
                output.write(result.getBytes());
            }
            else if (route.startsWith("/size"))
            {
            	// /size alone returns the option list, and /sizeN applies option N, so /size2
            	// passes index 2. The exact match uses the original path, so /SIZE takes the apply
            	// branch, where an empty substring fails to parse and yields apply_failed.
            	if (path.equals("/size"))
				{
					String sizeOptions = buildSizeOptions();
					output.write(buildHttpHeader("text/plain", sizeOptions.getBytes().length).getBytes());
					output.write(sizeOptions.getBytes());
				}
				else
				{
					String result = "";
					if (mjpegClients.size() + flvClients.size() > 1)
                    	result = getStringRes(R.string.multiviewtips);
                    else
                    {
                    	try
						{
						    int sizeIndex = Integer.parseInt(path.substring(5));
						    if (callbackRef != null && callbackRef.get() != null)
								result = callbackRef.get().requestSize(sizeIndex);
					    }
					    catch (Exception e)
					    {
						   result = getStringRes(R.string.apply_failed);
					    }
                    }
                    
                    output.write(buildHttpHeader("text/plain", result.getBytes().length).getBytes());
                    output.write(result.getBytes());
				}
            }
			else if (route.equals("/getarchives"))
			{
				String archives = buildArchivesHtml();
				output.write(buildHttpHeader("text/plain", archives.getBytes().length).getBytes());
				output.write(archives.getBytes());
			}
			else if (route.startsWith("/get/ipc_"))
			{
			    // Only the last path segment is used, URL-decoded. For example, /get/IPC_a.jpg
			    // becomes /IPC_a.jpg and is looked up in the storage root. Exceptions are
			    // swallowed, and the socket is then closed below.
			    try
				{
					writeMediaFile(Uri.decode(path.substring(path.lastIndexOf("/"))), output, "image/jpeg", request);
			    }
			    catch (Exception e)
				{
					
				}
			}
            else if (route.startsWith("/get/ips_"))
            {				
				try
                {                    
					writeMediaFile(Uri.decode(path.substring(path.lastIndexOf("/"))), output, "video/mp4", request);			
                }
                catch (Exception e)
                {
                    
                }
            }
			else if (route.startsWith("/get/md/ips_"))
            {				
				try
                {
					// Motion recordings sit in an MD subfolder, so the decoded name is prefixed
					// with /MD, as in /MD/IPS_a.mp4.
					writeMediaFile("/MD" + Uri.decode(path.substring(path.lastIndexOf("/"))), output, "video/mp4", request);		
                }
                catch (Exception e)
                {
                    
                }
            }
			else if (route.startsWith("/media/"))
            {
				// Wraps a recording in the video template page. The player URL is the same path
				// with /media/ replaced by /get/; for example /media/md/IPS_a.mp4 becomes
				// /get/md/IPS_a.mp4, which then reaches the motion branch above. Values are
				// HTML-encoded before they are substituted.
				try
                {
                    InputStream assetIn = assetManager().open("www/VideoTemplete.html");
					String fileName = path.substring(path.lastIndexOf("/") + 1);
					String videoUrl = path.replace("/media/", "/get/");
                    String templete = IOUtils.toString(assetIn, "UTF-8");
                    assetIn.close();
		            templete = templete.replace("%%TITLE%%", TextUtils.htmlEncode(Uri.decode(fileName)));
		            templete = templete.replace("%%VIDEOURL%%", TextUtils.htmlEncode(videoUrl));
		            templete = templete.replace("%%VIDEOURLENC%%", TextUtils.htmlEncode(videoUrl));
		            templete = templete.replace("%%SNAPSHOTLIST%%", getStringRes(R.string.historytext));
		            templete = templete.replace("%%CP%%", getStringFormatted(R.string.cp, Calendar.getInstance().get(Calendar.YEAR)));
		            templete = templete.replace("%%APPURL%%", "https://play.google.com/store/apps/details?id=com.gallalio.android.WebCam");
		            templete = templete.replace("%%APP%%", getStringRes(R.string.app_name));
		            output.write(buildHttpHeader("text/html", templete.getBytes().length).getBytes());
		            output.write(templete.getBytes());
					output.flush();
					connection.close();
                }
                catch (Exception e)
                {
                    
                }
            }
            else
            {
                // Any other path is looked up among the bundled www assets. For /js/app.js the
                // directory is www/js and the name app.js. Only an exact name match with a known
                // MIME type is served; everything else gets the 404 page.
                boolean dataSend = false;
                try
                {
                    final int lastSlashPosition = path.lastIndexOf("/");
                    final String basePath = "www" + path.substring(0, lastSlashPosition);
                    final String fileName = path.substring(lastSlashPosition + 1);
                    final String[] files = assetManager().list(basePath);

                    if (files != null)
                    {
                        for (String file : files)
                        {
                            if (file.equals(fileName))
                            {
                                final String mime = getMimeType(file);
                                if (mime != null)
                                {
                                    final InputStream in = assetManager().open(basePath + "/" + file);
                                    dataSend = true;
                                    // Content-Length is taken from available() on the freshly
                                    // opened asset stream.
                                    output.write(buildHttpHeader(mime, in.available()).getBytes());
                                    int n;
                                    final byte[] buf = new byte[4096];
                                    while ((n = in.read(buf)) != -1)
                                    {
                                        output.write(buf, 0, n);
                                        output.flush();
                                    }
                                    in.close();
                                    break;
                                }
                            }
                        }
                    }
                    if (!dataSend)
                    {
                        output.write(buildNotFoundResponse().getBytes());
                    }
                }
                catch (Exception e)
                {
                    
                }
            }

            output.flush();
            connection.close();
        }
        catch (IOException e)
        {
            try { connection.close(); } catch (IOException e2) { }
        }
    }
    
    // Host name for mDNS, derived from the device's Android ID
    public static String getMdnsHostname(Context context)
	{
		// The Android ID is read as hex and padded to even length with a trailing 0. It is decoded
		// to bytes, Base32-encoded, lower-cased and stripped of = padding. The result is reversed
		// and .local is appended. If decoding fails, the raw ID is reversed instead.
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try
		{
			if (id.length() % 2 > 0)
				id = id + "0";
			byte[] idHex = Hex.decodeHex(id.toCharArray());
			Base32 codec = new Base32();
			byte[] encoded = codec.encode(idHex);
			id = new String(encoded, "UTF-8").trim().toLowerCase().replace("=", "");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return (new StringBuilder(id).reverse().toString()) + ".local";
	}

    /**
     * Sends a stream as a full 200 response, or as a 206 response for the first range of a Range
     * header. The total size is whatever available() reports at the start. A range that fails to
     * parse, or whose bounds are inverted or negative, ends the call without writing anything.
     */
    private void writeFileResponse(final BufferedInputStream in, final OutputStream output, final String mime, final HttpRequest request) throws IOException
    {
        final String header = request.getHeader("Range");
        final int fileSize = in.available();
        int startFrom = -1, endAt = -1;

        // A Range value of six characters or fewer cannot hold more than the bytes= prefix, so it
        // is treated as if no Range header had been sent.
        if (header == null || header.length() <= 6)
        {
            output.write(("HTTP/1.0 200 OK\r\n" +
                          "Server: IP Camera Server from " + getServerName() + "\r\n" +
                          "Connection: close\r\n" +
                          "Max-Age: 0\r\n" +
                          "Expires: 0\r\n" +
                          "Date: " + getHttpDate() + "\r\n" +
                          "Cache-Control: no-cache, private\r\n" +
                          "Pragma: no-cache\r\n" +
                          "Accept-Ranges: bytes\r\n" +
                          "Content-Type: " + mime + "\r\n" +
                          "Content-Length: " + fileSize + "\r\n" +
                          "\r\n").getBytes());

            int n;
            byte[] buff = new byte[4096];
            while ((n = in.read(buff)) != -1)
            {
                output.write(buff, 0, n);
                output.flush();
            }
            return;
        }

        // Only the first comma-separated range is used, after the six-character bytes= prefix is
        // dropped.
        final String range = header.split(",")[0].substring(6);
        final String[] sep = range.split("-");
        try
        {
            // For 100-199 both bounds are parsed. For 100- the split drops the trailing empty part
            // and leaves one element, so only startFrom is set to 100.
            if (sep.length == 2)
            {
                if (sep[0].length() > 0)
                    startFrom = Integer.parseInt(sep[0]);
                if (sep[1].length() > 0)
                    endAt = Integer.parseInt(sep[1]);
            }
            else
            {
                if (sep[0].length() > 0)
                {
                    if (range.startsWith("-"))
                        endAt = Integer.parseInt(sep[0]);
                    else
                        startFrom = Integer.parseInt(sep[0]);
                }
            }
            // When only the start is given, endAt becomes the last byte index; for bytes=100- on a
            // 1000-byte stream that is 100 through 999. When only the end is given, startFrom is
            // fileSize minus that value.
            if (startFrom == -1 && endAt != -1) startFrom = fileSize - endAt;
            else if (endAt == -1 && startFrom != -1) endAt = fileSize - 1;
        }
        catch (Exception e)
        {
            return;
        }
        // Inverted or negative bounds close the stream and return, with no status line written.
        if ((startFrom > endAt) || (startFrom < 0) || (endAt < 0))
        {
            in.close();
            return;
        }

        byte[] buff = new byte[8192];
        // The range is inclusive: 100-199 is 100 bytes. The copy loop reads at most the remaining
        // count, so it never sends past endAt.
        int left = endAt - startFrom + 1;
        in.skip(startFrom);
        output.write(("HTTP/1.0 206 Partial Content\r\n" +
                      "Server: IP Camera Server from " + getServerName() + "\r\n" +
                      "Connection: close\r\n" +
                      "Accept-Ranges:bytes\r\n" +
                      "Date: " + getHttpDate() + "\r\n" +
                      "Cache-Control: no-cache, private\r\n" +
                      "Pragma: no-cache\r\n" +
                      "Content-Type: application/octet-stream\r\n" +
                      "Content-Range:bytes " + startFrom + "-" + endAt + "/" + fileSize + "\r\n" +
                      "Content-Length: " + left + "\r\n\r\n").getBytes());

        int len;
        while (left > 0 && (len = in.read(buff, 0, Math.min(left, buff.length))) > 0)
        {
            output.write(buff, 0, len);
            output.flush();
            left -= len;
        }
    }

    /**
     * Resolves a name such as /IPC_a.jpg or /MD/IPS_b.mp4 to a content Uri. With a chosen storage
     * folder, each path segment is found with findFile, and a missing segment or a non-file gives
     * 404. Without that folder, on scoped storage, the MediaStore video or image list (chosen by
     * mime) is searched by display name.
     */
    private void writeMediaFile(final String fileName, final OutputStream output, final String mime, final HttpRequest request) throws IOException
    {
        DocumentFile doc = SettingsActivity.getStorageDocumentFile(context);
        Uri uri = null;
        if (doc != null)
        {
            for (String part : fileName.split(File.separator))
            {
                if (part != null && part.length() > 0)
                {
                    doc = doc.findFile(part);
                    if (doc == null || !doc.exists())
                    {
                        output.write(buildNotFoundResponse().getBytes());
                        return;
                    }
                }
            }
            if (!doc.isFile())
            {
                output.write(buildNotFoundResponse().getBytes());
                return;
            }
            uri = doc.getUri();
        }
        else if (AppUtils.targetsScopedStorage(context))
        {
            final Uri collection = "video/mp4".equals(mime) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            for (final AppUtils.MediaItem item : AppUtils.listRecordings(context, collection))
            {
                // A name starting with /MD matches an item called X only as /MD/X. A plain /X
                // matches any listed item called X.
                if ((fileName.startsWith("/MD") && fileName.equals("/MD/" + item.displayName)) || fileName.equals("/" + item.displayName))
                {
                    uri = item.uri;
                    break;
                }
            }
        }
        // When no lookup applies or nothing matched, nothing is written, and handleConnection
        // closes the socket.
        if (uri == null)
            return;

        try
        {
            final InputStream in = context.getContentResolver().openInputStream(uri);
            final BufferedInputStream bin = new BufferedInputStream(in);
            writeFileResponse(bin, output, mime, request);
            bin.close();
        }
        catch (Exception e)
        {
            output.write(buildNotFoundResponse().getBytes());
        }
    }

    /**
     * Shared 200 header with Connection: close and no caching. dataLen must be the exact byte
     * count of the body that follows, which is why callers pass getBytes().length rather than the
     * string length.
     */
    private static String buildHttpHeader(String mime, int dataLen)
    {
        return "HTTP/1.0 200 OK\r\n" +
            "Server: IP Camera Server from " + getServerName() + "\r\n" +
            "Connection: close\r\n" +
            "Max-Age: 0\r\n" +
            "Expires: 0\r\n" +
            "Date: " + getHttpDate() + "\r\n" +
            "Cache-Control: no-cache, private\r\n" +
            "Pragma: no-cache\r\n" +
            "Content-Type: " + mime + "\r\n" +
            "Content-Length: " + dataLen + "\r\n" +
            "\r\n";
    }

    private String buildNotFoundResponse()
    {
        // The body comes from www/404.html, or is 404 :( when the asset cannot be read.
        // Content-Length counts the body only; the two trailing CRLFs are written after it.
        String notFound = "404 :(";
        try (InputStream in = assetManager().open("www/404.html"))
        {
            notFound = IOUtils.toString(in, "UTF-8");
        }
        catch (final IOException e) { }
        return "HTTP/1.0 404 NOT FOUND\r\n" +
            "Server: IP Camera Server from " + getServerName() + "\r\n" +
            "Connection: close\r\n" +
            "Max-Age: 0\r\n" +
            "Expires: 0\r\n" +
            "Date: " + getHttpDate() + "\r\n" +
            "Cache-Control: no-cache, private\r\n" +
            "Pragma: no-cache\r\n" +
            "Content-Type: text/html\r\n" +
            "Content-Length: " + notFound.getBytes().length + "\r\n" +
            "\r\n" +
            notFound + "\r\n" +
            "\r\n";
    }

	/**
	 * Builds list items for the archive view. With a storage folder there is a header with the
	 * file count, minus one when an MD subfolder exists because that folder is among the listed
	 * entries. IPC_*.jpg files link to /get/ and IPS_*.mp4 files link to /media/. Unreadable files
	 * are shown as bold text, and an MD section follows that links to /media/md/.
	 */
	private String buildArchivesHtml()
    {
		final StringBuilder sb = new StringBuilder(512);
		final DocumentFile recFolder = SettingsActivity.getStorageDocumentFile(context);
		if (recFolder != null)
		{
			DocumentFile md = recFolder.findFile("MD");
			boolean subdir = md != null && md.exists();
			int count;
			if (recFolder.exists())
			{				
				final DocumentFile[] sub = recFolder.listFiles();
				sb.append("<li><strong>");
				sb.append(getStringRes(R.string.historytext));
				sb.append(" (");				
				count = sub.length;
				sb.append(subdir ? count - 1 : count);
				sb.append(")</strong></li>");
				for (final DocumentFile f : sub)
				{
					final String fn = f.getName();
					if (f.isFile() && fn != null)
					{
						if (fn.endsWith(".jpg") && fn.startsWith("IPC_"))
						{
							if (f.canRead())
								sb.append(String.format("<li><a href=\"%s\" target=\"_blank\">%s</a></li>", "/get/" + Uri.encode(fn), fn));
							else
								sb.append(String.format("<li><a href=\"javascript:void(0)\"><strong>%s</strong></a></li>", fn));
						}
						else if (fn.endsWith(".mp4") && fn.startsWith("IPS_"))
						{
							if (f.canRead())
								sb.append(String.format("<li><a href=\"%s\" target=\"_blank\">%s</a></li>", "/media/" + Uri.encode(fn), fn));
							else
								sb.append(String.format("<li><a href=\"javascript:void(0)\"><strong>%s</strong></a></li>", fn));
						}
					}
				}
			}
			
			if (md != null && md.exists())
			{
				final DocumentFile[] sub = md.listFiles();
				sb.append("<li><strong>");
				sb.append(getStringRes(R.string.motiontext));
				sb.append(" (");				
				count = sub.length;
				sb.append(count);
				sb.append(")</strong></li>");
				for (final DocumentFile f : sub)
				{
					final String fn = f.getName();
					if (!f.isFile() || fn == null)
						continue;
					
					if (fn.endsWith(".mp4") && fn.startsWith("IPS_"))
					{
						if (f.canRead())
							sb.append(String.format("<li><a href=\"%s\" target=\"_blank\">%s</a></li>", "/media/md/" + Uri.encode(fn), fn));
						else
							sb.append(String.format("<li><a href=\"javascript:void(0)\"><strong>%s</strong></a></li>", fn));
					}
				}
			}
		}
		else if (AppUtils.targetsScopedStorage(context))
		{
			// On scoped storage the lists come from MediaStore. Photos come first, then videos
			// outside the motion folder, then a motion section. These headers carry no counts.
			final List<AppUtils.MediaItem> videoItems = AppUtils.listRecordings(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			final List<AppUtils.MediaItem> photoItems = AppUtils.listRecordings(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			sb.append("<li><strong>");
			sb.append(getStringRes(R.string.historytext));
			sb.append("</strong></li>");
			for (final AppUtils.MediaItem item : photoItems)
			{
				final String fn = item.displayName;
				sb.append(String.format("<li><a href=\"%s\" target=\"_blank\">%s</a></li>", "/get/" + Uri.encode(fn), fn));
			}
			
			for (final AppUtils.MediaItem item : videoItems)
			{
				// Videos whose relative path starts with DCIM/IPCamera/MD are motion recordings.
				// They are skipped here and listed under the motion header below.
				if (item.relativePath.startsWith("DCIM/IPCamera/MD"))
					continue;
				
				final String fn = item.displayName;
				sb.append(String.format("<li><a href=\"%s\" target=\"_blank\">%s</a></li>", "/media/" + Uri.encode(fn), fn));
			}
			sb.append("<li><strong>");
			sb.append(getStringRes(R.string.motiontext));
			sb.append("</strong></li>");
			for (final AppUtils.MediaItem item : videoItems)
			{
				if (item.relativePath.startsWith("DCIM/IPCamera/MD"))
				{
					final String fn = item.displayName;
					sb.append(String.format("<li><a href=\"%s\" target=\"_blank\">%s</a></li>", "/media/md/" + Uri.encode(fn), fn));
				}
			}
		}
		// An empty result becomes a single placeholder item, so the page always receives at least
		// one li element.
		if (sb.length() <= 0)
			sb.append("<li><a href=\"javascript:void(0)\"><strong>...</strong></a></li>");
		return sb.toString();
    }

    /**
     * Returns an HTML fragment with the viewer total, the battery text and per-stream client
     * lists. The total is MJPEG, FLV and Opus clients plus RTSP sessions; when it is 0 only the
     * no-clients text and battery text are returned.
     */
    private String buildServerInfo()
    {
        final StringBuilder sb = new StringBuilder(1024);

        String batteryInfo = "";
        final IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast just returns the latest
        // battery Intent, without keeping any receiver registered.
        final Intent batteryStatus = context.registerReceiver(null, ifilter);

        if (batteryStatus != null)
        {
            final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

            // While charging, the source is AC, USB, or YES for any other plug type. When not
            // charging it is NO.
            final String ischarging = (status == BatteryManager.BATTERY_STATUS_CHARGING) ?
                (batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_AC ? "AC" : (batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) == BatteryManager.BATTERY_PLUGGED_USB ? "USB" : "YES")) : "NO";

            final int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
            final int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Integer percent, level*100/scale; level 45 with scale 50 gives 90. A missing scale
            // extra defaults to 100.
            final int batteryPct = level * 100 / scale;
            batteryInfo = getStringFormatted(R.string.srv_battery, batteryPct, ischarging);
        }

        sb.append("<p><strong>").append(getStringFormatted(R.string.serverinfo, getClientCount() + opusClients.size() + sessionCount)).append("  ").append(batteryInfo).append("</strong></p>");
        synchronized (mjpegClients)
        {
            sb.append("<p>MJPEG</p><ul class=\"list-group\">");
            for (ClientConnection socket : mjpegClients)
            {
                sb.append("<li class=\"list-group-item\"><h4>");
                sb.append(getStringFormatted(R.string.clientinfo, socket.getClientLabel()));
                // User-Agent strings come from clients and are HTML-encoded by htmlText before
                // insertion.
                sb.append("</h4><p>").append(htmlText(socket.userAgent)).append("</p></li>");
            }
            sb.append("</ul>");
        }
        synchronized (flvClients)
        {
            sb.append("<p>FLV</p><ul class=\"list-group\">");
            for (ClientConnection socket : flvClients)
            {
                sb.append("<li class=\"list-group-item\"><h4>");
                sb.append(getStringFormatted(R.string.clientinfo, socket.getClientLabel()));
                sb.append("</h4><p>").append(htmlText(socket.userAgent)).append("</p></li>");
            }
            sb.append("</ul>");
        }
        synchronized (opusClients)
        {
            sb.append("<p>OPUS</p><ul class=\"list-group\">");
            for (ClientConnection socket : opusClients)
            {
                sb.append("<li class=\"list-group-item\"><h4>");
                sb.append(getStringFormatted(R.string.clientinfo, socket.getClientLabel()));
                sb.append("</h4><p>").append(htmlText(socket.userAgent)).append("</p></li>");
            }
            sb.append("</ul>");
        }
        // The RTSP section appears only while the RTSP server runs. Its entries come from
        // rtspSessions, as filled by onConnection.
        if (rtspStreaming.isRunning())
        {
            sb.append("<p>RTSP</p><ul class=\"list-group\">");
            for (ClientConnection s : toClientList(rtspSessions))
            {
                sb.append("<li class=\"list-group-item\"><h4>");
                sb.append(getStringFormatted(R.string.clientinfo, htmlText(s.getClientLabel())));
                sb.append("</h4><p>").append(htmlText(s.userAgent)).append("</p></li>");
            }
            sb.append("</ul>");
        }
        if (getClientCount() + opusClients.size() + sessionCount == 0)
            return getStringRes(R.string.no_clients) + "  " + batteryInfo;
        else
            return sb.toString();
    }

	/**
	 * One list item per resolution label from the callback. The item whose index equals the
	 * entry's key is marked data-sel and shown in bold. Every other item calls
	 * onItemClick('sizeN'), which corresponds to the /sizeN route. The result is empty when no
	 * callback is attached.
	 */
	private synchronized String buildSizeOptions()
	{
		final StringBuilder sb = new StringBuilder(256);
		if (callbackRef != null && callbackRef.get() != null)
		{
			final Map.Entry<Integer, String[]> result = callbackRef.get().getResolutionOptions();
			final String[] sizeLabels = result.getValue();
			for (int i = 0; i < sizeLabels.length; i++)
			{
				final String sizeLabel = sizeLabels[i];
				if (i == result.getKey())
					sb.append(String.format("<li><a href=\"#\" data-sel=\"yes\" onclick=\"return false;\"><strong>%s</strong></a></li>", sizeLabel));
				else
					sb.append(String.format(Locale.US, "<li><a href=\"#\" onclick=\"return onItemClick('size%d')\">%s</a></li>", i, sizeLabel));
			}
		}
		
		return sb.toString();
	}

    private static String htmlText(String s)
    {
        // A null value renders as the literal text null instead of throwing.
        return s == null ? "null" : TextUtils.htmlEncode(s);
    }

    /**
     * RTSP output is produced only while the RTSP server runs, and then only if a session was just
     * prepared (rtspReady, for up to 10 s) or sessions are being counted.
     */
    private boolean hasRtspViewers()
    {
        return rtspStreaming.isRunning() && (rtspReady || sessionCount > 0);
    }
    
    private String getStringRes(int resId)
    {
    	return context.getString(resId);
    }
    
    private String getStringFormatted(int resId, Object... formatArgs)
    {
    	return context.getString(resId, formatArgs);
    }

    /**
     * js, swf and xml are mapped here, and other extensions go to the platform MimeTypeMap. An
     * unknown extension returns null, which the asset route answers with 404. A name without a dot
     * is used whole as its extension.
     */
    private static String getMimeType(String fileName)
    {
        try
        {
            String extension = fileName.substring(fileName.lastIndexOf(".") + 1);
            if (extension.equals("js"))
                return "text/javascript";
            if (extension.equals("swf"))
                return "application/x-shockwave-flash";
            if (extension.equals("xml"))
                return "application/xml";
            MimeTypeMap mimeType = MimeTypeMap.getSingleton();
            if (mimeType.hasExtension(extension))
                return mimeType.getMimeTypeFromExtension(extension);
        }
        catch (Exception e) {}
        return null;
    }

    /**
     * Copies the values in key order into a new list, so dialogs can index them by row position.
     */
    private static ArrayList<ClientConnection> toClientList(SparseArray<ClientConnection> src)
    {
        ArrayList<ClientConnection> out = new ArrayList<>();
        for (int i = 0, n = src.size(); i < n; i++)
            out.add(src.valueAt(i));
        return out;
    }

    /**
     * Lists client labels, and tapping one shows that client's User-Agent. An empty list shows a
     * toast instead of a dialog.
     */
    private void showClientDialog(final Context context, final ArrayList<ClientConnection> clients, final String title)
    {
        if (clients.size() == 0)
        {
            Toast.makeText(context, R.string.no_clients, Toast.LENGTH_LONG).show();
            return;
        }

        final String[] labels = new String[clients.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = clients.get(i).getClientLabel();

        new AlertDialog.Builder(context)
            .setTitle(title)
            .setPositiveButton(android.R.string.ok, null)
            .setItems(labels, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    final String info = clients.get(which).userAgent;
                    new AlertDialog.Builder(context)
                        .setTitle(labels[which])
                        .setMessage(info)
                        .setPositiveButton(android.R.string.ok, null).create().show();
                }
            })
            .create().show();
    }

    private void configureHevcEncoder(int width, int height)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The interval comes from hevc_keyframe_interval, default 2. The bitrate is
        // server_hevc_bitrate in megabits, so "3" gives 3000000, but it is used only when
        // custom_server_hevc_bitrate is on; otherwise -1 is passed.
        int keyframeInterval = prefs.getInt("hevc_keyframe_interval", 2);
        int hevcBitrate = AppUtils.parseIntOrDefault(prefs.getString("server_hevc_bitrate", "2"), 2) * 1000000;
        if (!prefs.getBoolean("custom_server_hevc_bitrate", false))
            hevcBitrate = -1;
        hevcEncoder.start(width, height, prefs.getBoolean("hw_use_legacy_api", false), hevcBitrate, keyframeInterval, this);
        hevcEncoder.setSwapChroma(prefs.getBoolean("hw_uv_reversed", false));
        // Sets the counter to the same value that forceKeyFrames uses when clients change.
        hevcEncoder.forceKeyFrameCount = 10;
    }
    
    /**
     * Reads keyframe_interval and server_bitrate in the same way as the HEVC variant. It starts
     * the hardware encoder with the current profile, or initialises OpenH264 with 30 and the
     * interval. OpenH264 takes no bitrate here.
     */
    private void configureAvcEncoder(int width, int height)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int keyframeInterval = prefs.getInt("keyframe_interval", 2);
        int avcBitrate = AppUtils.parseIntOrDefault(prefs.getString("server_bitrate", "2"), 2) * 1000000;
        if (!prefs.getBoolean("custom_server_bitrate", false))
            avcBitrate = -1;
        if (useHardwareEncoder)
        {
            avcEncoder.start(width, height, avcProfile, prefs.getBoolean("hw_use_legacy_api", false), avcBitrate, keyframeInterval, this);
            avcEncoder.setSwapChroma(prefs.getBoolean("hw_uv_reversed", false));
            avcEncoder.syncBurstCount = 10;
        }
        else
        {
            openH264Encoder.init(width, height, 30, keyframeInterval);
            openH264Encoder.forceKeyFrameCount = 10;
        }
    }

    /**
     * Does nothing while already running. It reads encoder, RTSP-format and credential
     * preferences, then binds the port with a backlog of 10 and starts AcceptThread. If binding
     * fails it returns with running still false and nothing else started. Otherwise it starts FLV
     * publishing, acquires the multicast lock, announces the service, listens for network changes
     * and shows the credentials.
     */
    public synchronized void startStreaming()
    {
        if (running) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int port = getPort();
        
        // hw_encoder_profile 0, 1 and 2 select Baseline, Main and High. Any other value keeps the
        // previously chosen profile.
        int hwProfile = AppUtils.parseIntOrDefault(prefs.getString("hw_encoder_profile", "0"), 0);
        if (hwProfile == 0)
            avcProfile = HwH264Encoder.AvcProfile.Baseline;
        else if (hwProfile == 1)
            avcProfile = HwH264Encoder.AvcProfile.Main;
        else if (hwProfile == 2)
            avcProfile = HwH264Encoder.AvcProfile.High;

        useHardwareEncoder = prefs.getBoolean("hw_encoder", true);
        // RTSP carries HEVC only when rtsp_format is "1" and HEVC encoding is supported; otherwise
        // it carries H.264.
        rtspHevc = "1".equals(prefs.getString("rtsp_format", "0")) && VideoEncoder.isHevcSupported();
        user = prefs.getString("User", "admin");
        password = prefs.getString("Password", "admin");

		pageTitle = context.getString(R.string.homepage, Build.MODEL);
        // A null preference becomes an empty string, and an empty user or password disables the
        // Authorization check.
        if (user == null) user = "";
        if (password == null) password = "";
        
        try
        {
            ServerSocket serverSocket = new ServerSocket(port, 10);                
            serverThread = new AcceptThread(serverSocket);
            serverThread.start();
        }
        catch (IOException e)
        {
            return;
        }
        
        // The FLV publisher calls onSend with each muxed chunk. The RTSP server reports sessions
        // through onConnection, onPerpared and onSessionCount.
        flvPublisher.setSendCallback(this);
        flvPublisher.start();
        rtspStreaming.setStatusCallback(this);

        if (multicastLock != null && !multicastLock.isHeld())
            multicastLock.acquire();

        updateNetworkServices();

        IntentFilter filter = new IntentFilter();
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        context.registerReceiver(networkReceiver, filter);
        final String customTitle = prefs.getString("PageTitle", "");
        // A non-empty PageTitle preference replaces the default title, which is built from the
        // device model.
        if (!TextUtils.isEmpty(customTitle)) pageTitle = customTitle;

        running = true;

        if (callbackRef != null && callbackRef.get() != null)
        {
            if (user.length() > 0 && password.length() > 0)
            {
                String s = getStringRes(R.string.serveron) + "\r\n" + getStringRes(R.string.user) + ":" + user + " " + getStringRes(R.string.password) + ":" + password;
                callbackRef.get().showMessage(s);
            }
            else
            {
                callbackRef.get().showMessage(getStringRes(R.string.serveron));
            }
        }
    }

    /**
     * Runs at start and 5 s after network broadcasts. Any earlier UPnP mapping is removed first.
     * On hotspot or mobile data, UPnP failure is reported. Otherwise, given a usable address, mDNS
     * is re-registered and, when upnp_on is set, a new mapping is started. onNetworkChanged is
     * always reported at the end.
     */
    private void updateNetworkServices()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int port = getPort();

        if (upnpTask != null)
        {
            int p = upnpTask.getPortNumber();
            // The old mapping is removed by the port the previous task reported; the new task then
            // replaces upnpTask.
            new PortUnmapTask(p).execute();
        }

        if (AppUtils.isWifiApEnabled(context))
        {
            if (callbackRef != null && callbackRef.get() != null)
                callbackRef.get().onUpnpFailed();
        }
        else if (AppUtils.isOnMobileData(context))
        {
            if (callbackRef != null && callbackRef.get() != null)
                callbackRef.get().onUpnpFailed();
        }
        else
        {
            final List<String> ips = AppUtils.getIpAddresses(context, 4);
            final String ip = ips.isEmpty() ? "" : ips.get(0);
            boolean loopIp = "127.0.0.1".endsWith(ip) || TextUtils.isEmpty(ip);
            if (!loopIp)
            {
                // Re-announce the HTTP service over mDNS on the current address
                singleExecutor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                if (jmDns != null)
                                {
                                    jmDns.unregisterAllServices();
                                    jmDns.close();
                                }
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            try
                            {
                                // Binds to the chosen address under the host name from
                                // getMdnsHostname, and advertises _http._tcp with pageTitle as the
                                // instance name and the current port.
                                jmDns = JmDNS.create(InetAddress.getByName(ip), getMdnsHostname(context));
                                final ServiceInfo serviceInfo = ServiceInfo.create("_http._tcp.local.", pageTitle, getPort(), "IP Camera for Android");
                                jmDns.registerService(serviceInfo);
                                Log.w("JmDNS", jmDns.getName());
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                        }
                    });
            }
            if (prefs.getBoolean("upnp_on", true) && !loopIp)
            {
                // Maps the external port equal to the local port first; PortMappingTask then steps
                // upward from there.
                upnpTask = new PortMappingTask(this, ip, port, port);
                upnpTask.execute();
            }
            else
            {
                if (callbackRef != null && callbackRef.get() != null)
                    callbackRef.get().onUpnpFailed();
            }
        }
        if (callbackRef != null && callbackRef.get() != null)
            callbackRef.get().onNetworkChanged();
    }

    /**
     * Debounces connectivity and hotspot broadcasts. Each one cancels the pending refresh and
     * schedules updateNetworkServices 5 s later, so a burst of events causes a single refresh.
     */
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        private final Runnable refreshTask = new Runnable()
        {
            @Override
            public void run()
            {
                updateNetworkServices();
            }
        };

        @Override
        public void onReceive(Context context, Intent intent)
        {
            uiHandler.removeCallbacks(refreshTask);
            uiHandler.postDelayed(refreshTask, 5000);
        }
    };

    /**
     * Tears down in order: mark stopped, release the multicast lock, close mDNS on its executor,
     * stop network events and FLV publishing, and remove the UPnP mapping. It then closes the
     * listening socket and joins AcceptThread so no new clients are parked, closes the parked
     * sockets, stops RTSP and RTMP, resets audio, stops every encoder and notifies the callback.
     */
    public synchronized void stopServer()
    {
        running = false;
        if (multicastLock != null && multicastLock.isHeld())
            multicastLock.release();

        singleExecutor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (jmDns != null)
                        {
                            jmDns.unregisterAllServices();
                            jmDns.close();
                        }
                    }
                    catch (IOException e) { }
                }
            });

        // Unregistering a receiver that was never registered, for example when binding failed in
        // startStreaming, throws; that is ignored.
        try { context.unregisterReceiver(networkReceiver); } catch (Exception e) {}
        flvPublisher.stop();

        if (upnpTask != null)
        {
            int port = upnpTask.getPortNumber();
            new PortUnmapTask(port).execute();
        }

        if (serverThread != null)
            serverThread.closeServer();
        try
        {
            if (serverThread != null)
                serverThread.join();
        }
        catch (final Exception e) { }
        
        // Opus client sockets are not closed here but in resetEncodeState below.
        synchronized (mjpegClients)
        {
            for (ClientConnection s : mjpegClients)
            {
                if (s.socket != null)
                    try { s.socket.close(); } catch (IOException e) {}
            }
            mjpegClients.clear();
        }
        synchronized (flvClients)
        {
            for (ClientConnection s : flvClients)
            {
                if (s.socket != null)
                    try { s.socket.close(); } catch (IOException e) {}
            }
            flvClients.clear();
        }

        synchronized (snapshotSockets)
        {
            for (Socket s : snapshotSockets)
            {
                if (s != null)
                    try { s.close(); } catch (IOException e) {}
            }
            snapshotSockets.clear();
        }

        rtspSessions.clear();
        rtmpPublisher.stop();
        rtspStreaming.stopPublish();
        resetEncodeState();
        stopEncoders();
        stopHevc();
        
        if (callbackRef != null && callbackRef.get() != null)
            callbackRef.get().onServerStopped();
    }
    
    /**
     * Toggles RTSP. Session state is cleared first. A running server is stopped; otherwise one is
     * started on getRtspPort with the current credentials, passing 1 for the codec argument when
     * rtspHevc is set. A failed start shows a toast, and either way a what-0 message refreshes the
     * UI.
     */
    public synchronized void startRtspPublish()
    {
        rtspSessions.clear();
        sessionCount = 0;
        rtspReady = false;
        
        if (rtspStreaming.isRunning())
            rtspStreaming.stopPublish();
        else if (!rtspStreaming.startPublish(user, password, "live", "", getRtspPort(), 0, 0, 0, rtspHevc ? 1 : 0, false))
            Toast.makeText(context, R.string.rtsp_fail, Toast.LENGTH_LONG).show();

        Message msg = new Message();
        msg.what = 0;
        uiHandler.sendMessage(msg);
    }

    /**
     * Only one encoder is adjusted: the hardware encoder when it runs, otherwise OpenH264 if it is
     * initialised.
     */
    public void lowerBitrate()
    {
        if (avcEncoder.isRunning())
            avcEncoder.lowerBitrate();
        else if (openH264Encoder.isInitialized())
            openH264Encoder.decreaseBitrate();
    }
    
	/**
	 * The callback is held weakly, so the caller must keep its own strong reference or
	 * notifications stop once it is collected.
	 */
	public void setCallback(ServerCallback callback)
	{
		this.callbackRef = new WeakReference<>(callback);
	}

    /**
     * Does nothing unless startStreaming has succeeded. Publish errors are reported to the given
     * callback.
     */
    public synchronized void startPublish(String url, IErrorCallback callback)
	{
	    if (running)
	    {
	    	rtmpPublisher.setErrorCallback(callback);
			rtmpPublisher.startPublish(url);
		}
	}
	
    /**
     * resetEncodeState runs first, which closes Opus clients and the encoders; the new format is
     * stored afterwards. pushFrame then recreates the Opus and ADTS encoders lazily at the new
     * rate and channel count.
     */
    public synchronized void setAudioFormat(int sampleRate, int channels)
    {
        resetEncodeState();
        audioSampleRate = sampleRate;
        audioChannels = channels;
    }
	
	public synchronized void setFrameSize(int width, int height)
	{
		this.frameWidth = width;
		this.frameHeight = height;
	}  
	
	/**
	 * Zeroing the format makes pushFrame return early until setAudioFormat runs again. The Opus
	 * encoder is released, the ADTS encoder closed, and every Opus client socket closed and
	 * removed.
	 */
	public synchronized void resetEncodeState()
	{
		audioSampleRate = 0;
		audioChannels = 0;
        
        if (opusCodec.isEncoderInitialized())
            opusCodec.releaseEncoder();
        adtsEncoder.close();
        synchronized (opusClients)
        {
            for (ClientConnection s : opusClients)
            {
                if (s.socket != null)
                    try { s.socket.close(); } catch (IOException e) {}
            }
            opusClients.clear();
        }
	}
    
    /**
     * Rows are MJPEG, FLV and OPUS, plus RTSP while the RTSP server runs. The click handler maps
     * row indexes in that same order, so row 3 exists only when RTSP is running.
     */
    public void showStatusDialog(final Context context)
    {
        final ArrayList<String> statusLines = new ArrayList<>();
        statusLines.add("MJPEG: " + mjpegClients.size());
        statusLines.add("FLV: " + flvClients.size());
        statusLines.add("OPUS: " + opusClients.size());
        if (rtspStreaming.isRunning())
            statusLines.add("RTSP: " + sessionCount);
        final String[] labels = new String[statusLines.size()];
        statusLines.toArray(labels);
        new AlertDialog.Builder(context)
            .setTitle(R.string.client_status_title)
            .setPositiveButton(android.R.string.ok, null)
            .setItems(labels, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (which == 0)
                        showClientDialog(context, mjpegClients, labels[which]);
                    else if (which == 1)
                        showClientDialog(context, flvClients, labels[which]);
                    else if (which == 2)
                        showClientDialog(context, opusClients, labels[which]);
                    else if (which == 3)
                    {
                        if (sessionCount == 0)
                            Toast.makeText(context, R.string.no_clients, Toast.LENGTH_LONG).show();
                        else
                            showClientDialog(context, toClientList(rtspSessions), labels[which]);
                    }
                }
            }).create().show();
    }
    
    /**
     * Sends one encoded H.264 frame to the FLV publisher, to RTSP when it is not in HEVC mode and
     * has viewers, and to RTMP. On key frames, FLV and RTMP first get headers built from the codec
     * config, the frame size and the current audio format. Empty or null data is ignored.
     */
    public void dispatchFrame(final ByteBuffer data, int length, final ByteBuffer config, final int configLength, final boolean isKeyFrame, final int frameWidth, final int frameHeight)
    {
        if (data == null || length <= 0)
            return;

		if (flvPublisher.isRunning())
		{
			if (isKeyFrame)
				flvPublisher.sendHeaders(config, configLength, frameWidth, frameHeight, audioSampleRate, audioChannels);
			flvPublisher.sendVideo(data, length, isKeyFrame);
		}
        
        if (hasRtspViewers() && !rtspHevc)
        	rtspStreaming.sendVideo(data, length);

        if (rtmpPublisher.isRunning())
        {
            if (isKeyFrame)
                rtmpPublisher.sendHeaders(config, configLength, frameWidth, frameHeight, audioSampleRate, audioChannels);
            rtmpPublisher.sendVideo(data, length, isKeyFrame);
        }
    }

    /**
     * Encodes one PCM buffer for two kinds of consumer: Opus pages for /audio.opus clients, and
     * ADTS frames for FLV, RTSP and RTMP. The format is read once into locals, so the whole call
     * uses one rate and channel count even if setAudioFormat runs meanwhile.
     */
    public void pushFrame(final ByteBuffer pcm, final int pcmLength)
    {
        final int sampleRate = audioSampleRate;
		final int channels = audioChannels;
		if (sampleRate <= 0 || channels <= 0)
		    return;
        
        if (!opusClients.isEmpty())
        {
            // Rewound because both encoders read the same buffer from its start; it is rewound
            // again before the ADTS path.
            pcm.position(0);
            if (!opusCodec.isEncoderInitialized())
                opusCodec.createEncoder(sampleRate, channels);
            final ByteBuffer encodedFrame = opusCodec.encodeFrame(pcm, pcmLength);
            if (encodedFrame != null)
            {
                opusFailed.clear();
                sendFutures.clear();
                synchronized (opusClients)
                {
                    for (final ClientConnection s : opusClients)
                    {
                        // Each client write runs on clientExecutor, and all futures are awaited
                        // while the list lock is held. The list therefore cannot change during a
                        // send, and the call returns only after every write has finished or
                        // failed. A client's first write is preceded by the Ogg header.
                        sendFutures.add(clientExecutor.submit(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    OutputStream os = s.socket.getOutputStream();
                                    encodedFrame.position(0);
                                    WritableByteChannel ch = Channels.newChannel(os);
                                    if (!s.headerSent)
                                    {
                                        ch.write(opusCodec.fetchOggHeader());
                                        s.headerSent = true;
                                    }
                                    ch.write(encodedFrame);
                                    os.flush();
                                }
                                catch (IOException e1)
                                {
                                    // Pool threads add failures concurrently, so opusFailed is
                                    // locked for each add.
                                    synchronized (opusFailed) { opusFailed.add(s); }
                                }
                            }
                        }));
                    }
                    for (final Future<?> future : sendFutures)
                    {
                        try { future.get(); } catch (Exception e) {}
                    }
                    if (opusFailed.size() > 0)
                    {
                        opusClients.removeAll(opusFailed);
                        Message msg = new Message();
                        msg.what = 0;
                        uiHandler.sendMessage(msg);
                    }
                }
            }
        }

        // The ADTS encoder opens lazily at the current format and is drained until it returns null
        // or an empty buffer. Each frame is rewound before it goes to each consumer, because
        // sending advances the buffer position.
        if (rtmpPublisher.isRunning() || !flvClients.isEmpty() || hasRtspViewers())
        {
            if (!adtsEncoder.isOpened())
                adtsEncoder.open(sampleRate, channels);
            pcm.position(0);
            adtsEncoder.submit(pcm, pcmLength);
            while (true)
            {
                final ByteBuffer encodedFrame = adtsEncoder.getEncodedData();
                if (encodedFrame == null) break;
                final int remaining = encodedFrame.remaining();
                if (remaining <= 0)
                    break;
                if (!flvClients.isEmpty())
                {
                    encodedFrame.position(0);
                    flvPublisher.sendAudio(encodedFrame, encodedFrame.remaining());
                }
                if (hasRtspViewers())
                {
                    encodedFrame.position(0);
                    rtspStreaming.sendAudio(encodedFrame, encodedFrame.remaining());
                }
                if (rtmpPublisher.isRunning())
                {
                    encodedFrame.position(0);
                    rtmpPublisher.sendAudio(encodedFrame, encodedFrame.remaining());
                }
            }
        }
    }

    /**
     * Encodes a YUV frame to H.264 while FLV clients, RTMP, or H.264 RTSP viewers need it, and
     * stops the encoders otherwise. The encoder is created on first use and restarted when the
     * frame size changes, which also resets both publishers. While RTMP runs the bitrate is
     * lowered. OpenH264 output is dispatched here, while hardware output arrives through the
     * listener callbacks.
     */
    public void onRawFrame(ByteBuffer yuvFrame, int width, int height)
    {
        yuvFrame.position(0);
        try
        {
            // This condition is the negation of needsFlvEncoding, so stopEncoders runs on every
            // frame for which no H.264 consumer exists.
            if (flvClients.isEmpty() && !rtmpPublisher.isRunning() && (!hasRtspViewers() || rtspHevc))
                stopEncoders();
            else
            {
                if (useHardwareEncoder)
                {
                    if (!avcEncoder.isRunning())
                    {
                        configureAvcEncoder(width, height);
                        if (rtmpPublisher.isRunning())
                            avcEncoder.halveBitrate();
                        encodeWidth = width;
                        encodeHeight = height;
                    }
                    else if ((encodeWidth != width) || (encodeHeight != height))
                    {
                        avcEncoder.stop();
                        configureAvcEncoder(width, height);
                        if (rtmpPublisher.isRunning())
                            avcEncoder.halveBitrate();
                        rtmpPublisher.reset();
                        flvPublisher.reset();
                        encodeWidth = width;
                        encodeHeight = height;
                    }
                    avcEncoder.encodeFrame(yuvFrame);
                }
                else
                {
                    if (!openH264Encoder.isInitialized())
                    {
                        configureAvcEncoder(width, height);
                        if (rtmpPublisher.isRunning())
                            openH264Encoder.setMediumBitrate();
                        encodeWidth = width;
                        encodeHeight = height;
                    }
                    else if ((encodeWidth != width) || (encodeHeight != height))
                    {
                        openH264Encoder.release();
                        configureAvcEncoder(width, height);
                        if (rtmpPublisher.isRunning())
                            openH264Encoder.setMediumBitrate();
                        rtmpPublisher.reset();
                        flvPublisher.reset();
                        encodeWidth = width;
                        encodeHeight = height;
                    }
                    // For OpenH264 the SPS/PPS config is fetched only when the last frame was a
                    // key frame; other frames pass null and a length of 0.
                    final ByteBuffer encoded = openH264Encoder.encode(yuvFrame, width, height);
                    final boolean key = openH264Encoder.isLastFrameKeyFrame();
                    final ByteBuffer config = key ? openH264Encoder.getSpsPps() : null;
                    final int configLen = config == null ? 0 : config.remaining();
                    dispatchFrame(encoded, encoded.remaining(), config, configLen, key, width, height);
                }
                // With no FLV client left, the FLV publisher is reset on every frame it encodes.
                if (flvClients.isEmpty())
                    flvPublisher.reset();
            }
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * HEVC output goes only to RTSP, and only when RTSP is in HEVC mode and has viewers.
     */
    public void dispatchHevcFrame(ByteBuffer data, int length, ByteBuffer config, int configLength, boolean isKeyFrame, int frameWidth, int frameHeight)
    {
        if (data == null || length <= 0)
            return;
        
        if (hasRtspViewers() && rtspHevc)
            rtspStreaming.sendHevc(data, length);
    }
    
    /**
     * Mirrors onRawFrame for HEVC. It starts the encoder on first use, restarts it when the size
     * changes, and stops it whenever RTSP is not in HEVC mode or has no viewers. It shares
     * encodeWidth and encodeHeight with the H.264 path.
     */
    public void onHevcFrame(ByteBuffer yuvFrame, int width, int height)
    {
        yuvFrame.position(0);
        try
        {
            if (hasRtspViewers() && rtspHevc)
            {
                if (!hevcEncoder.isRunning())
                {
                    configureHevcEncoder(width, height);
                    encodeWidth = width;
                    encodeHeight = height;
                }
                else if ((encodeWidth != width) || (encodeHeight != height))
                {
                    hevcEncoder.stop();
                    configureHevcEncoder(width, height);
                    encodeWidth = width;
                    encodeHeight = height;
                }
                hevcEncoder.encodeFrame(yuvFrame);
            }
            else
                stopHevc();
        }
        catch (Exception ex) { ex.printStackTrace(); }
    }
    
    public synchronized void stopHevc()
    {
        if (hevcEncoder.isRunning())
            hevcEncoder.stop();
    }
    
    /**
     * Releases both H.264 encoders and resets both publishers. onRawFrame calls it whenever no
     * H.264 consumer exists, and stopServer calls it during shutdown.
     */
    public synchronized void stopEncoders()
    {
        if (openH264Encoder.isInitialized())
            openH264Encoder.release();
        if (avcEncoder.isRunning())
            avcEncoder.stop();
        rtmpPublisher.reset();
        flvPublisher.reset();
    }
    
    /**
     * Sets the key-frame counters of all three encoders to 10. It runs on every what-0 message, so
     * each client change soon yields key frames for newly joined viewers.
     */
    public void forceKeyFrames()
    {
        avcEncoder.syncBurstCount = 10;
        openH264Encoder.forceKeyFrameCount = 10;
        hevcEncoder.forceKeyFrameCount = 10;
    }
    
    /**
     * Drops the frame while the previous JPEG is still being sent. With MJPEG or snapshot clients
     * waiting, it encodes into a direct buffer of width*height*2 bytes (614400 for 640x480), which
     * is reallocated only when too small, and hands sending to dispatchExecutor. jpegBusy is set
     * before the task is queued and cleared in the task's finally block.
     */
    public void onJpegFrame(ByteBuffer data, int src_width, int src_height)
    {
        data.position(0);
        if (jpegBusy) return;
        if (!mjpegClients.isEmpty() || !snapshotSockets.isEmpty())
        {
            jpegBusy = true;
            int destSize = src_width * src_height * 2;
            if (jpegBuffer == null || jpegBuffer.capacity() < destSize)
                jpegBuffer = ByteBuffer.allocateDirect(destSize);
            // The native call writes into jpegBuffer and returns the length used. sendFrameTask
            // sends nothing when this is 0 or below.
            jpegLength = Decoder.nativeI420ToJpeg(data, jpegBuffer, src_width, src_height, 60);
            dispatchExecutor.execute(sendFrameTask);
        }
    }
    
    public void pauseEncoder()
	{
		if (avcEncoder.isRunning())
			avcEncoder.pause();
		else if (openH264Encoder.isInitialized())
			openH264Encoder.pause();
	}
	
    /**
     * The preference is stored as text and parsed with 8081 as the default. It is read afresh on
     * each call, so a changed preference affects later calls such as the mDNS registration.
     */
    public int getPort()
    {
        return AppUtils.parseIntOrDefault(PreferenceManager.getDefaultSharedPreferences(context).getString("Port", "8081"), 8081);
    }
    
    public int getRtspPort()
    {
        return AppUtils.parseIntOrDefault(PreferenceManager.getDefaultSharedPreferences(context).getString("RtspPort", "8554"), 8554);
    }
    
    /**
     * Counts MJPEG, FLV and pending snapshot requests only; Opus clients and RTSP sessions are not
     * included.
     */
    public final boolean hasClients() { return !(mjpegClients.isEmpty() && flvClients.isEmpty() && snapshotSockets.isEmpty()); }
    public final boolean isServerUrlReachable() { return globalIpMatched; }
    public final boolean isRunning() { return running; }
    public synchronized boolean isRtspActive() { return rtspStreaming.isRunning(); }
    public final int getClientCount() { return mjpegClients.size() + flvClients.size(); }
    public final int getSessionCount() { return sessionCount; }
    public final int getOpusClientCount() { return opusClients.size(); }
    /**
     * Mirrors the condition under which onRawFrame keeps H.264 encoding running.
     */
    public final boolean needsFlvEncoding() { return !flvClients.isEmpty() || rtmpPublisher.isRunning() || (hasRtspViewers() && !rtspHevc); }
    public final boolean needsHevcRtsp() { return hasRtspViewers() && rtspHevc; }
	public final boolean hasMjpegClients() { return !mjpegClients.isEmpty() || !snapshotSockets.isEmpty(); }
    public final boolean needsEncoding() { return needsFlvEncoding() || hasMjpegClients() || needsHevcRtsp(); }
	/**
	 * Both of these methods are true when any audio consumer exists: Opus clients, RTMP, FLV
	 * clients or RTSP viewers.
	 */
	public final boolean hasActiveOutputs() { return !opusClients.isEmpty() || rtmpPublisher.isRunning() || !flvClients.isEmpty() || hasRtspViewers(); }
    public final boolean hasActiveStreams() { return !flvClients.isEmpty() || rtmpPublisher.isRunning() || hasRtspViewers() || !opusClients.isEmpty(); }
    public final String getPassword() { return password; }
    public final String getPageTitle() { return pageTitle; }
	public final String getServerUrl() { return serverUrl; }
    public final String getUser() { return user; }
	
	public void setMediumBitrate()
	{
		if (avcEncoder.isRunning())
			avcEncoder.halveBitrate();
		else if (openH264Encoder.isInitialized())
			openH264Encoder.setMediumBitrate();
	}
    
    /**
     * Resets both publishers without stopping RTMP publishing itself.
     */
    public void stopPublishing()
    {
        rtmpPublisher.reset();
        flvPublisher.reset();
    }
    
    /**
     * Runs on dispatchExecutor. It writes the current JPEG as one multipart part to every MJPEG
     * client and drops the ones that fail. It then answers each waiting snapshot request with a
     * complete 200 response and closes it. The snapshot list is cleared even if some writes
     * failed.
     */
    private final Runnable sendFrameTask = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                if (jpegLength > 0)
                {
                    synchronized (mjpegClients)
                    {
                        mjpegFailed.clear();
                        for (final ClientConnection s : mjpegClients)
                        {
                            final Socket socket = s.socket;
                            try
                            {
                                OutputStream os = socket.getOutputStream();
                                // Each part is the boundary line, the content type, the exact
                                // length, a blank line, the JPEG bytes, then CRLF CRLF.
                                os.write(("--BoundaryString\r\nContent-type: image/jpeg\r\nContent-Length: " + jpegLength + "\r\n\r\n").getBytes());
                                WritableByteChannel ch = Channels.newChannel(os);
                                // Position and limit are reset before every write, because the
                                // channel write moves the position to the limit.
                                jpegBuffer.position(0);
                                jpegBuffer.limit(jpegLength);
                                ch.write(jpegBuffer);
                                os.write("\r\n\r\n".getBytes());
                                os.flush();
                            }
                            catch (IOException ex)
                            {
                                mjpegFailed.add(s);
                            }
                        }
                        if (mjpegFailed.size() > 0)
                        {
                            mjpegClients.removeAll(mjpegFailed);
                            Message msg = new Message();
                            msg.what = 0;
                            uiHandler.sendMessage(msg);
                        }
                    }
                    
                    synchronized (snapshotSockets)
                    {
                        for (Socket socket : snapshotSockets)
                        {
                            try
                            {
                                OutputStream os = socket.getOutputStream();
                                os.write(buildHttpHeader("image/jpeg", jpegLength).getBytes());
                                WritableByteChannel ch = Channels.newChannel(os);
                                jpegBuffer.position(0);
                                jpegBuffer.limit(jpegLength);
                                ch.write(jpegBuffer);
                                os.flush();
                                os.close();
                                socket.close();
                            }
                            catch (IOException e) { e.printStackTrace(); }
                        }
                        snapshotSockets.clear();
                    }
                }
            }
            catch (Exception e)
            {

            }
            finally
            {
                // Cleared in finally, so a failure while sending never blocks later frames.
                jpegBusy = false;
            }
        }
    };

    /**
     * Holds the server weakly, so queued messages do not keep it reachable. what 0 reports client
     * changes and forces key frames, and what 5 asks the callback to toggle motion detection.
     */
    private static class ServerHandler extends Handler
    {
        private final WeakReference<IpCameraServer> serverRef;

        ServerHandler(IpCameraServer server)
        {
            serverRef = new WeakReference<>(server);
        }

        @Override
        public void handleMessage(Message msg)
        {
            IpCameraServer server = serverRef.get();
            if (server == null) return;
            switch (msg.what)
            {
                case 0:
                    if (server.callbackRef != null && server.callbackRef.get() != null)
                        server.callbackRef.get().onClientsChanged();
                    server.forceKeyFrames();
                    break;
                case 5:
                    if (server.callbackRef != null && server.callbackRef.get() != null)
                        server.callbackRef.get().toggleMotion();
                    break;
            }
        }
    }

    /**
     * RTSP server callback. A connected session is stored with a null socket, the info string as
     * its User-Agent and the address as its label. A disconnect removes it by id.
     */
    @Override
    public void onConnection(final int sessionId, final String address, final String info, final boolean connected)
    {
        if (connected)
            rtspSessions.put(sessionId, new ClientConnection(null, info, address));
        else
            rtspSessions.remove(sessionId);
    }
    
    /**
     * Clears rtspReady 10 s after the latest onPerpared and tells the UI that publishing has
     * stopped.
     */
    private final Runnable resetViewTask = new Runnable()
    {
        @Override
        public void run()
        {
            rtspReady = false;
            if (callbackRef != null && callbackRef.get() != null)
                callbackRef.get().setPublishing(rtspReady);
        }
    };
    
    /**
     * Marks RTSP ready and restarts the 10 s reset timer. removeCallbacks first cancels any
     * pending reset, so only one is ever queued.
     */
    @Override
    public void onPerpared()
    {
        rtspReady = true;
        if (callbackRef != null && callbackRef.get() != null)
            callbackRef.get().setPublishing(rtspReady);
        uiHandler.removeCallbacks(resetViewTask);
        uiHandler.postDelayed(resetViewTask, 10000);
    }

    /**
     * FlvPublisher callback carrying one FLV chunk. A client whose header has not been sent skips
     * chunks until a key frame arrives. It then receives the metadata, SPS and PPS just before
     * that frame, so each client's stream begins at a key frame. Sockets that fail are removed
     * after the loop.
     */
    @Override
    public void onSend(ByteBuffer metaData, ByteBuffer sps, ByteBuffer pps, ByteBuffer data, boolean keyFrame)
    {
        flvFailed.clear();
        synchronized (flvClients)
        {
            for (final ClientConnection s : flvClients)
            {
                final Socket socket = s.socket;
                try
                {
                    if (!s.headerSent)
                    {
                        if (!keyFrame)
                            continue;
                        metaData.position(0);
                        OutputStream os = socket.getOutputStream();
                        WritableByteChannel ch = Channels.newChannel(os);
                        ch.write(metaData);
                        if (sps != null)
                        {
                            sps.position(0);
                            ch.write(sps);
                        }
                        if (pps != null)
                        {
                            pps.position(0);
                            ch.write(pps);
                        }
                        os.flush();
                        s.headerSent = true;
                    }
                    data.position(0);
                    OutputStream os = socket.getOutputStream();
                    WritableByteChannel ch = Channels.newChannel(os);
                    ch.write(data);
                    os.flush();
                }
                catch (IOException e1)
                {
                    flvFailed.add(s);
                }
            }
            if (flvFailed.size() > 0)
            {
                flvClients.removeAll(flvFailed);
                Message msg = new Message();
                msg.what = 0;
                uiHandler.sendMessage(msg);
            }
        }
    }

    /**
     * A count of zero clears rtspReady at once, so hasRtspViewers becomes false and RTSP-only
     * encoding stops on the next frame. Every report refreshes the UI and forces key frames.
     */
    @Override
    public void onSessionCount(int count)
    {
        if (count == 0)
            rtspReady = false;
        sessionCount = count;
        Message msg = new Message();
        msg.what = 0;
        uiHandler.sendMessage(msg);
    }
}
