/*
 * Shows one registration as a row: fill keeps the registration object and writes the participant's
 * name, cropped headshot, standing and tournament points into the views cached by onCreateView.
 * clearImages drops the loaded headshot bitmap.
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ParticipantStub extends Fragment {

    TextView rankText;
    NetworkImageView headshot;
    TextView personaName;
    TextView pointsText;
    JSONObject registration;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View thisFragment = inflater.inflate(R.layout.object_participant_stub, container, false);

        rankText = (TextView) thisFragment.findViewById(R.id.rankText);
        headshot = (NetworkImageView) thisFragment.findViewById(R.id.personaHeadshot);
        headshot.setDefaultImageResId(R.drawable.default_headshot);
        personaName = (TextView) thisFragment.findViewById(R.id.personaNameText);
        pointsText = (TextView) thisFragment.findViewById(R.id.pointsText);

        return thisFragment;
    }

    public void fill(final JSONObject registration) {
        // The object is kept even when it has no participant; in that case no view changes.
        this.registration = registration;

        JSONObject participant = registration.optJSONObject("participant");

        if (participant != null) {
            String name = participant.optString("name");
            String url = participant.optString("headshot_url_cropped");

            personaName.setText(name);
            Norsalia.getInstance().networker.setImageFromUrl(headshot, url);


            //Rank text
            int rank = registration.optInt("standing");
            if (rank == 0) {
                rankText.setText("N/A");
            } else {
                rankText.setText(String.valueOf(rank));
            }


            //Points text
            int points = 0;
            JSONArray stageStatusArray = registration.optJSONArray("stage_status");
            if (stageStatusArray != null) {
                JSONObject stageStatus = stageStatusArray.optJSONObject(0);
                if (stageStatus != null) {
                    points = stageStatus.optInt("tournament_points");
                }
            }
            pointsText.setText(String.valueOf(points));
        }
    }

    public void clearImages() {
        // Removes the shown bitmap; the name, rank and points texts stay as they were.
        headshot.setImageBitmap(null);
    }
}
