/*
 * Shows one match as a card. onCreateView inflates the layout, caches its views and gives the list
 * an empty PersonaStubAdapter. fill then reads a match JSON object into the status icon, the
 * chronometer, the name line and the participant list. fill stores the upper-cased status and the
 * elapsed seconds in fields that startTimer reads later, so startTimer only has an effect after a
 * fill whose status is STARTED. clean empties the texts, stops the chronometer and detaches the
 * adapter so the card can be filled again; all three methods use views set in onCreateView and
 * must not run before it.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Adapters.PersonaStubAdapter;
import com.norsalia.norsalia_android.Models.SupportModels.FontAwesomeTextView;
import com.norsalia.norsalia_android.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MatchStub extends Fragment {

    private TextView matchInfoText;
    private Chronometer timer;
    private FontAwesomeTextView faTextView;
    private RecyclerView recyclerView;
    /**
     * Holds the last status from fill, upper-cased; the empty default keeps startTimer from
     * starting anything before fill has run.
     */
    private String status = "";
    /**
     * Elapsed match time in seconds, as of the last fill plus any seconds startTimer has added
     * since.
     */
    private int totalSeconds = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View thisFragment = inflater.inflate(R.layout.object_match_stub, container, false);
        matchInfoText = (TextView) thisFragment.findViewById(R.id.matchInfoText);
        faTextView = (FontAwesomeTextView) thisFragment.findViewById(R.id.faTextView);
        timer = (Chronometer) thisFragment.findViewById(R.id.timer);
        recyclerView = (RecyclerView) thisFragment.findViewById(R.id.recyclerView);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        // An empty adapter is set at once so the list has one before fill swaps in the real data.
        PersonaStubAdapter adapter = new PersonaStubAdapter(new JSONArray());
        recyclerView.setAdapter(adapter);

        return thisFragment;
    }

    public void fill (final JSONObject matchData) {

        // optString gives "" for a missing status, which falls to the default branch below.
        status = matchData.optString("status").toUpperCase();
        JSONObject clock = matchData.optJSONObject("clock");
        // Without a clock object nothing on the card changes, not even the name line or the
        // participant list.
        if (clock != null) {
            totalSeconds = clock.optInt("elapsed");
            switch (status) {
                case ("STARTED"):
                    faTextView.setText(R.string.fa_clock_o);
                    // Putting the base that many milliseconds in the past makes the chronometer
                    // count on from the elapsed time, e.g. elapsed 90 puts the base 90000 ms back,
                    // so it shows 01:30 and keeps running.
                    timer.setBase(SystemClock.elapsedRealtime() - (totalSeconds * 1000));
                    timer.start();
                    break;
                case ("PAUSED"):
                    faTextView.setText(R.string.fa_pause);
                    // Paused and stopped matches get the same base, so the chronometer shows the
                    // elapsed time, but it is not started.
                    timer.setBase(SystemClock.elapsedRealtime() - (totalSeconds * 1000));
                    break;
                case ("STOPPED"):
                    faTextView.setText(R.string.fa_stop);
                    timer.setBase(SystemClock.elapsedRealtime() - (totalSeconds * 1000));
                    break;
                default:
                    // Any other status, including "", replaces the chronometer text with the
                    // status itself.
                    timer.setText(status);
                    break;
            }

            //MatchInfo text box
            String name = matchData.optString("name", "Match");
            String locationString = "";
            JSONObject playfieldObject = matchData.optJSONObject("playfield");
            if (playfieldObject != null) {
                // The separator is added only when a playfield object exists; a playfield without
                // a name reads "No Playfield".
                locationString = "  |  " + playfieldObject.optString("name", "No Playfield");
            }
            matchInfoText.setText(name + locationString);

            //Get assignments, add to recycler
            JSONArray assignmentArray = matchData.optJSONArray("assignments");
            if (assignmentArray != null) {
                // Holds the positions of rank 1 participants; they match positions in
                // participantsArray because each pass that gets past the checks appends exactly
                // one participant.
                final ArrayList<Integer> winnersIndexArray = new ArrayList<>();
                JSONArray participantsArray = new JSONArray();
                for (int i = 0; i < assignmentArray.length(); ++ i) {
                    JSONObject assignment = assignmentArray.optJSONObject(i);
                    if (assignment == null) {
                        // A null assignment, registration or participant ends fill at once, so the
                        // list keeps its previous adapter and no partial list is shown.
                        return;
                    }
                    int rank = assignment.optInt("rank");
                    JSONObject registration = assignment.optJSONObject("registration");
                    if (registration == null) {
                        return;
                    }
                    JSONObject participant = registration.optJSONObject("participant");
                    if (participant == null) {
                        return;
                    }
                    participantsArray.put(participant);
                    if (rank == 1) {
                        winnersIndexArray.add(i);
                    }
                }
                PersonaStubAdapter adapter = new PersonaStubAdapter(participantsArray);
                adapter.setHighlightIndexArray(winnersIndexArray);
                // swapAdapter with false hands the new data to the list, so a second fill replaces
                // the whole list rather than adding to it.
                recyclerView.swapAdapter(adapter, false);
            }
        }
    }

    public void startTimer(Integer additionalSeconds) {
        // Only a running match restarts the timer; additionalSeconds accumulates in totalSeconds,
        // so 90 stored plus 5 gives a base 95000 ms back.
        if (status.equals("STARTED")) {
            if (additionalSeconds != null) {
                totalSeconds += additionalSeconds;
            }
            timer.setBase(SystemClock.elapsedRealtime() - (totalSeconds * 1000));
            timer.start();
        }
    }

    public void clean() {
        matchInfoText.setText("");
        timer.setText("");
        timer.stop();
        // Passing null detaches the adapter, leaving the list empty until the next fill.
        recyclerView.swapAdapter(null, false);
    }
}
