/*
 * Shows the user's events in a two-tab pager, "Registered" and "Owned", with a search box whose
 * text filters both tabs as it changes. The pager adapter keeps a reference to each tab fragment,
 * set when the fragment is created or restored, and search() forwards the query to whichever tabs
 * exist. The tab strip is tied to the pager either at once or after the first layout, in which
 * case the tab titles are also set then. Submitting a query only hides the keyboard, since
 * filtering already happened on each change.
 */
package com.norsalia.norsalia_android.Controllers;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.norsalia.norsalia_android.R;

public class MyEvents extends AppCompatActivity {

    FrameLayout backView;
    TabLayout tabLayout;
    SearchView searchBar;
    ViewPager myEventsViewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_events);

        tabLayout = (TabLayout) findViewById(R.id.myEventsTabs);
        searchBar = (SearchView) findViewById(R.id.searchBar);
        myEventsViewPager = (ViewPager) findViewById(R.id.myEventsViewPager);
        backView = (FrameLayout) findViewById(R.id.backView);

        // Tapping the back area closes the screen.
        backView.setOnClickListener(v -> this.finish());

        // Called before the adapter is set; in the deferred branch the adapter is in place by the
        // time layout happens, so tabs 0 and 1 exist when their titles are set.
        setupTabs();

        myEventsViewPager.setAdapter(new MyEventsPagerAdapter(getSupportFragmentManager()));
        // With only two pages, a limit of 1 keeps both tab fragments alive, so each can receive
        // the search query whichever tab is showing.
        myEventsViewPager.setOffscreenPageLimit(1);

        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) tabLayout.getContext().getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(tabLayout.getWindowToken(), 0);
                return true;
            }
            @Override
            public boolean onQueryTextChange(String query) {
                search(query);
                return true;
            }
        });

    }

    public void search(String query){
        // The cast holds because onCreate installs a MyEventsPagerAdapter and nothing else
        // replaces it.
        MyEventsPagerAdapter adapter = (MyEventsPagerAdapter)myEventsViewPager.getAdapter();

        // The tabs the pager shows, as instantiateItem keeps them. A search started by the text
        // a recreate restores comes before the pager has them, when they have nothing to filter.
        TabMyEventsRegistered registeredTab = adapter.registered;
        if (registeredTab != null) registeredTab.search(query);

        TabMyEventsOwned ownedTab = adapter.owned;
        if (ownedTab != null) ownedTab.search(query);
    }

    private void setupTabs() {
        // If the tab strip already has a layout it is linked at once; otherwise linking waits for
        // the first layout pass.
        if (ViewCompat.isLaidOut(tabLayout)) {
            tabLayout.setupWithViewPager(myEventsViewPager);
        } else {
            tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    tabLayout.setupWithViewPager(myEventsViewPager);
                    tabLayout.getTabAt(0).setText("Registered");
                    tabLayout.getTabAt(1).setText("Owned");
                    // The listener removes itself, so linking and titling happen once and not on
                    // every later layout change.
                    tabLayout.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Maps position 0 to the registered-events tab and every other position to the owned-events
     * tab, and holds the live fragment of each for search().
     */
    public class MyEventsPagerAdapter extends FragmentStatePagerAdapter {
        TabMyEventsRegistered registered;
        TabMyEventsOwned owned;

        public MyEventsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch(position) {
                case 0:
                    // The fragment is created lazily and reused, so repeated calls for a position
                    // return the same instance.
                    if (this.registered == null) {
                        this.registered = new TabMyEventsRegistered();
                    }
                    fragment = this.registered;
                    break;
                case 1:
                default:
                    if (this.owned == null) {
                        this.owned = new TabMyEventsOwned();
                    }
                    fragment = this.owned;
            }
            return fragment;
        }

        /**
         * After a recreate the pager restores its tabs from state without calling getItem, so the
         * tab it gives back, restored or just made, is the one kept for search.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (position == 0) {
                this.registered = (TabMyEventsRegistered) fragment;
            } else {
                this.owned = (TabMyEventsOwned) fragment;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at two pages; positions outside 0 and 1 are never requested, and getItem would
            // give them the owned tab.
            return 2; //Displaying number of Fragment in TabLayout
        }
    }
}
