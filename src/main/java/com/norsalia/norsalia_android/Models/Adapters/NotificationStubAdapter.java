/*
 * Shows a JSON array of notifications as NotificationStub rows and turns taps into server calls
 * through the app's Networker. Tapping a request notification opens a dialog to accept or decline
 * it. Any other tap marks the notification read if it is unread; for event or match-registration
 * notifications it also fetches the event and opens EventPage or Dashboard. Each call raises the
 * spinner and cover view before it starts and lowers them in both its success and failure
 * callbacks.
 */
package com.norsalia.norsalia_android.Models.Adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Controllers.Dashboard;
import com.norsalia.norsalia_android.Controllers.EventPage;
import com.norsalia.norsalia_android.Controllers.objects.NotificationStub;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the click events for NotificationStubs and fills them
 */

public class NotificationStubAdapter extends RecyclerView.Adapter<NotificationStubAdapter.NotificationStubViewHolder> {

    /**
     * markNotificationAsRead may replace entries here in place; null counts as an empty list.
     */
    JSONArray notifications;
    /**
     * The spinner and cover view are optional; setLoading does nothing unless both are given.
     */
    ProgressBar spinner;
    View coverView;

    public NotificationStubAdapter(JSONArray notifications, View coverView, ProgressBar spinner) {
        this.notifications = notifications;
        this.coverView = coverView;
        this.spinner = spinner;
    }

    @Override
    public int getItemCount() {
        return notifications != null ? notifications.length() : 0;
    }

