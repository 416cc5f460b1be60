package com.elletia.activity.buzz;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.action.photo.PhotoActionHelper;
import com.elletia.fragment.buzz.EditBuzzDetailFragment;
import com.elletia.fragment.buzz.EditBuzzMapFragment;
import com.elletia.model.BuzzFeed;
import com.elletia.util.Constants;
import com.elletia.util.CustomSliderPager;
import com.elletia.util.Utils;
import com.elletia.util.listener.CustomAddressListener;
import com.elletia.util.listener.LocationBroadcastListener;
import com.elletia.util.receiver.CustomReceiver;
import com.elletia.util.service.SyncIntentService;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;

/**
 * A worker composes a new buzz post ("com.elletia.pagemode.create") or edits one of their own
 * ("com.elletia.pagemode.edit" with the BuzzFeed under "com.elletia.issue.edit.data").
 *
 * EditBuzzDetailFragment holds the message, the Facebook choice and the images, which it shows in
 * this activity's carousel; EditBuzzMapFragment is laid over it to fix the post's point. Saving
 * stores the post locally as dirty and leaves the upload to SyncIntentService (SyncBuzzFeed's
 * pushNew for a new post, pushDirty for an edit).
 */
public class NewBuzzPostActivity extends AppCompatActivity
        implements CustomAddressListener, EditBuzzDetailFragment.OnShowMapFragmentClickListener {

    private EditBuzzDetailFragment detailFragment;
    private CustomSliderPager pager;
    private Tracker mTracker;

    // The post being edited; null in create mode
    private BuzzFeed editFeed;

    // The post's point: the device's last known location until the user taps the map
    private LatLng mLatLng;
    private boolean isManualPositionFixed;
    private boolean isLocationHidden;

    /**
     * The message is checked for its minimum length; the images are the detail fragment's slider
     * list, whose local files are stored as resized copies while uploaded URLs are kept.
     */
    private View.OnClickListener postClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String message = Utils.removeExtraSpaces(((EditText) findViewById(R.id.buzz_post_edit_desc)).getText().toString());
            if (message.length() < Constants.POST_DESC_MIN_LEN) {
                Utils.showMessage(NewBuzzPostActivity.this, getString(R.string.buzz_post_desc_short_title),
                        getString(R.string.buzz_post_desc_short_message, Constants.POST_DESC_MIN_LEN));
                return;
            }

            Utils.gaSendEvent(mTracker, getString(R.string.ga_event_category_buzz),
                    getString(editFeed == null ? R.string.ga_event_action_new : R.string.ga_event_action_edit),
                    getString(R.string.ga_event_label_buzz_post), null);

            ArrayList<String> mediaFiles = new ArrayList<String>();
            for (String url : ((EditBuzzDetailFragment.SliderAdapter) pager.getAdapter()).getImageUrlList()) {
                String mediaFile = url.startsWith("http") ? url : PhotoActionHelper.resizeBitmap(NewBuzzPostActivity.this, url, 612, 459);
                if (mediaFile != null) mediaFiles.add(mediaFile);
            }
            // Without any known point the post goes out with its location hidden.
            boolean locationHidden = isLocationHidden || mLatLng == null;

            ContentValues values = new ContentValues();
            values.put("message", message);
            values.put("mediaFiles", mediaFiles.isEmpty() ? null : Utils.convertListToString(mediaFiles));
            values.put("latitude", mLatLng != null ? mLatLng.latitude : 0);
            values.put("longitude", mLatLng != null ? mLatLng.longitude : 0);
            values.put("locationHidden", locationHidden ? 1 : 0);
            values.put("dirtyFlag", 1);

            int syncTask;
            if (editFeed == null) {
                SharedPreferences pref = getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
                String createdAt = Utils.formatDateTime(new Date());
                values.putNull("objectId");
                values.put("createdAt", createdAt);
                // The server derives the same key from the user and the createdAt that pushNew
                // sends, so a post submitted twice is recognised (941).
                values.put("matchKey", ParseUser.getCurrentUser().getObjectId() + "_" + createdAt);
                values.put("mediaCover", mediaFiles.isEmpty() ? null : mediaFiles.get(0));
                values.put("publishFacebookSelfFeed", ((CheckBox) findViewById(R.id.buzz_post_checkbox_post_facebook)).isChecked() ? 1 : 0);
                // The author's profile and party let the feed's join show the post as one's own
                // before it is synced.
                values.put("profileId", pref.getString("backup_profile_id", null));
                values.put("partyId", pref.getString("backup_party_id", null));
                values.put("version", 0);
                values.put("isRemoved", 0);
                values.put("publishedByMe", 1);
                values.put("buzzForProfileFeed", 0);
                values.put("likesCount", 0);
                getContentResolver().insert(BuzzFeed.CONTENT_URI, values);
                syncTask = SyncIntentService.SYNC_ISSUE_BUZZ_PUSH_DIRTY;
            } else {
                getContentResolver().update(BuzzFeed.CONTENT_URI.buildUpon()
                        .appendPath(Integer.toString(editFeed.getId())).build(), values, null, null);
                // A post not yet on the server is still uploaded by pushNew.
                syncTask = (editFeed.getObjectId() != null) ? SyncIntentService.SYNC_BUZZ_PUSH_DIRTY
                        : SyncIntentService.SYNC_ISSUE_BUZZ_PUSH_DIRTY;
            }
            getContentResolver().notifyChange(BuzzFeed.CONTENT_URI, null, false);

            // Offline, CustomReceiver runs the push once the connection returns.
            if (Utils.isNetworkAvailable(NewBuzzPostActivity.this)) {
                Intent syncIntent = new Intent(NewBuzzPostActivity.this, SyncIntentService.class);
                syncIntent.putExtra("task", syncTask);
                startService(syncIntent);
            } else {
                getPackageManager().setComponentEnabledSetting(new ComponentName(NewBuzzPostActivity.this, CustomReceiver.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_buzz_post);
        mTracker = ((ElleTia) getApplication()).getDefaultTracker();

        // An edited post keeps its stored point unless the user taps another one.
        if ("com.elletia.pagemode.edit".equals(getIntent().getStringExtra("com.elletia.pagemode"))) {
            editFeed = getIntent().getParcelableExtra("com.elletia.issue.edit.data");
            mLatLng = new LatLng(editFeed.getLatitude(), editFeed.getLongitude());
            isLocationHidden = editFeed.isLocationHidden();
            isManualPositionFixed = true;
        }

        View actionView = Utils.setupCustomActionBar(this, R.layout.actionbar_three_column).getCustomView();
        ((TextView) actionView.findViewById(R.id.actionbar_text_title))
                .setText(editFeed == null ? R.string.buzz_post_title_new : R.string.buzz_post_title_edit);
        TextView postBtnV = (TextView) actionView.findViewById(R.id.actionbar_btn_next);
        postBtnV.setText(R.string.buzz_post_action_post);
        postBtnV.setOnClickListener(postClickListener);
        actionView.findViewById(R.id.actionbar_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The carousel belongs to the detail view, so it is hidden while the map is shown.
        pager = (CustomSliderPager) findViewById(R.id.buzz_post_image_carousel);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                pager.setVisibility(fragmentManager.getBackStackEntryCount() == 0 ? View.VISIBLE : View.GONE);
            }
        };
        fragmentManager.addOnBackStackChangedListener(backStackListener);
        backStackListener.onBackStackChanged();

        if (savedInstanceState == null) {
            detailFragment = new EditBuzzDetailFragment();
            fragmentManager.beginTransaction().add(R.id.buzz_post_container, detailFragment, "detail").commit();
        } else {
            detailFragment = (EditBuzzDetailFragment) fragmentManager.findFragmentByTag("detail");
        }

        if (!Utils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Utils.requestPermission(this, Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_rationale_location, Constants.PERMISSION_LOCATION_FINE_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Utils.gaSendScreenName(mTracker, getClass().getName(), "act");
    }

    /**
     * The Facebook link is started with this activity, so its result arrives here rather than in
     * the fragment; results of the fragment's own requests reach it through super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The gallery permission is the one that the fragment's slider tip asks for through this
     * activity; the location is asked for in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Constants.PERMISSION_EXT_STORAGE_GALLERY_REQUEST_CODE) {
            detailFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (requestCode == Constants.PERMISSION_LOCATION_FINE_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            fetchFinalLocation();
        }
    }

    /**
     * The map is laid over the detail fragment, which keeps its views and state; back returns to
     * it.
     */
    @Override
    public void onShowMapFragmentClick() {
        getSupportFragmentManager().beginTransaction().hide(detailFragment)
                .add(R.id.buzz_post_container, new EditBuzzMapFragment()).addToBackStack(null).commit();
    }

    public void hideBuzzLocation() {
        isLocationHidden = true;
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
     * Hands the point to the fragment on top, the map when it is shown; a map not resumed yet has
     * no map to mark, so the detail fragment takes it then. Until any point is known it is (0, 0)
     * with the location hidden, as the fragments need a point.
     */
    @Override
    public void displayAddressInView() {
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.buzz_post_container);
        LocationBroadcastListener listener = (LocationBroadcastListener) (top.isResumed() ? top : detailFragment);
        if (mLatLng != null) {
            listener.onLocationReceived(mLatLng, isLocationHidden);
        } else {
            listener.onLocationReceived(new LatLng(0, 0), true);
        }
    }

    /**
     * A tapped point becomes the post's point and shows the location again; the detail fragment,
     * hidden under the map, gets its address now.
     */
    @Override
    public void shareLocationOnTap(LatLng latLng) {
        mLatLng = latLng;
        isManualPositionFixed = true;
        isLocationHidden = false;
        detailFragment.onLocationReceived(latLng, false);
    }

    /**
     * Until a point is fixed by hand, the post takes the freshest last known location of the
     * device's enabled providers.
     */
    @Override
    public void fetchFinalLocation() {
        if (!isManualPositionFixed && Utils.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Location lastLocation = null;
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                    lastLocation = location;
                }
            }
            if (lastLocation != null) mLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
        }
        displayAddressInView();
    }
}
