/*
 * Edits an existing event passed in as JSON in the "event" extra, and sends only the changed parts
 * to the server as a PUT on events/<id>. onCreate parses the event, and fillUI fills the name
 * field, date labels and venue card and seeds the startDate, endDate and location fields.
 * selectLocation and selectDates open picker activities; onActivityResult replaces those fields
 * and sets locationChanged or datesSelected. editEventClicked checks the name through CreateEvent,
 * then editEvent builds a nested "event" map from addNameParam, addDatesParams and
 * addLocationParams, guided by those flags. On success the server's event JSON is returned as the
 * activity result and the screen closes.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Controllers.objects.VenueCard;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EditEvent extends AppCompatActivity {
    private JSONObject event;
    FrameLayout backView;
    EditText nameField;
    ConstraintLayout locationSection;
    ConstraintLayout datesSection;
    TextView selectDatesText;
    TextView startDateLabel;
    TextView endDateLabel;
    FrameLayout venueCardFrame;
    VenueCard venueCard;
    Button editButton;
    ConstraintLayout coverView;

    LinearLayout datesFrame;

    /**
     * Name as loaded; didNameChange compares the field text against it, so any edit, even back to
     * the same text, is judged by plain string equality.
     */
    private String originalName = "";

    /**
     * Set only by a successful date picker result; it is the sole trigger for sending
     * ical_schedule.
     */
    private boolean datesSelected = false;
    /**
     * Set only by a successful location picker result; it is the sole trigger for sending venue
     * and location attributes.
     */
    private boolean locationChanged = false;
    private boolean nameChanged = false;

    /**
     * Assigned only from the date picker result, which is also the only path that sets
     * datesSelected, so addDatesParams always runs after it is filled.
     */
    String timeZone;
    /**
     * Date objects hold month (1-12), day, year, hours and minutes, or just dateTBD true; the
     * loaded values and the picker's values share this shape.
     */
    JSONObject startDate;
    JSONObject endDate;
    /**
     * Holds the Online or TBD placeholder built in fillUI, or the picker's result; it stays null
     * when the loaded event has a physical location, which is only handed to the card.
     */
    JSONObject location;
    private int eventId;

    /**
     * Request codes that tell onActivityResult which picker is answering.
     */
    private int SELECT_LOCATION = 0;
    private int SELECT_DATES = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_event);

        backView = findViewById(R.id.editEventBackView);
        backView.setOnClickListener(v -> finish());

        nameField = findViewById(R.id.nameField);

        locationSection = findViewById(R.id.locationSection);
        locationSection.setOnClickListener(v -> selectLocation());
        venueCardFrame = findViewById(R.id.venueCardFrame);
        venueCard = (VenueCard) getSupportFragmentManager().findFragmentById(R.id.venueCard);

        datesSection = findViewById(R.id.datesSection);
        datesSection.setOnClickListener(v -> selectDates());
        datesFrame = findViewById(R.id.datesFrame);
        selectDatesText = findViewById(R.id.selectDatesText);
        startDateLabel = findViewById(R.id.startDateLabel);
        endDateLabel = findViewById(R.id.endDateLabel);

        editButton = findViewById(R.id.editEvent);

        coverView = findViewById(R.id.editEventCoverView);

        // If parsing throws JSONException the catch leaves event null and the form unfilled.
        String eventString = getIntent().getStringExtra("event");
        try {
            event = new JSONObject(eventString);
            eventId = event.optInt("id");
            fillUI();
        } catch (JSONException e) {}
    }

    public void fillUI() {
        /*Set the event name*/
        this.originalName = event.optString("name");
        nameField.setText(originalName);
        /*Set the dates*/
        String startDate = event.optString("start_time");
        String endDate = event.optString("end_time");
        // Example: start_time null gives the label "Date TBD" and startDate {"dateTBD": true}, the
        // same marker the date picker produces.
        if (startDate.equals("null")) {
            startDateLabel.setText("Date TBD");
            this.startDate = new JSONObject();
            try { this.startDate.put("dateTBD", true); } catch (JSONException e) {}
        }
        else {
            // Converts the server timestamp to the picker's field shape, so addDatesParams can
            // treat loaded and picked dates alike.
            this.startDate = setupDateObj(startDate);
            startDateLabel.setText(formatDate(startDate));
        }
        if (endDate.equals("null")) {
            endDateLabel.setText("Date TBD");
            this.endDate = new JSONObject();
            try { this.endDate.put("dateTBD", true); } catch (Exception e) {}
        }
        else {
            this.endDate = setupDateObj(endDate);
            endDateLabel.setText(formatDate(endDate));
        }
        /*Set the location*/
        JSONObject location = event.optJSONObject("location");
        if (location != null) {
            boolean isOnline = location.optBoolean("online");
            // An online event is shown as a card named "Online" instead of its stored location
            // data.
            if (isOnline) {
                JSONObject tempLocation = new JSONObject();
                try {tempLocation.put("name", "Online");
                    this.location = tempLocation;
                    venueCard.fill(this.location);
                } catch (JSONException e) {}
            }
            else venueCard.fill(location);
        }
        else {
            //Location tbd
            JSONObject tempLocation = new JSONObject();
            try {tempLocation.put("name", "Location TBD");} catch (JSONException e) {}
            this.location = tempLocation;
            venueCard.fill(this.location);
        }
    }

    public void selectLocation() {
        Intent selectLocationIntent = new Intent(this, SelectLocation.class);
        startActivityForResult(selectLocationIntent, SELECT_LOCATION);
    }

    public void selectDates() {
        Intent selectDatesIntent = new Intent(this, SelectDates.class);
        startActivityForResult(selectDatesIntent, SELECT_DATES);
    }

    public void editEventClicked(View v) {
        if (CreateEvent.validateEventName(nameField.getText().toString())) editEvent();
    }

    private void editEvent() {
        HashMap eventParams = new HashMap();
        HashMap innerEventParams = new HashMap();
        nameChanged = didNameChange();
        // With nothing changed it returns silently: no request, no cover, no dialog.
        if (!nameChanged && !datesSelected && !locationChanged) return;

        //Add name param if need
        if (nameChanged) {
            innerEventParams = addNameParam(innerEventParams);
        }

        //Add dates params if need
        if (datesSelected) {
            innerEventParams = addDatesParams(innerEventParams);
        }

        //Add location params if need
        if (locationChanged) {
            innerEventParams = addLocationParams(innerEventParams);
        }

        // The server expects the fields nested under an "event" key.
        eventParams.put("event", innerEventParams);

        // data is the server's updated event; it is serialized into the "event" extra for the
        // caller.
        Networker.Callback successCallback = (data, maxPage, errorMessage) -> {
            Intent params = new Intent();
            params.putExtra("event", data.toString());
            setResult(RESULT_OK, params);
            finish();
        };

        // Shows the server's message when one is given, else a generic one, and hides the cover so
        // the form can be used again.
        Networker.Callback failureCallback = (data, maxPage, errorMessage) -> {
            String dialogMessage = "Unable to edit event, please try again.";
            if (errorMessage != null) dialogMessage = errorMessage;
            coverView.setVisibility(View.INVISIBLE);

            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(dialogMessage)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {})
                    .show();
        };
        // The cover blocks the form while the request runs; only failure hides it, since success
        // finishes the activity.
        coverView.setVisibility(View.VISIBLE);

        String path = "events/"+this.eventId;
        Norsalia.getInstance().networker.userCallApi(path, false, Request.Method.PUT, eventParams, successCallback, failureCallback);
    }

    private boolean didNameChange() {
        return !this.originalName.equals(nameField.getText().toString());
    }

    private HashMap addNameParam(HashMap eventParams) {
        eventParams.put("name", nameField.getText().toString());
        return eventParams;
    }

    private HashMap addLocationParams(HashMap eventParams) {
        // Branches are tried in order: TBD, an existing venue id, online, and otherwise a custom
        // named location.
        HashMap locationParams = new HashMap();
        // eventHasVenue and previousLocation describe the event as it was loaded, not the new
        // selection. They decide whether the previous location record is a custom one that
        // should be reused or destroyed.
        JSONObject venue = event.optJSONObject("venue");
        boolean eventHasVenue = (venue == null) ? false : true;
        JSONObject previousLocation = event.optJSONObject("location");
        boolean eventHasLocation = (previousLocation == null) ? false : true;
        //Check if we want TBD
        boolean userSelectedTBD = false, userSelectedOnline = false;
        // -1 means the picked location carries no venue id.
        Integer userSelectedId = -1;
        if (location != null) {
            userSelectedTBD = location.optBoolean("tbd");
            userSelectedId = location.optInt("id", -1);
            userSelectedOnline = location.optBoolean("online");
        }

        // Example: loaded with custom location id 7 and no venue, choosing TBD sends venue_id null
        // and location_attributes {_destroy true, id 7, online false, name null}.
        if (userSelectedTBD) {
            eventParams.put("venue_id", null);
            HashMap tempObj = new HashMap();
            if (previousLocation != null) {
                int locationId = previousLocation.optInt("id", -1);
                // A location that sits beside a venue is not destroyed.
                if (locationId != -1 && !eventHasVenue) {
                    tempObj.put("_destroy", true);
                    tempObj.put("id", locationId);
                }
            }
            tempObj.put("online", false);
            tempObj.put("name", null);
            eventParams.put("location_attributes", tempObj);
            return eventParams;
        }
        // Example: custom location 7 with no venue, then picking venue 12, sends venue_id 12 plus
        // location_attributes {_destroy true, id 7, online false}.
        if (userSelectedId != -1) {
            eventParams.put("venue_id", userSelectedId);
            //Destroy the previous custom location if there was one
            if (!eventHasVenue && eventHasLocation) {
                locationParams.put("_destroy", true);
                locationParams.put("id", previousLocation.optInt("id"));
                locationParams.put("online",false);
                eventParams.put("location_attributes", locationParams);
            }
            return eventParams;
        }
        // Online keeps venue_id as it is and clears the location name.
        if (userSelectedOnline) {
            locationParams.put("online", true);
            locationParams.put("name", null);
            eventParams.put("location_attributes", locationParams);
            return eventParams;
        }
        /*Else have to create a custom location*/
        Integer previousLocationId = -1;
        JSONObject locationObject = event.optJSONObject("location");
        if (locationObject != null && !eventHasVenue) {
            Integer tempId = locationObject.optInt("id", -1);
            if (tempId != -1) previousLocationId = tempId;
        }

        HashMap tempObj = new HashMap();
        // location is non-null here, because this method runs only after the picker set
        // locationChanged and location together.
        tempObj.put("name", location.optString("name"));
        tempObj.put("online", false);
        if (previousLocationId != -1) tempObj.put("id", previousLocationId);
        eventParams.put("venue_id", null);
        eventParams.put("location_attributes", tempObj);
        return eventParams;
    }

    private HashMap addDatesParams(HashMap eventParams) {
        //Send the schedule, or destroy it when both dates are TBD.
        boolean isStartTBD = this.startDate.optBoolean("dateTBD", false);
        boolean isEndTBD = this.endDate.optBoolean("dateTBD", false);
        // Only both dates TBD removes the schedule; a single TBD date still goes through
        // getICalString.
        if (isStartTBD && isEndTBD)
            eventParams.put("ical_schedule", "_destroy");
        else {
            String iCalString = CreateEvent.getICalString(this.startDate, this.endDate, this.timeZone);
            eventParams.put("ical_schedule",iCalString);
        }
        return eventParams;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SELECT_LOCATION) {
            if (resultCode == RESULT_OK) {
                String locationString = data.getStringExtra("location");
                try {
                    // On a parse failure locationChanged stays false, so the card and request stay
                    // unchanged.
                    this.location = new JSONObject(locationString);
                    // The card is cleared before refilling so fields of the previous location do
                    // not linger.
                    venueCard.clear();
                    venueCard.fill(this.location);
                    locationChanged = true;
                } catch (Exception e) {}
            }
        }
        else if (requestCode == SELECT_DATES) {
            if (resultCode == RESULT_OK) {
                this.timeZone = data.getStringExtra("timeZone");
                String startDateString = data.getStringExtra("startDate");
                String endDateString = data.getStringExtra("endDate");
                try {
                    // If either date fails to parse, datesSelected stays false and nothing
                    // date-related is sent.
                    this.startDate = new JSONObject(startDateString);
                    this.endDate = new JSONObject(endDateString);
                    fillDatesView();
                    datesSelected = true;
                } catch (Exception e) {}
            }
        }
    }

    public void fillDatesView() {
        // Guards against a call before fillUI or a picker result has set both dates.
        if (this.startDate == null || this.endDate == null) return;
        boolean isStartTBD = this.startDate.optBoolean("dateTBD", false);
        boolean isEndTBD = this.endDate.optBoolean("dateTBD", false);
        // A TBD start makes both labels TBD, even if an end date is set.
        if (isStartTBD) {
            startDateLabel.setText(R.string.date_tbd);
            endDateLabel.setText(R.string.date_tbd);
            return;
        }
        if (isEndTBD) endDateLabel.setText(R.string.date_tbd);
        CreateEvent.setDatesText(this.startDate, startDateLabel);
        if (!isEndTBD) CreateEvent.setDatesText(this.endDate, endDateLabel);
    }

    public JSONObject setupDateObj(String dateString) {
        JSONObject obj = new JSONObject();
        // getCalendar yields the instant in the device's default time zone, so these fields are
        // local wall-clock values.
        Calendar theCal = getCalendar(dateString);
        int month = theCal.get(Calendar.MONTH) + 1; //Calendar months are 0-11, we want 1-12
        int day = theCal.get(Calendar.DAY_OF_MONTH);
        int year = theCal.get(Calendar.YEAR);
        int hours = theCal.get(Calendar.HOUR_OF_DAY);
        int minutes = theCal.get(Calendar.MINUTE);
        try {
            obj.put("month",month);
            obj.put("day",day);
            obj.put("year",year);
            obj.put("hours",hours);
            obj.put("minutes",minutes);
        } catch (Exception e) {}
        return obj;
    }

    public Calendar getCalendar(String dateString) {
        try {
            // X accepts ISO 8601 zones such as a trailing "Z" or "+02:00".
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSX");
            java.util.Date theDate = s.parse(dateString);
            Calendar theCal = Calendar.getInstance();
            theCal.setTime(theDate);
            return theCal;
        } catch (Exception e) {}
        // Fallback for RFC 822 style offsets such as "+0200"; if both patterns fail the result is
        // null.
        return getCalendarBackup(dateString);
    }

    public Calendar getCalendarBackup(String dateString) {
        try {
            SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ");
            java.util.Date theDate = s.parse(dateString);
            Calendar theCal = Calendar.getInstance();
            theCal.setTime(theDate);
            return theCal;
        } catch (Exception e) {}
        return null;
    }

    public String formatDate(String dateString) {
        try {
            // getCalendar falls back to the Z pattern; a null from it throws here and gives null.
            Calendar theCal = getCalendar(dateString);
            // Month stays 0-based here, unlike setupDateObj, because it goes straight to
            // SelectDates.getDateString.
            int month = theCal.get(Calendar.MONTH);
            int day = theCal.get(Calendar.DAY_OF_MONTH);
            int year = theCal.get(Calendar.YEAR);
            int hour = theCal.get(Calendar.HOUR_OF_DAY);
            int min = theCal.get(Calendar.MINUTE);
            return SelectDates.getDateString(month,day,year,hour,min);
        } catch (Exception e) {}
        return null;
    }
}
