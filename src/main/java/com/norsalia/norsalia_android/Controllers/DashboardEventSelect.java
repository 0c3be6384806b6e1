/*
 * Lists the current persona's live events through a TabBundle and opens the Dashboard for the
 * event the user clicks. The TabBundle is given a request path, a type and a click callback, then
 * its view is built by calling onCreateView directly and added to this layout.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;

public class DashboardEventSelect extends AppCompatActivity {

    FrameLayout backView;
    LinearLayout tabBundleView;

    TabBundle tabBundle;

    /*
     * Opens up the dashboard for selected event
     */
    Networker.Callback openEventDashboard = (result, maxPage, errorMessage) -> {
        // The result is turned into a string for the "event" extra, which Dashboard parses back
        // into a JSONObject. No matchId is sent, so Dashboard keeps 0 and leaves matchId out of
        // its tab arguments.
        Intent dashboard = new Intent(this, Dashboard.class);

        dashboard.putExtra("event", result.toString());
        startActivity(dashboard);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard_event_select);

        backView = findViewById(R.id.backView);
        backView.setOnClickListener(v -> finish());

        tabBundleView = findViewById(R.id.tabBundleView);

        tabBundle = new TabBundle();
        tabBundle.setV3(true);
        tabBundle.setOnClickFunction(openEventDashboard);


        Bundle argsBundle = new Bundle();
        // Asks for live events that the current persona takes part in, with their game, game
        // format, host, venue and location included.
        argsBundle.putString("path", "events?status=live&include=game,game_format,host,venue,location&participant_id=" + Norsalia.getInstance().user.getCurrentPersonaId());
        argsBundle.putString("type", "events/dashboard");
        tabBundle.setArguments(argsBundle);

        View view = tabBundle.onCreateView(LayoutInflater.from(this), tabBundleView, savedInstanceState);
        tabBundleView.addView(view);
    }
}
