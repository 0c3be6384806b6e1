/*
 * Displays a game format as a card. onCreateView binds the headshot, the banner and four text
 * views, then fill copies fields from a format JSON object into them. Each group of keys is read
 * in its own try block, so a missing key leaves only its own part of the card unset. clear removes
 * only the two images.
 */
package com.norsalia.norsalia_android.Controllers.objects;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FormatCard extends Fragment {

    NetworkImageView headshot, gameBanner;
    TextView formatName, playfield, players, teamSize;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.object_format_card, container, false);
        headshot = (NetworkImageView) rootView.findViewById(R.id.headshot);
        headshot.setDefaultImageResId(R.drawable.default_headshot);
        gameBanner = (NetworkImageView) rootView.findViewById(R.id.gameBanner);
        gameBanner.setDefaultImageResId(R.drawable.default_game_banner);

        formatName = (TextView) rootView.findViewById(R.id.formatName);
        playfield = (TextView) rootView.findViewById(R.id.playfield);
        players = (TextView) rootView.findViewById(R.id.players);
        teamSize = (TextView) rootView.findViewById(R.id.teamSize);

        return rootView;
    }



    public void fill(JSONObject format) {

        // Headshot and banner share one block, so a missing headshot key also skips the banner,
        // and a missing game object skips both.
        try {
            JSONObject game = format.getJSONObject("game");
            String headshot_url = game.getString("headshot");
            Norsalia.getInstance().networker.setImageFromUrl(headshot, headshot_url);

            String banner_url = game.getString("banner");
            Norsalia.getInstance().networker.setImageFromUrl(gameBanner,banner_url);
        } catch (JSONException e) {

        }

        try {
            String name = format.getString("name");
            formatName.setText(name);
        } catch (JSONException e) { }

        try {
            String playfield_type = format.getString("playfield_type");
            playfield.setText("Playfield: " + playfield_type);
        } catch (JSONException e) { }

        String playerDisplay = "Players: ";
        // Equal bounds print one number and unequal ones print a range, so 2 and 4 give Players:
        // 2-4 while 2 and 2 give Players: 2. If either key is missing, only the prefix is shown.
        try {
            int player_min = format.getInt("player_min");
            int player_max = format.getInt("player_max");
            if(player_min == player_max){
                playerDisplay += player_min;
            }
            else{
                playerDisplay += player_min + "-" +player_max;
            }

        } catch (JSONException e) { }

        String thisTeamSize = "Team Size: ";
        players.setText(playerDisplay);

        // Follows the same rule as players, so a team size of 1 to 1 reads Team Size: 1, and a
        // missing key leaves only the prefix.
        try {
            int team_size_min = format.getInt("team_size_min");
            int team_size_max = format.getInt("team_size_max");
            if(team_size_min == team_size_max){
                thisTeamSize += team_size_min;
            }
            else
            {
                thisTeamSize +=team_size_min + "-" + team_size_max;

            }
        } catch (JSONException e) { }

        teamSize.setText(thisTeamSize);


    }

    /**
     * Texts are not reset here, so the next fill overwrites them only where its keys are present.
     */
    public void clear(){
        headshot.setImageBitmap(null);
        gameBanner.setImageBitmap(null);
    }
}
