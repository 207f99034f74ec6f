/*
 * Orders song items by ascending songOrder using Integer.compare. The comparator holds no state,
 * so its single shared instance can be reused.
 */
package app.songlist;

import java.util.Comparator;

//for sorting based on song order
public final class TitleComparator implements Comparator<SongItem> {

    public static final TitleComparator instance = new TitleComparator();

    @Override
    public int compare(SongItem item1, SongItem item2) {
        return Integer.compare(item1.songOrder, item2.songOrder);
    }

}
