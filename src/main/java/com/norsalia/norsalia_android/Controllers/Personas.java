/*
 * Shows the signed-in user's personas as a sectioned list and lets the user adopt, visit or edit
 * one. Each section is a title layout plus a PersonaStubAdapter, and RvJoiner joins them into one
 * adapter. The "current" section comes first and holds the persona matching the user's current
 * persona id; after it comes one section per other persona_type, in first-seen order. The list is
 * first drawn from the personas cached on the shared user model. A swipe, an adoption or a saved
 * edit re-fetches every owned page, stores the result back on the user model and rebuilds. The
 * personas field keeps the last full list so search can filter it locally.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Models.Adapters.PersonaStubAdapter;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import su.j2e.rvjoiner.JoinableAdapter;
import su.j2e.rvjoiner.JoinableLayout;
import su.j2e.rvjoiner.RvJoiner;

public class Personas extends AppCompatActivity {

    private SwipeRefreshLayout swipeToRefresh;
    private RecyclerView recyclerView;
    SearchView searchBar;
    ProgressBar spinner;
    FrameLayout backView;
    TextView noPersonasLabel;
    /**
     * Counts page responses in the current fetch, including the first page and any failed pages.
     * It is reset to 0 when a fetch starts and compared with maxPage to tell when every page has
     * answered.
     */
    int pageCount = 0;
    private JSONArray personas;
    /**
     * Request code for the edit screen; onActivityResult checks it before refreshing.
     */
    private int EDIT_PERSONA = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personas);
        swipeToRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setOnRefreshListener(() -> refresh());
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        searchBar = (SearchView) findViewById(R.id.searchBar);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        backView = (FrameLayout) findViewById(R.id.backView);
        backView.setOnClickListener(v -> finish());
        noPersonasLabel = (TextView) findViewById(R.id.noPersonasLabel);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        // An empty stub adapter is set first; getPersonas replaces it with the sectioned adapter
        // right after.
        PersonaStubAdapter adapter = getPersonaStubAdapter(null);
        recyclerView.setAdapter(adapter);

        getPersonas();
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) recyclerView.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(recyclerView.getWindowToken(), 0);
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
     * Builds the sections from the personas cached on the user model, with no network call, then
     * hides the spinner.
     */
    public void getPersonas() {
        // Kept in a field because search filters this array; updatePersonas replaces it after a refresh.
        personas = Norsalia.getInstance().user.getPersonas();
        RvJoiner rvJoiner = new RvJoiner();
        ArrayList<String> personaTypes = getAllPersonaTypes(personas);
        for (int i = 0; i < personaTypes.size(); i++) {
            JSONArray filteredPersonas = filterPersonasByType(personas, personaTypes.get(i));
            addCorrectSectionTitle(rvJoiner, personaTypes.get(i));
            rvJoiner.add(new JoinableAdapter(getPersonaStubAdapter(filteredPersonas)));
        }
        recyclerView.setAdapter(rvJoiner.getAdapter());
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * On a successful adoption the returned persona becomes the user's current persona. The
     * refresh then re-fetches the list so that persona moves into the "current" section.
     */
    private Networker.Callback successAdoptPersona = (data, maxPage, errorMessage) -> {
        spinner.setVisibility(View.INVISIBLE);
        Norsalia.getInstance().user.setCurrentPersona(data);
        new AlertDialog.Builder(Personas.this).setTitle("Success")
                .setMessage("Persona adopted")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {})
                .show();
        refresh();
        Norsalia.getInstance().numTabsUpdated = 0;
    };

    /**
     * Only hides the spinner and reports the error; the current persona and the list are left
     * unchanged.
     */
    private Networker.Callback failedAdoptPersona = (data, maxPage, errorMessage) -> {
        spinner.setVisibility(View.INVISIBLE);
        new AlertDialog.Builder(Personas.this).setTitle("Error")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("Unable to adopt persona")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {})
                .show();
    };

    private void adoptPersona(JSONObject persona) {
        // A persona without an "id" gives 0 here through optInt, and that 0 goes into the request
        // path.
        int personaId = persona.optInt("id");
        spinner.setVisibility(View.VISIBLE);
        Norsalia.getInstance().networker.userCallApi("personas/" + personaId + "/adopt",
                false, Request.Method.PUT, new HashMap(), successAdoptPersona, failedAdoptPersona);
    }

    private void visitPersona(JSONObject persona) {
        Intent personaPage = new Intent(this, PersonaPage.class);
        personaPage.putExtra("persona", persona.toString());
        startActivity(personaPage);
    }

    /**
     * Passes the persona as JSON text with editMode set. The result comes back under EDIT_PERSONA,
     * so a successful save triggers a refresh.
     */
    private void editPersona(JSONObject persona) {
        Intent editPersona = new Intent(this, CreatePersona.class);
        editPersona.putExtra("persona", persona.toString());
        editPersona.putExtra("editMode", true);
        startActivityForResult(editPersona, EDIT_PERSONA);
    }

    /**
     * Every stub adapter uses this as its click handler: the tapped persona arrives as the data
     * argument, and a null persona shows no dialog.
     */
    Networker.Callback showAlertDialog = (persona, maxPage, errorMsg) -> {
        if (persona != null) {
            new AlertDialog.Builder(this)
                    .setTitle(persona.optString("name"))
                    .setMessage("What would you like to do?")
                    .setPositiveButton("Adopt", (dialog, which) -> adoptPersona(persona))
                    .setNegativeButton("Visit", (dialog, which) -> visitPersona(persona))
                    .setNeutralButton("Edit", (dialog, which) -> editPersona(persona))
                    .show();
        }
    };

    private PersonaStubAdapter getPersonaStubAdapter(JSONArray personas) {
        PersonaStubAdapter adapter = new PersonaStubAdapter(personas);
        adapter.setOnClickFunction(showAlertDialog);
        return adapter;
    }

    /**
     * Builds one section's rows. For "current" it keeps only personas whose id equals the current
     * persona id. For any other type it keeps personas whose persona_type matches exactly,
     * case-sensitively, and leaves out the current persona, so that persona appears only in the
     * first section.
     */
    private JSONArray filterPersonasByType(JSONArray personas, String personaType) {
        JSONArray result = new JSONArray();
        if (personaType.equals("current")) {
            for (int i = 0; i < personas.length(); i++) {
                JSONObject tempPersona = personas.optJSONObject(i);
                int tempPersonaId = tempPersona.optInt("id");
                if (tempPersonaId == Norsalia.getInstance().user.getCurrentPersonaId()) {
                    result.put(tempPersona);
                }
            }
        } else {
            for (int i = 0; i < personas.length(); i++) {
                JSONObject tempPersona = personas.optJSONObject(i);
                String tempType = tempPersona.optString("persona_type");
                int tempPersonaId = tempPersona.optInt("id");
                if (tempType.equals(personaType) && tempPersonaId != Norsalia.getInstance().user.getCurrentPersonaId()) {
                    result.put(tempPersona);
                }
            }
        }
        return result;
    }

    /**
     * "current" always comes first, even when no persona matches it, so its title is shown above
     * an empty section. Other types are added in first-seen order, skipping the current persona.
     * Example: team id 1, venue id 2, team id 3 with current id 2 gives ["current", "team"]. Venue
     * is left out because its only persona is the current one.
     */
    private ArrayList<String> getAllPersonaTypes(JSONArray personas) {
        ArrayList<String> personaTypes = new ArrayList<>();
        personaTypes.add("current");
        for (int i = 0; i < personas.length(); i++) {
            JSONObject tempPersona = personas.optJSONObject(i);
            String tempType = tempPersona.optString("persona_type");
            int tempPersonaId = tempPersona.optInt("id");
            if (tempPersonaId != Norsalia.getInstance().user.getCurrentPersonaId() && !personaTypes.contains(tempType)) {
                personaTypes.add(tempType);
            }
        }
        return personaTypes;
    }

    private void addCorrectSectionTitle(RvJoiner rvJoiner, String title) {
        // Types other than these four get no title row, but their adapter is still added, so their
        // rows follow straight after the previous section.
        switch (title.toLowerCase()) {
            case "current":
                rvJoiner.add(new JoinableLayout(R.layout.section_title_browsing_as));
                break;
            case "team":
                rvJoiner.add(new JoinableLayout(R.layout.section_title_team));
                break;
            case "individual":
                rvJoiner.add(new JoinableLayout(R.layout.section_title_individual));
                break;
            case "venue":
                rvJoiner.add(new JoinableLayout(R.layout.section_title_venue));
                break;
            default:
                break;
        }
    }

    public void getPersonasFromApi() {
        // The first page's rows become the array that the later pages are appended to. Example
        // with maxPage 3: page 1 sets pageCount to 1, then pages 2 and 3 each add one. The rebuild
        // runs when pageCount reaches 3.
        Networker.Callback successCallback = (data, maxPage, errorMessage) -> {
            pageCount ++;
            JSONArray tempPersonas = data.optJSONArray("data");
            if (tempPersonas != null) {
                if (maxPage == 1) {
                    updatePersonas(tempPersonas);
                } else {
                    JSONArray allTempPersonas = tempPersonas;
                    // Serves as both the success and the failure callback for pages 2 and up. A
                    // failed page adds no rows but still counts toward maxPage.
                    Networker.Callback onReceivedResponse = (innerData, innerMaxPage, innerErrorMessage) -> {
                        pageCount ++;
                        if (innerData != null) {
                            JSONArray tempsonas = innerData.optJSONArray("data");
                            if (tempsonas != null) {
                                for (int x=0; x<tempsonas.length(); x++) {
                                    JSONObject tempPersona = tempsonas.optJSONObject(x);
                                    if (tempPersona != null) {
                                        allTempPersonas.put(tempPersona);
                                    }
                                }
                            }
                        }
                        if (pageCount >= maxPage) {
                            updatePersonas(allTempPersonas);
                        }
                    };
                    // Pages 2 to maxPage are requested together, so their rows are appended in the
                    // order the responses arrive.
                    for (int i=2; i<=maxPage; i++) {
                        Norsalia.getInstance().networker.userCallApi("personas?owned=true", false, i, Request.Method.GET, new HashMap(), onReceivedResponse, onReceivedResponse);
                    }
                }
            }
        };
        Networker.Callback failureCallback = (data, maxPage, errorMessage) -> {
            // refresh removes the adapter before fetching, so an empty one is set here to keep the
            // list with an adapter after a failure.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(getPersonaStubAdapter(null));
            }
            swipeToRefresh.setRefreshing(false);
            noPersonasLabel.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.INVISIBLE);
        };
        noPersonasLabel.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.VISIBLE);
        pageCount = 0;
        Norsalia.getInstance().networker.userCallApi("personas?owned=true", false, 1, Request.Method.GET, new HashMap(), successCallback, failureCallback);
    }

    public void updatePersonas(JSONArray personas) {
        // Saving to the user model lets a later getPersonas show this list; the field copy is what
        // search filters.
        Norsalia.getInstance().user.setPersonasWithPersonas(personas);
        this.personas = personas;
        RvJoiner rvJoiner = new RvJoiner();
        ArrayList<String> personaTypes = getAllPersonaTypes(personas);
        for (int i = 0; i < personaTypes.size(); i++) {
            JSONArray filteredPersonas = filterPersonasByType(personas, personaTypes.get(i));
            addCorrectSectionTitle(rvJoiner, personaTypes.get(i));
            rvJoiner.add(new JoinableAdapter(getPersonaStubAdapter(filteredPersonas)));
        }
        recyclerView.setAdapter(rvJoiner.getAdapter());
        if (personas.length() == 0) {
            noPersonasLabel.setVisibility(View.VISIBLE);
        } else {
            noPersonasLabel.setVisibility(View.INVISIBLE);
        }
        spinner.setVisibility(View.INVISIBLE);
        // Ends the swipe indicator whether the fetch came from a swipe or from refresh.
        swipeToRefresh.setRefreshing(false);
    }

    public void refresh() {
        // Clears the shown rows while the fetch runs.
        recyclerView.swapAdapter(null, true);
        getPersonasFromApi();
    }


    /**
     * Matches a case-insensitive substring of the name, and always keeps the current persona so
     * the "current" section survives filtering. Example: "ab" matches "Crab Shack". An empty query
     * matches every persona. Sections are then rebuilt from the filtered array the same way as the
     * full list.
     */
    public void search(String query) {
        if (personas != null) {
            JSONArray filteredPersonas = new JSONArray();
            for (int i = 0; i < personas.length(); i++) {
                JSONObject tempPersona = personas.optJSONObject(i);
                String personaName = tempPersona.optString("name");
                if (personaName.toLowerCase().contains(query.toLowerCase())) {
                    filteredPersonas.put(tempPersona);
                } else {
                    int tempPersonaId = tempPersona.optInt("id");
                    if (tempPersonaId == Norsalia.getInstance().user.getCurrentPersonaId()) {
                        filteredPersonas.put(tempPersona);
                    }
                }
            }
            RvJoiner rvJoiner = new RvJoiner();
            ArrayList<String> personaTypes = getAllPersonaTypes(filteredPersonas);
            for (int i = 0; i < personaTypes.size(); i++) {
                JSONArray filteredPersonasByType = filterPersonasByType(filteredPersonas, personaTypes.get(i));
                addCorrectSectionTitle(rvJoiner, personaTypes.get(i));
                rvJoiner.add(new JoinableAdapter(getPersonaStubAdapter(filteredPersonasByType)));
            }
            recyclerView.setAdapter(rvJoiner.getAdapter());
            if (filteredPersonas.length() == 0) {
                noPersonasLabel.setVisibility(View.VISIBLE);
            } else {
                noPersonasLabel.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed edit shows the message and reloads; a cancelled edit changes nothing.
        if (requestCode == EDIT_PERSONA && resultCode == RESULT_OK) {
            new AlertDialog.Builder(Personas.this).setTitle("Success")
                    .setMessage("Persona updated")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {})
                    .show();
            refresh();
        }
    }

}
