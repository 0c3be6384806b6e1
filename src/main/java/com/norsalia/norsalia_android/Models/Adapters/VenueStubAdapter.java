/*
 * Lists venue JSON objects as RecyclerView rows of VenueStub views, each set to 10% of the display
 * height. Binding fills the stub from the item at its position. When a callback has been set, a
 * tap passes that venue to it with code 0. Recycled holders are cleared before they are reused.
 */
package com.norsalia.norsalia_android.Models.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.objects.VenueStub;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;

import org.json.JSONArray;
import org.json.JSONObject;

public class VenueStubAdapter extends RecyclerView.Adapter<VenueStubAdapter.VenueStubViewHolder> {

    /**
     * Source items; null gives zero rows.
     */
    JSONArray venues;
    private Networker.Callback onClickFunction;

    public VenueStubAdapter(JSONArray newVenues){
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
    public VenueStubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        VenueStub venueStub = new VenueStub();
        View venueStubView = venueStub.onCreateView(LayoutInflater.from(parent.getContext()), parent, null);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) parent.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        // The cast relies on the stub's view carrying RecyclerView layout params from being
        // inflated against this parent.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)venueStubView.getLayoutParams();
        layoutParams.height = (int) (height * 0.1);
        venueStubView.setLayoutParams(layoutParams);
        VenueStubViewHolder venueStubViewHolder = new VenueStubViewHolder(venueStubView, venueStub);
        return venueStubViewHolder;
    }

    @Override
    public void onBindViewHolder(VenueStubViewHolder holder, final int position) {
        try {
            // The lambda below captures this object, so a tap reports the venue that was bound.
            final JSONObject venue = venues.getJSONObject(position);
            holder.venueStub.fill(venue);
            if (onClickFunction != null)
                holder.itemView.setOnClickListener(view -> {
                    onClickFunction.operation(venue, 0, null);
                });
        } catch (Exception e) {}
    }

    @Override
    public void onViewRecycled(VenueStubViewHolder holder){
        // Empties the stub so a reused holder shows nothing of its previous venue.
        holder.venueStub.clear();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public class VenueStubViewHolder extends RecyclerView.ViewHolder {
        public VenueStub venueStub;
        VenueStubViewHolder(View v, VenueStub venueStub){
            super(v);
            this.venueStub = venueStub;
        }
    }
}
