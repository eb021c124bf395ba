// Stand-in for Google Play services' GoogleCloudMessaging (a push service is not rebuilt), written from this app's calls; not the original.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

/**
 * Registration without a network: the registration id is made from the app's package name and
 * the sender id. Push messages reach the app as the com.google.android.c2dm.intent.RECEIVE
 * broadcast.
 */
public class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context.getApplicationContext());
		}
		return instance;
	}

	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		// Fixed per sender here; GCM gets ids from its servers.
		return context.getPackageName() + ":" + senderId;
	}
}
