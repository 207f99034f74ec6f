// Stand-in for Google Mobile Ads' AdView: no registry serves the SDK here; no ad is ever served.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
