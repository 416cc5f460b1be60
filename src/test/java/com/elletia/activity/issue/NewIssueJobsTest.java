/*
 * Three tests that drive the app's real issue screens under Robolectric, each starting with a
 * freshly signed-up user. Clicks and map taps go through NewIssueActivity and
 * ViewIssueDetailActivity. The SyncIntentService intent that a save starts is then run on the test
 * thread. Each test checks the local IssueFeed rows through the content resolver and the server's
 * copy, read over REST with the master key. The main looper has to be idled after clicks and
 * results, because the screens finish their work in posted callbacks. The map tap and the gallery
 * answer are fed in by hand, and the geocoder shadow makes every address predictable text.
 */
package com.elletia.activity.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.TestSupport;
import com.elletia.activity.home.HomeActivity;
import com.elletia.fragment.issue.EditIssueMapFragment;
import com.elletia.model.IssueFeed;
import com.elletia.util.Utils;
import com.elletia.util.receiver.CustomReceiver;
import com.elletia.util.service.SyncIntentService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseCloud;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Reporting an issue from the feed's post button and editing one's own issue, through
 * NewIssueActivity, the sync's pushNew / pushDirty and the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NewIssueJobsTest.PointGeocoder.class)
public class NewIssueJobsTest {

    /** The device's geocoder: the address of a point is its coordinates, in the city "Pune". */
    @Implements(Geocoder.class)
    public static class PointGeocoder {
        /**
         * Always returns exactly one address, whatever max asks for, so the screen's address
         * lookup never comes back empty.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.US);
            // Locale.US keeps the decimal point a dot, and %.4f rounds to four places: the point
            // 18.5204, 73.8567 becomes "18.5204 73.8567".
            address.setAddressLine(0, String.format(Locale.US, "%.4f %.4f", latitude, longitude));
            address.setLocality("Pune");
            return Collections.singletonList(address);
        }
    }

    /**
     * JUnit makes a new test object for each test, so this is the Application of the running
     * test's sandbox.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Follows the whole create path: feed button, map point, gallery photo, a refused title, a
     * save kept offline in the local store, the push, then the stored row and the server object.
     */
    @Test
    public void reportsAnIssueWithMapPointAndGalleryPhoto() throws Exception {
        ParseUser user = TestSupport.signUpFreshUser();
        // Granting the permission before setup keeps Home from starting a permission request that
        // would sit ahead of the post screen in the started-activities queue.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // else Home asks for it
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class))
                .setup().get();
        home.findViewById(R.id.view_issue_list_btn_post_issue).performClick();
        // Robolectric only records the started intent, so the test builds NewIssueActivity from it
        // and checks that it asks for create mode.
        Intent create = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals("com.elletia.pagemode.create", create.getStringExtra("com.elletia.pagemode"));
        NewIssueActivity activity = Robolectric.buildActivity(NewIssueActivity.class, create).setup().get();
        // Lets the fragments and map set-up that were posted during setup run before the map is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        // A tap on the map places the point; the detail tab's address follows it.
        GoogleMap map = map(activity);
        // The map's own click listener is called directly, as a tap on the map would call it.
        map.getOnMapClickListener().onMapClick(new LatLng(18.5204, 73.8567));
        final TextView address = (TextView) activity.findViewById(R.id.loc_address);
        // The address may be filled in from background work, so the looper is idled repeatedly
        // until the shadow geocoder's text appears.
        TestSupport.idleUntil(() -> "18.5204 73.8567".equals(address.getText().toString()), 20000);

        // A photo from the gallery.
        addGalleryPhoto(activity);
        // One thumbnail shows that the gallery answer was read and attached.
        assertEquals(1, activity.getThumbList().size());

