package app.songlist;

import com.suddenh4x.ratingdialog.buttons.RateDialogClickListener;

import java.io.Serializable;

//empty listener with a shared instance
public final class DefaultCallback implements RateDialogClickListener, Serializable {

    /**
     * Stateless, so one shared instance serves every caller.
     */
    public static final DefaultCallback instance = new DefaultCallback();
}
