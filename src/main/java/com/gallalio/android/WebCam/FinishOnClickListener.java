/*
 * Dialog button handler that closes the given activity when any button it is attached to is
 * pressed.
 */
package com.gallalio.android.WebCam;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener {
  final BaseAppActivity activity;

  FinishOnClickListener(BaseAppActivity activity) {
    this.activity = activity;
  }


  @Override
  public void onClick(DialogInterface dialog, int which) {
    this.activity.finish();
  }
}
