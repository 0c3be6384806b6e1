package com.norsalia.norsalia_android.Models.SupportModels;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.norsalia.norsalia_android.Models.Norsalia;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps every reply as {"jsonResponse": body, "maxPage": n} so callers get paging data alongside
 * the body.
 */
public class ApiRequest extends JsonObjectRequest {

    private int statusCode;


    ApiRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);

        // The first try waits 2500 ms. Up to 3 retries follow the first attempt of a GET; other
        // methods create or change data, so they are sent once. A backoff multiplier of 1.0
        // doubles the timeout for each retry.
        setRetryPolicy(new DefaultRetryPolicy(
                DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                method == Method.GET ? 3 : 0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }


    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        JSONObject jsonResponse;
        statusCode = response.statusCode;
        // Auth headers are stored from every parsed reply that carries them, including errors that reach this
        // method, before the body is read.
        setUserHeaders(response.headers);
        Response result;
        try {
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
            jsonResponse = new JSONObject(jsonString);
            int maxPage = calculateMaxPage(jsonResponse, response.headers);
            JSONObject responseBundle = new JSONObject();
            responseBundle.put("jsonResponse", jsonResponse);
            responseBundle.put("maxPage", maxPage);
            result = Response.success(responseBundle, HttpHeaderParser.parseCacheHeaders(response));

        } catch (Exception e) {
            // A body that is not a JSON object is retried as a top-level array and wrapped under
            // "data", so callers read both shapes the same way.
            try {

                String jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                JSONArray jsonArray = new JSONArray(jsonString);
                jsonResponse = new JSONObject();
                jsonResponse.put("data", jsonArray);
                int maxPage = calculateMaxPage(jsonResponse, response.headers);
                JSONObject responseBundle = new JSONObject();
                responseBundle.put("jsonResponse", jsonResponse);
                responseBundle.put("maxPage", maxPage);
                result = Response.success(responseBundle, HttpHeaderParser.parseCacheHeaders(response));

            } catch (Exception f) {

                // An empty or non-JSON body with a 2xx status counts as success with an empty
                // object, so that bundle has no "jsonResponse" or "maxPage" key.
                if (statusCode >= 200 && statusCode <= 299) {
                    result = Response.success(new JSONObject(), HttpHeaderParser.parseCacheHeaders(response));
                } else {
                    result = Response.error(new VolleyError(f));
                }
            }
        }

        return result;
    }


    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {

        // Replaces the error with one whose message is the raw response body; the status is kept
        // first so the 401 check can read it.
        if (volleyError.networkResponse != null) {
            statusCode = volleyError.networkResponse.statusCode;
        }
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            volleyError = new VolleyError(new String(volleyError.networkResponse.data));
        }

        return volleyError;
    }


    public int getStatusCode() {
        return statusCode;
    }




    /**
     * Copies the Access-Token, Uid and Client headers onto the shared user. A reply without them
     * leaves the user's headers as they are.
     */
    private void setUserHeaders(Map<String, String> headers) {
        try {
            if (headers.get("Access-Token") == null) { return; }
            Norsalia.getInstance().user.setAuthenticationToken(headers.get("Access-Token"));
            Norsalia.getInstance().user.setUid(headers.get("Uid"));
            Norsalia.getInstance().user.setClient(headers.get("Client"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Page count is ceil(total / limit). For example, total 45 and size 20 give 3. Returns -1 when
     * no paging data can be read.
     */
    private int calculateMaxPage(JSONObject response, Map<String, String> headers) {


        JSONObject metaData = response.optJSONObject("meta");
        if (metaData != null) {
            JSONObject pageData = metaData.optJSONObject("page");
            if (pageData != null) {
                int limit = pageData.optInt("size");
                int total = pageData.optInt("total");

                // A missing "size" reads as 0, and then total/0.0 casts to Integer.MAX_VALUE, or
                // to 0 when total is also 0.
                return (int) Math.ceil((double) total/limit);
            }
        }
        else {
            //if page data is not stored in response, look in header
            try {
                // Header paging is only used when "meta" is absent. If "meta" exists without
                // "page", the result is -1.
                int limit = Integer.parseInt(headers.get("X-Limit"));
                int total = Integer.parseInt(headers.get("X-Total"));
                return (int) Math.ceil((double) total/limit);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return -1;
    }






}
