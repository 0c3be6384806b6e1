package com.norsalia.norsalia_android.Controllers;

import android.content.Context;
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
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;

/**
 * Events page of the browse tab; it listens for location broadcasts so the list can follow the
 * user's location.
 */
public class TabBrowseEvents extends Fragment {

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
        // setV3(true) is set on the TabBundle; the same call is made by the venues and games tabs.
        tabBundle.setV3(true);
        // Prep arguments for children
        Bundle argsBundle = new Bundle();
        String path = "events?status=relevant&include=game,host,location";
        argsBundle.putString("path", path);
        argsBundle.putString("type", "events");

        tabBundle.setArguments(argsBundle);
        // The receiver passes location updates to this tabBundle and is registered on the attached
        // context, so it must be unregistered in onDestroyView, as each new view registers another.
        receiver = Norsalia.getInstance().myLocationManager.new MyReceiver(tabBundle);
        context.registerReceiver(receiver, new IntentFilter(MyLocationManager.LOC_SERVICE));
        return tabBundle.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        try {
            // Unregistering fails if onCreateView never registered the receiver; the exception is
            // only logged so destruction carries on.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds a search path from the user's query and passes it to the tab bundle
    public void search(String query) {
        // The query is encoded so spaces and "&" stay part of it; the status=relevant filter from
        // the default path is left out.
        String path = "events?include=game,host,location&q=" + Uri.encode(query);
        tabBundle.search(path);
    }
}
