/*
 * Turns a JSON array of formats into FormatCard views for a RecyclerView and can set each card's
 * width to a fraction of the display width. The width is set once for each holder, when it is
 * created, so setWidthPercentage must be called before the list builds its holders. Binding fills
 * the card and, if a callback is set, makes a tap pass the format to it. Recycling clears the
 * card.
 */
package com.norsalia.norsalia_android.Models.Adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.objects.FormatCard;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the click events for FormatCards and fills them
 */

public class FormatCardAdapter extends RecyclerView.Adapter<FormatCardAdapter.FormatCardViewHolder> {

    JSONArray formats;
    /**
     * -1 keeps the width from the card's own layout; any other value is a fraction of the display
     * width.
     */
    double widthPercentage = -1;
    /**
     * Read at bind time, so only holders bound after it is set get a tap listener.
     */
    Networker.Callback onClickFunction;

    public FormatCardAdapter(JSONArray formats) {
        this.formats = formats;
    }

    @Override
    public int getItemCount() {
        return formats != null ? formats.length() : 0;
    }

    public void setOnClickFunction(Networker.Callback cb) {
        onClickFunction = cb;
    }

    public void setWidthPercentage(double widthPercentage) {
        this.widthPercentage = widthPercentage;
    }

    public FormatCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FormatCard card = new FormatCard();
        View cardView = card.onCreateView( LayoutInflater.from(parent.getContext()), parent, null);
        if (widthPercentage != -1) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            ((Activity) parent.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            // The cast needs the card view to already carry RecyclerView layout params.
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) cardView.getLayoutParams();
            // The cast truncates toward zero. For example, a display 1080 pixels wide with 0.8
            // gives 864 pixels.
            layoutParams.width = (int) (width * this.widthPercentage);
            cardView.setLayoutParams(layoutParams);
        }
        FormatCardViewHolder viewHolder = new FormatCardViewHolder(cardView, card);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final FormatCardViewHolder viewHolder, int position) {
        try {
            // An out-of-range position throws JSONException, which skips both the fill and the
            // listener.
            JSONObject format = (JSONObject) formats.get(position);
            viewHolder.formatCard.fill(format);
            if (onClickFunction != null) {
                viewHolder.itemView.setOnClickListener( v -> {
                    // The 0 and null fill the page-index and message slots.
                    onClickFunction.operation( format, 0, null );
                });
            }
        } catch(JSONException e) {
        }
    }

    @Override
    public void onViewRecycled(final FormatCardViewHolder holder) {
        holder.formatCard.clear();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
    }

    public class FormatCardViewHolder extends RecyclerView.ViewHolder {

        FormatCard formatCard;

        FormatCardViewHolder(View itemView, FormatCard formatCard) {
            super(itemView);
            this.formatCard = formatCard;
        }
    }
}
