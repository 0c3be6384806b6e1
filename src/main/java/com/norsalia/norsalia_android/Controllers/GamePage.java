/*
 * Shows one game with the formats played in it and its events. The game JSON from the intent fills
 * the game card and then drives two loads: the game's formats into a horizontal list and its
 * relevant events into a TabBundle fragment. Swipe refresh clears the formats and reloads both,
 * and the back view closes the activity.
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Controllers.objects.GameCard;
import com.norsalia.norsalia_android.Models.Adapters.FormatCardAdapter;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GamePage extends AppCompatActivity {

	SwipeRefreshLayout swipeToRefresh;
	FrameLayout backView;
	GameCard gameCard;
	LinearLayout linearLayout;
	RecyclerView formatsRV;
	ProgressBar formatsSpinner;

	private TabBundle tabBundle;

	JSONObject game;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_page);

		backView = (FrameLayout)findViewById(R.id.backView);
		// The back view closes the activity.
		backView.setOnClickListener((v) -> finish());

		swipeToRefresh = (SwipeRefreshLayout)findViewById(R.id.swipeToRefresh);
		swipeToRefresh.setOnRefreshListener(() -> refresh());

		linearLayout = (LinearLayout)findViewById(R.id.linearLayout);
		formatsRV = (RecyclerView)findViewById(R.id.formatsRV);
		formatsSpinner = (ProgressBar)findViewById(R.id.formatsSpinner);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,
				LinearLayoutManager.HORIZONTAL, false);
		formatsRV.setLayoutManager(linearLayoutManager);

		gameCard = (GameCard)getSupportFragmentManager().findFragmentById(R.id.gameCard);
		try {
			game = new JSONObject(getIntent().getStringExtra("game"));
			gameCard.fill(game);
		} catch (JSONException e) {
		}

		getFormats();
		setUpTabBundle();
	}

	/**
	 * Shows the spinner during the request. On success with a "data" array, the cards are filled
	 * at half width and the spinner is hidden; without that array the spinner stays visible. Every
	 * outcome stops the refresh spinner.
	 */
	public void getFormats() {
		Networker.Callback gotFormatsCallback = (data, maxPage, errorMessage) -> {
			JSONArray formatsArray = data.optJSONArray("data");
			if (formatsArray != null) {
				FormatCardAdapter formatsAdapter = new FormatCardAdapter(formatsArray);
				formatsAdapter.setWidthPercentage(0.5);
				formatsRV.setAdapter(formatsAdapter);
				formatsSpinner.setVisibility(View.INVISIBLE);
			}
			swipeToRefresh.setRefreshing(false);
		};

		Networker.Callback failureCallback = (data, maxPage, errorMessage) -> {
			formatsSpinner.setVisibility(View.INVISIBLE);
			swipeToRefresh.setRefreshing(false);
		};

		// optInt yields 0 when the game has no id.
		int gameId = game.optInt("id");
		formatsSpinner.setVisibility(View.VISIBLE);
		Norsalia.getInstance().networker.userCallApi("game_formats?game_id=" + gameId, false,
				Request.Method.GET, new HashMap<>(), gotFormatsCallback, failureCallback);

	}

	public void setUpTabBundle() {
		String path = "events?game_id=" + game.optString("id") +
				"&include=game,host,venue&status=relevant";
		tabBundle = new TabBundle();
		tabBundle.setV3(true);
		// The page's own swipe refresh drives tabBundle.refresh(), so the TabBundle's refreshing
		// stays off.
		tabBundle.disableRefreshing();
		Bundle argsBundle = new Bundle();
		argsBundle.putString("type", "events");
		argsBundle.putString("path", path);
		argsBundle.putString("noObjectsText", getString(R.string.no_events_to_show));
		argsBundle.putString("loadingText", "Fetching Events");
		tabBundle.setArguments(argsBundle);

		// Unlike the event pages, this TabBundle is added as a real fragment into
		// tabBundleContainer.
		final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.tabBundleContainer, tabBundle);
		transaction.commit();
	}

	private void refresh() {
		// Clears the old formats so the list is empty until the new reply arrives.
		formatsRV.setAdapter(null);
		getFormats();
		tabBundle.refresh();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Runtime.getRuntime().gc();
	}
}
