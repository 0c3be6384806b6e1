/*
 * Collects the pieces of a new event through child screens and posts them to the server. Each
 * section launches a picker with startActivityForResult, and onActivityResult routes the reply by
 * request code: it parses JSON string extras into the fields, fills the matching card fragment and
 * calls updateButton. updateButton enables the create button once all seven values are set. The
 * create button opens a name dialog, and createEvent then builds a nested parameter map and sends
 * it through the shared Networker. The creatingEvent flag and the cover view keep the user from
 * leaving while the request runs.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Controllers.objects.FormatCard;
import com.norsalia.norsalia_android.Controllers.objects.GameCard;
import com.norsalia.norsalia_android.Controllers.objects.PersonaCard;
import com.norsalia.norsalia_android.Controllers.objects.VenueCard;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.R;

import java.util.HashMap;

import org.json.JSONObject;

public class CreateEvent extends AppCompatActivity {

    ConstraintLayout coverView;

    FrameLayout backView;

    ConstraintLayout gameSection;
    ConstraintLayout formatSection;
    ConstraintLayout locationSection;
    ConstraintLayout datesSection;
    ConstraintLayout ownerSection;
    FrameLayout gameCardFrame;
    FrameLayout formatCardFrame;
    FrameLayout venueCardFrame;
    FrameLayout personaCardFrame;
    LinearLayout datesFrame;
    TextView selectDatesText;
    TextView startDateLabel;
    TextView endDateLabel;

    GameCard gameCard;
    FormatCard formatCard;
    VenueCard venueCard;
    PersonaCard ownerCard;

    Button createEventButton;

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares the returned
     * requestCode against these values to decide which extras to read.
     */
    private int SELECT_GAME = 0;
    private int SELECT_FORMAT = 1;
    private int SELECT_LOCATION = 2;
    private int SELECT_DATES = 3;
    private int SELECT_OWNER = 4;

    /**
     * Set to true just before the POST and reset to false only in the failure callback. While it
     * is true, onBackPressed ignores the back press; success finishes the activity instead of
     * resetting it.
     */
    private boolean creatingEvent = false;

    /**
     * Selections parsed from the picker results. They stay null until the matching picker returns
     * RESULT_OK and are never set back to null, so updateButton and onBackPressed can use null to
     * mean "not chosen yet".
     */
    JSONObject game;
    JSONObject format;
    JSONObject location;
    JSONObject startDate;
    JSONObject endDate;
    String timeZone;
    JSONObject owner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_event);

        backView = (FrameLayout)findViewById(R.id.backView);
        backView.setOnClickListener(v -> onBackPressed());

        gameSection = (ConstraintLayout)findViewById(R.id.gameSection);
        gameSection.setOnClickListener(v -> selectGame());

        formatSection = (ConstraintLayout)findViewById(R.id.formatSection);
        formatSection.setOnClickListener(v -> selectFormat());

        locationSection = (ConstraintLayout)findViewById(R.id.locationSection);
        locationSection.setOnClickListener(v -> selectLocation());

        datesSection = (ConstraintLayout)findViewById(R.id.datesSection);
        datesSection.setOnClickListener(v -> selectDates());

        ownerSection = (ConstraintLayout)findViewById(R.id.ownerSection);
        ownerSection.setOnClickListener(v -> selectOwner());

        gameCardFrame = (FrameLayout)findViewById(R.id.gameCardFrame);
        formatCardFrame = (FrameLayout)findViewById(R.id.formatCardFrame);
        venueCardFrame = (FrameLayout)findViewById(R.id.venueCardFrame);
        personaCardFrame = (FrameLayout)findViewById(R.id.personaCardFrame);
        datesFrame = (LinearLayout)findViewById(R.id.datesFrame);
        selectDatesText = (TextView)findViewById(R.id.selectDatesText);
        startDateLabel = (TextView)findViewById(R.id.startDateLabel);
        endDateLabel = (TextView)findViewById(R.id.endDateLabel);

        gameCard = (GameCard)getSupportFragmentManager().findFragmentById(R.id.gameCard);
        formatCard = (FormatCard)getSupportFragmentManager().findFragmentById(R.id.formatCard);
        venueCard = (VenueCard)getSupportFragmentManager().findFragmentById(R.id.venueCard);
        ownerCard = (PersonaCard)getSupportFragmentManager().findFragmentById(R.id.ownerCard);
        ownerCard.hideTopSection();

        createEventButton = (Button)findViewById(R.id.createEventButton);

        coverView = (ConstraintLayout)findViewById(R.id.createEventCoverView);
    }

    public void selectGame(){
        Intent selectGameIntent = new Intent(this, SelectGame.class);
        startActivityForResult(selectGameIntent, SELECT_GAME);
    }

    /**
     * Choosing a format depends on the chosen game, so with no game yet this redirects to the game
     * picker. Otherwise the game is handed to the format picker as a JSON string extra.
     */
    public void selectFormat(){
        if(game == null){
            selectGame();
        } else {
            Intent selectFormatIntent = new Intent(this, SelectFormat.class);
            selectFormatIntent.putExtra("game", game.toString());
            startActivityForResult(selectFormatIntent, SELECT_FORMAT);
        }
    }

    public void selectLocation(){
        Intent selectLocationIntent = new Intent(this, SelectLocation.class);
        startActivityForResult(selectLocationIntent, SELECT_LOCATION);
    }

    public void selectDates(){
        Intent selectDatesIntent = new Intent(this, SelectDates.class);
        startActivityForResult(selectDatesIntent, SELECT_DATES);
    }

    public void selectOwner(){
        Intent selectOwnerIntent = new Intent(this, SelectOwner.class);
        startActivityForResult(selectOwnerIntent, SELECT_OWNER);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Game and format replies share one branch, and both must carry "game" and "format" extras
        // because both are parsed. Any result code other than RESULT_OK, such as a cancelled
        // picker, leaves the current state untouched.
        if(requestCode == SELECT_GAME || requestCode == SELECT_FORMAT){//If the request code indicates game or format was returned
            if(resultCode == RESULT_OK){//If the request was successful
                String gameString = data.getStringExtra("game");
                String formatString = data.getStringExtra("format");
                try {
                    // Both parses and the card updates share one try block. If the format parse
                    // throws, game has already been replaced while the cards, frames and button
                    // stay as they were, and the exception is swallowed.
                    game = new JSONObject(gameString);
                    format = new JSONObject(formatString);

                    gameCard.fill(game);
                    formatCard.fill(format);

                    gameCardFrame.setVisibility(View.VISIBLE);
                    formatCardFrame.setVisibility(View.VISIBLE);

                    updateButton();
                } catch(Exception e){

                }
            }
        } else if(requestCode == SELECT_LOCATION){//If the request code indicates location was returned
            if(resultCode == RESULT_OK){//If the request was successful
                String locationString = data.getStringExtra("location");
                try {
                    location = new JSONObject(locationString);
                    // A venue can be picked more than once, so the card is cleared before the new
                    // location is filled in.
                    venueCard.clear();
                    venueCard.fill(location);
                    venueCardFrame.setVisibility(View.VISIBLE);
                    updateButton();
                } catch(Exception e){

                }
            }
        } else if(requestCode == SELECT_DATES){//If the request code indicates dates was returned
            if(resultCode == RESULT_OK){//If the request was successful
                // timeZone is read before the try block, so it is stored even when parsing the
                // date strings fails.
                timeZone = data.getStringExtra("timeZone");
                String startDateString = data.getStringExtra("startDate");
                String endDateString = data.getStringExtra("endDate");
                try {
                    startDate = new JSONObject(startDateString);
                    endDate = new JSONObject(endDateString);
                    fillDatesView();
                    updateButton();
                } catch(Exception e){

                }
            }
        } else if(requestCode == SELECT_OWNER){//If the request code indicates owner was returned
            if(resultCode == RESULT_OK){//If the request was successful
                String ownerString = data.getStringExtra("owner");
                try {
                    owner = new JSONObject(ownerString);
                    ownerCard.clear();
                    ownerCard.fill(owner);
                    personaCardFrame.setVisibility(View.VISIBLE);
                    updateButton();
                } catch(Exception e){

                }
            }
        }
    }

    /**
     * Swaps the "select dates" prompt for the dates frame, then labels each end of the range. A
     * TBD start marks both labels TBD whatever the end says. Otherwise the start is always
     * formatted and the end is either TBD or formatted. For example, start {dateTBD:false} with
     * end {dateTBD:true} gives a formatted start label and a TBD end label.
     */
    public void fillDatesView(){

        selectDatesText.setVisibility(View.INVISIBLE);
        datesFrame.setVisibility(View.VISIBLE);

        if(startDate != null && endDate != null){

            boolean isStartTBD = startDate.optBoolean("dateTBD", false);
            boolean isEndTBD = endDate.optBoolean("dateTBD", false);

            if(isStartTBD){
                startDateLabel.setText(R.string.date_tbd);
                endDateLabel.setText(R.string.date_tbd);
            } else {
                if(isEndTBD) endDateLabel.setText(R.string.date_tbd);
                setDatesText(startDate, startDateLabel);
                if(!isEndTBD) setDatesText(endDate, endDateLabel);
            }
        }

    }

    /**
     * Missing fields read as 0 through optInt. The month is passed exactly as stored, whereas
     * getICalString adds one to it, so the stored month is zero-based.
     */
    public static void setDatesText(JSONObject date, TextView textView){
        int month = date.optInt("month");
        int day = date.optInt("day");
        int year = date.optInt("year");
        int hours = date.optInt("hours");
        int minutes = date.optInt("minutes");
        textView.setText(SelectDates.getDateString(month, day, year, hours, minutes));
    }

    /**
     * Only ever enables the button. Because the fields are never cleared, nothing here or
     * elsewhere disables it again once all seven are set.
     */
    public void updateButton(){
        if (        game != null &&
                format != null &&
                location != null &&
                startDate != null &&
                endDate != null &&
                timeZone != null &&
                owner != null){
            createEventButton.setEnabled(true);
            createEventButton.setBackgroundColor(getResources().getColor(R.color.norsaliaGreen));
        }
    }

    /**
     * Shows a name dialog prefilled with a suggested name. Enter only creates the event and closes
     * the dialog when the name passes validateEventName. A rejected name empties the field and
     * shows a red "Six character minimum" hint, leaving the dialog open for another try.
     * getSuggestedEventName dereferences format and game, which updateButton's check guarantees
     * are set once it has enabled the button.
     */
    public void createEventButtonClicked(View v){

        View dialogView = getLayoutInflater().inflate(R.layout.alert_dialog_enter_event_name, null);
        AlertDialog dialog = new AlertDialog.Builder(this).create();
        TextView promptText = (TextView)dialogView.findViewById(R.id.promptText);
        EditText textField = (EditText)dialogView.findViewById(R.id.textField);
        Button cancelButton = (Button)dialogView.findViewById(R.id.cancelButton);
        Button enterButton = (Button)dialogView.findViewById(R.id.enterButton);

        promptText.setText("Enter Event Name");
        textField.setHint("Event Name");
        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        textField.setText(getSuggestedEventName());

        dialog.setView(dialogView, 10, 10, 10, 10);
        cancelButton.setOnClickListener(e -> dialog.cancel());
        enterButton.setOnClickListener(e -> {
            String eventName = textField.getText().toString();
            if(validateEventName(eventName)){
                createEvent(eventName);
                dialog.dismiss();
            } else {
                textField.setText("");
                textField.setHint("Six character minimum");
                textField.setHintTextColor(getResources().getColor(R.color.bt_error_red));
            }
        });
        dialog.show();

    }

    /**
     * Joins the format's "name" and the game's "short_name" with a space. For example, format
     * "Swiss" and game "XYZ" give "Swiss XYZ". A missing key contributes an empty string from
     * optString.
     */
    public String getSuggestedEventName(){
        String formatName = format.optString("name");
        String gameName = game.optString("short_name");
        return formatName + " " + gameName;
    }

    /**
     * Counts two failure conditions: fewer than 6 characters, and nothing left after stripping
     * whitespace. Any failure rejects the name. "Hi" fails on length, and six spaces pass the
     * length check but fail the whitespace check.
     */
    public static boolean validateEventName(String name){
        int errors = 0;
        if(name.length() < 6) errors++;
        if(name.replaceAll("\\s", "").isEmpty()) errors++;
        return errors == 0;
    }

    /**
     * Builds {"event": {...}} for the POST. The format fields go under variation_attributes. The
     * location is sent in one of three ways: online as location_attributes {online:true}, a known
     * venue as venue_id, or a named non-TBD place as location_attributes {name}. A TBD location
     * with no id adds no location key at all. The iCal schedule is sent only when the start date
     * is not TBD, and owner_id is always included.
     */
    private void createEvent(String name){
        //Format Params
        int id = format.optInt("id");
        int playerMin = format.optInt("player_min");
        int playerMax = format.optInt("player_max");
        int teamMax = format.optInt("team_size_max");
        int teamMin = format.optInt("team_size_min");
        String playfield = format.optString("playfield_type");

        //Location Params
        boolean isOnline = location.optBoolean("online", false);
        boolean isTBD = location.optBoolean("tbd", false);
        // -1 stands for "no id present", which separates an existing venue from a free-typed or
        // TBD location in the branch below.
        int locationId = location.optInt("id", -1);

        //Date Params
        boolean isStartTBD = startDate.optBoolean("dateTBD", false);

        HashMap eventParams = new HashMap();
        eventParams.put("name", name);

        HashMap formatParams = new HashMap();
        formatParams.put("game_format_id", id);
        formatParams.put("player_min", playerMin);
        formatParams.put("player_max", playerMax);
        formatParams.put("team_size_max", teamMax);
        formatParams.put("team_size_min", teamMin);
        formatParams.put("playfield_type", playfield);
        eventParams.put("variation_attributes", formatParams);

        if(isOnline){
            HashMap locationParams = new HashMap();
            locationParams.put("online", true);
            eventParams.put("location_attributes", locationParams);
        } else {
            if(locationId != -1) {
                eventParams.put("venue_id", locationId);
            } else if(!isTBD) {
                String locationName = location.optString("name");
                HashMap locationParams = new HashMap();
                locationParams.put("name", locationName);
                eventParams.put("location_attributes", locationParams);
            }
        }

        if(!isStartTBD){
            String iCalString = getICalString(startDate, endDate, timeZone);
            eventParams.put("ical_schedule", iCalString);
        }

        eventParams.put("owner_id", owner.optInt("id"));

        HashMap params = new HashMap();
        params.put("event", eventParams);

        // Success passes the server's returned data to EventPage as a string and finishes this
        // screen, so back from the event page does not return to the form.
        Networker.Callback completion = (data, maxPage, message) -> {
            Intent intent = new Intent(this, EventPage.class);
            intent.putExtra("event", data.toString());
            startActivity(intent);
            finish();
        };

        // Prefers the server-supplied message over the generic text. It hides the cover and clears
        // creatingEvent so the user can edit the form, retry or go back.
        Networker.Callback failure = (data, maxPage, message) -> {
            String string = "Unable to create event, please try again.";
            if(message != null) string = message;
            coverView.setVisibility(View.INVISIBLE);
            new AlertDialog.Builder(this)
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(string)
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {})
                    .show();
            creatingEvent = false;
        };

        // The cover is shown and the flag set before the call is made, so back presses are already
        // ignored while the request is in flight.
        coverView.setVisibility(View.VISIBLE);
        creatingEvent = true;
        Norsalia.getInstance().networker.userCallApi(
                "events",
                false,
                Request.Method.POST,
                params,
                completion,
                failure);
    }

    /**
     * Builds "DTSTART;TZID=<zone>:" followed by year, month, day, "T", hours and minutes. Each
     * part after the year is padded to two digits, and the stored month gets one added. For
     * example, month 0, day 5, hours 9 and minutes 7 produce "0105T0907" after the year. A DTEND
     * line in the same layout is appended after a newline unless the end date is TBD.
     */
    public static String getICalString(JSONObject startDate, JSONObject endDate, String timeZone){
        int startMonth = startDate.optInt("month") + 1;
        int startDay = startDate.optInt("day");
        int startYear = startDate.optInt("year");
        int startHours = startDate.optInt("hours");
        int startMinutes = startDate.optInt("minutes");

        String string = "DTSTART;TZID=" + timeZone + ":";
        string += startYear;

        // Each value below 10 gets a leading "0", keeping every field two characters wide in the
        // compact iCal date-time.
        if(startMonth < 10) string += "0";
        string += startMonth;

        if(startDay < 10) string += "0";
        string += startDay + "T";

        if(startHours < 10) string += "0";
        string += startHours;

        if(startMinutes < 10) string += "0";
        string += startMinutes;

        // A TBD end produces a schedule with only DTSTART.
        boolean isEndDateTBD = endDate.optBoolean("dateTBD", false);
        if(!isEndDateTBD) {

            int endMonth = endDate.optInt("month") + 1;
            int endDay = endDate.optInt("day");
            int endYear = endDate.optInt("year");
            int endHours = endDate.optInt("hours");
            int endMinutes = endDate.optInt("minutes");

            string += "\nDTEND;TZID=" + timeZone + ":";
            string += endYear;

            if(endMonth < 10) string += "0";
            string += endMonth;

            if(endDay < 10) string += "0";
            string += endDay + "T";

            if(endHours < 10) string += "0";
            string += endHours;

            if(endMinutes < 10) string += "0";
            string += endMinutes;
        }

        return string;
    }

    @Override
    public void onBackPressed(){
        // Back does nothing while a create request is running. With nothing chosen yet the screen
        // closes at once; otherwise the user confirms before any selections are discarded.
        if(!creatingEvent) {
            if (game == null && format == null && location == null && startDate == null && endDate == null && timeZone == null && owner == null) {
                finish();
            } else {
                new AlertDialog.Builder(this).setMessage("Cancel Create Event?")
                        .setPositiveButton("Yes", (dialog, which) -> finish())
                        .setNegativeButton("No", (dialog, which) -> {
                        })
                        .show();
            }
        }
    }
}
