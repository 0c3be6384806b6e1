/*
 * Puts ScoreCardAdapter cards for chosen match registrations into a real RecyclerView inside a
 * FragmentActivity, then drives ScoreManager on them for two-player wins and ties and for
 * multi-player ranks. Scores go in either through the card views and score(), or straight to
 * scoreMultiPlayer as rank arrays. A rejection shows as a red card background or a message;
 * acceptance shows as the spinner becoming visible while results are sent. The manager's callback
 * counts refreshes, so a successful submit is checked by the spinner clearing, the success message
 * and exactly one refresh.
 */
package com.norsalia.norsalia_android.Models;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Adapters.ScoreCardAdapter;
import com.norsalia.norsalia_android.R;
import com.norsalia.norsalia_android.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.norsalia.norsalia_android.StandIn.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The checks a score goes through before the dashboard submits it, for two players and by rank. */
@RunWith(RobolectricTestRunner.class)
public class ScoreManagerTest {

    private RecyclerView list;
    private ScoreManager manager;
    private int refreshes;
    /**
     * Height in pixels used by layOut; a test lowers it before scoreCards so that only part of the
     * list is laid out at once.
     */
    private int height = 1920;

    @Before
    public void setUp() {
        StandIn.fresh();
        StandIn.signIn("player@example.com", "password1");
    }

    /** Lays out one score card per match registration (ids as in the seed) and builds the manager on them. */
    private void scoreCards(int matchId, String format, int... registrationIds) throws Exception {
        JSONArray registrations = new JSONArray();
        for (int id : registrationIds) {
            // Each registration holds its id both at the top level and as the participant id, with
            // the name P plus the id, so 149 gives P149.
            registrations.put(new JSONObject("{registration:{participant:{id:" + id + ",name:'P" + id + "'}}}").put("id", id));
        }
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        host.setContentView(list);
        list.setAdapter(new ScoreCardAdapter(registrations));
        // The list is laid out before the manager is built and before enter() reads the cards,
        // since getChildAt finds no child on a list that has not been laid out.
        layOut();
        manager = new ScoreManager(list, new JSONObject(format), matchId);
        // A hidden spinner in this activity is put on the manager so submitting() can read its
        // visibility.
        manager.spinner = new ProgressBar(host);
        manager.spinner.setVisibility(View.INVISIBLE);
        // Each refresh the manager asks for adds one; submittedSuccessfully expects exactly one
        // per test.
        manager.scoreManagerInterface = () -> refreshes++;
    }

    /** Lays out the list on a screen height pixels tall. */
    private void layOut() {
        // Both sizes are EXACTLY, so the list always takes 1080 by height pixels whatever its
        // content.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, height);
    }

    private TextView field(int card, int id) {
        // card is an index among laid-out children, which equals the adapter position only while
        // the list is scrolled to the top.
        return list.getChildAt(card).findViewById(id);
    }

    private void enter(String wins1, String ties1, String wins2, String ties2) {
        field(0, R.id.winsText).setText(wins1);
        field(0, R.id.tiesText).setText(ties1);
        field(1, R.id.winsText).setText(wins2);
        field(1, R.id.tiesText).setText(ties2);
        // score() reads back the texts just entered in both cards' fields.
        manager.score();
    }

    private boolean inError(int card) {
        View row = list.getChildAt(card);
        // A card counts as in error only with a ColorDrawable background of exactly Color.RED.
        return row.getBackground() instanceof ColorDrawable && ((ColorDrawable) row.getBackground()).getColor() == Color.RED;
    }

    private boolean submitting() {
        return manager.spinner.getVisibility() == View.VISIBLE;
    }

    private void submittedSuccessfully() {
        assertTrue(submitting());
        StandIn.waitFor(() -> !submitting());
        assertEquals("Successfully submitted results", message());
        assertEquals(1, refreshes);
    }

