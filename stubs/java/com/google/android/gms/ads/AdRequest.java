// Stand-in for Google Mobile Ads' AdRequest: no registry serves the SDK here; no ad is ever served.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest(AdRequest.Builder builder) {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
