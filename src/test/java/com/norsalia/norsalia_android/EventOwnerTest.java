/*
 * Runs EventPage and the screens it opens as the event's owner against the StandIn server:
 * publishing and toggling registration, editing name, dates and location through EditEvent and its
 * pickers, inviting a persona, and cancelling with the account password. Most tests open the page
 * through open, which waits for the page's own fetch so a late reply cannot undo a tap, and check
 * each step on screen, by the messages shown and by reading the event back with StandIn.call.
 * editLocation instead listens to Volley's queue and captures the PUT body EditEvent sends, so the
 * location_attributes it builds can be checked directly.
 */
package com.norsalia.norsalia_android;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonRequest;
import com.norsalia.norsalia_android.Controllers.EditEvent;
import com.norsalia.norsalia_android.Controllers.EventPage;
import com.norsalia.norsalia_android.Controllers.InvitePersonas;
import com.norsalia.norsalia_android.Controllers.SelectDates;
import com.norsalia.norsalia_android.Controllers.SelectLocation;
import com.norsalia.norsalia_android.Models.SupportModels.VolleySingleton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.norsalia.norsalia_android.StandIn.answer;
import static com.norsalia.norsalia_android.StandIn.call;
import static com.norsalia.norsalia_android.StandIn.click;
import static com.norsalia.norsalia_android.StandIn.find;
import static com.norsalia.norsalia_android.StandIn.message;
import static com.norsalia.norsalia_android.StandIn.pickDate;
import static com.norsalia.norsalia_android.StandIn.press;
import static com.norsalia.norsalia_android.StandIn.screen;
import static com.norsalia.norsalia_android.StandIn.shown;
import static com.norsalia.norsalia_android.StandIn.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The event page as its owner (Pat), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EventOwnerTest {

    /**
     * Kept so a test can recreate the page it opened.
     */
    private ActivityController<EventPage> controller;
    private EventPage page;
    /**
     * The page's screen, searched by click, find and shown.
     */
    private View root;

    @Before
    public void setUp() {
        StandIn.fresh();
        // Every test starts signed in as the player, who owns events 58 and 59; one test signs in
        // again as the host.
        StandIn.signIn("player@example.com", "password1");
    }

    @Test
    public void publishesThenOpensAndClosesRegistration() throws Exception {
        open(58);
        // The Manage text marks the owner's view of the page.
        assertTrue(shown(root).contains("Manage"));
        click(root, "Publish Event");
        // Each step waits for the next label, because the button only changes after the server
        // replies; the message is checked after that.
        StandIn.waitFor(() -> find(root, "Open Registration") != null);
        assertEquals("Event Published", message());
        click(root, "Open Registration");
        StandIn.waitFor(() -> find(root, "Close Registration") != null);
        assertEquals("Event Registration Opened", message());
        click(root, "Close Registration");
        StandIn.waitFor(() -> find(root, "Open Registration") != null);
        assertEquals("Event Registration Closed", message());
        // After opening and then closing registration, the stored event is published with
        // registration closed.
        JSONObject event = call("GET", "events/58");
        assertTrue(event.getBoolean("published"));
        assertFalse(event.getBoolean("registration_open"));
    }

    @Test
    public void editsNameDatesAndLocation() throws Exception {
        open(58);
        click(root, "Edit Event");
        Intent editing = started(EditEvent.class);
        EditEvent edit = StandIn.open(editing);
        EditText name = edit.findViewById(R.id.nameField);
        // A three-letter name leaves EditEvent open when saving.
        name.setText("Pat");
        click(screen(edit), "Save changes");
        assertFalse(edit.isFinishing());
        name.setText("Pat's Chess Night");

        edit.findViewById(R.id.datesSection).performClick();
        Intent picking = started(SelectDates.class);
        SelectDates dates = StandIn.open(picking);
        click(screen(dates), "Enter Start Date");
        // pickDate's month is zero-based: 4 is May, and 19 and 22 are 7 PM and 10 PM.
        pickDate(2027, 4, 1, 19);
        click(screen(dates), "Enter End Date");
        pickDate(2027, 4, 1, 22);
        click(screen(dates), "Done");
        // answer hands the picker's result to EditEvent along with the intent it started.
        answer(edit, picking, dates);

        edit.findViewById(R.id.locationSection).performClick();
        picking = started(SelectLocation.class);
        SelectLocation location = StandIn.open(picking);
        click(screen(location), "Online");
        answer(edit, picking, location);
        assertTrue(shown(screen(edit)), shown(screen(edit)).contains("May 1, 2027, 7:00 PM\nMay 1, 2027, 10:00 PM\n"));

        click(screen(edit), "Save changes");
        StandIn.waitFor(edit::isFinishing);
        // The edited event reaches the page only as EditEvent's result, so it is handed back
        // before the page is checked.
        answer(page, editing, edit);
        StandIn.waitFor(() -> shown(root).contains("Pat's Chess Night"));
        assertTrue(shown(root), shown(root).contains("7:00 PM\n5/1/2027\nOnline\n"));
        JSONObject event = call("GET", "events/58");
        // The 10 PM end comes back from the server as an ISO UTC string.
        assertEquals("2027-05-01T22:00:00.000Z", event.getString("end_time"));
        assertTrue(event.getBoolean("online"));
    }

    @Test
    public void editsTheLocationDestroyingTheEventsOwnLocationByItsId() throws Exception {
        // Sam's Library Chess Rapid has a custom location (43), the Online Commander Cup an online one (44)
        StandIn.signIn("host@example.com", "password3");
        // Choosing Location TBD sends the event's own location with _destroy true and its id, so
        // the server removes that record.
        JSONObject tbd = editLocation(52, "Location TBD").getJSONObject("location_attributes");
        assertTrue(tbd.getBoolean("_destroy"));
        assertEquals(43, tbd.getInt("id"));
        // Picking a venue for the online event sends venue_id 16 and marks its online location 44
        // for removal.
        JSONObject venue = editLocation(56, "Dragon's Den");
        assertEquals(16, venue.getInt("venue_id"));
        assertTrue(venue.getJSONObject("location_attributes").getBoolean("_destroy"));
        assertEquals(44, venue.getJSONObject("location_attributes").getInt("id"));
        // the library event now has no location, so a venue is all that is sent
        assertFalse(editLocation(52, "Dragon's Den").has("location_attributes"));
    }

    @Test
    public void invitesAPersona() throws Exception {
        open(58);
        click(root, "Invite Personas");
        Intent inviting = started(InvitePersonas.class);
        // turned, as on a rotation: the pager gets its tabs back from saved state
        InvitePersonas invite = Robolectric.buildActivity(InvitePersonas.class, inviting).setup().recreate().get();
        // Tapping a persona selects it; the Invite button's label counts the selections.
        click(screen(invite), "Riley");
        StandIn.waitFor(() -> find(screen(invite), "Invite (1)") != null);
        click(screen(invite), "Invite");
        StandIn.waitFor(invite::isFinishing);
        answer(page, inviting, invite);
        // The confirmation shows on the event page once it gets InvitePersonas' result.
        StandIn.waitFor(() -> "Personas invited".equals(message()));
        // Signing in as the invited persona's account lets the notifications be read as that user.
        StandIn.signIn("rival@example.com", "password2");
        assertTrue(call("GET", "notifications").toString().contains("Pat invited Riley to Pat's Chess Meetup"));
    }

    @Test
    public void cancelsTheEventWithThePassword() throws Exception {
        open(59);
        // as after a rotation: the restored page can still close itself
        page = controller.recreate().get();
        root = screen(page);
        // The restored page fetches the event again, so the test waits for the fee before tapping.
        StandIn.waitFor(() -> !StandIn.text(page, R.id.feeText).isEmpty());
        // A wrong password must leave the event standing, as the next check reads.
        cancelWith("password2");
        StandIn.waitFor(() -> "Incorrect Password".equals(message()));
        assertFalse(call("GET", "events/59").getBoolean("cancelled"));
        cancelWith("password1");
        // The Event Cancelled dialog must be acknowledged before the page closes.
        press("Event Cancelled", AlertDialog.BUTTON_POSITIVE);
        StandIn.waitFor(page::isFinishing);
        assertTrue(call("GET", "events/59").getBoolean("cancelled"));
    }

    /**
     * Opens the event's page as the app does, with the event the server gives, and waits for the page's own fetch
     * of the event (it fills the fee), so that its reply cannot set the owner button after a tap.
     */
    private void open(int eventId) throws Exception {
        // The event extra is the server's current JSON for that id, as the app passes it.
        controller = Robolectric.buildActivity(EventPage.class, new Intent(RuntimeEnvironment.getApplication(), EventPage.class)
                .putExtra("event", call("GET", "events/" + eventId).toString())).setup();
        page = controller.get();
        root = screen(page);
        StandIn.waitFor(() -> !StandIn.text(page, R.id.feeText).isEmpty());
    }

    /** Picks a location for the event on EditEvent, saves, and returns the "event" object the save sent. */
    private JSONObject editLocation(int eventId, String choice) throws Exception {
        // Holds the body of each PUT as it is queued; sent.get(0) is the first, the event's save.
        List<String> sent = new ArrayList<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            // Only REQUEST_QUEUED is taken, so each PUT is recorded once, and only PUTs, so
            // fetches are ignored.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && request.getMethod() == Request.Method.PUT) {
                // The cast assumes the PUT is a JsonRequest; getBody gives the bytes sent, decoded
                // here as UTF-8.
                sent.add(new String(((JsonRequest<?>) request).getBody(), StandardCharsets.UTF_8));
            }
        };
        RequestQueue queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        // The listener is added before EditEvent opens, so no PUT it sends is missed.
        queue.addRequestEventListener(listener);
        EditEvent edit = StandIn.open(new Intent(RuntimeEnvironment.getApplication(), EditEvent.class).putExtra("event", call("GET", "events/" + eventId).toString()));
        edit.findViewById(R.id.locationSection).performClick();
        Intent picking = started(SelectLocation.class);
        SelectLocation location = StandIn.open(picking);
        click(screen(location), choice);
        answer(edit, picking, location);
        click(screen(edit), "Save changes");
        StandIn.waitFor(edit::isFinishing);
        // Removing the listener stops it collecting from later calls on the shared queue.
        queue.removeRequestEventListener(listener);
        return new JSONObject(sent.get(0)).getJSONObject("event");
    }

    private void cancelWith(String password) {
        click(root, "Cancel Event");
        // press finds the confirmation dialog by its text.
        press("Are you sure", AlertDialog.BUTTON_POSITIVE);
        // The password prompt comes after the confirmation, so the wait is for a dialog holding
        // the text field.
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textField) != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.textField)).setText(password);
        prompt.findViewById(R.id.enterButton).performClick();
        // Running the main looper lets the reply's handling or the next dialog happen before the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
