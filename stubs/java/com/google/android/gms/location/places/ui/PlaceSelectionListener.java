/*
 * Stand-in for the Places API's PlaceSelectionListener: told of the place picked in the
 * autocomplete fragment, or of the search error.
 */
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
