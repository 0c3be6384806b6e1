/*
 * Wraps a TabBundle that lists individual personas and turns taps on them into add or remove
 * events for whatever hosts this fragment. The host supplies the add, remove and loaded-objects
 * callbacks through the setters. personaStubClicked reads the add and remove callbacks at click
 * time, while onReceivedObjects is handed to the bundle when the view is created.
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Models.Adapters.PersonaStubAdapter;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;

public class TabFind extends Fragment {

    TabBundle tabBundle;
    Networker.Callback addPersonaToInvite;
    Networker.Callback removePersonaFromInvite;
    Runnable onReceivedObjects;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create TabBundle object
        tabBundle = new TabBundle();

        // Prep arguments for TabBundle child
        Bundle argsBundle = new Bundle();
        String path = "personas?persona_type=individual";
        argsBundle.putString("path", path);
        argsBundle.putString("type", "personas");
        argsBundle.putString("loadingText", "Fetching Personas");
        argsBundle.putString("noObjectsText", "No Personas Found");
        tabBundle.setArguments(argsBundle);

        // Set up callback for when persona is selected
        tabBundle.setOnClickFunction(personaStubClicked);
        // This passes the field's current value, so setOnReceivedObjects must be called before the
        // view is created to take effect.
        tabBundle.setOnReceivedObjects(onReceivedObjects);

        return tabBundle.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * The second argument carries PersonaStubAdapter's add or remove code rather than a page
     * count. A code matching neither, or a missing callback, leaves the tap unhandled. The matched
     * callback gets the data, 0 and the error message.
     */
    Networker.Callback personaStubClicked = (data, addOrRemoveCode, errorMsg) -> {
        if (addOrRemoveCode == PersonaStubAdapter.ADDING_PERSONA && addPersonaToInvite != null) {
            addPersonaToInvite.operation(data, 0, errorMsg);
        } else if (addOrRemoveCode == PersonaStubAdapter.REMOVING_PERSONA && removePersonaFromInvite != null) {
            removePersonaFromInvite.operation(data, 0, errorMsg);
        }
    };

    public void setAddPersonaToInvite(Networker.Callback callback) {
        this.addPersonaToInvite = callback;
    }

    public void setRemovePersonaFromInvite(Networker.Callback callback) {
        this.removePersonaFromInvite = callback;
    }

    /**
     * Call this before the fragment's view is created; a later call changes only the field and is
     * not passed to the bundle.
     */
    public void setOnReceivedObjects(Runnable runnable) {
        this.onReceivedObjects = runnable;
    }
}
