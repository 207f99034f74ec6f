// Stand-in for the rating-dialog library's preference helper: no registry serves the library here.
package e.h.a.d;

import android.content.Context;
import android.content.SharedPreferences;

public class a {

    // stored launch count
    public static int a(Context c) {
        return b(c).getInt("launch_times", 0);
    }

    // the library's preference file
    public static SharedPreferences b(Context c) {
        return c.getSharedPreferences("awesome_app_rate", Context.MODE_PRIVATE);
    }
}
