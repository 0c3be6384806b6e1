/*
 * Turns a JSON array of participants into ParticipantStub views for a RecyclerView. Binding fills
 * the stub from the participant at its position. Recycling calls clearImages on the stub before
 * its holder is reused; nothing else is reset there.
 */
package com.norsalia.norsalia_android.Models.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.objects.ParticipantStub;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fills ParticipantStub holders and clears their images when recycled
 */

public class ParticipantStubAdapter extends RecyclerView.Adapter<ParticipantStubAdapter.ParticipantStubViewHolder> {

    /**
     * null counts as an empty list.
     */
    JSONArray participants;

    public ParticipantStubAdapter(JSONArray participants) {
        this.participants = participants;
    }

    @Override
    public int getItemCount() {
        return participants != null ? participants.length() : 0;
    }

    public ParticipantStubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ParticipantStub participantStub = new ParticipantStub();
        View participantStubView = participantStub.onCreateView( LayoutInflater.from(parent.getContext()), parent, null);
        ParticipantStubViewHolder viewHolder = new ParticipantStubViewHolder(participantStubView, participantStub);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ParticipantStubViewHolder viewHolder, int position) {
        try {
            // The broad catch covers both JSONException from an out-of-range position and
            // ClassCastException from an element that is not an object; either one leaves the stub
            // unfilled.
            JSONObject participant = (JSONObject) participants.get(position);
            viewHolder.participantStub.fill(participant);
        } catch(Exception e) {
        }
    }

    @Override
    public void onViewRecycled(final ParticipantStubViewHolder holder) {
        // Runs before the holder is handed back for reuse with another participant.
        holder.participantStub.clearImages();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView rv) {
        super.onAttachedToRecyclerView(rv);
    }

    public class ParticipantStubViewHolder extends RecyclerView.ViewHolder {

        ParticipantStub participantStub;

        ParticipantStubViewHolder(View itemView, ParticipantStub participantStub) {
            super(itemView);
            this.participantStub = participantStub;
        }
    }
}
