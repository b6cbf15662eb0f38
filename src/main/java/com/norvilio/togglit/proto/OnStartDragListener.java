package com.norvilio.togglit.proto;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a view holder ask the list's owner to start a drag.
 */
public interface OnStartDragListener {

    /**
     * Called when a view is requesting a start of a drag.
     *
     * @param viewHolder The holder of the view to drag.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);

}
