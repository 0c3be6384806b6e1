/*
 * Sends the app's JSON API calls through the shared Volley queue and hands each result to a
 * success or error Callback; it also geocodes addresses, loads network images, cancels queued
 * requests and picks the Pusher key. Each call method builds the URL from an ApiSettings base plus
 * the path and queues an ApiRequest. On a reply it passes the "jsonResponse" object and "maxPage"
 * to the success callback; on an error it passes a message from getErrorMessage to the error
 * callback. The user variants add the current user's auth headers, flatten v3 replies with
 * NewV3Parser, and send a 401 to on401 instead of the error callback.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.norsalia.norsalia_android.Controllers.Login;
import com.norsalia.norsalia_android.Models.Norsalia;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Networker {

    /**
     * Holds only the most recently built request. The 401 checks in the error listeners read the
     * status code of their own call's request instead, since a newer call replaces this one.
     */
    private ApiRequest request;

    private ApiSettings apiSettings = ApiSettings.getInstance();
    private Context context;

    /**
     * All listeners pass through here, so success callbacks get a null message, and error
     * callbacks get null data and a maxPage of 0.
     */
    private void run(final JSONObject data, final int maxPage, Callback callback, final String errorMessage){
            callback.operation(data, maxPage, errorMessage);
    }

    public interface Callback {
        void operation(JSONObject data, int maxPage, String errorMessage);
    }


    public Networker(Context context) {
        this.context = context;
    }


    /**
     * Sends no auth headers and has no 401 handling, so every failure goes to errorCallback. The
     * reply is passed on unparsed even when v3 is true; here v3 only picks the base address.
     * maxPage is 0 and data is null when the reply lacks those keys.
     */
    public void nonUserCallApi(String path, boolean v3, int method, HashMap<Object,Object> params, final Callback successCallback, final Callback errorCallback){

        String url = v3 ? apiSettings.getServerIpV3() + path : apiSettings.getServerIp() + path;
        request = new ApiRequest(method, url, new JSONObject(params), response -> {
            int maxPage = response.optInt("maxPage");
            JSONObject jsonResponse = response.optJSONObject("jsonResponse");
            run(jsonResponse, maxPage, successCallback, null);
        }, error -> {
            String errorMessage = getErrorMessage(error);
            run(null, 0, errorCallback, errorMessage);
        });

        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }


    /**
     * Works like nonUserCallApi but adds auth headers and v3 parsing; a 401 goes to on401, and
     * errorCallback is not called for it.
     */
    public void userCallApi(String path, boolean v3, int method, HashMap<Object,Object> params, final Callback successCallback, final Callback errorCallback) {

        String url = v3 ? apiSettings.getServerIpV3() + path : apiSettings.getServerIp() + path;
        // Each call gets a new parser, because the parser keeps the reply's included list in a
        // field while it parses.
        final NewV3Parser v3Parser = new NewV3Parser();
        // This one-slot holder lets the error listener, built inside the constructor call, reach
        // its own request, which a local cannot do from its own initializer.
        final ApiRequest[] thisRequest = new ApiRequest[1];
        request = thisRequest[0] = new ApiRequest(method, url, new JSONObject(params), response -> {
            int maxPage = response.optInt("maxPage");
            JSONObject jsonResponse = response.optJSONObject("jsonResponse");

            if(v3){
                JSONObject parsedObj = v3Parser.parseObject(jsonResponse);
                run(parsedObj, maxPage, successCallback, null);
            }else{
                run(jsonResponse, maxPage, successCallback, null);
            }

        }, error -> {
            if(thisRequest[0].getStatusCode() == 401) {
                on401();
            } else {
                String errorMessage = getErrorMessage(error);
                run(null, 0, errorCallback, errorMessage);
            }

        }){
            @Override
            public Map<String,String> getHeaders(){
                Map<String, String> headers = new HashMap<>();
                headers.put("uid", Norsalia.getInstance().user.getUid());
                headers.put("client", Norsalia.getInstance().user.getClient());
                headers.put("access-token", Norsalia.getInstance().user.getAuthenticationToken());
                return headers;
            }
        };

        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }


    /**
     * A null page sends no page parameter; unlike the other overload, this one tags the request.
     */
    public void userCallApi(String path, boolean v3, Integer page, int method, HashMap<Object,Object> params, final Callback successCallback, final Callback errorCallback) {

        String pathString;

        if(v3){
            pathString = apiSettings.getServerIpV3() + path;
        }else{
            pathString = apiSettings.getServerIp() + path;
        }

        // The separator depends on path, not the full URL. The v3 path "events?sort=name" with
        // page 2 gives "...events?sort=name&page[number]=2"; the non-v3 path "events" with page 3
        // gives "...events?page=3".
        if(page != null){
            if(v3){
                pathString = pathString + (path.contains("?") ? "&page[number]=" + page : "?page[number]=" + page);
            }else{
                pathString = pathString + (path.contains("?") ? "&page=" + page : "?page=" + page);
            }
        }

        final NewV3Parser v3Parser = new NewV3Parser();
        final ApiRequest[] thisRequest = new ApiRequest[1];

        request = thisRequest[0] = new ApiRequest(method, pathString, new JSONObject(params), response -> {
            int maxPage = response.optInt("maxPage");
            JSONObject jsonResponse = response.optJSONObject("jsonResponse");

            if(v3){
                JSONObject parsedObj = v3Parser.parseObject(jsonResponse);
                run(parsedObj, maxPage, successCallback, null);
            }else{
                run(jsonResponse, maxPage, successCallback, null);
            }
        }, error -> {
            if(thisRequest[0].getStatusCode() == 401) {
                on401();
            } else {
                String errorMessage = getErrorMessage(error);
                run(null, 0, errorCallback, errorMessage);
            }

        }){
            @Override
            public Map<String,String> getHeaders(){
                Map<String, String> headers = new HashMap<>();
                headers.put("uid", Norsalia.getInstance().user.getUid());
                headers.put("client", Norsalia.getInstance().user.getClient());
                headers.put("access-token", Norsalia.getInstance().user.getAuthenticationToken());
                return headers;
            }
        };

        // The tag is the bare path, so clearRequestQueueFilteredTag(path) cancels every queued
        // page of that listing.
        request.setTag(path);

        VolleySingleton.getInstance(context).addToRequestQueue(request);
    }


    /**
     * Expects the error text to be a JSON body: it tries errors.full_messages[0], then a top-level
     * "message", and otherwise returns null. {"errors":{"full_messages":["Email taken"]}} gives
     * "Email taken". Non-JSON or null text gives null, and so does an empty full_messages with no
     * message.
     */
    private String getErrorMessage(VolleyError volleyError){
        String fullErrorString = volleyError.getMessage();
        String string;

        try{
            JSONObject object = new JSONObject(fullErrorString).getJSONObject("errors");
            JSONArray jsonArray = object.getJSONArray("full_messages");

            string = jsonArray.getString(0);
        }catch (Exception e){
            try {
                string = new JSONObject(fullErrorString).getString("message");
            } catch (Exception e1) {
                string = null;
            }
        }

        return string;
    }


    public void getGoogleAddress(String address, Callback successCallback, Callback errorCallback){
        String pathString;
        pathString = apiSettings.getGeocodingIp() + "maps/api/geocode/json?address=" + Uri.encode(address) + "&sensor=true";

        // Passes the geocoding reply through; errors carry no message.
        request = new ApiRequest(Request.Method.GET, pathString, null, response -> run(response.optJSONObject("jsonResponse"), 0, successCallback, null), error -> run(null, 0, errorCallback, null));
        VolleySingleton.getInstance(context).addToRequestQueue(request);

    }


    /**
     * Live and Staging have their own Pusher keys; every other server gets the development key.
     */
    public String getPusherAppKey(){

        String pusherAppKey;
        ApiSettings.ApiServer currentServer = ApiSettings.getInstance().currentlyPointing;
        switch(currentServer){
            case Live:
                pusherAppKey = "PUSHER_LIVE_APP_KEY";
                break;
            case Staging:
                pusherAppKey = "PUSHER_STAGING_APP_KEY";
                break;
            default:
                pusherAppKey = "PUSHER_DEVELOPMENT_APP_KEY";
                break;
        }
        return pusherAppKey;
    }


    /**
     * Returns whether the URL was loaded; for a rejected URL it sets a null URL on the view
     * instead. url must be non-null, since isValidUrl calls methods on it.
     */
    public boolean setImageFromUrl(NetworkImageView networkImageView, String url){
        ImageLoader imageLoader = VolleySingleton.getInstance(context).getImageLoader();
        if(isValidUrl(url)){
            networkImageView.setImageUrl(url, imageLoader);
            return true;
        }else{
            networkImageView.setImageUrl(null, imageLoader);
            return false;
        }
    }

    /**
     * Cancels everything in the queue whatever its tag. Volley delivers no reply for cancelled
     * requests, so their callbacks never run.
     */
    public void clearRequestQueue() {
        VolleySingleton.getInstance(context).getRequestQueue().cancelAll(request -> true);
        Log.d("Networker", "Request Queue Cleared");
    }

    /**
     * Untagged requests never match; of this class's requests, only the paged userCallApi ones
     * carry a tag.
     */
    void clearRequestQueueFilteredTag(final Object tag) {
        VolleySingleton.getInstance(context).getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                if (request.getTag() != null && request.getTag().equals(tag)) {
                    Log.d("Networker", "Request With Tag " + tag + " Cleared");
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Rejects the literal text "null" and any URL containing "placeholders".
     */
    private boolean isValidUrl(String url){
        return !url.contains("placeholders") && !url.equals("null");
    }

    /**
     * Cancels all queued requests through the Norsalia singleton's Networker, shows a toast, opens
     * Login with auto-login off, and then clears the stored user. NEW_TASK lets the start work
     * from a non-Activity context, and CLEAR_TOP finishes the screens above an existing Login.
     */
    private void on401(){
        Log.d("Networker", "User Unauthorized");

        Intent intent = new Intent(context.getApplicationContext(), Login.class);
        intent.putExtra("shouldAutoLogin", false);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        Norsalia.getInstance().networker.clearRequestQueue();
        Toast.makeText(context, "User Unauthorized", Toast.LENGTH_SHORT).show();
        context.startActivity(intent);
        Norsalia.getInstance().user.clearUser();
    }
}
