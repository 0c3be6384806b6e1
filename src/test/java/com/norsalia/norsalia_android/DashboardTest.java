/*
 * Exercises Dashboard, the screen where the signed-in player enters results for live matches,
 * against the StandIn server. Two tests reach it from the main tabs' live events prompt, straight
 * to Dashboard when one live event is left or through DashboardEventSelect when several are; the
 * other two open it on match 132 as a notification does and approve or dispute the rival's
 * results. The helpers tab and card reach into the pager's fragments and the score tab's
 * RecyclerView, and each outcome is checked on screen and by reading the match back through
 * StandIn.call.
 */
package com.norsalia.norsalia_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.volley.RequestQueue;
import com.norsalia.norsalia_android.Controllers.Dashboard;
import com.norsalia.norsalia_android.Controllers.DashboardEventSelect;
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

import static com.norsalia.norsalia_android.StandIn.call;
import static com.norsalia.norsalia_android.StandIn.click;
import static com.norsalia.norsalia_android.StandIn.find;
import static com.norsalia.norsalia_android.StandIn.message;
import static com.norsalia.norsalia_android.StandIn.press;
import static com.norsalia.norsalia_android.StandIn.screen;
import static com.norsalia.norsalia_android.StandIn.shown;
import static com.norsalia.norsalia_android.StandIn.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dashboard of Pat's live matches, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DashboardTest {

    /**
     * Set only by openMatch132, so a test can recreate the activity it built.
     */
    private ActivityController<Dashboard> controller;
    /**
     * The dashboard that tab and card read; set by openFromTabs, openMatch132 or directly by a
     * test.
     */
    private Dashboard dashboard;

    @Before
    public void setUp() {
        StandIn.fresh();
    }

    @Test
    public void oneLiveEventOpensItsMatchForTwoPlayerScores() throws Exception {
        // Sam, their host, cancels two of Pat's three live events.
        StandIn.signIn("host@example.com", "password3");
        // Cancelling events 55 and 56 as the host leaves the player one live event, so the prompt
        // leads straight to Dashboard instead of the picker.
        call("PUT", "events/55/cancel");
        call("PUT", "events/56/cancel");
        openFromTabs(Dashboard.class);
        // Tab 0 fills asynchronously; the host's name appearing is the sign it is complete.
        StandIn.waitFor(() -> shown(tab(0)).contains("Sam"));
        assertTrue(shown(tab(0)), shown(tab(0)).startsWith("Park Blitz Live\nChess\nFormat: Blitz\nMatch 1 | Board 3\n"));
        assertTrue(shown(tab(0)), shown(tab(0)).contains("Pat\n"));
        // The hidden spinner shows the participants have finished loading.
        assertEquals(View.INVISIBLE, tab(0).findViewById(R.id.participantsSpinner).getVisibility());

        // 2 and 2 with no ties is four game sets, over the three this match allows, so the submit
        // is refused with the message checked next.
        score("2", "2");
        StandIn.waitFor(() -> message().equals("This game only allows for 3 game sets to be played. Current results show 4 game sets played."));
        ((CheckBox) card(1).findViewById(R.id.twoPlayerCheckbox)).setChecked(true); // Sam drops
        // 2 and 1 is three sets, and with the opponent marked as dropped this submit goes through.
        score("2", "1");
        StandIn.waitFor(() -> find(tab(1), "You have submitted results") != null);
        assertEquals("Successfully submitted results", message());
        // Registration 0 is the player and 1 the opponent, in the order the match lists them.
        JSONObject pat = call("GET", "matches/134").getJSONArray("match_registrations").getJSONObject(0);
        assertEquals(2, pat.getInt("game_sets_won"));
        assertEquals("submitted", pat.getString("result_status"));
        assertTrue(call("GET", "matches/134").getJSONArray("match_registrations").getJSONObject(1).getBoolean("drop"));
    }

    @Test
    public void severalLiveEventsOpenThePickerAndRanksAMultiPlayerMatch() throws Exception {
        DashboardEventSelect select = openFromTabs(DashboardEventSelect.class);
        click(screen(select), "Online Commander Cup");
        dashboard = StandIn.open(started(Dashboard.class));
        StandIn.waitFor(() -> shown(tab(0)).contains("Pod 1 | Table 4"));
        int[] ranks = {1, 1, 2}; // Pat, Riley, Sam
        for (int i = 0; i < 3; i++) {
            // Each plus tap raises that row's rank, so the row is tapped ranks[i] times.
            for (int n = 0; n < ranks[i]; n++) card(i).findViewById(R.id.plusButton).performClick();
        }
        click(tab(1), "Submit Results");
        // The two rank-1 ties make rank 2 unavailable, so the first submit is refused.
        StandIn.waitFor(() -> "Rank 2 is not available. Next available rank is 3.".equals(message()));
        // One more tap moves the third row to rank 3, the rank the message names.
        card(2).findViewById(R.id.plusButton).performClick();
        ((CheckBox) card(2).findViewById(R.id.multiPlayerCheckbox)).setChecked(true); // Sam drops
        click(tab(1), "Submit Results");
        StandIn.waitFor(() -> find(tab(1), "You have submitted results") != null);
        // Index 2 is the third registration, the one ranked and dropped above.
        JSONObject sam = call("GET", "matches/133").getJSONArray("match_registrations").getJSONObject(2);
        assertEquals(3, sam.getInt("rank"));
        assertTrue(sam.getBoolean("drop"));
    }

    @Test
    public void approvesTheResultsTheRivalSubmitted() throws Exception {
        openMatch132();
        // as after a rotation: the restored tabs get the match again (the network held until they are laid out, as in
        // StandIn.openTabs)
        RequestQueue queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        queue.stop();
        // recreate returns a new Dashboard, which replaces the field so tab and card read the new
        // pager.
        dashboard = controller.recreate().get();
        // Draining the main looper creates the restored fragments before the held requests go out.
        shadowOf(Looper.getMainLooper()).idle();
        queue.start();
        StandIn.waitFor(() -> find(tab(1), "Approve") != null);
        click(tab(1), "Approve");
        StandIn.waitFor(() -> find(tab(1), "Final Results") != null);
        assertEquals("Results approved, awaiting host action", message());
        // Approving is stored as result_status confirmed on the match.
        assertEquals("confirmed", call("GET", "matches/132").getString("result_status"));
    }

    @Test
    public void disputesTheResultsTheRivalSubmitted() throws Exception {
        openMatch132();
        click(tab(1), "Dispute");
        StandIn.waitFor(() -> find(tab(1), "You have disputed results") != null);
        assertEquals("Results disputed, awaiting host action", message());
        // Disputing is stored as result_status disputed on the match.
        assertEquals("disputed", call("GET", "matches/132").getString("result_status"));
    }

    /** Enters the game sets Pat and Sam won (no ties) and submits them. */
    private void score(String pat, String sam) {
        ((EditText) card(0).findViewById(R.id.winsText)).setText(pat);
        ((EditText) card(1).findViewById(R.id.winsText)).setText(sam);
        ((EditText) card(0).findViewById(R.id.tiesText)).setText("0");
        ((EditText) card(1).findViewById(R.id.tiesText)).setText("0");
        // Submit Results is searched in the whole score tab, not in one card.
        click(tab(1), "Submit Results");
    }

    /** Signs in as Pat, answers yes to the live events prompt of the main tabs and opens the screen it leads to. */
    private <T extends Activity> T openFromTabs(Class<T> type) {
        // openTabs is given what signIn returns.
        StandIn.openTabs(StandIn.signIn("player@example.com", "password1"));
        // press finds the dialog by its text and presses its yes button.
        press("You have live events", AlertDialog.BUTTON_POSITIVE);
        T screen = StandIn.open(started(type));
        // Only a Dashboard is kept in the field, since tab and card read from it; a picker is just
        // returned.
        if (screen instanceof Dashboard) dashboard = (Dashboard) screen;
        return screen;
    }

    /** Opens the dashboard on match 132 as a notification of it does. */
    private void openMatch132() throws Exception {
        StandIn.signIn("player@example.com", "password1");
        // The extras are what a notification of the match passes: the event as a JSON string and
        // the match id.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Dashboard.class)
                .putExtra("event", call("GET", "events/55").toString()).putExtra("matchId", 132);
        controller = Robolectric.buildActivity(Dashboard.class, intent).setup();
        dashboard = controller.get();
        StandIn.waitFor(() -> find(tab(1), "Approve") != null);
        // The assertion message is the tab's text, so a failure shows what was on screen; the
        // player's row is followed by two zeros.
        assertTrue(shown(tab(1)), shown(tab(1)).contains("Pat\n0\n0\n"));
    }

    private View tab(int position) {
        ViewPager pager = dashboard.findViewById(R.id.dashboardPager);
        // Reads the view of the pager fragment at position; in these tests 0 is the match
        // information and 1 the score tab.
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** The score card in a row of the score tab. */
    private View card(int row) {
        // getChildAt counts only laid-out rows, so the wait keeps it from returning null for a row
        // not yet shown.
        StandIn.waitFor(() -> ((RecyclerView) tab(1).findViewById(R.id.recyclerView)).getChildCount() > row);
        return ((RecyclerView) tab(1).findViewById(R.id.recyclerView)).getChildAt(row);
    }
}
