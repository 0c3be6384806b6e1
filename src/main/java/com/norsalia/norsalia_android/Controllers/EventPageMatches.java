/*
 * Shows an event's matches round by round. The event id from the arguments is used to fetch the
 * event's rounds. The reply builds a pager with one tab per round, and each page is a TabBundle
 * that loads that round's matches. With no rounds, because the reply was empty or the request
 * failed, a single placeholder page is titled "No Rounds".
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.NonSwipeableViewPager;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPageMatches extends Fragment {

	TabLayout roundsTabs;
	RoundsPagerAdapter roundsPagerAdapter;
	NonSwipeableViewPager viewPager;

	private JSONObject event;
	private JSONArray rounds;
	private String eventId = "";

	public EventPageMatches() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.event_page_matches, container, false);
		roundsTabs = (TabLayout)view.findViewById(R.id.roundsTabs);

		viewPager = (NonSwipeableViewPager)view.findViewById(R.id.viewPager);
		// Keeps up to four pages on each side of the current one alive.
		viewPager.setOffscreenPageLimit(4);

		Bundle args = getArguments();
		try {
			event = new JSONObject(args.getString("event"));
			eventId = event.optString("id");
			// Rounds are requested only if the event argument parses.
			getRounds();
		} catch (JSONException e) {
		}
		return view;
	}

	private void getRounds() {
		// A reply after the page has left has no child fragment manager to show its rounds in.
		Networker.Callback successCallback = (data, maxPage, errorMessage) -> {
			if (!isAdded()) return;
			// A reply without a "data" array is treated as having no rounds.
			rounds = data.optJSONArray("data");
			if (rounds == null) rounds = new JSONArray();
			// A fresh adapter is made for each reply; setupWithViewPager creates one tab per page,
			// so fillRounds can then name the tabs by index.
			roundsPagerAdapter = new RoundsPagerAdapter(getChildFragmentManager());
			viewPager.setAdapter(roundsPagerAdapter);
			roundsTabs.setupWithViewPager(viewPager);
			fillRounds();
		};

		// A failed request shows the same placeholder as an event with zero rounds.
		Networker.Callback failureCallback = (data, maxPage, errorMessage) -> {
			if (!isAdded()) return;
			rounds = new JSONArray();
			roundsPagerAdapter = new RoundsPagerAdapter(getChildFragmentManager());
			viewPager.setAdapter(roundsPagerAdapter);
			roundsTabs.setupWithViewPager(viewPager);
			fillRounds();
		};

		String path = "rounds?event_id=" + eventId;
		Networker networker = Norsalia.getInstance().networker;
		networker.userCallApi(path, true, Request.Method.GET, new HashMap<>(),
				successCallback, failureCallback);
	}

	/**
	 * Tab i gets the name of round i, and naming stops at the first entry that is not an object;
	 * with zero rounds, getCount() gives the single tab that is labelled here.
	 */
	private void fillRounds() {
		if (rounds.length() != 0) {
			for (int i = 0; i < rounds.length(); i++) {
				JSONObject round = rounds.optJSONObject(i);
				if (round == null) break;
				roundsTabs.getTabAt(i).setText(round.optString("name"));
			}
		} else {
			roundsTabs.getTabAt(0).setText("No Rounds");
		}
	}


	/**
	 * getCount() sets hasRounds, and the pager calls it before getItem, which then chooses between
	 * the placeholder and a round's matches.
	 */
	public class RoundsPagerAdapter extends FragmentStatePagerAdapter {
		boolean hasRounds = false;

		public RoundsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			Bundle argsBundle = new Bundle();
			argsBundle.putString("type", "matches");
			if (!hasRounds) {
				// The placeholder page gets an empty path.
				argsBundle.putString("path", "");
				fragment = Fragment.instantiate(EventPageMatches.this.getContext(),
						TabBundle.class.getName(), argsBundle);
			} else {
				JSONObject round = rounds.optJSONObject(position);
				if (round == null) return null;
				int roundId = round.optInt("id");
				// For eventId "42" and round id 7, the path is "matches?event_id=42&round_id=7"
				// followed by this include list.
				String include = "&include=clock,assignments,assignments.registration,assignments" +
						".registration.participant,playfield";
				argsBundle.putString("path", "matches?event_id=" + eventId + "&round_id=" +
						roundId + include);
				TabBundle tabBundle = (TabBundle)Fragment.instantiate(EventPageMatches.this.getContext(),
						TabBundle.class.getName(), argsBundle);
				tabBundle.setV3(true);
				fragment = tabBundle;
			}
			return fragment;
		}

		@Override
		public int getCount() {
			// Zero rounds still give one page, the placeholder.
			if(rounds.length() == 0) {
				return 1;
			} else {
				hasRounds = true;
				return rounds.length();
			}
		}
	}
}
