/*
 * Lets a user view or edit a work area on a Google map. The area is either a four-corner polygon
 * drawn and dragged by hand, or a predefined ward picked through a city, municipal corporation and
 * ward cascade. onCreate reads the mode and the saved area from the intent and adds the map
 * fragment. onResume asks for the map, onMapReady draws what the fields hold, and onPause clears
 * the map so each resume redraws from those fields. In manual mode, taps, location fixes and
 * marker drags rewrite the corner fields and workAreaPointList. In ward mode, two AsyncTasks call
 * Parse cloud functions and feed picker dialogs built on DialogAdapter. Saving sends the area to a
 * cloud function and, on success, keeps a JSON backup in shared preferences before finishing with
 * RESULT_OK.
 */
package com.elletia.activity.profile;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.google.gson.Gson;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkAreaMapActivity extends AppCompatActivity implements GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback {

    /**
     * Null until onMapReady runs, so every handler that can fire before then checks it before
     * touching the map.
     */
    private GoogleMap map;
    private SupportMapFragment mapFragment;
    private ImageView absOptionalButton;
    private TextView absNextButton, absTitleV, cityTextV, wardTextV, mcTextV, wardNameTextV;
    private View topLayout, bottomLayoutManual, bottomLayoutWard;
    private int inactiveColr, activeColr, highlightColr, allHighlightColr;
    /**
     * Offset in degrees applied to both latitude and longitude around a point, giving a default
     * square 0.02 degrees on each side.
     */
    private static final double OFFSET = 0.01;
    /**
     * Corner points of the manual polygon, in the order drawPolygon adds them and
     * workAreaPointList stores them: index 0 south_west, 1 north_west, 2 north_east, 3 south_east.
     */
    private LatLng north_east, north_west, south_west, south_east;
    /**
     * Draggable markers that exist only in edit mode; onMarkerDrag reads their positions back into
     * workAreaPointList.
     */
    private Marker marker_ne, marker_nw, marker_sw, marker_se;
    /**
     * Last polygon added to the map; null means nothing is drawn, which onMapClick uses to decide
     * whether a tap may start a new square.
     */
    private Polygon polygon;
    private AlertDialog cityAlertDialog, mcAlertDialog, wardAlertDialog;
    /**
     * Picker kinds, used both to tell DialogAdapter which keys to read and to tell
     * showAlertPickerDialog which dialog field to fill.
     */
    private static final int SPINNER_CITY = 0, SPINNER_MC = 1, SPINNER_WARD = 2;
    /**
     * Static, so it survives a new instance of the activity; false stops onMyLocationChange from
     * drawing a default square after the user cleared the map.
     */
    private static boolean moveCameraOnce;
    private FetchMCListTask fetchMCListTask;
    private FetchWardListTask fetchWardListTask;
    private String pageMode, cityId, mcId, wardId, municipalCorpName, wardName, wardNumber;
    private boolean isWardAssigned;
    /**
     * Manual corners in the fixed order 0 SW, 1 NW, 2 NE, 3 SE; null means no manual area, which
     * makes isWorkAreaValid fail in manual mode.
     */
    private ArrayList<LatLng> workAreaPointList;
    /**
     * One list of points per ward boundary ring; drawWard adds one polygon per ring.
     */
    private ArrayList<ArrayList<LatLng>> wardBoundaryList;
    /**
     * Built by FetchMCListTask: city id mapped to the list of municipal corporation maps in that
     * city, read by cityDialogListener to fill the MC picker.
     */
    private HashMap<String, Object> cityMCListMap;
    /**
     * Latest ward list from FetchWardListTask, kept so showAlertPickerDialog can preselect the
     * current ward.
     */
    private ArrayList<HashMap<String, Object>> wardList;
    /**
     * Editor on the "com.elletia.sharedPref" file, written only after a successful save.
     */
    private SharedPreferences.Editor editor;
    View includeLayoutMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setupActionBar must run before the intent is read, because it looks up the text views
        // the ward branch writes to.
        setContentView(R.layout.activity_work_area);
        setupActionBar();
        moveCameraOnce = true;

        // Page mode decides view or edit behaviour everywhere below and is compared with equals
        // without a null check, so the intent must carry it.
        pageMode = getIntent().getStringExtra("com.elletia.pagemode");

        inactiveColr = getResources().getColor(R.color.profile_info_work_area_ward_options_inactive);
        activeColr = getResources().getColor(R.color.profile_info_work_area_ward_options_active);
        highlightColr = getResources().getColor(R.color.profile_info_work_area_ward_options_highlight);
        allHighlightColr = getResources().getColor(R.color.bright_blue);

        SharedPreferences sharedPref = getSharedPreferences("com.elletia.sharedPref", MODE_PRIVATE);
        editor = sharedPref.edit();

        isWardAssigned = getIntent().getBooleanExtra("com.elletia.extra.profile.isWardAssigned", false);
        // In ward mode the city, corporation and ward ids come from the intent, so initWardOptions
        // finds all three set and lands in its fully highlighted branch.
        if (isWardAssigned) {
            // Ward info only required for view/edit ward assigned mode
            cityId = getIntent().getStringExtra("com.elletia.extra.profile.wardCityId");
            String wardCityName = getIntent().getStringExtra("com.elletia.extra.profile.wardCityName");
            mcId = getIntent().getStringExtra("com.elletia.extra.profile.municipalCorpId");
            municipalCorpName = getIntent().getStringExtra("com.elletia.extra.profile.municipalCorpName");
            String acronym = getIntent().getStringExtra("com.elletia.extra.profile.municipalCorpAcronym");
            wardId = getIntent().getStringExtra("com.elletia.extra.profile.wardId");
            wardName = getIntent().getStringExtra("com.elletia.extra.profile.wardName");
            wardNumber = getIntent().getStringExtra("com.elletia.extra.profile.wardNumber");
            // Ward boundaries arrive as a serialized list of LatLng rings and are drawn once the
            // map is ready.
            wardBoundaryList = (ArrayList<ArrayList<LatLng>>) getIntent().getSerializableExtra("com.elletia.extra.data");
            cityTextV.setText(wardCityName);
            mcTextV.setText(acronym);
            wardTextV.setText(getString(R.string.work_area_text_picker_ward, wardNumber));
            initWardOptions();
        } else {
            // In manual mode the extra must hold at least four points in SW, NW, NE, SE order,
            // since indexes 0 to 3 are read straight into the corner fields.
            workAreaPointList = (ArrayList<LatLng>) getIntent().getSerializableExtra("com.elletia.extra.data");
            south_west = workAreaPointList.get(0);
            north_west = workAreaPointList.get(1);
            north_east = workAreaPointList.get(2);
            south_east = workAreaPointList.get(3);
        }

        if (pageMode.equals("com.elletia.pagemode.view")) {
            setupViewActionBar();
        } else if (pageMode.equals("com.elletia.pagemode.edit")) {
            setupEditActionBar();
        }

        // The map fragment is created and added here in code; the map itself is fetched in
        // onResume.
        mapFragment = SupportMapFragment.newInstance();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.map, mapFragment).commit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests the map on every resume; onMapReady then redraws, which is needed because
        // onPause clears the map.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onPause() {
        if (map != null) {
            // Wipes drawn shapes and markers while paused; the fields keep the data, so onMapReady
            // can draw it again.
            map.clear();
        }
        super.onPause();
    }

    @Override
    public void onMyLocationChange(Location location) {
        // Location fixes arrive repeatedly, but the guard below lets one draw only while no manual
        // area exists.
        LatLng destCoordinates = new LatLng(location.getLatitude(), location.getLongitude());
        // Draws only in manual edit mode, with no area yet and with moveCameraOnce still true.
        // Once drawWorkArea (through drawDragMarkers) fills workAreaPointList, later fixes skip
        // this block.
        if (!isWardAssigned && workAreaPointList == null && moveCameraOnce && pageMode.equals("com.elletia.pagemode.edit")) {
            // Load work area only if user is in edit mode and work area not already loaded
            south_west = new LatLng(destCoordinates.latitude - OFFSET, destCoordinates.longitude - OFFSET);
            north_west = new LatLng(destCoordinates.latitude - OFFSET, destCoordinates.longitude + OFFSET);
            north_east = new LatLng(destCoordinates.latitude + OFFSET, destCoordinates.longitude + OFFSET);
            south_east = new LatLng(destCoordinates.latitude + OFFSET, destCoordinates.longitude - OFFSET);
            drawWorkArea();
        }
    }

    @Override
    public void onMapClick(LatLng tap) {
        // Map taps only reach here in manual edit mode, because only then are the listeners
        // registered, but the mode can change later, so ward mode is checked again.
        if (isWardAssigned) {
            // Do not allow user to draw work area when he has chosen select predefined ward option
            return;
        }
        // A tap only starts a square when nothing is drawn. If a polygon exists, the user must
        // clear the map first, which the toast in the else branch asks for.
        if (polygon == null) {
            // over-write the default square if no drawing
            south_west = new LatLng(tap.latitude - OFFSET, tap.longitude - OFFSET);
            north_west = new LatLng(tap.latitude - OFFSET, tap.longitude + OFFSET);
            north_east = new LatLng(tap.latitude + OFFSET, tap.longitude + OFFSET);
            south_east = new LatLng(tap.latitude + OFFSET, tap.longitude - OFFSET);
            drawWorkArea();
            Toast.makeText(this, getString(R.string.work_area_hint_drag), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.work_area_hint_mark_new_area, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Toast.makeText(this, getString(R.string.work_area_hint_marker), Toast.LENGTH_LONG).show();
        // Returning false lets the map keep its default marker tap behaviour after the hint is
        // shown.
        return false;
    }

    /* Re-draw work area according to the drag markers
    * (0): South-West, (1): North-West, (2): North-East, (3): South-East
    * */
    @Override
    public void onMarkerDrag(Marker marker) {
        // Rebuilds the list from all four marker positions on every drag step, keeping the 0 to 3
        // corner order, so the polygon follows the dragged marker live.
        workAreaPointList.clear();
        workAreaPointList.add(0, marker_sw.getPosition());
        workAreaPointList.add(1, marker_nw.getPosition());
        workAreaPointList.add(2, marker_ne.getPosition());
        workAreaPointList.add(3, marker_se.getPosition());
        polygon.setPoints(workAreaPointList);
    }

    @Override
    public void onMarkerDragStart(Marker marker) {
        // Hides the fill while dragging so the map under the area stays visible; onMarkerDragEnd
        // restores it.
        polygon.setFillColor(Color.TRANSPARENT);
        // Syncs the polygon once at the start so it matches the marker before the first drag step
        // arrives.
        onMarkerDrag(marker);
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {
        // Records one analytics event per finished drag.
        Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_draw_drag), null);
        // Restores the same fill color drawPolygon and drawWard use.
        polygon.setFillColor(0x2D0000FF);
    }

    private View.OnClickListener navigateBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    private View.OnClickListener infoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Logs a separate analytics label for ward mode and manual mode before showing the
            // same info dialog.
            if (isWardAssigned) {
                Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                        getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_ward_select_info_click), null);
            } else {
                Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                        getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_info_click), null);
            }
            showWorkAreaInfo();
        }
    };

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // An invalid area gets the info dialog instead of a request; in ward mode
            // isWorkAreaValid has already shown a toast naming the missing level.
            if (isWorkAreaValid()) {
                HashMap<String, Object> requestMap = new HashMap<>();
                // The cloud function receives the mode flag and either the ward id or the manual
                // corners with their center, never both.
                requestMap.put("isWardAssigned", isWardAssigned);
                if (isWardAssigned) {
                    requestMap.put("wardId", wardId);
                } else {
                    // manual work area assigned case
                    requestMap.put("workAreaPointList", Utils.getWorkAreaGeoPointList(workAreaPointList));
                    requestMap.put("workAreaCenter", Utils.getWorkAreaGeoPointCenter(workAreaPointList));
                }
                // Shows a progress dialog that is not cancelable until the cloud call answers.
                Utils.showProgressDialog(WorkAreaMapActivity.this, R.string.progressbar_title_save, R.string.please_wait_under_process, true);
                ParseCloud.callFunctionInBackground("updateWorkArea", requestMap, new FunctionCallback<Object>() {
                    @Override
                    public void done(Object object, ParseException e) {
                        // Closes Utils.pdia before either outcome is handled, so an error message
                        // does not sit under the progress dialog.
                        Utils.pdia.dismiss();
                        if (e == null) {
                            // The backup is written only after the server accepted the change, so
                            // the stored copy matches what was saved.
                            editor.putBoolean("backup_work_area_is_ward_assigned", isWardAssigned);
                            if (isWardAssigned) {
                                // Backup in case user select predefined ward
                                editor.putString("backup_work_area_ward_id", wardId);
                                // The ward boundary rings are stored as JSON so they can be
                                // redrawn without fetching the ward list again.
                                String wardBoundaryListJson = new Gson().toJson(wardBoundaryList);
                                editor.putString("backup_work_area_ward_boundary_list", wardBoundaryListJson);
                            } else {
                                // Backup in case user adjust work area manually
                                String jsonStr = new Gson().toJson(workAreaPointList);
                                editor.putString("backup_work_area_point_list", jsonStr);
                            }
                            // apply writes the preferences in the background, so finish is not
                            // delayed by disk access.
                            editor.apply();
                            setResult(RESULT_OK);
                            finish();
                        } else {
                            // The Parse error handler runs first, then a general error message is
                            // shown; the activity stays open so the user can retry.
                            ParseSessionErrorHandler.handleParseError(e, WorkAreaMapActivity.this);
                            Utils.showCommonErrorMessage(WorkAreaMapActivity.this);
                        }
                    }
                });
            } else {
                showWorkAreaInfo();
            }
        }
    };
    private View.OnClickListener clearWorkAreaClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Clearing only acts when something is drawn, but the hint toast shows either way.
            if (polygon != null) {
                map.clear();
                // Nulling polygon lets the next map tap draw a new square, and nulling the list
                // makes a save fail until one is drawn.
                polygon = null;
                workAreaPointList = null;
                // Stops onMyLocationChange from redrawing the default square right after the user
                // cleared it.
                moveCameraOnce = false;
            }
            Toast.makeText(WorkAreaMapActivity.this, R.string.work_area_hint_clear_map, Toast.LENGTH_LONG).show();
        }
    };

    private View.OnClickListener switchToSelectWardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                    getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_predefined_ward), null);

            if (map != null) {
                map.clear();
            }
            // Swaps the manual bottom bar for the ward picker bars.
            bottomLayoutManual.setVisibility(View.GONE);
            topLayout.setVisibility(View.VISIBLE);
            bottomLayoutWard.setVisibility(View.VISIBLE);
            isWardAssigned = true;
            // Resetting the three ids makes initWardOptions take its first branch: city
            // highlighted, corporation and ward inactive and not tappable.
            cityId = null;
            mcId = null;
            wardId = null;
            initWardOptions();
            // Cancels a running fetch so two results cannot both open the city picker; onCancelled
            // also closes its loading dialog.
            if (fetchMCListTask != null) {
                fetchMCListTask.cancel(true);
            }
            fetchMCListTask = new FetchMCListTask();
            // A successful fetch opens the city picker right away, starting the cascade.
            fetchMCListTask.execute();
        }
    };

    private View.OnClickListener switchToWorkAreaManualClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                    getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_manual_ward), null);

            // Drops all ward and manual state, so the user starts from an empty map in manual
            // mode.
            isWardAssigned = false;
            cityId = null;
            mcId = null;
            wardId = null;
            workAreaPointList = null;
            wardBoundaryList = null;
            polygon = null;
            // Re-arms onMyLocationChange so the next location fix can draw a default square around
            // the user.
            moveCameraOnce = true;
            topLayout.setVisibility(View.GONE);
            bottomLayoutWard.setVisibility(View.GONE);
            wardNameTextV.setVisibility(View.GONE);
            bottomLayoutManual.setVisibility(View.VISIBLE);
            if (map != null) {
                map.clear();
                // Listeners are registered here because onMapReady only registers them in manual
                // edit mode, and this screen may have opened in ward mode.
                if (Utils.checkPermission(WorkAreaMapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    map.setMyLocationEnabled(true);
                }
                map.setOnMyLocationChangeListener(WorkAreaMapActivity.this);
                map.setOnMapClickListener(WorkAreaMapActivity.this);
                map.setOnMarkerDragListener(WorkAreaMapActivity.this);
                map.setOnMarkerClickListener(WorkAreaMapActivity.this);
            }
            // The info dialog is shown only when Utils.alertIfLocationServiceDisabled returns
            // false, so at most one of the two dialogs opens.
            if (!Utils.alertIfLocationServiceDisabled(WorkAreaMapActivity.this, R.string.work_area_enable_location_dialog_message)) {
                showWorkAreaInfo();
            }
        }
    };

    private AdapterView.OnItemClickListener mcDialogListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            mcAlertDialog.dismiss();
            if (map != null) {
                map.clear();
            }
            // The selected row's data is read from the ViewHolder that DialogAdapter stored as the
            // row tag, not from the adapter position.
            DialogAdapter.ViewHolder vh = (DialogAdapter.ViewHolder) view.getTag();
            mcId = vh.municipalCorporationId;
            // Choosing a new corporation drops the ward, so initWardOptions then highlights the
            // ward picker.
            wardId = null;
            mcTextV.setText(vh.municipalCorpAcronym);
            initWardOptions();
            // Cancels any older ward fetch so a result for a previous corporation cannot open its
            // picker.
            if (fetchWardListTask != null) {
                fetchWardListTask.cancel(true);
            }
            fetchWardListTask = new FetchWardListTask();
            // The ward list is fetched for the newly chosen corporation id.
            fetchWardListTask.execute(mcId);
        }
    };
    private AdapterView.OnItemClickListener cityDialogListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            cityAlertDialog.dismiss();
            if (map != null) {
                map.clear();
            }
            DialogAdapter.ViewHolder vh = (DialogAdapter.ViewHolder) view.getTag();
            cityId = vh.cityId;
            // A new city makes the corporation and ward choices invalid, so both are cleared.
            mcId = null;
            wardId = null;
            cityTextV.setText(vh.label);
            //noinspection unchecked
            ArrayList<HashMap<String, Object>> mcArrayList = (ArrayList<HashMap<String, Object>>) cityMCListMap.get(cityId);
            final DialogAdapter mcAdapter = new DialogAdapter(WorkAreaMapActivity.this, R.layout.simple_text_row, mcArrayList, SPINNER_MC);
            // Rebinds the corporation picker to this city's list, so later taps reopen it without
            // a network call.
            mcTextV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                            getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_mc_click), null);
                    showAlertPickerDialog(R.string.setup_profile_work_area_mc_title, mcAdapter, SPINNER_MC, mcDialogListener);
                }
            });
            // With cityId set and mcId null, initWardOptions highlights the corporation picker.
            initWardOptions();
            // Opens the corporation picker at once, moving the user to the next step of the
            // cascade.
            showAlertPickerDialog(R.string.setup_profile_work_area_mc_title, mcAdapter, SPINNER_MC, mcDialogListener);
        }
    };
    private AdapterView.OnItemClickListener wardDialogListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            wardAlertDialog.dismiss();
            DialogAdapter.ViewHolder vh = (DialogAdapter.ViewHolder) view.getTag();
            wardId = vh.wardId;
            wardName = vh.wardName;
            wardNumber = vh.wardNumber;
            // Boundaries come as rings of Parse geo points and are converted to LatLng for drawing
            // and for the save backup.
            wardBoundaryList = Utils.getWorkAreaBoundariesLatLngList(vh.wardBoundaryList);
            wardTextV.setText(getString(R.string.work_area_text_picker_ward, vh.wardNumber));
            if (map != null) {
                map.clear();
            }
            // The old ward shape is cleared first, so only the chosen ward is on the map.
            drawWard(wardBoundaryList);
            // All three ids are now set, so initWardOptions marks every picker as complete and
            // shows the ward name.
            initWardOptions();
        }
    };

    /**
     * Colors and labels the three pickers from the first id that is still empty, clearing every id
     * below it. Empty city: all reset and only the city picker tappable. Empty corporation: ward
     * cleared. Empty ward: boundaries dropped. All set: everything highlighted.
     */
    private void initWardOptions() {
        // The ward name row is hidden first and shown again only in the complete branch.
        wardNameTextV.setVisibility(View.GONE);
        if (TextUtils.isEmpty(cityId)) {
            mcId = null;
            wardId = null;
            wardBoundaryList = null;
            cityTextV.setText(R.string.profile_info_work_area_text_city_highlight);
            mcTextV.setText(R.string.profile_info_work_area_text_mc_default);
            wardTextV.setText(R.string.profile_info_work_area_text_ward_default);

            cityTextV.setTextColor(highlightColr);
            mcTextV.setTextColor(inactiveColr);
            wardTextV.setTextColor(inactiveColr);

            // Removing click listeners keeps the user from opening lower pickers before a higher
            // level is chosen.
            mcTextV.setOnClickListener(null);
            wardTextV.setOnClickListener(null);

        } else if (TextUtils.isEmpty(mcId)) {
            wardId = null;
            wardBoundaryList = null;
            mcTextV.setText(R.string.profile_info_work_area_text_mc_highlight);
            wardTextV.setText(R.string.profile_info_work_area_text_ward_default);

            cityTextV.setTextColor(activeColr);
            mcTextV.setTextColor(highlightColr);
            wardTextV.setTextColor(inactiveColr);

            // The corporation picker keeps whatever listener cityDialogListener gave it, while the
            // ward picker is disabled until a corporation is chosen.
            wardTextV.setOnClickListener(null);


        } else if (TextUtils.isEmpty(wardId)) {
            wardBoundaryList = null;
            wardTextV.setText(R.string.profile_info_work_area_text_ward_highlight);

            cityTextV.setTextColor(activeColr);
            mcTextV.setTextColor(activeColr);
            wardTextV.setTextColor(highlightColr);
        } else {
            cityTextV.setTextColor(allHighlightColr);
            mcTextV.setTextColor(allHighlightColr);
            wardTextV.setTextColor(allHighlightColr);
            if (!TextUtils.isEmpty(wardName)) {
                // The ward name is trimmed and shown only when it is non-empty.
                wardNameTextV.setText(wardName.trim());
                wardNameTextV.setVisibility(View.VISIBLE);
            }
        }
    }

    private void drawWard(ArrayList<ArrayList<LatLng>> wardBoundaryList) {
        PolygonOptions polygonOptions;
        // Each boundary ring becomes its own polygon, so a ward made of several parts draws them
        // all; the polygon field ends up holding the last one.
        for (ArrayList<LatLng> boundary : wardBoundaryList) {
            polygonOptions = new PolygonOptions().addAll(boundary).strokeWidth(4.0f).strokeColor(Color.BLUE).fillColor(0x2D0000FF);
            polygon = map.addPolygon(polygonOptions);
        }
        // The camera jumps without animation to the center that Utils computes over all rings, at
        // zoom 14.
        LatLng center = Utils.getWardAreaLatLngCenter(wardBoundaryList);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(center).zoom(14).build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.moveCamera(cameraUpdate);
    }

    private void drawWorkArea() {
        // In edit mode the markers are added first because drawDragMarkers rebuilds
        // workAreaPointList, which drawPolygon then reads for the camera center. In view mode the
        // list from the intent is used as is.
        if (pageMode.equals("com.elletia.pagemode.edit")) {
            drawDragMarkers();
        }
        drawPolygon();
    }

    private void drawPolygon() {
        PolygonOptions polygonOptions = new PolygonOptions().add(south_west, north_west, north_east, south_east)
                .strokeWidth(4.0f).strokeColor(Color.BLUE).fillColor(0x2D0000FF);
        polygon = map.addPolygon(polygonOptions);

        // Centers the camera on the midpoint that Utils derives from workAreaPointList, so the
        // list must already match the corner fields.
        ParseGeoPoint workAreaCenter = Utils.getWorkAreaGeoPointCenter(workAreaPointList);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(workAreaCenter.getLatitude(), workAreaCenter.getLongitude())).zoom(14).build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);
        map.moveCamera(cameraUpdate);
    }

    private void drawDragMarkers() {
        // Markers are anchored at their icon center so the drag handle sits on the corner itself.
        marker_sw = map.addMarker(new MarkerOptions().position(south_west).anchor(0.5f, 0.5f).draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drag_sw)));
        marker_nw = map.addMarker(new MarkerOptions().position(north_west).anchor(0.5f, 0.5f).draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drag_se)));
        marker_ne = map.addMarker(new MarkerOptions().position(north_east).anchor(0.5f, 0.5f).draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drag_ne)));
        marker_se = map.addMarker(new MarkerOptions().position(south_east).anchor(0.5f, 0.5f).draggable(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_drag_nw)));

        // A fresh list replaces any earlier one so that it always matches the corner fields just
        // drawn.
        workAreaPointList = new ArrayList<>();
        workAreaPointList.add(0, south_west);
        workAreaPointList.add(1, north_west);
        workAreaPointList.add(2, north_east);
        workAreaPointList.add(3, south_east);
    }

    private void showWorkAreaInfo() {
        // Edit mode picks its text by ward or manual mode; view mode uses one text with the
        // profile name filled in twice.
        String editInfoMessage = getString(isWardAssigned ? R.string.edit_ward_info_message : R.string.edit_work_area_info_message);
        String profileName = getIntent().getStringExtra("com.elletia.extra.profileName");
        String message;
        if (pageMode.equals("com.elletia.pagemode.edit")) {
            message = editInfoMessage;
        } else {
            message = getString(R.string.view_work_area_info_message, profileName, profileName);
        }
        AlertDialog dialog = Utils.showMessage(WorkAreaMapActivity.this, getString(R.string.work_area_info_title), message);
        if (dialog != null) {
            // The message is set again as parsed HTML so markup in the string resource renders
            // instead of showing as raw tags.
            dialog.setMessage(Html.fromHtml(message));
        }
    }

    private void setupViewActionBar() {
        absTitleV.setText(R.string.title_activity_work_area_map);
        // View mode has no save button; only the info button stays in the action bar.
        absNextButton.setVisibility(View.GONE);
        absOptionalButton.setVisibility(View.VISIBLE);
        if (isWardAssigned) {
            topLayout.setVisibility(View.VISIBLE);
            // The corporation picker shows an acronym, so in view mode a tap shows the full
            // corporation name as a toast.
            mcTextV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                            getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_mc_click), null);
                    Toast.makeText(WorkAreaMapActivity.this, municipalCorpName, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    private void setupEditActionBar() {
        absTitleV.setText(R.string.title_activity_edit_work_area);
        absNextButton.setText(R.string.actionbar_save_work_area);
        absNextButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_menu_tick_light, 0, 0, 0);
        // Only edit mode wires the save action.
        absNextButton.setOnClickListener(saveClickListener);

        if (isWardAssigned) {
            bottomLayoutManual.setVisibility(View.GONE);
            topLayout.setVisibility(View.VISIBLE);
            bottomLayoutWard.setVisibility(View.VISIBLE);

            // Tapping city or corporation refetches the whole corporation list. On success that
            // opens the city picker, so the user chooses again from the top of the cascade.
            cityTextV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                            getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_city_click), null);

                    if (fetchMCListTask != null) {
                        fetchMCListTask.cancel(true);
                    }
                    fetchMCListTask = new FetchMCListTask();
                    fetchMCListTask.execute();
                }
            });
            mcTextV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                            getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_mc_click), null);
                    if (fetchMCListTask != null) {
                        fetchMCListTask.cancel(true);
                    }
                    fetchMCListTask = new FetchMCListTask();
                    fetchMCListTask.execute();
                }
            });
            // Tapping the ward picker fetches wards for the current mcId, which comes from the
            // intent until the user picks another corporation.
            wardTextV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                            getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_ward_click), null);
                    if (fetchWardListTask != null) {
                        fetchWardListTask.cancel(true);
                    }
                    fetchWardListTask = new FetchWardListTask();
                    fetchWardListTask.execute(mcId);
                }
            });
        } else {
            topLayout.setVisibility(View.GONE);
            bottomLayoutWard.setVisibility(View.GONE);
            bottomLayoutManual.setVisibility(View.VISIBLE);
        }
    }

    private void setupActionBar() {
        // Besides the custom action bar, this method looks up every content view and binds every
        // static click listener, so it must run before any of those views are used.
        View actionView = Utils.setupCustomActionBar(this, R.layout.actionbar_profile_edit).getCustomView();

        ImageView absBackButton = (ImageView) actionView.findViewById(R.id.actionbar_btn_back);
        absBackButton.setOnClickListener(navigateBackClickListener);
        absNextButton = (TextView) actionView.findViewById(R.id.actionbar_btn_next);
        absOptionalButton = (ImageView) actionView.findViewById(R.id.actionbar_btn_optional);
        absOptionalButton.setImageResource(R.drawable.ic_menu_info);
        absOptionalButton.setOnClickListener(infoClickListener);
        absTitleV = (TextView) actionView.findViewById(R.id.actionbar_text_title);

        topLayout = findViewById(R.id.work_area_view_top_bar);
        bottomLayoutManual = findViewById(R.id.work_area_view_bottom_bar_manual);
        bottomLayoutWard = findViewById(R.id.work_area_view_bottom_bar_ward);

        TextView infoWardBtnV = (TextView) findViewById(R.id.work_area_btn_ward_info);
        TextView expandWorkAreaBtnV = (TextView) findViewById(R.id.work_area_btn_expand_work_area);
        TextView switchToSelectWardBtnV = (TextView) findViewById(R.id.work_area_btn_select_ward);
        TextView switchToManualWorkAreaBtnV = (TextView) findViewById(R.id.work_area_btn_set_manually);
        TextView clearWorkAreaBtnV = (TextView) findViewById(R.id.work_area_btn_clear_map);
        cityTextV = (TextView) findViewById(R.id.work_area_ward_picker_city);
        mcTextV = (TextView) findViewById(R.id.work_area_ward_picker_mc);
        wardTextV = (TextView) findViewById(R.id.work_area_ward_picker_ward);
        wardNameTextV = (TextView) findViewById(R.id.work_area_text_ward_name);

        clearWorkAreaBtnV.setOnClickListener(clearWorkAreaClickListener);
        // The expand button, the ward info button and the action bar info button all share one
        // listener, so they log the same event and show the same dialog.
        expandWorkAreaBtnV.setOnClickListener(infoClickListener);
        switchToSelectWardBtnV.setOnClickListener(switchToSelectWardClickListener);
        infoWardBtnV.setOnClickListener(infoClickListener);
        switchToManualWorkAreaBtnV.setOnClickListener(switchToWorkAreaManualClickListener);
    }

    /**
     * In ward mode, checks city, then corporation, then ward, and toasts about the first one
     * missing. In manual mode, it only requires that a corner list exists.
     */
    private boolean isWorkAreaValid() {
        if (isWardAssigned) {
            if (TextUtils.isEmpty(cityId)) {
                Toast.makeText(WorkAreaMapActivity.this, getString(R.string.setup_profile_work_area_toast_city_empty), Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(mcId)) {
                Toast.makeText(WorkAreaMapActivity.this, getString(R.string.setup_profile_work_area_toast_mc_empty), Toast.LENGTH_LONG).show();
            } else if (TextUtils.isEmpty(wardId)) {
                Toast.makeText(WorkAreaMapActivity.this, getString(R.string.setup_profile_work_area_toast_ward_empty), Toast.LENGTH_LONG).show();
            } else {
                return true;
            }
            return false;
        } else {
            // manual work area
            return workAreaPointList != null;
        }
    }

    /**
     * Serves rows for all three pickers. The type decides which map keys fill the row's
     * ViewHolder, and the item listeners read the picked values back from that holder through the
     * row tag.
     */
    public class DialogAdapter extends ArrayAdapter<HashMap<String, Object>> {

        /**
         * Holds the same list given to the super constructor; getCount and getItem read from this
         * field.
         */
        private List items;

        @LayoutRes
        private int rowLayout;
        private int type;
        /**
         * Holder of the row being bound; it is overwritten on every getView call and only used
         * within that call.
         */
        private ViewHolder vh;

        public DialogAdapter(Context context, @LayoutRes int layoutResource, ArrayList<HashMap<String, Object>> objects, int type) {
            super(context, layoutResource, objects);
            this.items = objects;
            this.type = type;
            this.rowLayout = layoutResource;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public HashMap<String, Object> getItem(int i) {
            return (HashMap<String, Object>) items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // New rows get a holder stored as their tag; recycled rows reuse theirs, so every
            // holder field is rewritten below.
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
                vh = new ViewHolder();
                vh.itemView = (TextView) row.findViewById(R.id.text);
                row.setTag(vh);
            } else {
                vh = (ViewHolder) row.getTag();
            }
            HashMap<String, Object> wardMap = getItem(position);
            if (wardMap != null) {
                // cityId is copied for every picker type; the other fields depend on the type.
                vh.cityId = (String) wardMap.get("cityId");
                switch (type) {
                    case SPINNER_CITY:
                        vh.label = (String) wardMap.get("cityName");
                        break;
                    case SPINNER_MC:
                        vh.label = (String) wardMap.get("municipalCorporationName");
                        vh.municipalCorporationId = (String) wardMap.get("municipalCorporationId");
                        vh.municipalCorpAcronym = (String) wardMap.get("municipalCorporationAcronym");
                        break;
                    case SPINNER_WARD:
                        // Ward rows show the number and name through a formatted string and keep
                        // the raw boundary rings for wardDialogListener to convert.
                        vh.label = getString(R.string.setup_profile_work_area_text_ward_selected, wardMap.get("wardNumber"), wardMap.get("wardName"));
                        vh.wardId = (String) wardMap.get("wardId");
                        vh.wardName = (String) wardMap.get("wardName");
                        vh.wardNumber = (String) wardMap.get("wardNumber");
                        vh.wardBoundaryList = (ArrayList<ArrayList<ParseGeoPoint>>) wardMap.get("wardBoundaryList");
                        break;
                }

                vh.itemView.setText(vh.label);
            }
            return row;
        }

        /**
         * Per-row data that the dialog listeners read when a row is tapped.
         */
        public class ViewHolder {
            private TextView itemView;
            private String cityId, municipalCorporationId, municipalCorpAcronym, label, wardId, wardName, wardNumber;
            private ArrayList<ArrayList<ParseGeoPoint>> wardBoundaryList;
        }
    }

    /**
     * Fetches all municipal corporations in one cloud call, groups them by city and opens the city
     * picker. On failure it shows an error and makes the city picker retry the fetch.
     */
    private class FetchMCListTask extends AsyncTask<Void, Void, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            try {
                HashMap<String, Object> requestMap = new HashMap<>();
                // Runs on a background thread; a failure is handed to the session error handler
                // and the task returns null.
                return ParseCloud.callFunction("fetchMunicipalCorporationList", requestMap);
            } catch (ParseException e) {
                ParseSessionErrorHandler.handleParseError(e, WorkAreaMapActivity.this);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading dialog shown here is closed in onPostExecute or, if the task is
            // cancelled, in onCancelled.
            showWardListLoading();
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> resultMap) {
            hideWardListLoading();
            // A null or empty result is treated as a failure.
            if (resultMap != null && !resultMap.isEmpty()) {
                ArrayList<HashMap<String, Object>> mcList = (ArrayList<HashMap<String, Object>>) resultMap.get("municipalCorporationList");
                cityMCListMap = new HashMap<>();
                ArrayList<HashMap<String, Object>> cityList = new ArrayList<>();
                for (HashMap<String, Object> mcMap : mcList) {
                    String city_id = (String) mcMap.get("cityId");
                    // Groups corporations by cityId in first-seen order. With A in city 1, B in
                    // city 2 and C in city 1, the map is {1: [A, C], 2: [B]} and cityList is [1,
                    // 2].
                    if (cityMCListMap.containsKey(city_id)) {
                        ((ArrayList) cityMCListMap.get(city_id)).add(mcMap);
                    } else {
                        ArrayList<HashMap<String, Object>> mcArray = new ArrayList<>();
                        mcArray.add(mcMap);
                        cityMCListMap.put(city_id, mcArray);
                        // The first corporation seen for a city also supplies that city's display
                        // name.
                        HashMap<String, Object> cityIdNameMap = new HashMap<>();
                        cityIdNameMap.put("cityId", city_id);
                        cityIdNameMap.put("cityName", mcMap.get("cityName"));
                        cityList.add(cityIdNameMap);
                    }
                }

                final DialogAdapter cityAdapter = new DialogAdapter(WorkAreaMapActivity.this, R.layout.simple_text_row, cityList, SPINNER_CITY);
                // Later taps on the city picker reopen the same list without fetching again.
                cityTextV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                                getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_city_click), null);
                        showAlertPickerDialog(R.string.setup_profile_work_area_city_title, cityAdapter, SPINNER_CITY, cityDialogListener);
                    }
                });
                // The picker opens as soon as the data arrives, without a second tap.
                showAlertPickerDialog(R.string.setup_profile_work_area_city_title, cityAdapter, SPINNER_CITY, cityDialogListener);

            } else {
                Utils.showMessage(WorkAreaMapActivity.this, R.string.common_error_title, R.string.setup_profile_text_select_ward_error);
                // After a failure, tapping the city picker starts a new fetch.
                cityTextV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                                getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_city_click), null);
                        if (fetchMCListTask != null) {
                            fetchMCListTask.cancel(true);
                        }
                        fetchMCListTask = new FetchMCListTask();
                        fetchMCListTask.execute();
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideWardListLoading();
        }
    }

    /**
     * Fetches the wards of the corporation id passed as the first parameter and opens the ward
     * picker, or shows an error and makes the ward picker retry with the current mcId.
     */
    private class FetchWardListTask extends AsyncTask<String, Void, HashMap<String, Object>> {

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {
            try {
                HashMap<String, Object> requestMap = new HashMap<>();
                // Only params[0] is used, so execute must be given the corporation id.
                requestMap.put("municipalCorporationId", params[0]);
                return ParseCloud.callFunction("fetchMunicipalWardListForWorker", requestMap);
            } catch (ParseException e) {
                ParseSessionErrorHandler.handleParseError(e, WorkAreaMapActivity.this);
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
                //noinspection unchecked
                wardList = (ArrayList<HashMap<String, Object>>) resultMap.get("wardList");
                final DialogAdapter wardAdapter = new DialogAdapter(WorkAreaMapActivity.this, R.layout.simple_text_row, wardList, SPINNER_WARD);
                // Later taps on the ward picker reuse this list without fetching again.
                wardTextV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                                getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_ward_click), null);
                        showAlertPickerDialog(R.string.setup_profile_work_area_ward_title, wardAdapter, SPINNER_WARD, wardDialogListener);
                    }
                });
                showAlertPickerDialog(R.string.setup_profile_work_area_ward_title, wardAdapter, SPINNER_WARD, wardDialogListener);

            } else {
                Utils.showMessage(WorkAreaMapActivity.this, R.string.common_error_title, R.string.setup_profile_text_select_ward_error);
                // After a failure, tapping the ward picker retries with whatever mcId holds at
                // that moment.
                wardTextV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_profile),
                                getString(R.string.ga_event_action_work_area), getString(R.string.ga_event_label_work_area_ward_click), null);
                        if (fetchWardListTask != null) {
                            fetchWardListTask.cancel(true);
                        }
                        fetchWardListTask = new FetchWardListTask();
                        fetchWardListTask.execute(mcId);
                    }
                });
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            hideWardListLoading();
        }
    }

    private void showWardListLoading() {
        // Uses the same Utils progress dialog as saving, but cancelable by the user.
        Utils.showProgressDialog(WorkAreaMapActivity.this, R.string.one_moment_please_title, R.string.please_wait, false);
    }

    private void hideWardListLoading() {
        // Guarded because a cancelled task may call this when no progress dialog was ever created.
        if (Utils.pdia != null) {
            Utils.pdia.dismiss();
        }
    }

    /**
     * Builds a list dialog over the given adapter and listener, stores it in the field for its
     * type so the item listener can dismiss it, and shows it.
     */
    private void showAlertPickerDialog(int title, DialogAdapter adapter, int type, AdapterView.OnItemClickListener listener) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.list_content, null);
        ListView list = (ListView) view.findViewById(android.R.id.list);
        list.setOnItemClickListener(listener);
        list.setAdapter(adapter);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WorkAreaMapActivity.this);
        alertDialogBuilder.setView(view);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = alertDialogBuilder.create();
        // Each type has its own field, because each item listener dismisses only its own dialog.
        switch (type) {
            case SPINNER_CITY:
                cityAlertDialog = dialog;
                break;
            case SPINNER_MC:
                mcAlertDialog = dialog;
                break;
            case SPINNER_WARD:
                wardAlertDialog = dialog;
                // Pre-select the currently chosen ward in the list
                if (!TextUtils.isEmpty(wardId) && wardList != null && !wardList.isEmpty()) {
                    for (HashMap<String, Object> wardMap : wardList) {
                        if (wardMap.get("wardId").equals(wardId)) {
                            int selection = wardList.indexOf(wardMap);
                            list.setSelection(selection);
                            break;
                        }
                    }
                }
                break;
        }
        // The dialog is shown only after its field is set, so a tapped row can always dismiss it.
        dialog.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Every redraw below reads the fields, which is what lets onPause clear the map safely.
        map = googleMap;
        // The user's location layer is turned on only when fine location permission is granted.
        if (Utils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            map.setMyLocationEnabled(true);
        }
        if (isWardAssigned) {
            // Ward mode draws only if boundaries are known; with none, the map stays empty until a
            // ward is picked.
            if (wardBoundaryList != null) {
                drawWard(wardBoundaryList);
            }
        } else {
            // Listeners are registered only in manual edit mode, so the map cannot be changed in
            // view mode.
            if (pageMode.equals("com.elletia.pagemode.edit")) {
                map.setOnMyLocationChangeListener(this);
                map.setOnMapClickListener(this);
                map.setOnMarkerDragListener(this);
                map.setOnMarkerClickListener(this);
            }

            // Restores the corner fields from the list before drawing, because marker drags change
            // only the list and not those fields.
            if (workAreaPointList != null) {
                south_west = workAreaPointList.get(0);
                north_west = workAreaPointList.get(1);
                north_east = workAreaPointList.get(2);
                south_east = workAreaPointList.get(3);
                drawWorkArea();
            }
        }
    }
}
