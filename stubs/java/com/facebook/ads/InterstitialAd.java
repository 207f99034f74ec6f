// Stand-in for Audience Network's InterstitialAd: no registry serves the SDK here; no ad is ever served.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public InterstitialLoadAdConfig.Builder buildLoadAdConfig() {
        return new InterstitialLoadAdConfig.Builder();
    }

    // never fills: the error is reported on the main thread
    public void loadAd(InterstitialLoadAdConfig config) {
        InterstitialAdListener listener = config.listener;
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(this, new AdError(1001, "No fill")));
        }
    }

    // never reached, as no ad loads
    public boolean show() {
        return false;
    }

    public static class InterstitialLoadAdConfig {

        public InterstitialAdListener listener;

        public static class Builder {

            public InterstitialLoadAdConfig config = new InterstitialLoadAdConfig();

            public Builder withAdListener(InterstitialAdListener listener) {
                config.listener = listener;
                return this;
            }

            public InterstitialLoadAdConfig build() {
                return config;
            }
        }
    }
}
