/*
 * Shows a JSON array of persona objects as RecyclerView rows, each drawn by a PersonaStub whose
 * view is sized to 8.5% of the display height. Binding takes one of two paths. With
 * setParticipants(true), each item's "participant" object is shown and a tap opens PersonaPage
 * with it. Otherwise the item itself is shown, highlighted if its position is in the highlight
 * list, and a tap goes to the callback from setOnClickFunction, or to PersonaPage when there is
 * none. With highlightOnClick set, a tap toggles the highlight, keeps the position list in step
 * and tells the callback whether the persona was added or removed.
 */
package com.norsalia.norsalia_android.Models.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norsalia.norsalia_android.Controllers.PersonaPage;
import com.norsalia.norsalia_android.Controllers.objects.PersonaStub;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class PersonaStubAdapter extends RecyclerView.Adapter<PersonaStubAdapter.PersonaStubViewHolder> {

    /**
     * Source items, read by position on every bind; null gives zero rows.
     */
    JSONArray personas;
    /**
     * Row positions, as Integers, that are highlighted; setHighlightIndexArray stores the caller's
     * own list, so taps that toggle highlights change that same list.
     */
    private ArrayList highlightIndexArray;
    private boolean highlightOnClick = false;
    /**
     * Codes passed as the second argument to onClickFunction when highlighting on click; a plain
     * tap also passes 0.
     */
    public static int ADDING_PERSONA = 0, REMOVING_PERSONA = 1;
    /**
     * When true, each item is a wrapper whose "participant" object is shown, and the highlight and
     * callback settings are not used.
     */
    private boolean setParticipants = false;
    private Networker.Callback onClickFunction;

    public PersonaStubAdapter(JSONArray newPersonas) {
        personas = newPersonas;
    }
    public JSONArray getAllPersonas(){
        return personas;
    }

    public void setHighlightIndexArray(ArrayList indexArray) {
        highlightIndexArray = indexArray;
    }

    public void setParticipants(boolean hasParticipants){
        setParticipants = hasParticipants;
    }

    public void setOnClickFunction(Networker.Callback onClickFunction) {
        this.onClickFunction = onClickFunction;
    }

    public void setHighlightOnClick(boolean highlightOnClick) {
        this.highlightOnClick = highlightOnClick;
    }

    @Override
    public int getItemCount() {
        return personas != null ? personas.length() : 0;
    }

    @Override
    public PersonaStubAdapter.PersonaStubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PersonaStub personaStub = new PersonaStub();
        View personaStubView = personaStub.onCreateView(LayoutInflater.from(parent.getContext()), parent, null);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((Activity) parent.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int height = displaymetrics.heightPixels;
        // The cast relies on the stub's view having been given RecyclerView layout params when it
        // was inflated against this parent.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)personaStubView.getLayoutParams();
        layoutParams.height = (int) (height * 0.085);
        personaStubView.setLayoutParams(layoutParams);
        PersonaStubAdapter.PersonaStubViewHolder personaStubViewHolder = new PersonaStubAdapter.PersonaStubViewHolder(personaStubView, personaStub);
        return personaStubViewHolder;
    }

    @Override
    public void onBindViewHolder(PersonaStubAdapter.PersonaStubViewHolder holder, final int position) {
        try {
            if (setParticipants){
                // Items without a "participant" object show an empty row that opens nothing, so a
                // recycled holder keeps no other persona's view or listener.
                final JSONObject persona = personas.getJSONObject(position).optJSONObject("participant");
                if (persona != null){
                    holder.personaStub.fill(persona);
                    // Set onClick to go to persona page
                    holder.itemView.setOnClickListener(view -> {
                        Intent personaPage = new Intent(holder.itemView.getContext(), PersonaPage.class);
                        personaPage.putExtra("persona", persona.toString());
                        holder.itemView.getContext().startActivity(personaPage);
                    });
                } else {
                    holder.personaStub.fill(new JSONObject());
                    holder.itemView.setOnClickListener(null);
                }
            } else {
                // Plain mode: the array item itself is the persona.
                final JSONObject persona = personas.getJSONObject(position);
                holder.personaStub.fill(persona);

                // When no list is set the highlight is left as is; onViewRecycled has already
                // unhighlighted a reused holder.
                if (highlightIndexArray != null) {
                    if (highlightIndexArray.contains(position)) {
                        holder.personaStub.highlight();
                    } else {
                        holder.personaStub.unhighlight();
                    }
                }

                if (onClickFunction != null) {
                    holder.itemView.setOnClickListener(view -> {
                        if (highlightOnClick) {
                            // Highlight or unhighlight
                            if (highlightIndexArray == null)
                                highlightIndexArray = new ArrayList();
                            // The toggle follows the stub's own highlighted flag, so the row's
                            // look and the list entry flip together.
                            if (holder.personaStub.highlighted) {
                                holder.personaStub.unhighlight();
                                // The cast selects remove(Object), which drops the value, not the
                                // element at that index. For example, with [5, 2] and position 2,
                                // this leaves [5], where remove(2) would throw.
                                highlightIndexArray.remove((Integer) position);
                                onClickFunction.operation(persona, REMOVING_PERSONA, null);
                            } else {
                                holder.personaStub.highlight();
                                highlightIndexArray.add(position);
                                onClickFunction.operation(persona, ADDING_PERSONA, null);
                            }
                        } else {
                            // Without highlighting, every tap passes code 0.
                            onClickFunction.operation(persona, 0, null);
                        }
                    });
                } else {  // If there is no custom onClick, then go to the PersonaPage
                    holder.itemView.setOnClickListener(view -> {
                        Intent personaPage = new Intent(holder.itemView.getContext(), PersonaPage.class);
                        personaPage.putExtra("persona", persona.toString());
                        holder.itemView.getContext().startActivity(personaPage);
                    });
                }
            }
        } catch (Exception e){
            ;
        }
    }

    @Override
    public void onViewRecycled(PersonaStubAdapter.PersonaStubViewHolder holder){
        // Clears images and highlight so a reused holder shows nothing of its previous persona
        // before it is bound again.
        holder.personaStub.clearImages();
        holder.personaStub.unhighlight();
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Keeps the PersonaStub paired with its view so binding can fill it directly.
     */
    public class PersonaStubViewHolder extends RecyclerView.ViewHolder{
        public PersonaStub personaStub;

        PersonaStubViewHolder(View v, PersonaStub personaStub){
            super(v);
            this.personaStub = personaStub;
        }
    }
}
