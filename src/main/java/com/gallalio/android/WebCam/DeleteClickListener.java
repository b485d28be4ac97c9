package com.gallalio.android.WebCam;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

/**
 * Asks the caller to delete the entry with this title.
 */
class DeleteClickListener implements View.OnClickListener {
	final EditorActivity activity;

	DeleteClickListener(EditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Intent data = new Intent();
		data.putExtra("title", activity.nameEdit.getText().toString());
		data.putExtra("delete", true);
		activity.setResult(Activity.RESULT_OK, data);
		activity.finish();
	}
}
