// Stand-in for Audience Network's InterstitialAdListener: no registry serves the SDK here; no ad is ever served.
package com.facebook.ads;

public interface InterstitialAdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
