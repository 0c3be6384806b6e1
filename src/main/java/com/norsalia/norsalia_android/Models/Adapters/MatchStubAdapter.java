package com.norsalia.norsalia_android.Models.Adapters;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.objects.MatchStub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills MatchStub holders
 */

public class MatchStubAdapter extends RecyclerView.Adapter<MatchStubAdapter.MatchStubViewHolder> {

    private JSONArray matches;
    /**
     * Seconds elapsed since the adapter was created, increased once per second on the handler's
     * thread.
     */
    private int timerOffset = 0;
    /**
     * Set once the list leaves its screen; the count then stops reposting itself.
     */
    private boolean released = false;

    public MatchStubAdapter(JSONArray matches) {
        this.matches = matches;

        // Counts seconds since creation so newly bound stubs start their timers in sync
        final Handler handler = new Handler();
        Runnable matchStubRunner = new Runnable() {
            @Override
            public void run() {
                timerOffset++;
                // Reposts itself until the adapter is released.
                if (!released) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(matchStubRunner, 1000);
    }

    @Override
    public int getItemCount() {
        return matches != null ? matches.length() : 0;
    }

    public MatchStubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        MatchStub matchStub = new MatchStub();
        View cardView = matchStub.onCreateView(LayoutInflater.from(parent.getContext()), parent, null);
        MatchStubViewHolder viewHolder = new MatchStubViewHolder(cardView, matchStub);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final MatchStubViewHolder viewHolder, int position) {
        try {
            JSONObject match = (JSONObject) matches.get(position);
            viewHolder.matchStub.fill(match);
            // Passing the shared offset keeps stubs bound at different times counting from the
            // same start.
            viewHolder.matchStub.startTimer(timerOffset);
        } catch(JSONException e) {
        }
    }

    @Override
    public void onViewRecycled(final MatchStubViewHolder viewHolder) {
        // Cleans the stub when its holder is recycled, before the holder is bound to another
        // match.
        viewHolder.matchStub.clean();
    }

    /**
     * Stops the count. The list's fragment calls it when its view ends; a list that replaces this
     * adapter, as a refresh does, detaches it.
     */
    public void release() {
        released = true;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        release();
    }

    public class MatchStubViewHolder extends RecyclerView.ViewHolder {

        MatchStub matchStub;

        MatchStubViewHolder(View itemView, MatchStub matchStub) {
            super(itemView);
            this.matchStub = matchStub;
        }
    }
}
