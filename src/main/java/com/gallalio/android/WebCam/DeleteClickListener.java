package com.gallalio.android.WebCam;

import android.view.View;

/**
 * Shown only for a new entry, which is not saved yet: deleting it discards the form, so the
 * editor closes without a result.
 */
class DeleteClickListener implements View.OnClickListener {
	final EditorActivity activity;

	DeleteClickListener(EditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
