package com.norsalia.norsalia_android.Controllers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;

import com.norsalia.norsalia_android.R;

/**
 * Birthday picker for Join: Done returns the int extras "month" (1-12), "day" and "year"; back
 * returns no result.
 */
public class BirthdateSelection extends AppCompatActivity {

    DatePicker datePicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_birthdate_selection);

        datePicker = (DatePicker) findViewById(R.id.datePicker);
    }

    public void doneClicked(View view) {
        Intent data = new Intent();
        // DatePicker months run 0-11.
        data.putExtra("month", datePicker.getMonth() + 1);
        data.putExtra("day", datePicker.getDayOfMonth());
        data.putExtra("year", datePicker.getYear());
        // setResult has to come before finish(); otherwise the caller gets RESULT_CANCELED and
        // none of the extras.
        setResult(RESULT_OK, data);
        finish();
    }
}
