/*
 * Turns a JSON array of participants into ParticipantCard views for a RecyclerView, filling each
 * card from the object at its position. The cards have no tap handling and no recycle hook, so a
 * reused card is filled again by the next bind without being cleared first.
 */
package com.norsalia.norsalia_android.Models.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.objects.ParticipantCard;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills ParticipantCard holders
 */

public class ParticipantCardAdapter extends RecyclerView.Adapter<ParticipantCardAdapter.ParticipantCardViewHolder> {

    /**
     * null counts as an empty list.
     */
    JSONArray participants;

    public ParticipantCardAdapter(JSONArray participants) {
        this.participants = participants;
    }

    @Override
    public int getItemCount() {
        return participants != null ? participants.length() : 0;
    }

    public ParticipantCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ParticipantCard card = new ParticipantCard();
        View cardView = card.onCreateView( LayoutInflater.from(parent.getContext()), parent, null);
        ParticipantCardViewHolder viewHolder = new ParticipantCardViewHolder(cardView, card);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ParticipantCardViewHolder viewHolder, int position) {
        try {
            // getJSONObject throws JSONException for an out-of-range position or an element that
            // is not an object, and the card is then left unfilled.
            JSONObject participant = participants.getJSONObject(position);
            viewHolder.participantCard.fill(participant);
        } catch(JSONException e) {
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
    }

    public class ParticipantCardViewHolder extends RecyclerView.ViewHolder {

        ParticipantCard participantCard;

        ParticipantCardViewHolder(View itemView, ParticipantCard participantCard) {
            super(itemView);
            this.participantCard = participantCard;
        }
    }
}
