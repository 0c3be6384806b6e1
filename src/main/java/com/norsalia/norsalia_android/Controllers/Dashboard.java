package com.norsalia.norsalia_android.Controllers;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norsalia.norsalia_android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Dashboard extends AppCompatActivity {

    FrameLayout backView;
    ViewPager dashboardPager;
    TabLayout tabs;
    JSONObject event;
    int matchId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);

        backView = findViewById(R.id.backView);
        backView.setOnClickListener(v -> finish());

        tabs = findViewById(R.id.tabs);
        dashboardPager = findViewById(R.id.dashboardPager);

        setupTabs();

        //Get the event as a JSONObject
        try {
            // A missing or malformed "event" extra leaves event null, and the pager adapter's
            // getItem would then fail when it calls event.toString().
            event = new JSONObject(getIntent().getStringExtra("event"));
            // 0 means no match was given, and the tabs are then not passed a "matchId".
            matchId = getIntent().getIntExtra("matchId", 0);
        } catch (JSONException e) { }

        DashboardPagerAdapter pagerAdapter = new DashboardPagerAdapter(getSupportFragmentManager());
        dashboardPager.setAdapter(pagerAdapter);

        //So that we can update the score tab as soon as the getFullMatch api callback responds
        dashboardPager.setOffscreenPageLimit(1);
    }

    private void setupTabs(){
        //We can't set up the tabs until it's drawn
        if(ViewCompat.isLaidOut(tabs)){
            //Attach tabs to our viewpager
            tabs.setupWithViewPager(dashboardPager);
        }else{
            //So we add a layout change listener and do it then
            tabs.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs on the first layout change only, because the listener removes itself at
                    // the end.
                    tabs.setupWithViewPager(dashboardPager);

                    //Set initial tab title
                    tabs.getTabAt(0).setText("Match Info");
                    tabs.getTabAt(1).setText("Score");

                    dashboardPager.setCurrentItem(0);

                    //Clean ourselves up
                    tabs.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /*
     * A class that manages the switching of our two fragments match info and score tab, in our pager
     */
    public class DashboardPagerAdapter extends FragmentStatePagerAdapter {

        DashboardMatchInfoTab matchInfo;
        DashboardScoreTab score;

        public DashboardPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Bundle argsBundle = new Bundle();

            // Both tabs get the same arguments. They are built on every call, but used only when a
            // fragment is first created.
            argsBundle.putString("event", event.toString());

            if(matchId != 0)
                argsBundle.putInt("matchId", matchId);

            switch (position){
                case 0:
                    // The first fragment made is cached, and getItem returns it when asked again.
                    // instantiateItem wires its callbacks.
                    if(matchInfo == null) {
                        matchInfo = (DashboardMatchInfoTab) DashboardMatchInfoTab.instantiate(getApplicationContext(), DashboardMatchInfoTab.class.getName(), argsBundle);
                    }
                    return matchInfo;
                case 1:
                // Any position other than 0 gives the score tab. getCount keeps positions to 0 and
                // 1.
                default:
                    if(score == null)
                        score = (DashboardScoreTab) DashboardScoreTab.instantiate(getApplicationContext(), DashboardScoreTab.class.getName(), argsBundle);
                    return score;
            }
        }

        /**
         * After a recreate the pager restores its tabs from state without calling getItem, so the
         * tab it gives back, restored or just made, is the one kept and wired.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if(position == 0) {
                matchInfo = (DashboardMatchInfoTab) fragment;

                //Make sure we have a score tab, match, and matchInfo before updating score.
                matchInfo.setGotFullMatchCallback(() -> {
                    // Either page may be created first, so the score update is skipped
                    // until both the score tab and the match exist.
                    if(score != null && matchInfo.match != null) {
                        score.setMatch(matchInfo.match);
                        score.fillUI();
                    }
                });

                matchInfo.setNoMatchCallback(() ->
                        new AlertDialog.Builder(tabs.getContext())
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setMessage("No matches to show")
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> finish())
                                .setOnCancelListener(dialog -> finish())
                                .show());
            } else {
                score = (DashboardScoreTab) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the two titles set in setupTabs and the two cases in getItem.
            return 2;
        }
    }
}
