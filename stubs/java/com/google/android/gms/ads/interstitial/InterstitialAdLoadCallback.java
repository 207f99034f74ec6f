// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback: no registry serves the SDK here; no ad is ever served.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdLoaded(InterstitialAd ad) {
    }
}
