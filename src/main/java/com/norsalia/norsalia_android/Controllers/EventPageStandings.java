/*
 * Shows an event's registered participants. The event id is read from the arguments and passed to
 * an embedded TabBundle of type "participants", which loads the event's registrations with their
 * participants. The TabBundle's view is built by calling onCreateView directly and added to the
 * layout.
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPageStandings extends Fragment {

	TabBundle tabBundle;
	LinearLayout tabBundleView;

	JSONObject event;
	String eventId = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.event_page_standings, container, false);
		tabBundleView = (LinearLayout)view.findViewById(R.id.tabBundleView);

		Bundle argsReceived = getArguments();
		try {
			event = new JSONObject(argsReceived.getString("event"));
			eventId = event.optString("id");
		} catch (JSONException e) {
			// If parsing fails, eventId stays empty and the request path carries an empty
			// event_id.
			e.printStackTrace();
		}

		tabBundle = new TabBundle();
		tabBundle.setV3(true);

		Bundle argsBundle = new Bundle();
		argsBundle.putString("path", "registrations?event_id=" + eventId + "&include=participant");
		argsBundle.putString("type", "participants");
		tabBundle.setArguments(argsBundle);
		tabBundleView.addView(tabBundle.onCreateView(inflater, container, savedInstanceState));

		return view;
	}

}
