/*
 * Unit tests of three static helpers, checked against exact strings: CreateEvent's event-name
 * rule, its schedule text in iCalendar form, and SelectDates' date text.
 */
package com.norsalia.norsalia_android.Controllers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The event name rule, the schedule sent with a new event, and the date text the date screens show. */
@RunWith(RobolectricTestRunner.class)
public class CreateEventRulesTest {

    @Test
    public void anEventNameNeedsSixCharactersThatAreNotAllBlank() {
        // "Draft MTG" has 9 characters and passes. "Draft" has 5 and fails. Eight spaces are long
        // enough but blank, so they fail.
        assertTrue(CreateEvent.validateEventName("Draft MTG"));
        assertFalse(CreateEvent.validateEventName("Draft"));
        assertFalse(CreateEvent.validateEventName("        "));
    }

    @Test
    public void theScheduleHasPaddedLocalTimesAndNoEndWhenTheEndIsTbd() throws Exception {
        // months are stored zero-based, as the date pickers give them
        JSONObject start = new JSONObject("{month:0,day:5,year:2027,hours:9,minutes:5}");
        JSONObject end = new JSONObject("{month:11,day:31,year:2027,hours:23,minutes:30}");
        // Traced: month 0 becomes 01, day 5 becomes 05, and 9:05 becomes 0905. The two lines are
        // joined by a newline, and TZID is the zone passed in.
        assertEquals("DTSTART;TZID=America/Chicago:20270105T0905\nDTEND;TZID=America/Chicago:20271231T2330",
                CreateEvent.getICalString(start, end, "America/Chicago"));
        // When the end has dateTBD, only the DTSTART line is returned.
        assertEquals("DTSTART;TZID=UTC:20270105T0905",
                CreateEvent.getICalString(start, new JSONObject("{dateTBD:true}"), "UTC"));
    }

    @Test
    public void dateTextUsesTwelveHourTime() {
        // Hour 0 shows as 12 AM and hour 12 as 12 PM. Months are zero-based, so 0 is Jan and 11 is
        // Dec. Minutes are padded to two digits but hours are not.
        assertEquals("Jan 5, 2030, 12:07 AM", SelectDates.getDateString(0, 5, 2030, 0, 7));
        assertEquals("Mar 9, 2030, 9:45 AM", SelectDates.getDateString(2, 9, 2030, 9, 45));
        assertEquals("Jun 1, 2030, 12:30 PM", SelectDates.getDateString(5, 1, 2030, 12, 30));
        assertEquals("Dec 31, 2030, 11:59 PM", SelectDates.getDateString(11, 31, 2030, 23, 59));
    }
}
