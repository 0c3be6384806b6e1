/*
 * Tests the My Events screen and the Personas screen with a user already signed in by setUp.
 * Searches are set without submitting, and the tests check that rows already loaded are filtered
 * by reading adapter counts and row text. Edits and adoptions go through the dialog buttons and
 * the activity result, then wait for the list to refresh.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;
import com.norsalia.norsalia_android.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.norsalia.norsalia_android.StandIn.find;
import static com.norsalia.norsalia_android.StandIn.press;
import static com.norsalia.norsalia_android.StandIn.shown;
import static com.norsalia.norsalia_android.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** My events (Registered, Owned, the filter) and the Personas screen. */
@RunWith(RobolectricTestRunner.class)
public class MyEventsAndPersonasTest {

    @Before
    public void setUp() {
        StandIn.fresh();
        // Every test here starts signed in as the same player.
        StandIn.signIn("player@example.com", "password1");
    }

    @Test
    public void myEventsListsRegisteredAndOwnedEventsAndFiltersThemByName() {
        // The controller is kept so the same activity can be recreated later in the test.
        ActivityController<MyEvents> controller = Robolectric.buildActivity(MyEvents.class).setup();
        MyEvents page = controller.get();
        TabBundle registered = find(page, TabMyEventsRegistered.class).tabBundle;
        TabBundle owned = find(page, TabMyEventsOwned.class).tabBundle;
        // The Registered and Owned tabs load separately, so the test waits for both counts.
        StandIn.waitFor(() -> registered.objects.length() == 6 && owned.objects.length() == 2);
        assertEquals("Library Chess Rapid", text(registered.recyclerView, 0, R.id.eventName));
        assertEquals("Pat's Chess Meetup", text(owned.recyclerView, 0, R.id.eventName));

        // Passing false only sets the text, yet both adapters filter at once: "trivia" matches
        // none of the 6 registered events and 1 of the 2 owned ones.
        page.searchBar.setQuery("trivia", false);
        assertEquals(0, registered.recyclerView.getAdapter().getItemCount());
        assertEquals(1, owned.recyclerView.getAdapter().getItemCount());
        assertEquals("Loft Trivia Night", text(owned.recyclerView, 0, R.id.eventName));

        // as after a rotation: the search reaches the restored tabs
        MyEvents restored = controller.recreate().get();
        // Recreating makes new tab fragments, so they are looked up again before the search.
        TabBundle restoredOwned = find(restored, TabMyEventsOwned.class).tabBundle;
        StandIn.waitFor(() -> restoredOwned.objects.length() == 2);
        restored.searchBar.setQuery("chess", false);
        assertEquals(1, restoredOwned.recyclerView.getAdapter().getItemCount());
        assertEquals("Pat's Chess Meetup", text(restoredOwned.recyclerView, 0, R.id.eventName));
    }

    @Test
    public void personasShowsSectionsAndAdoptsVisitsEditsAndSearches() throws Exception {
        Personas page = StandIn.open(new Intent(RuntimeEnvironment.getApplication(), Personas.class));
        RecyclerView list = page.findViewById(R.id.recyclerView);
        // browsing as, Pat; team, Table Flippers; venue, Pat's Game Loft
        assertEquals(6, list.getAdapter().getItemCount());
        assertEquals("Pat", text(list, 1, R.id.name));
        assertEquals("Table Flippers", text(list, 3, R.id.name));

        // Row 5 is the venue. The negative button is Visit, which opens PersonaPage for persona
        // 12.
        list.getChildAt(5).performClick();
        press(DialogInterface.BUTTON_NEGATIVE); // Visit
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(PersonaPage.class.getName(), opened.getComponent().getClassName());
        assertEquals(12, new JSONObject(opened.getStringExtra("persona")).optInt("id"));

        list.getChildAt(3).performClick();
        // Row 3 is the team. The neutral button is Edit, which starts CreatePersona for a result
        // with editMode set.
        press(DialogInterface.BUTTON_NEUTRAL); // Edit
        opened = shadowOf(page).getNextStartedActivityForResult().intent;
        assertTrue(opened.getBooleanExtra("editMode", false));
        CreatePersona edit = StandIn.open(opened);
        ((EditText) edit.findViewById(R.id.personaNameField)).setText("Flip Side Crew");
        edit.findViewById(R.id.createPersonaButton).performClick();
        StandIn.waitFor(edit::isFinishing);
        // Hands CreatePersona's result back to Personas, which shows the toast and reloads the
        // list.
        StandIn.answer(page, opened, edit);
        assertTrue(shown("Persona updated"));
        StandIn.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        // the edited persona is now the current one; search works on the refreshed personas
        assertEquals("Flip Side Crew", text(list, 1, R.id.name));
        page.searchBar.setQuery("crew", false);
        // "crew" keeps only the browsing-as header and the edited persona, so 2 rows remain.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Flip Side Crew", text(list, 1, R.id.name));

        page.searchBar.setQuery("", false);
        // With the search cleared, Pat has moved to row 3, because the edited team is now the
        // current persona.
        assertEquals("Pat", text(list, 3, R.id.name));
        list.getChildAt(3).performClick();
        // The positive button is Adopt, which makes Pat, id 10, current again.
        press(DialogInterface.BUTTON_POSITIVE); // Adopt
        StandIn.waitFor(() -> shown("Persona adopted") && list.getAdapter() != null && list.getAdapter().getItemCount() == 6);
        assertEquals(10, (int) Norsalia.getInstance().user.getCurrentPersonaId());
        assertEquals("Pat", text(list, 1, R.id.name));

        page.searchBar.setQuery("loft", false);
        // the current persona stays; the venue matches
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Pat's Game Loft", text(list, 3, R.id.name));
    }
}
