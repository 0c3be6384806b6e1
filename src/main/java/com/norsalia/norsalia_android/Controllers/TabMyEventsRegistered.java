/*
 * Shows the events list filtered by the current persona as a participant, delegating loading,
 * layout and search to a TabBundle built on every onCreateView. The persona id is read when the
 * view is built. If the persona changes later, the list keeps the old filter until the view is
 * recreated. search relies on tabBundle, which is assigned only in onCreateView.
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;

/**
 * Events page class
 */
public class TabMyEventsRegistered extends Fragment {

    public TabBundle tabBundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Main layout and population logic
        super.onCreate(savedInstanceState);

        int currentPersonaId = Norsalia.getInstance().user.getCurrentPersonaId();

        tabBundle = new TabBundle();

        // Set v3
        tabBundle.setV3(true);

        Bundle argsBundle = new Bundle();
        // Set participant id
        argsBundle.putString("path", "events?include=game,host,location&participant_id="+currentPersonaId+"&");
        argsBundle.putString("type", "events");

        tabBundle.setArguments(argsBundle);

        return tabBundle.onCreateView(inflater, container, savedInstanceState);
    }

    // Set search query
    public void search(String query) {
        // Filters already loaded objects; calling it before the view exists throws, because
        // tabBundle is still null.
        tabBundle.filterObjects(query);
    }
}
