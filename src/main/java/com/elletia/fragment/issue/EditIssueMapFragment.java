/*
 * Shows a map on which the issue location is chosen by tapping, by searching for a place, or from
 * a location pushed by the host NewIssueActivity, and keeps a single marker at that spot. The map
 * is created as a child fragment in onActivityCreated; onMapReady then installs the tap and
 * info-window handlers, registers this fragment as the host's location listener, asks for the
 * final location and sets up the place search box. Each chosen point is placed as a marker, and
 * tapped or searched points are passed back through CustomAddressListener.shareLocationOnTap. An
 * AddressCallbackTask is also started for the point, and its result fills markerAddress and the
 * marker's snippet. Only one lookup runs at a time, and pending ones are cancelled on pause and
 * destroy.
 */
package com.elletia.fragment.issue;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.issue.NewIssueActivity;
import com.elletia.model.EventInfo;
import com.elletia.util.AddressCallbackTask;
import com.elletia.util.Utils;
import com.elletia.util.listener.CustomAddressListener;
import com.elletia.util.listener.CustomMarkerListener;
import com.elletia.util.listener.LocationBroadcastListener;

import java.util.Date;

import org.acra.ACRA;

public class EditIssueMapFragment extends Fragment implements CustomMarkerListener, LocationBroadcastListener,
        AddressCallbackTask.AddressCallbackListener, OnMapReadyCallback, PlaceSelectionListener {

    /**
     * Static, so it is shared by every instance; onCreate rebuilds it with the custom-location
     * title, and each map tap moves this same object to the tapped point before the marker is
     * placed.
     */
    private static EventInfo tapEvent;

    private AppCompatActivity parentActivity;
    private GoogleMap map;
    private CustomAddressListener customAddressListener;
    private Marker marker;
    private String markerAddress;
    private AddressCallbackTask addressTask;
    private SupportPlaceAutocompleteFragment autocompleteFragment;

    public EditIssueMapFragment() {

    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        parentActivity = (AppCompatActivity) context;
        customAddressListener = (CustomAddressListener) parentActivity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tapEvent = new EventInfo(null, getString(R.string.new_issue_custom_loc_marker_title), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.edit_issue_map_fragment, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A new SupportMapFragment replaces whatever occupies R.id.map each time the activity is
        // created, and onMapReady runs once its GoogleMap is available.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        getChildFragmentManager().beginTransaction().replace(R.id.map, mapFragment).commit();
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        if (addressTask != null)
            addressTask.cancel(true);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (addressTask != null)
            addressTask.cancel(true);
        super.onDestroy();
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results to the search fragment, which is assigned in onMapReady, so results
        // must not arrive before the map has been set up.
        autocompleteFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Marker placeMarker(EventInfo event, boolean zoomIn) {
        if (map != null) {
            // Clearing the map first removes every earlier marker, so at most one marker is ever
            // shown.
            map.clear();
            marker = map.addMarker(new MarkerOptions()
                    .position(event.getLatLong())
                    .title(event.getLabel()));
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red));
            marker.showInfoWindow();
            if (zoomIn) {
                // With zoomIn the camera jumps, with no animation, to zoom level 18.5 centred on
                // the point; a map tap passes false so the view stays where the user tapped.
                final CameraPosition cameraLowPosition = new CameraPosition.Builder().target(event.getLatLong())
                        .zoom(18.5f)
                        .build();
                final CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraLowPosition);
                map.moveCamera(cameraUpdate);
            }
            return marker;
        }
        // Returns null while onMapReady has not yet supplied a map, and the marker field is then
        // left unchanged.
        return null;
    }


    @Override
    public void onLocationReceived(LatLng latLng, boolean isMyLocation) {
        // The address lookup starts even when the map is not ready or latLng is null; only the
        // marker placement is guarded.
        displayAddress(latLng);
        if (map != null && latLng != null) {
            // The marker title tells a device location apart from a location the user picked.
            if (isMyLocation) {
                placeMarker(new EventInfo(latLng, getString(R.string.new_issue_my_loc_marker_title), null), true);
            } else {
                placeMarker(new EventInfo(latLng, getString(R.string.new_issue_custom_loc_marker_title), null), true);
            }
        }
    }

    private void displayAddress(LatLng latLng) {
        // Cancels any lookup still in progress so only the newest point is being resolved.
        if (addressTask != null) {
            addressTask.cancel(true);
        }

        addressTask = new AddressCallbackTask(parentActivity, this);
        addressTask.execute(latLng);
    }

    @Override
    public void onAddressReceived(Address address) {
        //this callback can come when fragment is not added to the activity(after onPause) and it requires parent
        //activity to be non-null hence check for isAdded() to see if this fragment is still added to activity.
        if (isAdded()) {
            if (address != null) {
                String[] addresses = Utils.generateAddresses(address);
                markerAddress = addresses[0];

                // The second address string becomes the snippet, cut to at most 30 characters and
                // always followed by "...": a 45-character string gives its first 30 characters
                // plus "...", and a 12-character one gives all 12 plus "...".
                if (!TextUtils.isEmpty(addresses[1])) {
                    int len = addresses[1].length() < 30 ? addresses[1].length() : 30;
                    marker.setSnippet(TextUtils.substring(addresses[1], 0, len) + "...");
                }
                // Showing the info window again redraws it so the new snippet appears.
                marker.showInfoWindow();

            } else {
                // A failed lookup clears the stored address, so tapping the info window shows no
                // toast.
                markerAddress = null;
            }
        }
    }

    /**
     * Unlike the detail fragment's version, this builds and returns a new Bundle holding only the
     * title.
     */
    static public Bundle createBundle(String title) {
        Bundle mBundle = new Bundle();
        mBundle.putString("com.elletia.title", title);
        return mBundle;
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before the null check, so a null map leaves placeMarker returning null.
        map = googleMap;
        if (googleMap != null) {
            // The my-location layer and the top padding that moves the map controls down are
            // applied only when fine location permission is granted.
            if (Utils.checkPermission(parentActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                map.setMyLocationEnabled(true);
                int topPadding = (int) getResources().getDimension(R.dimen.edit_issue_map_top_padding);
                map.setPadding(0, topPadding, 0, 0);
            }
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    // The tapped point is placed without zooming, shared with the host activity,
                    // then sent for address lookup.
                    tapEvent.setLatLong(point);
                    marker = placeMarker(tapEvent, false);
                    customAddressListener.shareLocationOnTap(point);
                    displayAddress(point);
                }
            });

            map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                            getString(R.string.ga_event_category_issue),
                            getString(R.string.ga_event_action_display),
                            getString(R.string.ga_event_label_map_info), null);

                    // The toast appears only once a lookup has produced an address for the current
                    // marker.
                    if (markerAddress != null) {
                        Toast.makeText(parentActivity, markerAddress, Toast.LENGTH_LONG).show();
                    }
                }
            });

        }

        ((NewIssueActivity) parentActivity).setLocationBroadcastListener(this);
        // Registration and the location request happen even when googleMap is null.
        customAddressListener.fetchFinalLocation();


        // setup place search bar
        autocompleteFragment = (SupportPlaceAutocompleteFragment)
                getChildFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        // A new search fragment is built only when the child fragment manager has none in
        // R.id.autocomplete_fragment; the listener and the region-only filter are set only on that
        // new instance.
        if (autocompleteFragment == null) {
            autocompleteFragment = (SupportPlaceAutocompleteFragment)
                    SupportPlaceAutocompleteFragment.instantiate(parentActivity, "com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment");

            autocompleteFragment.setOnPlaceSelectedListener(this);
            AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder()
                    .setTypeFilter(AutocompleteFilter.TYPE_FILTER_REGIONS)
                    .build();
            autocompleteFragment.setFilter(autocompleteFilter);
            // Committed through the activity's fragment manager rather than the child manager
            // searched just above.
            parentActivity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.autocomplete_fragment, autocompleteFragment).commit();
        }
    }


    @Override
    public void onPlaceSelected(Place place) {
        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                getString(R.string.ga_event_category_issue),
                getString(R.string.ga_event_action_view),
                getString(R.string.ga_event_label_issue_map_search_place), null);

        if (map != null) {
            // The place name becomes the marker title and the current time is stored on the event.
            EventInfo event = new EventInfo(place.getLatLng(), (String) place.getName(), new Date());
            marker = placeMarker(event, true);
            customAddressListener.shareLocationOnTap(place.getLatLng());
            displayAddress(place.getLatLng());
        }
    }

    @Override
    public void onError(Status status) {
        // Search errors are reported silently through ACRA as an exception built from the status
        // code and message, and nothing is shown to the user.
        ACRA.getErrorReporter().handleSilentException(new Exception(status.getStatusCode() + " : "
                + status.getStatusMessage()));
    }
}
