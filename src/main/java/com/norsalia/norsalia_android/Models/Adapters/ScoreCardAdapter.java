package com.norsalia.norsalia_android.Models.Adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.objects.ScoreCard;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreCardAdapter extends RecyclerView.Adapter<ScoreCardAdapter.ScoreCardViewHolder> {
    /**
     * Every holder bound so far, one per row and in row order; getScores reads scores from these.
     */
    public ArrayList<ScoreCardViewHolder> viewHolders = new ArrayList();

    JSONArray registrations;
    private boolean fillScores = false;

    public ScoreCardAdapter(JSONArray newRegistrations){
        registrations = newRegistrations;
    }

    @Override
    public int getItemCount() {
        return registrations != null ? registrations.length() : 0;
    }

    public boolean fullyLoaded() {
        // True once as many holders as registrations have been bound; each row has its own
        // holder (see getItemViewType).
        return registrations.length() == viewHolders.size();
    }

    public JSONArray getScores(){
        // Returns null until every row has been bound, so partial score sets are never sent.
        if (!fullyLoaded()){
            return null;
        } else {
            JSONArray scores = new JSONArray();
            // Order follows row order, which is registration order.
            for (int i = 0; i < viewHolders.size(); i++) {
                ScoreCard tempScoreCard = viewHolders.get(i).scoreCard;
                scores.put(tempScoreCard.getScores());
            }
            return scores;
        }
    }

    public void setFillScores(boolean bool) {
        fillScores = bool;
    }

    /**
     * Each row is its own view type, so a holder, and the scores typed into it, is never reused
     * for another row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public ScoreCardAdapter.ScoreCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ScoreCard scoreCard = new ScoreCard();

        // Set mode
        if (registrations.length() == 2) {
            scoreCard.twoPlayerMode = true;
        }

        View scoreCardView = scoreCard.onCreateView(LayoutInflater.from(parent.getContext()), parent, null);
        ScoreCardViewHolder scoreCardViewHolder = new ScoreCardViewHolder(scoreCardView, scoreCard);
        return scoreCardViewHolder;
    }

    @Override
    public void onBindViewHolder(ScoreCardViewHolder holder, int position) {
        try {
            JSONObject matchRegistration = registrations.getJSONObject(position);
            holder.scoreCard.fill(matchRegistration);
            // The stepper's maximum equals the number of registrations, e.g. 4 players allow
            // values up to 4.
            holder.scoreCard.setMaxStepperValue(registrations.length());

            // contains() stops a rebound holder from being counted twice; the sort keeps rows in
            // order when they are first bound out of order, e.g. from the bottom up.
            if (!viewHolders.contains(holder)) {
                viewHolders.add(holder);
                Collections.sort(viewHolders, (first, second) -> first.getItemViewType() - second.getItemViewType());
            }

            // Fill
            if (fillScores) {
                holder.scoreCard.fillScores();
            }

        } catch (JSONException e) {}
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public class ScoreCardViewHolder extends RecyclerView.ViewHolder {
        public ScoreCard scoreCard;
        ScoreCardViewHolder(View v, ScoreCard scoreCard){
            super(v);
            this.scoreCard = scoreCard;
        }
    }
}