        // A title that is too short is refused; nothing is stored.
        ((EditText) activity.findViewById(R.id.issTitle)).setText("Pothole");
        activity.findViewById(R.id.actionbar_btn_save).performClick();
        // "Pothole" has 7 characters, and the message is expected to be formatted with 8.
        assertEquals(activity.getString(R.string.new_issue_title_too_short, 8),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // With a null selection, count covers every row, so zero means the refused save stored
        // nothing.
        assertEquals(0, count(null));

        ((EditText) activity.findViewById(R.id.issTitle)).setText("Pothole  on Main road");
        ((EditText) activity.findViewById(R.id.issDescription)).setText("Deep and wide");
        // The title has a double space; the lookup at the stored row uses single spaces, so the
        // save must collapse it.
        activity.findViewById(R.id.actionbar_btn_save).performClick();
        assertTrue(activity.isFinishing());
        // Before the sync, the saved issue exists only locally: status 0, dirty, and with no
        // server objectId.
        assertEquals(1, count("status = 0 AND dirtyFlag = 1 AND objectId IS NULL"));
        // Finds the sync intent with task 7 that the save started and runs its work here, which
        // uploads the issue and photo.
        TestSupport.runIntentService(startedSync(7));

        Cursor row = stored("title = ?", "Pothole on Main road");
        String objectId = row.getString(IssueFeed.POS_OBJECT_ID);
        assertNotNull(objectId);
        assertTrue(row.getInt(IssueFeed.POS_SERIAL_NUMBER) > 0);
        // After the push, status reads 2 and the dirty flag is cleared, so the row now mirrors the
        // server.
        assertEquals(2, row.getInt(row.getColumnIndex("status")));
        assertEquals(0, row.getInt(IssueFeed.POS_DIRTY_FLAG));
        // The local photo path has been replaced by the URL of the file uploaded to the backend.
        assertTrue(row.getString(IssueFeed.POS_MEDIA_FILES).startsWith("http://127.0.0.1:1337/parse/files/"));
        // The reporter counts as the first facer, as on the server.
        assertEquals(1, row.getInt(row.getColumnIndex("facerCount")));
        row.close();

        // Reads the server object with the master key, which bypasses the app's own access rules
        // and queries.
        JSONObject issue = TestSupport.masterRest("GET", "classes/Issue/" + objectId, null);
        assertEquals(user.getObjectId(), issue.getString("userId"));
        assertEquals(18.5204, issue.getJSONObject("geoPoint").getDouble("latitude"), 1e-9);
        assertEquals("18.5204 73.8567", issue.getString("address"));
        assertEquals(1, issue.getJSONArray("mediaFiles").length());
        assertEquals("Deep and wide", issue.getString("description"));
    }

