/*
 * Hosts two zoomable texture views from one inflated layout, each wrapped by a TextureViewHelper,
 * together with a RendererHolder created at 640 by 480. recreateSurface hands out a Surface over
 * the holder's SurfaceTexture, resize forwards sizes to the holder, and setZoom applies one zoom
 * to both views. The surface and the holder are shared state guarded by this object's lock, and
 * release tears them down.
 */
package com.gallalio.android.WebCam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.widget.LinearLayout;

import com.serenegiant.glutils.RendererHolder;
import com.gallalio.android.UI.ZoomableTextureView;

import java.lang.ref.WeakReference;

import render.RendererCallback;
import utils.TextureViewHelper;

public final class DualTextureView extends LinearLayout {
    public final Context context;
    public TextureViewHelper leftHelper;
    public ZoomableTextureView leftView;
    public RendererHolder rendererHolder;
    public TextureViewHelper rightHelper;
    public ZoomableTextureView rightView;
    public Surface surface;
    public WeakReference surfaceRef;

    public DualTextureView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initViews();
    }

    public final void initViews() {
        this.rendererHolder = new RendererHolder(640, 480, new RendererCallback(this));
        View.inflate(this.context, R.layout.dual_texture_view, this);
        this.leftView = (ZoomableTextureView) findViewById(R.id.uvcCameraTextureViewL);
        this.rightView = (ZoomableTextureView) findViewById(R.id.uvcCameraTextureViewR);
        this.leftHelper = new TextureViewHelper(this, this.leftView);
        this.rightHelper = new TextureViewHelper(this, this.rightView);
        this.leftView.maxScale = 1.0f;
        this.rightView.maxScale = 1.0f;
        this.leftView.minScale = 0.2f;
        this.rightView.minScale = 0.2f;
    }

    /**
     * Any previous Surface is released first, so a caller must stop using the one it got before.
     * After release the holder is null and this method returns null.
     */
    public final synchronized Surface recreateSurface() {
        Surface surface = this.surface;
        if (surface != null) {
            surface.release();
            this.surface = null;
        }
        RendererHolder rendererHolder = this.rendererHolder;
        if (rendererHolder != null) {
            this.surface = new Surface(rendererHolder.getSurfaceTexture());
        }
        return this.surface;
    }

    /**
     * The Surface over the holder's texture is released before the holder itself, and then both
     * views lose their SurfaceTextureListener. Afterwards resize does nothing and recreateSurface
     * returns null.
     */
    public final synchronized void release() {
        Surface surface = this.surface;
        if (surface != null) {
            surface.release();
            this.surface = null;
        }
        RendererHolder rendererHolder = this.rendererHolder;
        if (rendererHolder != null) {
            rendererHolder.release();
            this.rendererHolder = null;
        }
        // Views are reached through the helpers' weak references and skipped if they have already
        // been collected.
        ZoomableTextureView zoomableTextureView = (ZoomableTextureView) this.leftHelper.viewRef.get();
        if (zoomableTextureView != null) {
            zoomableTextureView.setSurfaceTextureListener(null);
        }
        ZoomableTextureView zoomableTextureView2 = (ZoomableTextureView) this.rightHelper.viewRef.get();
        if (zoomableTextureView2 != null) {
            zoomableTextureView2.setSurfaceTextureListener(null);
        }
    }

    public final synchronized void resize(int width, int height) {
        RendererHolder rendererHolder = this.rendererHolder;
        if (rendererHolder != null) {
            rendererHolder.resize(width, height);
        }
    }

    public final synchronized void setZoom(double zoom) {
        // There is no null check here; both views are set in initViews, which every constructor
        // calls.
        this.leftView.setZoom(zoom, false);
        this.rightView.setZoom(zoom, false);
    }

    public DualTextureView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        this.context = context;
        initViews();
    }
}
