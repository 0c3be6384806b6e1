/*
 * Validates the scores typed into a RecyclerView of score cards for one match, then submits them
 * to the API. It also sends dispute or confirmation requests and reports the user's result status.
 * The constructor reads limits from the match format and, from the adapter's item count, fixes the
 * two-player mode. score() may first reconcile the two tie fields. It then sends the adapter's
 * JSON scores through either the two-player checks (wins filled in, maximum game sets, win margin)
 * or the multi-player rank checks, and finally to submitResultsToApi. The public spinner and
 * scoreManagerInterface fields must be assigned before a submission.
 */
package com.norsalia.norsalia_android.Models;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Controllers.objects.ScoreCard;
import com.norsalia.norsalia_android.Models.Adapters.ScoreCardAdapter;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreManager
{

    /**
     * Source of both the adapter's scores and the on-screen score cards whose error mode and tie
     * text are changed; the two-player validators pair child view i with score entry i.
     */
    private RecyclerView recyclerView;
    private JSONObject format;
    /**
     * -1 turns off the maximum-set check; when the format is null this stays 0.
     */
    private int maxGameSets = 0;
    /**
     * Smallest allowed gap between the highest and lowest wins; 0 lets every result pass that
     * check.
     */
    private int winDelta = 0;
    private int matchId = 0;
    /**
     * Shown when a submission starts and hidden again by whichever callback answers; must be
     * non-null before score() reaches submission.
     */
    public ProgressBar spinner;
    /**
     * Called with refreshPage after every submission reply, success or failure, so it must be
     * non-null by then.
     */
    public ScoreManagerInterface scoreManagerInterface;
    /**
     * Fixed at construction; later changes to the list's size do not switch the scoring path.
     */
    private boolean twoPlayerMatch = false;

    public ScoreManager(RecyclerView rv, JSONObject matchFormat, int matchId)
    {
        this.recyclerView = rv;
        this.format = matchFormat;
        this.matchId = matchId;
        processMatchFormat(this.format);
        // Exactly two items selects the wins/ties path, and any other count uses the rank path.
        // The adapter must already be attached when this runs.
        if(this.recyclerView.getAdapter().getItemCount() == 2)
        {
            twoPlayerMatch = true;
        }
    }

    /**
     * Entry point for the submit action; when the tie fields get reconciled, the user has to
     * trigger it a second time to actually submit.
     */
    public void score()
    {
        //if the tie fields had to be adjusted, nothing is submitted yet so the user can check the adjusted fields.
        boolean madeAdjustments = adjustTiesFieldsIfNecessary();
        if(!madeAdjustments)
        {
            // A null result from the adapter means nothing is validated or submitted.
            JSONArray scores = ((ScoreCardAdapter) this.recyclerView.getAdapter()).getScores();
            if(scores != null)
            {
                if(this.twoPlayerMatch)
                {
                    scoreTwoPlayers(scores);
                }
                else
                {
                    scoreMultiPlayer(scores);
                }
            }
        }
    }

    private boolean adjustTiesFieldsIfNecessary()
    {
        if(this.twoPlayerMatch)
        {
            // Uses the first two attached child views, so both cards must be laid out. The first
            // card's value is copied to the second: ties "2" and "" become "2" and "2" and true is
            // returned; the next score() sees equal text and goes on.
            View firstChild = recyclerView.getChildAt(0);
            View secondChild = recyclerView.getChildAt(1);
            ScoreCardAdapter.ScoreCardViewHolder firstCardVH = (ScoreCardAdapter.ScoreCardViewHolder) recyclerView.getChildViewHolder(firstChild);
            ScoreCardAdapter.ScoreCardViewHolder secondCardVH = (ScoreCardAdapter.ScoreCardViewHolder) recyclerView.getChildViewHolder(secondChild);
            ScoreCard firstSc = firstCardVH.scoreCard;
            ScoreCard secondSc = secondCardVH.scoreCard;
            if(!firstSc.getTiesText().equals(secondSc.getTiesText()))
            {
                try
                {
                    // Text that is not an integer, such as "" or "x", lands in the catch, and both
                    // fields are reset to 0.
                    int tie = Integer.parseInt(firstSc.getTiesText());
                    secondSc.setTiesText(tie);
                }
                catch(Exception e)
                {
                    firstSc.setTiesText(0);
                    secondSc.setTiesText(0);
                }
                // Any mismatch returns true so score() stops without submitting.
                return true;
            }
            else if(firstSc.getTiesText().equals(""))
            {
                firstSc.setTiesText(0);
                secondSc.setTiesText(0);
                return true;
            }
        }
        return false;
    }

    private void processMatchFormat(JSONObject format)
    {
        if (format != null)
        {
            // A missing game_sets_max yields -1, which skips validateMaxGameSets; a missing
            // win_delta yields 0.
            this.maxGameSets = format.optInt("game_sets_max", -1);
            this.winDelta = format.optInt("win_delta");
        }
    }

    public void scoreTwoPlayers(JSONArray scores)
    {
        if(validateTwoPlayerScores(scores))
        {
            JSONArray results = new JSONArray();

            // Each entry maps wins, ties, drop and matchRegistrationId onto the API's field names;
            // a null entry still appends an empty object, so positions stay aligned.
            for(int i = 0; i < scores.length(); i++)
            {
                JSONObject tempResult = new JSONObject();
                JSONObject scoreObj = scores.optJSONObject(i);
                if(scoreObj != null)
                {
                    try
                    {
                        tempResult.put("game_sets_won", scoreObj.optInt("wins"));
                        tempResult.put("game_sets_tied", scoreObj.optInt("ties"));
                        tempResult.put("drop", scoreObj.optBoolean("drop"));
                        tempResult.put("match_registration_id", scoreObj.optInt("matchRegistrationId"));
                    }
                    catch(JSONException e)
                    {

                    }
                }
                results.put(tempResult);
            }
            // The request body is a map with the single key results.
            HashMap<String, JSONArray> params = new HashMap<>();
            params.put("results", results);
            this.submitResultsToApi(params);
        }
    }

    public boolean validateTwoPlayerScores(JSONArray scores)
    {
        // Short-circuits left to right, so only the first failing check flags cards or shows a
        // dialog, and the later checks run only once every entry is known to be non-null.
        return validateTwoPlayerScoreFields(scores) && validateMaxGameSets(scores) && validateWinDelta(scores);
    }

    public boolean validateTwoPlayerScoreFields(JSONArray scores)
    {
        boolean foundError = false;
        // Visits every entry rather than stopping at the first error, so every bad card is flagged
        // and every good card has an earlier error cleared.
        for(int i = 0; i < scores.length(); i++)
        {
            JSONObject scoreObj = scores.optJSONObject(i);
            // A null entry aborts at once, leaving the error mode of later cards unchanged.
            if(scoreObj == null)
            {
                return false;
            }
            // -1 marks a wins value that is absent or cannot be read as an int.
            int scoreWins = scoreObj.optInt("wins", -1);
            View v = recyclerView.getChildAt(i);
            ScoreCardAdapter.ScoreCardViewHolder scoreCardVH = (ScoreCardAdapter.ScoreCardViewHolder) recyclerView.getChildViewHolder(v);
            ScoreCard currentScoreCard = scoreCardVH.scoreCard;
            if(scoreWins == -1)
            {
                foundError = true;
                currentScoreCard.setErrorMode(true);
            }
            else
            {
                currentScoreCard.setErrorMode(false);
            }
        }
        if(foundError)
        {
            return false;
        }
        return true;
    }

    public boolean validateMaxGameSets(JSONArray scores)
    {
        if(this.maxGameSets != -1)
        {
            int totalSetsPlayed = 0;
            int totalTies = 0;
            for(int i = 0; i < scores.length(); i++)
            {
                JSONObject score = scores.optJSONObject(i);
                if(score == null)
                {
                    return false;
                }
                // Ties are taken from the first entry with a non-zero value and counted once for
                // the match, not once per player.
                if(totalTies == 0)
                {
                    //same for everyone
                    totalTies = score.optInt("ties");
                }
                totalSetsPlayed+=score.optInt("wins");
            }
            // Example: wins 2 and 1 with 1 tie make 4 sets; with game_sets_max 3 the dialog reads
            // "This game only allows for 3 game sets to be played. Current results show 4 game
            // sets played."
            totalSetsPlayed+=totalTies;

            if(totalSetsPlayed > this.maxGameSets)
            {
                String errorMessage = "This game only allows for ";
                errorMessage += this.maxGameSets + " game set";
                // The plural s is left off only when the limit is exactly 1.
                if(this.maxGameSets != 1)
                {
                    errorMessage+="s";
                }
                errorMessage += " to be played. ";
                errorMessage += "Current results show " + totalSetsPlayed + " game sets played.";
                new AlertDialog.Builder(recyclerView.getContext())
                        .setTitle("Error")
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(errorMessage)
                        .setPositiveButton(android.R.string.yes, (dialog, which) ->
                        {
                            // do nothing
                        })
                        .show();
                return false;
            }
            return true;
        }
        return true;
    }


    public boolean validateWinDelta(JSONArray scores)
    {
        ArrayList<Integer> currentScores = new ArrayList<>();
        for(int i = 0; i < scores.length(); i++)
        {
            JSONObject score = scores.optJSONObject(i);
            if(score == null)
            {
                return false;
            }
            currentScores.add(score.optInt("wins"));
        }
        // Delta is the highest wins minus the lowest. Example: with winDelta 2, wins 3 and 2 give
        // 1, so the dialog shows; wins 2 and 2 fail any winDelta of 1 or more.
        int delta = calculateDelta(scores);

        if(delta < this.winDelta)
        {
            String errorMessage = "The winner of this game must win by at least ";
            errorMessage += this.winDelta + " game set";
            if(this.winDelta != 1)
            {
                errorMessage+="s";
            }
            errorMessage+=".";
            new AlertDialog.Builder(recyclerView.getContext())
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(errorMessage)
                    .setPositiveButton(android.R.string.yes, (dialog, which) ->
                    {
                        //doNothing
                    })
                    .show();
            return false;
        }
        return true;
    }

    public void scoreMultiPlayer(JSONArray scores)
    {
        if(this.validateMultiPlayerScores(scores))
        {
            JSONArray results = new JSONArray();
            // Unlike the two-player path, null entries are dropped entirely. match_registration_id
            // and rank are only included when present (not -1), and drop is always sent, false
            // when absent.
            for(int i=0; i < scores.length(); i++)
            {
                JSONObject score = scores.optJSONObject(i);
                if(score != null)
                {
                    try
                    {
                        JSONObject tempResult = new JSONObject();
                        int matchRegistrationId = score.optInt("matchRegistrationId", -1);
                        if(matchRegistrationId != -1)
                        {
                            tempResult.put("match_registration_id", matchRegistrationId);
                        }
                        int rank = score.optInt("rank", -1);
                        if(rank != -1)
                        {
                            tempResult.put("rank", rank);
                        }
                        tempResult.put("drop", score.optBoolean("drop"));
                        results.put(tempResult);
                    }
                    catch(Exception e)
                    {

                    }
                }
            }
            HashMap<Object, Object> params = new HashMap<>();
            params.put("results", results);
            this.submitResultsToApi(params);
        }
    }

    private boolean validateMultiPlayerScores(JSONArray scores)
    {
        // Rank relationships are only checked after every rank has passed the range check.
        return validateMultiPlayerScoreFields(scores) && this.validateRankValues(scores);
    }

    /**
     * Walks the adapter's view holders rather than the on-screen children. A rank is an error when
     * it is missing, below 1 or larger than the number of players. Entries with a null score are
     * skipped and keep their previous error state.
     */
    private boolean validateMultiPlayerScoreFields(JSONArray scores)
    {
        boolean foundError = false;
        ScoreCardAdapter scoreCardAdapter = (ScoreCardAdapter) this.recyclerView.getAdapter();
        // The loop runs over viewHolders, not scores: indexes past the end of scores give null and
        // are skipped, and score entries beyond the number of view holders are not range-checked.
        for(int i = 0; i < scoreCardAdapter.viewHolders.size(); i++)
        {
            ScoreCard currentScoreCard = scoreCardAdapter.viewHolders.get(i).scoreCard;
            JSONObject score = scores.optJSONObject(i);
            if(score != null)
            {
                int rank = score.optInt("rank", -1);
                if(rank < 1)
                {
                    foundError = true;
                    currentScoreCard.setErrorMode(true);
                }
                else if(rank > this.recyclerView.getAdapter().getItemCount())
                {
                    foundError = true;
                    currentScoreCard.setErrorMode(true);
                }
                else
                {
                    currentScoreCard.setErrorMode(false);
                }
            }
        }

        if(foundError)
        {
            return false;
        }
        return true;
    }

    private boolean validateRankValues(JSONArray scores)
    {
        //first check each individual rank to make sure there are no duplicates
        boolean differentRanks = this.checkAllRanksAreDifferent(scores);
        // Only repeated ranks trigger the sequence and shared-rank checks; distinct ranks such as
        // 3, 1, 2 are accepted as they are.
        if(!differentRanks)
        {
            //check to make sure the bigger numbers aren't bogus
            boolean properSequence = this.checkProperSequence(scores);
            if(!properSequence)
            {
                return false;
            }

            boolean calculatedProperRanking = this.determineProperRanking(scores);
            if(!calculatedProperRanking)
            {
                return false;
            }
        }
        return true;
    }

    private boolean checkAllRanksAreDifferent(JSONArray scores)
    {
        for(int i = 0; i < scores.length(); i++)
        {
            JSONObject firstScoreObj = scores.optJSONObject(i);
            if(firstScoreObj != null)
            {
                for(int x = 0; x < scores.length(); x++)
                {
                    JSONObject secondScoreObj = scores.optJSONObject(x);
                    if(secondScoreObj != null && x != i)
                    {
                        //Validate both rank values
                        int firstRank = firstScoreObj.optInt("rank");
                        int secondRank = secondScoreObj.optInt("rank");
                        // Rank 0, which optInt returns for a missing rank, never counts as a
                        // duplicate; the first equal pair ends the scan.
                        if(firstRank == secondRank && firstRank != 0)
                        {
                            return false;
                        }
                    }

                }
            }
        }
        return true;
    }

    private boolean checkProperSequence(JSONArray scores)
    {
        ArrayList<Integer> allRanks = new ArrayList<>();

        for(int i = 0; i< scores.length(); i++)
        {

            JSONObject scoreObj = scores.optJSONObject(i);
            if(scoreObj != null)
            {
                Integer rank = scoreObj.optInt("rank");
                // A repeated rank expands into rank, rank+1, and so on, one value per player
                // holding it, as if the tie pushed later players down. Example 1, 3, 3: the list
                // becomes 1, 3, 3, 4, so maxRank is 4 and rank 2 is reported missing. For 1, 1, 3
                // it becomes 1, 1, 2, 3 and passes.
                if(allRanks.contains(rank))
                {
                    //first occurance is fine (val = rank). subsequent occurances need to increase
                    int rankCount = 0;
                    for(int x = 0 ; x < scores.length(); x++)
                    {
                        JSONObject scoreObj2 = scores.optJSONObject(x);
                        if(scoreObj2 != null)
                        {
                            Integer rank2 = scoreObj2.optInt("rank");
                            if(rank == rank2)
                            {
                                allRanks.add(rank + rankCount);
                                rankCount++;
                            }
                        }
                    }
                }
                else
                {
                    allRanks.add(rank);
                }
            }
        }
        // Starting at 1 leaves the gap check with nothing to test for an empty list; only ranks
        // below the maximum are checked, since the maximum itself is in the list.
        int maxRank = 1;
        for(int i =0; i< allRanks.size(); i++)
        {
            if(allRanks.get(i) > maxRank)
            {
                maxRank = allRanks.get(i);
            }
        }
        for(Integer i = 1; i< maxRank; i++)
        {
            if(!allRanks.contains(i))
            {
                // then we don't have contiguous ranking
                String errorMessage = "";
                errorMessage = "Invalid rank sequence. Rank " + i + " is missing.";
                new AlertDialog.Builder(recyclerView.getContext())
                        .setTitle("Error")
                        .setMessage(errorMessage)
                        .setPositiveButton(android.R.string.yes, (dialog, which) ->
                        {
                            //do nothing
                        })
                        .show();
                return false;
            }
        }
        return true;
    }

    private boolean determineProperRanking(JSONArray scores)
    {
        // a rank shared by several players uses up the ranks that follow it,
        // e.g. 1 1 3 is accepted but 1 1 2 is not

        HashMap<Integer, Integer> rankCount = new HashMap<>();

        for(int i = 0; i< scores.length(); i++)
        {
            JSONObject scoreObj = scores.optJSONObject(i);
            if(scoreObj != null)
            {
                Integer scoreRank = scoreObj.optInt("rank");
                // Each distinct rank is counted once, by the first entry that holds it, and the
                // count includes that entry itself.
                if(!rankCount.containsKey(scoreRank))
                {
                    //count occurances
                    int count = 1;
                    for(int x = 0 ; x < scores.length(); x++)
                    {
                        JSONObject scoreObj2 = scores.optJSONObject(x);
                        if(scoreObj2 != null)
                        {
                            Integer scoreRank2 = scoreObj2.optInt("rank");
                            if(i != x && scoreRank == scoreRank2)
                            {
                                count++;
                            }
                        }
                    }
                    rankCount.put(scoreRank, count);
                }
            }
        }

        // now we should have a map with rank->occurances

        //rank - key
        //occurance - value
        for(Map.Entry<Integer, Integer> entry : rankCount.entrySet())
        {
            Integer key = entry.getKey();
            Integer value = entry.getValue();

            // Example 1, 2, 2, 3: rank 2 has count 2, so rank 3 is taken, and the dialog reads
            // "Rank 3 is not available. Next available rank is 4." When there are several
            // conflicts, HashMap order decides which one is reported, and only that one is.
            if(value > 1)
            {
                // the next usable rank is the shared rank plus its occurances
                int nextAvailableRank = key + value;
                // Covers key+1 through key+value-1: a rank shared by two players takes one
                // following rank, a rank shared by three takes two.
                ArrayList<Integer> takenRanks = getRangeList(key+1, nextAvailableRank);

                //make sure rank isn't occupied
                for(Map.Entry<Integer, Integer> newEntry : rankCount.entrySet())
                {
                    Integer rank = newEntry.getKey();
                    //check if rank is trying to jump
                    if(takenRanks.contains(rank))
                    {
                        String errorMessage = "";
                        errorMessage = "Rank " + rank + " is not available. ";
                        errorMessage += "Next available rank is " + nextAvailableRank + ".";

                        new AlertDialog.Builder(recyclerView.getContext())
                                .setTitle("Error")
                                .setMessage(errorMessage)
                                .setPositiveButton(android.R.string.yes, (dialog, which) ->
                                {
                                    //do nothing
                                })
                                .show();
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private ArrayList<Integer> getRangeList(Integer key, Integer value)
    {
        // from key (inclusive) to value (exclusive)
        ArrayList<Integer> rangeList = new ArrayList<>();

        // Yields an empty list when key is not below value.
        for(Integer i = key; i < value; i++)
        {
            rangeList.add(i);
        }
        return rangeList;
    }

    private void submitResultsToApi(HashMap scores)
    {
        // The reply arguments are ignored; both callbacks hide the spinner, show a dialog and call
        // refreshPage.
        Networker.Callback successCallback = (data, page, err) ->
        {
            spinner.setVisibility(View.INVISIBLE);
            String dialogMessage = "Successfully submitted results";
            new AlertDialog.Builder(recyclerView.getContext())
                    .setTitle("Success")
                    .setMessage(dialogMessage)
                    .setPositiveButton(android.R.string.yes, (dialog, which) ->
                    {
                        //doNothing
                    })
                    .show();
            this.scoreManagerInterface.refreshPage();
        };

        Networker.Callback failureCallback = (data, page, err) ->
        {
            spinner.setVisibility(View.INVISIBLE);
            String dialogMessage = "Unable to submit results, please try again";
            new AlertDialog.Builder(recyclerView.getContext())
                    .setTitle("Error")
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(dialogMessage)
                    .setPositiveButton(android.R.string.yes, (dialog, which) ->
                    {
                        //doNothing
                    })
                    .show();
            this.scoreManagerInterface.refreshPage();
        };

        // The spinner is shown before the request and hidden only by a callback. Example: matchId
        // 12 gives a PUT to matches/12/results.
        this.spinner.setVisibility(View.VISIBLE);
        Norsalia.getInstance().networker.userCallApi("matches/" + this.matchId + "/results", false, Request.Method.PUT, scores, successCallback, failureCallback);
    }

    public void disputeScore(JSONObject currentMatch, Networker.Callback successCallback, Networker.Callback failureCallback)
    {
        // With no owned registration the id is 0, and the request still goes to
        // match_registrations/0/dispute_results. The body is an empty map, and the caller's
        // callbacks handle the reply without touching the spinner.
        int matchRegistrationId = determineUserMatchRegistrationId(currentMatch);
        HashMap<Object, Object> params = new HashMap<>();
        Norsalia.getInstance().networker.userCallApi("match_registrations/" + matchRegistrationId + "/dispute_results", false, Request.Method.PUT, params, successCallback, failureCallback);
    }

    public void approveScore(JSONObject currentMatch, Networker.Callback successCallback, Networker.Callback failureCallback)
    {
        // Same lookup as disputeScore; the PUT goes to confirm_results instead.
        int matchRegistrationId = determineUserMatchRegistrationId(currentMatch);
        HashMap<Object, Object> params = new HashMap<>();
        Norsalia.getInstance().networker.userCallApi("match_registrations/" + matchRegistrationId + "/confirm_results", false, Request.Method.PUT, params, successCallback, failureCallback);
    }

    private int determineUserMatchRegistrationId(JSONObject currentMatch)
    {
        // Walks match_registrations, then registration, then participant, and returns the id of
        // the first registration whose participant id the current user owns; it returns 0 when
        // none does or the path is missing.
        JSONArray mrs = currentMatch.optJSONArray("match_registrations");
        if(mrs != null)
        {
            for(int x=0; x < mrs.length(); x++)
            {
                JSONObject mr = mrs.optJSONObject(x);
                if(mr != null)
                {
                    JSONObject reg = mr.optJSONObject("registration");
                    if(reg != null)
                    {
                        JSONObject participant = reg.optJSONObject("participant");
                        if(participant != null)
                        {
                            int currentParticipantId = participant.optInt("id");
                            int matchRegId = mr.optInt("id");
                            if(Norsalia.getInstance().user.userOwns(currentParticipantId))
                            {
                                return matchRegId;
                            }
                        }
                    }
                }
            }
        }
        return 0;
    }

    // return values
    // 0 -- 'submitted'
    // 1 -- 'confirmed'
    // 2 -- 'disputed'
    // -1 -- no registration of the user with one of these statuses
    public int determineIfUserSubmittedResults(JSONObject currentMatch)
    {
        JSONArray mrs = currentMatch.optJSONArray("match_registrations");
        if(mrs != null)
        {
            for(int x=0; x < mrs.length(); x++)
            {
                JSONObject mr = mrs.optJSONObject(x);
                if(mr != null)
                {
                    JSONObject reg = mr.optJSONObject("registration");
                    if(reg != null)
                    {
                        JSONObject participant = reg.optJSONObject("participant");
                        if(participant != null)
                        {
                            int currentParticipantId = participant.optInt("id");
                            String statusString = mr.optString("result_status");
                            // An owned registration whose status is none of the three falls
                            // through the switch, so the search goes on to later registrations.
                            if(Norsalia.getInstance().user.userOwns(currentParticipantId))
                            {
                                switch(statusString)
                                {
                                    case "submitted":
                                        return 0;
                                    case "confirmed":
                                        return 1;
                                    case "disputed":
                                        return 2;
                                }
                            }
                        }
                    }
                }
            }
        }
        return -1;
    }

    private int calculateDelta(JSONArray scores)
    {
        Integer max = null;
        Integer min = null;
        for(int i =0; i < (scores.length()); i++)
        {
            JSONObject score = scores.optJSONObject(i);
            // A null entry counts as 0 wins. Example: wins 3, 1, 2 give max 3 and min 1, so delta
            // 2.
            int wins = score != null ? score.optInt("wins") : 0;
            if(i==0)
            {
                max = wins;
                min = wins;
            }
            else
            {
                int tempMax = wins;
                int tempMin = wins;
                if(tempMax > max)
                {
                    max = tempMax;
                }
                if(tempMin < min)
                {
                    min = tempMin;
                }
            }
        }
        return (max - min);
    }


    /********************************* INTERFACE ************************************************/

    public interface ScoreManagerInterface
    {
        /**
         * Called after every submission reply, success or failure, so the page can reload.
         */
        void refreshPage();
    }

}
