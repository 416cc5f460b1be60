/*
 * Callback that receives a location and whether it is the current position.
 */
package com.elletia.util.listener;

import com.google.android.gms.maps.model.LatLng;

public interface LocationBroadcastListener {

    void onLocationReceived(LatLng latLng, boolean isCurLatLng);

}
