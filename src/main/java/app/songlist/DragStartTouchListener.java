package app.songlist;

import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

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
        // The drag starts on the first touch-down on the handle.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Nothing happens until dragHolder is set, because the touch helper is reached through
            // it.
            if (adapter.dragHolder != null) {
                d.u.c.o touchHelper = ((TouchHelperOwner) adapter.dragHolder).activity.itemTouchHelper;
                // the upper byte group of the movement flags holds the drag directions
                if ((touchHelper.m.d(touchHelper.r_2, viewHolder) & 0xff0000) == 0) {
                    Log.e("ItemTouchHelper", "Start drag has been called but dragging is not enabled");
                } else if (viewHolder.itemView.getParent() != touchHelper.r_2) {
                    Log.e("ItemTouchHelper",
                            "Start drag has been called with a view holder which is not a child of the RecyclerView which is controlled by this ItemTouchHelper.");
                } else {
                    // Any earlier tracker is recycled before a new one is obtained, so velocity is
                    // measured fresh for this drag.
                    VelocityTracker tracker = touchHelper.t;
                    if (tracker != null) {
                        tracker.recycle();
                    }
                    touchHelper.t = VelocityTracker.obtain();
                    touchHelper.i = 0.0F;
                    touchHelper.h = 0.0F;
                    touchHelper.r(viewHolder, 2);
                }
            }
        }
        // Returning false leaves the event to the view's other handlers.
        return false;
    }

}
