/*
 * Dialog button handler for accepting the privacy policy: it records the acceptance in
 * preferences, then asks for whichever of two runtime permissions are not yet granted.
 */
package com.gallalio.android.WebCam;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

class PrivacyPolicyClickListener implements DialogInterface.OnClickListener {

  final BaseAppActivity activity;
  final SharedPreferences preferences;

  PrivacyPolicyClickListener(BaseAppActivity activity, SharedPreferences sharedPreferences) {
    this.activity = activity;
    this.preferences = sharedPreferences;
  }


  @Override
  public void onClick(DialogInterface dialog, int which) {
    SharedPreferences.Editor edit = this.preferences.edit();

    edit.putBoolean("_dont_show_privacy_policy", true);
    // commit writes synchronously, so the flag is stored before the permission prompt can appear.
    edit.commit();
    String[] permissions = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    ArrayList notGranted = new ArrayList<>();
    for (String permission : permissions) {
      // Only permissions not yet granted are collected.
      if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
        notGranted.add(permission);
      }
    }
    // When both permissions are already granted the list is empty and no request is made;
    // otherwise only the missing ones are requested, for example just WRITE_EXTERNAL_STORAGE.
    if (notGranted.size() > 0) {
      String[] toRequest = new String[notGranted.size()];
      notGranted.toArray(toRequest);
      ActivityCompat.requestPermissions(this.activity, toRequest, 200);
    }
  }
}
