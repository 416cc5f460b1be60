/*
 * Drives SetupProfileActivity under Robolectric against the Parse server that TestSupport reaches,
 * by tapping views, answering dialogs and granting or refusing permissions. Each test signs up a
 * fresh user and starts SetupProfileActivity or HomeActivity. It then checks the app's preferences
 * file, the server rows read back with master-key REST queries, and the local content providers.
 * Server work is asynchronous, so the tests call idleUntil and poll the server. Running the main
 * looper fully, or one task at a time, controls how far a screen gets before the next action, such
 * as a pause landing while a step's data still loads.
 */
package com.elletia.activity.login;

import static com.elletia.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.TestSupport;
import com.elletia.activity.home.HomeActivity;
import com.elletia.fragment.setup.SetupAssociationListFragment;
import com.elletia.fragment.setup.SetupPrivateInfoFragment;
import com.elletia.fragment.setup.SetupPublicInfoFragment;
import com.elletia.fragment.setup.SetupRoleFragment;
import com.elletia.fragment.setup.SetupWorkAreaFragment;
import com.elletia.model.IssueFeed;
import com.elletia.model.PartyFeed;
import com.elletia.model.PublicProfile;
import com.elletia.util.Utils;
import com.elletia.util.service.SyncIntentService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;
import com.parse.ui.ParseLoginActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

