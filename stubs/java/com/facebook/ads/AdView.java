// Stand-in for Audience Network's AdView: no registry serves the SDK here; no ad is ever served.
package com.facebook.ads;

import android.content.Context;
import android.widget.LinearLayout;

// An empty view: it stays blank.
public class AdView extends LinearLayout {

    public AdView(Context context, String placementId, AdSize size) {
        super(context);
    }

    // no ad: nothing shows
    public void loadAd() {
    }
}
