/*
 * Shows one player's card in a match: participant name and headshot, plus a score entry area.
 * twoPlayerMode picks the layout: wins, ties and drop for two players, or a rank stepper and drop
 * otherwise. twoPlayerMode must be set before fill, and fill must run before fillScores or
 * getScores, since those read matchRegistration. fillScores shows saved results and locks the
 * controls. getScores reads the controls back into a JSON object, and returns an empty object when
 * input is incomplete.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;

import org.json.JSONObject;

public class ScoreCard extends Fragment {
	/**
	 * Set by fill from "id", with 0 when that key is missing.
	 */
	public int matchRegistrationId;

	/**
	 * Read by fill to choose the visible layout, and again by fillScores and getScores to decide
	 * which controls to use.
	 */
	public boolean twoPlayerMode = false;

	TextView
		personaName,
		winsText,
		tiesText,
		stepperText;

	Button
		plusButton,
		minusButton;

	CheckBox
		twoPlayerCheckbox,
		multiPlayerCheckbox;

	LinearLayout
		twoPlayerModeView,
		multiPlayerModeView;

	RelativeLayout
		outterLayout;

	/**
	 * A null stepperValue means no rank has been picked yet. plus starts it at 1, and minus never
	 * takes it below 1. maxStepperValue caps plus; while it is null, the value cannot rise above
	 * 1.
	 */
	Integer
		stepperValue,
		maxStepperValue;

	JSONObject
		matchRegistration;

	NetworkImageView
		personaHeadshot;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    Bundle savedInstanceState){
		final View rootView;

		super.onCreate(savedInstanceState);

		rootView = inflater.inflate(R.layout.object_score_card, container, false);

		this.twoPlayerModeView = (LinearLayout) rootView.findViewById(R.id.twoPlayerModeView);
		this.multiPlayerModeView = (LinearLayout) rootView.findViewById(R.id.multiPlayerModeView);
		this.outterLayout = (RelativeLayout) rootView.findViewById(R.id.outterLayout);

		this.personaName = (TextView)rootView.findViewById(R.id.personaName);

		this.winsText = (TextView)rootView.findViewById(R.id.winsText);
		this.tiesText = (TextView)rootView.findViewById(R.id.tiesText);

		this.stepperText = (TextView)rootView.findViewById(R.id.stepperText);

		this.plusButton = (Button)rootView.findViewById(R.id.plusButton);
		this.minusButton = (Button)rootView.findViewById(R.id.minusButton);

		this.plusButton.setOnClickListener((v) ->{
			this.plus();
		});
		this.minusButton.setOnClickListener((v) ->{
			this.minus();
		});

		this.twoPlayerCheckbox = (CheckBox)rootView.findViewById(R.id.twoPlayerCheckbox);
		this.multiPlayerCheckbox = (CheckBox)rootView.findViewById(R.id.multiPlayerCheckbox);

		this.personaHeadshot = (NetworkImageView) rootView.findViewById(R.id.personaHeadshot);
		this.personaHeadshot.setDefaultImageResId(R.drawable.default_headshot);

		return rootView;
	}

	public void fill(JSONObject matchRegistration) {
		if (this.twoPlayerMode) {
			this.twoPlayerModeView.setVisibility(View.VISIBLE);
			// INVISIBLE hides the other layout but keeps its space in the card.
			this.multiPlayerModeView.setVisibility(View.INVISIBLE);
		} else {
			this.twoPlayerModeView.setVisibility(View.INVISIBLE);
			this.multiPlayerModeView.setVisibility(View.VISIBLE);
		}

		JSONObject registration;
		JSONObject participant;

		String name;
		String headshot;


		this.matchRegistration = matchRegistration;

		this.matchRegistrationId = matchRegistration.optInt("id");

		registration = matchRegistration.optJSONObject("registration");
		// Name and headshot are set only when registration.participant exists; otherwise the views
		// keep what they showed before.
		if (registration != null) {
			participant = registration.optJSONObject("participant");

			if (participant != null) {
				name = participant.optString("name");
				this.personaName.setText(name);

				headshot = participant.optString("headshot");
				Norsalia.getInstance().networker.setImageFromUrl(this.personaHeadshot, headshot);
			}
		}
	}

	public void fillScores() {
		if (this.twoPlayerMode) {
			// optString turns a stored number such as 3 into "3", and gives "" when the key is
			// missing. Disabling the fields stops edits to saved results.
			this.winsText.setText(this.matchRegistration.optString("game_sets_won"));
			this.winsText.setEnabled(false);

			this.tiesText.setText(this.matchRegistration.optString("game_sets_tied"));
			this.tiesText.setEnabled(false);

			this.twoPlayerCheckbox.setChecked(this.matchRegistration.optBoolean("drop", false));
			this.twoPlayerCheckbox.setEnabled(false);
		} else {
			int rank;

			// -1 marks a missing rank, in which case the stepper stays editable. The shown rank is
			// not copied into stepperValue.
			rank = this.matchRegistration.optInt("rank", -1);

			if (rank != -1) {
				this.stepperText.setText(String.valueOf(rank));

				this.plusButton.setEnabled(false);
				this.minusButton.setEnabled(false);
			}

			boolean dropped;

			dropped = this.matchRegistration.optBoolean("drop", false);
			this.multiPlayerCheckbox.setChecked(dropped);
			this.multiPlayerCheckbox.setEnabled(false);
		}
	}

	public JSONObject getScores() {
		// Every put comes after both parses, so a bad field yields no keys at all. For example,
		// wins "2" with ties "" throws NumberFormatException and returns {}. In multi-player mode,
		// a null stepperValue also returns {}.
		JSONObject scores = new JSONObject();
		int matchRegId;
		matchRegId = this.matchRegistration.optInt("id");
		if (this.twoPlayerMode) {
			String wins;
			String ties;
			int winsInt;
			int tiesInt;
			boolean dropped;

			wins = this.winsText.getText().toString();
			ties = this.tiesText.getText().toString();

			try {
				winsInt = Integer.parseInt(wins);
				tiesInt = Integer.parseInt(ties);

				dropped = this.twoPlayerCheckbox.isChecked();

				scores.put("wins", winsInt);
				scores.put("ties", tiesInt);
				scores.put("drop", dropped);
				scores.put("matchRegistrationId", matchRegId);
			} catch (Exception e) {}
		} else {
			if (this.stepperValue != null) {
				try {
					scores.put("rank", this.stepperValue);
					scores.put("drop", this.multiPlayerCheckbox.isChecked());
					scores.put("matchRegistrationId", matchRegId);
				} catch (Exception e) {
				}
			}
		}

		return scores;
	}

	public void minus() {
		if (this.stepperValue == null) {
			//Do Nothing

		} else {
			// The floor is 1: at value 1, a minus press leaves 1 and only rewrites the text.
			if (this.stepperValue - 1 >= 1) {
				this.stepperValue -= 1;
			}

			this.stepperText.setText(String.valueOf(this.stepperValue));
		}
	}

	public void plus() {
		if (this.stepperValue == null) {
			// The first press sets 1 without checking maxStepperValue.
			this.stepperValue = 1;
		} else {
			// For example, with max 4 and value 4, the value stays 4; with no max set, it stays at
			// its current value.
			if ((this.maxStepperValue != null) && (this.stepperValue + 1) <= this.maxStepperValue) {
				this.stepperValue += 1;
			}
		}

		this.stepperText.setText(String.valueOf(this.stepperValue));
	}

	public void setMaxStepperValue(int max) {
		this.maxStepperValue = max;
	}

	public String getTiesText() {
		return this.tiesText.getText().toString();
	}

	public void setTiesText(int ties) {
		this.tiesText.setText(String.valueOf(ties));
	}

	/**
	 * true paints the whole card red, and false returns it to transparent.
	 */
	public void setErrorMode(boolean bool) {
		if (bool) {
			this.outterLayout.setBackgroundColor(Color.RED);
		} else {
			this.outterLayout.setBackgroundColor(Color.TRANSPARENT);
		}
	}

}
