package app.render;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for the GL renderer that takes frames on one input surface and draws them onto
 * every surface added to it (the preview, a recorder). GL can't run under Robolectric, so this
 * version only keeps the input surface, sized to the video, and the output surfaces by key; frames
 * drawn into the input surface are not copied onto the outputs.
 */
public class SurfaceHost {
    private final SurfaceTexture inputTexture;
    private final Surface inputSurface;
    private final Map<Integer, Surface> outputs = new HashMap<>();

    public SurfaceHost(int width, int height) {
        inputTexture = new SurfaceTexture(0);
        inputTexture.setDefaultBufferSize(width, height);
        inputSurface = new Surface(inputTexture);
    }

    public Surface getSurface() {
        return inputSurface;
    }

    public void setVideoSize(int width, int height) {
        inputTexture.setDefaultBufferSize(width, height);
    }

    public synchronized void addSurface(int id, Surface surface) {
        outputs.put(id, surface);
    }

    public synchronized void removeSurface(int id) {
        outputs.remove(id);
    }

    public synchronized void release() {
        outputs.clear();
        inputSurface.release();
        inputTexture.release();
    }
}
