/*
 * Hosts the browse screen: a search bar, notification and dashboard shortcuts, and a three-page
 * pager with Venues, Games and Events tabs. onCreateView inflates the layout, wires the icons, and
 * sets up the tabs and the pager adapter. A submitted query goes through search to all three pages
 * at once. BrowsePagerAdapter keeps one fragment per page in fields and refreshes them whenever
 * the pager instantiates a page, so search reaches the fragments on screen. The red-dot setters
 * post their view changes to the UI thread, so callers on other threads can use them.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.RedDot;
import com.norsalia.norsalia_android.R;

public class TabBrowse extends Fragment {

    TabLayout tabLayout;
    ViewPager browseViewPager;
    SearchView searchBar;
    TextView notificationsIcon;
    TextView dashboardIcon;
    RedDot redDotDashboard;
    RedDot redDotNotification;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.tab_browse, viewGroup, false);

        tabLayout = view.findViewById(R.id.browseTabs);
        browseViewPager = view.findViewById(R.id.browseViewPager);
        searchBar = view.findViewById(R.id.searchBar);
        notificationsIcon = view.findViewById(R.id.notificationsIcon);
        notificationsIcon.setOnClickListener(v -> {
            Intent notificationsIntent = new Intent(getContext(), NotificationsPage.class);
            startActivity(notificationsIntent);
        });

        dashboardIcon = view.findViewById(R.id.dashboardIcon);
        // The dashboard is opened through the app-wide tabRoot rather than started from this
        // fragment.
        dashboardIcon.setOnClickListener(v -> Norsalia.getInstance().tabRoot.openDashboard(getContext()));

        redDotDashboard = view.findViewById(R.id.redDotDashboard);
        redDotNotification = view.findViewById(R.id.redDotNotification);

        // setupTabs runs before the adapter is attached. A view fresh from inflate has not been
        // laid out yet, so it normally waits for the layout listener, which fires after the
        // adapter below is set.
        setupTabs();
        BrowsePagerAdapter browsePagerAdapter = new BrowsePagerAdapter(getChildFragmentManager());
        browseViewPager.setAdapter(browsePagerAdapter);
        // A limit of 2 on each side of any page covers all three pages, so no page is torn down
        // while swiping and each keeps its loaded results.
        browseViewPager.setOffscreenPageLimit(2);

        searchBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Close keyboard
                InputMethodManager inputMethodManager = (InputMethodManager) tabLayout.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(tabLayout.getWindowToken(), 0);
                // Search runs only on submit, after the keyboard is hidden with the tab layout's
                // window token.
                search(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing alone does not search; returning true marks the change as handled.
                return true;
            }
        });

        return view;
    }

    /**
     * Links the tabs to the pager once the TabLayout has a layout. In the listener branch it also
     * names the three tabs and opens on Games, page 1. It then removes itself, so this runs only
     * on the first layout.
     */
    private void setupTabs() {
        if (ViewCompat.isLaidOut(tabLayout)) {
            tabLayout.setupWithViewPager(browseViewPager);
        } else {
            tabLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    tabLayout.setupWithViewPager(browseViewPager);
                    tabLayout.getTabAt(0).setText("Venues");
                    tabLayout.getTabAt(1).setText("Games");
                    tabLayout.getTabAt(2).setText("Events");
                    browseViewPager.setCurrentItem(1);
                    tabLayout.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    /**
     * Keeps the three page fragments in fields so getItem hands back the same instances, which
     * search relies on.
     */
    public class BrowsePagerAdapter extends FragmentStatePagerAdapter {

        TabBrowseVenues venues;
        TabBrowseGames games;
        TabBrowseEvents events;

        public BrowsePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment frag;
            switch (position) {
                case 0:
                    // Position 0 is Venues, 1 is Games, and any other position is Events; getCount
                    // keeps positions to 0 through 2.
                    if (venues == null) venues = new TabBrowseVenues();
                    frag = venues;
                    break;
                case 1:
                    if (games == null) games = new TabBrowseGames();
                    frag = games;
                    break;
                default:
                    if (events == null) events = new TabBrowseEvents();
                    frag = events;
                    break;
            }
            return frag;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreate the pager gets its pages back from saved state without getItem, so
            // the pages it shows are cached here too.
            Fragment frag = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    venues = (TabBrowseVenues) frag;
                    break;
                case 1:
                    games = (TabBrowseGames) frag;
                    break;
                default:
                    events = (TabBrowseEvents) frag;
                    break;
            }
            return frag;
        }

        @Override
        public int getCount() {
            // Must agree with the cases in getItem and instantiateItem and with the three tab
            // names set in setupTabs.
            return 3;
        }
    }

    /**
     * Posts to the UI thread so callers off the main thread can toggle the dot. The fragment must
     * still be attached, because getActivity is used. INVISIBLE hides the dot but keeps its space
     * in the layout.
     */
    public void setNotificationRedDotActive(boolean active) {
        getActivity().runOnUiThread(() -> {
            if (active) {
                redDotNotification.setVisibility(View.VISIBLE);
            } else {
                redDotNotification.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Active makes the dashboard icon white and shows its red dot; inactive makes it grey and
     * hides the dot. Like the notification dot, the change is posted to the UI thread.
     */
    public void setDashboardActive(boolean active) {
        getActivity().runOnUiThread(() -> {
            if (active) {
                dashboardIcon.setTextColor(Color.WHITE);
                redDotDashboard.setVisibility(View.VISIBLE);
            } else {
                dashboardIcon.setTextColor(Color.GRAY);
                redDotDashboard.setVisibility(View.INVISIBLE);
            }
        });
    }

    // Passes the search query on to each browse tab
    public void search(String query) {
        // This is the adapter set in onCreateView. Its getItem returns the cached fragments, so
        // each call below reaches the page the pager already holds once that page has been
        // instantiated.
        BrowsePagerAdapter adapter = (BrowsePagerAdapter) browseViewPager.getAdapter();
        // Send call to tabBrowseVenues with query
        TabBrowseVenues venuesTab = (TabBrowseVenues) adapter.getItem(0);
        venuesTab.search(query);

        // Send call to tabBrowseGames with query
        TabBrowseGames gamesTab = (TabBrowseGames) adapter.getItem(1);
        gamesTab.search(query);

        // Send call to tabBrowseEvents with query
        TabBrowseEvents eventsTab = (TabBrowseEvents) adapter.getItem(2);
        eventsTab.search(query);

    }
}
