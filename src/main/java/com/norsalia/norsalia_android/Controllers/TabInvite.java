/*
 * Shows a list of persona JSON objects that can be added and removed, plus an invite button that
 * runs an action supplied from outside. setOnClickStub must be called before the view is created,
 * because onCreateView passes the callback to the adapter only at that moment. setInvitePersonas
 * can be called at any time, since the click handler reads the field when the button is pressed.
 * addPersona and removePersona change the personas array given to the adapter, then notify it and
 * switch between the empty label and the button frame, so both need the view to exist.
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Adapters.PersonaStubAdapter;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabInvite extends Fragment {

    TextView noPersonasText;
    FrameLayout inviteButtonFrame;
    Button inviteButton;
    RecyclerView recyclerView;
    PersonaStubAdapter adapter;

    /**
     * Read only once, in onCreateView, so assigning it later does not reach an adapter that
     * already exists.
     */
    Networker.Callback onClickStub;
    Runnable invitePersonas;

    /**
     * Created with the fragment rather than the view, so its entries outlive view recreation.
     */
    JSONArray personas = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.tab_invite, container, false);

        noPersonasText = view.findViewById(R.id.noPersonasText);
        inviteButtonFrame = view.findViewById(R.id.inviteButtonFrame);
        inviteButton = view.findViewById(R.id.inviteButton);

        recyclerView = view.findViewById(R.id.inviteRV);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new PersonaStubAdapter(personas);
        adapter.setOnClickFunction(onClickStub);
        recyclerView.setAdapter(adapter);

        // The null check means a press before setInvitePersonas has been called does nothing
        // instead of throwing.
        inviteButton.setOnClickListener((View v) -> {if(invitePersonas != null) invitePersonas.run(); });

        return view;
    }

    public void setInvitePersonas(Runnable r){
        invitePersonas = r;
    }

    /**
     * No duplicate check is made here, so adding the same persona twice lists it twice;
     * personasContains provides the id test.
     */
    public void addPersona(JSONObject persona) {
        personas.put(persona);

        recyclerView.getAdapter().notifyDataSetChanged();
        updateLabelAndButton();
    }

    /**
     * Matches on "id" alone, so objects whose other fields differ still count as the same persona.
     * optInt returns 0 for a missing id, so a persona with no id matches any stored entry that
     * also has none; null input returns false.
     */
    public boolean personasContains(JSONObject persona) {
        if (persona == null) return false;

        int personaId = persona.optInt("id");

        for (int i = 0; i < this.personas.length(); i++) {
            JSONObject tempPersona = this.personas.optJSONObject(i);
            // Skips entries that are not JSON objects instead of failing on them.
            if (tempPersona == null) continue;

            int tempPersonaId = tempPersona.optInt("id");
            if (personaId == tempPersonaId) {
                // Persona already exists
                return true;
            }
        }

        return false;
    }

    public void setOnClickStub(Networker.Callback nc){
        onClickStub = nc;
    }

    /**
     * Removes the entry whose "id" matches, refreshing the list after the removal.
     */
    public void removePersona(JSONObject persona) {
        // Unlike personasContains, this has no null guard, so persona must not be null.
        int personaToRemoveId = persona.optInt("id");

        for (int i = 0; i < this.personas.length(); i++) {
            JSONObject tempPersona = this.personas.optJSONObject(i);
            if (tempPersona == null) continue;

            int tempPersonaId = tempPersona.optInt("id");
            if (personaToRemoveId == tempPersonaId) {
                // Matching persona found, remove it and refresh the list
                this.personas.remove(i);

                recyclerView.getAdapter().notifyDataSetChanged();
                updateLabelAndButton();
            }
        }
    }

    /**
     * Empty list: the label shows and the button frame is GONE, so there is no invite with nobody
     * selected. Otherwise the label becomes INVISIBLE, keeping its layout space, and the frame
     * shows.
     */
    private void updateLabelAndButton() {
        if (this.personas.length() == 0) {
            noPersonasText.setVisibility(View.VISIBLE);
            inviteButtonFrame.setVisibility(View.GONE);
        } else {
            noPersonasText.setVisibility(View.INVISIBLE);
            inviteButtonFrame.setVisibility(View.VISIBLE);

        }
    }

}
