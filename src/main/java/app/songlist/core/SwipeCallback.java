/*
 * Lets the user reorder rows by dragging their handle and saves the new order at once. Each move
 * swaps the two songs in the shown list and, when a search has narrowed it, in the full list too.
 * Then every song of the full list is renumbered from 1 into whichever order column the current
 * mode uses.
 */
package app.songlist.core;

import android.database.sqlite.SQLiteDatabase;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.songlist.SongAdapter;
import app.songlist.SongItem;

import java.util.Collections;

//dragging rows by their handle
public final class SwipeCallback extends ItemTouchHelper.Callback {

    public final SongAdapter adapter;

    public SwipeCallback(SongAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Up and down drags only; no swipe directions.
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    // a drag starts from the handle only
    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
        int fromPosition = from.getAdapterPosition();
        int toPosition = to.getAdapterPosition();
        SongItem moved = adapter.shown.get(fromPosition);
        SongItem target = adapter.shown.get(toPosition);
        Collections.swap(adapter.shown, fromPosition, toPosition);
        // During a search shown is a separate list, so the same two songs are found by identity in
        // songs and swapped there.
        if (adapter.shown != adapter.songs) {
            Collections.swap(adapter.songs, adapter.songs.indexOf(moved), adapter.songs.indexOf(target));
        }
        adapter.notifyItemMoved(fromPosition, toPosition);

        // the stored order is what the player follows
        boolean isFavourite = adapter.touchListener.activity.isFavourite;
        if (!adapter.database.isOpen()) adapter.database = adapter.dbHelper.getWritableDatabase();
        SQLiteDatabase database = adapter.database;
        // One transaction, so the renumbering is written all together or not at all.
        database.beginTransaction();
        try {
            // Example: songs A, B, C with C dragged above B become A, C, B and get orders 1, 2, 3,
            // so C is stored as 2 and B as 3.
            for (int i = 0; i < adapter.songs.size(); i++) {
                SongItem song = adapter.songs.get(i);
                String[] args = {String.valueOf(i + 1), String.valueOf(song.seqNo)};
                if (isFavourite) {
                    song.favSongOrder = i + 1;
                    database.execSQL("update mastermusicfavourite set favsongorder = ? where seqno = ?", args);
                } else {
                    song.songOrder = i + 1;
                    database.execSQL("update mastermusicsorting set songorder = ? where seqno = ?", args);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            database.close();
        }
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }
}
