/*
 * Base activity that adds ad display, a privacy-policy prompt and an update check. onCreate
 * creates the interstitial ad and starts the update check only when the concrete class is exactly
 * WebCamActivity. startActivity records whether one of four player or server screens is being
 * launched from that activity. When the user comes back and onRestart runs, that flag triggers
 * loading and then showing the interstitial. loadBannerAd replaces the banner on demand, and
 * onDestroy destroys both ads.
 */
package com.gallalio.android.WebCam;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.miui.zeus.mimo.sdk.BannerAd;
import com.miui.zeus.mimo.sdk.InterstitialAd;
import com.gallalio.android.WebCam.Activities.LiveVideoActivity;
import com.gallalio.android.WebCam.Activities.ServerActivity;
import com.gallalio.android.WebCam.Activities.ServerNgActivity;
import com.gallalio.android.WebCam.Activities.VideoActivity;
import com.gallalio.android.WebCam.Activities.WebCamActivity;
import com.xiaomi.market.sdk.XiaomiUpdateAgent;

import java.io.IOException;

import lib.common.io.util.Encodings;
import lib.common.io.util.IoUtils;

public abstract class BaseAppActivity extends AppCompatActivity  {
    /**
     * Replaced by each loadBannerAd call and destroyed in onDestroy.
     */
    BannerAd bannerAd;

    private InterstitialAd interstitialAd;
    /**
     * Set by startActivity and consumed by the next onRestart.
     */
    private boolean pendingInterstitialAd = false;
    /**
     * Shared by every interstitial shown from onRestart; it only logs the ad's lifecycle events.
     */
    private final InterstitialAd.InterstitialAdInteractionListener interstitialListener = new InterstitialAd.InterstitialAdInteractionListener() {
        @Override
        public void onRenderFail(int errorCode, String errorMsg) {
            // 广告渲染失败回调
            Log.e("AD-Activity", "onRenderFail");
        }

        @Override
        public void onAdShow() {
            // 广告展现回调
            Log.e("AD-Activity", "onAdShow");
        }

        @Override
        public void onAdClick() {
            // 广告点击回调
            Log.e("AD-Activity", "onAdClick");
        }

        @Override
        public void onAdClosed() {
            // 广告关闭被回调
            Log.e("AD-Activity", "onAdClosed");
        }
    };

    BannerAd.BannerInteractionListener bannerListener = new BannerAd.BannerInteractionListener() {

        @Override
        public void onAdShow() {
            // 广告展现回调
        }

        @Override
        public void onAdClick() {
            // 广告点击回调
        }

        @Override
        public void onAdDismiss() {
            // 点击广告关闭回调，弹出广告的关闭按钮被回调
        }

        @Override
        public void onRenderSuccess() {

        }

        @Override
        public void onRenderFail(int errorCode, String errorMsg) {
            // 广告渲染失败回调
            Log.e("AD-Activity", "onRenderFail errorCode " + errorCode + " errorMsg " + errorMsg);
        }
    };

    /**
     * Does nothing once the stored flag is true. Otherwise it shows the policy text from assets in
     * a dialog that cannot be dismissed by back or outside taps, so the user must choose agree
     * (handled with access to prefs) or refuse. If the asset cannot be read, the error is printed
     * and no dialog appears.
     */
    public void showPrivacyPolicy() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (!prefs.getBoolean("_dont_show_privacy_policy", false)) {
            try {
                final String privacyPolicy = IoUtils.readString(getAssets().open("privacy_policy.txt"), Encodings.DEFAULT);
                new AlertDialog.Builder(this)
                        .setTitle(R.string.privacy_policy)
                        .setMessage(privacyPolicy)
                        .setCancelable(false)
                        .setPositiveButton("同意", new PrivacyPolicyClickListener(this, prefs))
                        .setNegativeButton("拒绝", new FinishOnClickListener(this))
                        .create().show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Destroying the previous banner first means at most one instance is held. The load outcome
     * goes to BannerAdListener, and the method itself always returns null.
     */
    protected View loadBannerAd() {
        if (bannerAd != null) bannerAd.destroy();
        bannerAd = new BannerAd(this);
        bannerAd.loadAd("YOUR_BANNER_AD_ID", new BannerAdListener(this));
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An exact name comparison, so subclasses of WebCamActivity do not get the interstitial or
        // the update check.
        if (getClass().getName().equals(WebCamActivity.class.getName())) {
            interstitialAd = new InterstitialAd(this);

            // The update check runs on any network, not just Wi-Fi, and is started non-silently
            // (second argument false).
            XiaomiUpdateAgent.setCheckUpdateOnlyWifi(false);
            XiaomiUpdateAgent.update(this, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Each destroy has its own try. interstitialAd is null in every activity except
        // WebCamActivity, and the resulting exception is swallowed here without skipping the
        // banner cleanup.
        try {
            interstitialAd.destroy();
        } catch (Exception ignored) {

        }
        try {
            bannerAd.destroy();
        } catch (Exception ignored) {

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // The flag is cleared before loading, so one launch yields at most one interstitial. The
        // ad is shown only from the load-success callback.
        if (pendingInterstitialAd) {
            pendingInterstitialAd = false;
            interstitialAd.loadAd("YOUR_INTERSTITIAL_AD_ID", new InterstitialAd.InterstitialAdLoadListener() {
                @Override
                public void onAdLoadSuccess() {
                    interstitialAd.show(interstitialListener);
                }

                @Override
                public void onAdLoadFailed(int errorCode, String errorMsg) {
                    // 广告加载失败
                    Log.e("AD-Activity", "onAdLoadFailed errorMsg=" + errorMsg);
                }
            });
        }
    }

    @Override
    public void startActivity(Intent intent) {
        final ComponentName componentName = intent.getComponent();
        if (componentName != null) {
            // Because | binds tighter than &&, this reads as (any of the four targets) && launched
            // from WebCamActivity. An intent without a component leaves the previous flag value
            // unchanged.
            pendingInterstitialAd = ServerActivity.class.getName().equals(componentName.getClassName()) |
                    ServerNgActivity.class.getName().equals(componentName.getClassName()) |
                    LiveVideoActivity.class.getName().equals(componentName.getClassName()) |
                    VideoActivity.class.getName().equals(componentName.getClassName())
                    && this instanceof WebCamActivity;
        }

        // The flag is decided before the launch so it is already set when this activity is later
        // restarted.
        super.startActivity(intent);
    }
}
