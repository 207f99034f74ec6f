// Stand-in for Google Mobile Ads' BaseAdView: no registry serves the SDK here; no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

// An empty view: it stays blank whatever is loaded.
public class BaseAdView extends FrameLayout {

    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void destroy() {
    }

    public void pause() {
    }

    public void resume() {
    }

    // no ad: nothing shows
    public void loadAd(AdRequest request) {
    }
}
