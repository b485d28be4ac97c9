/*
 * Reacts to the result of loading a banner ad: a successful load shows the activity's banner in
 * its bannerAdLayout frame, and a failure is only logged.
 */
package com.gallalio.android.WebCam;

import android.util.Log;
import android.widget.FrameLayout;

import com.miui.zeus.mimo.sdk.BannerAd;

class BannerAdListener implements BannerAd.BannerLoadListener {
  final BaseAppActivity activity;

  BannerAdListener(BaseAppActivity activity) {
    this.activity = activity;
  }


  @Override
  public void onAdLoadFailed(int errorCode, String errorMsg) {
    Log.e("AD-Activity", "errorCode " + errorCode + " errorMsg " + errorMsg);
  }


  @Override
  public void onBannerAdLoadSuccess() {
    // The activity's bannerAd and bannerListener must already be set, because this callback reads
    // them only when the load succeeds.
    this.activity.bannerAd.showAd((FrameLayout) this.activity.findViewById(R.id.bannerAdLayout), this.activity.bannerListener);
  }
}
