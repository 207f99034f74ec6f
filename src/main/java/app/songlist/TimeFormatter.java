/*
 * Turns a player position in milliseconds into minutes and seconds, e.g. 125000 into 2:05.
 */
package app.songlist;

import java.util.Locale;

//player times
public final class TimeFormatter {

    // milliseconds as m:ss
    public String formatTime(long milliseconds) {
        long seconds = milliseconds / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
