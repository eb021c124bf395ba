// Stand-in for Google Play services' ConnectionResult (a push service is not rebuilt), written from this app's calls; not the original.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
