/*
 * Stand-in for ijkplayer's IjkMediaPlayer (tv.danmaku.ijk.media.player, the fork with
 * _setAudioCallback/_recordToFd), which no registry serves. It decodes and draws nothing and loads
 * no native library. prepareAsync opens the URL on a worker thread: http(s) with a GET (credentials
 * in the URL go as Basic auth), rtsp with OPTIONS and DESCRIBE over TCP. The video size comes from
 * what the server answers (FLV onMetaData, MP4 tkhd, Matroska PixelWidth/Height, SDP
 * x-dimensions/framesize/cliprect or the H.264 SPS in sprop-parameter-sets; without these the SPS
 * of the first key frame, played over the RTSP connection for that), else 0 (HEVC over RTSP stays
 * 0). The listeners hear, on the creating thread's looper:
 * buffering start/end, prepared, size, errors as ijkplayer reports them (MEDIA_ERROR_IJK_PLAYER with
 * FFmpeg's error code, e.g. -825242872 for HTTP/RTSP 401) and completion when the stream ends (for a
 * file, once the play clock reaches its duration). _recordToFd remuxes an FLV stream's H.264/AAC
 * into Matroska ("mkv"); MP4 is not offered (_canRecordToMp4 is false). No PCM reaches the audio
 * callback, because nothing is decoded.
 */
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_PLAYER = 4;
    public static final int SDL_FCC_RV16 = 0x36315652;
    public static final int IJK_LOG_WARN = 5;
    public static final int IJK_LOG_SILENT = 8;
    public static final int FFP_PROPV_DECODER_AVCODEC = 1;
    public static final int FFP_PROPV_DECODER_MEDIACODEC = 2;
    static final int MEDIA_ERROR_IJK_PLAYER = -10000;

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Map<String, String> options = new HashMap<>();
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnVideoSizeChangedListener onVideoSizeChangedListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;
    private IAudioCallback audioCallback;
    private Surface surface;
    private String dataSource;

    // Bumped by reset/stop/release, so a worker of an earlier open posts nothing more.
    private volatile int generation;
    private volatile Closeable connection;
    private volatile boolean prepared, playing;
    private volatile int width, height;
    private volatile long durationMs;
    private volatile String videoCodec, audioCodec;
    private volatile float fps;
    private long playedMs, startedAt;
    private byte[] avcHeader, aacHeader;
    private MkvWriter mkv;

    public static void loadLibrariesOnce(Object libLoader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_setLogLevel(int level) {
    }

    public void setLogEnabled(boolean enable) {
    }

    public void setDisplay(SurfaceHolder sh) {
        surface = sh != null ? sh.getSurface() : null;
    }

    @Override
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * The category is ignored and options are keyed by name alone, so one name set under two
     * categories keeps only the last value. ijkplayer keeps format, codec and player options
     * apart.
     */
    public void setOption(int category, String name, String value) {
        options.put(name, value);
    }

    public void setOption(int category, String name, long value) {
        options.put(name, String.valueOf(value));
    }

    public void _setAudioCallback(IAudioCallback callback) {
        audioCallback = callback;
    }

    public void setOnPreparedListener(OnPreparedListener l) { onPreparedListener = l; }

    public void setOnCompletionListener(OnCompletionListener l) { onCompletionListener = l; }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener l) { onVideoSizeChangedListener = l; }

    public void setOnErrorListener(OnErrorListener l) { onErrorListener = l; }

    public void setOnInfoListener(OnInfoListener l) { onInfoListener = l; }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
    }

    public void prepareAsync() throws IllegalStateException {
        if (dataSource == null) throw new IllegalStateException("no data source");
        final int gen = ++generation;
        final String url = dataSource;
        new Thread(new Runnable() {
            @Override
            public void run() {
                open(gen, url);
            }
        }, "IjkMediaPlayer").start();
    }

    @Override
    public void start() throws IllegalStateException {
        if (prepared && !playing) {
            startedAt = System.currentTimeMillis();
            playing = true;
        }
    }

    public void pause() throws IllegalStateException {
        if (playing) {
            playedMs += System.currentTimeMillis() - startedAt;
            playing = false;
        }
    }

    public void stop() throws IllegalStateException {
        pause();
        close();
    }

    public void reset() {
        close();
        options.clear();
        dataSource = null;
        playing = prepared = false;
        width = height = 0;
        durationMs = playedMs = 0;
        videoCodec = audioCodec = null;
        fps = 0;
    }

    public void release() {
        reset();
        onPreparedListener = null;
        onCompletionListener = null;
        onVideoSizeChangedListener = null;
        onErrorListener = null;
        onInfoListener = null;
        audioCallback = null;
        surface = null;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPlayable() {
        return prepared;
    }

    /**
     * In this stub seekTo only moves the play clock: no data is read again and no seek-complete
     * event follows. ijkplayer seeks the stream and reports the result through its seek-complete
     * listener.
     */
    public void seekTo(long msec) throws IllegalStateException {
        playedMs = msec;
        startedAt = System.currentTimeMillis();
    }

    /**
     * The position here comes from the wall clock since start, capped at the duration, not from
     * the timestamps of decoded frames as in ijkplayer.
     */
    public long getCurrentPosition() {
        long pos = playedMs + (playing ? System.currentTimeMillis() - startedAt : 0);
        return durationMs > 0 ? Math.min(pos, durationMs) : pos;
    }

    public long getDuration() {
        return durationMs;
    }

    @Override
    public int getVideoWidth() {
        return width;
    }

    @Override
    public int getVideoHeight() {
        return height;
    }

    /**
     * Here the decoder follows the mediacodec-all-videos option alone, and an unset option counts
     * as MediaCodec. ijkplayer reports the decoder it actually opened.
     */
    public int getVideoDecoder() {
        return "0".equals(options.get("mediacodec-all-videos")) ? FFP_PROPV_DECODER_AVCODEC : FFP_PROPV_DECODER_MEDIACODEC;
    }

    /**
     * Only FLV input sets fps, from the rate at which video tags arrive; for every other input it
     * stays 0. ijkplayer reports the frames it actually outputs.
     */
    public float getVideoOutputFramesPerSecond() {
        return playing ? fps : 0;
    }

    /**
     * Only the decoder fields are filled here, whereas ijkplayer's getMediaInfo also fills the
     * player name and the stream's metadata.
     */
    public MediaInfo getMediaInfo() {
        MediaInfo info = new MediaInfo();
        if (videoCodec != null) {
            info.mVideoDecoder = getVideoDecoder() == FFP_PROPV_DECODER_MEDIACODEC ? "MediaCodec" : "avcodec";
            info.mVideoDecoderImpl = videoCodec;
        }
        if (audioCodec != null) {
            info.mAudioDecoder = "avcodec";
            info.mAudioDecoderImpl = audioCodec;
        }
        return info;
    }

    public boolean _canRecordToMp4() {
        return false;
    }

    // Starts remuxing into the file behind fd (format "mkv"; needs the H.264 header of an FLV stream
    // seen already) and returns 1, or -1 when it cannot. fd -1 ends the recording.
    public synchronized int _recordToFd(int fd, String format, String path) {
        if (mkv != null) {
            mkv.close();
            mkv = null;
        }
        if (fd < 0 || !"mkv".equals(format) || avcHeader == null) return -1;
        try {
            mkv = new MkvWriter(new FileOutputStream("/proc/self/fd/" + fd), avcHeader, width, height, aacHeader);
            return 1;
        } catch (IOException e) {
            return -1;
        }
    }

    private synchronized void close() {
        generation++;
        if (mkv != null) {
            mkv.close();
            mkv = null;
        }
        avcHeader = aacHeader = null;
        Closeable c = connection;
        connection = null;
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignore) {
            }
        }
    }

    // ---- events, delivered like ijkplayer's on the looper the player was made on ----

    private void post(final int gen, final Runnable r) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (gen == generation) r.run();
            }
        });
    }

    private void postInfo(int gen, final int what) {
        post(gen, new Runnable() {
            @Override
            public void run() {
                if (onInfoListener != null) onInfoListener.onInfo(IjkMediaPlayer.this, what, 0);
            }
        });
    }

    /**
     * In this stub only buffering start and end reach the info listener; ijkplayer also posts
     * other infos, such as video rendering start.
     */
    private void postPrepared(int gen) {
        prepared = true;
        postInfo(gen, MEDIA_INFO_BUFFERING_END);
        post(gen, new Runnable() {
            @Override
            public void run() {
                if (onPreparedListener != null) onPreparedListener.onPrepared(IjkMediaPlayer.this);
                // The aspect ratio is always reported as 1:1 here, where ijkplayer passes the
                // stream's sample aspect ratio.
                if (width > 0 && height > 0 && onVideoSizeChangedListener != null)
                    onVideoSizeChangedListener.onVideoSizeChanged(IjkMediaPlayer.this, width, height, 1, 1);
            }
        });
    }

    private void postError(int gen, final int code) {
        post(gen, new Runnable() {
            @Override
            public void run() {
                playing = false;
                if (onErrorListener == null || !onErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_IJK_PLAYER, code))
                    if (onCompletionListener != null) onCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    // At the end of the data a file plays on until the clock reaches its duration.
    private void finish(int gen) {
        try {
            while (gen == generation && durationMs > 0 && getCurrentPosition() < durationMs) Thread.sleep(50);
        } catch (InterruptedException ignore) {
        }
        post(gen, new Runnable() {
            @Override
            public void run() {
                playing = false;
                if (onCompletionListener != null) onCompletionListener.onCompletion(IjkMediaPlayer.this);
            }
        });
    }

    // ---- opening ----

    // FFmpeg's FFERRTAG(a, b, c, d).
    private static int tag(int a, int b, int c, int d) {
        return -(a | (b << 8) | (c << 16) | (d << 24));
    }

    // FFmpeg's ff_http_averror, which RTSP replies go through too.
    private static int httpError(int status) {
        if (status == 400 || status == 401 || status == 403 || status == 404)
            return tag(0xF8, '4', '0', '0' + status % 10);
        if (status >= 400 && status < 500) return tag(0xF8, '4', 'X', 'X');
        if (status >= 500 && status < 600) return tag(0xF8, '5', 'X', 'X');
        return tag('I', 'N', 'D', 'A');
    }

    private static final class Failure extends IOException {
        final int code;

        Failure(int code) {
            this.code = code;
        }
    }

    private void open(int gen, String url) {
        postInfo(gen, MEDIA_INFO_BUFFERING_START);
        try {
            URI uri = URI.create(url);
            String scheme = String.valueOf(uri.getScheme()).toLowerCase(Locale.US);
            String auth = uri.getUserInfo() == null ? null
                    : "Basic " + Base64.encodeToString(uri.getUserInfo().getBytes("UTF-8"), Base64.NO_WRAP);
            URI plain = new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), uri.getQuery(), null);
            // Here stimeout, given in microseconds and divided down to milliseconds, governs HTTP
            // as well as RTSP, with 5 s when it is unset. In FFmpeg it is an RTSP option, and HTTP
            // has a timeout option of its own.
            int timeout = options.containsKey("stimeout") ? (int) (Long.parseLong(options.get("stimeout")) / 1000) : 5000;
            if (scheme.equals("rtsp")) {
                describe(gen, plain, auth, timeout);
                return;
            }
            // A path without a scheme, a file URL or any protocol other than http, https and rtsp
            // fails here with an error. ijkplayer hands such inputs to FFmpeg and can play local
            // files.
            if (!scheme.equals("http") && !scheme.equals("https")) throw new Failure(tag(0xF8, 'P', 'R', 'O'));
            final HttpURLConnection c = (HttpURLConnection) new URL(plain.toString()).openConnection();
            connection = new Closeable() {
                @Override
                public void close() {
                    c.disconnect();
                }
            };
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            if (options.containsKey("user-agent")) c.setRequestProperty("User-Agent", options.get("user-agent"));
            if (auth != null) c.setRequestProperty("Authorization", auth);
            int status = c.getResponseCode();
            if (status != 200 && status != 206) throw new Failure(httpError(status));
            InputStream in = new BufferedInputStream(c.getInputStream());
            if (gen != generation) c.disconnect();
            in.mark(16);
            byte[] magic = new byte[8];
            new DataInputStream(in).readFully(magic);
            in.reset();
            DataInputStream d = new DataInputStream(in);
            if (magic[0] == 'F' && magic[1] == 'L' && magic[2] == 'V') readFlv(gen, d);
            else if (magic[4] == 'f' && magic[5] == 't' && magic[6] == 'y' && magic[7] == 'p') readMp4(gen, d);
            else if ((magic[0] & 0xFF) == 0x1A && (magic[1] & 0xFF) == 0x45 && (magic[2] & 0xFF) == 0xDF) readMkv(gen, d);
            else throw new Failure(tag('I', 'N', 'D', 'A'));
            finish(gen);
        } catch (Failure e) {
            postError(gen, e.code);
        } catch (SocketTimeoutException e) {
            postError(gen, -110);
        } catch (ConnectException e) {
            postError(gen, -111);
        } catch (EOFException e) {
            // Data that ends before the player knows the stream is FFmpeg's AVERROR_EOF.
            if (prepared) finish(gen);
            else postError(gen, tag('E', 'O', 'F', ' '));
        } catch (UnknownHostException e) {
            postError(gen, -5);
        } catch (Exception e) {
            // A read failing because stop/reset closed the stream reports nothing.
            if (gen == generation) postError(gen, -5);
        }
    }

    // ---- RTSP: OPTIONS and DESCRIBE; the SDP names the codecs and often the size (else SETUP and PLAY) ----

    private void describe(int gen, URI uri, String auth, int timeout) throws IOException {
        Socket s = new Socket();
        connection = s;
        s.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), timeout);
        s.setSoTimeout(timeout);
        InputStream in = new BufferedInputStream(s.getInputStream());
        OutputStream out = s.getOutputStream();
        String extra = (options.containsKey("user-agent") ? "User-Agent: " + options.get("user-agent") + "\r\n" : "")
                + (auth != null ? "Authorization: " + auth + "\r\n" : "");
        out.write(("OPTIONS " + uri + " RTSP/1.0\r\nCSeq: 1\r\n" + extra + "\r\n").getBytes("UTF-8"));
        rtspReply(in);
        out.write(("DESCRIBE " + uri + " RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n" + extra + "\r\n").getBytes("UTF-8"));
        String sdp = rtspReply(in);
        String media = "", track = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) media = line.substring(2).split(" ")[0];
            else if (line.startsWith("a=rtpmap:")) {
                String name = line.substring(line.indexOf(' ') + 1).split("/")[0].toLowerCase(Locale.US);
                if (name.equals("mpeg4-generic")) name = "aac";
                if (media.equals("video")) videoCodec = name;
                else if (media.equals("audio")) audioCodec = name;
            } else if (media.equals("video")) {
                String[] n = line.replaceAll("^a=(x-dimensions:|framesize:\\S+ |cliprect:)", "").split("[,-]");
                if (line.startsWith("a=cliprect:") && n.length == 4) size(n[3], n[2]);
                else if ((line.startsWith("a=x-dimensions:") || line.startsWith("a=framesize:")) && n.length == 2) size(n[0], n[1]);
                else if (line.startsWith("a=fmtp:") && line.contains("sprop-parameter-sets="))
                    sizeFromSps(Base64.decode(line.replaceAll(".*sprop-parameter-sets=([^,;]*).*", "$1"), Base64.DEFAULT));
                else if (line.startsWith("a=control:")) track = line.substring(10);
            }
        }
        if (width == 0 && "h264".equals(videoCodec) && track != null)
            sizeFromKeyFrame(gen, in, out, uri, track.startsWith("rtsp://") ? track : uri + "/" + track, extra);
        s.close();
        if (gen == generation) postPrepared(gen);
    }

    // Plays the video track over the connection (interleaved) until the SPS that starts a key frame.
    private void sizeFromKeyFrame(int gen, InputStream in, OutputStream out, URI uri, String track, String extra) throws IOException {
        out.write(("SETUP " + track + " RTSP/1.0\r\nCSeq: 3\r\nTransport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n" + extra + "\r\n").getBytes("UTF-8"));
        String session = rtspReply(in).replaceAll("(?is)(.*\n)?session: *([^;\n]*).*", "$2");
        out.write(("PLAY " + uri + " RTSP/1.0\r\nCSeq: 4\r\nSession: " + session + "\r\n" + extra + "\r\n").getBytes("UTF-8"));
        rtspReply(in);
        DataInputStream d = new DataInputStream(in);
        while (gen == generation) {
            if (d.readUnsignedByte() != '$') continue;
            int channel = d.readUnsignedByte();
            byte[] rtp = new byte[d.readUnsignedShort()];
            d.readFully(rtp);
            int at = 12 + 4 * (rtp[0] & 15);
            if (channel == 0 && rtp.length > at && (rtp[at] & 0x1f) == 7) {
                sizeFromSps(Arrays.copyOfRange(rtp, at, rtp.length));
                return;
            }
        }
    }

    // Width and height from an H.264 SPS (NAL header first): the size in macroblocks less the cropping.
    private void sizeFromSps(byte[] nal) {
        try {
            Bits b = new Bits(nal);
            int profile = b.u(8), format = 1, chroma = 1;
            b.u(16); // constraint flags, level_idc
            b.ue(); // seq_parameter_set_id
            if (profile == 100 || profile == 110 || profile == 122 || profile == 244 || profile == 44 || profile == 83
                    || profile == 86 || profile == 118 || profile == 128 || profile == 138 || profile == 139 || profile == 134 || profile == 135) {
                format = b.ue(); // chroma_format_idc
                chroma = format == 3 && b.u(1) == 1 ? 0 : format; // separate colour planes count as monochrome
                b.ue(); // bit_depth_luma_minus8
                b.ue(); // bit_depth_chroma_minus8
                b.u(1); // qpprime_y_zero_transform_bypass_flag
                if (b.u(1) == 1) // the scaling lists present are read through
                    for (int i = 0; i < (format == 3 ? 12 : 8); i++)
                        if (b.u(1) == 1)
                            for (int j = 0, last = 8, next = 8; j < (i < 6 ? 16 : 64) && next != 0; j++) {
                                next = (last + b.se() + 256) % 256;
                                if (next != 0) last = next;
                            }
            }
            b.ue(); // log2_max_frame_num_minus4
            int poc = b.ue();
            if (poc == 0) b.ue(); // log2_max_pic_order_cnt_lsb_minus4
            else if (poc == 1) {
                b.u(1); // delta_pic_order_always_zero_flag
                b.se(); // offset_for_non_ref_pic
                b.se(); // offset_for_top_to_bottom_field
                for (int i = b.ue(); i > 0; i--) b.se(); // offset_for_ref_frame
            }
            b.ue(); // max_num_ref_frames
            b.u(1); // gaps_in_frame_num_value_allowed_flag
            int w = (b.ue() + 1) * 16, mapUnits = b.ue() + 1;
            int frameMbsOnly = b.u(1);
            if (frameMbsOnly == 0) b.u(1); // mb_adaptive_frame_field_flag
            b.u(1); // direct_8x8_inference_flag
            int left = 0, right = 0, top = 0, bottom = 0;
            if (b.u(1) == 1) {
                left = b.ue();
                right = b.ue();
                top = b.ue();
                bottom = b.ue();
            }
            int cropX = chroma == 1 || chroma == 2 ? 2 : 1, cropY = (chroma == 1 ? 2 : 1) * (2 - frameMbsOnly);
            width = w - cropX * (left + right);
            height = (2 - frameMbsOnly) * mapUnits * 16 - cropY * (top + bottom);
        } catch (RuntimeException ignore) {
            // A short SPS leaves the size unknown.
        }
    }

    // The bits of a NAL unit after its header, without the emulation-prevention bytes (00 00 03).
    private static final class Bits {
        private final byte[] data;
        private int pos;

        Bits(byte[] nal) {
            ByteArrayOutputStream rbsp = new ByteArrayOutputStream();
            for (int i = 1, zeros = 0; i < nal.length; i++) {
                if (zeros >= 2 && nal[i] == 3) {
                    zeros = 0;
                } else {
                    zeros = nal[i] == 0 ? zeros + 1 : 0;
                    rbsp.write(nal[i]);
                }
            }
            data = rbsp.toByteArray();
        }

        int u(int n) {
            int v = 0;
            for (int i = 0; i < n; i++, pos++) v = (v << 1) | ((data[pos >> 3] >> (7 - (pos & 7))) & 1);
            return v;
        }

        int ue() {
            int zeros = 0;
            while (u(1) == 0) zeros++;
            return (1 << zeros) - 1 + u(zeros);
        }

        int se() {
            int k = ue();
            return (k & 1) == 1 ? (k + 1) / 2 : -(k / 2);
        }
    }

    private void size(String w, String h) {
        width = Integer.parseInt(w.trim());
        height = Integer.parseInt(h.trim());
    }

    // Reads one reply and returns its header lines and body; a status other than 200 is FFmpeg's
    // HTTP error.
    private static String rtspReply(InputStream in) throws IOException {
        String status = readLine(in);
        StringBuilder headers = new StringBuilder();
        int length = 0;
        for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
            headers.append(line).append('\n');
            if (line.toLowerCase(Locale.US).startsWith("content-length:"))
                length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = new byte[length];
        new DataInputStream(in).readFully(body);
        String[] parts = status.split(" ");
        int code = parts.length > 1 && parts[0].startsWith("RTSP/") ? Integer.parseInt(parts[1]) : 0;
        if (code != 200) throw new Failure(httpError(code));
        return headers + new String(body, "UTF-8");
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) throw new EOFException();
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    // ---- FLV: onMetaData gives size and duration; the tags give codecs, frame rate and what to record ----

    private void readFlv(int gen, DataInputStream d) throws IOException {
        byte[] header = new byte[9];
        d.readFully(header);
        d.skipBytes(ByteBuffer.wrap(header).getInt(5) - 9 + 4);
        int frames = 0;
        long since = System.currentTimeMillis();
        while (gen == generation) {
            int type = d.read();
            if (type < 0) break;
            int size = (d.readUnsignedShort() << 8) | d.readUnsignedByte();
            int ts = (d.readUnsignedShort() << 8) | d.readUnsignedByte() | (d.readUnsignedByte() << 24);
            d.skipBytes(3);
            byte[] data = new byte[size];
            d.readFully(data);
            d.readInt();
            if (type == 18) {
                flvMeta(ByteBuffer.wrap(data));
                continue;
            }
            if (size < 2 || (type != 8 && type != 9)) continue;
            boolean video = type == 9;
            if (video) videoCodec = (data[0] & 15) == 7 ? "h264" : (data[0] & 15) == 12 ? "hevc" : "flv" + (data[0] & 15);
            else audioCodec = (data[0] >> 4 & 15) == 10 ? "aac" : "flv" + (data[0] >> 4 & 15);
            synchronized (this) {
                if (gen != generation) break;
                boolean h264 = video && (data[0] & 15) == 7, aac = !video && (data[0] >> 4 & 15) == 10;
                if ((h264 || aac) && data[1] == 0) {
                    byte[] cfg = new byte[size - (h264 ? 5 : 2)];
                    System.arraycopy(data, size - cfg.length, cfg, 0, cfg.length);
                    if (h264) avcHeader = cfg;
                    else aacHeader = cfg;
                } else if (mkv != null && h264 && data[1] == 1 && size > 5) {
                    int cts = ((data[2] << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF));
                    mkv.frame(1, ts + cts, (data[0] >> 4) == 1, data, 5);
                } else if (mkv != null && aac && data[1] == 1) {
                    mkv.frame(2, ts, true, data, 2);
                }
            }
            if (video) frames++;
            long now = System.currentTimeMillis();
            if (now - since >= 1000) {
                fps = frames * 1000f / (now - since);
                frames = 0;
                since = now;
            }
            if (!prepared) postPrepared(gen);
        }
    }

    private void flvMeta(ByteBuffer b) {
        try {
            if (b.get() != 2) return;
            int name = b.getShort() & 0xFFFF;
            b.position(b.position() + name);
            int kind = b.get();
            if (kind == 8) b.getInt();
            else if (kind != 3) return;
            while (b.remaining() > 3) {
                byte[] key = new byte[b.getShort() & 0xFFFF];
                b.get(key);
                String k = new String(key, "UTF-8");
                int t = b.get();
                if (t == 9) break;
                if (t == 0) {
                    double v = b.getDouble();
                    if (k.equals("width")) width = (int) v;
                    else if (k.equals("height")) height = (int) v;
                    else if (k.equals("duration")) durationMs = (long) (v * 1000);
                } else if (t == 1) b.get();
                else if (t == 2) {
                    int length = b.getShort() & 0xFFFF;
                    b.position(b.position() + length);
                }
                else return;
            }
        } catch (Exception ignore) {
            // A broken script tag leaves what was read so far.
        }
    }

    // ---- MP4: moov gives size (tkhd), duration (mvhd) and codecs (stsd); mdat is read through ----

    private void readMp4(int gen, DataInputStream d) throws IOException {
        while (gen == generation) {
            long size;
            int type;
            try {
                size = d.readInt() & 0xFFFFFFFFL;
                type = d.readInt();
            } catch (EOFException e) {
                break;
            }
            long body = size == 1 ? d.readLong() - 16 : size == 0 ? Long.MAX_VALUE : size - 8;
            if (type == 0x6d6f6f76 /* moov */ && body < (64 << 20)) {
                byte[] moov = new byte[(int) body];
                d.readFully(moov);
                mp4Boxes(ByteBuffer.wrap(moov), 0);
                if (!prepared) postPrepared(gen);
            } else {
                skip(d, body);
            }
        }
        if (!prepared) throw new EOFException();
    }

    private void mp4Boxes(ByteBuffer b, long timescale) {
        while (b.remaining() >= 8) {
            int start = b.position();
            int size = b.getInt();
            int type = b.getInt();
            if (size < 8 || size > b.remaining() + 8) return;
            ByteBuffer box = (ByteBuffer) b.slice().limit(size - 8);
            int version = box.limit() > 0 ? box.get(0) : 0;
            switch (type) {
                case 0x7472616b: // trak
                case 0x6d646961: // mdia
                case 0x6d696e66: // minf
                case 0x7374626c: // stbl
                    mp4Boxes(box, timescale);
                    break;
                case 0x6d766864: // mvhd
                    box.position(version == 1 ? 20 : 12);
                    long scale = box.getInt();
                    long duration = version == 1 ? box.getLong() : box.getInt() & 0xFFFFFFFFL;
                    if (scale > 0) durationMs = duration * 1000 / scale;
                    break;
                case 0x746b6864: // tkhd
                    box.position(version == 1 ? 88 : 76);
                    int w = box.getInt() >>> 16, h = box.getInt() >>> 16;
                    if (w > 0 && h > 0 && width == 0) {
                        width = w;
                        height = h;
                    }
                    break;
                case 0x73747364: // stsd: the first entry's format
                    if (box.limit() >= 16) {
                        String f = new String(new byte[]{box.get(12), box.get(13), box.get(14), box.get(15)});
                        if (f.equals("avc1") || f.equals("avc3")) videoCodec = "h264";
                        else if (f.equals("hvc1") || f.equals("hev1")) videoCodec = "hevc";
                        else if (f.equals("mp4a")) audioCodec = "aac";
                        else if (f.equals("Opus")) audioCodec = "opus";
                    }
                    break;
                default:
                    break;
            }
            b.position(start + size);
        }
    }

    private static void skip(DataInputStream d, long n) throws IOException {
        byte[] buf = new byte[65536];
        while (n > 0) {
            int r = d.read(buf, 0, (int) Math.min(buf.length, n));
            if (r < 0) break;
            n -= r;
        }
    }

    // ---- Matroska: Info gives the duration, Tracks the codecs and size; Clusters are read through ----

    private void readMkv(int gen, DataInputStream d) throws IOException {
        long scale = 1000000;
        double duration = 0;
        int track = 0;
        String codec = null;
        while (gen == generation) {
            long id;
            try {
                id = vint(d, false);
            } catch (EOFException e) {
                break;
            }
            long size = vint(d, true);
            if (id == 0xAE) {
                track = 0;
                codec = null;
            }
            if (id == 0x18538067 || id == 0x1654AE6B || id == 0xAE || id == 0xE0 || id == 0x1549A966) continue;
            if (id == 0x1F43B675 && !prepared) {
                durationMs = (long) (duration * scale / 1000000);
                postPrepared(gen);
            }
            if (id == 0x1F43B675 || size < 0) continue;
            if (id == 0x83 || id == 0xB0 || id == 0xBA || id == 0x2AD7B1) {
                long v = 0;
                for (int i = 0; i < size; i++) v = (v << 8) | d.readUnsignedByte();
                if (id == 0x83) track = (int) v;
                else if (id == 0xB0) width = (int) v;
                else if (id == 0xBA) height = (int) v;
                else scale = v;
            } else if (id == 0x4489 && (size == 4 || size == 8)) {
                duration = size == 4 ? d.readFloat() : d.readDouble();
            } else if (id == 0x86) {
                byte[] name = new byte[(int) size];
                d.readFully(name);
                codec = new String(name, "UTF-8").replaceAll("^[VA]_|/.*$", "").toLowerCase(Locale.US);
                codec = codec.equals("mpeg4") ? "h264" : codec.equals("mpegh") ? "hevc" : codec;
            } else {
                skip(d, size);
            }
            // TrackType and CodecID come in either order.
            if (track == 1 && codec != null) videoCodec = codec;
            else if (track == 2 && codec != null) audioCodec = codec;
        }
        if (!prepared) throw new EOFException();
    }

    // An EBML variable-size number: an id keeps its marker bit, a size loses it (-1 = unknown).
    private static long vint(DataInputStream d, boolean size) throws IOException {
        int first = d.readUnsignedByte();
        int len = Integer.numberOfLeadingZeros(first) - 23;
        if (len < 1 || len > 8) throw new Failure(tag('I', 'N', 'D', 'A'));
        long v = size ? first & (0xFF >> len) : first;
        boolean unknown = v == (0xFF >> len);
        for (int i = 1; i < len; i++) {
            int b = d.readUnsignedByte();
            unknown &= b == 0xFF;
            v = (v << 8) | b;
        }
        return size && unknown ? -1 : v;
    }

    // ---- direct recording: FLV's H.264 (AVCC) and AAC frames go unchanged into Matroska blocks ----

    private static final class MkvWriter {
        private final OutputStream out;
        private final ByteArrayOutputStream cluster = new ByteArrayOutputStream();
        private long clusterTime = -1, firstTime = -1;

        MkvWriter(OutputStream out, byte[] avc, int width, int height, byte[] aac) throws IOException {
            this.out = out;
            ByteArrayOutputStream video = new ByteArrayOutputStream();
            element(video, 0xD7, uint(1));
            element(video, 0x73C5, uint(1));
            element(video, 0x83, uint(1));
            element(video, 0x86, "V_MPEG4/ISO/AVC".getBytes("UTF-8"));
            element(video, 0x63A2, avc);
            ByteArrayOutputStream dims = new ByteArrayOutputStream();
            element(dims, 0xB0, uint(width));
            element(dims, 0xBA, uint(height));
            element(video, 0xE0, dims.toByteArray());
            ByteArrayOutputStream tracks = new ByteArrayOutputStream();
            element(tracks, 0xAE, video.toByteArray());
            if (aac != null && aac.length >= 2) {
                int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
                int index = ((aac[0] & 7) << 1) | ((aac[1] >> 7) & 1);
                ByteArrayOutputStream audio = new ByteArrayOutputStream();
                element(audio, 0xD7, uint(2));
                element(audio, 0x73C5, uint(2));
                element(audio, 0x83, uint(2));
                element(audio, 0x86, "A_AAC".getBytes("UTF-8"));
                element(audio, 0x63A2, aac);
                ByteArrayOutputStream format = new ByteArrayOutputStream();
                element(format, 0xB5, ByteBuffer.allocate(8).putDouble(index < rates.length ? rates[index] : 44100).array());
                element(format, 0x9F, uint((aac[1] >> 3) & 15));
                element(audio, 0xE1, format.toByteArray());
                element(tracks, 0xAE, audio.toByteArray());
            }
            ByteArrayOutputStream ebml = new ByteArrayOutputStream();
            element(ebml, 0x4282, "matroska".getBytes("UTF-8"));
            element(ebml, 0x4287, uint(2));
            element(ebml, 0x4285, uint(2));
            element(out, 0x1A45DFA3, ebml.toByteArray());
            // A live segment of unknown size, as FFmpeg writes one that cannot seek back.
            out.write(new byte[]{0x18, 0x53, (byte) 0x80, 0x67, 0x01, -1, -1, -1, -1, -1, -1, -1});
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            element(info, 0x2AD7B1, uint(1000000));
            element(info, 0x4D80, "IjkMediaPlayer stand-in".getBytes("UTF-8"));
            element(out, 0x1549A966, info.toByteArray());
            element(out, 0x1654AE6B, tracks.toByteArray());
        }

        // Blocks start at the first key frame; each key frame (or a 30 s gap) opens a cluster.
        void frame(int track, long time, boolean key, byte[] data, int offset) {
            try {
                if (firstTime < 0) {
                    if (track != 1 || !key) return;
                    firstTime = time;
                }
                time = Math.max(0, time - firstTime);
                if (clusterTime < 0 || (track == 1 && key) || time - clusterTime > 30000) {
                    flush();
                    clusterTime = time;
                    element(cluster, 0xE7, uint(time));
                }
                ByteArrayOutputStream block = new ByteArrayOutputStream();
                block.write(0x80 | track);
                block.write((int) ((time - clusterTime) >> 8));
                block.write((int) (time - clusterTime));
                block.write(key ? 0x80 : 0);
                block.write(data, offset, data.length - offset);
                element(cluster, 0xA3, block.toByteArray());
            } catch (IOException ignore) {
            }
        }

        private void flush() throws IOException {
            if (cluster.size() > 0) element(out, 0x1F43B675, cluster.toByteArray());
            cluster.reset();
        }

        void close() {
            try {
                flush();
                out.close();
            } catch (IOException ignore) {
            }
        }

        private static byte[] uint(long v) {
            int n = 1;
            while (n < 8 && (v >>> (8 * n)) != 0) n++;
            byte[] b = new byte[n];
            for (int i = 0; i < n; i++) b[i] = (byte) (v >>> (8 * (n - 1 - i)));
            return b;
        }

        private static void element(OutputStream o, int id, byte[] body) throws IOException {
            for (int shift = 24; shift >= 0; shift -= 8)
                if ((id >>> shift) != 0) o.write(id >>> shift);
            o.write(0x01);
            for (int shift = 48; shift >= 0; shift -= 8) o.write((int) ((long) body.length >>> shift));
            o.write(body);
        }
    }
}
