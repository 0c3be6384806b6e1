/*
 * Shows the formats of one game in a TabBundle list and returns the format the user picks. The
 * game arrives as a JSON string in the "game" extra. onCreate parses that extra; setupTabBundle
 * then builds the bundle's arguments from the game's id, attaches onFormatSelected and adds the
 * list's view to the container. Picking a format returns both the game and the format as JSON
 * strings and closes the screen.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;

import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectFormat extends AppCompatActivity {

    FrameLayout         backView;
    FrameLayout         tabBundleContainer;

    JSONObject          game;
    TabBundle           tabBundle;

    /**
     * Receives the selected format as data; the other two callback arguments are unused here.
     */
    Networker.Callback onFormatSelected = ((data, maxPage, errorMessage) -> {
        Intent params = new Intent();
        params.putExtra("game", game.toString());
        params.putExtra("format", data.toString());
        setResult(RESULT_OK, params);
        finish();
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_format);

        //-----------------
        // INITIALIZE DATA
        //-----------------

        backView =                  (FrameLayout)   findViewById(R.id.backView);
        backView.setOnClickListener(v               -> finish());

        tabBundleContainer =        (FrameLayout)   findViewById(R.id.tabBundleContainer);

        String gameString =         getIntent()
                                    .getStringExtra("game");

        // A missing or malformed extra leaves game null, so setupTabBundle asks for game_id=0.
        if (gameString != null) {
            try {
                game = new JSONObject(gameString);
            } catch (JSONException e) {

            }
        }

        setupTabBundle();
    }

    public void setupTabBundle(){
        int gameId = 0;

        if (game != null) {
            // optInt gives 0 when the game has no "id".
            gameId = game.optInt("id");
        }

        // Clears the container first, so a repeat call doesn't stack a second list.
        tabBundleContainer.removeAllViews();
        tabBundle = new TabBundle();

        Bundle argsBundle = new Bundle();
        argsBundle.putString("path", "game_formats?game_id="+gameId);
        argsBundle.putString("type", "formats");
        argsBundle.putString("loadingText", "Fetching Formats");
        argsBundle.putString("noObjectsText", "No Formats Found");
        tabBundle.setArguments(argsBundle);
        tabBundle.setOnClickFunction(onFormatSelected);

        // The fragment's view is made by calling onCreateView directly with a null container and
        // is added by hand, not through a fragment transaction.
        View tabBundleView = tabBundle.onCreateView(getLayoutInflater(), null, null);
        tabBundleContainer.addView(tabBundleView);

    }
}
