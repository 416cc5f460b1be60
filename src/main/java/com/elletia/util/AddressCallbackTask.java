/*
 * Looks up a street address for a map point off the main thread: doInBackground reverse-geocodes
 * the point through Utils, and onPostExecute passes the result to the listener on the UI thread.
 */
package com.elletia.util;

import android.content.Context;
import android.location.Address;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

public class AddressCallbackTask extends AsyncTask<LatLng, Void, Address> {
    private Context context;
    private AddressCallbackListener addressListener;

    public interface AddressCallbackListener {
        void onAddressReceived(Address address);
    }

    public AddressCallbackTask(Context context, AddressCallbackListener listener) {
        super();
        this.context = context;
        this.addressListener = listener;
    }

    /**
     * Only the first point is used; any further arguments are ignored.
     */
    protected Address doInBackground(LatLng... osmLatLon) {
        return Utils.reverseGeoCode(context, osmLatLon[0].latitude, osmLatLon[0].longitude);
    }

    protected void onPostExecute(Address adr) {
        addressListener.onAddressReceived(adr);
        super.onPostExecute(adr);
    }
}
