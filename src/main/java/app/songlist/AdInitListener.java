/*
 * Once the ads SDK reports that initialization is complete, this builds a default ad request and
 * loads it into the player activity's banner view. It also stores that view in the activity's
 * bannerAdView field.
 */
package app.songlist;

import com.sellebex.seventeen.ActivityMusicPlayer;
import com.sellebex.seventeen.R;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

//initializing ads
public final class AdInitListener implements OnInitializationCompleteListener {

    public final ActivityMusicPlayer activity;

    public AdInitListener(ActivityMusicPlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onInitializationComplete(InitializationStatus status) {
        AdRequest.Builder builder = new AdRequest.Builder();
        AdRequest request = builder.build();
        // The view is looked up inside the callback, so the activity's layout must already contain
        // adView when initialization completes.
        activity.bannerAdView = activity.findViewById(R.id.adView);
        activity.bannerAdView.loadAd(request);
    }

}