/**
 * Profile setup from SetupProfileActivity against the stand-in backend: a citizen, a politician
 * (by ward and by a drawn area), the restore on a fresh install, the device's registration, and
 * the log-out when the server no longer knows the session.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupProfileJobsTest {
    /**
     * Robolectric's application, through which permissions are granted, started activities and
     * services are read back, and content providers are queried.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the app writes its setup flag and backup_* values to; the assertions
     * read the same file to see what setup stored locally.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);

    @Test
    public void citizenChoosesRolePrivateInfoAndReachesHome() throws Exception {
        // Granting READ_PHONE_STATE up front lets Next on the role step go ahead; without it, the
        // role step asks for the permission again and stays put, as
        // phoneStatePermissionRegistersTheDevice shows.
        ParseUser user = TestSupport.signUpFreshUser();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SetupProfileActivity a = startSetup();
        idleUntil(() -> step(a) instanceof SetupRoleFragment, 30000);
        a.findViewById(R.id.setup_role_radio_cc).performClick();
        next(a);
        // Choosing the citizen role leads straight to private info; the public info step is only
        // reached for a politician in these tests.
        assertTrue(step(a) instanceof SetupPrivateInfoFragment);

        // No gender: the step's own message, and the user stays.
        next(a);
        // dialogMessage also dismisses the dialog, so the step stays usable for the next inputs.
        assertEquals(app.getString(R.string.setup_profile_select_gender_messsage), dialogMessage());
        assertTrue(step(a) instanceof SetupPrivateInfoFragment);

        ((RadioButton) a.findViewById(R.id.setup_profile_radio_gender_f)).setChecked(true);
        ((Spinner) a.findViewById(R.id.setup_profile_spinner_birth_year)).setSelection(1990 - 1900);
        ((Spinner) a.findViewById(R.id.setup_profile_spinner_country)).setSelection(24);
        // The birth year spinner is indexed from 1900, so 1990 - 1900 = 90 selects 1990, which the
        // backup_user_birthyear assertion below confirms.
        next(a);
        // Finishing setup waits on the server save, so the loop idles until the activity finishes
        // rather than idling once.
        idleUntil(a::isFinishing, 30000);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The setup flag and the backup_* values are the local copy of the choices; the AppSetting
        // row read next is the server's copy.
        assertTrue(prefs.getBoolean("setup_done_v7", false));
        assertEquals("COM", prefs.getString("backup_worker_type", null));
        assertEquals("female", prefs.getString("backup_user_gender", null));
        assertEquals(1990, prefs.getInt("backup_user_birthyear", 0));
        assertEquals("GBR", prefs.getString("backup_user_country", null));
        // Reads the user's AppSetting row by its user pointer, so it only finds the row created by
        // this sign-up.
        JSONObject setting = first("classes/AppSetting", pointerTo(user));
        assertEquals("COM", setting.getString("workerType"));
        assertEquals(1990, setting.getInt("birthYear"));
        assertEquals("GBR", setting.getString("countryCode"));
        // The citizen role subscribes this installation to the common_citizen push channel.
        waitForChannel("common_citizen");
    }

    @Test
    public void politicianSetsUpWithAvatarPartyAndWard() throws Exception {
        ParseUser user = TestSupport.signUpFreshUser();
        // The random suffix keeps this name from clashing with rows left by earlier runs.
        String taken = "tk" + suffix();
        // Creating an AppSetting row with this display name directly through the master key makes
        // the live check report it as taken.
        TestSupport.masterRest("POST", "classes/AppSetting", "{\"displayName\":\"" + taken + "\"}");
        // WRITE_EXTERNAL_STORAGE is granted as well as READ_PHONE_STATE, so the avatar pick is not
        // stopped by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The controller is kept, unlike with startSetup, so the test can pause and resume the
        // activity later.
        ActivityController<SetupProfileActivity> setup = Robolectric.buildActivity(SetupProfileActivity.class,
                new Intent(app, SetupProfileActivity.class)).setup();
        SetupProfileActivity a = setup.get();
        toPublicInfo(a);

        // The display name is checked as it is typed: taken, then free; a tap on the indicator
        // explains it. A name that breaks the rules is refused on Next.
        EditText displayName = (EditText) a.findViewById(R.id.setup_role_input_display_name);
        View indicator = a.findViewById(R.id.setup_profile_image_display_name);
        displayName.setText(taken);
        idleUntil(() -> indicator.getVisibility() == View.VISIBLE, 30000);
        // getCreatedFromResId tells which drawable the indicator shows: ic_rejected for a taken
        // name, ic_resolved_check for a free one.
        assertEquals(R.drawable.ic_rejected, shadowOf(indicator.getBackground()).getCreatedFromResId());
        indicator.performClick();
        assertEquals(app.getString(R.string.setup_profile_displayname_taken_message), ShadowToast.getTextOfLatestToast());
        String free = "pol" + suffix();
        // Typing the free name in upper case still shows the free indicator.
        displayName.setText(free.toUpperCase());
        idleUntil(() -> indicator.getVisibility() == View.VISIBLE, 30000);
        assertEquals(R.drawable.ic_resolved_check, shadowOf(indicator.getBackground()).getCreatedFromResId());
        indicator.performClick();
        assertEquals(app.getString(R.string.setup_profile_displayname_valid_message), ShadowToast.getTextOfLatestToast());

        // The avatar from the gallery.
        File picture = new File(app.getCacheDir(), "avatar.png");
        // An 80x60 solid red PNG in the cache directory serves as the picked image; its file Uri
        // is returned as the gallery result below.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Tapping the avatar opens a list dialog; row 1 is the gallery choice, as the
        // ACTION_GET_CONTENT request that follows shows.
        a.findViewById(R.id.setup_profile_image_avatar).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // receiveResult delivers the picked file to the activity's onActivityResult, as if the
        // gallery returned it.
        shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        ((EditText) a.findViewById(R.id.setup_role_input_full_name)).setText("Asha Rao");
        displayName.setText("ab1");
        next(a);
        // "ab1" breaks the name rules; the refusal message is formatted with the argument 5.
        assertEquals(app.getString(R.string.setup_profile_displayname_invalid_message, 5), dialogMessage());
        displayName.setText(free);
        next(a);
        // Next on a valid name waits on the server's availability check, so the test idles until
        // the private info step appears.
        idleUntil(() -> step(a) instanceof SetupPrivateInfoFragment, 30000);
        ((RadioButton) a.findViewById(R.id.setup_profile_radio_gender_m)).setChecked(true);

        // The party, found by searching. A pause while the parties load does not leave the list
        // blank.
        nextTo(a, SetupAssociationListFragment.class);
        // nextTo stops as soon as the association step is in place, so this pause and resume lands
        // while the parties are still loading.
        setup.pause().resume();
        // At least two rows must load before the search, so the filter below has something to
        // narrow down.
        ListView parties = waitForList(a, 2);
        a.findViewById(R.id.setup_profile_btn_search).performClick();
        ((EditText) a.findViewById(R.id.setup_profile_input_search)).setText("Indian");
        // Filtering by "Indian" leaves exactly one row, whose party is stored as partyINC.
        idleUntil(() -> parties.getVisibility() == View.VISIBLE && parties.getAdapter().getCount() == 1, 30000);
        click(parties, 0);

        // The ward: city, corporation, then ward, each from its picker. The location permission's
        // dialog pauses the screen while the corporations load.
        nextTo(a, SetupWorkAreaFragment.class);
        setup.pause().resume();
        // The first picker to show is the city picker.
        idleUntil(() -> picker() != null, 30000);
        pick(picker(), "Pune");
        // Taken before the pick: the ward picker may already open while the pick idles.
        AlertDialog mcPicker = picker();
        pick(mcPicker, "Pune Municipal Corporation");
        // Waits for a picker that is not the corporation picker, meaning the ward picker has
        // replaced it.
        idleUntil(() -> picker() != null && picker() != mcPicker, 30000);
        // Ward rows are labelled by the same format string the screen uses, with the ward number
        // and name as arguments.
        pick(picker(), app.getString(R.string.setup_profile_work_area_text_ward_selected, "1", "Kasba Peth"));
        a.findViewById(R.id.button_finish).performClick();
        // The finish saves the avatar, the profile and the ward, so it gets a longer limit than
        // the other waits.
        idleUntil(a::isFinishing, 60000);
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        JSONObject setting = first("classes/AppSetting", pointerTo(user));
        assertEquals("POL", setting.getString("workerType"));
        assertEquals("Asha Rao", setting.getString("profileName"));
        assertEquals(free, setting.getString("displayName"));
        assertEquals("partyINC", setting.getJSONObject("party").getString("objectId"));
        assertEquals("wardPMC01", setting.getJSONObject("ward").getString("objectId"));
        assertTrue(setting.getJSONObject("profilePic").getString("url").length() > 0);
        // backup_profile_id must equal the server row's objectId, tying the local backup to the
        // saved AppSetting row.
        assertEquals(setting.getString("objectId"), prefs.getString("backup_profile_id", null));
        assertEquals("partyINC", prefs.getString("backup_party_id", null));
        assertEquals("wardPMC01", prefs.getString("backup_work_area_ward_id", null));
        // The public profile provider holds a local copy of the user's own profile, keyed by the
        // server objectId.
        assertEquals(free, localProfileDisplayName(setting.getString("objectId")));
        waitForChannel("politician");

        // Setup keeps no ward outline; Home has the sync fetch it (the push receiver reads it).
        Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).create();
        Intent sync;
        // Home starts several sync services; this loop skips ahead to the one whose task is
        // SYNC_WORK_AREA.
        do {
            sync = shadowOf(app).getNextStartedService();
        } while (sync.getIntExtra(SyncIntentService.TASK_PARAM, 0) != SyncIntentService.SYNC_WORK_AREA);
        // handleIntent runs the sync synchronously on the test thread, so its result is in
        // preferences when the next line reads them.
        Robolectric.buildIntentService(SyncIntentService.class, sync).create().handleIntent();
        // The ward outline is stored as text, so finding "73.8", part of a longitude near the
        // ward, shows that a boundary was fetched.
        assertTrue(prefs.getString("backup_work_area_ward_boundary_list", "").contains("73.8"));
    }

    @Test
    public void politicianDrawsTheWorkAreaOnTheMap() throws Exception {
        ParseUser user = TestSupport.signUpFreshUser();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SetupProfileActivity a = startSetup();
        // The loop below runs the public info step twice. On the first pass, back is pressed while
        // the "No" answer's check runs; on the second, setup goes on without an avatar.
        String name = "drw" + suffix();
        // No avatar: asked first, and "No" goes on without one; back while that check runs
        // leaves setup on the role step.
        for (int i = 0; i < 2; i++) {
            toPublicInfo(a);
            ((EditText) a.findViewById(R.id.setup_role_input_full_name)).setText("Ravi Kumar");
            ((EditText) a.findViewById(R.id.setup_role_input_display_name)).setText(name);
            next(a);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            if (i == 0) {
                // Running one task processes only the "No" click, leaving the progress dialog in
                // Utils.pdia showing while the check is in flight.
                shadowOf(Looper.getMainLooper()).runOneTask(); // the "No"
                assertTrue(Utils.pdia.isShowing());
                a.onBackPressed();
                // Back cancels the check; the test waits for the progress dialog to close, then
                // idles so the step change settles.
                idleUntil(() -> !Utils.pdia.isShowing(), 30000);
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue(step(a) instanceof SetupRoleFragment);
            }
        }
        idleUntil(() -> step(a) instanceof SetupPrivateInfoFragment, 30000);
        ((RadioButton) a.findViewById(R.id.setup_profile_radio_gender_m)).setChecked(true);
        next(a);
        // The first row of the association list is chosen as the party.
        click(waitForList(a, 2), 0);
        // Draw, then back to the ward, before the corporations load: they load all the same.
        nextTo(a, SetupWorkAreaFragment.class);
        // Switching to drawing and back to the ward before the corporations load must still end
        // with the ward picker showing.
        a.findViewById(R.id.setup_profile_btn_draw_work_area).performClick();
        a.findViewById(R.id.setup_profile_btn_select_ward).performClick();
        idleUntil(() -> picker() != null, 30000);
        picker().dismiss();

        // The second tap on draw is the one kept; it shows the map holder.
        a.findViewById(R.id.setup_profile_btn_draw_work_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.setup_profile_work_area_map_holder).getVisibility());
        // A one-element array holds the map, because the async callback's lambda can only assign
        // into an effectively final variable.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) step(a).getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        // A single tap puts down the four corner markers of the area.
        map[0].getOnMapClickListener().onMapClick(new LatLng(18.52, 73.85));
        assertEquals(4, map[0].getMarkers().size());
        Marker corner = map[0].getMarkers().get(2);
        GoogleMap.OnMarkerDragListener drag = map[0].getOnMarkerDragListener();
        // The drag listener gets start, drag and end, as the map would send them, so the new
        // position of corner 2 is what finish saves.
        drag.onMarkerDragStart(corner);
        corner.setPosition(new LatLng(18.535, 73.865));
        drag.onMarkerDrag(corner);
        drag.onMarkerDragEnd(corner);
        a.findViewById(R.id.button_finish).performClick();
        idleUntil(a::isFinishing, 60000);

        JSONObject setting = first("classes/AppSetting", pointerTo(user));
        // A drawn area saves isWardAssigned as false, and the four corners go to workArea4points.
        assertFalse(setting.getBoolean("isWardAssigned"));
        JSONArray points = setting.getJSONArray("workArea4points");
        assertEquals(4, points.length());
        // Point 2 carries the dragged latitude 18.535, so the drag reached the saved points.
        assertEquals(18.535, points.getJSONObject(2).getDouble("latitude"), 1e-9);
        // Point 0's longitude is 73.84, 0.01 from the tap's 73.85, and dragging point 2 leaves it
        // unchanged.
        assertEquals(73.84, points.getJSONObject(0).getDouble("longitude"), 1e-9);
        // The default true in the getBoolean call makes the assertion fail if the key was never
        // written, not only if it was written true.
        assertFalse(prefs.getBoolean("backup_work_area_is_ward_assigned", true));
        assertTrue(prefs.getString("backup_work_area_point_list", "").contains("18.535"));
    }

    @Test
    public void partyWorkerIsAskedToChooseAPolitician() throws Exception {
        TestSupport.signUpFreshUser();
        SetupProfileActivity a = startSetup();
        idleUntil(() -> step(a) instanceof SetupRoleFragment, 30000);
        // Feeds the role and country straight into the activity's step callbacks, skipping the
        // role and private info screens.
        Bundle args = new Bundle();
        args.putString(SetupProfileActivity.ARG_ROLE, "PWK");
        args.putString(SetupProfileActivity.ARG_COUNTRY_CODE, "IND");
        a.onRoleSetListener(args);
        a.onPrivateInfoSetListener(args);
        shadowOf(Looper.getMainLooper()).idle();
        // Next without choosing a politician is refused with the step's message.
        next(a);
        assertEquals(app.getString(R.string.setup_profile_assoc_politician_not_chosen_message), dialogMessage());
    }

    @Test
    public void freshInstallRestoresTheSetupAndRegistersTheDevice() throws Exception {
        ParseUser user = TestSupport.signUpFreshUser();
        // Builds a complete politician setup on the server through the setupProfile cloud
        // function, as an earlier install would have left it.
        HashMap<String, Object> params = new HashMap<>();
        params.put("workerType", "POL");
        params.put("profileName", "Meera Shah");
        params.put("displayName", "rst" + suffix());
        params.put("gender", "female");
        params.put("birthYear", 1985);
        params.put("countryCode", "IND");
        params.put("associationId", "partyBJP");
        params.put("isWardAssigned", false);
        params.put("workAreaPointList", Arrays.asList(new ParseGeoPoint(18.5, 73.8), new ParseGeoPoint(18.5, 73.82),
                new ParseGeoPoint(18.52, 73.82), new ParseGeoPoint(18.52, 73.8)));
        HashMap<String, Object> profile = ParseCloud.callFunction("setupProfile", params);
        String profileId = (String) profile.get("profileId");
        // An issue submitted as this user before the "reinstall" is what the issue pull must bring
        // back as the user's own.
        HashMap<String, Object> issue = new HashMap<>();
        issue.put("title", "Open manhole near the market");
        issue.put("description", "Reported before the reinstall");
        issue.put("geoPoint", new ParseGeoPoint(18.51, 73.85));
        issue.put("createdAt", Utils.formatDateTime(new Date()));
        String issueId = (String) ParseCloud.<HashMap<String, Object>>callFunction("submitIssue", issue).get("objectId");
        // Adds office phone, home location and home ward straight onto the AppSetting row with the
        // master key, so the restore is checked for those fields too.
        TestSupport.masterRest("PUT", "classes/AppSetting/" + profileId, "{\"officePhone\":2025550123,"
                + "\"homeLocation\":{\"latitude\":18.518,\"longitude\":73.858},"
                + "\"homeWard\":{\"__type\":\"Pointer\",\"className\":\"Ward\",\"objectId\":\"wardPMC01\"}}");

        // No local state: the server's setup comes back without the setup steps. Home waits for
        // the phone state answer, which registers the device.
        SetupProfileActivity a = startSetup();
        // With no local setup flag, the activity finds the server setup and writes the flag
        // without showing any step.
        idleUntil(() -> prefs.getBoolean("setup_done_v7", false), 30000);
        // Home is not started until the phone state request is answered.
        assertFalse(a.isFinishing());
        TestSupport.answerPermission(a, Manifest.permission.READ_PHONE_STATE, true);
        assertTrue(a.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // step returns null here, because no setup fragment was ever put in the container.
        assertNull(step(a));

        assertEquals("POL", prefs.getString("backup_worker_type", null));
        assertEquals(1985, prefs.getInt("backup_user_birthyear", 0));
        assertEquals(2025550123L, prefs.getLong("backup_office_phone", 0));
        assertEquals("partyBJP", prefs.getString("backup_party_id", null));
        assertTrue(prefs.getString("backup_work_area_point_list", "").contains("73.82"));
        assertEquals("wardPMC01", prefs.getString("backup_home_ward_id", null));
        assertEquals(profile.get("displayName"), localProfileDisplayName(profileId));
        // The restore also stores the chosen party in the local party provider, with its party
        // code.
        try (Cursor party = app.getContentResolver().query(PartyFeed.CONTENT_URI, new String[]{"partyCode"},
                "objectId=?", new String[]{"partyBJP"}, null)) {
            assertTrue(party.moveToFirst());
            assertEquals("BJP", party.getString(0));
        }
        // Restoring a politician subscribes the installation to the politician channel and links
        // it to the user.
        waitForChannel("politician");
        waitForLink(user);

        // The restore also brings back the user's own issues.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(SyncIntentService.SYNC_PULL_MY_ISSUE_FEED, sync.getIntExtra(SyncIntentService.TASK_PARAM, 0));
        Robolectric.buildIntentService(SyncIntentService.class, sync).create().handleIntent();
        try (Cursor own = app.getContentResolver().query(IssueFeed.CONTENT_URI, new String[]{"reportedByMe"},
                "objectId=?", new String[]{issueId}, null)) {
            assertTrue(own.moveToFirst());
            assertEquals(1, own.getInt(0));
        }
    }

    @Test
    public void phoneStatePermissionRegistersTheDevice() throws Exception {
        ParseUser user = TestSupport.signUpFreshUser();
        SetupProfileActivity a = startSetup();
        idleUntil(() -> step(a) instanceof SetupRoleFragment, 30000);
        // Asked as setup starts; refused for good, the way to the app's settings shows.
        TestSupport.answerPermission(a, Manifest.permission.READ_PHONE_STATE, false);
        assertEquals(app.getString(R.string.permission_rationale_force_telephone_device_registration), dialogMessage());
        // Next on the role step asks again and waits for it.
        a.findViewById(R.id.setup_role_radio_cc).performClick();
        // Next asks for the permission again and stays on the role step until it is answered.
        next(a);
        assertTrue(step(a) instanceof SetupRoleFragment);
        // Granting it registers the device, and waitForLink waits until the server shows the
        // installation linked to the user before Next is tried again.
        TestSupport.answerPermission(a, Manifest.permission.READ_PHONE_STATE, true);
        waitForLink(user);
        next(a);
        assertTrue(step(a) instanceof SetupPrivateInfoFragment);
    }

    @Test
    public void deletedSessionLogsOutToTheLogin() throws Exception {
        ParseUser user = TestSupport.signUpFreshUser();
        // Marks setup as done for a citizen, so Home runs as it would for a user who finished
        // setup.
        prefs.edit().putBoolean("setup_done_v7", true).putString("backup_worker_type", "COM").commit();
        ContentValues row = new ContentValues();
        row.put("objectId", "someProfile");
        // A local profile row exists so the local store clear can be seen emptying the provider.
        app.getContentResolver().insert(PublicProfile.CONTENT_URI, row);
        JSONObject session = first("sessions", "{\"sessionToken\":\"" + user.getSessionToken() + "\"}");
        // Deletes the user's session on the server, so the client's session token is refused on
        // the next request.
        TestSupport.masterRest("DELETE", "sessions/" + session.getString("objectId"), null);

        // Home's lists ask the server, which refuses the session.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // else Home asks for it
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)).setup().get();
        // Home's first server request is refused, and Home starts an activity; the loop waits for
        // that start.
        idleUntil(() -> shadowOf(home).peekNextStartedActivity() != null, 30000);
        Intent restart = shadowOf(home).getNextStartedActivity();
        assertEquals(DispatchActivity.class.getName(), restart.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK means the restart of DispatchActivity leaves nothing
        // of the old task behind.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        assertNull(ParseUser.getCurrentUser());
        // The log-out removes the setup flag, so the next sign-in goes through setup again.
        assertFalse(prefs.contains("setup_done_v7"));
        // Home's own sync requests come first; the log-out asks the sync to clear the local store.
        Intent clear;
        // Skips the sync requests Home made before the log-out until the CLEAR_LOCAL_DB request.
        do {
            clear = shadowOf(app).getNextStartedService();
        } while (clear.getIntExtra("task", 0) != SyncIntentService.CLEAR_LOCAL_DB);
        Robolectric.buildIntentService(SyncIntentService.class, clear).create().handleIntent();
        try (Cursor rows = app.getContentResolver().query(PublicProfile.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
        // With no current user, DispatchActivity sends the user to the Parse login screen for a
        // result.
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class, restart).setup().get();
        assertEquals(ParseLoginActivity.class.getName(),
                shadowOf(dispatch).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void deletedSessionBeforeSetupLogsOutToTheLogin() throws Exception {
        ParseUser user = TestSupport.signUpFreshUser();
        // The session is deleted before setup starts, so setup's first server call is refused.
        JSONObject session = first("sessions", "{\"sessionToken\":\"" + user.getSessionToken() + "\"}");
        TestSupport.masterRest("DELETE", "sessions/" + session.getString("objectId"), null);

        SetupProfileActivity a = startSetup();
        // Setup reacts to the refused session like Home does, by starting DispatchActivity and
        // logging out.
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null, 30000);
        assertEquals(DispatchActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertNull(ParseUser.getCurrentUser());
    }

    // ----- helpers -----

    private static String suffix() {
        // A random UUID without its four dashes is 32 hex characters; the first 10 make each
        // test's names unique.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Role "politician", then the public info step. */
    private static void toPublicInfo(SetupProfileActivity a) throws InterruptedException {
        idleUntil(() -> step(a) instanceof SetupRoleFragment, 30000);
        a.findViewById(R.id.setup_role_radio_politician).performClick();
        next(a);
        assertTrue(step(a) instanceof SetupPublicInfoFragment);
    }

    /** The association list once it shows at least min rows. */
    private static ListView waitForList(SetupProfileActivity a, int min) throws InterruptedException {
        // The list is taken only after the association step is in place, since android.R.id.list
        // belongs to that step's view.
        idleUntil(() -> step(a) instanceof SetupAssociationListFragment, 30000);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() >= min, 30000);
        return list;
    }

    private static void click(ListView list, int position) {
        // A fresh row view from the adapter is passed in, with the position also used as the id,
        // so listeners that read the row get a real view.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The work area's picker dialog on top, if one shows. */
    private static AlertDialog picker() {
        // Only a showing AlertDialog with a list qualifies, so a message dialog or one already
        // dismissed gives null.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() && dialog.findViewById(android.R.id.list) != null
                ? (AlertDialog) dialog : null;
    }

    /** Clicks the picker's row with this label. */
    private static void pick(AlertDialog picker, String label) {
        ListView list = (ListView) picker.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built with getView, since the list may not be laid out; each row's
            // R.id.text label is compared with the wanted label.
            View row = list.getAdapter().getView(i, null, list);
            if (label.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No row with the label fails the test at this point, rather than at a later, less clear
        // assertion.
        throw new AssertionError("no row " + label);
    }

    /** Answers the permission request that the activity made, as the system's dialog does. */
    private String localProfileDisplayName(String profileId) {
        // Reads the display name of the local public profile row with this objectId, or null when
        // there is no such row.
        try (Cursor c = app.getContentResolver().query(PublicProfile.CONTENT_URI, new String[]{"profileDisplayName"},
                "objectId=?", new String[]{profileId}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Waits until this device's installation on the server is linked to the user. */
    private static void waitForLink(ParseUser user) throws Exception {
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        idleUntil(() -> {
            // Polls the server's installation row for this device until its associatedUser pointer
            // holds the user's objectId.
            JSONObject row = first("installations", "{\"installationId\":\"" + id + "\"}");
            return row != null && row.optJSONObject("associatedUser") != null
                    && user.getObjectId().equals(row.optJSONObject("associatedUser").optString("objectId"));
        }, 30000);
    }

    private SetupProfileActivity startSetup() {
        // setup() runs create, start and resume and makes the activity visible.
        return Robolectric.buildActivity(SetupProfileActivity.class, new Intent(app, SetupProfileActivity.class))
                .setup().get();
    }

    private static Fragment step(SetupProfileActivity a) {
        // The current setup step is the fragment in R.id.container, or null when no step is shown.
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Next, with the main looper run only until the next step is in place (its loads not done). */
    private static void nextTo(SetupProfileActivity a, Class<?> step) {
        // Single tasks are run until the wanted step is in place, so loads queued by the new step
        // stay pending for the test to interrupt.
        a.findViewById(R.id.next_button).performClick();
        while (!step.isInstance(step(a))) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    private static void next(SetupProfileActivity a) {
        a.findViewById(R.id.next_button).performClick();
        // Idling fully runs everything queued on the main looper, including the new step's loads
        // that are posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the dialog on top, which is then closed. */
    private static String dialogMessage() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Dismissing the dialog and idling lets the screen go on, and a later getLatestDialog call
        // finds a newer dialog rather than this one.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /** Waits until the installation on the server has the channel. */
    private static void waitForChannel(String channel) throws Exception {
        String id = ParseInstallation.getCurrentInstallation().getInstallationId();
        idleUntil(() -> {
            JSONObject row = first("installations", "{\"installationId\":\"" + id + "\"}");
            // The channel is matched with its quotes, so it only counts when it is a whole entry
            // of the channels array.
            return row != null && row.optJSONArray("channels") != null
                    && row.optJSONArray("channels").toString().contains("\"" + channel + "\"");
        }, 30000);
    }

    private static String pointerTo(ParseUser user) {
        // A REST where clause matching the rows whose user pointer is this user.
        return "{\"user\":{\"__type\":\"Pointer\",\"className\":\"_User\",\"objectId\":\"" + user.getObjectId() + "\"}}";
    }

    /** The first row of a master-key REST query, or null. */
    private static JSONObject first(String path, String where) {
        try {
            // Checked exceptions become AssertionError, so the helper can be used inside the
            // lambdas given to idleUntil; an empty result gives null from optJSONObject(0).
            return TestSupport.masterQuery(path, where).optJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
