/*
 * Shows one event, passed as JSON in the "event" extra, as three swipeable pages under a tab bar:
 * info or management, standings and matches. onCreate parses the event and asks the shared user
 * whether it owns the host id; each page fragment then receives the event JSON and that userOwned
 * flag as arguments. The tabs are bound to the pager once the TabLayout has been laid out, and the
 * info page gets a callback that closes this screen. share copies a URL built from the event's
 * slug to the clipboard.
 */
package com.norsalia.norsalia_android.Controllers;

import android.content.ClipData;
import android.content.ClipboardManager;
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
import android.widget.Toast;

import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPage extends AppCompatActivity {
    TabLayout eventTabs;
    ViewPager eventViewPager;
    JSONObject event;
    boolean userOwned;
    FrameLayout backView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_page);
        backView = findViewById(R.id.backView);
        backView.setOnClickListener(v -> finish());
        eventTabs = findViewById(R.id.eventTabs);
        eventViewPager = (ViewPager) findViewById(R.id.eventViewPager);

        String eventString = getIntent().getStringExtra("event");
        if (eventString != null) {
            try {
                event = new JSONObject(eventString);
                JSONObject persona = event.optJSONObject("host");
                // Stays 0 when the event has no host object, and that id is passed to userOwns.
                int hostId = 0;

                if (persona != null) {
                    hostId = persona.optInt("id");
                }

                userOwned = Norsalia.getInstance().user.userOwns(hostId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        setupTabs();

        EventPagerAdapter eventPagerAdapter = new EventPagerAdapter(getSupportFragmentManager());
        eventViewPager.setAdapter(eventPagerAdapter);
        // A limit of 2 keeps all three pages alive, so swiping does not rebuild them.
        eventViewPager.setOffscreenPageLimit(2);
    }

    private void setupTabs() {
        // Binding waits for the first layout pass when the TabLayout has not been laid out yet.
        if (ViewCompat.isLaidOut(eventTabs)) {
            eventTabs.setupWithViewPager(eventViewPager);
        }
        else {
            eventTabs.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    eventTabs.setupWithViewPager(eventViewPager);
                    // Owners see the first tab as "Manage", others as "Event Info".
                    if (userOwned) {
                        eventTabs.getTabAt(0).setText("Manage");
                    }
                    else {
                        eventTabs.getTabAt(0).setText("Event Info");
                    }
                    eventTabs.getTabAt(1).setText("Standings");
                    eventTabs.getTabAt(2).setText("Matches");
                    eventViewPager.setCurrentItem(0);
                    // The listener removes itself so the titles and the jump to page 0 happen only
                    // once.
                    eventTabs.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    public void share(View view) {
        String slug = event.optString("slug");
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Norsalia Event","eventsite.example/"+slug);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Copied Event URL", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.event = null;
        this.backView = null;
        this.eventTabs = null;
        this.eventViewPager = null;
        Runtime.getRuntime().gc();
    }

    /**
     * Handed to the info page through setClosePage so that fragment can finish this activity.
     */
    Runnable closePage = () -> {
        finish();
    };

    /**
     * Keeps each of the three page fragments in a field, so getItem reuses one instead of building
     * it again.
     */
    public class EventPagerAdapter extends FragmentStatePagerAdapter {
        EventPageInfo info;
        EventPageStandings standings;
        EventPageMatches matches;

        public EventPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            // A fresh bundle is built on each call; it needs event to be set, since it is
            // serialized into it.
            Bundle argsBundle = new Bundle();
            argsBundle.putString("event", event.toString());
            argsBundle.putBoolean("userOwned", userOwned);

            switch (position) {
                case 0:
                    if (info == null) {
                        info = (EventPageInfo) EventPageInfo.instantiate(getApplicationContext(), EventPageInfo.class.getName(), argsBundle);
                    }
                    fragment = info;
                    break;
                case 1:
                    if (standings == null) {
                        standings = (EventPageStandings) EventPageStandings.instantiate(getApplicationContext(), EventPageStandings.class.getName(), argsBundle);
                    }
                    fragment = standings;
                    break;
                // Any position other than 0 and 1 maps to matches; with getCount at 3 that is
                // position 2.
                default:
                    if (matches == null) {
                        matches = (EventPageMatches) EventPageMatches.instantiate(getApplicationContext(), EventPageMatches.class.getName(), argsBundle);
                    }
                    fragment = matches;
                    break;

            }

            return fragment;
        }

        /**
         * After a recreate the pager restores its pages from state without calling getItem, so the
         * page it gives back, restored or just made, is the one kept, and the info page is handed
         * closePage here.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            switch (position) {
                case 0:
                    info = (EventPageInfo) fragment;
                    // Set on every instantiation, so a fragment restored from state also gets the
                    // callback.
                    info.setClosePage(closePage);
                    break;
                case 1:
                    standings = (EventPageStandings) fragment;
                    break;
                default:
                    matches = (EventPageMatches) fragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Three pages, matching the three tabs titled in setupTabs.
            return 3;
        }
    }
}
