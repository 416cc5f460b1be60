/*
 * Runs the setup screen where a user picks a work area, either as a predefined ward or as a
 * four-cornered area drawn on a map, and hands the result to the host activity. In ward mode,
 * FetchMCListTask loads the corporations from a Parse cloud function and groups them by city. The
 * city, corporation and ward pickers then open one after another, and picking a corporation starts
 * FetchWardListTask. In draw mode the map's callbacks create and reshape a polygon whose corners
 * are kept in workAreaPointList. The static flag assignWard picks the mode and guides the
 * lifecycle methods and the finish button, which puts the chosen ward or the corner list into the
 * arguments bundle.
 */
package com.elletia.fragment.setup;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Receives the map's location, click, marker-drag, marker-click and ready callbacks itself.
 * onMapReady and the draw button both register this object for them.
 */
public class SetupWorkAreaFragment extends Fragment implements GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener,
        OnMapReadyCallback {
    /**
     * These three codes pick which keys DialogAdapter reads from each row map and which dialog
     * field showAlertPickerDialog stores the new dialog in.
     */
    private static final int SPINNER_CITY = 0;
    private static final int SPINNER_MC = 1;
    private static final int SPINNER_WARD = 2;
    /**
     * Half the side of a new square area, in degrees. A point at (10.00, 20.00) gives corners from
     * latitude 9.99 to 10.01 and longitude 19.99 to 20.01.
     */
    private static final double OFFSET = 0.01;
    /**
     * True for ward selection, false for drawing on the map. Being static, it is shared by every
     * instance of this fragment, and onCreate and onActivityCreated set it back to true.
     */
    private static boolean assignWard;
    /**
     * Maps each marker's id to its latest position. drawWorkArea rebuilds it and onMarkerDrag
     * updates it.
     */
    private Map<String, LatLng> pointMap;
    /**
     * Holds the corners in the order sw, nw, ne, se, at indices 0 to 3. Null means no area is
     * drawn. onMyLocationChange, the finish button and onMapReady each check it for null.
     */
    private ArrayList<LatLng> workAreaPointList;
    private Polygon polygon;
    private GoogleMap map;
    ArrayList<ArrayList<LatLng>> wardBoundaryList;
    /**
     * Id of the marker being dragged, set in onMarkerDragStart and used as the pointMap key during
     * the drag.
     */
    private static String markerId;

    /**
     * The four corners of the next area to draw. onMyLocationChange, onMapClick and onMapReady set
     * them just before drawWorkArea reads them.
     */
    private LatLng north_west, north_east, south_west, south_east;
    /**
     * Lets the first location fix draw an area on its own. The clear button sets it to false, so
     * later fixes no longer draw one.
     */
    private static boolean moveCameraOnce;

    private ProgressBar wardLoadingProgressBar;
    private TextView cityTextV, mcTextV, wardTextV, wardLoadingTextV, wardErrorHintTextV;
    private View headerTitleV, wardSelectionV, selectWardBottomBarBtn, drawWorkAreaBottomBarBtn,
            finishBottomBarBtn, clearWorkAreaBottomBarBtn;
    private View mapIncludeLayout;

    /**
     * Caption strings loaded once in onCreate. initWardOptions uses them to show which picker
     * comes next.
     */
    private String mcDefTxtVal, wardDefTxtVal, cityHighlightTxtVal, mcHighlightTxtVal, wardHighlightTxtVal;
    /**
     * Text colours for the three pickers: inactive (cannot be used yet), active (filled in) and
     * highlight (the next step).
     */
    private int inactiveColr, activeColr, highlightColr;
    /**
     * The ids chosen so far. Each step clears the steps after it, and isWardValid needs all three
     * to be non-empty.
     */
    private String citySelId, mcSelId, wardSelId;
    /**
     * Centre of the chosen ward, taken from the ward's ParseGeoPoint, and sent with the ward id on
     * finish.
     */
    private LatLng wardAreaCenter;

    private SupportMapFragment mapFragment;

    private AppCompatActivity parentActivity;

    /**
     * Kept so each picker's item listener can dismiss the dialog it was chosen from.
     */
    private AlertDialog cityAlertDialog, mcAlertDialog, wardAlertDialog;

    //keep list of all the wards for current Municipal Corporation Id
    private ArrayList<HashMap<String, Object>> wardList;

    /**
     * The corner markers. onMarkerDrag reads their positions to rebuild the polygon.
     */
    private Marker marker_sw, marker_nw, marker_se, marker_ne;

    /**
     * Kept so a running fetch can be cancelled before a new one starts, or when the screen pauses.
     */
    private FetchWardListTask fetchWardListTask;
    private FetchMCListTask fetchMCListTask;

    //keep track of all MCs grouped by city
    private HashMap<String, Object> cityMCListMap;

    //Google Analytics
    private Tracker mTracker;

    /**
     * Creates the fragment with its arguments. The finish button later reuses the same bundle to
     * return its result.
     */
    public static SetupWorkAreaFragment newInstance(Bundle arguments) {
        SetupWorkAreaFragment fragment = new SetupWorkAreaFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public SetupWorkAreaFragment() {

    }

    /**
     * The host must be an AppCompatActivity. It is also cast to SetupWorkAreaFragmentListener when
     * the user finishes, so the host must implement that interface as well.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        parentActivity = (AppCompatActivity)context;
    }

    /**
     * Sets up what does not depend on views: the analytics tracker, a child map fragment, and
     * cached strings and colours. It also resets the static flags, which would otherwise keep
     * their values from an earlier instance.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        mTracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();

        // The map is a child fragment placed in the R.id.map container. Its GoogleMap arrives
        // later through getMapAsync in onResume.
        mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map, mapFragment).commit();

        SharedPreferences preferences = parentActivity.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Both flags are static, so they are reset here for each new fragment: start in ward mode
        // and allow the first location fix to draw an area.
        moveCameraOnce = true;
        assignWard = true;

        mcDefTxtVal = parentActivity.getString(R.string.setup_profile_work_area_text_mc_default);
        wardDefTxtVal = parentActivity.getString(R.string.setup_profile_work_area_text_ward_default);

        cityHighlightTxtVal = parentActivity.getString(R.string.setup_profile_work_area_text_city_highlight);
        mcHighlightTxtVal = parentActivity.getString(R.string.setup_profile_work_area_text_mc_highlight);
        wardHighlightTxtVal = parentActivity.getString(R.string.setup_profile_work_area_text_ward_highlight);

        inactiveColr = getResources().getColor(R.color.setup_profile_work_area_ward_options_inactive);
        activeColr = getResources().getColor(R.color.setup_profile_work_area_ward_options_active);
        highlightColr = getResources().getColor(R.color.setup_profile_work_area_ward_options_highlight);
    }

    /**
     * Only inflates the layout and looks up the views. onActivityCreated and the mode listeners
     * decide which views are shown and wire their listeners.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View rootView = inflater.inflate( R.layout.setup_profile_work_area_fragment, container, false );

        headerTitleV = rootView.findViewById(R.id.setup_profile_text_header_title);

        mapIncludeLayout = rootView.findViewById(R.id.setup_profile_work_area_map_holder);

        wardSelectionV = rootView.findViewById(R.id.setup_profile_work_area_ward_selection);

        clearWorkAreaBottomBarBtn = rootView.findViewById(R.id.setup_profile_btn_clear_work_area);
        selectWardBottomBarBtn = rootView.findViewById(R.id.setup_profile_btn_select_ward );
        drawWorkAreaBottomBarBtn = rootView.findViewById(R.id.setup_profile_btn_draw_work_area);

        finishBottomBarBtn = rootView.findViewById(R.id.button_finish);

        cityTextV = (TextView)rootView.findViewById(R.id.setup_profile_work_area_picker_text_city);
        mcTextV = (TextView) rootView.findViewById(R.id.setup_profile_work_area_picker_text_municipal_corp);
        wardTextV = (TextView) rootView.findViewById(R.id.setup_profile_work_area_picker_text_ward);
        wardLoadingTextV = (TextView) rootView.findViewById(R.id.setup_profile_work_area_text_loading_ward);
        wardLoadingProgressBar = (ProgressBar) rootView.findViewById(R.id.setup_profile_work_area_progressbar_ward);

        wardErrorHintTextV = (TextView) rootView.findViewById(R.id.setup_profile_work_area_text_ward_hint);

        return rootView;
    }

    /**
     * Starts the screen in ward mode with no selection. The map is hidden, only the draw button
     * shows in the bottom bar, and the corporation list is fetched.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated(savedInstanceState);

        assignWard = true;

        citySelId = null;
        mcSelId = null;
        wardSelId = null;

        // In ward mode the picker panel is shown and the map holder is hidden. The draw button's
        // listener swaps the two.
        mapIncludeLayout.setVisibility(View.GONE);
        wardSelectionV.setVisibility(View.VISIBLE);

        selectWardBottomBarBtn.setVisibility(View.GONE);
        clearWorkAreaBottomBarBtn.setVisibility(View.GONE);
        drawWorkAreaBottomBarBtn.setVisibility(View.VISIBLE);
        selectWardBottomBarBtn.setOnClickListener(null);

        clearWorkAreaBottomBarBtn.setOnClickListener(null);
        drawWorkAreaBottomBarBtn.setOnClickListener(drawWorkAreaBtnListener);

        finishBottomBarBtn.setOnClickListener(finishListener);

        headerTitleV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showWardSelectionInfoAlert();
            }
        });

        // Any earlier fetch is cancelled first, so only the newest task can update the pickers.
        if (fetchMCListTask != null) {
            fetchMCListTask.cancel(true);
        }
        fetchMCListTask = new FetchMCListTask();
        fetchMCListTask.execute();
    }

    /**
     * Runs on each resume. It logs the screen to analytics, asks for the map again and, in ward
     * mode, brings the pickers back in line with the current selection.
     */
    @Override
    public void onResume() {
        super.onResume();

        Utils.gaSendScreenName(mTracker, getClass().getName(), "frag");

        // Each call leads to onMapReady, which registers the listeners again and redraws any saved
        // area after onPause has cleared the map.
        mapFragment.getMapAsync(this);

        // In ward mode, resuming with a municipal corporation chosen but no ward fetches the ward
        // list again, and a corporation list not yet loaded is fetched again too. onPause may
        // have cancelled the earlier fetch (the location permission's dialog pauses the screen).
        if (assignWard) {
            initWardOptions();
            if (cityMCListMap == null && fetchMCListTask != null && fetchMCListTask.isCancelled()) {
                fetchMCListTask = new FetchMCListTask();
                fetchMCListTask.execute();
            }
            if (!TextUtils.isEmpty(mcSelId) && TextUtils.isEmpty(wardSelId)) {
                if (fetchWardListTask != null) {
                    fetchWardListTask.cancel(true);
                }

                fetchWardListTask = new FetchWardListTask();
                fetchWardListTask.execute(mcSelId);
            }
        }
    }

    /**
     * In ward mode the running fetches are cancelled, so their onPostExecute never runs. In draw
     * mode the map is cleared, but workAreaPointList is kept so onMapReady can redraw it after
     * resume.
     */
    @Override
    public void onPause() {
        if (assignWard) {
            if (fetchMCListTask != null) {
                fetchMCListTask.cancel(true);
            }
            if (fetchWardListTask != null) {
                fetchWardListTask.cancel(true);
            }
        } else {
            if (map != null) {
                map.clear();
            }
        }

        super.onPause();
    }

    /**
     * Draws the starting square around the user's first location fix in draw mode. Once a square
     * exists, workAreaPointList is no longer null and later fixes are ignored.
     */
    @Override
    public void onMyLocationChange(Location location) {

        LatLng loc = new LatLng(location.getLatitude(), location.getLongitude());

        // Skipped in ward mode, while an area already exists, and after a clear (moveCameraOnce is
        // false).
        if (!assignWard && workAreaPointList == null) {
            if (moveCameraOnce) {
                // Each corner is the fix moved by OFFSET on both axes. A fix at (10.00, 20.00)
                // gives south_west (9.99, 19.99), north_west (9.99, 20.01), north_east (10.01,
                // 20.01) and south_east (10.01, 19.99).
                south_west = new LatLng(loc.latitude - OFFSET, loc.longitude - OFFSET);
                north_west = new LatLng(loc.latitude - OFFSET, loc.longitude + OFFSET);
                north_east = new LatLng(loc.latitude + OFFSET, loc.longitude + OFFSET);
                south_east = new LatLng(loc.latitude + OFFSET, loc.longitude - OFFSET);

                drawWorkArea();
            }
        }
    }

    /**
     * A tap starts a new square centred on the tap, but only while no polygon is on the map.
     * Otherwise a toast says to clear the area first.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        // The corners are found the same way as in onMyLocationChange, from the tapped point.
        if (polygon == null) {
            south_west = new LatLng(latLng.latitude - OFFSET, latLng.longitude - OFFSET);
            north_west = new LatLng(latLng.latitude - OFFSET, latLng.longitude + OFFSET);
            north_east = new LatLng(latLng.latitude + OFFSET, latLng.longitude + OFFSET);
            south_east = new LatLng(latLng.latitude + OFFSET, latLng.longitude - OFFSET);

            drawWorkArea();
            Toast.makeText(parentActivity, getString(R.string.work_area_hint_drag), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(parentActivity, R.string.work_area_hint_mark_new_area, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returning false lets the map go on with its default marker handling after the hint toast.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Toast.makeText(parentActivity, getString(R.string.work_area_hint_marker), Toast.LENGTH_LONG).show();
        return false;
    }

    /**
     * Makes the fill transparent while dragging, then calls onMarkerDrag at once so the outline
     * follows the marker from the start.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {
        // This assumes a polygon exists. Markers are only added by drawWorkArea, which also
        // creates it.
        markerId = marker.getId();
        polygon.setFillColor(Color.TRANSPARENT);
        onMarkerDrag(marker);
    }

    /**
     * Rebuilds the corner list from all four marker positions, not only the dragged one, so the
     * list and the polygon keep the sw, nw, ne, se order.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        // The same list object passed to polygon.setPoints is cleared and filled again. The finish
        // button and onMapReady read this list.
        pointMap.put(markerId, marker.getPosition());
        workAreaPointList.clear();
        workAreaPointList.add(0, marker_sw.getPosition());
        workAreaPointList.add(1, marker_nw.getPosition());
        workAreaPointList.add(2, marker_ne.getPosition());
        workAreaPointList.add(3, marker_se.getPosition());

        polygon.setPoints(workAreaPointList);
    }

    /**
     * Logs the drag to analytics and puts back the fill that onMarkerDragStart made transparent.
     */
    @Override
    public void onMarkerDragEnd(Marker marker) {
        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                getString(R.string.ga_event_category_setup),
                getString(R.string.ga_event_action_work_area),
                getString(R.string.ga_event_label_work_area_draw_drag),
                null);

        // ARGB colour: alpha 0x2D (45 of 255) over pure blue, the same fill drawWorkArea uses.
        polygon.setFillColor(0x2D0000FF);
    }

    /**
     * Switches to draw mode. It clears the ward selection, shows the map and the select and clear
     * buttons, stops both fetches and registers the map listeners if the map is ready.
     */
    private View.OnClickListener drawWorkAreaBtnListener = new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
            Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                    getString(R.string.ga_event_category_setup),
                    getString(R.string.ga_event_action_work_area),
                    getString(R.string.ga_event_label_work_area_manual_ward),
                    null);

            // From here on, onPause clears the map instead of cancelling fetches, and finish sends
            // the corner list instead of a ward.
            assignWard = false;

            citySelId = null;
            mcSelId = null;
            wardSelId = null;

            // The map holder and the picker panel swap visibility, so only one mode is on screen
            // at a time.
            wardSelectionV.setVisibility(View.GONE);
            mapIncludeLayout.setVisibility(View.VISIBLE);

            drawWorkAreaBottomBarBtn.setVisibility(View.GONE);

            selectWardBottomBarBtn.setVisibility(View.VISIBLE);
            clearWorkAreaBottomBarBtn.setVisibility(View.VISIBLE);

            drawWorkAreaBottomBarBtn.setOnClickListener(null);
            selectWardBottomBarBtn.setOnClickListener(selectWardBtnListener);
            clearWorkAreaBottomBarBtn.setOnClickListener(clearWorkAreaListener);

            headerTitleV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showWorkAreaInfoAlert();
                }
            });

            // Cancelled tasks skip onPostExecute, so a late ward result cannot open a picker
            // dialog over the map.
            if (fetchMCListTask != null) {
                fetchMCListTask.cancel(true);
            }
            if (fetchWardListTask != null) {
                fetchWardListTask.cancel(true);
            }
            // The same setup as in onMapReady. It is repeated here because the map may already be
            // ready when the user switches modes. If it is not, onMapReady does it later.
            if (map != null) {
                if (!Utils.checkPermission(parentActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    Utils.requestPermission(parentActivity, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_rationale_location, Constants.PERMISSION_LOCATION_FINE_REQUEST_CODE);
                } else {
                    map.setMyLocationEnabled(true);
                }
                map.setOnMyLocationChangeListener(SetupWorkAreaFragment.this);

                map.setOnMapClickListener(SetupWorkAreaFragment.this);
                map.setOnMarkerDragListener(SetupWorkAreaFragment.this);
                map.setOnMarkerClickListener(SetupWorkAreaFragment.this);
            }

            // The info alert is shown only when this call returns false. Otherwise the
            // location-services prompt is shown instead.
            if (!Utils.alertIfLocationServiceDisabled(parentActivity, R.string.work_area_enable_location_dialog_message)) {
                showWorkAreaInfoAlert();
            }
        }
    };

    /**
     * Checks the network, then fills the arguments bundle with the mode flag and either the ward
     * id and centre or the corner list, and passes it to the host. When the needed data is
     * missing, the user is prompted and the host is not called.
     */
    private View.OnClickListener finishListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!Utils.isNetworkAvailable(parentActivity)) {
                Utils.showMessage(parentActivity, R.string.no_network_title, R.string.no_network_connection);
            } else {
                // The bundle from newInstance is reused, so the result keys sit next to whatever
                // the caller passed in.
                Bundle bundle = getArguments();
                bundle.putBoolean( "work_area_is_ward_assigned", assignWard );

                //use existing ward selection method
                if (assignWard) {
                    // isWardValid shows a toast for the first empty step (city, then corporation,
                    // then ward), and nothing is sent.
                    if (isWardValid()) {
                        bundle.putString("work_area_ward_id", wardSelId);
                        bundle.putParcelable("work_area_ward_center", wardAreaCenter);
                        ((SetupWorkAreaFragmentListener) parentActivity).onWorkAreaSetListener(bundle);
                    }
                } else {
                    // No area is drawn yet, so the user gets the same prompt as when entering draw
                    // mode.
                    if (workAreaPointList == null) {
                        if (!Utils.alertIfLocationServiceDisabled(parentActivity, R.string.work_area_enable_location_dialog_message)) {
                            showWorkAreaInfoAlert();
                        }
                    } else {
                        // The corners go out as a list of four LatLng in sw, nw, ne, se order.
                        bundle.putParcelableArrayList("work_area_map", workAreaPointList);
                        ((SetupWorkAreaFragmentListener) parentActivity).onWorkAreaSetListener(bundle);
                    }
                }
            }
        }

    };

    /**
     * Removes the area so that a new tap can draw another. The toast is shown even when there was
     * nothing to clear.
     */
    private View.OnClickListener clearWorkAreaListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Setting polygon and workAreaPointList to null lets onMapClick draw again. Setting
            // moveCameraOnce to false stops the next location fix from drawing on its own.
            if (polygon != null) {
                map.clear();
                polygon = null;
                workAreaPointList = null;
                moveCameraOnce = false;
            }

            Toast.makeText(parentActivity, getString(R.string.work_area_hint_clear_map), Toast.LENGTH_LONG).show();
        }

    };

    /**
     * Switches back to ward mode. It clears the selection, shows the pickers, restores the bottom
     * bar, and restarts the corporation fetch if switching to draw mode cancelled it before it
     * finished.
     */
    private View.OnClickListener selectWardBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                    getString(R.string.ga_event_category_setup),
                    getString(R.string.ga_event_action_work_area),
                    getString(R.string.ga_event_label_work_area_predefined_ward),
                    null);

            // The drawn area is left as it is. workAreaPointList is kept, so onMapReady can redraw
            // it if the user returns to draw mode.
            assignWard = true;

            citySelId = null;
            mcSelId = null;
            wardSelId = null;

            mapIncludeLayout.setVisibility(View.GONE);
            wardSelectionV.setVisibility(View.VISIBLE);

            // A fetch cancelled by the draw button never ran onPostExecute, so the loading views
            // it showed must be hidden here.
            hideWardListLoading();

            selectWardBottomBarBtn.setVisibility(View.GONE);
            clearWorkAreaBottomBarBtn.setVisibility(View.GONE);
            drawWorkAreaBottomBarBtn.setVisibility(View.VISIBLE);

            selectWardBottomBarBtn.setOnClickListener(null);
            clearWorkAreaBottomBarBtn.setOnClickListener(null);
            drawWorkAreaBottomBarBtn.setOnClickListener(drawWorkAreaBtnListener);

            headerTitleV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    showWardSelectionInfoAlert();
                }
            });

            // No city is chosen at this point, so this resets all three captions to the first
            // step.
            initWardOptions();
            // A corporation list that the draw button cancelled before it loaded is fetched again.
            if (cityMCListMap == null && fetchMCListTask != null && fetchMCListTask.isCancelled()) {
                fetchMCListTask = new FetchMCListTask();
                fetchMCListTask.execute();
            }

            showWardSelectionInfoAlert();
        }
    };

    /**
     * Adds four draggable markers and a filled polygon for the current corner fields, builds
     * pointMap and workAreaPointList, and moves the camera to the area's centre.
     */
    private void drawWorkArea() {
        marker_sw = map.addMarker(new MarkerOptions().position(south_west).anchor(0.5f, 0.5f).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drag_sw)));
        marker_nw = map.addMarker(new MarkerOptions().position(north_west).anchor(0.5f, 0.5f).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drag_se)));
        marker_ne = map.addMarker(new MarkerOptions().position(north_east).anchor(0.5f, 0.5f).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drag_ne)));
        marker_se = map.addMarker(new MarkerOptions().position(south_east).anchor(0.5f, 0.5f).draggable(true).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drag_nw)));

        // A new map is created on each draw, keyed by the new markers' ids, so entries from
        // markers removed by map.clear are dropped.
        pointMap = new HashMap<>();
        pointMap.put(marker_sw.getId(), south_west);
        pointMap.put(marker_nw.getId(), north_west);
        pointMap.put(marker_ne.getId(), north_east);
        pointMap.put(marker_se.getId(), south_east);

        // Index order sw, nw, ne, se must match onMarkerDrag and the reads in onMapReady.
        workAreaPointList = new ArrayList<>();
        workAreaPointList.add(0, south_west);
        workAreaPointList.add(1, north_west);
        workAreaPointList.add(2, north_east);
        workAreaPointList.add(3, south_east);

        // The fill colour is ARGB: alpha 0x2D over blue, matching the colour restored after a
        // drag.
        PolygonOptions polygonOptions = new PolygonOptions().
                add(south_west, north_west, north_east, south_east).
                strokeWidth(4).
                strokeColor(Color.BLUE).
                fillColor(0x2D0000FF);
        polygon = map.addPolygon(polygonOptions);

        // The centre is the average of the south_west and north_east corners. For (9.99, 19.99)
        // and (10.01, 20.01) it is (10.00, 20.00), shown at zoom 14.
        LatLng mid = new LatLng((south_west.latitude + north_east.latitude)/2, (south_west.longitude + north_east.longitude)/2);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(mid).zoom((float) 14.0).build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.moveCamera(cameraUpdate);
    }

    /**
     * Logs the click to analytics and shows the draw-mode help. The message is then replaced with
     * its HTML-rendered form when the helper returns a dialog.
     */
    private void showWorkAreaInfoAlert() {
        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                getString(R.string.ga_event_category_setup),
                getString(R.string.ga_event_action_work_area),
                getString(R.string.ga_event_label_work_area_info_click),
                null);

        AlertDialog alertDialog = Utils.showMessage(parentActivity, R.string.work_area_info_title, R.string.setup_work_area_info_message);
        //show the message rendered as HTML
        if (alertDialog != null) {
            alertDialog.setMessage(Html.fromHtml(getString(R.string.setup_work_area_info_message)));
        }
    }

    /**
     * Logs the click to analytics and shows the ward-mode help, with the message rendered as HTML
     * in the same way.
     */
    private void showWardSelectionInfoAlert() {
        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                getString(R.string.ga_event_category_setup),
                getString(R.string.ga_event_action_work_area),
                getString(R.string.ga_event_label_ward_select_info_click),
                null);

        AlertDialog alertDialog = Utils.showMessage(parentActivity, R.string.work_area_info_title, R.string.setup_ward_info_message);
        //show the message rendered as HTML
        if (alertDialog != null) {
            alertDialog.setMessage(Html.fromHtml(getString(R.string.setup_ward_info_message)));
        }
    }

    /**
     * Checks the steps in order and stops at the first empty one, so only one toast appears. For
     * example, with a city and a corporation chosen but no ward, it toasts about the ward and
     * returns false.
     */
    private boolean isWardValid() {
        if (TextUtils.isEmpty(citySelId)) {
            Toast.makeText(parentActivity, getString(R.string.setup_profile_work_area_toast_city_empty), Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(mcSelId)) {
            Toast.makeText(parentActivity, getString(R.string.setup_profile_work_area_toast_mc_empty), Toast.LENGTH_LONG).show();
            return false;
        }
        if (TextUtils.isEmpty(wardSelId)) {
            Toast.makeText(parentActivity, getString(R.string.setup_profile_work_area_toast_ward_empty), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Sets the picker captions, colours and tap handlers from the first empty selection id. The
     * next step is highlighted, earlier steps are active and later ones are inactive. For example,
     * with a city chosen and no corporation, the second branch runs.
     */
    private void initWardOptions() {
        // No city: the later ids are cleared and taps on the corporation and ward captions are
        // removed, so they cannot open stale lists.
        if (TextUtils.isEmpty(citySelId)) {
            mcSelId = null;
            wardSelId = null;

            cityTextV.setText(cityHighlightTxtVal);
            mcTextV.setText(mcDefTxtVal);
            wardTextV.setText(wardDefTxtVal);

            cityTextV.setTextColor(highlightColr);
            mcTextV.setTextColor(inactiveColr);
            wardTextV.setTextColor(inactiveColr);

            mcTextV.setOnClickListener(null);
            wardTextV.setOnClickListener(null);
        } else if (TextUtils.isEmpty(mcSelId)) {
            // City chosen but no corporation: the ward id is cleared and its tap handler removed.
            // The city caption keeps the name set by cityDialogListener.
            wardSelId = null;

            mcTextV.setText(mcHighlightTxtVal);
            wardTextV.setText(wardDefTxtVal);

            cityTextV.setTextColor(activeColr);
            mcTextV.setTextColor(highlightColr);
            wardTextV.setTextColor(inactiveColr);

            wardTextV.setOnClickListener(null);
        } else if (TextUtils.isEmpty(wardSelId)) {
            // Corporation chosen but no ward: the ward caption prompts for a ward. Its tap handler
            // is set when the ward list loads.
            wardTextV.setText(wardHighlightTxtVal);

            cityTextV.setTextColor(activeColr);
            mcTextV.setTextColor(activeColr);
            wardTextV.setTextColor(highlightColr);
        } else {
            // All three are chosen, so every caption is shown as active and their texts are left
            // as the listeners set them.
            cityTextV.setTextColor(activeColr);
            mcTextV.setTextColor(activeColr);
            wardTextV.setTextColor(activeColr);
        }
    }

    /**
     * Both fetch tasks use these around their call. The ward caption is hidden while the spinner
     * and loading text show.
     */
    private void showWardListLoading() {
        wardTextV.setVisibility(View.GONE);
        wardLoadingTextV.setVisibility(View.VISIBLE);
        wardLoadingProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Called when a fetch finishes and when switching back to ward mode, since a cancelled task
     * never hides the loading views itself.
     */
    private void hideWardListLoading() {
        wardTextV.setVisibility(View.VISIBLE);
        wardLoadingTextV.setVisibility(View.GONE);
        wardLoadingProgressBar.setVisibility(View.GONE);
    }

    /**
     * Fetches all municipal corporations in one cloud call. On success it builds the city list and
     * the per-city corporation lists and opens the city picker. On failure it turns the city
     * caption into a retry button.
     */
    private class FetchMCListTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground( Void... arg0 ) {
            try {
                HashMap<String, Object> params = new HashMap<String, Object>();
                // Runs off the main thread. A ParseException is printed and null is returned,
                // which onPostExecute treats as a failure.
                return ParseCloud.callFunction( "fetchMunicipalCorporationList", params );
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWardListLoading();
        }

        /**
         * Runs on the main thread and only when the task was not cancelled.
         */
        @Override
        protected void onPostExecute(HashMap<String, Object> resultMap) {
            hideWardListLoading();
            // Both a null result (call failed) and an empty map go to the error branch.
            if (resultMap != null && !resultMap.isEmpty()) {
                // Each entry is expected to carry cityId and cityName together with the
                // corporation fields that DialogAdapter reads.
                ArrayList<HashMap<String, Object>> mcList = (ArrayList<HashMap<String, Object>>) resultMap.get( "municipalCorporationList" );

                // Groups the corporations by cityId. Only the first one seen for each city adds an
                // entry to cityList, so the cities keep the order in which they first appear. For
                // example, corporations A(city1), B(city2), C(city1) give {city1: [A, C], city2:
                // [B]} and cities [city1, city2].
                cityMCListMap = new HashMap<String, Object>();
                ArrayList<HashMap<String, Object>> cityList = new ArrayList<>();
                for (HashMap<String, Object> mc : mcList) {
                    String currentCity = (String) mc.get("cityId");
                    if (cityMCListMap.containsKey(currentCity)) {
                        ((ArrayList<HashMap<String, Object>>) cityMCListMap.get(currentCity)).add(mc);
                    } else {
                        ArrayList<HashMap<String, Object>> cityMcList = new ArrayList<HashMap<String, Object>>();
                        cityMcList.add(mc);

                        cityMCListMap.put(currentCity, cityMcList);

                        HashMap<String, Object> cityIdNameMap = new HashMap<>();
                        cityIdNameMap.put("cityId", currentCity);
                        cityIdNameMap.put("cityName", mc.get("cityName"));
                        cityList.add(cityIdNameMap);
                    }
                }

                // Each city row is a small map with only cityId and cityName, which the
                // SPINNER_CITY case reads.
                final DialogAdapter citySpinnerAdapter = new DialogAdapter(parentActivity, R.layout.simple_text_row, cityList, SPINNER_CITY);

                cityTextV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                getString(R.string.ga_event_category_setup),
                                getString(R.string.ga_event_action_work_area),
                                getString(R.string.ga_event_label_work_area_city_click),
                                null);

                        showAlertPickerDialog(R.string.setup_profile_work_area_city_title, citySpinnerAdapter, SPINNER_CITY, cityDialogListener);
                    }
                });

                // Resets the captions to the city step now that the city caption can be tapped.
                initWardOptions();

                wardErrorHintTextV.setText(R.string.setup_profile_text_select_ward_manual_hint);

                // The city picker opens right away, and again each time the city caption is
                // tapped.
                showAlertPickerDialog(R.string.setup_profile_work_area_city_title, citySpinnerAdapter, SPINNER_CITY, cityDialogListener);
            } else {
                // On failure, tapping the city caption starts a new fetch in place of opening a
                // picker.
                wardErrorHintTextV.setText(R.string.setup_profile_text_select_ward_error);

                cityTextV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                getString(R.string.ga_event_category_setup),
                                getString(R.string.ga_event_action_work_area),
                                getString(R.string.ga_event_label_work_area_city_click),
                                null);

                        // Any task still running is cancelled first, so two taps cannot race to
                        // update the pickers.
                        if (fetchMCListTask != null) {
                            fetchMCListTask.cancel(true);
                        }
                        fetchMCListTask = new FetchMCListTask();
                        fetchMCListTask.execute();
                    }
                });
            }
        }
    }

    /**
     * Fetches the wards of one municipal corporation, whose id is passed to execute. On success it
     * stores the list, wires the ward caption and opens the ward picker. On failure the ward
     * caption becomes a retry button.
     */
    private class FetchWardListTask extends AsyncTask< String, Void, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground( String... municipalCorporationId ) {
            try {
                HashMap<String, Object> params = new HashMap<String, Object>();

                // Only the first vararg is used. Callers pass mcSelId.
                params.put( "municipalCorporationId", municipalCorporationId[0]);

                return ParseCloud.callFunction( "fetchMunicipalWardList", params );
            }
            catch ( ParseException e ) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWardListLoading();
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> resultMap) {
            hideWardListLoading();
            if (resultMap != null && !resultMap.isEmpty()) {
                // Stored in the field so that showAlertPickerDialog can scroll to the ward already
                // chosen.
                wardList = (ArrayList<HashMap<String, Object>>) resultMap.get( "wardList" );

                final DialogAdapter wardSpinnerAdapter = new DialogAdapter(parentActivity, R.layout.simple_text_row, wardList, SPINNER_WARD);

                wardTextV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                getString(R.string.ga_event_category_setup),
                                getString(R.string.ga_event_action_work_area),
                                getString(R.string.ga_event_label_work_area_ward_click),
                                null);

                        showAlertPickerDialog(R.string.setup_profile_work_area_ward_title, wardSpinnerAdapter, SPINNER_WARD, wardDialogListener);
                    }
                });

                // The ward picker opens as soon as the list arrives, and again whenever the ward
                // caption is tapped.
                showAlertPickerDialog(R.string.setup_profile_work_area_ward_title, wardSpinnerAdapter, SPINNER_WARD, wardDialogListener);

                wardErrorHintTextV.setText(R.string.setup_profile_text_select_ward_manual_hint);
            } else {
                // On failure, tapping the ward caption fetches again for the current mcSelId.
                wardErrorHintTextV.setText(R.string.setup_profile_text_select_ward_error);

                wardTextV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                                getString(R.string.ga_event_category_setup),
                                getString(R.string.ga_event_action_work_area),
                                getString(R.string.ga_event_label_work_area_ward_click),
                                null);

                        if (fetchWardListTask != null) {
                            fetchWardListTask.cancel(true);
                        }
                        fetchWardListTask = new FetchWardListTask();
                        fetchWardListTask.execute(mcSelId);
                    }
                });
            }
        }
    }

    /**
     * Shows city, corporation or ward rows from a list of maps, chosen by type. Each row view
     * carries a ViewHolder tag with the row's ids, which the picker listeners read when a row is
     * clicked.
     */
    public class DialogAdapter extends ArrayAdapter<HashMap<String, Object>> {

        /**
         * The same list passed to the super constructor. getCount and getItem read this one.
         */
        private List items;
        private int rowLayout;
        /**
         * One of the SPINNER codes. It decides which keys getView copies into the ViewHolder.
         */
        private int type;
        /**
         * Holds the ViewHolder of the row bound most recently. The per-row data that the listeners
         * read lives in each view's tag.
         */
        private ViewHolder vh;

        public DialogAdapter(Context context, int textViewResourceId, ArrayList<HashMap<String, Object>> objects, int type) {
            super(context, textViewResourceId, objects);
            this.items = objects;
            this.type = type;
            rowLayout = textViewResourceId;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HashMap<String, Object> getItem(int i) {
            return (HashMap<String, Object>) items.get(i);
        }

        /**
         * The row position is used as its id.
         */
        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Reuses convertView through its ViewHolder tag and copies the item's fields into that
         * holder on each bind. A recycled row therefore carries the ids of the item it now shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A new row inflates the layout and tags itself with a new holder so later reuse can
            // skip findViewById.
            if (v == null) {
                LayoutInflater layoutInflater = LayoutInflater.from(getContext());
                v = layoutInflater.inflate(rowLayout, parent, false);

                vh = new ViewHolder();
                vh.itemView = (TextView) v.findViewById(R.id.text);

                v.setTag(vh);
            } else {
                vh = (ViewHolder) v.getTag();
            }

            // A null item leaves the row as it was inflated or recycled.
            HashMap<String, Object> item = getItem(position);
            if (item != null) {
                // cityId is copied for every type. Only the keys of the current type are filled
                // in, and on a reused row the other fields keep older values.
                vh.cityId = (String) item.get("cityId");
                switch (type) {
                    case SPINNER_CITY:
                        vh.label = (String)item.get("cityName");
                        break;
                    case SPINNER_MC:
                        vh.label = (String)item.get("municipalCorporationName");
                        vh.municipalCorporationId = (String)item.get("municipalCorporationId");
                        break;
                    case SPINNER_WARD:
                        // The ward label comes from a string resource filled with the ward's
                        // number and name.
                        vh.label = getString(R.string.setup_profile_work_area_text_ward_selected, item.get("wardNumber"), item.get("wardName"));
                        vh.wardId = (String)item.get("wardId");
                        vh.wardName = (String)item.get("wardName");
                        vh.wardNumber = (String)item.get("wardNumber");
                        vh.wardAreaCenter = (ParseGeoPoint) item.get("wardAreaCenter");
                        break;
                }
                vh.itemView.setText(vh.label);
            }

            return v;
        }

        /**
         * Per-row data read by cityDialogListener, mcDialogListener and wardDialogListener from
         * the clicked view's tag.
         */
        public class ViewHolder {

            private String cityId, municipalCorporationId, wardId, wardName, wardNumber, label;
            private TextView itemView;
            private ParseGeoPoint wardAreaCenter;
            private ArrayList<ArrayList<ParseGeoPoint>> wardBoundaryList;

        }

    }

    /**
     * Builds a list dialog around the given adapter and item listener and stores it in the field
     * for its type so that the listener can dismiss it. For the ward picker, it scrolls to the
     * ward already chosen.
     */
    private void showAlertPickerDialog(int titleId, DialogAdapter spinnerAdapter, int type, AdapterView.OnItemClickListener dialogListener) {
        LayoutInflater inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list content is inflated with no parent, because the dialog builder attaches it
        // through setView.
        View dialogContentV = inflater.inflate(R.layout.list_content, null);
        ListView lv = (ListView) dialogContentV.findViewById(android.R.id.list);
        // Clicks go to the given listener, which takes the row's data from the clicked view's tag.
        lv.setOnItemClickListener(dialogListener);
        lv.setAdapter(spinnerAdapter);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(parentActivity);
        alertDialogBuilder.setView(dialogContentV);
        alertDialogBuilder.setTitle(titleId);
        // Cancel only dismisses the dialog. No selection id changes.
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Opening a picker replaces the stored dialog of that type, so a listener dismisses the
        // most recently shown one.
        switch (type) {
            case SPINNER_CITY:
                cityAlertDialog = alertDialog;
                break;
            case SPINNER_MC:
                mcAlertDialog = alertDialog;
                break;
            case SPINNER_WARD:
                wardAlertDialog = alertDialog;

                // Finds the chosen ward by wardId and scrolls the list to its index. It stops at
                // the first match.
                if (!TextUtils.isEmpty(wardSelId) && wardList != null && !wardList.isEmpty()) {
                    for (HashMap<String, Object> ward : wardList) {
                        if (ward.get("wardId").equals(wardSelId)) {
                            lv.setSelection(wardList.indexOf(ward));
                            break;
                        }
                    }
                }

                break;
        }

        alertDialog.show();
    }

    /**
     * Handles a city choice. It stores the city, clears the later steps, builds the corporation
     * adapter from the grouped map and makes the corporation caption open it. Then it moves
     * straight on to the corporation picker.
     */
    private AdapterView.OnItemClickListener cityDialogListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The row's data comes from the tag getView set, not from the position.
            final DialogAdapter.ViewHolder vh = (DialogAdapter.ViewHolder) view.getTag();

            citySelId = vh.cityId;

            // A new city makes any earlier corporation and ward stale, so both are cleared.
            mcSelId = null;
            wardSelId = null;

            cityTextV.setText(vh.label);

            // The list for this city comes from cityMCListMap, filled by FetchMCListTask before
            // the city picker could open.
            final DialogAdapter mcSpinnerAdapter = new DialogAdapter(parentActivity, R.layout.simple_text_row, (ArrayList<HashMap<String, Object>>) cityMCListMap.get(citySelId), SPINNER_MC);

            mcTextV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                            getString(R.string.ga_event_category_setup),
                            getString(R.string.ga_event_action_work_area),
                            getString(R.string.ga_event_label_work_area_mc_click),
                            null);

                    showAlertPickerDialog(R.string.setup_profile_work_area_mc_title, mcSpinnerAdapter, SPINNER_MC, mcDialogListener);
                }
            });

            // The city dialog is closed before the corporation dialog opens, so the two never
            // stack.
            cityAlertDialog.dismiss();

            // citySelId is now set and mcSelId is empty, so the corporation caption is
            // highlighted.
            initWardOptions();

            showAlertPickerDialog(R.string.setup_profile_work_area_mc_title, mcSpinnerAdapter, SPINNER_MC, mcDialogListener);
        }
    };

    /**
     * Handles a corporation choice. It stores the id, clears the ward, updates the captions and
     * starts the ward fetch for this corporation.
     */
    private AdapterView.OnItemClickListener mcDialogListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final DialogAdapter.ViewHolder vh = (DialogAdapter.ViewHolder) view.getTag();

            // wardSelId is cleared because the wards belong to the earlier corporation.
            mcSelId = vh.municipalCorporationId;
            wardSelId = null;

            mcTextV.setText(vh.label);

            initWardOptions();

            // The previous ward fetch is cancelled so that a late result for an older corporation
            // cannot open its wards.
            if (fetchWardListTask != null) {
                fetchWardListTask.cancel(true);
            }
            fetchWardListTask = new FetchWardListTask();
            fetchWardListTask.execute(mcSelId);

            mcAlertDialog.dismiss();
        }
    };

    /**
     * Handles a ward choice. It stores the ward id and its centre as a LatLng, shows the label and
     * marks all three steps active.
     */
    private AdapterView.OnItemClickListener wardDialogListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final DialogAdapter.ViewHolder vh = (DialogAdapter.ViewHolder) view.getTag();

            wardSelId = vh.wardId;
            String wardName = vh.wardName;
            String wardNumber = vh.wardNumber;
            // Changes the ParseGeoPoint centre into a LatLng, which the finish button puts into
            // the bundle as a Parcelable.
            wardAreaCenter = new LatLng(vh.wardAreaCenter.getLatitude(), vh.wardAreaCenter.getLongitude());

            wardTextV.setText(vh.label);

            // Dismissed before initWardOptions. With all three ids set, that call only recolours
            // the captions.
            wardAlertDialog.dismiss();

            initWardOptions();
        }
    };

    /**
     * Called after each getMapAsync in onResume. It keeps the map, asks for or enables the
     * location layer, registers this fragment for the map's callbacks and redraws any saved area.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map != null) {
            // Without the fine location permission it is requested, and onRequestPermissionsResult
            // turns the location layer on if it is granted.
            if (!Utils.checkPermission(parentActivity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                Utils.requestPermission(parentActivity, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_rationale_location, Constants.PERMISSION_LOCATION_FINE_REQUEST_CODE);
            } else {
                map.setMyLocationEnabled(true);
            }
            map.setOnMyLocationChangeListener(SetupWorkAreaFragment.this);

            map.setOnMapClickListener(SetupWorkAreaFragment.this);
            map.setOnMarkerDragListener(SetupWorkAreaFragment.this);
            map.setOnMarkerClickListener(SetupWorkAreaFragment.this);
        }

        // Restores the area from the saved corners in list order. The map is cleared first (ward
        // mode leaves the area on it), and drawWorkArea then adds new markers and a new polygon
        // and replaces pointMap and the list.
        if (workAreaPointList != null) {
            map.clear();
            south_west = workAreaPointList.get(0);
            north_west = workAreaPointList.get(1);
            north_east = workAreaPointList.get(2);
            south_east = workAreaPointList.get(3);

            drawWorkArea();
        }
    }

    //currently only for map permission request
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Handles only the location request. Other request codes go to the default handling.
        switch (requestCode) {
            case Constants.PERMISSION_LOCATION_FINE_REQUEST_CODE:
                // With the permission granted and a map present, the location layer is turned on,
                // which starts the location updates that onMyLocationChange uses.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && map != null) {
                    map.setMyLocationEnabled(true);
                } else if (!ActivityCompat.shouldShowRequestPermissionRationale(parentActivity,
                        permissions[0])) {
                    // Reached when the permission was refused and the system will not show a
                    // rationale, so the user is pointed to grant it another way.
                    Utils.forcePermissionGrantRequest(parentActivity, R.string.permission_rationale_force_location);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The host activity must implement this. It gets the arguments bundle with
     * work_area_is_ward_assigned, plus either work_area_ward_id and work_area_ward_center, or
     * work_area_map.
     */
    public interface SetupWorkAreaFragmentListener{
        void onWorkAreaSetListener( Bundle result );
    }
}
