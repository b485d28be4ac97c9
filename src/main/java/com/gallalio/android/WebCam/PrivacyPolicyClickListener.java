package com.gallalio.android.WebCam;

import android.content.DialogInterface;
import android.content.SharedPreferences;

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


  /**
   * Acceptance is saved before permissions are requested, so the policy is not shown again even if
   * the user denies them. commit() writes it synchronously.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    SharedPreferences.Editor edit = this.preferences.edit();

    edit.putBoolean("_dont_show_privacy_policy", true);
    edit.commit();
    String[] permissions = {"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    ArrayList arrayList = new ArrayList<>();
    for (String str : permissions) {
      // 0 is PackageManager.PERMISSION_GRANTED, so only permissions not yet granted are collected.
      if (ContextCompat.checkSelfPermission(this.activity, str) != 0) {
        arrayList.add(str);
      }
    }
    // When everything is already granted, nothing is requested. The activity receives code 200 in
    // its permission result callback.
    if (arrayList.size() > 0) {
      String[] strArr = new String[arrayList.size()];
      arrayList.toArray(strArr);
      ActivityCompat.requestPermissions(this.activity, strArr, 200);
    }
  }
}
