/*
 * Lists games by category, lets the user search them, and after a game is picked opens
 * SelectFormat to choose a format. The initial load and every category change go through
 * setTabBundleMode, which replaces the TabBundle with one for the matching "games" path. Tapping a
 * game stores it and starts SelectFormat for a result. When that result is OK, the same Intent,
 * holding game and format, is passed back to this activity's caller. selectedCategory lets each
 * category icon toggle back to ALL.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.NorsaliaFontTextView;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.R;

public class SelectGame extends AppCompatActivity {

    /**
     * ALL applies no game_type filter; each other value maps to one game_type in setTabBundleMode.
     */
    public enum Category {
        ALL,
        GAMES,
        ESPORTS,
        SPORTS,
        CONTESTS
    }

    FrameLayout         backView;
    SearchView          searchBar;
    FrameLayout         tabBundleContainer;
    NorsaliaFontTextView   gameIcon;
    NorsaliaFontTextView   esportsIcon;
    NorsaliaFontTextView   sportsIcon;
    NorsaliaFontTextView   contestIcon;

    Category            selectedCategory    = Category.ALL;
    /**
     * The last picked game as a JSON string, also sent to SelectFormat.
     */
    String              game;

    TabBundle           tabBundle;

    /**
     * Request code matched in onActivityResult to recognize a SelectFormat result.
     */
    int SELECT_FORMAT = 4;

    /**
     * Only data, the picked game stub, is used.
     */
    Networker.Callback onGameSelected = (data, maxPage, errorMessage) -> {
        game = data.toString();
        Intent formatIntent = new Intent(SelectGame.this, SelectFormat.class);
        formatIntent.putExtra("game", game);
        startActivityForResult(formatIntent, SELECT_FORMAT);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_game);

        //-----------------
        // INITIALIZE DATA
        //-----------------

        backView =                (FrameLayout)             findViewById(R.id.backView);
        backView.setOnClickListener(v             -> finish());

        searchBar =               (SearchView)              findViewById(R.id.searchBar);

        gameIcon =                (NorsaliaFontTextView)       findViewById(R.id.gameIcon);
        gameIcon.setOnClickListener(v             -> gameIconClicked());

        esportsIcon =             (NorsaliaFontTextView)       findViewById(R.id.esportsIcon);
        esportsIcon.setOnClickListener(v          -> esportsIconClicked());

        sportsIcon =              (NorsaliaFontTextView)       findViewById(R.id.sportsIcon);
        sportsIcon.setOnClickListener(v           -> sportsIconClicked());

        contestIcon =             (NorsaliaFontTextView)       findViewById(R.id.contestIcon);
        contestIcon.setOnClickListener(v          -> contestIconClicked());

        tabBundleContainer =      (FrameLayout)             findViewById(R.id.tabBundleContainer);

        // -------------------------
        // INITIALIZE TAB BUNDLE UI
        // -------------------------
        setupSearchBar();
        // Calls setTabBundleMode directly, not categorySelected, so no icon is recolored on start.
        setTabBundleMode(Category.ALL);
    }

    public void setupSearchBar(){
        // Searching happens only on submit, which first hides the keyboard; text changes are
        // consumed and ignored.
        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchBar.getWindowToken(), 0);
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return true;
            }

        });
    }

    public void setTabBundleMode(Category mode) {
        // Each mode change drops the old list and builds a fresh TabBundle, so any earlier search
        // results are discarded.
        tabBundleContainer.removeAllViews();

        tabBundle = new TabBundle();
        tabBundle.setOnClickFunction(onGameSelected);

        Bundle argsBundle = new Bundle();
        argsBundle.putString("type", "gameStubs");
        switch (mode) {
            case ALL:
                // The trailing "?" lets search append "&q=" and still form a valid query, e.g.
                // "games?&q=chess".
                argsBundle.putString("path", "games?");
                argsBundle.putString("loadingText", "Fetching Games");
                break;
            case GAMES:
                argsBundle.putString("path", "games?game_type=tabletop");
                argsBundle.putString("loadingText", "Fetching Board Games");
                break;
            case ESPORTS:
                argsBundle.putString("path", "games?game_type=esport");
                argsBundle.putString("loadingText", "Fetching E-Sports");
                break;
            case SPORTS:
                argsBundle.putString("path", "games?game_type=sport");
                argsBundle.putString("loadingText", "Fetching Sports");
                break;
            case CONTESTS:
                argsBundle.putString("path", "games?game_type=contest");
                argsBundle.putString("loadingText", "Fetching Contests");
                break;
        }
        argsBundle.putString("noObjectsText", "No Games Found");
        tabBundle.setArguments(argsBundle);

        View tabBundleView = tabBundle.onCreateView(getLayoutInflater(), null, null);
        tabBundleContainer.addView(tabBundleView);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards SelectFormat's Intent unchanged, so the caller gets the "game" and "format"
        // extras. A cancelled format pick leaves this screen open.
        if (requestCode == SELECT_FORMAT && resultCode == RESULT_OK){
            setResult(RESULT_OK, data);
            finish();
        }
    }

    public void search(String query){
        // The query is appended encoded to the current category path, so results are filtered
        // within the selected category.
        String path = tabBundle.path + "&q=" + Uri.encode(query);
        // For example, ESPORTS with the query "board game" gives
        // "games?game_type=esport&q=board%20game".
        tabBundle.search(path);
    }




    /**
     * Each icon handler toggles: tapping the active category returns to ALL, and any other tap
     * switches to that category.
     */
    public void gameIconClicked(){
        if (selectedCategory == Category.GAMES) {
            categorySelected(Category.ALL);
        } else categorySelected(Category.GAMES);

    }

    public void esportsIconClicked(){
        if (selectedCategory == Category.ESPORTS) {
            categorySelected(Category.ALL);
        } else categorySelected(Category.ESPORTS);

    }

    public void sportsIconClicked(){
        if (selectedCategory == Category.SPORTS) {
            categorySelected(Category.ALL);
        } else categorySelected(Category.SPORTS);
    }

    public void contestIconClicked(){
        if (selectedCategory == Category.CONTESTS) {
            categorySelected(Category.ALL);
        } else categorySelected(Category.CONTESTS);
    }



    /**
     * Every icon is reset to the unselected color first, then only the new category's icon turns
     * white. ALL leaves every icon unselected.
     */
    public void categorySelected(Category category) {
        clearCurrentSelection();
        selectedCategory = category;
        setTabBundleMode(category);
        switch (category) {
            case ALL:

                break;
            case GAMES:
                gameIcon.setTextColor(Color.WHITE);
                break;
            case ESPORTS:
                esportsIcon.setTextColor(Color.WHITE);
                break;
            case SPORTS:
                sportsIcon.setTextColor(Color.WHITE);
                break;
            case CONTESTS:
                contestIcon.setTextColor(Color.WHITE);
                break;
        }
    }




    public void clearCurrentSelection(){
        gameIcon.setTextColor(getResources().getColor(R.color.unselectedGameIcon));
        esportsIcon.setTextColor(getResources().getColor(R.color.unselectedGameIcon));
        sportsIcon.setTextColor(getResources().getColor(R.color.unselectedGameIcon));
        contestIcon.setTextColor(getResources().getColor(R.color.unselectedGameIcon));
    }

}
