package com.norvilio.togglit.proto;

import android.support.v7.widget.RecyclerView;

/**
 * Interface to notify an adapter of move and dismiss events from {@link ItemTouchHelper.Callback}.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called when an item has been dragged.
     *
     * @param fromPosition The start position of the moved item.
     * @param toPosition   The resolved position of the moved item.
     * @return True if the item was moved to the new adapter position.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when an item has been dismissed by a swipe.
     *
     * @param viewHolder The holder of the dismissed item.
     * @param position   The position of the item dismissed.
     */
    void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position);
}
