/*
 * Shows each device of the list handed to setDevices as a card with its name and connection light,
 * and passes card taps and swipes on to the callback given at construction. The adapter and its
 * owner share one list: drags reorder it in place and swipes remove from it, so the owner's list
 * changes too. Until setDevices is called the list is null and no cards are shown. The view holder
 * reads the shared list by its current position when a card is tapped, and greys or whitens its
 * card when the touch helper reports a drag or swipe.
 */
package com.norvilio.togglit.proto;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each device of the list it is handed as a card, and reports taps and swipes.
 */
public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.CardViewHolder>
        implements ItemTouchHelperAdapter {

    public interface TogglitCardClickAndDismissCallback {
        void onClick(TogglitDevice device);

        void onDismiss(TogglitDevice device);
    }

    private final TogglitCardClickAndDismissCallback callback;
    private List<TogglitDevice> devices;

    public RecyclerListAdapter(TogglitCardClickAndDismissCallback callback) {
        this.callback = callback;
    }

    /**
     * The adapter keeps this very list, so its owner's changes show after a notify.
     */
    public void setDevices(List<TogglitDevice> devices) {
        this.devices = devices;
        notifyDataSetChanged();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new CardViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.togglit_card, parent, false));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        TogglitDevice device = devices.get(position);
        holder.name.setText(device.getName());
        holder.led.setStatus(device.getStatus());
    }

    @Override
    public int getItemCount() {
        // A null list, before setDevices, counts as no cards rather than failing.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Removing first and then inserting shifts the cards in between. For example, moving from
        // 0 to 2 in [A, B, C] removes A to give [B, C], then inserts it at 2 to give [B, C, A].
        devices.add(toPosition, devices.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }

    /**
     * The device leaves the list before its owner hears of it.
     */
    @Override
    public void onItemDismiss(RecyclerView.ViewHolder viewHolder, int position) {
        TogglitDevice device = devices.remove(position);
        // The removal is announced to the RecyclerView before the callback runs, so the view
        // already matches the shortened list.
        notifyItemRemoved(position);
        callback.onDismiss(device);
    }

    class CardViewHolder extends RecyclerView.ViewHolder
            implements ItemTouchHelperViewHolder, View.OnClickListener {
        private final TextView name;
        private final ConnectionLed led;

        CardViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.device_name);
            led = itemView.findViewById(R.id.connection_led);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A holder whose item was just removed, or is not yet laid out, has no position; a tap
            // on it is ignored instead of reading a wrong index.
            if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                TogglitDevice device = devices.get(getAdapterPosition());
                callback.onClick(device);
                // The light is read again after the callback, because the callback may have
                // changed the device's status. A connect() started by the tap sets CONNECTING, so
                // the card turns yellow at once.
                led.setStatus(device.getStatus());
            }
        }

        @Override
        public void onItemSelected() {
            // Called through SimpleItemTouchHelperCallback when a drag or swipe of this card
            // begins.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // Restores the card's colour when the touch helper releases it, whether it was dropped
            // or swiped back.
            itemView.setBackgroundColor(Color.WHITE);
        }
    }
}
