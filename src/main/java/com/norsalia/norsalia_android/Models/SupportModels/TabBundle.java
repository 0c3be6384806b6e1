/*
 * Shows a paged list of JSON objects fetched from the API, with pull-to-refresh, search and a name
 * filter. The fragment arguments give the request path and a type, which picks the adapter built
 * over the shared objects array. getObjects asks for the current page and appends each reply to
 * that array. Scrolling to the end asks for the next page while page is at most maxPage and no
 * request is running. search and refresh swap in a new empty array and restart paging, and replies
 * meant for the old array are dropped.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.norsalia.norsalia_android.Models.Adapters.EventCardAdapter;
import com.norsalia.norsalia_android.Models.Adapters.FormatCardAdapter;
import com.norsalia.norsalia_android.Models.Adapters.GameCardAdapter;
import com.norsalia.norsalia_android.Models.Adapters.MatchStubAdapter;
import com.norsalia.norsalia_android.Models.Adapters.NotificationStubAdapter;
import com.norsalia.norsalia_android.Models.Adapters.ParticipantStubAdapter;
import com.norsalia.norsalia_android.Models.Adapters.PersonaStubAdapter;
import com.norsalia.norsalia_android.Models.Adapters.VenueCardAdapter;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TabBundle extends Fragment {

    /**
     * Passed only to the notifications adapter, together with the spinner.
     */
    View coverView;
    TextView loadingLabel;
    TextView noObjectsLabel;
    SwipeRefreshLayout swipeToRefresh;
    public RecyclerView recyclerView;
    /**
     * Each adapter reads from this array, and replies append to it. A reset replaces it with a new
     * array rather than clearing it, and callbacks compare its identity to spot stale replies.
     */
    public JSONArray objects = new JSONArray();
    /**
     * Starts true, so the scroll listener cannot start a fetch before the first reply arrives.
     */
    private boolean loading = true;
    public String path = "";
    public String searchPath;
    public String noObjectsText;
    public String loadingText;
    ProgressBar spinner;
    private String type = "";
    private boolean v3 = false;
    /**
     * Next page to request. It starts at 1 and moves on only after a reply with a non-empty data
     * array.
     */
    public int page = 1;
    /**
     * Set from each reply. It stays 0 after a reset, so scrolling loads nothing more until a reply
     * arrives.
     */
    private int maxPage = 0;
    private Networker.Callback onClickFunction;
    /**
     * Read only in onCreateView, so disableRefreshing has effect only if called before the view is
     * created.
     */
    private boolean refreshShowIndicator = true;
    private Runnable onReceivedObjects;
    /**
     * The query of the name filter shown, or null while the whole list is shown.
     */
    private String filterQuery;

    /**
     * Set on each downward scroll and used only to detect that the last card is showing.
     */
    private int visibleCardCount;
    private int totalCardCount;
    private int pastVisibleCards;

    /**
     * The order matters: the labels must be found before prepareArguments sets their texts, the
     * type must be read before setupRecyclerViewAdapter chooses by it, and the first fetch needs
     * the adapter in place.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.tab_inner_tab, container, false);

        coverView = view.findViewById(R.id.coverView);
        spinner = view.findViewById(R.id.spinner);
        loadingLabel = view.findViewById(R.id.loadingLabel);
        noObjectsLabel = view.findViewById(R.id.noObjectsLabel);
        swipeToRefresh = view.findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setOnRefreshListener(this::refresh);
        swipeToRefresh.setEnabled(refreshShowIndicator);
        recyclerView = view.findViewById(R.id.recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {
                    visibleCardCount = linearLayoutManager.getChildCount();
                    totalCardCount = linearLayoutManager.getItemCount();
                    pastVisibleCards = linearLayoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        // The end is reached when the first visible position plus the visible
                        // count covers every item. For example, 5 visible from position 15 out of
                        // 20 gives 20 >= 20, which triggers a fetch.
                        if ((visibleCardCount + pastVisibleCards) >= totalCardCount) {
                            if (page <= maxPage) {
                                getObjects();
                            }
                        }
                    }
                }
            }
        });
        prepareArguments();
        setupRecyclerViewAdapter();
        getObjects();

        return view;
    }

    /**
     * A match list's adapter counts seconds on the main thread until it is released here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recyclerView.getAdapter() instanceof MatchStubAdapter) {
            ((MatchStubAdapter) recyclerView.getAdapter()).release();
        }
    }

    public void setOnClickFunction(Networker.Callback onClickFunction) {
        this.onClickFunction = onClickFunction;
    }

    public void setOnReceivedObjects(Runnable onReceivedObjects) {
        this.onReceivedObjects = onReceivedObjects;
    }

    public void setV3(boolean v3) {
        this.v3 = v3;
    }

    public void disableRefreshing() {
        this.refreshShowIndicator = false;
    }

    /**
     * Appends the location query each time it is called. Calling it before the view exists has no
     * lasting effect, because prepareArguments then replaces path from the arguments. For example,
     * 1.5 and 2.0 append "&latitude=1.5&longitude=2.0&distance=3500".
     */
    public void updatePath(double latitude, double longitude) {
        String locationSuffix = "&latitude=" + latitude + "&longitude=" + longitude + "&distance=3500";
        path += locationSuffix;
        if (searchPath != null) {
            searchPath += locationSuffix;
        }
    }

    public void getObjects() {
        // A reply for a list that a search or refresh has since replaced is dropped.
        JSONArray requestedObjects = objects;
        // The maxPage parameter shadows the field, which is updated from it. A reply whose data
        // array is missing or empty only ends loading: the page does not move on and nothing is
        // notified.
        Networker.Callback gotObjects = (data, maxPage, errorMessage) -> {
            if (requestedObjects != objects) {
                return;
            }
            this.maxPage = maxPage;
            if (data != null && data.optJSONArray("data") != null && data.optJSONArray("data").length() != 0) {
                JSONArray objectsArray = data.optJSONArray("data");

                // New items go after the existing ones, so only the range from the old length to
                // the end is notified as inserted. For example, 20 held plus 10 received notifies
                // positions 20 to 29. While a name filter is shown, it is applied again instead.
                int previousLength = objects.length();

                for (int i = 0; i < objectsArray.length(); i++) {
                    try {
                        objects.put(objectsArray.get(i));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (filterQuery != null) {
                    filterObjects(filterQuery);
                } else {
                    recyclerView.getAdapter().notifyItemRangeInserted(previousLength, objects.length() - previousLength);
                }
                if (onReceivedObjects != null) {
                    onReceivedObjects.run();
                }
                // The page moves on only after items have been added, so a later scroll asks for
                // the following page.
                page += 1;
                finishLoading();
            } else {
                finishLoading();
            }
        };
        // If no adapter was set, because the type matched no case, an event adapter over null is
        // installed before loading ends.
        Networker.Callback failureCallback = (data, maxPage, errorMessage) -> {
            if (requestedObjects != objects) {
                return;
            }
            if (recyclerView.getAdapter() == null) {
                EventCardAdapter adapter = new EventCardAdapter(null);
                recyclerView.setAdapter(adapter);
            }
            finishLoading();
        };
        // Setting loading before the request stops the scroll listener from sending a duplicate.
        startLoading();
        // While a search is active, its path is used in place of the base path.
        if (searchPath == null) {
            Norsalia.getInstance().networker.userCallApi(path, v3, page, Request.Method.GET, new HashMap<>(), gotObjects, failureCallback);
        } else {
            Norsalia.getInstance().networker.userCallApi(searchPath, v3, page, Request.Method.GET, new HashMap<>(), gotObjects, failureCallback);
        }
    }

    private void startLoading() {
        loading = true;
        spinner.setVisibility(View.VISIBLE);
        loadingLabel.setVisibility(View.VISIBLE);
        noObjectsLabel.setVisibility(View.INVISIBLE);
    }

    private void finishLoading() {
        loading = false;
        // The empty-list label shows when nothing is held, including after a failed first load.
        noObjectsLabel.setVisibility((objects == null || objects.length() == 0) ? View.VISIBLE : View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);
        loadingLabel.setVisibility(View.INVISIBLE);
        swipeToRefresh.setRefreshing(false);
    }

    private void prepareArguments() {
        // Needs arguments holding a type. The type is lowercased for the default empty text and
        // switched on to choose the adapter.
        path = getArguments().getString("path");
        type = getArguments().getString("type");
        noObjectsText = getArguments().getString("noObjectsText");
        loadingText = getArguments().getString("loadingText");
        if (loadingText != null) {
            loadingLabel.setText(loadingText);
        }
        if (noObjectsText != null) {
            noObjectsLabel.setText(noObjectsText);
        } else {
            noObjectsLabel.setText("No " + type.toLowerCase() + " to show");
        }
    }

    private void setupRecyclerViewAdapter() {
        // A type that matches no case sets no adapter, leaving any earlier one in place. Only
        // venues, games, formats, personas, gameStubs and events/dashboard pass the click callback
        // on. A plain events list gets none.
        switch (type) {
            case "venues":
                VenueCardAdapter venueCardAdapter = new VenueCardAdapter(objects);
                venueCardAdapter.setOnClickFunction(onClickFunction);
                recyclerView.setAdapter(venueCardAdapter);
                break;
            case "games":
                GameCardAdapter gameCardAdapter = new GameCardAdapter(objects);
                gameCardAdapter.setOnClickFunction(onClickFunction);
                recyclerView.setAdapter(gameCardAdapter);
                break;
            case "events":
                EventCardAdapter eventCardAdapter = new EventCardAdapter(objects);
                recyclerView.setAdapter(eventCardAdapter);
                break;
            case "notifications":
                NotificationStubAdapter notificationStubAdapter = new NotificationStubAdapter(objects, coverView, spinner);
                recyclerView.setAdapter(notificationStubAdapter);
                break;
            case "participants":
                ParticipantStubAdapter participantStubAdapter = new ParticipantStubAdapter(objects);
                recyclerView.setAdapter(participantStubAdapter);
                break;
            case "matches":
                MatchStubAdapter matchStubAdapter = new MatchStubAdapter(objects);
                recyclerView.setAdapter(matchStubAdapter);
                break;
            case "formats":
                FormatCardAdapter formatCardAdapter = new FormatCardAdapter(objects);
                formatCardAdapter.setOnClickFunction(onClickFunction);
                recyclerView.setAdapter(formatCardAdapter);
                break;
            case "personas":
                PersonaStubAdapter personaStubAdapter = new PersonaStubAdapter(objects);
                // personas and gameStubs share one adapter class. Only personas turns on
                // highlighting, and only participantStubs sets participant mode.
                personaStubAdapter.setHighlightOnClick(true);
                personaStubAdapter.setOnClickFunction(onClickFunction);
                recyclerView.setAdapter(personaStubAdapter);
                break;
            case "gameStubs":
                PersonaStubAdapter personaStubAdapterGames = new PersonaStubAdapter(objects);
                personaStubAdapterGames.setOnClickFunction(onClickFunction);
                recyclerView.setAdapter(personaStubAdapterGames);
                break;
            case "participantStubs":
                PersonaStubAdapter personaStubAdapterParticipants = new PersonaStubAdapter(objects);
                personaStubAdapterParticipants.setParticipants(true);
                recyclerView.setAdapter(personaStubAdapterParticipants);
                break;
            case "events/dashboard":
                EventCardAdapter eventCardAdapterDashboard = new EventCardAdapter(objects);
                eventCardAdapterDashboard.setOnClickFunction(onClickFunction);
                recyclerView.setAdapter(eventCardAdapterDashboard);
                break;
        }
    }

    /**
     * Sets the search path before resetting, so this fetch and later pages use it until refresh
     * clears it. Unlike refresh, it runs even while loading; the earlier reply is then dropped
     * because the array has changed.
     */
    public void search(String path) {
        searchPath = path;
        reset();
        getObjects();
    }

    /**
     * Ignored while a request is running. It also leaves search mode and goes back to the base
     * path.
     */
    public void refresh() {
        if (!loading) {
            searchPath = null;
            reset();
            getObjects();
        }
    }

    /**
     * A new array, instead of emptying the old one, makes pending callbacks see a different
     * reference and return. The adapter is rebuilt over the new array, and maxPage 0 blocks scroll
     * loading until the first reply.
     */
    private void reset() {
        objects = new JSONArray();
        filterQuery = null;
        setupRecyclerViewAdapter();
        page = 1;
        maxPage = 0;
    }

    /**
     * Keeps objects whose "name" contains the query, ignoring case. For example, "cup" matches
     * "World Cup". An object without a name yields an empty string, which only an empty query
     * matches. The full array is left unchanged.
     */
    public void filterObjects(String query) {
        if (objects != null) {
            JSONArray filteredObjects = new JSONArray();
            for (int i = 0; i < objects.length(); i++) {
                JSONObject tempObject = objects.optJSONObject(i);
                String objectName = tempObject.optString("name");
                if (objectName.toLowerCase().contains(query.toLowerCase())) {
                    filteredObjects.put(tempObject);
                }
            }
            // Only an events list shows the result. The query is recorded here so that getObjects
            // applies it again when later pages arrive.
            if (type.equals("events")) {
                filterQuery = query;
                EventCardAdapter tempAdapter = new EventCardAdapter(filteredObjects);
                // swapAdapter with false keeps the recycled views, which are rebound to the
                // filtered adapter's items.
                recyclerView.swapAdapter(tempAdapter, false);
                // The empty-list label follows the filtered count, not the full array, so a filter
                // with no matches shows it even though objects are held.
                if (filteredObjects.length() == 0) {
                    noObjectsLabel.setVisibility(View.VISIBLE);
                } else {
                    noObjectsLabel.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

}
