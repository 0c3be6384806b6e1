/*
 * Shows a persona as a small row with a name and a headshot. fill accepts either of two JSON
 * shapes. highlight and unhighlight set the row background, and the public highlighted flag
 * records which of them ran last so callers can check or toggle it.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;

import org.json.JSONObject;

public class PersonaStub extends Fragment {

    public TextView name;
    public NetworkImageView headshot;
    public ConstraintLayout background;
    /**
     * Set only by highlight and unhighlight, together with the background, so the flag and the
     * colour stay in step.
     */
    public boolean highlighted = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View thisFragment = inflater.inflate(R.layout.object_persona_stub, container, false);

        background = (ConstraintLayout) thisFragment.findViewById(R.id.background);
        name = (TextView) thisFragment.findViewById(R.id.name);
        headshot = (NetworkImageView) thisFragment.findViewById(R.id.headshot);
        headshot.setDefaultImageResId(R.drawable.default_headshot);

        return thisFragment;
    }

    public void fill(final JSONObject persona) {

        // When the object has an attributes object, name and headshot_url come from there;
        // otherwise name and headshot are read from the top level.
        JSONObject participant = persona.optJSONObject("attributes");
        if (participant != null) {
            String nameString = participant.optString("name");
            name.setText(nameString);
            String url = participant.optString("headshot_url");
            Norsalia.getInstance().networker.setImageFromUrl(headshot, url);
        } else {
            String nameString = persona.optString("name");
            name.setText(nameString);
            String url = persona.optString("headshot");
            Norsalia.getInstance().networker.setImageFromUrl(headshot, url);
        }
    }

    public void clearImages() {
        // Removes the loaded bitmap; the name text stays.
        headshot.setImageBitmap(null);
    }

    public void highlight() {
        background.setBackgroundColor(Color.parseColor("#AACAFF88"));
        highlighted = true;
    }

    public void unhighlight() {
        background.setBackgroundColor(Color.WHITE);
        highlighted = false;
    }
}
