/*
 * Main logged-in activity: a four-tab pager, location callbacks, a live-event check and logout.
 * onCreate sets up the pager and tabs, registers this activity in the singleton so tabs can call
 * openDashboard, and makes itself the location manager's callback target. It then queries live
 * events for the current persona. The response fills liveEvents and numLiveEvents and sends the
 * dashboard state to the first three tabs through the pager adapter. openDashboard later uses the
 * count to show a message, open the dashboard for one event, or open an event picker. Pressing
 * back asks before logging out.
 */
package com.norsalia.norsalia_android.Controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.MyLocationManager;
import com.norsalia.norsalia_android.Models.SupportModels.Networker;
import com.norsalia.norsalia_android.Models.SupportModels.NonSwipeableViewPager;
import com.norsalia.norsalia_android.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TabRoot extends AppCompatActivity implements MyLocationManager.MyLocationManagerInterface {

    private SectionsPagerAdapter sectionsPagerAdapter;

    private NonSwipeableViewPager mViewPager;
    /**
     * Set after the GPS prompt is first shown, so each activity instance shows it at most once.
     */
    private boolean flagSetting;

    MyLocationManager myLocationManager;

    /**
     * Replaced only when the query returns a non-empty array. numLiveEvents starts at 0, so
     * openDashboard says "No live events" until a response arrives.
     */
    public JSONArray liveEvents = new JSONArray();
    public int numLiveEvents = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_root);

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(sectionsPagerAdapter);
        // A limit of 3 with four pages keeps every tab fragment alive while another tab is shown.
        // Their views therefore stay built for the red dot and dashboard setters.
        mViewPager.setOffscreenPageLimit(3);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // getTabAt needs setupWithViewPager to have created the tabs first. Indexes 0 to 3 match
        // the positions in getItem.
        tabLayout.getTabAt(0).setCustomView(R.layout.title_browse);
        tabLayout.getTabAt(1).setCustomView(R.layout.title_create);
        tabLayout.getTabAt(2).setCustomView(R.layout.title_manage);
        tabLayout.getTabAt(3).setCustomView(R.layout.title_more);

        // Registers this activity globally so tabs can call openDashboard through Norsalia.
        Norsalia.getInstance(this).tabRoot = this;

        myLocationManager = Norsalia.getInstance().myLocationManager;
        // The location manager is shared across the app; this makes its GPS-missing callback,
        // showAlertMessageNoGps, land on this activity.
        myLocationManager.locationManagerInterface = this;

        // Runs on every creation, including recreation, so the live-event alert can appear again
        // each time.
        checkForLiveEvents();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // With no client nothing happens. A client that is not connected is asked to connect, and
        // a location is requested directly only when it is already connected.
        if(myLocationManager.getGoogleApiClient() != null ){
            if (!myLocationManager.getGoogleApiClient().isConnected()) {
                myLocationManager.getGoogleApiClient().connect();
            }
            else{
                myLocationManager.requestLocation();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MyLocationManager.LOCATION_REQUEST_CODE:
            {
                // An empty grantResults counts as not granted. When permission is granted but GPS
                // is off, the settings prompt is shown instead of a location fetch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if(!myLocationManager.hasGpsService()){
                        showAlertMessageNoGps();
                    }
                    else{
                        // Permission granted and GPS available, fetch the location
                        Norsalia.getInstance().myLocationManager.getLocationWithPermissionAndGps();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void showAlertMessageNoGps() {
        if (!flagSetting) {
            // The dialog cannot be cancelled by tapping outside it. OK opens the system location
            // settings and CANCEL closes it; in both cases flagSetting stays true.
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Would you like turn on your GPS connection? You can turn off in the Settings later.")
                    .setCancelable(false)
                    .setPositiveButton("OK", (dialog, id) -> {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        dialog.dismiss();
                    })
                    .setNegativeButton("CANCEL", (dialog, id) -> dialog.cancel());
            final AlertDialog alert = builder.create();
            alert.show();
            flagSetting = true;
        }
    }

    /**
     * Keeps one instance per tab, so repeated getItem calls return the same fragment. The red dot
     * and dashboard setters below reach the tabs that way.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

        TabBrowse tabBrowse;
        TabCreate tabCreate;
        TabManage tabManage;
        TabMore tabMore;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // Each tab fragment is created once and reused afterwards
            switch (position) {
                case 0:
                    if (tabBrowse == null) tabBrowse = new TabBrowse();

                    return tabBrowse;

                case 1:
                    if (tabCreate == null) tabCreate = new TabCreate();

                    return tabCreate;

                case 2:
                    if (tabManage == null) tabManage = new TabManage();

                    return tabManage;

                default:
                    if (tabMore == null) {
                        tabMore = new TabMore();
                        // TabMore installs this listener on the pager in its onCreateView, so it
                        // fires for every page selection, not only for the More tab.
                        tabMore.setCustomEventListener(new ViewPager.OnPageChangeListener() {
                            @Override
                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                            }

                            @Override
                            public void onPageSelected(int position) {
                                // numTabsUpdated is a counter on the singleton. Starting at 0, the
                                // first two page selections refill the stub and raise it to 2;
                                // later selections leave the stub alone.
                                int numUpdatedTabs = Norsalia.getInstance().numTabsUpdated;

                                // Refresh the persona stub only while fewer than two tabs have been updated
                                if (numUpdatedTabs < 2)  {
                                    tabMore.personaStub.fill(Norsalia.getInstance().user.getCurrentPersona());
                                    Norsalia.getInstance().numTabsUpdated++;
                                }
                            }

                            @Override
                            public void onPageScrollStateChanged(int state) {

                            }
                        });
                    }

                    return tabMore;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreate the pager gets its tabs back from saved state without getItem, so
            // the tabs it shows are cached here for the red dot updates.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            if (fragment instanceof TabBrowse) tabBrowse = (TabBrowse) fragment;
            if (fragment instanceof TabCreate) tabCreate = (TabCreate) fragment;
            if (fragment instanceof TabManage) tabManage = (TabManage) fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            // Must match the four positions in getItem and the four getTabAt calls in onCreate.
            return 4;
        }

    }

    public void checkForLiveEvents() {
        // A null or empty "data" array marks the dashboard inactive; a non-empty one is stored,
        // marks it active and shows the alert. For 2 events numLiveEvents becomes 2, so
        // openDashboard opens the picker. An empty array sets the count to 0 but keeps the array
        // stored earlier.
        Networker.Callback successCallback = (JSONObject data, int maxPage, String errorMessage) -> {
            JSONArray liveEvents = data.optJSONArray("data");
            if(liveEvents == null)
            {
                setDashboardActive(false);
            }
            else{
                if(liveEvents.length() == 0){
                    setDashboardActive(false);
                }
                else {
                    this.liveEvents = liveEvents;
                    setDashboardActive(true);
                    popupLiveEventAlert(this);
                }
                this.numLiveEvents = liveEvents.length();
            }
        };

        // A failed request only marks the dashboard inactive; numLiveEvents and liveEvents keep
        // their previous values.
        Networker.Callback failureCallback = (JSONObject data, int maxPage, String errorMessage) ->
        {
            setDashboardActive(false);
        };

        // Read at call time, so the query follows whichever persona is current when onCreate runs.
        int participantId = Norsalia.getInstance().user.getCurrentPersonaId();

        String path = "events?status=live&include=game,game_format,host,venue,location&participant_id=" + participantId;
        Norsalia.getInstance().networker.userCallApi(path, true, Request.Method.GET,  new HashMap<>(), successCallback, failureCallback);
    }

    private void popupLiveEventAlert(Context context) {
        // The dialog is built on this activity; the context parameter is used only for the
        // openDashboard call on "yes".
        new AlertDialog.Builder(this)
                .setTitle("Live Events")
                .setMessage("You have live events\nDo you want to go to your Dashboard?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        openDashboard(context);
                    }
                )
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                })
                .show();
    }

    public void openDashboard(Context context){
        // With 0 events it shows a message, with 1 it opens Dashboard for that event, and with
        // more it opens DashboardEventSelect to choose one.
        if(numLiveEvents == 0){
            new AlertDialog.Builder(context)
                    .setMessage("No live events")
                    .setPositiveButton(android.R.string.yes, (dialog, which) -> {})
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
        else if(numLiveEvents == 1){
            Intent dashboardIntent = new Intent(context, Dashboard.class);
            // The event is passed as a JSON string extra. If entry 0 is not an object, Dashboard
            // starts without the extra.
            JSONObject event = this.liveEvents.optJSONObject(0);
            if (event != null)
                dashboardIntent.putExtra("event", event.toString());
            startActivity(dashboardIntent);
        }
        else{
            Intent dashboardEventSelectIntent = new Intent(context, DashboardEventSelect.class);
            startActivity(dashboardEventSelectIntent);
        }
    }

    public void setNotificationRedDotActive(boolean isActive){
        // getItem returns the cached tab, or creates one if none exists yet. The casts rely on
        // browse, create and manage staying at positions 0, 1 and 2.
        TabBrowse tabBrowse = (TabBrowse) sectionsPagerAdapter.getItem(0);
        TabCreate tabCreate = (TabCreate) sectionsPagerAdapter.getItem(1);
        TabManage tabManage = (TabManage) sectionsPagerAdapter.getItem(2);
        tabBrowse.setNotificationRedDotActive(isActive);
        tabCreate.setNotificationRedDotActive(isActive);
        tabManage.setNotificationRedDotActive(isActive);
    }

    public void setDashboardActive(boolean isActive){
        // Called from the network callbacks in checkForLiveEvents; each tab's setter posts its own
        // change to the UI thread.
        TabBrowse tabBrowse = (TabBrowse) sectionsPagerAdapter.getItem(0);
        TabCreate tabCreate = (TabCreate) sectionsPagerAdapter.getItem(1);
        TabManage tabManage = (TabManage) sectionsPagerAdapter.getItem(2);
        tabBrowse.setDashboardActive(isActive);
        tabCreate.setDashboardActive(isActive);
        tabManage.setDashboardActive(isActive);
    }

    @Override
    public void onBackPressed() {
        // Logout happens only through this dialog; "no" closes it and the activity stays open.
        new AlertDialog.Builder(this)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton(android.R.string.yes, (dialog, which) -> logout())
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    public void logout() {

        Norsalia.getInstance().networker.clearRequestQueue();

        // The channel name is built from the user id, so this has to run before clearUser below.
        Norsalia.getInstance().pusher.nativePusher().unsubscribe("user="+Norsalia.getInstance().user.getUserId());
        Norsalia.getInstance().user.clearUser();

        SharedPreferences sharedPreferences = getSharedPreferences("Norsalia", Context.MODE_PRIVATE);

        // Removes the saved login keys from the same preferences file Tutorial writes to. commit
        // writes synchronously, so the change is stored before finish.
        sharedPreferences.edit().remove("email").commit();
        sharedPreferences.edit().remove("password").commit();

        finish();
    }

    /**
     * The View parameter fits a layout onClick attribute; it leads to the same confirmation as
     * back.
     */
    public void logout(View view) {
        onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Runtime.getRuntime().gc();
        // Clears the shared location manager when this activity is destroyed.
        myLocationManager.clear();
    }
}