    /**
     * Creates an issue on the server directly, brings it into the local store through a search by
     * serial, edits it from the detail screen and checks the push of the dirty row.
     */
    @Test
    public void editsOwnIssueFromTheDetailScreenThroughPushDirty() throws Exception {
        TestSupport.signUpFreshUser();
        // Saving the file first lets submitIssue take it as an existing ParseFile in mediaFiles.
        ParseFile photo = new ParseFile("original", Utils.convertFileToByteArray(photo().getPath()));
        photo.save();
        HashMap<String, Object> params = new HashMap<>();
        params.put("title", "Overflowing drain");
        params.put("description", "Since Monday");
        params.put("geoPoint", new ParseGeoPoint(18.5, 73.8));
        params.put("mediaFiles", new ArrayList<>(Collections.singletonList(photo)));
        params.put("createdAt", Utils.formatDateTime(new Date()));
        HashMap<String, Object> issue = ParseCloud.callFunction("submitIssue", params);
        String objectId = (String) issue.get("objectId");
        // The issue reaches the local store as a search by its serial stores it.
        TestSupport.runIntentService(new Intent(app, SyncIntentService.class).putExtra("task", 1)
                .putExtra("fetchType", 3).putExtra("fetchLimit", 5).putExtra("fetchNew", true)
                .putExtra("searchText", ((Number) issue.get("serialNumber")).intValue()));
        Cursor row = stored("objectId = ?", objectId);
        // The detail screen is opened with the server id, the local row id and the serial, as the
        // feed would pass them.
        Intent detailIntent = new Intent(app, ViewIssueDetailActivity.class).putExtra("com.elletia.id", objectId)
                .putExtra("com.elletia.extra.localId", row.getInt(IssueFeed.POS_ID))
                .putExtra("com.elletia.extra.issue.serialno", ((Number) issue.get("serialNumber")).longValue());
        row.close();

        ViewIssueDetailActivity detail = Robolectric.buildActivity(ViewIssueDetailActivity.class, detailIntent)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The action bar's next button is expected to finish the detail screen and open
        // NewIssueActivity in edit mode.
        detail.findViewById(R.id.actionbar_btn_next).performClick();
        assertTrue(detail.isFinishing());
        Intent edit = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.elletia.pagemode.edit", edit.getStringExtra("com.elletia.pagemode"));
        NewIssueActivity activity = Robolectric.buildActivity(NewIssueActivity.class, edit).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Since Monday", ((EditText) activity.findViewById(R.id.issDescription)).getText().toString());

        ((EditText) activity.findViewById(R.id.issDescription)).setText("Since Monday, now flooding");
        map(activity).getOnMapClickListener().onMapClick(new LatLng(18.51, 73.81));
        addGalleryPhoto(activity);
        // Saving an edit goes back to the detail screen instead of only finishing.
        activity.findViewById(R.id.actionbar_btn_save).performClick();
        assertEquals(ViewIssueDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Task 2 is the sync that saving an edit starts; running it pushes the changed row.
        TestSupport.runIntentService(startedSync(2));

        row = stored("objectId = ?", objectId);
        assertEquals(0, row.getInt(IssueFeed.POS_DIRTY_FLAG));
        // After the edit, version reads 1 both locally and on the server.
        assertEquals(1, row.getInt(IssueFeed.POS_VERSION));
        List<String> urls = Utils.convertStringToList(row.getString(IssueFeed.POS_MEDIA_FILES));
        assertEquals(2, urls.size());
        // Both entries are http URLs, so the newly picked gallery photo was uploaded and did not
        // stay a file path.
        assertTrue(urls.get(0).startsWith("http://") && urls.get(1).startsWith("http://"));
        row.close();
        JSONObject server = TestSupport.masterRest("GET", "classes/Issue/" + objectId, null);
        assertEquals(1, server.getInt("version"));
        assertEquals("Since Monday, now flooding", server.getString("description"));
        assertEquals(18.51, server.getJSONObject("geoPoint").getDouble("latitude"), 1e-9);
        assertEquals(2, server.getJSONArray("mediaFiles").length());
        // The original file keeps first place, so the new photo was appended after it.
        assertEquals(photo.getName(), server.getJSONArray("mediaFiles").getJSONObject(0).getString("name"));
    }

    /**
     * Two issues are saved offline, then submitted behind the app's back as if their replies had
     * been lost, and one is removed on the server. The test checks the push and later feed syncs
     * against that.
     */
    @Test
    public void aResubmittedIssueIsDroppedOnceItsCopyArrivesAndARemovedOneAtOnce() throws Exception {
        TestSupport.signUpFreshUser();
        // A place of this test's own, so that no other issue is near it.
        LatLng place = new LatLng(new Random().nextDouble() * 120 - 60, new Random().nextDouble() * 360 - 180);
        // The point is only put on the local installation, not saved, and report relies on it as
        // the issue's place.
        ParseInstallation.getCurrentInstallation().put("installation_location",
                new ParseGeoPoint(place.latitude, place.longitude));
        // Two issues saved offline; the receiver that pushes them is switched on.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the saves stay local, and the app enables the connectivity
        // receiver, as the check just below confirms.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        report("Missing manhole cover");
        report("Broken traffic light");
        ComponentName receiver = new ComponentName(app, CustomReceiver.class);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));

