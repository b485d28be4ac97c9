// Stand-in for the Mimo ad SDK's BannerAd (not served by any registry): no ad ever loads, so
// loadAd reports a failure to its listener and nothing is ever shown.
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.widget.FrameLayout;

public class BannerAd {
    public interface BannerLoadListener {
        void onAdLoadFailed(int errorCode, String errorMsg);

        void onBannerAdLoadSuccess();
    }

    public interface BannerInteractionListener {
        void onAdShow();

        void onAdClick();

        void onAdDismiss();

        void onRenderSuccess();

        void onRenderFail(int errorCode, String errorMsg);
    }

    public BannerAd(Context context) {
    }

    public void loadAd(String adId, BannerLoadListener listener) {
        listener.onAdLoadFailed(-1, "no ad available");
    }

    public void showAd(FrameLayout container, BannerInteractionListener listener) {
    }

    public void destroy() {
    }
}
