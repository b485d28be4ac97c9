/*
 * Runnable that tells the scanner activity's list adapter its data changed, so the list redraws
 * the scan results.
 */
package com.gallalio.android.WebCam.Activities;

class OnvifAdapterNotifier implements Runnable {
    final OnvifScannerActivity.ScanTask owner;

    OnvifAdapterNotifier(OnvifScannerActivity.ScanTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.activity.adapter.notifyDataSetChanged();
    }
}
