/*
 * Lets the user choose a time zone from the IDs the Java runtime knows and returns it to the
 * launching activity. fillTimeZones wraps each ID in a JSON object under "name" and shows them
 * all. That array is then the fixed source for search, which builds a filtered adapter on each
 * text change. A tap in either list goes through timeZoneClicked, which sets the result and
 * finishes.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.norsalia.norsalia_android.Models.Adapters.TimeZoneAdapter;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.R;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTimeZone extends AppCompatActivity {

    FrameLayout backView;
    RecyclerView timeZonesRV;
    SearchView searchBar;
    /**
     * Built once in fillTimeZones and only read after that, by search.
     */
    JSONArray timeZones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_time_zone);

        backView = findViewById(R.id.backView);
        backView.setOnClickListener(v -> finish());

        timeZonesRV = findViewById(R.id.timeZonesRV);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // The layout manager is set here, before fillTimeZones attaches the adapter.
        timeZonesRV.setLayoutManager(layoutManager);
        searchBar = findViewById(R.id.searchBar);

        fillTimeZones();
        setupSearchBar();
    }

    /**
     * Wraps every available ID in the {"name": id} shape that the adapter displays and that search
     * filters on.
     */
    public void fillTimeZones() {
        String[] timeZonesStringArray = TimeZone.getAvailableIDs();
        timeZones = new JSONArray();
        for (String timeZone : timeZonesStringArray) {
            JSONObject tempTimeZone = new JSONObject();
            try {
                tempTimeZone.put("name", timeZone);
                timeZones.put(tempTimeZone);
            } catch (JSONException e) {
            }
        }
        TimeZoneAdapter adapter = new TimeZoneAdapter(timeZones);
        adapter.setOnClickFunction(timeZoneClicked);
        timeZonesRV.setAdapter(adapter);
    }

    public void setupSearchBar() {
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Close keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                // Submitting only closes the keyboard; the list already reflects the text typed so
                // far.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                search(newText);
                return true;
            }
        });
    }

    /**
     * Compares case-insensitively against each ID with underscores turned into spaces, so "new
     * york" finds "America/New_York". The stored objects keep their original IDs. An empty query
     * keeps every zone.
     */
    public void search(String query) {
        JSONArray tempTimeZones = timeZones;
        // Guards a call made before fillTimeZones has built the array.
        if (tempTimeZones == null) return;
        JSONArray filteredObjects = new JSONArray();
        for (int i = 0; i < tempTimeZones.length(); i++) {
            JSONObject tempObject = tempTimeZones.optJSONObject(i);
            String objectName = tempObject.optString("name");
            objectName = objectName.replace("_", " ");
            // Check to see if the query is in the time zone name
            if (objectName.toLowerCase().contains(query.toLowerCase())) {
                filteredObjects.put(tempObject);
            }
        }

        TimeZoneAdapter adapter = new TimeZoneAdapter(filteredObjects);
        adapter.setOnClickFunction(timeZoneClicked);

        timeZonesRV.swapAdapter(adapter, false); // false means don't remove old views when swapping
    }

    /**
     * Returns the tapped item's data as a string under "timeZone" with RESULT_OK and closes the
     * screen; the other two callback arguments are unused.
     */
    Networker.Callback timeZoneClicked = (data, maxPage, errorMessage) -> {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("timeZone", data.toString());
        setResult(RESULT_OK, returnIntent);
        finish();
    };
}
