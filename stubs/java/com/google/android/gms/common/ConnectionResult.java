// Stand-in for Play services' ConnectionResult (the Play services app is not on the Robolectric device).
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
}
