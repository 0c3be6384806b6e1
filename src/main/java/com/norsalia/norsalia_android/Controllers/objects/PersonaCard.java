/*
 * Shows a persona profile card: fill reads the banner, headshot, name and the follower, connection
 * and event counts from a persona JSON object, and for venue and team personas also the owner's
 * headshot and name. Images load through the shared Norsalia networker, and each view gets its
 * placeholder before its load is requested. hideTopSection and clear adjust a card that is already
 * filled: the first hides the top area, and the second empties images and names so the fragment
 * can be reused.
 */
package com.norsalia.norsalia_android.Controllers.objects;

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

public class PersonaCard extends Fragment {

    TextView personaName;
    TextView ownerName;
    TextView followersNumLabel;
    TextView connectionsNumLabel;
    TextView eventsNumLabel;
    NetworkImageView personaBanner;
    NetworkImageView personaHeadshot;
    NetworkImageView ownerHeadshot;
    ConstraintLayout topSection;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View thisFragment = inflater.inflate(R.layout.object_persona_card, container, false);
        personaName = (TextView) thisFragment.findViewById(R.id.personaName);
        ownerName = (TextView) thisFragment.findViewById(R.id.ownerName);
        followersNumLabel = (TextView) thisFragment.findViewById(R.id.followersNumLabel);
        connectionsNumLabel = (TextView) thisFragment.findViewById(R.id.connectionsNumLabel);
        eventsNumLabel = (TextView) thisFragment.findViewById(R.id.eventsNumLabel);
        personaBanner = (NetworkImageView) thisFragment.findViewById(R.id.personaBanner);
        personaHeadshot = (NetworkImageView) thisFragment.findViewById(R.id.personaHeadshot);
        ownerHeadshot = (NetworkImageView) thisFragment.findViewById(R.id.ownerHeadshot);
        topSection = (ConstraintLayout) thisFragment.findViewById(R.id.topGray);

        return thisFragment;
    }

    public void fill (final JSONObject persona) {

        //Banner
        String bannerUrl = persona.optString("banner");
        personaBanner.setDefaultImageResId(R.drawable.default_banner);
        Norsalia.getInstance().networker.setImageFromUrl(personaBanner, bannerUrl);

        //Headshot
        String headshotUrl = persona.optString("headshot");
        personaHeadshot.setDefaultImageResId(R.drawable.default_headshot);
        Norsalia.getInstance().networker.setImageFromUrl(personaHeadshot, headshotUrl);

        //Persona Name
        String personaNameTextString = persona.optString("name");
        personaName.setText(personaNameTextString);

        //Followers
        String followersNumText = persona.optString("num_followers");
        followersNumLabel.setText(followersNumText);

        //Connections
        String connectionsNumText = persona.optString("num_connections");
        connectionsNumLabel.setText(connectionsNumText);

        //Events
        String eventsNumText = persona.optString("num_events");
        eventsNumLabel.setText(eventsNumText);

        //Owner information - Bottom of persona banner
        String personaType = persona.optString("persona_type");
        // Only these two persona types show owner details; for any other type the owner views are
        // left as they are.
        if (personaType.equals("venue") || personaType.equals("team")) {

            // For these types the banner placeholder switches to the location banner; this is set
            // after the load above was requested.
            personaBanner.setDefaultImageResId(R.drawable.default_location_banner);

            JSONObject owner = persona.optJSONObject("owner");
            // A venue or team without an owner object gets the location placeholder but no owner
            // details.
            if (owner != null) {
                String ownerHeadshotUrl = owner.optString("headshot");
                ownerHeadshot.setDefaultImageResId(R.drawable.default_headshot);
                Norsalia.getInstance().networker.setImageFromUrl(ownerHeadshot, ownerHeadshotUrl);

                String ownerNameString = owner.optString("name");
                ownerName.setText(ownerNameString);

                // fill only makes these views visible; it does not hide them for other persona
                // types.
                ownerHeadshot.setVisibility(View.VISIBLE);
                ownerName.setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideTopSection() {
        // INVISIBLE keeps the section's space in the layout, so the rest of the card does not
        // move.
        topSection.setVisibility(View.INVISIBLE);
    }

    public void clear() {
        // Resets the three images and the two names, but not the count labels or the visibility of
        // the owner views.
        personaBanner.setImageBitmap(null);
        personaHeadshot.setImageBitmap(null);
        ownerHeadshot.setImageBitmap(null);
        ownerName.setText("");
        personaName.setText("");
    }
}
