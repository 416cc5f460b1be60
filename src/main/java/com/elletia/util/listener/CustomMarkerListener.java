/*
 * Callback that places a map marker for an event, selected or not, and returns it.
 */
package com.elletia.util.listener;

import com.google.android.gms.maps.model.Marker;
import com.elletia.model.EventInfo;

public interface CustomMarkerListener {

    public Marker placeMarker(EventInfo eventInfo, boolean isSelected);

}
