/*
 * When a song's favourite icon is tapped, this toggles its favourite state. It updates the
 * in-memory item, the isfavourite flag in mastermusicsorting, the song's row in
 * mastermusicfavourite, and the icon tint. It then renumbers all favourites so favsongorder runs
 * 1, 2, 3 and so on with no gaps, keeping their previous order. Finally it closes the adapter's
 * shared database and asks the adapter to rebind the row.
 */
package app.songlist;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sellebex.seventeen.R;

//favourite click in song item
public final class FavouriteClickListener implements View.OnClickListener {

    public final SongAdapter adapter;
    public final SongItem song;
    public final SongAdapter.SongViewHolder holder;
    public final int position;
    public final RecyclerView.ViewHolder viewHolder;

    public FavouriteClickListener(SongAdapter adapter, SongItem song, SongAdapter.SongViewHolder holder, int position, RecyclerView.ViewHolder viewHolder) {
        this.adapter = adapter;
        this.song = song;
        this.holder = holder;
        this.position = position;
        this.viewHolder = viewHolder;
    }

    @Override
    public void onClick(View v) {
        String query;
        String favQuery;
        int songOrder = song.songOrder;
        int nextFavOrder = 1;

        if (!adapter.database.isOpen()) adapter.database = adapter.dbHelper.getWritableDatabase();
        // MAX over an empty table still returns one row holding NULL, which getInt reads as 0, so
        // the first favourite gets order 1. With favourites numbered 1 to 4, the next one gets 5.
        Cursor cursor = adapter.database.rawQuery("select MAX(favsongorder) from mastermusicfavourite", null);
        if (cursor.moveToFirst())
            nextFavOrder = cursor.getInt(0) + 1;
        cursor.close();

        // The flag is stored as a string, so any value other than "true" (case ignored) counts as
        // not favourite.
        if (Boolean.parseBoolean(song.favourite)) {
            song.favourite = "false";
            query = "update mastermusicsorting set isfavourite = 'false' where songorder = " + songOrder;
            favQuery = "delete from mastermusicfavourite where seqno = " + song.seqNo;
            holder.favImage.setColorFilter(ContextCompat.getColor(adapter.activity, R.color.grey_20),
                    PorterDuff.Mode.MULTIPLY);
        } else {
            song.favourite = "true";
            query = "update mastermusicsorting set isfavourite = 'true' where songorder = " + songOrder;
            adapter.dbHelper.deleteWhere(adapter.database, "seqno = " + song.seqNo,
                    "mastermusicfavourite");
            // A newly added favourite is placed at the end of the favourite order.
            favQuery = "insert into mastermusicfavourite select " + song.seqNo + "," + nextFavOrder;
            holder.favImage.setColorFilter(ContextCompat.getColor(adapter.activity, R.color.blue_400),
                    PorterDuff.Mode.MULTIPLY);
        }

        adapter.database.execSQL(query);
        adapter.database.execSQL(favQuery);
        // Walking favourites in their current order and rewriting each favsongorder closes any
        // gaps. For example, orders 1, 2, 4 left after a removal become 1, 2, 3.
        Cursor favcursor = adapter.database.rawQuery("select seqno from mastermusicfavourite order by favsongorder", null);
        int favsongorder = 1;
        while (favcursor.moveToNext()) {
            query = "update mastermusicfavourite set favsongorder = " + favsongorder + " where seqno = " + favcursor.getInt(0);
            adapter.database.execSQL(query);
            favsongorder++;
        }
        favcursor.close();

        adapter.database.close();

        // The view holder is passed as the change payload for the rebind.
        adapter.notifyItemChanged(position, viewHolder);
    }

}
