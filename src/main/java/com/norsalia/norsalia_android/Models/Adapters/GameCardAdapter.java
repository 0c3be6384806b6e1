/*
 * Turns a JSON array of games into GameCard views for a RecyclerView. Binding fills the card and
 * always installs a tap listener. The listener looks for the click callback only when tapped, so a
 * tap does nothing until setOnClickFunction has been called. Recycling clears the card.
 */
package com.norsalia.norsalia_android.Models.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.objects.GameCard;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the click events for GameCards and fills them
 */

public class GameCardAdapter extends RecyclerView.Adapter<GameCardAdapter.GameCardViewHolder> {

    /**
     * null counts as an empty list.
     */
    JSONArray games;
    private Networker.Callback onClickFunction;

    public GameCardAdapter(JSONArray games) {
        this.games = games;
    }

    public void setOnClickFunction(Networker.Callback cb) { this.onClickFunction = cb; }

    @Override
    public int getItemCount() {
        return games != null ? games.length() : 0;
    }

    public GameCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GameCard card = new GameCard();
        View cardView = card.onCreateView( LayoutInflater.from(parent.getContext()), parent, null);
        GameCardViewHolder viewHolder = new GameCardViewHolder(cardView, card);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final GameCardViewHolder viewHolder, int position) {
        try {
            // An out-of-range position throws JSONException and leaves the holder unfilled, with
            // no new listener.
            JSONObject game = (JSONObject) games.get(position);
            viewHolder.gameCard.fill(game);
            viewHolder.itemView.setOnClickListener( v -> {
                if (onClickFunction != null) {
                    // The 0 and null fill the page-index and message slots.
                    onClickFunction.operation( game, 0, null);
                }
            });
        } catch(JSONException e) {
        }
    }

    @Override
    public void onViewRecycled(final GameCardViewHolder holder) {
        // Clears the card so its holder can show another game.
        holder.gameCard.clear();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
    }

    public class GameCardViewHolder extends RecyclerView.ViewHolder {

        GameCard gameCard;

        GameCardViewHolder(View itemView, GameCard gameCard) {
            super(itemView);
            this.gameCard = gameCard;
        }
    }
}
