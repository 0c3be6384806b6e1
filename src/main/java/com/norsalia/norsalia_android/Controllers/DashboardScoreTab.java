/*
 * Drives the score tab for one match: showing entered scores and letting the user submit, approve
 * or dispute them. The host calls setMatch with the match JSON and then fillUI, which needs the
 * views from onCreateView. fillUI reads the match and result statuses, builds a ScoreCardAdapter
 * and a new ScoreManager, and decides which buttons are visible. Submit passes through the status
 * gate in score(). Approve and dispute delegate to ScoreManager, with callbacks that show a dialog
 * and, on success, refresh. refreshPage, the ScoreManagerInterface hook, fetches matches/<id>
 * again and reruns fillUI, so the screen is rebuilt from the latest server copy each time.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Models.Adapters.ScoreCardAdapter;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.ScoreManager;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DashboardScoreTab extends Fragment implements ScoreManager.ScoreManagerInterface {
    RecyclerView recyclerView;
    ProgressBar spinner;
    LinearLayout userActionView;
    Button approveButton;
    Button disputeButton;
    Button submitButton;

    /**
     * Cached by fillUI from the match's "status" and read by score() for its gate.
     */
    String matchStatus;
    JSONObject match;
    JSONObject format;
    /**
     * Taken from the match's "id" in setMatch; used for the refetch URL and handed to
     * ScoreManager.
     */
    int matchId = 0;
    /**
     * Rebuilt on every fillUI, so after a refresh the click handlers reach the new instance.
     */
    private ScoreManager scoreManager;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dashboard_score_tab, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        userActionView = (LinearLayout) view.findViewById(R.id.userActionView);
        submitButton = (Button) view.findViewById(R.id.submitButton);
        // Handlers are bound once; they act on whatever match and scoreManager are current when
        // clicked.
        submitButton.setOnClickListener(l -> score());
        approveButton = (Button) view.findViewById(R.id.approveButton);
        approveButton.setOnClickListener(l -> approveScore());
        disputeButton = (Button) view.findViewById(R.id.disputeButton);
        disputeButton.setOnClickListener(l -> disputeScore());
        spinner = (ProgressBar) view.findViewById(R.id.spinner);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setFocusable(false);
        recyclerView.setFocusableInTouchMode(false);

        return view;
    }

    /**
     * Requires setMatch to have been called and the view to be created, since it reads match and
     * touches the buttons.
     */
    public void fillUI() {
        String resultStatus = match.optString("result_status");
        matchStatus = match.optString("status");
        format = match.optJSONObject("stage_template");

        JSONArray registrations = match.optJSONArray("match_registrations");
        if(registrations != null) {
            // Every action control is hidden and submit disabled first, so a refresh never keeps
            // buttons from the previous state.
            submitButton.setVisibility(View.INVISIBLE);
            submitButton.setEnabled(false);
            userActionView.setVisibility(View.INVISIBLE);
            final ScoreCardAdapter scoreCardAdapter = new ScoreCardAdapter(registrations);
            recyclerView.setAdapter(scoreCardAdapter);
            // ScoreManager gets the list, the "stage_template" format and the id; the
            // back-reference and shared spinner let it call refreshPage and show progress.
            scoreManager = new ScoreManager(recyclerView, format, matchId);
            scoreManager.scoreManagerInterface = this;
            scoreManager.spinner = spinner;

            // A "completed" match overrides the result status; submit stays disabled from above,
            // so it shows only as a final-results label.
            if(matchStatus.equals("completed")) {
                submitButton.setText(R.string.final_results);
                submitButton.setVisibility(View.VISIBLE);
                scoreCardAdapter.setFillScores(true);
            } else {
                // "pending" enables submit, "disputed" and "submitted" check what this user did,
                // and "confirmed" shows final results; any other value leaves every control
                // hidden.
                switch (resultStatus) {
                    case "pending":
                        submitButton.setText(R.string.submit_results);
                        submitButton.setVisibility(View.VISIBLE);
                        submitButton.setEnabled(true);
                        break;
                    case "disputed":
                    case "submitted":
                        scoreCardAdapter.setFillScores(true);
                        // A result of 0 shows "submitted" and 1 shows "confirmed"; any other value
                        // except -1, such as 2, shows "disputed". A result of -1 instead reveals
                        // the approve and dispute buttons.
                        int ret = scoreManager.determineIfUserSubmittedResults(match);
                        if (ret != -1) {
                            submitButton.setText(ret == 0 ? R.string.you_have_submitted_results : (ret == 1 ? R.string.you_have_confirmed_results : R.string.you_have_disputed_results));
                            submitButton.setVisibility(View.VISIBLE);
                        } else {
                            userActionView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case "confirmed":
                        scoreCardAdapter.setFillScores(true);
                        submitButton.setText(R.string.final_results);
                        submitButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // The spinner is hidden only on this path; a match without registrations leaves it as
            // it was.
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    public void score() {
        ArrayList<String> unallowedStatus = new ArrayList<>();
        unallowedStatus.add("posted");
        unallowedStatus.add("unposted");
        // The status is lowercased first, so "Posted" or "UNPOSTED" is also blocked with the error
        // dialog.
        if(unallowedStatus.contains(matchStatus.toLowerCase())) {
            new AlertDialog.Builder(recyclerView.getContext())
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Can't score match that has not started")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                    })
                    .show();
        } else {
            scoreManager.score();
        }
    }

    /**
     * Shows the spinner, then asks ScoreManager to approve; success refreshes the tab, while
     * failure keeps the current screen and only reports the error.
     */
    public void approveScore() {
        Networker.Callback successCallback = (data, maxPage, errorMessage) -> {
            new AlertDialog.Builder(recyclerView.getContext())
                    .setTitle("Success")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Results approved, awaiting host action")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                    })
                    .show();
            spinner.setVisibility(View.INVISIBLE);
            refreshPage();
        };

        Networker.Callback failureCallback = ((data, maxPage, errorMessage) -> {
            new AlertDialog.Builder(recyclerView.getContext())
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Unable to approve score, please try again")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                    })
                    .show();
            spinner.setVisibility(View.INVISIBLE);
        });

        spinner.setVisibility(View.VISIBLE);
        scoreManager.approveScore(match, successCallback, failureCallback);
    }

    /**
     * Mirrors approveScore but calls ScoreManager.disputeScore; success refreshes the match, so
     * the buttons then reflect the disputed state.
     */
    public void disputeScore() {
        Networker.Callback successCallback = (data, maxPage, errorMessage) -> {
            new AlertDialog.Builder(recyclerView.getContext())
                    .setTitle("Success")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Results disputed, awaiting host action")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                    })
                    .show();
            spinner.setVisibility(View.INVISIBLE);
            refreshPage();
        };

        Networker.Callback failureCallback = ((data, maxPage, errorMessage) -> {
            new AlertDialog.Builder(recyclerView.getContext())
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Unable to dispute score, please try again")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                    })
                    .show();
            spinner.setVisibility(View.INVISIBLE);
        });

        spinner.setVisibility(View.VISIBLE);
        scoreManager.disputeScore(match, successCallback, failureCallback);
    }

    /** ScoreManagerInterface methods **/
    @Override
    public void refreshPage() {
        getFullMatch();
    }

    /**
     * On success the spinner is hidden by fillUI when the match has registrations; on failure the
     * old match and UI are kept.
     */
    private void getFullMatch() {
        spinner.setVisibility(View.VISIBLE);
        Networker.Callback successCallback = (data, maxPage, errorMessage) -> {
            match = data;
            fillUI();
        };

        Networker.Callback failureCallback = ((data, maxPage, errorMessage) -> {
            new AlertDialog.Builder(recyclerView.getContext())
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Unable to refresh")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                    })
                    .show();
            spinner.setVisibility(View.INVISIBLE);
        });

        Norsalia.getInstance().networker.userCallApi("matches/" + matchId, false, Request.Method.GET, new HashMap<>(), successCallback, failureCallback);
    }

    public void setMatch(JSONObject match) {
        this.match = match;
        // optInt yields 0 when "id" is missing, and a later refresh would then request matches/0.
        matchId = match.optInt("id");
    }
}
