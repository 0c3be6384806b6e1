package com.norsalia.norsalia_android.Controllers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.MyLocationManager;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;

/**
 * Venues page of the browse tab; it follows location broadcasts, and tapping a venue opens it in
 * PersonaPage.
 */
public class TabBrowseVenues extends Fragment {

    MyLocationManager.MyReceiver receiver;
    Context context;
    TabBundle tabBundle;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabBundle = new TabBundle();
        tabBundle.setOnClickFunction(openVenuePage);
        tabBundle.setV3(true);
        // Prep arguments for children
        Bundle argsBundle = new Bundle();
        String path = "venues?include=location,owner";
        argsBundle.putString("path", path);
        argsBundle.putString("type", "venues");

        tabBundle.setArguments(argsBundle);
        // The receiver passes location updates to this tabBundle and is registered on the attached
        // context, so it must be unregistered in onDestroyView, as each new view registers another.
        receiver = Norsalia.getInstance().myLocationManager.new MyReceiver(tabBundle);
        context.registerReceiver(receiver, new IntentFilter(MyLocationManager.LOC_SERVICE));
        return tabBundle.onCreateView(inflater, container, savedInstanceState);
    }

    Networker.Callback openVenuePage = (data, maxPage, errorMessage) -> {
        Intent personaPage = new Intent(getContext(), PersonaPage.class);
        personaPage.putExtra("persona", data.toString());
        // Venues open in PersonaPage, and this "type" extra tells that page it is showing a venue.
        personaPage.putExtra("type", "venue");
        startActivity(personaPage);
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            // Unregistering fails if the receiver was never registered; the exception is only
            // logged so destruction carries on.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds a search path from the user's query and passes it to the tab bundle
    public void search(String query) {
        // The query is encoded so spaces and "&" stay part of it; the include list matches the
        // default path so results keep location and owner.
        String path = "venues?include=location,owner&q=" + Uri.encode(query);
        tabBundle.search(path);
    }
}
