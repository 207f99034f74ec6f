/*
 * Binds songs to list rows and narrows them by title search. The rows come from shown, which is
 * the same object as songs until a non-empty search swaps in a filtered copy; SwipeCallback relies
 * on that identity to tell the two cases apart. A tap on a row goes to listener, and the favourite
 * image and drag handle each get their own listener.
 */
package app.songlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.sellebex.seventeen.R;

import app.songlist.core.AdapterListener;

import java.util.ArrayList;
import java.util.List;

//the rows of the song list
public final class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    public Context activity;
    public DatabaseHelper dbHelper;
    public SQLiteDatabase database;
    /**
     * Holds the screen; SwipeCallback reads the favourites mode through it.
     */
    public TouchHelperOwner touchListener;
    public AdapterListener listener;
    // every song, refilled by the screen; shown is what the search leaves of it
    public final List<SongItem> songs;
    public List<SongItem> shown;

    public SongAdapter(Context activity, List<SongItem> songs, int initialIndex) {
        this.activity = activity;
        this.songs = songs;
        this.shown = songs;
        dbHelper = DatabaseHelper.getInstance(activity);
        database = dbHelper.getWritableDatabase();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SongViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
    }

    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        final SongItem song = shown.get(position);
        holder.title.setText(song.title);
        holder.details.setText(song.description + " - " + song.songDuration);
        // A favourite of "true" in any letter case gives blue; "false", other text or null gives
        // grey.
        int color = Boolean.parseBoolean(song.favourite) ? R.color.blue_400 : R.color.grey_20;
        holder.favImage.setColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.MULTIPLY);
        holder.favImage.setOnClickListener(new FavouriteClickListener(this, song, holder, position, holder));
        holder.dragHandle.setOnTouchListener(new DragStartTouchListener(this, holder));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The constructor does not set listener, so a tap while it is still null does
                // nothing.
                if (listener != null) listener.onItemClick(song);
            }
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    public static final class SongViewHolder extends RecyclerView.ViewHolder {
        public final TextView title, details;
        public final ImageView favImage, dragHandle;

        public SongViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_song_title);
            details = view.findViewById(R.id.tv_song_details);
            favImage = view.findViewById(R.id.iv_song_fav);
            dragHandle = view.findViewById(R.id.iv_drag);
        }
    }

    // shows the songs whose title holds the text, case aside; empty text shows all
    public final class SongFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence text) {
            String query = text.toString().toLowerCase();
            List<SongItem> found = new ArrayList<>();
            // performFiltering runs on a worker thread, so it walks a copy of songs while the
            // screen may clear and refill the original.
            for (SongItem song : new ArrayList<>(songs)) {
                // Example: the query "lamp" keeps "Winter Lamp" and drops "Open Door".
                if (song.title.toLowerCase().contains(query)) found.add(song);
            }
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void publishResults(CharSequence text, FilterResults results) {
            // publishResults runs on the main thread; empty text restores songs itself, not a
            // copy, so later drags act on the full list directly.
            shown = text.length() == 0 ? songs : (List<SongItem>) results.values;
            notifyDataSetChanged();
        }
    }
}
