package com.norsalia.norsalia_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.norsalia.norsalia_android.Controllers.EditEvent;
import com.norsalia.norsalia_android.Controllers.EventPage;
import com.norsalia.norsalia_android.Controllers.InvitePersonas;
import com.norsalia.norsalia_android.Controllers.SelectDates;
import com.norsalia.norsalia_android.Controllers.SelectLocation;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 18: the event page as its owner (Pat), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EventOwnerTest {

    private EventPage page;
    private View root;

    @Before
    public void setUp() {
        StandIn.fresh();
        StandIn.signIn("player@example.com", "password1");
    }

    @Test
    public void publishesThenOpensAndClosesRegistration() throws Exception {
        open(58);
        assertTrue(shown(root).contains("Manage"));
        click(root, "Publish Event");
        StandIn.waitFor(() -> find(root, "Open Registration") != null);
        assertEquals("Event Published", message());
        click(root, "Open Registration");
        StandIn.waitFor(() -> find(root, "Close Registration") != null);
        assertEquals("Event Registration Opened", message());
        click(root, "Close Registration");
        StandIn.waitFor(() -> find(root, "Open Registration") != null);
        assertEquals("Event Registration Closed", message());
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
        name.setText("Pat");
        click(screen(edit), "Save changes");
        assertFalse(edit.isFinishing());
        name.setText("Pat's Chess Night");

        edit.findViewById(R.id.datesSection).performClick();
        Intent picking = started(SelectDates.class);
        SelectDates dates = StandIn.open(picking);
        click(screen(dates), "Enter Start Date");
        pick(2027, 4, 1, 19);
        click(screen(dates), "Enter End Date");
        pick(2027, 4, 1, 22);
        click(screen(dates), "Done");
        answer(edit, picking, dates);

        edit.findViewById(R.id.locationSection).performClick();
        picking = started(SelectLocation.class);
        SelectLocation location = StandIn.open(picking);
        click(screen(location), "Online");
        answer(edit, picking, location);
        assertTrue(shown(screen(edit)), shown(screen(edit)).contains("May 1, 2027, 7:00 PM\nMay 1, 2027, 10:00 PM\n"));

        click(screen(edit), "Save changes");
        StandIn.waitFor(edit::isFinishing);
        answer(page, editing, edit);
        StandIn.waitFor(() -> shown(root).contains("Pat's Chess Night"));
        assertTrue(shown(root), shown(root).contains("7:00 PM\n5/1/2027\nOnline\n"));
        JSONObject event = call("GET", "events/58");
        assertEquals("2027-05-01T22:00:00.000Z", event.getString("end_time"));
        assertTrue(event.getBoolean("online"));
    }

    @Test
    public void invitesAPersona() throws Exception {
        open(58);
        click(root, "Invite Personas");
        Intent inviting = started(InvitePersonas.class);
        InvitePersonas invite = StandIn.open(inviting);
        click(screen(invite), "Riley");
        StandIn.waitFor(() -> find(screen(invite), "Invite (1)") != null);
        click(screen(invite), "Invite");
        StandIn.waitFor(invite::isFinishing);
        answer(page, inviting, invite);
        StandIn.waitFor(() -> "Personas invited".equals(message()));
        StandIn.signIn("rival@example.com", "password2");
        assertTrue(call("GET", "notifications").toString().contains("Pat invited Riley to Pat's Chess Meetup"));
    }

    @Test
    public void cancelsTheEventWithThePassword() throws Exception {
        open(59);
        cancelWith("password2");
        StandIn.waitFor(() -> "Incorrect Password".equals(message()));
        assertFalse(call("GET", "events/59").getBoolean("cancelled"));
        cancelWith("password1");
        press("Event Cancelled", AlertDialog.BUTTON_POSITIVE);
        StandIn.waitFor(page::isFinishing);
        assertTrue(call("GET", "events/59").getBoolean("cancelled"));
    }

    /** Opens the event's page as the app does, with the event the server gives. */
    private void open(int eventId) throws Exception {
        page = StandIn.open(new Intent(RuntimeEnvironment.getApplication(), EventPage.class).putExtra("event", call("GET", "events/" + eventId).toString()));
        root = screen(page);
    }

    private void cancelWith(String password) {
        click(root, "Cancel Event");
        press("Are you sure", AlertDialog.BUTTON_POSITIVE);
        StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.textField) != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.textField)).setText(password);
        prompt.findViewById(R.id.enterButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the result of a finished screen back to the one that started it. */
    private static void answer(Activity caller, Intent started, Activity done) {
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Picks a date and then an hour in the pickers SelectDates shows. */
    private static void pick(int year, int month, int day, int hour) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(year, month, day);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // The same helpers as EventPageTest and DashboardTest.

    /** The next screen of that class the app started. */
    private static Intent started(Class<? extends Activity> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent next;
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(type.getName()));
        return next;
    }

    private static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** Taps the shown text, through the nearest view that takes taps. */
    private static void click(View root, String text) {
        StandIn.waitFor(() -> find(root, text) != null);
        View view = find(root, text);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the dialog whose message starts with the text and presses one of its buttons. */
    private static void press(String message, int button) {
        StandIn.waitFor(() -> message().startsWith(message));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** A v2 call to the stand-in server as the signed-in user. */
    private static JSONObject call(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:3001/v2/" + path).openConnection();
        User user = Norsalia.getInstance().user;
        connection.setRequestMethod(method);
        connection.setRequestProperty("access-token", user.getAuthenticationToken());
        connection.setRequestProperty("uid", user.getUid());
        connection.setRequestProperty("client", user.getClient());
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The texts shown in a view, one a line. */
    private static String shown(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.isShown()) {
            if (view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                texts.append(shown(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts.toString();
    }

    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
