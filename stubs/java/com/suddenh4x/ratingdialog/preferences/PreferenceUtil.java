// Stand-in for the rating-dialog library's preference helper: no registry serves the library here.
package com.suddenh4x.ratingdialog.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

    // stored launch count
    public static int getLaunchTimes(Context c) {
        return getPreferences(c).getInt("launch_times", 0);
    }

    // the library's preference file
    public static SharedPreferences getPreferences(Context c) {
        return c.getSharedPreferences("awesome_app_rate", Context.MODE_PRIVATE);
    }
}
