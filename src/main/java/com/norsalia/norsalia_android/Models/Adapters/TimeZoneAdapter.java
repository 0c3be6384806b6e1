/*
 * Lists time-zone JSON objects as RecyclerView rows, each drawn by a TimeZoneStub whose view is
 * sized to 8.5% of the display height. Binding fills the stub from the item at its position. When
 * a callback has been set, a tap passes that item to it with code 0.
 */
package com.norsalia.norsalia_android.Models.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.objects.TimeZoneStub;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeZoneAdapter extends RecyclerView.Adapter<TimeZoneAdapter.TimeZoneViewHolder> {

    /**
     * Source items; null gives zero rows.
     */
    JSONArray timeZones;
    /**
     * Tap callback; while it is null, binding attaches no listener.
     */
    Networker.Callback onClickFunction;

    public TimeZoneAdapter(JSONArray newTimeZones) {
        timeZones = newTimeZones;
    }

    public void setOnClickFunction(Networker.Callback onClickFunction) {
        this.onClickFunction = onClickFunction;
    }

    @Override
    public int getItemCount() {
        return timeZones != null ? timeZones.length() : 0;
    }

    @Override
    public TimeZoneAdapter.TimeZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TimeZoneStub timeZoneStub = new TimeZoneStub();
        View timeZoneStubView = timeZoneStub.onCreateView(LayoutInflater.from(parent.getContext()), parent, null);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) parent.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        // The cast relies on the stub's view carrying RecyclerView layout params from being
        // inflated against this parent.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)timeZoneStubView.getLayoutParams();
        layoutParams.height = (int) (height * 0.085);
        timeZoneStubView.setLayoutParams(layoutParams);
        TimeZoneAdapter.TimeZoneViewHolder timeZoneViewHolder = new TimeZoneAdapter.TimeZoneViewHolder(timeZoneStubView, timeZoneStub);
        return timeZoneViewHolder;
    }

    @Override
    public void onBindViewHolder(TimeZoneAdapter.TimeZoneViewHolder holder, int position) {
        try {
            // The lambda captures this item, so a tap reports the time zone that was bound, not
            // whatever the position holds later.
            final JSONObject timeZone = timeZones.getJSONObject(position);
            holder.timeZoneStub.fill(timeZone);

            if (onClickFunction != null)
                holder.itemView.setOnClickListener(view -> {
                    onClickFunction.operation(timeZone, 0, null);
                });
        } catch (Exception e) {}
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Keeps the TimeZoneStub paired with its view so binding can fill it directly.
     */
    public class TimeZoneViewHolder extends RecyclerView.ViewHolder {
        public TimeZoneStub timeZoneStub;
        TimeZoneViewHolder(View v, TimeZoneStub timeZoneStub){
            super(v);
            this.timeZoneStub = timeZoneStub;
        }
    }
}
