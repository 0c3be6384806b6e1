/*
 * Drives RegistrationManager.processRegistration with an event and an optional existing
 * registration, and records what its callback interface reports. Refusals, payment and malformed
 * events are decided from the current persona and the event's fields alone. Free registration and
 * check-in are answered by the local server after a real sign-in.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** What tapping Register or Check In does, for each persona, event state and registration. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationManagerTest {

    /**
     * Every callback is appended here. process clears the list before each call and returns only
     * the first entry, so any later callbacks are ignored.
     */
    private final List<String> outcomes = new ArrayList<>();

    private RegistrationManager manager() {
        RegistrationManager manager = new RegistrationManager();
        // collectPayment is recorded as the fixed text "collect payment", so both kinds of outcome
        // can be compared as plain strings.
        manager.registrationManagerInterface = new RegistrationManager.RegistrationManagerInterface() {
            @Override
            public void registrationProcessedCallback(String message) {
                outcomes.add(message);
            }

            @Override
            public void collectPayment() {
                outcomes.add("collect payment");
            }
        };
        return manager;
    }

    /**
     * A null registration means the persona has none for the event. waitFor runs the main looper
     * until a callback lands and fails after thirty seconds.
     */
    private String process(String event, String registration) throws Exception {
        outcomes.clear();
        manager().processRegistration(new JSONObject(event), registration == null ? null : new JSONObject(registration));
        StandIn.waitFor(() -> !outcomes.isEmpty());
        return outcomes.get(0);
    }

    @Test
    public void refusalsAndPaymentNeedNoServer() throws Exception {
        // RegistrationManager reads the current persona from the shared Norsalia user. A team size
        // of 1 to 1 marks an individual event and 2 to 4 a team event.
        Norsalia norsalia = Norsalia.getInstance(RuntimeEnvironment.getApplication());
        String individual = "variation:{team_size_min:1,team_size_max:1}";
        String team = "variation:{team_size_min:2,team_size_max:4}";
        String paid = "fees:[{amount:'5.00',fee_type:'flat'}]";

        norsalia.user.setCurrentPersona(new JSONObject("{id:11,persona_type:'team'}"));
        // A team persona is refused for a 1 to 1 event before registration state is considered.
        assertEquals("This event is only available to Individual personas", process("{" + individual + ",registration_open:true}", null));

        norsalia.user.setCurrentPersona(new JSONObject("{id:10,persona_type:'individual'}"));
        assertEquals("This event is only available to Team personas", process("{" + team + ",registration_open:true}", null));
        // When check-in is open but there is no registration, check-in is refused without a server
        // call.
        assertEquals("Not registered for the event, cannot check in", process("{check_in_open:true}", null));
        assertEquals("You are already registered for this event", process("{registration_open:true}", "{id:100}"));
        // A flat fee leads to payment even when check-in is also open, so the fee case wins over
        // check-in here.
        assertEquals("collect payment", process("{" + paid + ",registration_open:true}", null));
        assertEquals("collect payment", process("{" + paid + ",registration_open:true,check_in_open:true}", null));
        // With neither registration nor check-in open, the event falls through to the generic
        // error message.
        assertEquals("Application error, please contact event organizer", process("{" + individual + "}", null));
    }

    @Test
    public void freeRegistrationAndCheckInGoToTheServer() throws Exception {
        // The sign-in supplies the session the register and check-in calls send. Event ids 50 and
        // 52 and registration 100 come from the server's reloaded seed.
        StandIn.fresh();
        StandIn.signIn("player@example.com", "password1");

        assertEquals("Registered for event", process("{id:50,registration_open:true}", null));
        assertEquals("Checked in for event", process("{id:52,check_in_open:true}", "{id:100}"));
    }
}
