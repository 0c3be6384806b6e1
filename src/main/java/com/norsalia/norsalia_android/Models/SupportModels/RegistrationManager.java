/*
 * Decides what registering for an event does in the event's current state and reports the outcome
 * as a message through RegistrationManagerInterface. It first rejects a persona that doesn't match
 * the event's participant type, then acts on the event status. Owned events are refused, paid
 * events trigger payment collection, free events are registered through EventManager, and existing
 * registrations are checked in. registrationManagerInterface must be set before
 * processRegistration, since every path reports through it.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import com.norsalia.norsalia_android.Models.EventManager;
import com.norsalia.norsalia_android.Models.Norsalia;

import org.json.JSONObject;

public class RegistrationManager {

    public interface RegistrationManagerInterface {

        void registrationProcessedCallback(String message);

        void collectPayment();
    }

    private EventManager eventManager = new EventManager();
    public RegistrationManagerInterface registrationManagerInterface;

    public void processRegistration(JSONObject event, JSONObject registration) {
        registrationLogic(event, registration);
    }


    /**
     * The current persona type must be non-null, since equals is called on it. For example, a TEAM
     * event with an "individual" persona stops at the team message before the status is looked at.
     */
    private void registrationLogic(JSONObject event, JSONObject registration) {
        EventManager.EventStatus eventStatus = eventManager.determineEventStatus(event);
        EventManager.EventParticipantType eventParticipantType = eventManager.determineEventParticipantType(event);
        Double fee = eventManager.determineFee(event);
        String currentPersonaType = Norsalia.getInstance().user.getCurrentPersonaType();
        if (eventParticipantType == EventManager.EventParticipantType.INDIVIDUAL && !currentPersonaType.equals("individual")) {
            registrationManagerInterface.registrationProcessedCallback("This event is only available to Individual personas");
        } else if (eventParticipantType == EventManager.EventParticipantType.TEAM && !currentPersonaType.equals("team")) {
            registrationManagerInterface.registrationProcessedCallback("This event is only available to Team personas");
        } else {
            switch (eventStatus) {
                case USER_OWNED:
                    registrationManagerInterface.registrationProcessedCallback("You own this event");
                    break;
                case CHECK_IN_OPEN:
                    // Check-in is refused without a registration; otherwise the registration's
                    // "id" is used, and optInt gives 0 if it is missing.
                    if (registration == null) {
                        registrationManagerInterface.registrationProcessedCallback("Not registered for the event, cannot check in");
                    } else {
                        int registrationId = registration.optInt("id");
                        performCheckIn(event, registrationId);
                    }
                    break;
                case REGISTRATION_OPEN:
                    if (registration == null) {
                        // fee is unboxed here, so determineFee must return a value whenever
                        // registration is open and the user is unregistered. Paid events only call
                        // collectPayment; nothing is registered in this class for them.
                        if (fee > 0) {
                            registrationManagerInterface.collectPayment();
                        } else {
                            // Free events register at once; the fixed messages ignore the data and
                            // errorMessage that EventManager passes.
                            eventManager.registerUser(event,
                                    (data, maxPage, errorMessage) -> registrationManagerInterface.registrationProcessedCallback("Registered for event"),
                                    (data, maxPage, errorMessage) -> registrationManagerInterface.registrationProcessedCallback("Error registering for event. Try again or contact event organizer"));
                        }
                    } else {
                        registrationManagerInterface.registrationProcessedCallback("You are already registered for this event");
                    }
                    break;
                // When registration and check-in are both open, an unregistered user registers as
                // above and a registered one is checked in.
                case REG_CHECK_OPEN:
                    if (registration == null) {
                        if (fee > 0) {
                            registrationManagerInterface.collectPayment();
                        } else {
                            eventManager.registerUser(event,
                                    (data, maxPage, errorMessage) -> registrationManagerInterface.registrationProcessedCallback("Registered for event"),
                                    (data, maxPage, errorMessage) -> registrationManagerInterface.registrationProcessedCallback("Error registering for event. Try again or contact event organizer"));
                        }
                    } else {
                        int registrationId = registration.optInt("id");
                        performCheckIn(event, registrationId);
                    }
                    break;
                default:
                    registrationManagerInterface.registrationProcessedCallback("Application error, please contact event organizer");
                    break;
            }
        }
    }

    /**
     * The callback field's lambda reads registrationManagerInterface only when invoked, so the
     * interface may be set after construction.
     */
    private void performCheckIn(JSONObject event, int registrationId) {
        eventManager.checkInUser(event, registrationId, callback);
    }

    /**
     * Used for check-in success and failure alike: it shows the message that checkInUser passes
     * for each, or an empty one if none came.
     */
    Networker.Callback callback = (data, maxPage, errorMessage) -> registrationManagerInterface.registrationProcessedCallback(errorMessage == null ? "" : errorMessage);
}
