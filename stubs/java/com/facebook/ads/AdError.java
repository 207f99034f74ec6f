// Stand-in for Audience Network's AdError: no registry serves the SDK here; no ad is ever served.
package com.facebook.ads;

public class AdError {

    public final int code;
    public final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
