// Stand-in for Google Mobile Ads' LoadAdError: no registry serves the SDK here; no ad is ever served.
package com.google.android.gms.ads;

public class LoadAdError {

    public final int code;
    public final String message;

    public LoadAdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
