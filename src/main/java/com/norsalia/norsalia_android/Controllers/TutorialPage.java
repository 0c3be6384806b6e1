/*
 * Shows one page of a tutorial. On view creation it inflates the page layout, binds its title,
 * image and button, and fills them from the fragment's argument bundle. The tabNum, title and
 * isFinalTab arguments choose the picture, the heading and whether the challenge button appears,
 * so they must be set before the view is created.
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norsalia.norsalia_android.R;

public class TutorialPage extends Fragment {

    private TextView titleText;
    private ImageView tutorialImageView;
    private Button challengeEveryoneButton;

    /**
     * Stays -1 when the fragment has no arguments at all, which falls to the default case and
     * shows the fourth image.
     */
    private int tabNum = -1;
    private String titleString;
    private boolean isFinalTab = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(
                R.layout.tutorial_page, viewGroup, false);
        titleText = rootView.findViewById(R.id.titleText);
        tutorialImageView = rootView.findViewById(R.id.tutorialImage);
        challengeEveryoneButton = rootView.findViewById(R.id.challengeEveryoneButton);
        setupPage();


        return rootView;
    }

    /**
     * Runs from onCreateView once the views are bound, so every view field is already set here.
     * Without a bundle, the title is given null and the button keeps its layout visibility.
     */
    private void setupPage()
    {
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            tabNum = bundle.getInt("tabNum");
            titleString = bundle.getString("title");
            isFinalTab = bundle.getBoolean("isFinalTab", false);
        }
        titleText.setText(titleString);
        // The button is only ever made visible here and never hidden, so a page that is not final
        // relies on the layout's own visibility.
        if (isFinalTab)
            challengeEveryoneButton.setVisibility(View.VISIBLE);

        // A bundle without tabNum yields 0 from getInt and shows the first image, while no bundle
        // at all leaves -1 and shows the fourth.
        switch (tabNum) {
            case 0:
                tutorialImageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_image1));
                break;
            case 1:
                tutorialImageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_image2));
                break;
            case 2:
                tutorialImageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_image3));
                break;
            default:
                tutorialImageView.setImageDrawable(getResources().getDrawable(R.drawable.tutorial_image4));
                break;
        }
    }
}
