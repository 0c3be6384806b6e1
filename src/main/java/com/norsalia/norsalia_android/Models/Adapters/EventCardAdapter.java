/*
 * Turns a JSON array of events into a RecyclerView list of EventCard views. Each holder keeps the
 * EventCard that built its view, so binding fills that card from the event at its position and
 * recycling clears it. A tap passes the event to the click callback if one is set; otherwise it
 * opens EventPage with the event as JSON text.
 */
package com.norsalia.norsalia_android.Models.Adapters;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.EventPage;
import com.norsalia.norsalia_android.Controllers.objects.EventCard;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the click events for EventCards and fills them
 */

public class EventCardAdapter extends RecyclerView.Adapter<EventCardAdapter.EventCardViewHolder> {

    /**
     * The adapter reads this array and never changes it; null counts as an empty list.
     */
    JSONArray events;
    private Networker.Callback onClickFunction;

    public EventCardAdapter(JSONArray events) {
        this.events = events;
    }

    /**
     * The callback is checked when a card is tapped, so one set after binding still applies to
     * cards already on screen.
     */
    public void setOnClickFunction(Networker.Callback cb) { this.onClickFunction = cb; }

    @Override
    public int getItemCount() {
        return events != null ? events.length() : 0;
    }

    public EventCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        EventCard card = new EventCard();
        View cardView = card.onCreateView( LayoutInflater.from(parent.getContext()), parent, null);
        EventCardViewHolder viewHolder = new EventCardViewHolder(cardView, card);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final EventCardViewHolder viewHolder, int position) {
        JSONObject event = null;

        try {
            // get throws JSONException for an out-of-range position, and then this holder gets
            // neither a fill nor a click listener.
            event = (JSONObject) events.get(position);
            viewHolder.eventCard.fill(event);
            // event is assigned twice, so it is not effectively final; the lambda needs this final
            // copy to capture it.
            final JSONObject finalEvent = event;
            viewHolder.itemView.setOnClickListener( v -> {
                if (onClickFunction != null) {
                    // The 0 and null fill the callback's page-index and message slots.
                    onClickFunction.operation( finalEvent, 0, null);
                } else {
                    Intent open = new Intent(viewHolder.itemView.getContext(), EventPage.class);
                    // EventPage receives the event as its JSON string under the "event" extra.
                    open.putExtra("event", finalEvent.toString());
                    viewHolder.itemView.getContext().startActivity(open);
                }
            });
        } catch(JSONException e) {
        }
    }

    @Override
    public void onViewRecycled(final EventCardViewHolder holder) {
        // Clears the card before its holder is bound to another event.
        holder.eventCard.clear();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
    }

    public class EventCardViewHolder extends RecyclerView.ViewHolder {

        EventCard eventCard;

        EventCardViewHolder(View itemView, EventCard eventCard) {
            super(itemView);
            this.eventCard = eventCard;
        }
    }
}
