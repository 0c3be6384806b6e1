// Stand-in for Play services' LocationServices: the fused location is the last known GPS location
// of the client's context's LocationManager (null when there is none).
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    /**
     * Ignores whether the client is connected; Play services throws IllegalStateException for an
     * unconnected client.
     */
    public static final FusedLocationProviderApi FusedLocationApi = client ->
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE))
                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
}
