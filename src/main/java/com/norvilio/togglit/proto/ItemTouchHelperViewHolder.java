package com.norvilio.togglit.proto;

/**
 * Interface to notify an item ViewHolder of relevant callbacks from {@link ItemTouchHelper.Callback}.
 */
public interface ItemTouchHelperViewHolder {

    /**
     * Runs when the touch helper selects this item.
     */
    void onItemSelected();

    /**
     * Runs when that selection ends.
     */
    void onItemClear();
}
