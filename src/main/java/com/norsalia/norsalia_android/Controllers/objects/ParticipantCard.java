/*
 * Shows one standing as a card: fill reads the participant's name and headshot and the match
 * record from a standing JSON object into the views cached by onCreateView. The record is read
 * only when the standing has a registration. A top-level name, when present, replaces the
 * participant's name at the end.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ParticipantCard extends Fragment {

    TextView participantName;
    TextView playedNum;
    TextView wonNum;
    TextView wlNum;
    TextView eloNum;
    TextView rank;
    NetworkImageView participantHeadshot;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View thisFragment = inflater.inflate(R.layout.object_participant_card, container, false);
        participantName = (TextView) thisFragment.findViewById(R.id.participantName);
        playedNum = (TextView) thisFragment.findViewById(R.id.playedNum);
        wonNum = (TextView) thisFragment.findViewById(R.id.wonNum);
        wlNum = (TextView) thisFragment.findViewById(R.id.wlNum);
        eloNum = (TextView) thisFragment.findViewById(R.id.eloNum);
        rank = (TextView) thisFragment.findViewById(R.id.rankText);
        participantHeadshot = (NetworkImageView) thisFragment.findViewById(R.id.participantHeadshot);
        // The placeholder is set here so the headshot shows the default image before any fill.
        participantHeadshot.setDefaultImageResId(R.drawable.default_headshot);

        return thisFragment;
    }

    public void fill (final JSONObject standing) {

        JSONObject registration = standing.optJSONObject("registration");

        //Participant info
        if (registration != null) {
            JSONObject participant = registration.optJSONObject("participant");
            if (participant != null) {
                String name = participant.optString("name");
                participantName.setText(name);
                String headshotUrl = participant.optString("headshot");

                participantHeadshot.setDefaultImageResId(R.drawable.default_headshot);
                // The error image is also the default headshot, so a failed or empty URL still
                // leaves the default picture.
                participantHeadshot.setErrorImageResId(R.drawable.default_headshot);
                Norsalia.getInstance().networker.setImageFromUrl(participantHeadshot, headshotUrl);
            }

            //Record info
            JSONObject record = standing.optJSONObject("record");
            if (record != null) {
                int played = record.optInt("num_matches");
                int won = record.optInt("num_match_wins");
                // optDouble gives NaN for a missing ratio, and the format then shows NaN;
                // otherwise the ratio is shown to one decimal, e.g. 0.6667 shows as 0.7, using the
                // device locale's decimal sign.
                double wlRatio = record.optDouble("match_win_ratio");
                playedNum.setText(String.valueOf(played));
                wonNum.setText(String.valueOf(won));
                wlNum.setText(String.format("%.1f", wlRatio));
                eloNum.setText(String.valueOf(record.optInt("elo_rating")));

                // The local rank hides the field of the same name, hence this.rank below; -1 means
                // no rank, and the label then keeps its previous text.
                int rank = record.optInt("rank", -1);
                if (rank != -1) {
                    this.rank.setText("Rank: #" + rank);
                }
            }
        }
        //Data for preliminary stats
        try {
            // getString throws when there is no top-level name; the exception is only logged, and
            // the name set above stays.
            String name = standing.getString("name");
            participantName.setText(name);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
