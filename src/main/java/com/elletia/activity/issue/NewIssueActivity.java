package com.elletia.activity.issue;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elletia.R;
import com.elletia.activity.util.CustomSwipeActivity;
import com.elletia.fragment.issue.EditIssueDetailFragment;
import com.elletia.fragment.issue.EditIssueMapFragment;
import com.elletia.fragment.util.MediaGridFragment;
import com.elletia.model.IssueFeed;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.elletia.util.listener.CustomAddressListener;
import com.elletia.util.listener.LocationBroadcastListener;
import com.elletia.util.receiver.CustomReceiver;
import com.elletia.util.service.SyncIntentService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reports a new issue (com.elletia.pagemode create) or edits one's own (edit, with the IssueFeed
 * under com.elletia.issue.edit.data), in three tabs: the detail form at 0, the map at MAP_TAB and
 * the photos at 2. The point handed to the tabs is the edited issue's, one tapped on the map, or
 * the device's last known location; until one is known nothing is sent, since both tabs geocode
 * whatever they get. Save writes the issue into the local Issue table as dirty and leaves the
 * upload to SyncIntentService.
 */
public class NewIssueActivity extends CustomSwipeActivity implements CustomAddressListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    public static final int DETAIL_TAB = 0;
    public static final int MAP_TAB = 1;
    public static final int PHOTOS_TAB = 2;

    private boolean isEditMode;
    private IssueFeed editIssue;
    /**
     * The one list the photos tab shows: http URLs of the edited issue's photos, then the paths
     * of new ones.
     */
    private final List<String> thumbList = new ArrayList<>();
    private IssuePhotoPicker photoPicker;
    private LatLng mLatLng;
    private boolean isManualPositionFixed;
    private LocationBroadcastListener detailLocationListener;
    private LocationBroadcastListener mapLocationListener;
    private GoogleApiClient googleApiClient;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // Any pagemode other than the edit one, or none at all, opens the screen as a new report.
        isEditMode = "com.elletia.pagemode.edit".equals(extras.getString("com.elletia.pagemode"));
        photoPicker = new IssuePhotoPicker(this, thumbList);

        if (isEditMode) {
            editIssue = extras.getParcelable("com.elletia.issue.edit.data");
            // The edited issue's stored URLs go in first, so photos picked later are appended
            // after them in the same list.
            thumbList.addAll(editIssue.getMediaFilesList());
            // The stored point counts as fixed, so no device location replaces it.
            mLatLng = new LatLng(editIssue.getLatitude(), editIssue.getLongitude());
            isManualPositionFixed = true;
        } else {
            // The client is built only for a new report, so in edit mode it stays null, and
            // onStart and onStop check for that.
            googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
            // This may be null. Nothing is sent to the tabs until some later source supplies a
            // point.
            mLatLng = getLastKnownLatLng();
            // The permission is asked for only on a fresh start, so a rotation does not raise the
            // dialog again.
            if (!Utils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) && savedInstanceState == null) {
                Utils.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION,
                        R.string.permission_rationale_location, Constants.PERMISSION_LOCATION_FINE_REQUEST_CODE);
            }
        }
        setupActionBar();

        // All three tabs keep their views, so save can read the form from any tab and the map
        // keeps its marker.
        ((ViewPager) findViewById(R.id.tab_swipe_view_pager)).setOffscreenPageLimit(2);
        // The detail form reads the edited issue from its arguments, so it gets the intent's
        // extras.
        addTab("detail", EditIssueDetailFragment.class, ViewIssueDetailActivity.tabBundle(
                EditIssueDetailFragment.createBundle("detail", new Bundle(extras)), R.id.new_issue_detail_menu_item,
                R.drawable.ic_tab_issue_detail_default, R.drawable.ic_tab_issue_detail_active));
        addTab("map", EditIssueMapFragment.class, ViewIssueDetailActivity.tabBundle(EditIssueMapFragment.createBundle("map"),
                R.id.new_issue_map_menu_item, R.drawable.ic_tab_issue_map_default, R.drawable.ic_tab_issue_map_active));
        addTab("photos", MediaGridFragment.class, ViewIssueDetailActivity.tabBundle(MediaGridFragment.createBundle("photos"),
                R.id.new_issue_photos_menu_item, R.drawable.ic_tab_issue_photos_default, R.drawable.ic_tab_issue_photos_active));
        highlightMenuItem(DETAIL_TAB);
    }

    /**
     * The title stays the bar's own, since the detail tab sets it when editing; the tab items,
     * add photo and save sit at its end.
     */
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.label_report_issue);
        actionBar.setDisplayShowCustomEnabled(true);
        View customNav = LayoutInflater.from(actionBar.getThemedContext()).inflate(R.layout.actionbar_new_issue, null);
        actionBar.setCustomView(customNav, new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.END | Gravity.CENTER_VERTICAL));
        customNav.findViewById(R.id.actionbar_btn_add_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tab switches first so that the grid is on screen when the picked photo is
                // added.
                switchTab(PHOTOS_TAB);
                photoPicker.showPicker(-1);
            }
        });
        customNav.findViewById(R.id.actionbar_btn_save).setOnClickListener(saveClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A point the user fixed is never replaced, so the fused location is not requested once
        // one exists.
        if (googleApiClient != null && !isManualPositionFixed) googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        // The client disconnects on every stop, and onStart connects it again if the point is
        // still open.
        if (googleApiClient != null) googleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateTop();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The newest fix that LocationManager keeps from any enabled provider (with the location
     * permission), else the installation's installation_location (the device's last known place,
     * as the feeds use it), else null.
     */
    private LatLng getLastKnownLatLng() {
        if (Utils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            Location best = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Each provider keeps its own fix. The one with the latest getTime wins, whichever
                // provider gave it.
                if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
            }
            if (best != null) return new LatLng(best.getLatitude(), best.getLongitude());
        }
        // Without the permission, or when no provider has a fix, the installation's stored point
        // is used.
        ParseGeoPoint point = ParseInstallation.getCurrentInstallation().getParseGeoPoint(Constants.INSTALLATION_LOCATION);
        return (point == null) ? null : new LatLng(point.getLatitude(), point.getLongitude());
    }

    @Override
    public void onConnected(Bundle bundle) {
        // The fused location is the freshest, but a point the user fixed stays.
        if (isManualPositionFixed || !Utils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) return;
        // This can return null. The point already held then stays in use.
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if (location != null) {
            mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            // The new point goes to both the detail and the map tab.
            fetchFinalLocation();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reopened so that onConnected can still deliver the fused
        // location.
        googleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // LocationManager's last known location, taken in onCreate, stays in use.
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.PERMISSION_LOCATION_FINE_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The permission now lets LocationManager be read, so the point is taken again
                // unless the user fixed one. It is sent on only when one was found.
                if (!isManualPositionFixed && (mLatLng = getLastKnownLatLng()) != null) fetchFinalLocation();
                // The connection is opened so that onConnected can replace the point with the
                // fused location.
                googleApiClient.connect();
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
                Utils.forcePermissionGrantRequest(this, R.string.permission_rationale_force_location);
            }
        } else {
            // Every other request code belongs to the photo picker.
            photoPicker.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns true only when the photo list changed.
        if (photoPicker.onActivityResult(requestCode, resultCode, data)) refreshPhotos();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (photoPicker.onContextItemSelected(item)) {
            refreshPhotos();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private void refreshPhotos() {
        // Null after a recreation until the pager asks for the tab again; its onResume then
        // shows the list.
        Fragment photosFragment = getFragment(PHOTOS_TAB);
        if (photosFragment != null) ((MediaGridFragment) photosFragment).adapterRefresh();
    }

    public List<String> getThumbList() {
        return thumbList;
    }

    /**
     * The detail tab and the map tab each register here, then call fetchFinalLocation.
     */
    public void setLocationBroadcastListener(LocationBroadcastListener listener) {
        // The map tab is told apart by its type, and any other listener is taken for the detail
        // tab.
        if (listener instanceof EditIssueMapFragment) mapLocationListener = listener;
        else detailLocationListener = listener;
    }

    @Override
    public LatLng getmLatLng() {
        return mLatLng;
    }

    @Override
    public boolean isManualPositionFixed() {
        return isManualPositionFixed;
    }

    /**
     * Sends the current point to the detail tab, whose address line follows it.
     */
    @Override
    public void displayAddressInView() {
        if (mLatLng != null && detailLocationListener != null) {
            // The flag is true only while the point is not yet one the user chose.
            detailLocationListener.onLocationReceived(mLatLng, !isManualPositionFixed);
        }
    }

    /**
     * A tap or a searched place on the map becomes the issue's point for good.
     */
    @Override
    public void shareLocationOnTap(LatLng latLng) {
        mLatLng = latLng;
        isManualPositionFixed = true;
        // Only the detail tab is told, because the map that reported the point already shows it.
        displayAddressInView();
    }

    @Override
    public void fetchFinalLocation() {
        displayAddressInView();
        if (mLatLng != null && mapLocationListener != null) {
            mapLocationListener.onLocationReceived(mLatLng, !isManualPositionFixed);
        }
    }

    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Extra spaces are removed before the length check, so padding does not count toward
            // the minimum title length.
            String title = Utils.removeExtraSpaces(((EditText) findViewById(R.id.issTitle)).getText().toString());
            String description = Utils.removeExtraSpaces(((EditText) findViewById(R.id.issDescription)).getText().toString());
            // The title is checked before the location. Each failure opens the tab where it can be
            // corrected.
            if (title.length() < Constants.MIN_ISSUE_TITLE_LENGTH) {
                switchTab(DETAIL_TAB);
                Utils.showMessage(NewIssueActivity.this, null,
                        getString(R.string.new_issue_title_too_short, Constants.MIN_ISSUE_TITLE_LENGTH));
                return;
            }
            if (mLatLng == null) {
                switchTab(MAP_TAB);
                Utils.showMessage(NewIssueActivity.this, null, getString(R.string.new_issue_location_unknown));
                return;
            }

            // The sync's pushNew and pushDirty read these columns.
            ContentValues values = new ContentValues();
            values.put("title", title);
            values.put("description", description);
            values.put("latitude", mLatLng.latitude);
            values.put("longitude", mLatLng.longitude);
            // Server URLs and local paths are stored together in this single column.
            values.put("mediaFiles", Utils.convertListToString(thumbList));
            // A row marked dirty is one that the sync still has to push.
            values.put("dirtyFlag", 1);
            if (isEditMode) {
                // Only the edited columns are written. The row keeps its createdAt, objectId and
                // status.
                getContentResolver().update(IssueFeed.CONTENT_URI.buildUpon()
                        .appendPath(String.valueOf(editIssue.getId())).build(), values, null, null);
            } else {
                // The timestamp is taken once, so the createdAt column and matchKey carry the same
                // value.
                String createdAt = Utils.formatDateTime(new Date());
                values.put("createdAt", createdAt);
                // The server derives the same key from the reporter and the sent createdAt, so a
                // resubmitted duplicate (939) can be matched with the row that did get through.
                values.put("matchKey", ParseUser.getCurrentUser().getObjectId() + "_" + createdAt);
                // The objectId stays null until the server has created the issue.
                values.putNull("objectId");
                // The cover is the first photo, or null when the report has none.
                values.put("mediaCover", thumbList.isEmpty() ? null : thumbList.get(0));
                values.put("version", 0);
                values.put("status", IssueFeed.STATUS_DRAFT);
                values.put("reportedByMe", 1);
                // The reporter is the issue's first facer, as the server counts it.
                values.put("facerCount", 1);
                values.put("issueForProfileFeed", 0);
                getContentResolver().insert(IssueFeed.CONTENT_URI, values);
            }

            if (Utils.isNetworkAvailable(NewIssueActivity.this)) {
                Intent syncIntent = new Intent(NewIssueActivity.this, SyncIntentService.class);
                syncIntent.putExtra(SyncIntentService.TASK_PARAM, isEditMode
                        ? SyncIntentService.SYNC_ISSUE_PUSH_DIRTY : SyncIntentService.SYNC_ISSUE_BUZZ_PUSH_DIRTY);
                startService(syncIntent);
            } else {
                // CustomReceiver pushes once the connection is back, then disables itself again.
                getPackageManager().setComponentEnabledSetting(new ComponentName(NewIssueActivity.this, CustomReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }

            if (isEditMode) {
                // The detail screen finished itself when the edit began, so it is opened again.
                startActivity(detailIntent(editIssue));
            } else {
                // RESULT_OK is set only for a new report. An edit instead opens the detail screen
                // again.
                setResult(RESULT_OK);
            }
            finish();
        }
    };

    private Intent detailIntent(IssueFeed issue) {
        Intent intent = new Intent(this, ViewIssueDetailActivity.class);
        intent.putExtra("com.elletia.id", issue.getObjectId());
        // The casts match the getIntExtra and getLongExtra calls in ViewIssueDetailActivity. An
        // extra of a different type would be read as the default 0.
        intent.putExtra("com.elletia.extra.localId", (int) issue.getId());
        intent.putExtra("com.elletia.extra.issue.serialno", (long) issue.getSerialNumber());
        // The creation date does not travel in the parcel, so it is read from the row.
        Cursor cursor = Utils.getLocalIssueCursorByIssueId(issue.getObjectId(), this);
        // Without a row the date extra is not set, and the subtitle stays empty.
        if (cursor != null) {
            intent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(
                    cursor.getString(cursor.getColumnIndex("createdAt")), Constants.DATE_ABS_SUBTITLE_FORMAT));
            cursor.close();
        }
        return intent;
    }
}