        // Both reached the server before, but their replies were lost; the second is removed since.
        Cursor rows = app.getContentResolver().query(IssueFeed.CONTENT_URI, IssueFeed.PROJECTION, null, null, "_id");
        List<String> serverIds = new ArrayList<>();
        while (rows.moveToNext()) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("title", rows.getString(IssueFeed.POS_TITLE));
            params.put("geoPoint", new ParseGeoPoint(rows.getDouble(IssueFeed.POS_LATITUDE), rows.getDouble(IssueFeed.POS_LONGITUDE)));
            params.put("createdAt", rows.getString(IssueFeed.POS_CREATED_AT));
            // Sending the same title, point and createdAt that the local rows hold makes the
            // server already have each issue.
            serverIds.add((String) ParseCloud.<HashMap<String, Object>>callFunction("submitIssue", params).get("objectId"));
        }
        rows.close();
        // Status 10 is written to the second server object only.
        TestSupport.masterRest("PUT", "classes/Issue/" + serverIds.get(1), "{\"status\": 10}");

        // Back online: the push meets 939 for the first (kept until its copy is stored) and 940.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The receiver is expected to start the push and then disable itself, so it does not react
        // to later changes.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(receiver));
        TestSupport.runIntentService(startedSync(7));
        // The first issue is still unsent, with no objectId, while the second's row is already
        // marked with status 10.
        assertEquals(1, count("status != 10 AND objectId IS NULL"));
        assertEquals(1, count("status = 10 AND title = 'Broken traffic light'"));
        // The feed's syncs store the server's copy, then drop the local duplicate.
        for (int i = 0; i < 2; i++) {
            // Task 3 fetches the newest issues near the test's place, up to 5, so only this test's
            // issues come back.
            TestSupport.runIntentService(new Intent(app, SyncIntentService.class).putExtra("task", 3)
                    .putExtra("fetchType", 2).putExtra("fetchLimit", 5).putExtra("fetchNew", true)
                    .putExtra("referenceGeoPoint", place));
        }
        // In the end, a single live row outside the profile feed remains, and it carries the first
        // issue's server id.
        assertEquals(1, count("issueForProfileFeed = 0 AND status != 10"));
        assertEquals(1, count("objectId = '" + serverIds.get(0) + "' AND status != 10"));
    }

    /** Reports an issue at the installation's place through NewIssueActivity. */
    private void report(String title) {
        // Create mode is asked for directly, without Home; no map tap is made, so the issue takes
        // the installation's point.
        NewIssueActivity activity = Robolectric.buildActivity(NewIssueActivity.class,
                new Intent(app, NewIssueActivity.class).putExtra("com.elletia.pagemode", "com.elletia.pagemode.create"))
                .setup().get();
        ((EditText) activity.findViewById(R.id.issTitle)).setText(title);
        activity.findViewById(R.id.actionbar_btn_save).performClick();
        assertTrue(activity.isFinishing());
    }

    /** Adds a photo through the action bar's button, the picker's gallery item and the gallery's answer. */
    private void addGalleryPhoto(NewIssueActivity activity) throws Exception {
        // Granting storage first keeps the photo button from asking for the permission instead of
        // showing the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.actionbar_btn_add_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The gallery's answer is a file Uri to the picture made by photo().
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
    }

    /** The started SyncIntentService intent of the task. */
    private Intent startedSync(int task) {
        // Each call removes one started intent, so intents of other tasks before the match are
        // dropped. If the queue runs out without a match, the test fails.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getIntExtra("task", 0) == task) return i;
        }
        throw new AssertionError("task " + task + " not started");
    }

    private static GoogleMap map(NewIssueActivity activity) {
        // A one-element array lets the getMapAsync lambda hand the map out; if no
        // EditIssueMapFragment is attached, null is returned.
        final GoogleMap[] map = new GoogleMap[1];
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof EditIssueMapFragment) {
                ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map))
                        .getMapAsync(m -> map[0] = m);
            }
        }
        // The map is handed over in a posted callback, so the looper is idled before the holder is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** A small picture, as a gallery app would hand over. */
    private File photo() throws Exception {
        // Every call overwrites the same cache file with a 40 by 30 PNG, so the tests that add
        // photos get equal pictures.
        File file = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The stored issue's row (IssueFeed.PROJECTION), on its first match. */
    private Cursor stored(String selection, String arg) {
        // The selection must hold exactly one "?" for arg. The caller closes the cursor, and the
        // test fails if no row matches.
        Cursor c = app.getContentResolver().query(IssueFeed.CONTENT_URI, IssueFeed.PROJECTION, selection,
                new String[]{arg}, null);
        assertTrue(c.moveToFirst());
        return c;
    }

    /**
     * Takes raw SQL with no arguments; a null selection counts every stored issue.
     */
    private int count(String selection) {
        Cursor c = app.getContentResolver().query(IssueFeed.CONTENT_URI, new String[]{"_id"}, selection, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
