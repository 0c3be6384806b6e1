/*
 * Drives the EventPage activity through Robolectric as a signed-in attendee, covering
 * registration, cash and card payment, paying a pending registration, check-in, the standings and
 * match tabs, and the share link. Each test builds the page with open(), which fetches the event
 * JSON through StandIn.call and passes it in as the "event" extra. open() keeps the controller,
 * activity and root view in fields, and tab(), pay() and the assertions read those fields. Results
 * show on screen only after later work completes, so each step waits on visible text before it
 * asserts. status() then reads the registration back from the server to confirm what the page
 * stored.
 */
package com.norsalia.norsalia_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.braintreepayments.api.dropin.DropInActivity;
import com.braintreepayments.api.dropin.DropInResult;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.norsalia.norsalia_android.Controllers.EventPage;
import com.norsalia.norsalia_android.Models.Adapters.MatchStubAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

import static com.norsalia.norsalia_android.StandIn.answer;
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

/** The event page as an attendee (Pat), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EventPageTest {

    /**
     * Kept so a test can recreate the activity or walk it through pause, stop and destroy after
     * open() has built it.
     */
    private ActivityController<EventPage> controller;
    private EventPage page;
    /**
     * The view StandIn.screen returns for page; it must be fetched again whenever page is
     * replaced, as after recreate().
     */
    private View root;

    @Before
    public void setUp() {
        // Runs before every test: fresh() comes first, then the sign-in as the player account.
        StandIn.fresh();
        StandIn.signIn("player@example.com", "password1");
    }

    @Test
    public void registersForAFreeEventAndSeesItsParticipants() throws Exception {
        // Event 50 is treated as free: the wait below looks for "Free" on the first tab.
        open(50);
        StandIn.waitFor(() -> shown(tab(0)).contains("Riley") && shown(tab(0)).contains("Free"));
        // On this free event Register is tapped with no payment dialog to answer, unlike the tests
        // on events 51 and 53.
        click(root, "Register");
        StandIn.waitFor(() -> find(root, "Already Registered") != null && shown(tab(0)).contains("Pat"));
        assertEquals("Registered for event", message());
        // status() asks the server, not the page, so this proves the registration was stored and
        // not only shown.
        assertEquals("confirmed", status(50));

        // as after a rotation: the restored page shows the registration and participants again
        page = controller.recreate().get();
        // recreate() hands back a new activity, so root must be fetched again or find would search
        // the old view tree.
        root = screen(page);
        StandIn.waitFor(() -> find(root, "Already Registered") != null && shown(tab(0)).contains("Pat") && shown(tab(0)).contains("Riley"));
    }

    @Test
    public void paysInCash() throws Exception {
        open(51);
        // the button takes taps once the full event, fee included, is in
        StandIn.waitFor(() -> shown(tab(0)).contains("Fee: $10.00"));
        click(root, "Register");
        // The neutral button is the cash choice here, and the acknowledgement that follows must be
        // confirmed with the positive button before anything is registered.
        press("How would you like to pay?", AlertDialog.BUTTON_NEUTRAL);
        press("You acknowledge", AlertDialog.BUTTON_POSITIVE);
        // A cash registration is left unpaid, so the button turns into Pay Registration and the
        // server reports pending_payment.
        StandIn.waitFor(() -> find(root, "Pay Registration") != null);
        assertEquals("Registered For Event", message());
        assertEquals("pending_payment", status(51));
    }

    @Test
    public void paysOnlineAfterAnUnpaidDropIn() throws Exception {
        open(51);
        // the button takes taps once the full event, fee included, is in
        StandIn.waitFor(() -> shown(tab(0)).contains("Fee: $10.00"));
        click(root, "Register");
        // The positive button chooses online payment, which must start DropInActivity.
        press("How would you like to pay?", AlertDialog.BUTTON_POSITIVE);
        Intent dropIn = started(DropInActivity.class);
        // The fee travels as a two-decimal string, so the page's "$10.00" becomes "10.00".
        assertEquals("10.00", dropIn.getStringExtra("totalPrice"));
        // The drop-in is built from the page's own intent and set up without paying; after answer,
        // the page must return to Register and show an error.
        Activity unpaid = Robolectric.buildActivity(DropInActivity.class, dropIn).setup().get();
        answer(page, dropIn, unpaid);
        StandIn.waitFor(() -> find(root, "Register") != null);
        assertEquals("Error processing payment", message());

        // A second attempt starts a second drop-in; pay() looks up the started drop-in again, so
        // it answers this attempt.
        click(root, "Register");
        press("How would you like to pay?", AlertDialog.BUTTON_POSITIVE);
        pay();
        StandIn.waitFor(() -> find(root, "Already Registered") != null);
        assertEquals("Successfully paid and registered for event", message());
        // Only the paid attempt confirms the registration; the failed one left it unregistered.
        assertEquals("confirmed", status(51));
    }

    @Test
    public void paysAPendingRegistrationThenChecksIn() throws Exception {
        // Event 53 opens with a registration that is still unpaid, so Pay Registration is tapped
        // without registering first.
        open(53);
        click(root, "Pay Registration");
        pay();
        // Once payment succeeds the button moves on to Check In.
        StandIn.waitFor(() -> find(root, "Check In") != null);
        assertEquals("Successfully paid and registered for event", message());
        click(root, "Check In");
        StandIn.waitFor(() -> find(root, "Checked In") != null);
        assertEquals("Checked in for event", message());
        // The server records the check-in as checked_in, the step after confirmed.
        assertEquals("checked_in", status(53));
    }

    @Test
    public void showsStandingsRoundsAndMatchesAndSharesTheLink() throws Exception {
        // Event 55 has standings on tab 1 and rounds with their matches on tab 2.
        open(55);
        // each round's matches come in a reply of their own
        StandIn.waitFor(() -> shown(tab(1)).contains("Riley") && shown(tab(2)).contains("Match 1  |  Board 1\n")
                && shown(tab(2)).contains("Match 2  |  Board 2\n"));
        // The whole tab text is the failure message so a mismatch shows what was rendered; the
        // prefix fixes the standings order Pat, Sam, Riley, with N/A heading Riley's row.
        assertTrue(shown(tab(1)), shown(tab(1)).startsWith("1\nPat\n3\n2\nSam\n0\nN/A\nRiley\n0\n"));
        assertTrue(shown(tab(2)), shown(tab(2)).startsWith("Round 1\nRound 2\nMatch 1  |  Board 1\n"));
        // Share copies the event's URL to the system clipboard and confirms it with a toast.
        click(root, "Share");
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("eventsite.example/saturday-chess-swiss-55", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied Event URL", ShadowToast.getTextOfLatestToast());

        // leaving the page stops the seconds count of its match lists
        MatchStubAdapter matches = (MatchStubAdapter) ((RecyclerView) tab(2).findViewById(R.id.recyclerView)).getAdapter();
        // The adapter was taken before teardown because tab() needs the live pager; pause, stop
        // and destroy follow the order the lifecycle runs when the page is left.
        controller.pause().stop().destroy();
        // Two seconds pass first so any tick already queued before teardown has run; the count
        // read then must stay the same across five more seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int seconds = secondsCounted(matches);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(seconds, secondsCounted(matches));
    }

    /**
     * Reads the adapter's private timerOffset by reflection; renaming that field breaks this test
     * only when it runs, not when it compiles.
     */
    private static int secondsCounted(MatchStubAdapter adapter) throws Exception {
        Field offset = MatchStubAdapter.class.getDeclaredField("timerOffset");
        offset.setAccessible(true);
        return offset.getInt(adapter);
    }

    /** Opens the event's page as the app does, with the event the server gives. */
    private void open(int eventId) throws Exception {
        // The event is fetched from the server at each open, so the page starts from whatever
        // registration state earlier steps left.
        controller = Robolectric.buildActivity(EventPage.class, new Intent(RuntimeEnvironment.getApplication(), EventPage.class)
                .putExtra("event", call("GET", "events/" + eventId).toString())).setup();
        page = controller.get();
        root = screen(page);
    }

    private View tab(int position) {
        // Positions used here: 0 shows the event details and participants, 1 the standings, 2 the
        // rounds and matches.
        ViewPager pager = page.findViewById(R.id.eventViewPager);
        return ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(position).getView();
    }

    /** Pays in the drop-in the page started: a paid result only a test can give. */
    private void pay() {
        // The result carries a DropInResult with a nonce under the drop-in's result key, the shape
        // the page reads on RESULT_OK.
        Intent paid = new Intent().putExtra(DropInResult.EXTRA_DROP_IN_RESULT, new DropInResult(new PaymentMethodNonce("fake-valid-nonce")));
        // receiveResult answers the page's request for the most recently started DropInActivity
        // intent, as if that activity had finished with RESULT_OK.
        shadowOf(page).receiveResult(started(DropInActivity.class), Activity.RESULT_OK, paid);
    }

    private static String status(int eventId) throws Exception {
        // Reads the signed-in user's registration from the event JSON; getJSONObject throws if the
        // event has no registration.
        return call("GET", "events/" + eventId).getJSONObject("registration").getString("status");
    }
}
