/*
 * Shows one event's match and the people registered in it. onCreateView reads the "event" JSON and
 * "matchId" from the fragment arguments and puts the event on the match card. With a known match
 * id it loads the full match straight away. Otherwise getMatches first asks for the user's matches
 * in the event, takes the last one and then loads it in full. The full match is kept in the public
 * match field and its registrations are bound to the list. The two runnables tell the host that a
 * full match arrived or that no match was found, so they must be set before a reply comes back.
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Controllers.objects.MatchCard;
import com.norsalia.norsalia_android.Models.Adapters.ParticipantCardAdapter;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardMatchInfoTab extends Fragment {
    MatchCard matchCard;
    RecyclerView recyclerView;
    ProgressBar participantsSpinner;

    JSONObject event;
    /**
     * Null until getFullMatch succeeds; public so the host can read it once gotFullMatchCallback
     * runs.
     */
    public JSONObject match;
    /**
     * Zero means not yet known; a matchId of 0 sends onCreateView down the getMatches path.
     */
    int eventId = 0;
    int matchId = 0;

    /**
     * Set through the setters below; the first runs after a full match is shown, the second when
     * the match list is empty or a request fails.
     */
    Runnable gotFullMatchCallback;
    Runnable noMatchCallback;
    public DashboardMatchInfoTab() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard_match_info_tab, container, false);
        // The card is a child fragment declared in the inflated layout, so it can only be looked
        // up after inflate.
        matchCard = (MatchCard) getChildFragmentManager().findFragmentById(R.id.matchCard);
        participantsSpinner = (ProgressBar) view.findViewById(R.id.participantsSpinner);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);

        // If the "event" string fails to parse, the rest of the block is skipped, so eventId and
        // matchId stay 0 and getMatches runs.
        Bundle args = getArguments();
        try {
            this.event = new JSONObject(args.getString("event"));
            matchCard.fillWithEvent(event);
            eventId = event.optInt("id");
            matchId = args.getInt("matchId");
        } catch(JSONException je) {

        }

        // For example, matchId 42 requests matches/42 directly, while 0 first searches the event's
        // matches for the current persona.
        if(matchId != 0) {
            getFullMatch();
        } else {
            getMatches();
        }
        return view;
    }

    /**
     * Get match if you don't have a match id
     */
    private void getMatches() {
        Networker.Callback successCallback = (data, maxPage, errorMessage) -> {
            JSONArray matchesArray = data.optJSONArray("data");
            if(matchesArray != null) {
                if(matchesArray.length() == 0) {
                    if (noMatchCallback != null) {
                        noMatchCallback.run();
                    }
                } else {
                    //the last match in the list is taken as the user's current match
                    JSONObject lastMatch = matchesArray.optJSONObject(matchesArray.length() -1);
                    // With three matches returned, index 2 is used, and its id is stored in
                    // matchId before getFullMatch builds its URL from it.
                    if(lastMatch != null) {
                        matchCard.fillWithMatch(lastMatch);
                        matchId = lastMatch.optInt("id");
                        getFullMatch();
                    }
                }
            }
        };

        Networker.Callback failureCallback = ((data, maxPage, errorMessage) -> {
            participantsSpinner.setVisibility(View.INVISIBLE);
            noMatchCallback.run();
        });

        // The query filters the event's matches to those in which the current persona is a
        // participant.
        int personaId = Norsalia.getInstance().user.getCurrentPersonaId();
        Norsalia.getInstance().networker.userCallApi("events/" + eventId + "/matches?participant_id=" + personaId, false, Request.Method.GET, new HashMap<>(), successCallback, failureCallback);
    }

    /**
     * Get match if you already have match id
     */
    private void getFullMatch() {
        // The participant list is bound and the spinner hidden before the host is notified, so the
        // host sees match already set.
        Networker.Callback successCallback = (data, maxPage, errorMessage) -> {
            match = data;
            matchCard.fillWithMatch(data);
            addParticipants();
            participantsSpinner.setVisibility(View.INVISIBLE);
            if(gotFullMatchCallback != null) {
                gotFullMatchCallback.run();
            }
        };

        Networker.Callback failureCallback = ((data, maxPage, errorMessage) -> {
            participantsSpinner.setVisibility(View.INVISIBLE);
            noMatchCallback.run();
        });

        Norsalia.getInstance().networker.userCallApi("matches/" + matchId, false, Request.Method.GET, new HashMap<>(), successCallback, failureCallback);
    }

    private void addParticipants() {
        // When the match has no "match_registrations" array, no adapter is set and the list stays
        // empty.
        JSONArray registrations = match.optJSONArray("match_registrations");
        if(registrations != null){
            final ParticipantCardAdapter adapter = new ParticipantCardAdapter(registrations);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Stores the runnable only; it takes effect for replies that arrive after this call.
     */
    public void setGotFullMatchCallback(Runnable gotFullMatchCallback) {
        this.gotFullMatchCallback = gotFullMatchCallback;
    }

    public void setNoMatchCallback(Runnable noMatchCallback) {
        this.noMatchCallback = noMatchCallback;
    }
}
