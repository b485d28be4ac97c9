package com.gallalio.android.WebCam;

import android.content.Intent;
import android.view.View;

/**
 * Scans a QR code (request 5); its text fills the form. Without a scanner app the install dialog
 * is shown.
 */
class PasteClickListener implements View.OnClickListener {
	final EditorActivity activity;

	PasteClickListener(EditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		try {
			activity.startActivityForResult(new Intent("BarMaker.Scanner"), 5);
		} catch (Exception e) {
			AppUtils.showRateDialog(activity);
		}
	}
}
