/*
 * Lets the user choose where an event takes place and returns it as a JSON string in the
 * "location" extra. A MultiSectionTabBundle shows the user's own venue personas as a local section
 * above a remote venue list. A submitted search filters the venue list and also runs an address
 * lookup as a second section. Tapping a stub returns it at once when the user owns that venue or
 * it has no id; otherwise it is returned after a confirmation dialog. The TBD and Online buttons
 * return small hand-built objects instead.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.MultiSectionTabBundle;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.User;
import com.norsalia.norsalia_android.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectLocation extends AppCompatActivity {

    FrameLayout         backView;
    SearchView          searchBar;
    FrameLayout         tabBundleContainer;

    JSONArray           ownedVenues;
    MultiSectionTabBundle tabBundle;

    /**
     * venueId falls back to -1 when the stub has no "id", and such entries skip the ownership
     * check.
     */
    Networker.Callback  venueStubClicked = (venue, maxPage, errorMessage) -> {
        int venueId = venue.optInt("id", -1);

        if (Norsalia.getInstance().user.userOwns(venueId) || venueId == -1) {
            setVenueAndFinish(venue);
        } else {
            // Choosing No keeps the activity open, so another location can be picked.
            new AlertDialog.Builder(SelectLocation.this)
                    .setTitle("You do NOT own this venue")
                    .setMessage("The venue owner will have to authorize your event before you can publish it. Continue?")
                    .setPositiveButton("Continue", (dialog, which) -> setVenueAndFinish(venue))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    })
                    .show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location);

        //-----------------
        // INITIALIZE DATA
        //-----------------

        backView =                          (FrameLayout)   findViewById(R.id.backView);
        backView.setOnClickListener(v       -> finish());

        tabBundleContainer =                (FrameLayout)   findViewById(R.id.tabBundleContainer);
        searchBar =                         (SearchView)    findViewById(R.id.searchBar);

        // Read before setupTabBundle, which hands these venues to the bundle as its local section.
        ownedVenues = Norsalia.getInstance().user.getPersonas(User.PersonaType.VENUE);

        setupSearchBar();
        setupTabBundle();
    }

    /**
     * Searches only on submit, after hiding the keyboard; typing alone changes nothing.
     */
    public void setupSearchBar(){
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }

        });
    }

    public void search(String query){
        // The query is appended encoded to the venue path, and the same text is also used for an
        // address lookup as a second section.
        tabBundle.setSearchPath(tabBundle.getPath() + "&q=" + Uri.encode(query));
        tabBundle.setSecondSearchPath("googleAddress");
        tabBundle.setGoogleAddressToSearch(query);
        // For example, the query "main st" appends "&q=main%20st" to the venue path, while the raw
        // text goes to the address lookup.
        tabBundle.search();
    }

    /**
     * Both branches of venueStubClicked use this method, so the returned Intent has the same shape
     * whether or not the user owns the venue.
     */
    private void setVenueAndFinish(JSONObject venue) {
        Intent params = new Intent();
        params.putExtra("location", venue.toString());
        setResult(RESULT_OK, params);
        finish();
    }

    public void setupTabBundle(){
        tabBundle = new MultiSectionTabBundle();
        tabBundle.setLoadingText("Searching Venues and Locations");
        tabBundle.setPath("personas?persona_type=venue");
        tabBundle.setType("venueStubs");
        tabBundle.setLoadingText("Fetching Venues");
        tabBundle.setLocalObjectsLabel("Your Venues");
        tabBundle.setLocalObjects(ownedVenues);
        // Every tapped stub, whether from the local venues or from the search results, goes
        // through venueStubClicked.
        tabBundle.setOnClickFunction(venueStubClicked);

        View tabBundleView = tabBundle.onCreateView(getLayoutInflater(), null, null);
        tabBundleContainer.addView(tabBundleView);
    }

    /**
     * The TBD object carries "tbd" set to true and a display name but no id.
     */
    public void tbdButtonClicked(View v){
        JSONObject tbdObj = new JSONObject();

        try {
            tbdObj.put("tbd", true);
            tbdObj.put("name", "Location TBD");
        } catch (JSONException je){

        }

        Intent params = new Intent();
        params.putExtra("location", tbdObj.toString());
        setResult(RESULT_OK, params);
        finish();
    }

    /**
     * Same shape as the TBD result, but flagged "online" with the name "Online".
     */
    public void onlineButtonClicked(View v){
        JSONObject onlineObj = new JSONObject();

        try {
            onlineObj.put("online", true);
            onlineObj.put("name", "Online");
        } catch (JSONException je){

        }

        Intent params = new Intent();
        params.putExtra("location", onlineObj.toString());
        setResult(RESULT_OK, params);
        finish();
    }


}
