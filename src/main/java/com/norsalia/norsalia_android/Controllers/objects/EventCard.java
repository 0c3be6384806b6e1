/*
 * Displays one event as a card. onCreateView inflates the layout and binds the views with default
 * images, then fill copies an event JSON object into them and keeps that object for later clicks.
 * A click on the location icon asks whether to open the coordinates in Maps, and a click on the
 * calendar icon asks whether to insert the event into the phone's calendar; both dialogs use the
 * banner's context and start their intents from Norsalia's tabRoot. clear resets texts and images
 * so the card can be filled again, and the static formatDate turns API timestamps into a two-line
 * time and date.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.norsalia.norsalia_android.Models.EventManager;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.FontAwesomeTextView;
import com.norsalia.norsalia_android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class EventCard extends Fragment {

    NetworkImageView headshot;
    TextView eventName, creator, gameName, date, location;
    FontAwesomeTextView locationIcon, calendarIcon;
    /**
     * Public so that callers can reach the status label directly; getEventStatus also writes to
     * it.
     */
    public TextView eventStatus;
    NetworkImageView banner;
    /**
     * Set by fill and read later by the click handlers, so the calendar and map actions use the
     * most recently filled event.
     */
    JSONObject event;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.object_event_card, container, false);
        banner = (NetworkImageView) rootView.findViewById(R.id.eventBanner);
        banner.setDefaultImageResId(R.drawable.default_banner);
        eventName = (TextView) rootView.findViewById(R.id.eventName);
        creator = (TextView) rootView.findViewById(R.id.creator);
        eventStatus = (TextView) rootView.findViewById(R.id.eventStatus);

        gameName = (TextView) rootView.findViewById(R.id.eventCardGameName);
        date = (TextView) rootView.findViewById(R.id.date);
        location = (TextView) rootView.findViewById(R.id.location);
        locationIcon = (FontAwesomeTextView) rootView.findViewById(R.id.locationIcon);
        calendarIcon = (FontAwesomeTextView) rootView.findViewById(R.id.calendarIcon);
        headshot = (NetworkImageView) rootView.findViewById(R.id.headshot);
        headshot.setDefaultImageResId(R.drawable.default_headshot);

        return rootView;
    }


    /**
     * Must follow onCreateView, because every view field is bound there. Missing keys read as
     * empty strings through optString, and an absent game or host object leaves those views as
     * they were.
     */
    public void fill(JSONObject event) {
        this.event = event;
        getEventStatus(event);
        eventName.setText(event.optString("name"));
        JSONObject game = event.optJSONObject("game");
        if (game != null) {
            gameName.setText(game.optString("name"));

            String headshot_url = game.optString("headshot_url_cropped");
            Norsalia.getInstance().networker.setImageFromUrl(headshot, headshot_url);
        }
        JSONObject host = event.optJSONObject("host");
        if (host != null) {
            creator.setText("By: " + host.optString("name"));
        }


        // Using the event banner
        String banner_url = event.optString("banner_url_cropped");
        // The boolean reports whether the event banner could be set. Only when it reports failure,
        // and only when a game object exists, is the game's banner tried instead.
        boolean success = Norsalia.getInstance().networker.setImageFromUrl(banner, banner_url);
        if (!success && game != null) {
            // Using the game banner since the event banner could not be set
            String banner_url_backup = game.optString("banner_url_cropped");
            Norsalia.getInstance().networker.setImageFromUrl(banner, banner_url_backup);
        }

        String startDate = event.optString("start_time");
        date.setText(formatDate(startDate));


        // The coordinates are read now and captured as finals by the listener, so a later click
        // uses the values from this fill, including nulls.
        final Double latitude = getLatitude(event);
        final Double longitude = getLongitude(event);
        locationIcon.setOnClickListener(v -> openMaps(latitude, longitude));
        calendarIcon.setOnClickListener(v -> addToCalendar());

        // An online event shows the online string and skips the location object. An offline event
        // without a location object keeps the previous location text.
        boolean isOnline = event.optBoolean("online");
        if (isOnline) {
            location.setText(R.string.online);
        } else {
            JSONObject locationObj = event.optJSONObject("location");
            if (locationObj != null) {
                // The fallback "null" makes a missing name, a JSON null and the literal word null
                // all show the TBD string.
                String location_name = locationObj.optString("name", "null");
                if (location_name.equals("null")) {
                    location.setText(R.string.location_tbd);
                } else {
                    location.setText(location_name);
                }
            }
        }
    }

    /**
     * A null in either coordinate gives a plain notice instead of the map prompt. getLatitude and
     * getLongitude return null when the data lacks the value or the location is online.
     */
    private void openMaps(Double latitude, Double longitude) {
        if ((latitude != null) && (longitude != null)) {
            new AlertDialog.Builder(banner.getContext())
                    .setTitle("Open in Maps")
                    .setMessage("Would you like to open this location in Maps?")

                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        // Builds a geo query centred on the coordinates with a label in brackets.
                        // For example, latitude 40.5, longitude -74.0 and location name Main Hall
                        // give geo:0,0?q=40.5,-74.0( Main+Hall).
                        Uri intentUri = Uri.parse("geo:0,0?q="+latitude+","+longitude+"("+getLocationNameStringForMaps()+")");
                        Intent mapIntent = new Intent(Intent.ACTION_VIEW, intentUri);
                        // Setting the package limits the intent to the
                        // com.google.android.apps.maps app, so other map apps are not offered.
                        mapIntent.setPackage("com.google.android.apps.maps");
                        Norsalia.getInstance().tabRoot.startActivity(mapIntent);
                    })
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {

                    })
                    .show();
        }
        else {
            new AlertDialog.Builder(banner.getContext())

                    .setMessage("Location unavailable")

                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                    })
                    .show();
            }
    }

    /**
     * Reads start_time and end_time from the event stored by fill. The start time is required,
     * while a missing or unparsable end time only leaves the end out of the intent.
     */
    private void addToCalendar() {
        String startDate = event.optString("start_time");
        String endDate = event.optString("end_time");

        Calendar beginTime = getCalendar(startDate);
        Calendar endTime = getCalendar(endDate);

        if (beginTime != null) {
            // An ACTION_INSERT on the events URI opens a calendar app's insert screen with the
            // begin time and title filled in.
            Intent intent = new Intent(Intent.ACTION_INSERT)
                    .setData(CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis())
                    .putExtra(CalendarContract.Events.TITLE, event.optString("name"));

            if (endTime != null) {
                intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
            }


            new AlertDialog.Builder(banner.getContext())
                    .setTitle("Add to Calendar")
                    .setMessage("Would you like to add this event to your phone's calendar?")

                    .setPositiveButton(android.R.string.yes, (dialog, which) -> Norsalia.getInstance().tabRoot.startActivity(intent))
                    .setNegativeButton(android.R.string.no, (dialog, which) -> {

                    })
                    .show();
        }
        else {
            new AlertDialog.Builder(banner.getContext())

                    .setMessage("Dates unavailable")

                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {

                    })
                    .show();
        }
    }

    /**
     * Like formatDate, tries the X pattern (unsupported before API 24) and then the Z pattern.
     * Returns null for any string neither can parse, including an empty one from a missing field.
     */
    private Calendar getCalendar(String apiDate) {
        Date theDate;
        try {
            SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSX");
            theDate = apiDateFormat.parse(apiDate);
        } catch (Exception e) {
            try {
                SimpleDateFormat apiDateFormatBackup = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ");
                theDate = apiDateFormatBackup.parse(apiDate);
            } catch (ParseException f) {
                return null;
            }
        }
        // The parsed instant is placed in a calendar in the device's default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(theDate);
        return cal;
    }

    /**
     * Turns the location name into the label for the geo URI. It falls back to the event name when
     * there is no location object or the object has no name key, since getString throws in that
     * case.
     */
    private String getLocationNameStringForMaps() {
        JSONObject locationObj = event.optJSONObject("location");
        if (locationObj != null) {
            try {
                String locationNameString = locationObj.getString("name");
                String mapFormattedLocationName;

                // Splitting on single whitespace characters, appending '+' after each word and
                // then dropping the last '+' turns Main Hall into ' Main+Hall', keeping the
                // leading space. Consecutive spaces yield empty words and so doubled '+' signs.
                String[] words = locationNameString.split("\\s");

                mapFormattedLocationName = " ";

                for (int i = 0; i < words.length; ++i) { // join the whitespace-separated words with '+'
                    mapFormattedLocationName += (words[i] + "+");
                }
                int locationNameStringLength = mapFormattedLocationName.length();
                return mapFormattedLocationName.substring(0, locationNameStringLength - 1);
            } catch (JSONException e) {
                // No location name existing for this event to convert into String
            }
        }

        return getEventNameStringForMaps();
    }

    /**
     * Applies the same joining as getLocationNameStringForMaps, but to the event name. A missing
     * name gives the empty string, which splits into one empty word and ends as a single space.
     */
    private String getEventNameStringForMaps() {
        String eventNameString = event.optString("name");
        String mapFormattedEventName;

        String[] words = eventNameString.split("\\s");

        mapFormattedEventName = " ";

        for (String word : words) { // join the whitespace-separated words with '+'
            mapFormattedEventName += (word + "+");
        }
        int eventNameStringLength = mapFormattedEventName.length();
        return mapFormattedEventName.substring(0, eventNameStringLength - 1);
    }

    /**
     * The online flag is read from the location object, not from the event. Returns null for an
     * online location, a missing location object, or a latitude that is absent or not numeric,
     * because getDouble throws in those cases.
     */
    private Double getLatitude(JSONObject event) {
        // Retrieve latitude from event
        Double latitude = null;
        JSONObject locationObj = event.optJSONObject("location");
        if (locationObj != null) {
            boolean isOnline = locationObj.optBoolean("online");
            if (!isOnline) {
                try {
                    latitude = locationObj.getDouble("latitude");
                } catch (JSONException e) {
                    // No latitude existing for this event
                }
            }
        }
        return latitude;
    }

    /**
     * Mirrors getLatitude for the longitude key, with the same null cases.
     */
    private Double getLongitude(JSONObject event) {
        // Retrieve longitude from event
        Double longitude = null;
        JSONObject locationObj = event.optJSONObject("location");
        if (locationObj != null) {
            boolean isOnline = locationObj.optBoolean("online");
            if (!isOnline) {
                try {
                    longitude = locationObj.getDouble("longitude");
                } catch (JSONException e) {
                    // No longitude existing for this event
                }
            }
        }
        return longitude;

    }

    /**
     * Resets the card for reuse before another fill. Location and game name go back to their
     * placeholder strings rather than empty text.
     */
    public void clear() {
        headshot.setImageBitmap(null);
        banner.setImageBitmap(null);
        location.setText(R.string.location_tbd);
        eventName.setText("");
        creator.setText("");
        gameName.setText(R.string.game_name);
        date.setText("");
        eventStatus.setText("");
        locationIcon.setOnClickListener(null);
    }

    /**
     * Asks EventManager for the event's status and writes its label to the status view. A NULL
     * status shows a short error toast and leaves the previous label in place.
     */
    public void getEventStatus(JSONObject event){
        EventManager eventManager = new EventManager(); //Create the eventStatus Helper
        EventManager.EventStatus eventStatus = eventManager.determineEventStatus(event); //Get the status

        if (eventStatus == EventManager.EventStatus.NULL) {
            //Notify we couldn't process the event
            CharSequence text = "Error processing event, please try again";
            int duration = Toast.LENGTH_SHORT;

            Toast toast = Toast.makeText(getContext(), text, duration);
            toast.show();
        }
        else{
            // The status is determined again here and mapped to display text by
            // getEventStatusString.
            EventManager.EventStatus tempStatus = eventManager.determineEventStatus(event);

            String status = getEventStatusString(tempStatus);

            //Now set the status text
            this.eventStatus.setText(status);
        }
    }

    /**
     * formatDate
     * <p>
     * Converts the given date into something more readable.
     *
     * @param date The given date from api
     * @return The new and improved date, ready for display on screen.
     */
    public static String formatDate(String date) {
        Calendar cal;

        String formattedDate = "";

        // Tries the X pattern first and catches any exception, because that pattern can fail when
        // the formatter is built as well as when it parses; the Z pattern comes next. If both
        // fail, Date TBD is returned, which also covers the empty string from a missing
        // start_time.
        try {
            SimpleDateFormat apiDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSX");
            Date theDate;
            theDate = apiDateFormat.parse(date);
            cal = Calendar.getInstance();
            cal.setTime(theDate);
        } catch (Exception e) {
            try {
                SimpleDateFormat apiDateFormatBackup = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.'SSSZ");
                Date theDateBackup;
                theDateBackup = apiDateFormatBackup.parse(date);
                cal = Calendar.getInstance();
                cal.setTime(theDateBackup);
            } catch (Exception f) {
                return "Date TBD";
            }
        }

        // HOUR runs from 0 to 11, so 0 becomes 12: a time of 00:07 formats as 12:07 AM, and 13:05
        // as 1:05 PM.
        int hour = cal.get(Calendar.HOUR);

        if(hour == 0){
            hour = 12;
        }
        formattedDate += hour + ":";

        int minute = cal.get(Calendar.MINUTE);
        // Pads single-digit minutes, so 5 becomes 05.
        if (minute < 10) {
            formattedDate += "0" + minute + " ";
        } else {
            formattedDate += minute + " ";
        }
        int amPm = cal.get(Calendar.AM_PM);

        if (amPm == Calendar.PM) {
            // The newline puts the date on a second line. Month and day are not padded, so the
            // third month's ninth day reads 3/9/ followed by the year.
            formattedDate += "PM\n";
        } else {
            formattedDate += "AM\n";
        }

        formattedDate += ((cal.get(Calendar.MONTH)) + 1) + "/"; // Month is returned as a value from 0 to 11
        formattedDate += cal.get(Calendar.DATE) + "/";
        formattedDate += cal.get(Calendar.YEAR);

        return formattedDate;

    }

    /**
     * Maps each status to its display label; any status not listed reads Event Closed.
     */
    private String getEventStatusString(EventManager.EventStatus eventStatus) {
        String statusString;
        switch (eventStatus) {
            //The user created this event
            case USER_OWNED:
                statusString = "You Own This Event";
                break;
            case CHECK_IN_OPEN:
                statusString = "Check In Open";
                break;
            case REG_CHECK_OPEN:
                statusString = "Register/Check In";
                break;
            case REGISTRATION_OPEN:
                statusString = "Registration Open";
                break;
            default:
                statusString = "Event Closed";
                break;
        }
        return statusString;
    }

}
