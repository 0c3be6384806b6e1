/*
 * Shows the browsable games list by giving a TabBundle the "games" path and returning that
 * bundle's view as its own. Tapping a game opens GamePage with that game's data, and search swaps
 * the bundle's path for a query path.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;

public class TabBrowseGames extends Fragment {

    TabBundle tabBundle;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabBundle = new TabBundle();
        tabBundle.setV3(true);
        // The click callback is a field initializer, so it is already set when it is passed here.
        tabBundle.setOnClickFunction(openGamePage);
        // Prep arguments for children
        Bundle argsBundle = new Bundle();
        String path = "games";
        argsBundle.putString("path", path);
        argsBundle.putString("type", "games");
        tabBundle.setArguments(argsBundle);

        return tabBundle.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Passes the tapped game's data as a string under "game"; the other two arguments are unused.
     */
    Networker.Callback openGamePage = (data, maxPage, errorMessage) -> {
        Intent gamePage = new Intent(getContext(), GamePage.class);
        gamePage.putExtra("game", data.toString());
        startActivity(gamePage);
    };

    // Builds a search path from the user's query and passes it to the tab bundle
    public void search(String query) {
        // The query is encoded so spaces and "&" stay part of it.
        String path = "games?q=" + Uri.encode(query);
        // For example, "chess club" becomes "games?q=chess%20club". tabBundle is created in
        // onCreateView, so search works only after the view has been created.
        tabBundle.search(path);
    }
}
