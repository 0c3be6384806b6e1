/*
 * Shows venue JSON objects as RecyclerView rows of VenueCard views, keeping each card's own
 * inflated size. Binding fills the card from the item at its position and, when a callback is set,
 * makes a tap pass that venue to it with code 0. Recycled holders are cleared before reuse.
 */
package com.norsalia.norsalia_android.Models.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.objects.VenueCard;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueCardAdapter extends RecyclerView.Adapter<VenueCardAdapter.VenueCardViewHolder> {

    /**
     * Source items; null gives zero rows.
     */
    JSONArray venues;
    private Networker.Callback onClickFunction;

    public VenueCardAdapter(JSONArray newVenues){
        venues = newVenues;
    }
    public void setOnClickFunction(Networker.Callback onClickFunction) {
        this.onClickFunction = onClickFunction;
    }

    @Override
    public int getItemCount() {
        return venues != null ? venues.length() : 0;
    }

    @Override
    public VenueCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VenueCard venueCard = new VenueCard();
        View venueCardView = venueCard.onCreateView(LayoutInflater.from(parent.getContext()), parent, null);
        // Unlike the stub adapters, no height override is applied here.
        VenueCardViewHolder venueCardViewHolder = new VenueCardViewHolder(venueCardView, venueCard);
        return venueCardViewHolder;
    }

    @Override
    public void onBindViewHolder(VenueCardViewHolder holder, final int position) {
        try {
            // The element is cast to JSONObject. The lambda below captures this object, so a tap
            // reports the venue that was bound.
            final JSONObject venue = (JSONObject) venues.get(position);
            holder.venueCard.fill(venue);

            if (onClickFunction != null)
                holder.itemView.setOnClickListener(view -> {
                    onClickFunction.operation(venue, 0, null);
                });
        } catch (JSONException e) {}
    }

    @Override
    public void onViewRecycled(VenueCardViewHolder holder){
        // Empties the card so a reused holder shows nothing of its previous venue.
        holder.venueCard.clear();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public class VenueCardViewHolder extends RecyclerView.ViewHolder {
        VenueCard venueCard;
        VenueCardViewHolder(View v, VenueCard venueCard){
            super(v);
            this.venueCard = venueCard;
        }
    }
}
