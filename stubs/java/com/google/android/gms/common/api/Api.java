// Stand-in for Play services' Api: names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api {
}
