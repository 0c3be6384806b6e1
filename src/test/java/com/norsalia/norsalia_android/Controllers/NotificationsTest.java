/*
 * Drives NotificationsPage in Robolectric as a signed-in player: it waits for five notifications
 * to load, taps rows and checks which activity each tap starts and with which extras, then answers
 * a request through its dialog. The accepted request is then read back from the server with
 * StandIn.call, so the test covers both what is shown and what is stored.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norsalia.norsalia_android.R;
import com.norsalia.norsalia_android.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.norsalia.norsalia_android.StandIn.call;
import static com.norsalia.norsalia_android.StandIn.press;
import static com.norsalia.norsalia_android.StandIn.shown;
import static com.norsalia.norsalia_android.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications list; a tap marks one read and opens its event or its match's Dashboard; requests. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void tappingNotificationsMarksThemReadOpensTheirPagesAndAnswersRequests() throws Exception {
        StandIn.fresh();
        StandIn.signIn("player@example.com", "password1");
        NotificationsPage page = StandIn.open(new Intent(RuntimeEnvironment.getApplication(), NotificationsPage.class));
        // The rows are read from this RecyclerView, but the wait below counts tabBundle.objects,
        // so it ends as soon as the data has arrived.
        RecyclerView list = page.tabBundle.recyclerView;
        StandIn.waitFor(() -> page.tabBundle.objects.length() == 5);
        assertEquals("Riley submitted results for Saturday Chess Swiss", text(list, 0, R.id.descriptionText));
        assertEquals("Registration for MTG Draft Weekend is open", text(list, 3, R.id.descriptionText));

        // Row 3 is the registration notice checked above; its view is kept so its background can
        // be read after the tap.
        View update = list.getChildAt(3);
        update.performClick();
        // Both conditions must hold: the started activity shows the tap was handled, and the
        // LTGRAY background shows the row was marked read; waiting on only one would let the other
        // check race the reply.
        StandIn.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null
                && ((ColorDrawable) update.getBackground()).getColor() == Color.LTGRAY);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(EventPage.class.getName(), opened.getComponent().getClassName());
        // The event travels as a JSON string extra, so it is parsed back to read its id.
        assertEquals(51, new JSONObject(opened.getStringExtra("event")).optInt("id"));

        list.getChildAt(1).performClick(); // a match was posted
        StandIn.waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), opened.getComponent().getClassName());
        assertEquals(57, new JSONObject(opened.getStringExtra("event")).optInt("id"));
        // getIntExtra falls back to 0, so a missing matchId fails this check rather than throwing.
        assertEquals(134, opened.getIntExtra("matchId", 0));

        // Row 4 is a request already accepted; the assertion follows the tap directly, so its
        // message must appear without waiting on a reply.
        list.getChildAt(4).performClick();
        assertTrue(shown("You have already accepted this request."));
        // Row 2 is a pending request: the tap asks first, and the positive button accepts it.
        list.getChildAt(2).performClick();
        assertTrue(shown("Would you like to accept this request?"));
        press(DialogInterface.BUTTON_POSITIVE);
        StandIn.waitFor(() -> shown("Request Accepted"));
        // The registration of event 50 is fetched to prove the acceptance was stored, not only
        // shown.
        assertEquals("confirmed", call("GET", "events/50").getJSONObject("registration").optString("status"));
    }
}
