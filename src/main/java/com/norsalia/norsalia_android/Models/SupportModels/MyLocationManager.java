/*
 * Reads the device's last known location through Google Play services and broadcasts it to
 * listeners. Once the client connects, onConnected runs requestLocation, which asks for
 * fine-location permission at most once, checks that GPS is on and then either reads the last
 * location or asks the interface to show a no-GPS alert. A location that is found cancels queued
 * requests under two tags and is sent in a LOC_SERVICE broadcast. MyReceiver takes one such
 * broadcast, updates its TabBundle's path and refreshes it. calculateDistance is a separate
 * haversine helper.
 */
package com.norsalia.norsalia_android.Models.SupportModels;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.norsalia.norsalia_android.Models.Norsalia;

public class MyLocationManager implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    public interface MyLocationManagerInterface {
        void showAlertMessageNoGps();
    }



    private Context context;
    public MyLocationManagerInterface locationManagerInterface;

    private Location currLocation;
    private GoogleApiClient googleApiClient;
    private LocationManager locationManager;
    /**
     * Set after the first permission prompt; from then on requestLocation does nothing until
     * permission is granted, so the user is not prompted again.
     */
    private boolean flagAskedForLocPermission;

    /**
     * Action of the location broadcast; a receiver must filter on this string to get it.
     */
    public static String LOC_SERVICE = "LocationChanged";
    /**
     * The activity's permission-result callback receives this code.
     */
    public static final int LOCATION_REQUEST_CODE = 99;





    //constructor
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public MyLocationManager(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        googleApiClient = new GoogleApiClient.Builder(context, this, this)
                .addApi(LocationServices.API)
                .build();
    }




    //getters / setters
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public Location getCurrLocation() {

        return currLocation;
    }

    public GoogleApiClient getGoogleApiClient() {
        return googleApiClient;
    }

    public boolean hasGpsService() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }





    //get location
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void requestLocation() {

        // Not asked yet: go on. Asked and granted: go on. Asked and denied: do nothing.
        if (!flagAskedForLocPermission || checkLocPerm()) {
            if (!checkLocPerm()) {
                // The prompt is shown on the activity held by Norsalia, and its answer comes back
                // later; this method does not wait for it.
                ActivityCompat.requestPermissions(
                        Norsalia.getInstance().currActivity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        LOCATION_REQUEST_CODE);
                flagAskedForLocPermission = true;
            } else {
                if (hasGpsService()) {
                    getLocationWithPermissionAndGps();
                } else {
                    // locationManagerInterface must be set before this point, since a null value
                    // throws here.
                    locationManagerInterface.showAlertMessageNoGps();
                }
            }
        }
    }



    private boolean checkLocPerm() {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }






    //google play services
    ///////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Every connection runs the permission and GPS checks again.
        requestLocation();
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }


    public void getLocationWithPermissionAndGps() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Returns the last cached fix, which can be null.
            currLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            if (currLocation == null) {
                Toast.makeText(context, "Unable to trace your location.", Toast.LENGTH_LONG).show();
            } else {
                // Queued requests with these two tags are cancelled before the broadcast that
                // refreshes the lists.
                Norsalia.getInstance().networker.clearRequestQueueFilteredTag("venues?include=location,owner");
                Norsalia.getInstance().networker.clearRequestQueueFilteredTag("events?include=game,host,location");
                setBroadcast();
            }
        }
    }

    private void setBroadcast() {
        Intent intent = new Intent(MyLocationManager.LOC_SERVICE);
        // MyReceiver reads these two extra names.
        intent.putExtra("latitude", currLocation.getLatitude());
        intent.putExtra("longitude", currLocation.getLongitude());
        context.sendBroadcast(intent);
    }




    //support
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public void clear() {
        // Drops only the stored location; the permission flag is kept.
        currLocation = null;
    }



    /**
     * Haversine distance in meters on a sphere of radius 6371 km. For example, two points one
     * degree of latitude apart on the same meridian give c ≈ 0.017453 rad and about 111,195 m.
     */
    public double calculateDistance(double lat1, double lng1, double lat2, double lng2) {

        final double radiusEarth = 6371 * Math.pow(10, 3);

        double lat1Radians = toRadians(lat1);
        double lat2Radians = toRadians(lat2);
        double deltaLat = toRadians(lat2 - lat1);
        double deltaLng = toRadians(lng2 - lng1);

        double a = Math.pow(Math.sin(deltaLat / 2), 2) +
                Math.cos(lat1Radians) * Math.cos(lat2Radians) * Math.pow(Math.sin(deltaLng / 2), 2);

        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        return radiusEarth * c;
    }

    private double toRadians(double num) {
        return Math.PI * num / 180;
    }




    //classes
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public class MyReceiver extends BroadcastReceiver {

        TabBundle tabBundle;

        public MyReceiver(TabBundle tabBundle) {
            this.tabBundle = tabBundle;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0.
            double lat = intent.getDoubleExtra("latitude", 0);
            double lng = intent.getDoubleExtra("longitude", 0);
            tabBundle.updatePath(lat, lng);
            tabBundle.refresh();
            // Unregisters after the first broadcast, so each registration handles one location
            // update.
            context.unregisterReceiver(this);

        }
    }
}
