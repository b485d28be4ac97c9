/*
 * Callback pair through which a gesture listener reports volume drag deltas and taps.
 */
package com.gallalio.android.VolumeView;

public interface VolumeChangeListener {
    void onVolumeScroll(float delta);
    void onSingleTap();

}
