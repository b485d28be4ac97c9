package app.video.stream;

import app.encoder.HwH264Decoder;
import app.render.SurfaceHost;

import com.gallalio.android.LibJpeg.Decoder;

import org.apache.http.conn.ConnectionReleaseTrigger;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Locale;

/**
 * Reads the parts of a multipart/x-mixed-replace stream one at a time and draws each onto the
 * host's input surface: a part starting with the JPEG marker FF D8 goes through LibJpeg, anything
 * else is taken as Annex-B H.264 for HwH264Decoder. With hardwareDecode the codec renders straight
 * to the surface; otherwise its I420 frames come back through onFrameDecoded and are drawn
 * through LibJpeg.
 */
public class VideoStreamReader implements HwH264Decoder.FrameListener {
    public boolean hardwareDecode;

    private final InputStream source;
    private final DataInputStream in;
    private final byte[] endPattern;
    private final SurfaceHost host;
    private byte[] buffer = new byte[256 * 1024];
    private Decoder jpegDecoder;
    private HwH264Decoder h264Decoder;
    private ByteBuffer i420Buffer, jpegBuffer;
    private byte[] jpegBytes;
    private volatile boolean mjpeg = true;
    private volatile int width, height;

    public VideoStreamReader(InputStream stream, byte[] endPattern, SurfaceHost host) {
        this.source = stream;
        this.in = new DataInputStream(new BufferedInputStream(stream));
        this.endPattern = endPattern;
        this.host = host;
    }

    /**
     * Reads one part and shows it. Returns false at the end of the stream. A part with a
     * Content-Length header is read by its length, one without up to the next delimiter.
     */
    boolean readFrame() throws IOException {
        int length = readHeaders();
        if (length == -2) return false;
        if (length >= 0) {
            if (buffer.length < length) buffer = new byte[length];
            in.readFully(buffer, 0, length);
        } else {
            length = readToDelimiter();
            if (length < 0) return false;
        }
        if (length > 1 && (buffer[0] & 0xff) == 0xff && (buffer[1] & 0xff) == 0xd8) {
            mjpeg = true;
            drawJpeg(buffer, length);
        } else if (length > 0) {
            mjpeg = false;
            if (h264Decoder == null) h264Decoder = new HwH264Decoder();
            if (!h264Decoder.isConfigured()) {
                h264Decoder.attachOutput(this, hardwareDecode ? host.getSurface() : null);
            }
            h264Decoder.decode(buffer, 0, length);
        }
        return true;
    }

    /**
     * Skips the line breaks and the boundary line before a part and reads its headers up to the
     * blank line. Returns the Content-Length, -1 when there is none, or -2 at the end of the stream.
     */
    private int readHeaders() throws IOException {
        int c;
        do {
            c = in.read();
        } while (c == '\r' || c == '\n');
        if (c < 0) return -2;
        StringBuilder headers = new StringBuilder();
        while (c >= 0) {
            headers.append((char) c);
            int n = headers.length();
            if (n >= 4 && headers.charAt(n - 1) == '\n' && headers.charAt(n - 2) == '\r'
                    && headers.charAt(n - 3) == '\n' && headers.charAt(n - 4) == '\r') break;
            c = in.read();
        }
        if (c < 0) return -2;
        int length = -1;
        for (String line : headers.toString().split("\r\n")) {
            if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        return length;
    }

    /**
     * Reads the part's data up to the delimiter, which is consumed. Returns the data length, or -1
     * if the stream ends first.
     */
    private int readToDelimiter() throws IOException {
        int pos = 0;
        while (true) {
            int c = in.read();
            if (c < 0) return -1;
            if (pos == buffer.length) {
                byte[] bigger = new byte[buffer.length * 2];
                System.arraycopy(buffer, 0, bigger, 0, pos);
                buffer = bigger;
            }
            buffer[pos++] = (byte) c;
            if (pos >= endPattern.length && c == endPattern[endPattern.length - 1]) {
                int i = 0;
                while (i < endPattern.length && buffer[pos - endPattern.length + i] == endPattern[i]) i++;
                if (i == endPattern.length) return pos - endPattern.length;
            }
        }
    }

    private void drawJpeg(byte[] data, int length) {
        if (jpegDecoder == null) {
            jpegDecoder = new Decoder();
            jpegDecoder.initialize(host.getSurface(), false);
        }
        // The size is that of the last picture decoded, even if drawing it failed.
        jpegDecoder.decodeToSurface(data, length);
        setSize(jpegDecoder.getWidth(), jpegDecoder.getHeight());
    }

    private void setSize(int w, int h) {
        if (w != width || h != height) {
            width = w;
            height = h;
            host.setVideoSize(w, h);
        }
    }

    /**
     * Called by HwH264Decoder when the codec could not be set up: the decoder is released, so the
     * next part attaches it again and it reads SPS and PPS anew.
     */
    public void resetDisplay() {
        width = 0;
        height = 0;
        if (h264Decoder != null) h264Decoder.release();
    }

    /**
     * Called by HwH264Decoder for every decoded frame. frame is null when the codec rendered to the
     * surface itself, otherwise it holds the I420 picture, which is drawn here.
     */
    public void onFrameDecoded(byte[] frame, int w, int h) {
        setSize(w, h);
        if (frame == null) return;
        if (i420Buffer == null || i420Buffer.capacity() != frame.length) {
            i420Buffer = ByteBuffer.allocateDirect(frame.length);
            jpegBuffer = ByteBuffer.allocateDirect(w * h * 2);
            jpegBytes = new byte[w * h * 2];
        }
        i420Buffer.clear();
        i420Buffer.put(frame);
        int jpegLength = Decoder.nativeI420ToJpeg(i420Buffer, jpegBuffer, w, h, 90);
        if (jpegLength > 0) {
            jpegBuffer.position(0);
            jpegBuffer.get(jpegBytes, 0, jpegLength);
            drawJpeg(jpegBytes, jpegLength);
        }
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    boolean isMjpeg() {
        return mjpeg;
    }

    /**
     * Breaks a blocked read from another thread: an HTTP client stream is aborted (closing it would
     * read on to its end), any other stream is closed.
     */
    void close() {
        try {
            if (source instanceof ConnectionReleaseTrigger) {
                ((ConnectionReleaseTrigger) source).abortConnection();
            } else {
                source.close();
            }
        } catch (IOException ignored) {
        }
    }

    /**
     * Frees the decoders; called on the reading thread once it has stopped reading.
     */
    void release() {
        if (jpegDecoder != null) jpegDecoder.destroy();
        if (h264Decoder != null) h264Decoder.release();
    }
}
