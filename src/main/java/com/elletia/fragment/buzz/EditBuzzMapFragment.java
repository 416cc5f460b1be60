/*
 * Shows a map for choosing a post's location and keeps exactly one red marker on it, labelled with
 * a nearby address. The host activity supplies the map's owner and a CustomAddressListener. Once
 * the child SupportMapFragment's map is ready, the fragment asks the host for the final location.
 * Location updates arrive through onLocationReceived, and map taps place the marker directly and
 * report the point to the host. Either path can start a reverse-geocode AddressCallbackTask whose
 * result fills the marker's snippet. A new task cancels the previous one.
 */
package com.elletia.fragment.buzz;

import android.content.Context;
import android.location.Address;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.Tracker;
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
import com.elletia.model.EventInfo;
import com.elletia.util.AddressCallbackTask;
import com.elletia.util.Utils;
import com.elletia.util.listener.CustomAddressListener;
import com.elletia.util.listener.CustomMarkerListener;
import com.elletia.util.listener.LocationBroadcastListener;

public class EditBuzzMapFragment extends Fragment implements CustomMarkerListener,
    LocationBroadcastListener, AddressCallbackTask.AddressCallbackListener, OnMapReadyCallback {
  /**
   * EditBuzzMapFragment
   * 
   * Assesses the user's current location via the location broadcast, and handles all the marker
   * placement.
   */

  private Marker marker;
  /**
   * Stays null until onMapReady, so placeMarker does nothing before the map is ready.
   */
  private GoogleMap map;
  private SupportMapFragment fragment;
  /**
   * Keeps the latest reverse-geocode task so that a newer request, onPause or onDestroy can cancel
   * it.
   */
  private AddressCallbackTask addressTask;
  private Tracker mTracker;

  private AppCompatActivity parentActivity;
  private CustomAddressListener customAddressListener;

  /**
   * Static, so it is shared by all instances; onCreate replaces it and each tap rewrites only its
   * position before reuse.
   */
  private static EventInfo tapEvent;

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // Both casts throw ClassCastException unless the host is an AppCompatActivity implementing
    // CustomAddressListener.
    parentActivity = (AppCompatActivity) context;
    customAddressListener = (CustomAddressListener) context;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    /* Create tapEvent object - used if user tap on map */
    tapEvent = new EventInfo(null, getString(R.string.new_post_marker_title), null);

    // Obtain the shared Tracker instance.
    ElleTia application = (ElleTia) parentActivity.getApplication();
    mTracker = application.getDefaultTracker();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.edit_buzz_map_fragment, container, false);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The map fragment is created here, and onStart depends on this having run because fragment is
    // null before it.
    fragment = SupportMapFragment.newInstance();
    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
    fragmentTransaction.replace(R.id.map, fragment).commit();
  }

  @Override
  public void onStart() {
    super.onStart();
    // Runs on every start, so onMapReady can repeat, re-registering the tap listener and asking
    // the host for the location again.
    fragment.getMapAsync(this);

  }

  @Override
  public void onResume() {
    super.onResume();
    // Report the screen view to Google Analytics
    Utils.gaSendScreenName(mTracker, getClass().getName(), "frag");
  }

  @Override
  public void onPause() {
    // Cancelling keeps a pending geocode from updating a paused screen; onAddressReceived also
    // checks isAdded.
    if (addressTask != null) {
      addressTask.cancel(true);
    }
    super.onPause();
  }

  @Override
  public void onDestroy() {
    if (addressTask != null) {
      addressTask.cancel(true);
    }
    super.onDestroy();
  }

  // MARKER METHODS
  // * ******************************************************************************************** */
  // * ******************************************************************************************** */

  @Override
  public Marker placeMarker(EventInfo info, boolean zoomToLocaiton) {

    if (map != null) {
      // Clearing removes every earlier marker so only the new one remains.
      map.clear();

      // CUSTOMIZE MARKER POSITION and LABEL
      MarkerOptions markerOptions =
          new MarkerOptions().position(info.getLatLong()).title(info.getLabel());
      marker = map.addMarker(markerOptions);
      marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_red));
      marker.showInfoWindow();
      
      // Location fixes pass true and zoom in, while taps pass false so the camera stays where the
      // user is looking.
      if (zoomToLocaiton) {
        CameraPosition cameraPosition = new CameraPosition.Builder().target(info.getLatLong())
            .zoom(18.5f).build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.moveCamera(cameraUpdate);
      }
      
      return marker;
    }

    return null;
  }  

  // BROADCAST LISTENER
  // * ******************************************************************************************** */
  // * ******************************************************************************************** */

  @Override
  public void onLocationReceived(LatLng latlng, boolean locationHidden) {
    if (latlng != null) {
      
      // Place centered marker
      placeMarker(
          new EventInfo(latlng, getString(R.string.new_post_marker_title), null), true);
    }

    // No marker yet (no position, or the map not ready) leaves nothing to label; onMapReady asks
    // the host for the location again.
    if (marker == null) {
      return;
    }
    // A hidden location gets a fixed snippet and no geocoding.
    if (locationHidden) {
      marker.setSnippet(getString(R.string.location_hidden));
    } else {
      displayAddress(latlng);
    }
  }

  private void displayAddress(LatLng latlong) {
    // Cancelling the older task stops a stale address from overwriting the snippet for the newer
    // position.
    if (addressTask != null) {
      addressTask.cancel(true);
    }
    
    addressTask = new AddressCallbackTask(parentActivity, this);
    addressTask.execute(latlong);
  }

  // ADDRESS TASK CALLBACK
  // * ******************************************************************************************** */
  // * ******************************************************************************************** */

  @Override
  public void onAddressReceived(Address address) {
    // Skips results that arrive after the fragment is detached, since getString needs an attached
    // fragment.
    if (isAdded()) {

      if (address != null) {

        String[] addresses = Utils.generateAddresses(address);
        // Index 1 is taken as the short form, so generateAddresses must return at least two
        // entries.
        String shortAddress = addresses[1];

        if (!TextUtils.isEmpty(shortAddress)) {
          // For example, a 45-character address keeps its first 30 characters and a 12-character
          // one keeps all 12, and "..." is appended in both cases.
          int shortAddressLength = (shortAddress.length() < 30) ? shortAddress.length() : 30;

          marker.setSnippet(getString(R.string.near_address_string,
              TextUtils.substring(shortAddress, 0, shortAddressLength) + "..."));
        }
      } else {
        // A null address clears the snippet, whereas an empty short address leaves the previous
        // snippet unchanged.
        marker.setSnippet(null);
      }

      marker.showInfoWindow();
    }
  }

  // GOOGLE MAPS
  // * ******************************************************************************************** */
  // * ******************************************************************************************** */

  @Override
  public void onMapReady(GoogleMap googleMap) {
    map = googleMap;

    // Enable "my location" layer
    if (Utils.checkPermission(parentActivity, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
      map.setMyLocationEnabled(true);
    }

    // Monitor taps on map
    map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
      @Override
      public void onMapClick(LatLng tapLatLng) {
        // Draw marker
        tapEvent.setLatLong(tapLatLng);
        marker = placeMarker(tapEvent, false);  

        // Share the tapped location with the host
        customAddressListener.shareLocationOnTap(tapLatLng);

        // Reverse geocode the tapped location and show the address near it
        displayAddress(tapLatLng);

      }
    });

    // Place marker with location data
    customAddressListener.fetchFinalLocation();

  }

}
