/*
 * Checks, row by row, the label and enabled state of RegisterButton and the label of PublishButton
 * for event JSON objects of different shapes. Each fragment is added once to a bare
 * FragmentActivity and then fed its whole table of cases through setEvent, so all the cases run
 * against one instance in table order.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** What the event page's attendee button and owner button offer for each state of an event. */
@RunWith(RobolectricTestRunner.class)
public class EventButtonsTest {

    /**
     * Host activity for the fragments, rebuilt by setUp before each test.
     */
    private FragmentActivity host;

    @Before
    public void setUp() {
        // Obtains Norsalia's instance with the application context before any fragment is added.
        Norsalia.getInstance(RuntimeEnvironment.getApplication());
        // setup() takes the activity through create, start and resume, so a fragment added to it
        // gets its view at once.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    private <T extends Fragment> T add(T fragment) {
        // commitNow attaches the fragment synchronously into the activity's root content
        // container, so its view exists when add returns and setEvent can be called straight away.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test
    public void registerButtonOffersWhatTheEventAndTheRegistrationAllow() throws Exception {
        RegisterButton button = add(new RegisterButton());
        // both and paid are JSON fragments spliced into the cases; each ends with a comma so the
        // next key can follow.
        String both = "registration_open:true,check_in_open:true,";
        String paid = "fees:[{amount:'5.00',fee_type:'flat'}],";
        // Each row holds the event JSON (org.json accepts its unquoted keys and single quotes),
        // the expected label and the expected enabled state as text; for example
        // {check_in_open:true,registration:{status:'confirmed'}} must give an enabled Check In,
        // while pending_payment gives Pay Registration only when fees are present.
        String[][] cases = {
                {"{}", "Event Closed", "false"},
                {"{check_in_open:true}", "Event Closed", "false"},
                {"{check_in_open:true,registration:{status:'confirmed'}}", "Check In", "true"},
                {"{check_in_open:true,registration:{status:'checked_in'}}", "Checked In", "false"},
                {"{" + both + "fees:[]}", "Register", "true"},
                {"{" + both + paid + "registration:{status:'pending_payment'}}", "Pay Registration", "true"},
                {"{" + both + "registration:{status:'pending_payment'}}", "See store for payment", "false"},
                {"{" + both + "registration:{status:'confirmed'}}", "Check In", "true"},
                {"{" + both + "registration:{status:'checked_in'}}", "Checked In", "false"},
                {"{registration_open:true}", "Register", "true"},
                {"{registration_open:true," + paid + "registration:{status:'pending_payment'}}", "Pay Registration", "true"},
                {"{registration_open:true,registration:{status:'pending_payment'}}", "See store for payment", "false"},
                {"{registration_open:true,registration:{status:'confirmed'}}", "Already Registered", "false"},
        };
        for (String[] c : cases) {
            button.setEvent(new JSONObject(c[0]));
            // The case's JSON is the assertion message, so a failure names the row that broke.
            assertEquals(c[0], c[1], button.button.getText().toString());
            // Boolean.parseBoolean turns the third column, "true" or "false", into the expected
            // state.
            assertEquals(c[0], Boolean.parseBoolean(c[2]), button.button.isEnabled());
        }
    }

    @Test
    public void publishButtonOffersTheNextStepOfTheEvent() throws Exception {
        PublishButton button = add(new PublishButton());
        // The label is read from the fragment's R.id.text view, looked up once and reused for
        // every case.
        TextView text = button.getView().findViewById(R.id.text);
        // Rows go from most to least advanced: completed wins over the other flags, published with
        // registration_open gives Close Registration, and registration_open without published
        // still gives Publish Event.
        String[][] cases = {
                {"{published:true,registration_open:true,completed:true}", "Event Ended"},
                {"{published:true,registration_open:true}", "Close Registration"},
                {"{published:true}", "Open Registration"},
                {"{registration_open:true}", "Publish Event"},
        };
        for (String[] c : cases) {
            button.setEvent(new JSONObject(c[0]));
            assertEquals(c[0], c[1], text.getText().toString());
        }
    }
}
