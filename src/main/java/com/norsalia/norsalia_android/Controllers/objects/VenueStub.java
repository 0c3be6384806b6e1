/*
 * Shows a venue or persona card: onCreateView inflates the layout and caches its child views, and
 * fill() then loads name, headshot and location from a JSON object. onCreateView must run before
 * fill() or clear(), because both use the cached views, which are null until then. fill() shows
 * exactly one of two layouts, nameFrame or venuesView, depending on whether the JSON has a
 * "location" object.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;

import org.json.JSONObject;

public class VenueStub extends Fragment {

    /**
     * nameFrame and venuesView are switched by fill(), so only one of them is visible at a time.
     */
    FrameLayout nameFrame;
    NetworkImageView headshot;
    TextView name;
    LinearLayout venuesView;
    TextView venueName;
    TextView venueLocation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.object_venue_stub, container, false);

        nameFrame = (FrameLayout) view.findViewById(R.id.nameFrame);

        venuesView = (LinearLayout) view.findViewById(R.id.venuesView);

        headshot = (NetworkImageView) view.findViewById(R.id.headshot);
        // Gives the NetworkImageView a placeholder drawable that it shows while it has no loaded
        // image.
        headshot.setDefaultImageResId(R.drawable.default_venue_headshot);
        name = (TextView) view.findViewById(R.id.name);
        venueName = (TextView) view.findViewById(R.id.venueName);
        venueLocation = (TextView) view.findViewById(R.id.venueLocation);

        return view;

    }

    /**
     * The persona name goes into both name and venueName, so the card has text whichever layout is
     * shown. optString returns an empty string for a missing key rather than throwing.
     */
    public void fill(JSONObject persona) {
        String personaName = persona.optString("name");
        name.setText(personaName);
        venueName.setText(personaName);

        String headshotUrl = persona.optString("headshot");
        // Image loading goes through the shared networker, so Norsalia.getInstance(Context) must
        // already have run, or getInstance() returns null here.
        Norsalia.getInstance().networker.setImageFromUrl(headshot, headshotUrl);
        JSONObject location = persona.optJSONObject("location");
        // If there is a location, the venue layout is shown with the location name; if not, only
        // the name frame is shown. INVISIBLE keeps the hidden view's space in the layout.
        if (location != null) {
            String locationName = location.optString("name");
            venueLocation.setText(locationName);
            nameFrame.setVisibility(FrameLayout.INVISIBLE);
            venuesView.setVisibility(LinearLayout.VISIBLE);
        } else {
            nameFrame.setVisibility(FrameLayout.VISIBLE);
            venuesView.setVisibility(LinearLayout.INVISIBLE);
        }
    }

    /**
     * Only the headshot bitmap is cleared; the text views keep their last values.
     */
    public void clear() {
        headshot.setImageBitmap(null);
    }

}
