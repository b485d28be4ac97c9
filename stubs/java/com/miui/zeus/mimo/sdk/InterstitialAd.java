// Stand-in for the Mimo ad SDK's InterstitialAd (not served by any registry): no ad ever loads, so
// loadAd reports a failure to its listener and nothing is ever shown.
package com.miui.zeus.mimo.sdk;

import android.content.Context;

public class InterstitialAd {
    public interface InterstitialAdLoadListener {
        void onAdLoadSuccess();

        void onAdLoadFailed(int errorCode, String errorMsg);
    }

    public interface InterstitialAdInteractionListener {
        void onRenderFail(int errorCode, String errorMsg);

        void onAdShow();

        void onAdClick();

        void onAdClosed();
    }

    public InterstitialAd(Context context) {
    }

    public void loadAd(String adId, InterstitialAdLoadListener listener) {
        listener.onAdLoadFailed(-1, "no ad available");
    }

    public void show(InterstitialAdInteractionListener listener) {
    }

    public void destroy() {
    }
}
