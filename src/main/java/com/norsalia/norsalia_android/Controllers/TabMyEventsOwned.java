/*
 * Shows the events list filtered by the logged-in user's id. Loading, layout and search are
 * delegated to a TabBundle, which is created again on every onCreateView. The bundle gets "path"
 * and "type" arguments, and its view is built by calling its onCreateView directly. search only
 * works after tabBundle has been assigned here.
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
public class TabMyEventsOwned extends Fragment {

    public TabBundle tabBundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Main layout and population logic
        super.onCreate(savedInstanceState);

        tabBundle = new TabBundle();

        // Set v3
        tabBundle.setV3(true);

        Bundle argsBundle = new Bundle();

        // Integer concatenation gives e.g. "...&user_id=42" for id 42, and the text "null" if no
        // id is set.
        Integer userId = Norsalia.getInstance().user.getUserId();

        // Set user_id
        argsBundle.putString("path", "events?include=game,host,location&user_id="+userId);
        argsBundle.putString("type", "events");

        tabBundle.setArguments(argsBundle);

        // Calls TabBundle's onCreateView directly, so TabBundle never runs as a fragment of its
        // own; it only supplies this tab's view.
        return tabBundle.onCreateView(inflater, container, savedInstanceState);
    }

    // Set search query
    public void search(String query) {
        // Filters the objects TabBundle already holds; tabBundle is null until onCreateView has
        // run.
        tabBundle.filterObjects(query);
    }
}
