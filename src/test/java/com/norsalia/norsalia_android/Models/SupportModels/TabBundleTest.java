/*
 * Exercises TabBundle, a fragment that shows a server-paged list in a RecyclerView, against the
 * local server after a sign-in. Extra events are posted first so the list spans a full first page
 * and a short second one. The test then checks paging on scroll, the stop after the last page, and
 * search and refresh both starting over. It also checks that the name filter only narrows what is
 * already loaded, and that a search started during a refresh keeps only its own results.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;
import com.norsalia.norsalia_android.StandIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The paged lists: the next page on scrolling to the end, no page past the last, search, refresh and the name filter. */
@RunWith(RobolectricTestRunner.class)
public class TabBundleTest {

    @Test
    public void scrollingPagesUntilTheLastPageAndRefreshOrSearchStartOver() throws Exception {
        StandIn.fresh();
        StandIn.signIn("player@example.com", "password1");
        // the player sees the seed's 10 events; 11 more of theirs make two pages of 20
        int[] made = {0};
        for (int i = 1; i <= 11; i++) {
            HashMap<Object, Object> params = new HashMap<>();
            // Each name ends in its index, which the later search for "extra" and the name filters
            // match against.
            params.put("event", new JSONObject("{variation_attributes:{game_format_id:30},owner_id:10}").put("name", "Extra Night " + i));
            // The eleven posts go out together through the app's networker, and any error reply
            // fails the test.
            Norsalia.getInstance().networker.userCallApi("events", false, Request.Method.POST, params, (data, page, error) -> made[0]++, (data, page, error) -> fail(error));
        }
        // Replies are delivered on the main looper, so the count only rises while waitFor idles
        // it.
        StandIn.waitFor(() -> made[0] == 11);

        TabBundle tab = new TabBundle();
        Bundle arguments = new Bundle();
        arguments.putString("path", "events?include=game,host,location");
        arguments.putString("type", "events");
        tab.setArguments(arguments);
        // V3 mode is set before the fragment is added, because adding it starts the first page
        // load without any explicit refresh.
        tab.setV3(true);
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment at once, so getView is not null on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
        View spinner = tab.getView().findViewById(R.id.spinner);
        // 10 seeded events plus 11 posted make 21, so the first page holds 20. The spinner check
        // makes sure that load has finished.
        StandIn.waitFor(() -> tab.objects.length() == 20 && spinner.getVisibility() != View.VISIBLE);

        StringBuilder notices = new StringBuilder();
        tab.recyclerView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                notices.append("changed ").append(start).append(' ').append(count);
            }

            @Override
            public void onItemRangeInserted(int start, int count) {
                notices.append("inserted ").append(start).append(' ').append(count);
            }
        });
        // Scrolling far past the end reaches the last row and requests the next page. The spinner
        // shows before any reply arrives.
        tab.recyclerView.scrollBy(0, 1_000_000);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        StandIn.waitFor(() -> tab.objects.length() == 21 && spinner.getVisibility() != View.VISIBLE);
        // The second page arrives as one insert at position 20 of length 1, with no range-changed
        // notice.
        assertEquals("inserted 20 1", notices.toString());
        // past the last page, scrolling down again asks for nothing
        tab.recyclerView.scrollBy(0, -1000);
        // Scrolling back up and down again reaches the end once more, but with all 21 loaded the
        // spinner stays INVISIBLE and nothing is requested.
        tab.recyclerView.scrollBy(0, 1_000_000);
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        // The search replaces the list with only the 11 matches, starting again from the first
        // page.
        tab.search("events?include=game,host,location&q=extra");
        StandIn.waitFor(() -> tab.objects.length() == 11 && spinner.getVisibility() != View.VISIBLE);
        // Refresh reloads the unsearched path, which is why the count returns to 20 rather than
        // 11.
        tab.refresh();
        StandIn.waitFor(() -> tab.objects.length() == 20 && spinner.getVisibility() != View.VISIBLE);

        // the filter matches names case-insensitively and keeps the loaded list
        tab.filterObjects("EXTRA NIGHT 1");
        // Three posted names start with "Extra Night 1" (1, 10 and 11). The count of 2 shows the
        // filter sees only the 20 loaded objects, not the page not yet fetched.
        assertEquals(2, tab.recyclerView.getAdapter().getItemCount());
        assertEquals(View.INVISIBLE, tab.getView().findViewById(R.id.noObjectsLabel).getVisibility());
        tab.filterObjects("no such event");
        assertEquals(0, tab.recyclerView.getAdapter().getItemCount());
        // The empty-list label follows the filter result and shows when nothing matches.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.noObjectsLabel).getVisibility());
        // Filtering changes only the adapter's view of the list, never objects.
        assertEquals(20, tab.objects.length());

        // a page that arrives while the list is filtered shows in the filter
        tab.filterObjects("extra night");
        tab.recyclerView.scrollBy(0, 1_000_000);
        StandIn.waitFor(() -> tab.objects.length() == 21 && spinner.getVisibility() != View.VISIBLE);
        // All 11 posted events now show, including the one that came with the new page.
        assertEquals(11, tab.recyclerView.getAdapter().getItemCount());

        // a search started while a page is still loading shows only its own results
        RequestQueue queue = VolleySingleton.getInstance(host).getRequestQueue();
        int[] finished = {0};
        RequestQueue.RequestFinishedListener<Object> count = request -> finished[0]++;
        queue.addRequestFinishedListener(count);
        tab.refresh();
        tab.search("events?include=game,host,location&q=extra");
        StandIn.waitFor(() -> finished[0] == 2);
        queue.removeRequestFinishedListener(count);
        // The result is 11 rather than 20, so the refresh's reply did not overwrite the search.
        assertEquals(11, tab.objects.length());
    }
}
