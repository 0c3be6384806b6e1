/*
 * Turns event JSON into display values (status, participant type, fee, prize text) and sends PUT
 * requests for registration, payment, check-in, publishing and opening or closing registration.
 * The class holds no state of its own. Every request goes through the networker on the Norsalia
 * singleton, so Norsalia.getInstance(Context) must have run first. Request paths are built from
 * the JSON "id" through optInt, which gives 0 when the id is missing. Results come back only
 * through the Networker callbacks passed in.
 */
package com.norsalia.norsalia_android.Models;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventManager {

    public enum EventStatus {
        USER_OWNED, CLOSED, REGISTRATION_OPEN, CHECK_IN_OPEN, REG_CHECK_OPEN, NULL
    }

    public enum EventParticipantType {
        INDIVIDUAL, TEAM, MIXED
    }

    public enum EventRegistrationStatus {
        CLOSED, OPEN
    }

    /**
     * Missing flags read as false. Completed, or neither window open, gives CLOSED; otherwise the
     * two flags choose the state, e.g. registration_open true with check_in_open true gives
     * REG_CHECK_OPEN. USER_OWNED and NULL are never returned by this method.
     */
    public EventStatus determineEventStatus(JSONObject event) {
        boolean completed = event.optBoolean("completed");
        boolean regOpen = event.optBoolean("registration_open");
        boolean checkInOpen = event.optBoolean("check_in_open");

        if (completed || (!regOpen && !checkInOpen)) {
            return EventStatus.CLOSED;
        } else {
            if (regOpen && !checkInOpen) {
                return EventStatus.REGISTRATION_OPEN;
            } else if (!regOpen && checkInOpen) {
                return EventStatus.CHECK_IN_OPEN;
            } else {
                return EventStatus.REG_CHECK_OPEN;
            }
        }
    }

    /**
     * A missing variation or team size field falls back to MIXED. A min of 0, or a max of 1 with a
     * min above it, also lands in the last branch as MIXED, e.g. max 1, min 3.
     */
    public EventParticipantType determineEventParticipantType(JSONObject event) {
        try {
            JSONObject variation = event.getJSONObject("variation");
            int teamSizeMax = variation.getInt("team_size_max");
            int teamSizeMin = variation.getInt("team_size_min");

            // Example: max 4, min 4 gives TEAM; max 4, min 1 gives MIXED; max 1, min 1 gives
            // INDIVIDUAL.
            if (teamSizeMax > 1 && teamSizeMin > 1) {
                return EventParticipantType.TEAM;
            } else if (teamSizeMax > 1 && teamSizeMin == 1) {
                return EventParticipantType.MIXED;
            } else if (teamSizeMax == 1 && teamSizeMin == 1) {
                return EventParticipantType.INDIVIDUAL;
            } else {
                return EventParticipantType.MIXED;
            }
        } catch (JSONException e) {
            return EventParticipantType.MIXED;
        }
    }

    /**
     * Sends PUT events/{id}/register with the body {"event": {"persona_id": current persona}},
     * taken from the singleton's user.
     */
    public void registerUser(JSONObject event, Networker.Callback successCallback, Networker.Callback failureCallback) {
        int eventId = event.optInt("id");
        String path = "events/" + eventId + "/register";
        HashMap<Object, Object> params = new HashMap<>();
        HashMap<Object, Object> innerParams = new HashMap<>();
        innerParams.put("persona_id", Norsalia.getInstance().user.getCurrentPersonaId());
        params.put("event", innerParams);
        Norsalia.getInstance().networker.userCallApi(path, false, Request.Method.PUT, params, successCallback, failureCallback);
    }

    /**
     * Same request as the other overload, but payment_nonce is added inside the nested "event" map
     * next to persona_id.
     */
    public void registerUser(JSONObject event, String paymentNonce, Networker.Callback successCallback, Networker.Callback failureCallback) {
        int eventId = event.optInt("id");
        String path = "events/" + eventId + "/register";
        HashMap<Object, Object> params = new HashMap<>();
        HashMap<Object, Object> innerParams = new HashMap<>();
        innerParams.put("persona_id", Norsalia.getInstance().user.getCurrentPersonaId());
        innerParams.put("payment_nonce", paymentNonce);
        params.put("event", innerParams);
        Norsalia.getInstance().networker.userCallApi(path, false, Request.Method.PUT, params, successCallback, failureCallback);
    }

    /**
     * The nonce goes at the top level of the body, not inside an "event" map. A null registration
     * sends nothing and calls neither callback.
     */
    public void payRegistration(JSONObject registration, String paymentNonce, Networker.Callback successCallback, Networker.Callback failureCallback) {
        if (registration != null) {
            int regId = registration.optInt("id");
            String path = "registrations/" + regId + "/pay";
            HashMap<Object, Object> params = new HashMap<>();
            params.put("payment_nonce", paymentNonce);

            Norsalia.getInstance().networker.userCallApi(path, false, Request.Method.PUT, params, successCallback, failureCallback);
        }
    }

    /**
     * Both server outcomes are reduced to one callback with null data, page 0 and a fixed message,
     * so the caller can tell success from failure only by the message text. A null event sends
     * nothing and never calls the callback.
     */
    public void checkInUser(JSONObject event, int registrationId, final Networker.Callback callback) {
        if (event != null) {
            int eventId = event.optInt("id");
            String path = "events/" + eventId + "/registrations/" + registrationId + "/check_in";

            Networker.Callback successCallback = (data, maxPage, message) -> callback.operation(null, 0, "Checked in for event");

            Networker.Callback failureCallback = (data, maxPage, errorMessage) -> callback.operation(null, 0, "Error checking in for event. Try again or contact event organizer");

            // Check-in sends an empty body; the event and registration ids are carried in the
            // path.
            Norsalia.getInstance().networker.userCallApi(path, false, Request.Method.PUT, new HashMap<Object, Object>(), successCallback, failureCallback);
        }
    }

    /**
     * Only the first entry of "fees" counts. For example, amount "12.50" with fee_type "flat"
     * gives 12.5. A missing or non-numeric amount throws NumberFormatException, which is caught,
     * so the fee stays 0. A missing fees array gives 0 too.
     */
    public double determineFee(JSONObject event) {
        double fee = 0;
        JSONArray fees = event.optJSONArray("fees");

        if (fees != null) {
            JSONObject feeObj = fees.optJSONObject(0);

            if (feeObj != null) {
                String amountString = feeObj.optString("amount");
                String feeType = feeObj.optString("fee_type");

                // "see_store" fees have no amount here and count as 0
                if (!feeType.equals("see_store")) {
                    try {
                        fee = Double.valueOf(amountString);
                    } catch (NumberFormatException e) {
                    }
                }
            }
        }

        return fee;
    }

    /**
     * The text comes from the first prize's type. Cash "50" gives "Prize: $50.00", percentage "10"
     * gives "Prize: 10.00% of Fees", and "other" copies other_prize as is. Any other type,
     * including a missing one, uses the pool's "total" instead. The result is an empty string when
     * there is no prize pool, no first prize, or the number does not parse.
     */
    public String determinePrize(JSONObject event) {
        String prizeString = "";
        JSONObject prizePool = event.optJSONObject("prize_pool");
        if (prizePool != null) {
            JSONArray prizes = prizePool.optJSONArray("prizes");
            if (prizes != null) {
                JSONObject firstPrize = prizes.optJSONObject(0);
                if (firstPrize != null) {
                    String prizeType = firstPrize.optString("prize_type");

                    switch (prizeType) {
                        case "cash":
                            String amountString = firstPrize.optString("amount");
                            try {
                                double amount = Double.valueOf(amountString);
                                prizeString = "Prize: $" + String.format("%.2f", amount);
                            } catch (NumberFormatException e) {
                            }
                            break;
                        case "percentage":
                            String stringAmount = firstPrize.optString("amount");
                            try {
                                double total = Double.valueOf(stringAmount);

                                prizeString = "Prize: " + String.format("%.2f", total) + "% of Fees";
                            } catch (NumberFormatException e) {
                            }
                            break;
                        case "other":
                            String otherPrize = firstPrize.optString("other_prize");
                            prizeString = "Prize: " + otherPrize;
                            break;
                        default:
                            String totalString = prizePool.optString("total");
                            try {
                                double total = Double.valueOf(totalString);
                                prizeString = "Prize Pool: $" + String.format("%.2f", total);
                            } catch (NumberFormatException e) {
                            }
                            break;
                    }
                }
            }
        }

        return prizeString;
    }

    /**
     * Sends PUT events/{id}/publish with an empty body.
     */
    public void publishEvent(int eventId, Networker.Callback successCallback, Networker.Callback failureCallback) {
        String path = "events/" + eventId + "/publish";
        Norsalia.getInstance().networker.userCallApi(path, false, Request.Method.PUT, new HashMap<Object, Object>(), successCallback, failureCallback);
    }

    /**
     * OPEN maps to events/{id}/open; CLOSED, and also null, map to events/{id}/close.
     */
    public void setRegistrationForEvent(int eventId, EventRegistrationStatus status, Networker.Callback successCallback, Networker.Callback failureCallback) {
        String path = "events/" + eventId + "/";
        if (status == EventRegistrationStatus.OPEN) {
            path += "open";
        } else {
            path += "close";
        }

        Norsalia.getInstance().networker.userCallApi(path, false, Request.Method.PUT, new HashMap<Object, Object>(), successCallback, failureCallback);
    }

}