    @Test
    public void twoPlayerScoresNeedEqualTiesWinsTheSetLimitAndTheWinMargin() throws Exception {
        // Match 134 with the given format: at most 5 sets, and a winner's margin of at least 2.
        scoreCards(134, "{game_sets_max:5,win_delta:2}", 149, 150);

        // ties differ: the first card's ties are copied, or both reset when unreadable; nothing is sent
        enter("3", "1", "1", "0");
        assertEquals("1", field(1, R.id.tiesText).getText().toString());
        enter("3", "", "1", "2");
        assertEquals("0", field(0, R.id.tiesText).getText().toString());
        assertEquals("0", field(1, R.id.tiesText).getText().toString());
        enter("3", "", "1", "");
        assertEquals("0", field(0, R.id.tiesText).getText().toString());
        assertEquals("0", field(1, R.id.tiesText).getText().toString());
        assertTrue(!submitting());

        // An empty wins field on the second card marks only that card red, and nothing is sent.
        enter("3", "0", "", "0");
        assertTrue(!inError(0) && inError(1) && !submitting());

        // 3 and 0 wins with 3 ties on each side: 3 + 0 + 3 = 6 sets, over the limit of 5, reported
        // without marking a card.
        enter("3", "3", "0", "3");
        assertEquals("This game only allows for 5 game sets to be played. Current results show 6 game sets played.", message());
        assertTrue(!inError(1) && !submitting());

        // 2 to 1 is a margin of 1, short of the 2 required.
        enter("2", "0", "1", "0");
        assertEquals("The winner of this game must win by at least 2 game sets.", message());
        assertTrue(!submitting());

        // 3 to 1 with no ties: 4 sets and a margin of 2, so the result is sent.
        enter("3", "0", "1", "0");
        submittedSuccessfully();
    }

    @Test
    public void ranksAreCollectedFromEveryRowInRowOrderOnAListThatScrolls() throws Exception {
        // a screen that shows a row or two: each row, from the last up, gets its rank
        height = 100;
        // Eight cards, registrations 146 to 153, on a screen far too short to show them all.
        scoreCards(133, "{}", 146, 147, 148, 149, 150, 151, 152, 153);
        // Row r is scrolled into view and laid out again before its r + 1 taps, since
        // findViewByPosition finds no view for rows off screen; row 0 gets 1 tap, row 7 gets 8.
        for (int row = 7; row >= 0; row--) {
            list.scrollToPosition(row);
            layOut();
            for (int n = 0; n <= row; n++) list.getLayoutManager().findViewByPosition(row).findViewById(R.id.plusButton).performClick();
        }
        // getScores must give every row in adapter order, including rows whose views were recycled
        // while scrolling.
        JSONArray scores = ((ScoreCardAdapter) list.getAdapter()).getScores();
        for (int row = 0; row < 8; row++) {
            assertEquals(row + 1, scores.getJSONObject(row).getInt("rank"));
            assertEquals(146 + row, scores.getJSONObject(row).getInt("matchRegistrationId"));
        }
    }

    /**
     * Builds scores for registrations 146 upward in argument order; a null rank gives an empty
     * object, with neither rank nor registration id.
     */
    private JSONArray ranks(Integer... ranks) throws Exception {
        JSONArray scores = new JSONArray();
        for (int i = 0; i < ranks.length; i++) {
            scores.put(ranks[i] == null ? new JSONObject() : new JSONObject().put("rank", ranks[i]).put("matchRegistrationId", 146 + i));
        }
        return scores;
    }

    @Test
    public void ranksMustBeSetInRangeAndLeaveRoomAfterASharedRank() throws Exception {
        scoreCards(133, "{}", 146, 147, 148);

        // The middle score has no rank, so its card alone turns red and nothing is sent.
        manager.scoreMultiPlayer(ranks(1, null, 2));
        assertTrue(!inError(0) && inError(1) && !inError(2) && !submitting());
        // Rank 4 is out of range among three players, so only the third card is red.
        manager.scoreMultiPlayer(ranks(1, 2, 4));
        assertTrue(!inError(1) && inError(2) && !submitting());

        // Ranks 2, 2 and 3 have no 1, which the message names.
        manager.scoreMultiPlayer(ranks(2, 2, 3));
        assertEquals("Invalid rank sequence. Rank 1 is missing.", message());
        // Two players sharing rank 1 take up places 1 and 2, so the next rank must be 3.
        manager.scoreMultiPlayer(ranks(1, 1, 2));
        assertEquals("Rank 2 is not available. Next available rank is 3.", message());
        assertTrue(!submitting());

        // 1, 1, 3 leaves room after the shared rank, so it is sent.
        manager.scoreMultiPlayer(ranks(1, 1, 3));
        submittedSuccessfully();

        // distinct ranks skip the sequence checks: with the third score missing, 1 and 3 are sent as they are
        JSONArray scores = ranks(1, 3);
        // The third entry is JSONObject.NULL rather than an empty object.
        scores.put(JSONObject.NULL);
        manager.scoreMultiPlayer(scores);
        assertTrue("distinct ranks were not sent", submitting());
        StandIn.waitFor(() -> !submitting());
    }
}
