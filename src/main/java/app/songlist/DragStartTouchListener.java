/*
 * When a finger goes down on a row's drag handle, this starts dragging that row. It uses the
 * ItemTouchHelper held by the activity that is reachable through the adapter's touchListener.
 */
package app.songlist;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

//drag button touchlistener
public final class DragStartTouchListener implements View.OnTouchListener {

    public final SongAdapter adapter;
    public final RecyclerView.ViewHolder viewHolder;

    public DragStartTouchListener(SongAdapter adapter, RecyclerView.ViewHolder viewHolder) {
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Nothing happens until touchListener is set, because the touch helper is reached
            // through it.
            if (adapter.touchListener != null) {
                ItemTouchHelper touchHelper = adapter.touchListener.activity.itemTouchHelper;
                touchHelper.startDrag(viewHolder);
            }
        }
        // Returning false leaves the event unconsumed, so the view's normal touch handling still
        // runs.
        return false;
    }

}
