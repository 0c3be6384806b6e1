/*
 * Checks EventManager's decisions on event JSON: status from the completed, registration and
 * check-in flags, participant type from team sizes, the fee, and the prize text. Each case parses
 * lenient JSON text, with unquoted keys and single-quoted strings, and compares the result. Cases
 * with an empty object show what each decision returns when its keys are missing.
 */
package com.norsalia.norsalia_android.Models;

import com.norsalia.norsalia_android.Models.EventManager.EventParticipantType;
import com.norsalia.norsalia_android.Models.EventManager.EventStatus;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The rules behind every event card and the register button: status, participant type, fee and prize. */
@RunWith(RobolectricTestRunner.class)
public class EventManagerTest {

    private final EventManager manager = new EventManager();

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void statusFollowsTheCompletedRegistrationAndCheckInFlags() throws Exception {
        // Missing flags count as false, giving CLOSED, and completed outweighs both open flags.
        assertEquals(EventStatus.CLOSED, manager.determineEventStatus(json("{}")));
        assertEquals(EventStatus.CLOSED, manager.determineEventStatus(json("{completed:true,registration_open:true,check_in_open:true}")));
        // With only registration_open set the event is open for registration; both open flags
        // together give the combined REG_CHECK_OPEN.
        assertEquals(EventStatus.REGISTRATION_OPEN, manager.determineEventStatus(json("{registration_open:true}")));
        assertEquals(EventStatus.CHECK_IN_OPEN, manager.determineEventStatus(json("{check_in_open:true}")));
        assertEquals(EventStatus.REG_CHECK_OPEN, manager.determineEventStatus(json("{registration_open:true,check_in_open:true}")));
    }

    @Test
    public void participantTypeFollowsTheTeamSizes() throws Exception {
        // TEAM needs a minimum above 1; a maximum of 4 with a minimum of 1 is MIXED, and only 1
        // and 1 is INDIVIDUAL.
        assertEquals(EventParticipantType.TEAM, manager.determineEventParticipantType(json("{variation:{team_size_max:4,team_size_min:2}}")));
        assertEquals(EventParticipantType.MIXED, manager.determineEventParticipantType(json("{variation:{team_size_max:4,team_size_min:1}}")));
        assertEquals(EventParticipantType.INDIVIDUAL, manager.determineEventParticipantType(json("{variation:{team_size_max:1,team_size_min:1}}")));
        // Inverted sizes, a maximum of 1 under a minimum of 3, fall to MIXED, as does a missing
        // variation.
        assertEquals(EventParticipantType.MIXED, manager.determineEventParticipantType(json("{variation:{team_size_max:1,team_size_min:3}}")));
        assertEquals(EventParticipantType.MIXED, manager.determineEventParticipantType(json("{}")));
    }

    @Test
    public void feeIsTheFirstFeesAmountUnlessPaidAtTheStore() throws Exception {
        // Only the first fee counts: 12.5 comes from the first entry and the 99 is never read; a
        // delta of 0 demands an exact match.
        assertEquals(12.5, manager.determineFee(json("{fees:[{amount:'12.5',fee_type:'flat'},{amount:'99'}]}")), 0);
        // see_store gives 0 whatever the amount, and an empty amount also gives 0 rather than an
        // exception.
        assertEquals(0, manager.determineFee(json("{fees:[{amount:'12.5',fee_type:'see_store'}]}")), 0);
        assertEquals(0, manager.determineFee(json("{fees:[{amount:'',fee_type:'flat'}]}")), 0);
        assertEquals(0, manager.determineFee(json("{}")), 0);
    }

    @Test
    public void prizeTextFollowsTheFirstPrizesType() throws Exception {
        // A cash amount is shown with a dollar sign and two decimals; an amount that does not
        // parse gives empty text.
        assertEquals("Prize: $50.00", manager.determinePrize(json("{prize_pool:{prizes:[{prize_type:'cash',amount:'50'}]}}")));
        assertEquals("", manager.determinePrize(json("{prize_pool:{prizes:[{prize_type:'cash',amount:'lots'}]}}")));
        // A percentage prize is shown with two decimals and "% of Fees"; an other prize shows its
        // other_prize text.
        assertEquals("Prize: 80.00% of Fees", manager.determinePrize(json("{prize_pool:{prizes:[{prize_type:'percentage',amount:'80'}]}}")));
        assertEquals("Prize: Trophy", manager.determinePrize(json("{prize_pool:{prizes:[{prize_type:'other',other_prize:'Trophy'}]}}")));
        // A pool total takes over from the prizes: 40 becomes "Prize Pool: $40.00" and the 7 is
        // ignored.
        assertEquals("Prize Pool: $40.00", manager.determinePrize(json("{prize_pool:{total:'40',prizes:[{amount:'7'}]}}")));
        assertEquals("", manager.determinePrize(json("{}")));
    }
}
