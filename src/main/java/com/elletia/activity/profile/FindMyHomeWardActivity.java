/*
 * Lets the user pick a home point on a map and resolves it to a ward through a Parse cloud
 * function, saving the ward in shared preferences. The marker follows the camera: a gesture clears
 * it and shows a fixed center pin. When the camera settles, a marker is placed at the center and
 * its address is looked up through AddressCallbackTask, whose result returns to onAddressReceived.
 * A place chosen in the autocomplete fragment places a marker the same way and moves the camera to
 * it. Submit hands the marker position to FetchWardInfoByLocationTask, which on a non-empty reply
 * stores the ward and finishes with RESULT_OK; with no saved ward, the GoogleApiClient connection
 * centers the map on the last known location.
 */
package com.elletia.activity.profile;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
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
import com.google.gson.Gson;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.model.EventInfo;
import com.elletia.util.AddressCallbackTask;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.elletia.util.listener.CustomMarkerListener;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.acra.ACRA;

public class FindMyHomeWardActivity extends AppCompatActivity
        implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        PlaceSelectionListener, CustomMarkerListener, AddressCallbackTask.AddressCallbackListener {

    private SupportPlaceAutocompleteFragment autocompleteFragment;

    private SharedPreferences defaultSharedPreferences;
    /**
     * Shared editor for every write of the ward lookup; nothing reaches storage until its apply
     * call in onPostExecute.
     */
    private SharedPreferences.Editor defaultEditor;
    /**
     * Home coordinates are loaded from preferences in onMapReady and overwritten with the
     * submitted point when a ward is found; until then they hold 0.0.
     */
    private double homeLat;
    private double homeLon;

    private GoogleApiClient mGoogleApiClient;
    private FetchWardInfoByLocationTask fetchWardInfoByLocationTask;
    private GoogleMap mMap;
    private ImageView dummyMarkerV;
    private LatLng mCenterLatLng;
    /**
     * The marker that submit sends. A gesture that clears the map does not reset it; it is
     * replaced when the camera next settles.
     */
    private Marker mMarker;
    /**
     * First display line of the latest looked-up address, shown as a toast on info window click;
     * null when the last lookup returned nothing.
     */
    private String markerAddress;
    private AddressCallbackTask addressTask;
    /**
     * Lets placeMarker add at most one marker per camera settle. It is true once a marker is on
     * the map, and false again after a gesture or a place selection.
     */
    private boolean isMarkerPlaced;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_my_ward);
        setupActionBar();

        // The client is built here but connected only in onStart or onConnectionSuspended, and
        // only when no home ward is saved.
        buildGoogleApiClient();

        // Holds the saved home ward; isHomeWardAssigned reads it, so it must be set before onStart
        // runs.
        defaultSharedPreferences = getSharedPreferences("com.elletia.sharedPref", MODE_PRIVATE);
        defaultEditor = defaultSharedPreferences.edit();
        dummyMarkerV = (ImageView) findViewById(R.id.dummyMarker);
        findViewById(R.id.find_my_ward_btn_submit).setOnClickListener(submitClickListener);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later and asynchronously. Until then mMap is null, and marker and camera
        // calls do nothing.
        mapFragment.getMapAsync(this);

    }

    @Override
    protected void onStart() {
        super.onStart();

        // With a saved home ward the location client is not connected. The camera goes to
        // homeLat/homeLon, and this does nothing while the map is not ready.
        if (isHomeWardAssigned()) {
            moveCameraPosition(new LatLng(homeLat, homeLon));
        } else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a pending address lookup; a new one starts only when a marker is placed again.
        if (addressTask != null) addressTask.cancel(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (addressTask != null) addressTask.cancel(true);
        // A ward lookup still running is dropped with its progress dialog, so no result reaches
        // this dead window.
        if (fetchWardInfoByLocationTask != null && fetchWardInfoByLocationTask.getStatus() == AsyncTask.Status.RUNNING) {
            fetchWardInfoByLocationTask.cancel(true);
            hideWardListLoading();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results so the autocomplete fragment receives its place picker result. A result
        // that arrives before onMapReady has assigned the fragment is not forwarded.
        if (autocompleteFragment != null) autocompleteFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets up the map once available: places the saved home marker if a home ward is assigned,
     * enables the my-location layer when permitted, installs the camera and info window listeners
     * and attaches the place autocomplete fragment.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        if (googleMap != null) {
            googleMap.getUiSettings().setZoomControlsEnabled(true);

            if (isHomeWardAssigned()) {
                // Coordinates are stored as the raw long bits of each double, as written in
                // onPostExecute, so longBitsToDouble restores them exactly; a missing key reads
                // 0L, which decodes to 0.0.
                homeLat = Double.longBitsToDouble(defaultSharedPreferences.getLong("backup_home_latitude", 0));
                homeLon = Double.longBitsToDouble(defaultSharedPreferences.getLong("backup_home_longitude", 0));
                LatLng latLng = new LatLng(homeLat, homeLon);
                EventInfo event = new EventInfo(latLng, "My Home", new Date());
                // zoomIn moves the camera to the home point at zoom 18.
                mMarker = placeMarker(event, true);
                displayAddress(event.getLatLong());
            }

            // The my-location layer needs the fine location permission. The top padding shifts the
            // map's own controls down by that dimension.
            if (Utils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                mMap.setMyLocationEnabled(true);
                int topPadding = (int) getResources().getDimension(R.dimen.edit_issue_map_top_padding);
                mMap.setPadding(0, topPadding, 0, 0);
            }

            mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                @Override
                public void onCameraMoveStarted(int reason) {
                    // Only user gestures and API animations, such as the zoom buttons, drop the
                    // marker and bring back the fixed center pin. Moves with other reasons leave
                    // the marker in place.
                    if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE
                            || reason == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) {
                        mMap.clear();
                        dummyMarkerV.setVisibility(View.VISIBLE);
                        isMarkerPlaced = false;
                    }
                }
            });

            mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {
                    // When a marker is already placed, placeMarker returns null, so mMarker and
                    // its address are kept. One case is after a place selection moved the camera
                    // with isMarkerPlaced still true.
                    mCenterLatLng = mMap.getCameraPosition().target;
                    EventInfo event = new EventInfo(mCenterLatLng, "My Home", new Date());
                    Marker m = placeMarker(event, false);
                    if (m != null) {
                        mMarker = m;
                        displayAddress(mMarker.getPosition());
                    }
                }
            });

            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(),
                            getString(R.string.ga_event_category_profile),
                            getString(R.string.ga_event_action_display),
                            getString(R.string.ga_event_label_map_info),
                            null);

                    // markerAddress stays null until an address comes back, and is set back to
                    // null when a lookup fails, so no empty toast is shown.
                    if (markerAddress != null)
                        Toast.makeText(FindMyHomeWardActivity.this, markerAddress, Toast.LENGTH_LONG).show();
                }
            });
        }

        autocompleteFragment = (SupportPlaceAutocompleteFragment) getSupportFragmentManager().findFragmentById(R.id.autocomplete_fragment);

        // The fragment is created only once. After recreation the fragment manager finds the
        // existing one, and the listener and filter set here are applied to it as well.
        if (autocompleteFragment == null) {
            autocompleteFragment = (SupportPlaceAutocompleteFragment)
                    SupportPlaceAutocompleteFragment.instantiate(this, "com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment");
            getSupportFragmentManager().beginTransaction().replace(R.id.autocomplete_fragment, autocompleteFragment).commit();
        }
        autocompleteFragment.setOnPlaceSelectedListener(this);
        // Restricts suggestions to region-type places.
        AutocompleteFilter autocompleteFilter = new AutocompleteFilter.Builder().setTypeFilter(AutocompleteFilter.TYPE_FILTER_REGIONS).build();
        autocompleteFragment.setFilter(autocompleteFilter);
    }

    View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Does nothing until a marker exists. A running lookup is cancelled so only the latest
            // submission can finish the activity; the point sent is the marker position at click
            // time.
            if (mMarker != null) {
                if (fetchWardInfoByLocationTask != null) fetchWardInfoByLocationTask.cancel(true);
                fetchWardInfoByLocationTask = new FetchWardInfoByLocationTask();
                fetchWardInfoByLocationTask.execute(
                        new ParseGeoPoint(mMarker.getPosition().latitude, mMarker.getPosition().longitude));
            }
        }
    };

    @Override
    public void onConnected(Bundle bundle) {
        // Without permission, a request is shown and the camera is not moved.
        if (!Utils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Utils.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_rationale_location, Constants.PERMISSION_LOCATION_FINE_REQUEST_CODE);
        } else {
            // getLastLocation can give null when no fix is known, so the null branch alerts the
            // user about location services instead of moving the camera.
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                LatLng mUserLatLng = new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude());
                moveCameraPosition(mUserLatLng);
            } else {
                Utils.alertIfLocationServiceDisabled(this, R.string.fetch_nearby_issues_enable_location_message);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request of onConnected: once granted, the map shows the my-location layer as
        // onMapReady would, and the camera moves to the user's place.
        if (requestCode == Constants.PERMISSION_LOCATION_FINE_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (mMap != null) {
                mMap.setMyLocationEnabled(true);
                mMap.setPadding(0, (int) getResources().getDimension(R.dimen.edit_issue_map_top_padding), 0, 0);
            }
            // Re-runs onConnected only while connected. The null bundle is fine because
            // onConnected does not read it.
            if (mGoogleApiClient.isConnected()) onConnected(null);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Follows onStart: with a saved ward it recenters on home, otherwise it reconnects.
        if (isHomeWardAssigned()) {
            moveCameraPosition(new LatLng(homeLat, homeLon));
        } else {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onPlaceSelected(Place place) {
        Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(),
                getString(R.string.ga_event_category_issue),
                getString(R.string.ga_event_action_view),
                getString(R.string.ga_event_label_issue_map_search_place),
                null);

        if (mMap != null) {
            // Clearing the flag lets placeMarker replace whatever marker is on the map. Without
            // this, a selection made after the camera settled would be ignored.
            isMarkerPlaced = false;
            EventInfo event = new EventInfo(place.getLatLng(), (String) place.getName(), new Date());
            mMarker = placeMarker(event, true);
            displayAddress(place.getLatLng());
        }
    }

    @Override
    public void onError(Status status) {
        // Autocomplete errors are reported silently with code and message; the user sees nothing.
        ACRA.getErrorReporter().handleSilentException(new Exception(status.getStatusCode() + " : " + status.getStatusMessage()));
    }

    @Override
    public Marker placeMarker(EventInfo eventInfo, boolean zoomIn) {
        // Returns null without changes when the map is not ready or a marker is already placed.
        // Otherwise it clears the map, hides the center pin, adds the home-icon marker with its
        // info window open, and moves the camera there when zoomIn is set.
        if (mMap != null && !isMarkerPlaced) {
            mMap.clear();
            dummyMarkerV.setVisibility(View.INVISIBLE);
            isMarkerPlaced = true;
            Marker marker = mMap.addMarker(new MarkerOptions()
                    .position(eventInfo.getLatLong())
                    .title(eventInfo.getLabel()));
            marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_home));
            marker.showInfoWindow();
            if (zoomIn) moveCameraPosition(eventInfo.getLatLong());

            return marker;
        }
        return null;
    }

    private void displayAddress(LatLng latLng) {
        // Only the latest lookup should update the marker, so the previous task is cancelled
        // before a new one starts; the result returns through onAddressReceived on this activity.
        if (addressTask != null) addressTask.cancel(true);
        addressTask = new AddressCallbackTask(this, this);
        addressTask.execute(latLng);
    }

    @Override
    public void onAddressReceived(Address addr) {
        if (addr != null && mMarker != null) {
            // Index 0 becomes the toast text on info window click, and index 1 becomes the marker
            // snippet.
            String[] addrDisplay = Utils.generateAddresses(addr);
            markerAddress = addrDisplay[0];
            if (!TextUtils.isEmpty(addrDisplay[1])) {
                // The snippet is limited to 30 characters plus "...". For example, a 45-character
                // line becomes its first 30 characters followed by "..."; a shorter line is shown
                // whole.
                int len = addrDisplay[1].length() < 30 ? addrDisplay[1].length() : 30;
                mMarker.setSnippet(TextUtils.substring(addrDisplay[1], 0, len) + (len < addrDisplay[1].length() ? "..." : ""));
            }
            // Reopens the info window so the new snippet is drawn.
            mMarker.showInfoWindow();
        } else {
            // Without an address or a marker, the info window click shows no toast.
            markerAddress = null;
        }
    }

    /**
     * Runs the ward lookup off the main thread and applies the result on it. A non-cancelable
     * progress dialog stays up from onPreExecute until onPostExecute.
     */
    public class FetchWardInfoByLocationTask extends AsyncTask<ParseGeoPoint, Void, HashMap<String, Object>> {
        /**
         * Kept from doInBackground so onPostExecute saves exactly the point that was queried, even
         * if the marker has moved since.
         */
        private ParseGeoPoint location;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWardListLoading();
        }

        @Override
        protected HashMap<String, Object> doInBackground(ParseGeoPoint... params) {
            try {
                location = params[0];
                final HashMap<String, Object> callParams = new HashMap<>();
                callParams.put("location", location);
                // The cloud function gets the point under the key "location". A ParseException
                // yields null, which onPostExecute treats as a failed call.
                return ParseCloud.<HashMap<String, Object>>callFunction("fetchHomeWardInfoByLocation", callParams);
            } catch (ParseException e) {
                e.printStackTrace();

                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> resultMap) {
            super.onPostExecute(resultMap);
            hideWardListLoading();
            if (resultMap != null) {
                // An empty reply gets the no-ward-found toast, and the activity stays open.
                if (resultMap.isEmpty()) {
                    Toast.makeText(FindMyHomeWardActivity.this, R.string.error_find_home_ward_no_ward_found, Toast.LENGTH_LONG).show();
                } else {
                    // Update Shared Preference
                    homeLat = location.getLatitude();
                    homeLon = location.getLongitude();

                    // Saving each double as its long bits keeps full precision in a long
                    // preference; onMapReady decodes them the same way.
                    defaultEditor.putLong("backup_home_latitude", Double.doubleToLongBits(homeLat));
                    defaultEditor.putLong("backup_home_longitude", Double.doubleToLongBits(homeLon));
                    // Each reply value is cast to String outside the try block, so these fields
                    // must arrive as strings. A missing key gives null.
                    defaultEditor.putString("backup_home_ward_id", (String) resultMap.get("wardId"));
                    defaultEditor.putString("backup_home_ward_name", (String) resultMap.get("wardName"));
                    defaultEditor.putString("backup_home_ward_number", (String) resultMap.get("wardNumber"));
                    defaultEditor.putString("backup_home_ward_mc_id", (String) resultMap.get("municipalCorpId"));
                    defaultEditor.putString("backup_home_ward_mc_name", (String) resultMap.get("municipalCorpName"));
                    defaultEditor.putString("backup_home_ward_mc_acronym", (String) resultMap.get("municipalCorpAcronym"));
                    defaultEditor.putString("backup_home_ward_city_id", (String) resultMap.get("wardCityId"));
                    defaultEditor.putString("backup_home_ward_city_name", (String) resultMap.get("wardCityName"));

                    // An earlier ward's boundary never stays next to this ward's id.
                    defaultEditor.remove("backup_home_ward_boundary_list");
                    try {
                        // The generic cast is unchecked, so a wrong shape surfaces as
                        // ClassCastException during the conversion. That exception is reported
                        // silently, and the ward is saved without a boundary.
                        ArrayList<ArrayList<ParseGeoPoint>> wardBoundaryList = (ArrayList<ArrayList<ParseGeoPoint>>) resultMap.get("wardBoundaryList");
                        if (wardBoundaryList != null && !wardBoundaryList.isEmpty()) {
                            Gson gson = new Gson();
                            ArrayList<ArrayList<LatLng>> boundaryLatLngList = Utils.getWorkAreaBoundariesLatLngList(wardBoundaryList);
                            // Stored as JSON of LatLng lists, one inner list per boundary in the
                            // reply.
                            String boundaryListStr = gson.toJson(boundaryLatLngList);
                            defaultEditor.putString("backup_home_ward_boundary_list", boundaryListStr);
                        }
                    } catch (ClassCastException e) {
                        ACRA.getErrorReporter().handleSilentException(e);
                    }
                    // One apply commits all writes and the removal above together.
                    defaultEditor.apply();

                    // The caller receives the ward id in the "wardId" extra.
                    Intent data = new Intent();
                    data.putExtra("wardId", (String) resultMap.get("wardId"));
                    setResult(RESULT_OK, data);
                    finish();
                }
            } else {
                // A failed call shows an error dialog and leaves the activity open for another
                // try.
                Utils.showMessage(FindMyHomeWardActivity.this, R.string.common_error_title, R.string.error_find_home_ward_no_ward_found);
            }
        }
    }

    private void showWardListLoading() {
        Utils.showProgressDialog(this, R.string.one_moment_please_title, R.string.please_wait, false);
    }

    private void hideWardListLoading() {
        // The progress dialog is kept in the static Utils.pdia and is dismissed only when it is
        // set.
        if (Utils.pdia != null) {
            Utils.pdia.dismiss();
        }
    }

    private void moveCameraPosition(LatLng latLng) {
        // Jumps straight to zoom 18 without animation; does nothing until the map is ready.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(18)
                .build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        if (mMap != null) mMap.moveCamera(cameraUpdate);
    }

    private boolean isHomeWardAssigned() {
        // A home ward counts as assigned when a non-empty ward id is saved; the coordinates are
        // not checked.
        String homeWardId = defaultSharedPreferences.getString("backup_home_ward_id", null);
        return !TextUtils.isEmpty(homeWardId);
    }

    protected synchronized void buildGoogleApiClient() {
        // Only the LocationServices API is added, and both connection callbacks go to this
        // activity.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    private void setupActionBar() {
        // get custom views inside action bar
        View customNav = Utils.setupCustomActionBarWithTabs(this, R.layout.actionbar_three_column).getCustomView();
        ImageView absBackButton = (ImageView) customNav.findViewById(R.id.actionbar_btn_back);
        TextView absTitleV = (TextView) customNav.findViewById(R.id.actionbar_text_title);
        TextView absNextButton = (TextView) customNav.findViewById(R.id.actionbar_btn_next);

        absTitleV.setText(R.string.title_activity_find_my_ward);
        // The next button is hidden, leaving back as the only action.
        absNextButton.setVisibility(View.GONE);
        absBackButton.setImageResource(R.drawable.ic_nav_back_light);

        absBackButton.setOnClickListener(navigateBackClickListener);
    }

    private View.OnClickListener navigateBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Back returns RESULT_CANCELED with no ward id, and saved preferences are left
            // untouched.
            setResult(RESULT_CANCELED);
            finish();
        }
    };

}
