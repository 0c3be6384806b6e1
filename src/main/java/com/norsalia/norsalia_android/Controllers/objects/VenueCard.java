/*
 * Fills a venue card with a banner, a headshot, the name, and either the distance from the device
 * or a location name. fill loads both images through the shared networker. It picks one of two
 * layouts depending on whether the venue has a "location" object. clear blanks every field and
 * restores the with-location layout, so the card can be filled again.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;

import org.json.JSONObject;

public class VenueCard extends Fragment{
	LinearLayout nameAndLocationSection;
	TextView venueName;
	TextView venueLocation;
	TextView noLocationNameField;

	NetworkImageView venueBanner;
	NetworkImageView venueHeadshot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState){
		final View rootView;

		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.object_venue_card, container, false);

		this.venueName = (TextView) rootView.findViewById(R.id.venueName);
		this.venueLocation = (TextView) rootView.findViewById(R.id.venueLocation);
		this.noLocationNameField = (TextView) rootView.findViewById(R.id.noLocationNameField);
		this.nameAndLocationSection = (LinearLayout) rootView.findViewById(R.id.nameAndLocationSection);

		this.venueBanner = (NetworkImageView) rootView.findViewById(R.id.venueBanner);
		this.venueBanner.setDefaultImageResId(R.drawable.default_location_banner);

		this.venueHeadshot = (NetworkImageView) rootView.findViewById(R.id.headshot);
		this.venueHeadshot.setDefaultImageResId(R.drawable.default_headshot);

		return rootView;
	}

	public void fill(JSONObject venue){
		JSONObject location;
		Location googleLocation;

		// May be null when no device location is known; fillVenueLocationInfo then shows the
		// location's name instead of a distance.
		googleLocation = Norsalia.getInstance().myLocationManager.getCurrLocation();

		String bannerUrl;

		bannerUrl = venue.optString("banner_url_cropped");
		Norsalia.getInstance().networker.setImageFromUrl(this.venueBanner, bannerUrl);

		String headshotUrl;

		headshotUrl = venue.optString("headshot_url_cropped");
		Norsalia.getInstance().networker.setImageFromUrl(this.venueHeadshot, headshotUrl);


		location = venue.optJSONObject("location");

		// With a location, the name goes in nameAndLocationSection. Without one,
		// noLocationNameField is shown and that section is hidden; clear reverses this.
		if (location != null){
			this.venueName.setText(venue.optString("name"));

			this.fillVenueLocationInfo(location, googleLocation);
		} else{ //Where only the name is available
			this.noLocationNameField.setText(venue.optString("name"));

			this.noLocationNameField.setVisibility(View.VISIBLE);
			this.nameAndLocationSection.setVisibility(View.INVISIBLE);
		}
	}

	private void fillVenueLocationInfo(JSONObject apiLocation,
	    Location googleLocation){
		double latitude;
		double longitude;

		// optDouble returns NaN for a missing or non-numeric value, which the check below uses to
		// fall back to the name.
		latitude = apiLocation.optDouble("latitude");
		longitude = apiLocation.optDouble("longitude");

		if ( (!Double.isNaN(latitude)) && (googleLocation != null)){

			double distance;

			String distanceStr;

			distance = Norsalia.getInstance().myLocationManager.calculateDistance(
			    latitude, longitude, googleLocation.getLatitude(),
			    googleLocation.getLongitude());

			// The distance is divided by 1000 and printed with one decimal, e.g. 12345.0 shows
			// "12.3 km". String.format uses the default locale, so the decimal mark may be a
			// comma.
			distanceStr = String.format("%.1f km", (distance / 1000.0));

			this.venueLocation.setText(distanceStr);
		} else{
			this.venueLocation.setText(apiLocation.optString("name"));
		}
	}

	public void clear(){
		// Passing null blanks the images, so a refilled card does not briefly show the previous
		// venue's pictures.
		this.venueBanner.setImageBitmap(null);
		this.venueHeadshot.setImageBitmap(null);
		this.venueName.setText("");
		this.venueLocation.setText("");

		this.noLocationNameField.setText("");
		this.noLocationNameField.setVisibility(View.INVISIBLE);
		this.nameAndLocationSection.setVisibility(View.VISIBLE);
	}
}
