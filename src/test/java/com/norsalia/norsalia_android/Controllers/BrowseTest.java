/*
 * Tests the Browse tab's venue, game and event pages, and the persona and game pages, through
 * TabRoot's real fragments, checking the text bound into their RecyclerView rows. page finds a
 * Browse page fragment by class, turn recreates TabRoot while the shared Volley queue is paused,
 * and pageOf signs in and builds an intent for a PersonaPage or GamePage. Each page loads
 * asynchronously, so the tests wait on TabBundle.objects or on label visibility before asserting.
 */
package com.norsalia.norsalia_android.Controllers;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.Models.SupportModels.MyLocationManager;
import com.norsalia.norsalia_android.Models.SupportModels.TabBundle;
import com.norsalia.norsalia_android.Models.SupportModels.VolleySingleton;
import com.norsalia.norsalia_android.R;
import com.norsalia.norsalia_android.StandIn;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.HashMap;

import static com.norsalia.norsalia_android.StandIn.find;
import static com.norsalia.norsalia_android.StandIn.openTabs;
import static com.norsalia.norsalia_android.StandIn.press;
import static com.norsalia.norsalia_android.StandIn.shown;
import static com.norsalia.norsalia_android.StandIn.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The location fix, browsing venues, games and events, the persona page and the game page. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

    @Before
    public void setUp() {
        StandIn.fresh();
    }

    @Test
    public void aLocationFixReloadsVenuesAndEventsWithTheDistance() {
        // A last known GPS fix is set while the provider is off, so the first grant leads to the
        // prompt to turn on GPS instead of a search by location.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.799);
        here.setLongitude(-89.644);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TabRoot root = openTabs(StandIn.signIn("player@example.com", "password1"));
        TabBrowseVenues venues = page(root, TabBrowseVenues.class);
        // Waits for both the first venue load, which has no location, and the permission request
        // TabRoot makes at start.
        StandIn.waitFor(() -> venues.tabBundle.objects.length() == 3 && shadowOf(root).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(root).getLastRequestedPermission().requestedPermissions[0]);
        // Without a fix, a venue row shows its address.
        assertEquals("12 Main St, Springfield", text(venues.tabBundle.recyclerView, 0, R.id.venueLocation));

        // granted with the GPS off: the prompt to turn it on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED};
        // Robolectric does not answer a permission request, so the test delivers the grant itself.
        root.onRequestPermissionsResult(MyLocationManager.LOCATION_REQUEST_CODE, asked, granted);
        assertTrue(shown("Would you like turn on your GPS connection? You can turn off in the Settings later."));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With the provider now on, the same grant uses the last known fix.
        root.onRequestPermissionsResult(MyLocationManager.LOCATION_REQUEST_CODE, asked, granted);
        // The suffix both pages' request paths must end with once the fix is used: the fix's
        // latitude and longitude and a distance of 3500.
        String near = "&latitude=39.799&longitude=-89.644&distance=3500";
        TabBundle events = page(root, TabBrowseEvents.class).tabBundle;
        StandIn.waitFor(() -> venues.tabBundle.path.endsWith(near) && venues.tabBundle.objects.length() == 3
                && events.path.endsWith(near) && events.objects.length() == 8);
        // With a location, the row shows a distance instead of the address.
        assertEquals("2.0 km", text(venues.tabBundle.recyclerView, 0, R.id.venueLocation));
    }

    @Test
    public void browsingSearchesPagesRefreshesAndOpensVenuesGamesAndEvents() throws Exception {
        Intent tabs = StandIn.signIn("player@example.com", "password1");
        // A one-element array, so the callback lambdas can count the publish replies.
        int[] published = {0};
        for (int i = 1; i <= 13; i++) { // with the seed's 8, a second page of events
            HashMap<Object, Object> params = new HashMap<>();
            params.put("event", new JSONObject("{variation_attributes:{game_format_id:30},owner_id:10}").put("name", "Extra Night " + i));
            // Each publish is chained from its create callback, so it uses the id of the event
            // just made.
            Norsalia.getInstance().networker.userCallApi("events", false, Request.Method.POST, params, (data, page, error) -> Norsalia.getInstance().networker
                    .userCallApi("events/" + data.optInt("id") + "/publish", false, Request.Method.PUT, new HashMap<>(), (d, p, e) -> published[0]++, null), null);
        }
        // All 13 must be published before the tabs open, so the first load sees 8 + 13 = 21
        // events, which is one more than the first page of 20.
        StandIn.waitFor(() -> published[0] == 13);
        // The tabs are turned before any check, so the pages under test are the ones restored from
        // saved state.
        TabRoot root = turn(openTabs(tabs));
        TabBrowse browse = find(root, TabBrowse.class);
        TabBundle venues = page(root, TabBrowseVenues.class).tabBundle;
        TabBundle games = page(root, TabBrowseGames.class).tabBundle;
        TabBundle events = page(root, TabBrowseEvents.class).tabBundle;
        // all three first pages in, so that none of them lands after the search below
        StandIn.waitFor(() -> events.objects.length() == 20 && games.objects.length() == 5 && venues.objects.length() == 3);
        assertEquals("Chess Night", text(events.recyclerView, 0, R.id.eventName));
        // Scrolling far past the end makes the events page ask for its second page.
        events.recyclerView.scrollBy(0, 1_000_000);
        StandIn.waitFor(() -> events.objects.length() > 20);

        // Passing true submits the query, which starts new searches on all three pages.
        browse.searchBar.setQuery("chess", true);
        View venuesPage = page(root, TabBrowseVenues.class).getView();
        // the search empties the venues at once; their label shows only once the empty reply is in
        StandIn.waitFor(() -> games.objects.length() == 1 && events.objects.length() == 5 && venues.objects.length() == 0
                && venuesPage.findViewById(R.id.noObjectsLabel).getVisibility() == View.VISIBLE);
        SwipeRefreshLayout pull = venuesPage.findViewById(R.id.swipeToRefresh);
        // SwipeRefreshLayout has no public way to fire its listener, so the private field
        // mListener is read by reflection. This depends on that field's name in the support
        // library.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        // The refresh brings back all three venues, even though the "chess" search matched none.
        StandIn.waitFor(() -> venues.objects.length() == 3);
        assertEquals("Pat's Game Loft", text(venues.recyclerView, 0, R.id.venueName));

        // A venue row opens PersonaPage with the venue's JSON and the type "venue".
        venues.recyclerView.getChildAt(0).performClick();
        Intent opened = shadowOf(root).getNextStartedActivity();
        assertEquals(PersonaPage.class.getName(), opened.getComponent().getClassName());
        assertEquals("Pat's Game Loft", new JSONObject(opened.getStringExtra("persona")).optString("name"));
        assertEquals("venue", opened.getStringExtra("type"));
        assertEquals("Chess", text(games.recyclerView, 0, R.id.gameName));
        games.recyclerView.getChildAt(0).performClick();
        opened = shadowOf(root).getNextStartedActivity();
        assertEquals(GamePage.class.getName(), opened.getComponent().getClassName());
        assertEquals("Chess", new JSONObject(opened.getStringExtra("game")).optString("name"));
        assertEquals("Chess Night", text(events.recyclerView, 0, R.id.eventName));
        View card = events.recyclerView.getChildAt(0);
        card.performClick();
        opened = shadowOf(root).getNextStartedActivity();
        assertEquals(EventPage.class.getName(), opened.getComponent().getClassName());
        assertEquals("Chess Night", new JSONObject(opened.getStringExtra("event")).optString("name"));

        card.findViewById(R.id.locationIcon).performClick();
        // The location icon asks first, and the positive button opens the map.
        press(DialogInterface.BUTTON_POSITIVE);
        opened = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The geo URI is built from the event's coordinates and address, with spaces written as +.
        assertEquals("geo:0,0?q=39.799,-89.644( 250+Oak+Ave,+Springfield)", opened.getData().toString());
        // The calendar icon likewise asks first, then inserts a calendar event titled with the
        // event's name.
        card.findViewById(R.id.calendarIcon).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        opened = shadowOf(root).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, opened.getAction());
        assertEquals("Chess Night", opened.getStringExtra(CalendarContract.Events.TITLE));

        // the search text is sent whole: "chess night" is not cut to "chess" at its space, nor "park blitz" to "park"
        View gamesPage = page(root, TabBrowseGames.class).getView();
        browse.searchBar.setQuery("chess night", true);
        // "chess night" matches one event and no games, so the games page shows its empty label.
        StandIn.waitFor(() -> events.objects.length() == 1 && gamesPage.findViewById(R.id.noObjectsLabel).getVisibility() == View.VISIBLE);
        browse.searchBar.setQuery("park blitz", true);
        // "park blitz" matches one event and no venues.
        StandIn.waitFor(() -> events.objects.length() == 1 && venuesPage.findViewById(R.id.noObjectsLabel).getVisibility() == View.VISIBLE);
    }

    /** The Browse tab's pages, which it keeps in its own fragment manager. */
    static <T> T page(TabRoot root, Class<T> type) {
        // get throws NoSuchElementException if the Browse tab holds no page of that class yet.
        return type.cast(find(root, TabBrowse.class).getChildFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    /**
     * Turns the main tabs, as on a rotation: the pagers get their pages back from saved state. The live-events
     * reply is in first, and the network is held until the new tabs are laid out, as in StandIn.openTabs.
     */
    static TabRoot turn(TabRoot tabs) {
        // Waits for the live-events reply, so it cannot arrive at the activity being torn down.
        StandIn.waitFor(() -> tabs.numLiveEvents > 0);
        RequestQueue queue = VolleySingleton.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
        // With the queue stopped, no reply reaches the fragments that recreate destroys. Starting
        // it again after the looper is idle delivers the replies to the restored pages.
        queue.stop();
        tabs.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        queue.start();
        // The tabs are read back from Norsalia.tabRoot, because recreate replaces the activity
        // passed in.
        return Norsalia.getInstance().tabRoot;
    }

    @Test
    public void aVenuePageShowsTheFullPersonaAndItsEvents() {
        // The extra holds only an id, a name and a type, so the owner and the events must come
        // from the page's own requests.
        PersonaPage page = StandIn.open(pageOf(PersonaPage.class, "persona", "{id:16,name:\"Dragon's Den\",persona_type:'venue'}"));
        TabBundle list = find(page, TabBundle.class);
        StandIn.waitFor(() -> "Sam".equals(text(page, R.id.ownerName)) && list.objects.length() == 5);
        assertEquals("Dragon's Den", text(page, R.id.personaName));
        // The count label matches the five events loaded.
        assertEquals("5", text(page, R.id.eventsNumLabel));
        assertEquals("Winter Chess Classic", text(list.recyclerView, 0, R.id.eventName));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp") // a phone's screen: the default one leaves the events no room under the formats
    public void aGamePageShowsItsFormatsAndEvents() {
        GamePage page = StandIn.open(pageOf(GamePage.class, "game", "{id:21,name:'Magic: The Gathering'}"));
        TabBundle list = find(page, TabBundle.class);
        // Both the formats list and the three events load separately, so the test waits for both.
        StandIn.waitFor(() -> page.formatsRV.getAdapter() != null && list.objects.length() == 3);
        assertEquals("Magic: The Gathering", text(page, R.id.gameName));
        // Row 1 is the second format, whose player range is shown as "3-4".
        assertEquals("Commander", text(page.formatsRV, 1, R.id.formatName));
        assertEquals("Players: 3-4", text(page.formatsRV, 1, R.id.players));
        assertEquals("MTG Draft Weekend", text(list.recyclerView, 0, R.id.eventName));
    }

    /**
     * Signs in first so the page's requests are authorized. The lenient JSON text, with bare keys
     * and single quotes, is parsed and written back out, so the extra holds strict JSON.
     */
    static Intent pageOf(Class<?> page, String key, String json) {
        StandIn.signIn("player@example.com", "password1");
        try {
            return new Intent(RuntimeEnvironment.getApplication(), page).putExtra(key, new JSONObject(json).toString());
        } catch (JSONException e) {
            // Rethrown unchecked, so callers need not declare JSONException.
            throw new IllegalStateException(e);
        }
    }
}
