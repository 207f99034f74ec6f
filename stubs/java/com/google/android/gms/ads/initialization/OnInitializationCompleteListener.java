// Stand-in for Google Mobile Ads' OnInitializationCompleteListener: no registry serves the SDK here; no ad is ever served.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {

    void onInitializationComplete(InitializationStatus status);
}