    public NotificationStubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        NotificationStub notification = new NotificationStub();
        View cardView = notification.onCreateView( LayoutInflater.from(parent.getContext()), parent, null);
        NotificationStubViewHolder viewHolder = new NotificationStubViewHolder(cardView, notification);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final NotificationStubViewHolder viewHolder, int position) {
        // optJSONObject returns null for an out-of-range position or for an element that is not an
        // object.
        final JSONObject notification = notifications.optJSONObject(position);
        // Skip positions that hold no notification object
        if (notification != null) {
            viewHolder.notificationStub.fill(notification);
            viewHolder.itemView.setOnClickListener(v -> {
                // A missing type reads as an empty string and so falls to the non-request branch;
                // any type that contains "request" counts as a request.
                if (notification.optString("notification_type").contains("request")) {
                    requestNotificationClicked(notification, viewHolder.notificationStub, v);
                }
                else {
                    // Only unread notifications get marked as read
                    boolean notificationRead = notification.optBoolean("read", false);
                    if (!notificationRead) {
                        // The position from bind time is captured so the server's updated copy can
                        // replace this exact entry in the array.
                        markNotificationAsRead(notification, viewHolder.notificationStub, position);
                    }
                    JSONObject relatedObj = notification.optJSONObject("related");
                    if (relatedObj != null) {
                        String relatedObjType = relatedObj.optString("resource_type");
                        // The related type is checked here and again in getEventForIntent. Only
                        // the two event-linked types start a fetch; any other type only marks the
                        // notification read.
                        switch (relatedObjType) {
                            case "MatchRegistration":
                            case "Event":
                                getEventForIntent(notification, v.getContext());
                                break;
                            default:
                                break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the event a notification points to and opens a screen for it when the server
     * answers. A match registration reads the match's id and event_id, loads events/{event_id} and
     * opens Dashboard with the event JSON and the match id. An event loads events/{related id} and
     * opens EventPage. Missing ids read as 0 through optInt.
     */
    private void getEventForIntent(JSONObject notification, Context context) {
        JSONObject relatedObj = notification.optJSONObject("related");
        if (relatedObj != null) {
            String relatedObjType = relatedObj.optString("resource_type");
            int relatedObjId = relatedObj.optInt("id");
            switch (relatedObjType) {
                case "MatchRegistration":
                    JSONObject match = relatedObj.optJSONObject("match");
                    // Without a match object, nothing is fetched and the loader is never shown.
                    if (match != null) {
                        int matchId = match.optInt("id");
                        int eventId = match.optInt("event_id");

                        // Of the callback's data, maxPageIndex and message, only data is used, as
                        // the event JSON handed to the next screen.
                        Networker.Callback success = (data, maxPageIndex, message) -> {
                            Intent open = new Intent(context, Dashboard.class);
                            open.putExtra("event", data.toString());
                            // Dashboard gets the match id along with the event. For example, match
                            // 12 of event 5 requests events/5 and passes matchId 12.
                            open.putExtra("matchId", matchId);
                            context.startActivity(open);
                            setLoading(false);
                        };
                        Networker.Callback failure = (data, maxPageIndex, message) -> {
                            setLoading(false);
                            new AlertDialog.Builder(context)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage("Unable to find event")
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> { })
                                    .show();
                        };
                        // Raised before the call so the cover blocks further taps until a callback
                        // lowers it.
                        setLoading(true);
                        Norsalia.getInstance().networker.userCallApi("events/" + eventId, false, Request.Method.GET, new HashMap<>(), success, failure);
                    }
                    break;
                case "Event":
                    Networker.Callback successCallback = (data, maxPageIndex, message) -> {
                        Intent open = new Intent(context, EventPage.class);
                        open.putExtra("event", data.toString());
                        context.startActivity(open);
                        setLoading(false);
                    };
                    Networker.Callback failureCallback = (data, maxPageIndex, message) -> {
                        setLoading(false);
                        new AlertDialog.Builder(context)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("Unable to find event")
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> { })
                                .show();
                    };
                    setLoading(true);
                    // This uses the related object's own id, because here the related resource is
                    // the event itself.
                    Norsalia.getInstance().networker.userCallApi("events/" + relatedObjId, false, Request.Method.GET, new HashMap<>(), successCallback, failureCallback);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only a notification that holds a "request" object does anything. If the status is not
     * "pending", an info dialog appears; for example, status "accepted" shows "You have already
     * accepted this request." A pending request offers Accept and Decline, and each sends the
     * request token to the server.
     */
    private void requestNotificationClicked(JSONObject notification, NotificationStub notificationStub, View v) {
        JSONObject request = notification.optJSONObject("request");
        if (request != null) {
            String requestToken = request.optString("request_token");
            String status = request.optString("status");
            if (!status.equals("pending")) {
                new AlertDialog.Builder(v.getContext())
                        .setMessage("You have already " + status + " this request.")
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> { })
                        .show();
            }
            else {
                // The stub is passed on so that a successful answer can mark it read, and the
                // context comes from the tapped view.
                new AlertDialog.Builder(v.getContext())
                        .setMessage("Would you like to accept this request?")
                        .setPositiveButton("Accept", (dialog, which) -> acceptRequest(requestToken, notificationStub, v.getContext()))
                        .setNegativeButton("Decline", (dialog, which) -> declineRequest(requestToken, notificationStub, v.getContext()))
                        .show();
            }
        }
    }

    /**
     * PUTs the token to requests/accept. On success it shows a confirmation and marks the stub
     * read; on failure it shows an error so the user can try again.
     */
    private void acceptRequest(String requestToken, NotificationStub notificationStub, Context context) {
        Networker.Callback successCallback = (data, maxPageIndex, message) -> {
            setLoading(false);
            new AlertDialog.Builder(context)
                    .setMessage("Request Accepted")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> { })
                    .show();
            notificationStub.setRead(true);
        };
        Networker.Callback failureCallback = (data, maxPageIndex, message) -> {
            setLoading(false);
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Unable to accept request, please try again.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> { })
                    .show();
        };
        // The token is the only parameter this call sends.
        HashMap<Object, Object> params = new HashMap<>();
        params.put("request_token", requestToken);
        setLoading(true);
        Norsalia.getInstance().networker.userCallApi("requests/accept", false, Request.Method.PUT, params, successCallback, failureCallback);
    }

    /**
     * Follows the same flow as acceptRequest but calls requests/decline and shows its own
     * messages.
     */
    private void declineRequest(String requestToken, NotificationStub notificationStub, Context context) {
        Networker.Callback successCallback = (data, maxPageIndex, message) -> {
            setLoading(false);
            new AlertDialog.Builder(context)
                    .setMessage("Request Declined")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> { })
                    .show();
            notificationStub.setRead(true);
        };
        Networker.Callback failureCallback = (data, maxPageIndex, message) -> {
            setLoading(false);
            new AlertDialog.Builder(context)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage("Unable to decline request, please try again.")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> { })
                    .show();
        };
        HashMap<Object, Object> params = new HashMap<>();
        params.put("request_token", requestToken);
        setLoading(true);
        Norsalia.getInstance().networker.userCallApi("requests/decline", false, Request.Method.PUT, params, successCallback, failureCallback);
    }

    /**
     * PUTs to notifications/{id}/read. On success it refills the stub from the returned
     * notification and stores that notification at index, so a later bind of that position shows
     * it as read. A failure only lowers the loader and leaves the notification unread.
     */
    private void markNotificationAsRead(JSONObject notification, NotificationStub notificationStub, int index) {
        Networker.Callback successCallback = (data, maxPageIndex, message) -> {
            notificationStub.fill(data);
            try {
                // put throws JSONException for a negative index or an invalid value; the error is
                // only logged, and the loader is still lowered.
                notifications.put(index, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            setLoading(false);
        };
        Networker.Callback failureCallback = (data, maxPageIndex, message) -> {
            setLoading(false);
        };
        // optInt gives 0 if the notification has no id.
        int id = notification.optInt("id");
        setLoading(true);
        Norsalia.getInstance().networker.userCallApi("notifications/" + id + "/read", false, Request.Method.PUT, new HashMap<>(), successCallback, failureCallback);
    }

    /**
     * INVISIBLE hides the spinner and cover but keeps their space in the layout.
     */
    private void setLoading(boolean loading) {
        if (spinner != null && coverView != null) {
            if (loading) {
                spinner.setVisibility(View.VISIBLE);
                coverView.setVisibility(View.VISIBLE);
            } else {
                spinner.setVisibility(View.INVISIBLE);
                coverView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public class NotificationStubViewHolder extends RecyclerView.ViewHolder {

        NotificationStub notificationStub;

        NotificationStubViewHolder(View itemView, NotificationStub notificationStub) {
            super(itemView);
            this.notificationStub = notificationStub;
        }
    }
}
