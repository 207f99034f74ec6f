// Stand-in for Audience Network's AdSize: no registry serves the SDK here; no ad is ever served.
package com.facebook.ads;

public class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    // height in dp
    public final int height;

    public AdSize(int height) {
        this.height = height;
    }
}
