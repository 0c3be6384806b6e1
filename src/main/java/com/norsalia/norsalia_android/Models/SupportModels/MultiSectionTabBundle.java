/*
 * A fragment that shows a paged server list, optionally headed by a local section and followed by
 * Google address results, all joined into one RecyclerView through an RvJoiner. The setters
 * configure it before its view is created. onCreateView binds the views and calls getObjects, and
 * the scroll listener calls it again when the last row shows. Each reply lands in
 * gotFirstSectionObjects, which builds the joiner on the first page and appends on later ones. The
 * fields loading, firstSectionPage, firstSectionPageMax, objects and searchPath are shared by
 * these paths; refresh and search reset them before fetching again.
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
import com.norsalia.norsalia_android.Models.Adapters.VenueStubAdapter;
import com.norsalia.norsalia_android.Models.Norsalia;
import com.norsalia.norsalia_android.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.j2e.rvjoiner.JoinableAdapter;
import su.j2e.rvjoiner.JoinableLayout;
import su.j2e.rvjoiner.RvJoiner;

public class MultiSectionTabBundle extends Fragment {

    //support object
    public RecyclerView recyclerView;
    /**
     * Null until the first reply of a list or search arrives; null is what makes the next reply
     * build new sections instead of appending.
     */
    public JSONArray objects;
    /**
     * Read with length() on the first reply of an unfiltered list, so it must be set to a non-null
     * array before then.
     */
    public JSONArray localObjects;


    //programatic use
    private int firstSectionPage = 1;
    /**
     * firstSectionPage is the next page to ask for. For example, a first reply with maxPage 3
     * leaves page 2 and max 3, and search requests go on while page is at most max.
     */
    private int firstSectionPageMax = 1;
    /**
     * Starts true so the scroll listener fetches nothing before the first reply; only
     * setNotRefreshing clears it.
     */
    private boolean loading = true;
    private String path = "";
    private String type = "";
    private String noObjectsText;
    private String loadingText;
    private String localObjectsLabelString;
    private String searchPath;
    private String secondSearchPath;
    private String googleAddressToSearch;
    private Networker.Callback onClickFunction;
    private RvJoiner rvJoiner;
    private RecyclerView.Adapter otherAdapter;
    //layout
    View coverView;
    ProgressBar spinner;
    TextView loadingLabel;
    TextView noObjectsLabel;
    SwipeRefreshLayout swipeToRefresh;

    //infinite scroll
    private int visibleCardCount;
    private int totalCardCount;
    private int pastVisibleCards;






    //on create
    ///////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.tab_inner_tab, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        coverView = view.findViewById(R.id.coverView);
        spinner = (ProgressBar) view.findViewById(R.id.spinner);
        loadingLabel = (TextView) view.findViewById(R.id.loadingLabel);
        noObjectsLabel = (TextView) view.findViewById(R.id.noObjectsLabel);
        swipeToRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeToRefresh);
        swipeToRefresh.setOnRefreshListener(() -> refresh());

        setupRecyclerView();

        if (loadingText != null) {
            loadingLabel.setText(loadingText);
        }
        if (noObjectsText != null) {
            noObjectsLabel.setText(noObjectsText);
        } else {
            // Built from type when no text was set, so setType must come first; for example, type
            // "venueStubs" gives "No venuestubs to show".
            noObjectsLabel.setText("No " + type.toLowerCase() + " to show");
        }

        // The views must be bound first, because getObjects changes the spinner and label at once.
        getObjects();
        return view;
    }


    //layout
    ///////////////////////////////////////////////////////////////////////////////////////////////

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a fetch.
                if (dy > 0) //check for scroll down
                {
                    visibleCardCount = linearLayoutManager.getChildCount();
                    totalCardCount = linearLayoutManager.getItemCount();
                    pastVisibleCards = linearLayoutManager.findFirstVisibleItemPosition();

                    if (!loading) {
                        // Counts the rows of the whole joined list, including title rows and the
                        // local section. For example, 5 visible rows starting at position 15 in a
                        // 20-row list give 20 >= 20, so the next page is fetched.
                        if ((visibleCardCount + pastVisibleCards) >= totalCardCount) {
                            // Set before the request so further scroll events send no duplicate
                            // request until a reply calls setNotRefreshing.
                            loading = true;
                            //do data fetch
                            getObjects();
                        }
                    }
                }
            }

        });
    }
    
    
    
    
    
    
    public void getObjects() {

        // A reply for a search that a newer search or refresh has since replaced is dropped; each
        // search sets a new searchPath string.
        String requestedSearchPath = searchPath;

        //callbacks
        ///////////////////////////////////////////////////////////////////////////////////////
        Networker.Callback failureCallback = (data, maxPage, errorMessage) -> {
            if (requestedSearchPath != searchPath) {
                return;
            }
            // Gives the list an adapter even when the very first request fails.
            if (recyclerView.getAdapter() == null) {
                EventCardAdapter adapter = new EventCardAdapter(null);
                recyclerView.setAdapter(adapter);
            }
            setNotRefreshing();
        };


        Networker.Callback gotGoogleAddressCallback = (data, maxPage, errorMessage) -> {
            if (requestedSearchPath != searchPath) {
                return;
            }
            // Address results are reshaped into entries with a name field so the same type-based
            // adapter can show them.
            JSONArray formattedGoogleAddresses = formatGoogleAddresses(data);

            RecyclerView.Adapter googleAddressAdapter = getAdapter(formattedGoogleAddresses);

            // A title row and the address section are added after the main section of the existing
            // joiner.
            rvJoiner.add(new JoinableLayout(R.layout.section_title_locations));
            addSectionToRvJoiner(rvJoiner, googleAddressAdapter);
            setNotRefreshing();
        };


        Networker.Callback gotFirstSectionObjects = (data, maxPage, errorMessage) -> {
            if (requestedSearchPath != searchPath) {
                return;
            }

            // Advances on every reply of this kind, even one without a data array.
            firstSectionPage++;
            firstSectionPageMax = maxPage;
            JSONArray objectsArray = data.optJSONArray("data");

            if (objects == null) {
                // A reply without a data array starts an empty list.
                objects = objectsArray != null ? objectsArray : new JSONArray();

                rvJoiner = new RvJoiner();

                // The local section appears only in the unfiltered list and only when it has
                // items.
                if (searchPath == null && localObjects.length() != 0) {
                    RecyclerView.Adapter localAdapter = getAdapter(localObjects);
                    rvJoiner.add(new JoinableLayout(R.layout.section_title_your_venues));
                    addSectionToRvJoiner(rvJoiner, localAdapter);
                }

                otherAdapter = getAdapter(objects);
                rvJoiner.add(new JoinableLayout(R.layout.section_title_venues));
                addSectionToRvJoiner(rvJoiner, otherAdapter);

                recyclerView.setAdapter(rvJoiner.getAdapter());
                // When the first page is empty or was already the last, and an address search is
                // set up, the address lookup follows. For example, maxPage 1 leaves page 2 > 1.
                // Returning skips setNotRefreshing, so the spinner stays until the address reply.
                if ((objects.length() == 0 || firstSectionPage > firstSectionPageMax)
                        && "googleAddress".equals(secondSearchPath)
                        && googleAddressToSearch != null) {
                    Norsalia.getInstance().networker.getGoogleAddress(googleAddressToSearch, gotGoogleAddressCallback, failureCallback);
                    return;
                }
            } else {
                // A later page without a data array appends nothing.
                if (objectsArray == null) {
                    return;
                }

                // Taken before appending, so it is the position of the first new row within the
                // main adapter.
                int previousLength = objects.length();
                int itemsAdded = 0;
                for (int i = 0; i < objectsArray.length(); i++) {
                    try {
                        // An item whose get fails is skipped and not counted in itemsAdded.
                        objects.put(objectsArray.get(i));
                        itemsAdded++;
                    } catch (JSONException e) {

                    }
                }


                // Reports the appended range to the main section's own adapter; the joiner moves
                // it past the rows of the earlier sections.
                otherAdapter.notifyItemRangeInserted(previousLength, itemsAdded);
                if ((objectsArray.length() == 0 || firstSectionPage > firstSectionPageMax)
                        && "googleAddress".equals(secondSearchPath)
                        && googleAddressToSearch != null) {
                    Norsalia.getInstance().networker.getGoogleAddress(googleAddressToSearch, gotGoogleAddressCallback, failureCallback);
                    return;
                }
            }

            setNotRefreshing();
        };



        //calls
        ///////////////////////////////////////////////////////////////////////////////////////
        if (searchPath == null) {

            spinner.setVisibility(View.VISIBLE);
            noObjectsLabel.setVisibility(View.INVISIBLE);

            // The unfiltered path is requested on every call, with no check against the page
            // maximum.
            Norsalia.getInstance().networker.userCallApi(
                    path,
                    false,
                    firstSectionPage,
                    Request.Method.GET,
                    new HashMap<>(),
                    gotFirstSectionObjects,
                    failureCallback);

        } else if (firstSectionPage <= firstSectionPageMax) {
            // A search stops asking once its page passes the maximum from the last reply.
            spinner.setVisibility(View.VISIBLE);
            noObjectsLabel.setVisibility(View.INVISIBLE);
            Norsalia.getInstance().networker.userCallApi(
                    searchPath,
                    false,
                    firstSectionPage,
                    Request.Method.GET,
                    new HashMap<>(),
                    gotFirstSectionObjects,
                    failureCallback);

        }
    }

    /**
     * Wraps an adapter so the joiner can place its rows after those already added.
     */
    private void addSectionToRvJoiner(RvJoiner rvJoiner, RecyclerView.Adapter adapter) {
        rvJoiner.add(new JoinableAdapter(adapter));
    }

    /**
     * Only type "venueStubs" gets an adapter; any other type returns null.
     */
    private RecyclerView.Adapter getAdapter(JSONArray objects) {
        switch (type) {
            case "venueStubs":
                VenueStubAdapter adapter = new VenueStubAdapter(objects);
                adapter.setOnClickFunction(onClickFunction);
                return adapter;
            default:
                return null;
        }
    }


    /**
     * Keeps only results with a non-empty formatted_address; optString gives "" when it is
     * missing. For example, three results with one lacking it give two entries, each holding its
     * address under "name".
     */
    private JSONArray formatGoogleAddresses(JSONObject addresses) {

        JSONArray formattedAddresses = new JSONArray();

        JSONArray results = addresses.optJSONArray("results");
        if (results != null) {
            for (int i = 0; i < results.length(); i++) {
                JSONObject addressEntry = new JSONObject();

                JSONObject tempAddressObj = results.optJSONObject(i);
                if (tempAddressObj != null) {
                    String formattedAddress = tempAddressObj.optString("formatted_address");

                    if (!formattedAddress.equals("")) {
                        try {
                            addressEntry.put("name", formattedAddress);
                            formattedAddresses.put(addressEntry);
                        } catch (JSONException e) {
                        }
                    }
                }
            }
        }
        return formattedAddresses;
    }



    //support
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void setNotRefreshing() {
        // Clearing loading lets scrolling fetch the next page again; every status view is hidden,
        // the no-objects label included.
        loading = false;
        spinner.setVisibility(View.INVISIBLE);
        loadingLabel.setVisibility(View.INVISIBLE);
        noObjectsLabel.setVisibility(View.INVISIBLE);
        swipeToRefresh.setRefreshing(false);
    }

    /**
     * Leaves search mode and starts over from page 1 of path; because objects is null, the next
     * reply rebuilds all sections.
     */
    public void refresh() {
        searchPath = null;
        objects = null;
        firstSectionPage = 1;
        firstSectionPageMax = 1;
        recyclerView.swapAdapter(null, true);
        firstSectionPage = 1;
        getObjects();
    }





    /**
     * Uses the searchPath set beforehand through setSearchPath. The empty joiner clears the old
     * rows at once, and the first reply installs a new one.
     */
    public void search() {
        objects = null;
        rvJoiner = new RvJoiner();
        recyclerView.swapAdapter(rvJoiner.getAdapter(), true);
        firstSectionPage = 1;
        firstSectionPageMax = 1;
        getObjects();
    }




    //getters and setters
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void setType(String type) {
        this.type = type;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public void setSearchPath(String path) {
        searchPath = path;
    }

    public void setSecondSearchPath(String path) {
        secondSearchPath = path;
    }

    public void setGoogleAddressToSearch(String address) {
        googleAddressToSearch = address;
    }

    public void setNoObjectsText(String text) {
        noObjectsText = text;
    }

    public void setLoadingText(String text) {
        loadingText = text;
    }

    /**
     * Must be set to a non-null array before the first unfiltered reply.
     */
    public void setLocalObjects(JSONArray objects) {
        this.localObjects = objects;
    }

    public void setLocalObjectsLabel(String text) {
        localObjectsLabelString = text;
    }

    /**
     * Passed to each VenueStubAdapter built after this call; adapters built earlier keep the old
     * value.
     */
    public void setOnClickFunction(Networker.Callback callback) {
        this.onClickFunction = callback;
    }

}
