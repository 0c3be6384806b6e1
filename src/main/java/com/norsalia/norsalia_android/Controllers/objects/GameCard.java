/*
 * Displays a game as a card with its name, banner and headshot. onCreateView binds the views with
 * default images, fill loads them from a game JSON object, and clear empties them for reuse.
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

import org.json.JSONObject;

public class GameCard extends Fragment {

    NetworkImageView gameBanner, gameHeadshot;
    TextView gameName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.object_game_card, container, false);
        gameName = (TextView) rootView.findViewById(R.id.gameName);
        gameBanner = (NetworkImageView) rootView.findViewById(R.id.gameBanner);
        gameBanner.setDefaultImageResId(R.drawable.default_game_banner);
        gameHeadshot = (NetworkImageView) rootView.findViewById(R.id.headshot);
        gameHeadshot.setDefaultImageResId(R.drawable.default_headshot);

        return rootView;
    }

    /**
     * Must follow onCreateView. Missing keys become empty strings through optString, so the name
     * is blanked and an empty URL is handed to the networker.
     */
    public void fill(JSONObject game) {
        gameName.setText(game.optString("name"));

        String bannerUrl = game.optString("banner_url_cropped");
        Norsalia.getInstance().networker.setImageFromUrl(gameBanner, bannerUrl);

        String headshot_url = game.optString("headshot_url_cropped");
        Norsalia.getInstance().networker.setImageFromUrl(gameHeadshot, headshot_url);
    }

    /**
     * Empties both images and the name, so a reused card shows nothing from its earlier game until
     * it is filled again.
     */
    public void clear(){
        gameHeadshot.setImageBitmap(null);
        gameBanner.setImageBitmap(null);
        gameName.setText("");
    }

}
