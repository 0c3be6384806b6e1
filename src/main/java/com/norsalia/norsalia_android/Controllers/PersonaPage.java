/*
 * Shows one persona's page: a card filled first from the JSON passed in the "persona" extra and
 * then refilled with the full record fetched from "personas/<id>". Below it a TabBundle lists
 * events linked to the persona, queried by venue or by participant depending on persona_type.
 * Pulling the page down refreshes both the persona and the event list. If the extra cannot be
 * parsed, persona stays null and neither the fetch nor the event list is set up.
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.norsalia.norsalia_android.Controllers.objects.PersonaCard;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonaPage extends AppCompatActivity {

    public NetworkImageView personaBanner;
    private PersonaCard personaCard;
    private TabBundle tabBundle;

    private JSONObject persona;

    private SwipeRefreshLayout swipeToRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_persona_page);

        FrameLayout backView = (FrameLayout) findViewById(R.id.backView);
        backView.setOnClickListener(v -> this.finish());

        swipeToRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setOnRefreshListener(this::refresh);

        personaBanner = (NetworkImageView) findViewById(R.id.personaBanner);

        // The card is a fragment declared in the layout, so it already exists once setContentView
        // returns.
        personaCard = (PersonaCard) getSupportFragmentManager().findFragmentById(R.id.personaCard);

        try {
            // The card is filled from the passed-in JSON right away so the page shows content
            // before the full record arrives.
            this.persona = new JSONObject(getIntent().getStringExtra("persona"));
            personaCard.fill(persona);
            getFullPersona();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        setupTabBundle();

    }

    private void setupTabBundle() {
        if (persona != null) {
            tabBundle = new TabBundle();

            // The bundle's own refreshing is turned off; refresh() calls it from this page's swipe
            // gesture instead.
            tabBundle.setV3(true);

            tabBundle.disableRefreshing();

            Bundle arguments = new Bundle();

            String path = null;
            // optString yields an empty string when a key is missing, so a persona without a type
            // matches neither branch below.
            String type = persona.optString("persona_type");
            String id = persona.optString("id");
            String includes = "&include=game,host,venue,location&sort=start_time&order=asc";

            // For example, type "venue" with id "7" gives
            // "events?venue_id=7&include=game,host,venue,location&sort=start_time&order=asc".
            if (type.equals("venue")) {
                path = "events?venue_id=" + id + includes;
            } else if (type.equals("individual")) {
                path = "events?participant_id=" + id + includes;
            }

            // A persona type other than "venue" or "individual" leaves path null, and no event
            // list is added to the page.
            if (path != null) {
                arguments.putString("path", path);
                arguments.putString("type", "events");
                arguments.putString("noObjectsText", getString(R.string.no_events_to_show));
                arguments.putString("loadingText", "Fetching Events");

                tabBundle.setArguments(arguments);

                final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
                trans.add(R.id.tabBundleContainer, tabBundle);
                trans.commit();
            }
        }
    }

    private void getFullPersona() {

        // A null result keeps the current persona; both callbacks stop the swipe indicator so it
        // does not keep spinning after the request ends.
        Networker.Callback getSuccessCallback = (data, info, message) -> {
            if(data != null) {
                persona = data;
                personaCard.fill(persona);
            }

            swipeToRefresh.setRefreshing(false);
        };

        Networker.Callback getFailureCallback = (data, info, message) -> {
            swipeToRefresh.setRefreshing(false);
        };

        try{
            // getInt throws when the id is missing or not a number, and then no request is sent.
            int persona_id = persona.getInt("id");

            HashMap<Object, Object> params = new HashMap<Object, Object>();

            Norsalia.getInstance().networker.userCallApi(
                "personas/" + persona_id,
                false,
                Request.Method.GET,
                params,
                getSuccessCallback,
                getFailureCallback
            );

        } catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Re-fetches the persona and reloads the event list together.
     */
    public void refresh() {
        getFullPersona();
        tabBundle.refresh();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Runtime.getRuntime().gc();
    }
}
