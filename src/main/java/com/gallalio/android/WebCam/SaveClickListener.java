/*
 * Puts the editor's four fields into an Intent as string extras, sets it as the result with
 * RESULT_OK and closes the editor.
 */
package com.gallalio.android.WebCam;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Returns the form as the editor's result: title, url, user and passwd.
 */
class SaveClickListener implements View.OnClickListener {
	final EditorActivity activity;

	SaveClickListener(EditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		// Fields are taken exactly as typed, without trimming or checks. An empty field becomes an
		// empty string.
		data.putExtra("title", activity.nameEdit.getText().toString());
		data.putExtra("url", activity.urlEdit.getText().toString());
		data.putExtra("user", activity.userEdit.getText().toString());
		data.putExtra("passwd", activity.passwordEdit.getText().toString());
		activity.setResult(Activity.RESULT_OK, data);
		// setResult must come before finish for the result to reach the caller.
		activity.finish();
	}
}
