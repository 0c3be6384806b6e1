/*
 * Displays a match as a card built from two sources. fillWithEvent sets the event name, game
 * images, game name and format from an event object, and fillWithMatch sets the match name,
 * playfield and clock from a match object. Both must run after onCreateView, which binds every
 * view and sets the default images. The clock is a Chronometer whose base is moved back by the
 * match's elapsed seconds, next to an icon for the match status.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.FontAwesomeTextView;
import com.norsalia.norsalia_android.R;

import org.json.JSONObject;

public class MatchCard extends Fragment {

    // Match info
    TextView matchInfoText;
    FontAwesomeTextView faTextView;
    Chronometer timer;
    // Game info
    NetworkImageView gameBanner, gameHeadshot;
    TextView gameText;

    // Format info
    TextView formatText;

    // Event Name
    TextView eventNameText;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.object_match_card, container, false);

        matchInfoText = (TextView) rootView.findViewById(R.id.matchInfoText);
        faTextView = (FontAwesomeTextView) rootView.findViewById(R.id.faTextView);
        gameText = (TextView) rootView.findViewById(R.id.gameText);
        formatText = (TextView) rootView.findViewById(R.id.formatText);
        eventNameText = (TextView) rootView.findViewById(R.id.eventNameText);
        timer = (Chronometer) rootView.findViewById(R.id.timer);

        gameBanner = (NetworkImageView) rootView.findViewById(R.id.gameBanner);
        gameBanner.setDefaultImageResId(R.drawable.default_game_banner);
        gameHeadshot = (NetworkImageView) rootView.findViewById(R.id.gameHeadshot);
        gameHeadshot.setDefaultImageResId(R.drawable.default_headshot);


        return rootView;
    }



    public void fillWithEvent(JSONObject event) {

        String eventName = event.optString("name");
        eventNameText.setText(eventName);

        // Without a game object, the game images and name keep their previous or default values.
        // The headshot here comes from the uncropped headshot_url key.
        JSONObject game = event.optJSONObject("game");
        if (game != null) {
            String bannerUrl = game.optString("banner_url_cropped");
            Norsalia.getInstance().networker.setImageFromUrl(gameBanner, bannerUrl);

            String headshotUrl = game.optString("headshot_url");
            Norsalia.getInstance().networker.setImageFromUrl(gameHeadshot, headshotUrl);

            String gameName = game.optString("name");
            gameText.setText(gameName);
        }

        JSONObject gameFormat = event.optJSONObject("game_format");
        if (gameFormat != null) {
            String format = gameFormat.optString("name");
            // A missing format name leaves just Format: followed by a space.
            formatText.setText(String.format("Format: %s", format));
        }


    }


    public void fillWithMatch(JSONObject match) {

        //Set name
        String matchName = match.optString("name", "Match");

        JSONObject playfieldObject = match.optJSONObject("playfield");
            if(playfieldObject != null) {
                String playfield = playfieldObject.optString("name", "Playfield");
                matchInfoText.setText(matchName + " | " + playfield);
            } else{
                matchInfoText.setText(matchName);
            }

        //Set Match Timer
        // A refill stops the clock of an earlier fill; only a started match runs it again.
        timer.stop();
        // Upper-casing lets the status match the cases whatever its letter case. A missing status
        // becomes empty and falls to the default case.
        String status = match.optString("status").toUpperCase();

        JSONObject clock = match.optJSONObject("clock");

        if(clock != null) {
            // The value is read as seconds, and the base is set clock_start times 1000
            // milliseconds before now, so 90 makes the chronometer show 01:30. A missing key gives
            // 0.
            int clock_start = clock.optInt("total_clock_time");


            // Without a clock object none of this runs, and the icon and timer keep whatever an
            // earlier fill left, apart from the stop above.
            faTextView.setVisibility(View.VISIBLE);
            switch (status) {
                case "STARTED":
                    faTextView.setText(R.string.fa_clock_o);
                    timer.setBase(SystemClock.elapsedRealtime() - (clock_start * 1000));
                    timer.start();
                    break;
                // Paused and stopped matches get the same base but no start, so the elapsed time
                // is shown but does not advance.
                case "PAUSED":
                    faTextView.setText(R.string.fa_pause);
                    timer.setBase(SystemClock.elapsedRealtime() - (clock_start * 1000));
                    break;
                case "STOPPED":
                    faTextView.setText(R.string.fa_stop);
                    timer.setBase(SystemClock.elapsedRealtime() - (clock_start * 1000));
                    break;
                // Any other status hides the icon and puts the status word itself in the timer's
                // text.
                default:
                    faTextView.setVisibility(View.INVISIBLE);
                    timer.setText(status);
            }
        }

    }

}
