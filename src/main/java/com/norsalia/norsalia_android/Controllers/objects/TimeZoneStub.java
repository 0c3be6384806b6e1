/*
 * Shows a time zone's name from a JSON object in a single text view, with underscores turned into
 * spaces; fill needs the view to exist.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norsalia.norsalia_android.R;

import org.json.JSONObject;

public class TimeZoneStub extends Fragment {
	TextView
		name;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState){
		final View rootView;

		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.object_time_zone_stub, container, false);

		this.name =(TextView)rootView.findViewById(R.id.name);

		return rootView;
	}

	public void fill(JSONObject timeZone){
		String nameStr;

		// For example, "America/New_York" becomes "America/New York"; a missing "name" shows "".
		nameStr = timeZone.optString("name").replace("_", " ");

		this.name.setText(nameStr);
	}
}
