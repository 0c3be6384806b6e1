/*
 * Keeps one shared settings object that picks which backend the app calls. Each getter reads
 * currentlyPointing at the time of the call and maps it to a base URL for the v2 API, the v3 API
 * or geocoding, so changing the field redirects every later request. Geocoding goes to the local
 * server only for Local and to the public Google Maps host for every other choice.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

public class ApiSettings {

    private static ApiSettings apiSettings = new ApiSettings();
    public ApiServer currentlyPointing = ApiServer.Live;


    public enum ApiServer {
        Staging,
        Live,
        Tyler,
        Local
    }


    public static ApiSettings getInstance() {
        return apiSettings;
    }

    public String getServerIp() {
        switch (currentlyPointing) {
            case Staging: return "https://staging.api.service.example/v2/";
            case Live: return "https://api.service.example/v2/";
            case Tyler: return "http://192.168.1.102:3001/v2/";
            case Local: return "http://localhost:3001/v2/";
        }
        // Reached only by an enum value that has no case above; a null currentlyPointing throws in
        // the switch instead.
        return "";
    }

    public String getServerIpV3() {
        switch (currentlyPointing) {
            case Staging: return "https://staging.api.service.example/v3/";
            case Live: return "https://api.service.example/v3/";
            case Tyler: return "http://192.168.1.102:3001/v3/";
            case Local: return "http://localhost:3001/v3/";
        }
        return "";
    }

    public String getGeocodingIp() {
        switch (currentlyPointing) {
            case Local: return "http://localhost:3001/";
            default: return "https://maps.googleapis.com/";
        }
    }
}
