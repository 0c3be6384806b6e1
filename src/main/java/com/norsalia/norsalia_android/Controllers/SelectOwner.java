/*
 * Lets the user pick one of the current user's personas as an owner and hands the choice back to
 * the activity that launched it. onCreate binds the views, then installs the search listener and
 * fills the list with every persona from the Norsalia singleton's user. Each text change
 * re-filters that same persona array into a new adapter. A tap on any row, filtered or not, goes
 * through personaClickedCallback, which sets the result and closes the screen.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Adapters.PersonaStubAdapter;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectOwner extends AppCompatActivity {

    FrameLayout backView;
    RecyclerView selectOwnerRV;
    SearchView searchBar;
    /**
     * Only search toggles this label; setupRV leaves it as the layout sets it.
     */
    TextView noPersonasLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_owner);

        backView = findViewById(R.id.backView);
        backView.setOnClickListener(v -> finish());

        selectOwnerRV = findViewById(R.id.selectOwnerRV);
        searchBar = findViewById(R.id.searchBar);
        noPersonasLabel = findViewById(R.id.noPersonasLabel);

        setupSearchBar();
        setupRV();
    }

    public void setupSearchBar() {
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Close keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Submitting only dismisses the keyboard, because filtering already happens on
                // each text change.
                inputMethodManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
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
     * Keeps each persona whose "name" contains the query, ignoring case, and shows the matches in
     * a new adapter. An empty query matches every name, so clearing the search brings back the
     * full list; for example "AL" matches both "Alice" and "Sal". If the user has no persona
     * array, the list and the label stay as they were.
     */
    public void search(String query) {
        JSONArray personas = Norsalia.getInstance().user.getPersonas();
        if (personas == null) return;
        JSONArray filteredObjects = new JSONArray();
        for (int i = 0; i < personas.length(); i++) {
            JSONObject tempObject = personas.optJSONObject(i);
            // optString gives an empty string when "name" is missing, so such a persona matches
            // only the empty query.
            String objectName = tempObject.optString("name");
            // Check to see if the query is in the persona name
            if (objectName.toLowerCase().contains(query.toLowerCase())) {
                filteredObjects.put(tempObject);
            }
        }

        // Show the no personas label when nothing matches
        if (filteredObjects.length() == 0) {
            noPersonasLabel.setVisibility(View.VISIBLE);
        } else {
            noPersonasLabel.setVisibility(View.INVISIBLE);
        }

        PersonaStubAdapter adapter = new PersonaStubAdapter(filteredObjects);
        // Each new adapter gets the same click callback, so filtered rows return a result the same
        // way as the initial list.
        adapter.setOnClickFunction(personaClickedCallback);

        selectOwnerRV.swapAdapter(adapter, false); // false means don't remove old views when swapping
    }

    public void setupRV() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        selectOwnerRV.setLayoutManager(layoutManager);
        PersonaStubAdapter adapter = new PersonaStubAdapter(Norsalia.getInstance().user.getPersonas());
        adapter.setOnClickFunction(personaClickedCallback);
        selectOwnerRV.setAdapter(adapter);
    }

    /**
     * Being a field initializer, this exists before onCreate hands it to the adapters. It returns
     * the tapped persona's data as a string under "owner" with RESULT_OK and then finishes; the
     * other two arguments are ignored.
     */
    Networker.Callback personaClickedCallback = (data, maxPage, errorMessage) -> {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("owner", data.toString());
        setResult(RESULT_OK, returnIntent);
        finish();
    };
}
