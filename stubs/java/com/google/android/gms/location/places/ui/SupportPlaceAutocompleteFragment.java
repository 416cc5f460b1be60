/*
 * Stand-in for the Places API's SupportPlaceAutocompleteFragment (play-services-places is not
 * served). Its view is a plain search line. It keeps its filter and its PlaceSelectionListener;
 * a run delivers a pick with getPlaceSelectionListener().onPlaceSelected(place).
 */
package com.google.android.gms.location.places.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.location.places.AutocompleteFilter;

public class SupportPlaceAutocompleteFragment extends Fragment {
    private AutocompleteFilter filter;
    private PlaceSelectionListener placeSelectionListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tapping this line does nothing, unlike the real fragment, which opens the autocomplete
        // search.
        TextView searchV = new TextView(inflater.getContext());
        searchV.setHint(android.R.string.search_go);
        searchV.setPadding(24, 24, 24, 24);
        searchV.setBackgroundColor(0xFFFFFFFF);
        return searchV;
    }

    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    public AutocompleteFilter getFilter() {
        return filter;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        placeSelectionListener = listener;
    }

    public PlaceSelectionListener getPlaceSelectionListener() {
        return placeSelectionListener;
    }
}
