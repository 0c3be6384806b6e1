/*
 * Lets the user pick a start and an end date-time plus a time zone, and returns them to the
 * calling activity. Tapping a section opens a date picker and then a time picker. The result goes
 * through setTime into both a formatted TextView label and a JSONObject of month, day, year, hours
 * and minutes, or through setDateTBD into a dateTBD object. The animateTo methods control which
 * section is visible, which label is red and whether Done is shown. Done checks both objects with
 * validateDates and, if they pass, returns the zone and both objects as JSON strings; the zone
 * comes from the device default or from SelectTimeZone.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norsalia.norsalia_android.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class SelectDates extends AppCompatActivity {

    FrameLayout                 backView;
    TextView                    startTimeZoneText;
    TextView                    endTimeZoneText;
    TextView                    startDate;
    TextView                    endDate;
    ConstraintLayout            startSection;
    ConstraintLayout            endSection;
    Button                      doneButton;

    /**
     * Request code for SelectTimeZone; onActivityResult only applies a result that carries this
     * code.
     */
    private int                 TIME_ZONE_REQUEST = 666;
    /**
     * Raw zone ID; the labels show it with underscores turned into spaces, but doneClicked returns
     * it unchanged.
     */
    private String              timeZone          = "";
    /**
     * Stays null until a date or TBD is chosen; doneClicked does nothing while either object is
     * null.
     */
    private JSONObject          startDateObj      = null;
    private JSONObject          endDateObj        = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dates);

        // --------------
        // INITIALIZE UI
        // --------------

        backView =          (FrameLayout)               findViewById(R.id.backView);
        backView.setOnClickListener(v -> finish());

        startDate =         (TextView)                  findViewById(R.id.startDate);
        endDate   =         (TextView)                  findViewById(R.id.endDate);

        startTimeZoneText = (TextView)                  findViewById(R.id.startTimeZoneText);
        endTimeZoneText   = (TextView)                  findViewById(R.id.endTimeZoneText);

        startSection   =    (ConstraintLayout)          findViewById(R.id.startSection);
        endSection     =    (ConstraintLayout)          findViewById(R.id.endSection);

        doneButton     =    (Button)                    findViewById(R.id.doneButton);


        //----------------------
        // PREPARE UI ANIMATION
        //----------------------

        endSection.setAlpha(0);

        //-------------------
        // INITIALIZE OTHERS
        //-------------------

        setTimeZone();
    }

    public void setTimeZone(){
        // Both labels get the zone ID with each underscore replaced by a space and a trailing " >"
        // appended.
        timeZone = TimeZone.getDefault().getID();
        startTimeZoneText.setText(timeZone.replace("_", " ") + " >");
        endTimeZoneText.setText(timeZone.replace("_", " ") + " >");
    }

    /**
     * The picked date is handed to showTimePicker with isStartTime true, so a time picker follows.
     * The neutral "Date TBD" button skips both pickers and marks the start, and with it the end,
     * as TBD.
     */
    public void startTimeClicked(View v){
        DatePickerDialog dateDialog = new DatePickerDialog(this, (view, year, monthOfYear, dayOfMonth) -> showTimePicker(true,
                monthOfYear, dayOfMonth, year),0,0,0);
        // Days before today can't be picked.
        dateDialog.getDatePicker().setMinDate((new Date()).getTime());
        dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Date TBD", (dialog, which) -> setDateTBD(true));
        dateDialog.show();
    }

    public void endTimeClicked(View v){
        DatePickerDialog dateDialog;

        // If start date is TBD
        if (startDate.getText().equals("Date TBD")){
            // With no start date, the end section fades out, the start label turns red and Done is
            // hidden. The picker that follows sets the start, not the end.
            animateToNoStartDate();
            dateDialog = new DatePickerDialog(this, (view, year, monthOfYear, dayOfMonth) -> showTimePicker(true,
                    monthOfYear, dayOfMonth, year),0,0,0);

            dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Date TBD", (dialog, which) -> setDateTBD(true));

        // Normal state
        } else {

            dateDialog = new DatePickerDialog(this, (view, year, monthOfYear, dayOfMonth) -> showTimePicker(false,
                        monthOfYear, dayOfMonth, year),0,0,0);

            dateDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Date TBD", (dialog, which)
                    -> setDateTBD(false));
        }

        // Applied to whichever dialog was built, so neither branch allows past days.
        dateDialog.getDatePicker().setMinDate((new Date()).getTime());
        dateDialog.show();
    }

    /**
     * Returns only when both dates are set and pass validation. If validation fails, validateDates
     * has already shown an alert; if either object is null, nothing happens.
     */
    public void doneClicked(View v){
        if (startDateObj != null
                && endDateObj != null
                && validateDates()) {
            // The timeZone, startDate and endDate extras are plain strings. The dates are the
            // serialized objects from setupDateObj or setDateTBD.
            Intent params = new Intent();
            params.putExtra("timeZone", timeZone);
            params.putExtra("startDate", startDateObj.toString());
            params.putExtra("endDate", endDateObj.toString());
            setResult(RESULT_OK, params);
            finish();
        }
    }

    /**
     * Start and end both TBD pass, and so does an end that is TBD alone. Two set dates pass only
     * if both parse and the end is strictly after the start, so equal times fail. A TBD start with
     * a set end fails. Any failure shows an alert and turns the end label red before false is
     * returned.
     */
    private boolean validateDates(){
        boolean valid = true;

        boolean startTBD = startDateObj.optBoolean("dateTBD", false);
        boolean endTBD   = endDateObj.optBoolean("dateTBD", false);

        // These two cases need no comparison and count as valid, so the branch body is empty.
        if ((startTBD && endTBD) || (!startTBD && endTBD)){

        }  else if (!startTBD && !endTBD){
            Date startDate = getDate(startDateObj);
            Date endDate   = getDate(endDateObj);

            if ((startDate != null
                    && endDate != null
                    && endDate.after(startDate))) {

            } else {
                valid = false;
            }
        } else {
            valid = false;
        }

        if (!valid) {
            new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle("Error")
                    .setMessage("End date must be after start date")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    })
                    .show();
            this.endDate.setTextColor(getResources().getColor(R.color.bt_error_red));
        }

        return valid;
    }

    public Date getDate(JSONObject dateObj){
        // The fields are rebuilt as text and parsed; e.g. month 2, day 14, hours 9, minutes 5 give
        // "3/14/<year> 9:5". The formatter works in the default time zone, not in the timeZone
        // field.
        SimpleDateFormat sdf    = new SimpleDateFormat("M/d/yyyy H:m");
        Date date               = null;
        // Stored months are zero-based, as the date picker gives them, so one is added for the "M"
        // pattern.
        String month            = String.valueOf(dateObj.optInt("month")+1);
        String day              = String.valueOf(dateObj.optInt("day"));
        String year             = String.valueOf(dateObj.optInt("year"));
        int hours               = dateObj.optInt("hours");
        int minutes             = dateObj.optInt("minutes");

        String dateString = month+"/"+day+"/"+year+" "+hours+":"+minutes;

        // A parse failure leaves date null, which validateDates treats as invalid.
        try {
            date = sdf.parse(dateString);
        } catch (ParseException pe){

        }
        return date;
    }

    public void timeZoneClicked(View v){
        Intent timeZoneIntent = new Intent(this, SelectTimeZone.class);
        startActivityForResult(timeZoneIntent, TIME_ZONE_REQUEST);
    }

    /**
     * The lambda captures the picked date, so setTime receives date and time together. The dialog
     * opens at 00:00 in 12-hour mode.
     */
    public void showTimePicker(boolean isStartTime, int month, int day, int year){
        new TimePickerDialog(this, (view, hourOfDay, minute) ->
                setTime(isStartTime,month,day,year,hourOfDay,minute), 0, 0, false).show();
    }

    /**
     * The label and the JSON object are written together, so doneClicked returns what the user
     * sees.
     */
    public void setTime(boolean isStartTime, int month, int day,
                        int year, int hour, int minutes){
        if (isStartTime) {
            startDate.setText(getDateString(month, day, year, hour, minutes));
            startDateObj = setupDateObj(month, day, year, hour, minutes);

            // While the end label still shows its "Enter End Date" placeholder, the end section is
            // revealed with its label red and Done hidden. Otherwise the screen moves to the done
            // state.
            if (!startDate.getText().equals("Date TBD") && endDate.getText().equals("Enter End Date"))
                animateToNoEndDate();
            else animateToDone();

        }else {
            // Picking an end always moves to the done state; validity is checked only when Done is
            // tapped.
            endDate.setText(getDateString(month, day, year, hour, minutes));
            endDateObj = setupDateObj(month, day, year, hour, minutes);
            animateToDone();

        }

    }

    /**
     * The end lines below run in both cases, so choosing TBD for the start also marks the end TBD.
     * Choosing it for the end leaves the start untouched.
     */
    public void setDateTBD(boolean isStartTime){
        if (isStartTime){
            startDate.setText(R.string.date_tbd);
            // A TBD object holds only dateTBD set to true, which is all that validateDates reads
            // from it.
            startDateObj = new JSONObject();
            try {
                startDateObj.put("dateTBD", true);
            } catch (Exception e) {

            }

            animateToDone();
        }

        endDate.setText(R.string.date_tbd);
        try {
            endDateObj = new JSONObject();
            endDateObj.put("dateTBD", true);
        } catch (Exception e) {

        }

        // The done state is shown only once the start label has left its "Enter Start Date"
        // placeholder.
        if (!startDate.getText().equals("Enter Start Date")) animateToDone();
    }

    /**
     * The three animateTo methods set the screen state: which label is red, whether the end
     * section is visible and whether Done is shown.
     */
    public void animateToNoStartDate(){
        endSection.animate().alpha(0).setDuration(1000);
        startDate.setTextColor(getResources().getColor(R.color.bt_error_red));
        startDate.animate().setDuration(500);
        doneButton.setVisibility(View.INVISIBLE);
        doneButton.animate();
    }

    public void animateToNoEndDate(){
        endSection.animate().alpha(1).setDuration(1000);
        endDate.setTextColor(getResources().getColor(R.color.bt_error_red));
        endDate.animate().setDuration(500);
        startDate.setTextColor(Color.WHITE);
        startDate.animate().setDuration(500);
        doneButton.setVisibility(View.INVISIBLE);
        doneButton.animate();
    }

    /**
     * Resets both labels to white and shows Done; this is the only state in which Done is visible.
     */
    public void animateToDone(){
        endSection.animate().alpha(1).setDuration(1000);
        startDate.setTextColor(Color.WHITE);
        startDate.animate().setDuration(500);
        endDate.setTextColor(Color.WHITE);
        endDate.animate().setDuration(500);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.animate();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Expects a "timeZone" extra holding a JSON object whose "name" is the zone ID. If the
        // extra doesn't parse, the exception is swallowed and the previous zone stays.
        if (requestCode == TIME_ZONE_REQUEST && resultCode == RESULT_OK) {
            String timeZoneString = data.getStringExtra("timeZone");
            try {
                JSONObject timeZoneObj  = new JSONObject(timeZoneString);
                String tempTimeZone     = timeZoneObj.optString("name");
                timeZone                = tempTimeZone;
                startTimeZoneText.setText(tempTimeZone.replace("_", " ") + " >");
                endTimeZoneText.setText(tempTimeZone.replace("_", " ") + " >");
            } catch (Exception e) {

            }
        }

    }


    /**
     * The keys match what getDate reads, and month stays zero-based. JSON errors are caught and
     * ignored.
     */
    public JSONObject setupDateObj(int month, int day, int year, int hours, int minutes){
        JSONObject dateObj = new JSONObject();

        try {
            dateObj.put("month", month);
            dateObj.put("day", day);
            dateObj.put("year", year);
            dateObj.put("hours", hours);
            dateObj.put("minutes", minutes);
        } catch (Exception e) {

        }
        return dateObj;
    }

    /**
     * Formats as "Mon d, yyyy, h:mm AM/PM" from a zero-based month; e.g. month 2, day 14, hour 18,
     * minutes 5 give "Mar 14, <year>, 6:05 PM".
     */
    public static String getDateString(int month,int day,int year,
                                       int hour,int minutes){
        String[] monthsArray = new String[]{"Jan","Feb","Mar","Apr","May",
                "Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

        // A month outside 0 to 11 throws ArrayIndexOutOfBoundsException.
        String monthString  = monthsArray[month];
        String amOrPm       = "AM";

        // Hour 12 stays 12 with PM, hours 13 to 23 drop by 12, and hour 0 becomes 12 AM.
        if (hour >= 12){
            amOrPm = "PM";
            if (hour >= 13){
                hour -= 12;
            }

        } else if (hour == 0) {
            hour = 12;
        }

        String minutesStr = String.valueOf(minutes);
        // Pads single-digit minutes, so 5 reads "05".
        if (minutes < 10){
            minutesStr = "0"+minutesStr;
        }

        return monthString+" "+day+", "+year+", "+hour+":"+minutesStr+" "+amOrPm;
    }



}
