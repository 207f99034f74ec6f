// Stand-in for Google Mobile Ads' InterstitialAd: no registry serves the SDK here; no ad is ever served.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {

    // never fills: the failure is reported on the main thread
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new LoadAdError(3, "No fill")));
    }

    // never reached, as no ad loads
    public void show(Activity activity) {
    }
}
