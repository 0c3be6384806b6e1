/*
 * Four-page onboarding pager with dot-style tabs that follow the pages. finishTutorial stores the
 * hasSeenTutorial flag in the "Norsalia" preferences file, starts Login and finishes, so the
 * tutorial leaves the back stack. Each page is a TutorialPage built with a tabNum and a title.
 * Only the last page also gets isFinalTab.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.norsalia.norsalia_android.R;

public class Tutorial extends AppCompatActivity {


    ViewPager viewPager;
    TabLayout tabLayout;
    TutorialPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager());
        viewPager = findViewById(R.id.viewPager);
        tabLayout = findViewById(R.id.tabLayout);
        // The second argument keeps the tabs in step with the adapter, so linking before
        // setAdapter still produces four tabs once the adapter is set.
        tabLayout.setupWithViewPager(viewPager, true);
        viewPager.setAdapter(pagerAdapter);
    }

    /**
     * The View parameter fits a layout onClick attribute. commit writes the flag synchronously, so
     * it is stored before Login starts.
     */
    public void finishTutorial(View view) {

        SharedPreferences sharedPref = getSharedPreferences("Norsalia", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("hasSeenTutorial", true);
        editor.commit();

        Intent login = new Intent(getApplicationContext(), Login.class);
        startActivity(login);
        // Finishing keeps back from Login from returning to the tutorial.
        finish();
    }

    public class TutorialPagerAdapter extends FragmentStatePagerAdapter {
        public TutorialPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {

            TutorialPage tutorialPage = null;
            Bundle argsBundle = new Bundle();

            // Every position assigns tutorialPage; default covers position 3 and anything above
            // it, so null is never returned.
            switch(position) {
                case 0:
                    argsBundle.putInt("tabNum", 0);
                    argsBundle.putString("title", "Browse Tournaments Near You");
                    // Fragment.instantiate creates the class by reflection through its no-argument
                    // constructor and attaches argsBundle as its arguments.
                    tutorialPage = (TutorialPage) TutorialPage.instantiate(getApplicationContext(), TutorialPage.class.getName(), argsBundle);
                    break;
                case 1:
                    argsBundle.putInt("tabNum", 1);
                    argsBundle.putString("title", "Register From Your Phone");
                    tutorialPage = (TutorialPage) TutorialPage.instantiate(getApplicationContext(), TutorialPage.class.getName(), argsBundle);
                    break;
                case 2:
                    argsBundle.putInt("tabNum", 2);
                    argsBundle.putString("title", "Personalized Event Guide");
                    tutorialPage = (TutorialPage) TutorialPage.instantiate(getApplicationContext(), TutorialPage.class.getName(), argsBundle);
                    break;
                default:
                    argsBundle.putInt("tabNum", 3);
                    argsBundle.putString("title", "Score Your Matches!");
                    // Only the last page sets isFinalTab; on the other pages the key is absent.
                    argsBundle.putBoolean("isFinalTab", true);
                    tutorialPage = (TutorialPage) TutorialPage.instantiate(getApplicationContext(), TutorialPage.class.getName(), argsBundle);
            }
            return tutorialPage;
        }

        @Override
        public int getCount() {
            // Four pages, matching cases 0 to 2 plus the default used for position 3.
            return 4;
        }
    }
}
