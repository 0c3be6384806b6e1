/*
 * Runs a two-tab screen for choosing personas to invite to an event and then sending the
 * invitation. The Find tab is handed addPersonaToInvite and removePersonaFromInvite, which keep
 * personaIdsToInvite, the Invite tab's list and the tab counter in step. onReceivedObjects
 * re-highlights chosen rows whenever Find's list gets new data. The Invite tab runs
 * invitePersonas, which PUTs the collected ids for the event id from the launching intent and
 * finishes with RESULT_OK on success. The pager adapter creates the tab fragments or, after a
 * recreate, reattaches them, and wires these callback fields into them.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Models.Adapters.PersonaStubAdapter;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitePersonas extends AppCompatActivity {

    FrameLayout backView;
    TabLayout tabLayout;
    SearchView searchBar;
    ViewPager inviteViewPager;
    InvitePageAdapter pagerAdapter;
    ConstraintLayout coverView;

    /**
     * Ids chosen for invitation, in the order added; this list is sent as persona_ids and drives
     * the highlighted rows in the Find tab.
     */
    private ArrayList<Integer> personaIdsToInvite = new ArrayList<>();
    /**
     * True while the invite request is in flight; onBackPressed ignores back while it is set, and
     * only the failure callback clears it.
     */
    private boolean inviting = false;
    /**
     * Filled from the "eventId" intent extra in onCreate and used to build the events/<id>/invite
     * path.
     */
    private String eventId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_personas);

        backView = (FrameLayout)findViewById(R.id.backView);
        backView.setOnClickListener(v -> onBackPressed());

        tabLayout = (TabLayout)findViewById(R.id.inviteTabs);
        searchBar = (SearchView)findViewById(R.id.searchBar);
        inviteViewPager = (ViewPager)findViewById(R.id.inviteViewPager);
        coverView = (ConstraintLayout)findViewById(R.id.coverView);

        // setupTabs may only register a layout listener here; the pager gets its adapter below,
        // before the first layout runs that listener.
        setupTabs();
        eventId = getIntent().getStringExtra("eventId");

        pagerAdapter = new InvitePageAdapter(getSupportFragmentManager());
        inviteViewPager.setAdapter(pagerAdapter);
        // With two pages, a limit of 1 keeps the other page alive, so both tab fragments stay
        // attached while switching tabs.
        inviteViewPager.setOffscreenPageLimit(1);

        setupSearchBar();
    }

    private void setupTabs() {
        // An already laid-out strip is bound at once; otherwise binding waits for the first
        // layout, where the tabs also get their titles.
        if (ViewCompat.isLaidOut(tabLayout)) {
            tabLayout.setupWithViewPager(inviteViewPager);
        } else {
            tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    tabLayout.setupWithViewPager(inviteViewPager);
                    tabLayout.getTabAt(0).setText("Find");
                    tabLayout.getTabAt(1).setText("Invite");
                    // The listener removes itself so later layout passes do not rebind the pager
                    // and overwrite the Invite title, including the counter set by
                    // updateTabCounter.
                    tabLayout.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    private void setupSearchBar() {
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone never searches; only a submitted query does.
                return true;
            }
        });
    }

    // Callbacks

    Networker.Callback addPersonaToInvite = (persona, maxPage, errorMsg) -> {
        // optInt gives 0 when the persona has no "id".
        int personaId = persona.optInt("id");
        // Checking the Invite tab's list keeps a persona already shown there from being added, and
        // counted, twice.
        if (!pagerAdapter.invite.personasContains(persona)) {
            personaIdsToInvite.add(personaId);
            pagerAdapter.invite.addPersona(persona);
            updateTabCounter();
        }
    };

    Networker.Callback removePersonaFromInvite = (persona, maxPage, errorMsg) -> {
        int personaId = persona.optInt("id");
        // Boxing to Integer makes remove drop the matching id value; a plain int would be taken as
        // a list position.
        personaIdsToInvite.remove(Integer.valueOf(personaId));
        pagerAdapter.invite.removePersona(persona);

        PersonaStubAdapter findAdapter = (PersonaStubAdapter)pagerAdapter.find.tabBundle.recyclerView.getAdapter();
        if (findAdapter != null) {
            // Highlight positions are rebuilt from the remaining ids, so the removed persona's row
            // in Find loses its highlight.
            ArrayList indexesToHighlight = getIndexes(personaIdsToInvite);
            findAdapter.setHighlightIndexArray(indexesToHighlight);

            // Find is only redrawn when the removed persona appears in its current results;
            // otherwise there is no visible row to change.
            Integer indexRemoved = getIndex(personaId);
            if (indexRemoved != null) {
                findAdapter.notifyDataSetChanged();
            }
        }

        updateTabCounter();
    };

    Runnable onReceivedObjects = () -> {
        // After new results arrive, chosen ids are mapped to positions in the new list so rows
        // picked earlier, for example before a new search, stay highlighted.
        PersonaStubAdapter findAdapter = (PersonaStubAdapter)pagerAdapter.find.tabBundle.recyclerView.getAdapter();
        if (findAdapter != null) {
            ArrayList indexesToHighlight = getIndexes(personaIdsToInvite);
            findAdapter.setHighlightIndexArray(indexesToHighlight);
            findAdapter.notifyDataSetChanged();
        }
    };

    Runnable invitePersonas = () -> {
        // With eventId "12" the path is events/12/invite, and the body below is {request:
        // {invitation_type: registration, persona_ids: [...]}}.
        String path = "events/" + eventId + "/invite";

        HashMap<Object, Object> innerParams = new HashMap<>();
        innerParams.put("invitation_type", "registration");
        innerParams.put("persona_ids", personaIdsToInvite);

        HashMap<Object, Object> params = new HashMap<>();
        params.put("request", innerParams);

        // Success hands RESULT_OK back to the launching screen and closes this one.
        Networker.Callback successCallback = (data, maxPage, errorMsg) -> {
            setResult(RESULT_OK);
            this.finish();
        };

        Networker.Callback failureCallback = (data, maxPage, errorMsg) -> {
            // Clearing the flag and hiding the cover lets the user go back or try again after a
            // failed request.
            inviting = false;
            coverView.setVisibility(View.INVISIBLE);
            new AlertDialog.Builder(this)
                    .setMessage("Error inviting personas")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {})
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {})
                    .show();
        };

        // From here until a callback runs, back presses are ignored and the cover view is shown.
        inviting = true;
        this.coverView.setVisibility(View.VISIBLE);

        Norsalia.getInstance().networker.userCallApi(path, false, Request.Method.PUT, params, successCallback, failureCallback);
    };

    // Helpers

    public void search(String query) {
        // The search builds on the Find tab's own base path; for the query "ann b" the appended
        // suffix is &q=ann%20b.
        TabBundle tabBundle = pagerAdapter.find.tabBundle;
        // The query is encoded so spaces or "&" stay part of it; tabBundle.path must already
        // contain a "?".
        String path = tabBundle.path + "&q=" + Uri.encode(query);
        tabBundle.search(path);
    }

    private void updateTabCounter() {
        // Example: three chosen ids title the second tab "Invite (3)"; an empty list restores
        // plain "Invite".
        int numOfPersonas = personaIdsToInvite.size();
        if (numOfPersonas == 0) {
            tabLayout.getTabAt(1).setText("Invite");
        } else
            tabLayout.getTabAt(1).setText("Invite (" + numOfPersonas + ")");
    }

    /**
     * Returns the first position in Find's current results whose id matches, or null when there is
     * no adapter or no match; entries that are not JSON objects are skipped.
     */
    private Integer getIndex(int personaId) {
        PersonaStubAdapter adapter = (PersonaStubAdapter)pagerAdapter.find.tabBundle.recyclerView.getAdapter();
        if (adapter != null) {
            JSONArray allPersonas = adapter.getAllPersonas();
            for (int i = 0; i < allPersonas.length(); i++) {
                JSONObject tempPersona = allPersonas.optJSONObject(i);
                if (tempPersona != null) {
                    int tempPersonaId = tempPersona.optInt("id");

                    if (personaId == tempPersonaId)
                        return i;
                }
            }
        }

        return null;
    }

    /**
     * Returns every position in Find's results whose id is in personaIds, in ascending order, or
     * an empty list with no adapter; results with ids [5, 8, 5] and chosen [5] give [0, 2].
     */
    private ArrayList getIndexes(ArrayList personaIds) {
        ArrayList indexes = new ArrayList();
        PersonaStubAdapter adapter = (PersonaStubAdapter)pagerAdapter.find.tabBundle.recyclerView.getAdapter();
        if (adapter != null) {
            JSONArray allPersonas = adapter.getAllPersonas();
            for (int i = 0; i < allPersonas.length(); i++) {
                JSONObject tempPersona = allPersonas.optJSONObject(i);
                if (tempPersona != null) {
                    int tempPersonaId = tempPersona.optInt("id");
                    if (personaIds.contains(tempPersonaId))
                        indexes.add(i);
                }
            }
        }

        return indexes;
    }

    @Override
    public void onBackPressed() {
        // The back view also routes here, so it too is ignored while inviting.
        if (!inviting)
            finish();
    }

    // Adapters

    public class InvitePageAdapter extends FragmentStatePagerAdapter {

        TabFind find;
        TabInvite invite;

        InvitePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;

            switch (position) {
                case 0 :
                    // Each tab is built once and cached in this adapter, so the activity's
                    // callbacks and lookups reach the same fragment the pager shows.
                    if (this.find == null) {
                        this.find = new TabFind();
                        this.find.setAddPersonaToInvite(addPersonaToInvite);
                        this.find.setRemovePersonaFromInvite(removePersonaFromInvite);
                        this.find.setOnReceivedObjects(onReceivedObjects);
                    }

                    fragment = this.find;
                    break;
                // Any position other than 0 yields the Invite tab; getCount keeps positions to 0
                // and 1.
                default :
                    if (invite == null) {
                        invite = new TabInvite();
                        invite.setOnClickStub(removePersonaFromInvite);
                        invite.setInvitePersonas(invitePersonas);
                    }
                    fragment = invite;
                    break;
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreate the pager gets its tabs back from saved state without getItem, so
            // the tabs it shows are kept and wired here too.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0 :
                    find = (TabFind) fragment;
                    find.setAddPersonaToInvite(addPersonaToInvite);
                    find.setRemovePersonaFromInvite(removePersonaFromInvite);
                    find.setOnReceivedObjects(onReceivedObjects);
                    // A restored tab has already built its list, which reads its callback only
                    // when built, so the list gets it too; the same holds for the invite list.
                    if (find.tabBundle != null) find.tabBundle.setOnReceivedObjects(onReceivedObjects);
                    break;
                default :
                    invite = (TabInvite) fragment;
                    invite.setOnClickStub(removePersonaFromInvite);
                    invite.setInvitePersonas(invitePersonas);
                    if (invite.adapter != null) invite.adapter.setOnClickFunction(removePersonaFromInvite);
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Find sits at position 0 and Invite at 1, matching the titles given in setupTabs.
            return 2;
        }
    }

}
