/*
 * Walks CreateEvent end to end in Robolectric: each section's click starts a picker activity,
 * which pick opens for real, drives through a callback and hands back as the activity result,
 * before the test reads what that section's card shows. After game, format, location, dates and
 * owner are set, the name dialog is checked and the test waits until CreateEvent finishes and
 * starts EventPage, whose event extra carries what the server stored. The year used is always next
 * year's, so the chosen dates lie in the future whenever the test runs.
 */
package com.norsalia.norsalia_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.norsalia.norsalia_android.Controllers.CreateEvent;
import com.norsalia.norsalia_android.Controllers.EventPage;
import com.norsalia.norsalia_android.Models.SupportModels.VolleySingleton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;
import java.util.function.Consumer;

import static com.norsalia.norsalia_android.StandIn.answer;
import static com.norsalia.norsalia_android.StandIn.click;
import static com.norsalia.norsalia_android.StandIn.find;
import static com.norsalia.norsalia_android.StandIn.pickDate;
import static com.norsalia.norsalia_android.StandIn.press;
import static com.norsalia.norsalia_android.StandIn.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Game, format, address, dates, owner and name picked on their screens; POST events opens the new event. */
@RunWith(RobolectricTestRunner.class)
public class CreateEventTest {

    @Test
    public void createsAnEventAtASearchedAddressAndOpensIt() throws Exception {
        StandIn.fresh();
        StandIn.signIn("player@example.com", "password1");
        CreateEvent create = Robolectric.buildActivity(CreateEvent.class).setup().get();
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;

        // SelectGame opens SelectFormat, whose result it passes back
        pick(create, R.id.gameSection, game -> {
            SearchView search = game.findViewById(R.id.searchBar);
            search.setQuery("league of legends", true); // the whole text is searched, not "league" alone
            // The search result arrives asynchronously, so the wait ends on the empty-result text;
            // the next check confirms a game matching only one word was not listed.
            StandIn.waitFor(() -> find(screen(game), "No Games Found") != null);
            assertNull(find(screen(game), "Rocket League"));
            search.setQuery("chess", true);
            click(screen(game), "Chess");
            // viewId 0: tapping Chess already started SelectFormat from inside the game picker, so
            // pick only opens that intent.
            pick(game, 0, format -> click(screen(format), "Swiss"));
        });
        assertEquals("Chess", text(create, R.id.gameCardFrame, R.id.gameName));
        assertEquals("Swiss", text(create, R.id.formatCardFrame, R.id.formatName));

        // Location is picked three times; each later pick replaces the card the earlier one set.
        pick(create, R.id.locationSection, location -> click(screen(location), "Location TBD"));
        assertEquals("Location TBD", text(create, R.id.venueCardFrame, R.id.noLocationNameField));
        pick(create, R.id.locationSection, location -> {
            StandIn.waitFor(() -> find(screen(location), "Pat's Game Loft") != null); // "Your Venues"
            click(screen(location), "Online");
        });
        assertEquals("Online", text(create, R.id.venueCardFrame, R.id.noLocationNameField));
        // searched before the venue list came: only the search's sections show
        RequestQueue queue = VolleySingleton.getInstance(create).getRequestQueue();
        // Stopping Volley's queue holds the venue list request, so the query below is set before
        // the venues can arrive.
        queue.stop();
        pick(create, R.id.locationSection, location -> {
            SearchView search = location.findViewById(R.id.searchBar);
            search.setQuery("sports bar", true); // the whole text is searched, not "sports" alone
            // The queue restarts only after the query is set, so the venue reply lands on a screen
            // that is already searching.
            queue.start();
            StandIn.waitFor(() -> find(screen(location), "Locations") != null); // the address search that follows the venues'
            assertNull(find(screen(location), "City Sports Park"));
            assertNull(find(screen(location), "Dragon's Den"));
            search.setQuery("main st", true);
            click(screen(location), "12 Main St, Springfield, IL 62701, USA"); // the geocoder's address
        });

        pick(create, R.id.datesSection, dates -> {
            pick(dates, R.id.startTimeZoneText, zones -> {
                ((SearchView) zones.findViewById(R.id.searchBar)).setQuery("new york", false);
                // The query is set without submitting, so the zone list must filter as the text
                // changes.
                click(screen(zones), "America/New York");
            });
            dates.findViewById(R.id.startSection).performClick();
            // pickDate takes a zero-based month as Calendar does: 4 is May and 18 is 6 PM,
            // matching the May 1, 6:00 PM label checked below.
            pickDate(year, 4, 1, 18);
            dates.findViewById(R.id.endSection).performClick();
            // Month 3, day 30 is April 30, a day before the start, which the Done button must
            // refuse.
            pickDate(year, 3, 30, 18);
            dates.findViewById(R.id.doneButton).performClick();
            assertEquals("End date must be after start date", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
            // The error dialog keeps the dates screen open instead of returning the bad range.
            assertFalse(dates.isFinishing());
            dates.findViewById(R.id.endSection).performClick();
            press(DialogInterface.BUTTON_NEUTRAL); // end date TBD
            dates.findViewById(R.id.doneButton).performClick();
        });
        // 6:00 PM New York time on May 1 is 22:00 UTC, since New York keeps daylight time in May,
        // which is what start_time must hold below.
        assertEquals("May 1, " + year + ", 6:00 PM", ((TextView) create.findViewById(R.id.startDateLabel)).getText().toString());
        assertEquals("Date TBD", ((TextView) create.findViewById(R.id.endDateLabel)).getText().toString());

        pick(create, R.id.ownerSection, owner -> click(screen(owner), "Pat"));
        assertEquals("Pat", text(create, R.id.personaCardFrame, R.id.personaName));

        // the name dialog suggests "Swiss Chess" and refuses a name under six characters
        create.findViewById(R.id.createEventButton).performClick();
        // The latest AlertDialog is the name prompt that the create button opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText name = dialog.findViewById(R.id.textField);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, name.getInputType());
        assertEquals("Swiss Chess", name.getText().toString());
        name.setText("Chess");
        dialog.findViewById(R.id.enterButton).performClick();
        // "Chess" has five characters, so it is refused, and the rule is shown as the field's hint
        // rather than in another dialog.
        assertEquals("Six character minimum", name.getHint().toString());
        // "Main Street Swiss" has 17 characters and passes.
        name.setText("Main Street Swiss");
        dialog.findViewById(R.id.enterButton).performClick();

        // the POST after the address search still carries the login, so the new event opens
        StandIn.waitFor(create::isFinishing);
        Intent opened = shadowOf(create).getNextStartedActivity();
        assertEquals(EventPage.class.getName(), opened.getComponent().getClassName());
        JSONObject event = new JSONObject(opened.getStringExtra("event"));
        assertEquals("Main Street Swiss", event.getString("name"));
        // 30 is the id the server holds for the Chess format picked as Swiss.
        assertEquals(30, event.getJSONObject("game_format").getInt("id"));
        assertEquals("12 Main St, Springfield, IL 62701, USA", event.getJSONObject("location").getString("name"));
        assertEquals(year + "-05-01T22:00:00.000Z", event.getString("start_time"));
        // The neutral button left the end date TBD, which comes back as a JSON null.
        assertTrue(event.isNull("end_time"));
        // 10 is the id of the owner persona picked on the owner screen.
        assertEquals(10, event.getJSONObject("host").getInt("id"));
    }

    /** Clicks the view that starts a picker (0: the picker the activity already started), runs it for real and hands its result back. */
    private static void pick(Activity from, int viewId, Consumer<Activity> use) {
        // 0 skips the click, for a picker the activity has already started.
        if (viewId != 0) from.findViewById(viewId).performClick();
        // peek, not get, leaves the started request queued so the last line can still take it for
        // answer.
        Activity picker = StandIn.open(shadowOf(from).peekNextStartedActivityForResult().intent);
        use.accept(picker);
        // A picker that has not finished means the callback never completed a choice.
        assertTrue(picker.isFinishing());
        // getNext now consumes the request peeked above, and answer returns the picker's result to
        // from.
        answer(from, shadowOf(from).getNextStartedActivityForResult().intent, picker);
    }

    private static String text(Activity activity, int frameId, int viewId) {
        TextView view = activity.findViewById(frameId).findViewById(viewId);
        // assertNotNull gives a clear failure when the view is not inside the frame, instead of a
        // NullPointerException on getText.
        assertNotNull(view);
        return view.getText().toString();
    }
}
