/*
 * Looks up the English country name for a latitude and longitude off the main thread and reports
 * it to a listener. setContext and setListener must be called before execute, because
 * doInBackground hands the context to Geocoder and onPostExecute calls the listener without a null
 * check.
 */
package com.melnebex.hseq.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.util.List;
import java.util.Locale;

public class ReverseGeocoding extends AsyncTask<Double, Void, String> {

    public interface ReverseGeocodingListener {
        public void onResultsFound(final String country);
        public void onFailure();
    }

    private ReverseGeocodingListener listener;
    private Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(ReverseGeocodingListener listener) {
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Double... params) {
        Geocoder coder = new Geocoder(this.context, Locale.ENGLISH);
        List<Address> address;

        // execute must get the latitude first and the longitude second.
        Double lat = params[0];
        Double lng = params[1];

        try {
            // May throw an IOException
            address = coder.getFromLocation(lat, lng, 1);
            // An empty list makes get(0) throw; the catch turns that into null, so onFailure runs.
            if (address != null)
                return address.get(0).getCountryName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String country) {
        super.onPostExecute(country);
        // Runs on the main thread with doInBackground's result; null, from an exception or a
        // missing country name, selects onFailure.
        if (country == null)
            this.listener.onFailure();
        else {
            Log.d("GEOCODING", country);
            this.listener.onResultsFound(country);
        }

    }
}
