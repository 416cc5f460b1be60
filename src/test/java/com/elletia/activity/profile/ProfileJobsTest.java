/*
 * Robolectric tests that drive the worker-profile screens against a live Parse backend and then
 * check the result both on screen and on the server. Each test first creates its users through
 * worker or TestSupport.setUpProfile. It then opens a screen through Robolectric, clicks views,
 * and waits with TestSupport.idleUntil until asynchronous loads or saves show up. Server state is
 * read back through masterRest, and the app's shared preferences are read from the same file the
 * app writes. The fields lastWorkAreaRequest and opened carry state between a helper and a later
 * call, so editWorkArea must come before reload, and pause or resume applies only to the screen
 * that open started last.
 */
package com.elletia.activity.profile;

import static com.elletia.TestSupport.masterRest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.TestSupport;
import com.elletia.activity.home.HomeActivity;
import com.elletia.fragment.profile.EditWorkerProfileDetailFragment;
import com.elletia.fragment.profile.ViewSupporterListFragment;
import com.elletia.fragment.profile.ViewWorkerListFragment;
import com.elletia.util.Utils;
import com.elletia.util.service.SyncIntentService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The workers' jobs against the stand-in backend: the worker list and its deep link, a profile
 * and its tabs, support, supporters, editing one's profile, and the work area.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Upper bound handed to every TestSupport.idleUntil call here, so a backend call that never
     * lands fails the test instead of hanging it.
     */
    private static final long WAIT = 30000;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opens the same preferences file the app writes its backup_* keys to, so the tests can check
     * what a screen stored after a save.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
    /**
     * Source of the random names and coordinates, so each run's workers get a tag and a point that
     * earlier runs' data does not share.
     */
    private final Random random = new Random();
    /**
     * Set by editWorkArea and read by reload, so reload must follow the editWorkArea call whose
     * result it hands back.
     */
    private Intent lastWorkAreaRequest;
    /**
     * The controller of the screen that open started last; pause and resume act on that screen
     * only, so a later open call replaces it.
     */
    private ActivityController<ViewProfileActivity> opened;

    /** A user the test set up: the profileId, the display name (handle) and the user name. */
    private static final class Person {
        /**
         * Filled by worker from the map setUpProfile returns and from the user still logged in
         * afterwards; user is needed later to log back in as that worker.
         */
        String id, handle, user;
    }

    /**
     * Checks that the list is ordered by distance from the installation's location rather than by
     * name, and covers the search, the row click and a deep link.
     */
    @Test
    public void workerListIsNearestFirstSearchesAndOpensProfiles() throws Exception {
        // Workers with drawn areas around a remote point of this run: the nearest comes first.
        double lat = -40 + 80 * random.nextDouble(), lng = -170 + 340 * random.nextDouble();
        // The random tag keeps this run's names apart from earlier ones. The point is drawn with
        // latitude in [-40, 40) and longitude in [-170, 170), so the two workers made near it are
        // very likely the closest ones.
        String tag = letters(8);
        // Far sits 0.05 degrees of latitude north of the point and Near 0.01 degrees north, so
        // Near must come first even though "Far" sorts first by name.
        Person far = worker("Far " + tag, "IND", "partyBJP", null, new LatLng(lat + 0.05, lng));
        Person near = worker("Near " + tag, "IND", "partyINC", null, new LatLng(lat + 0.01, lng));
        // Set before Home is built, because Home's list orders workers by their distance from this
        // point.
        ParseInstallation.getCurrentInstallation().put("installation_location", new ParseGeoPoint(lat, lng));

        // The permission is granted before setup so that creating Home does not stop at a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // else Home asks for it
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class))
                .setup().get();
        // Index 1 selects the tab that holds ViewWorkerListFragment. The fragment is looked up
        // only after the switch.
        home.switchTab(1);
        View tab = fragment(home, ViewWorkerListFragment.class).getView();
        final ListView list = (ListView) tab.findViewById(android.R.id.list);
        // The list is filled asynchronously. The wait ends only when the list is visible and holds
        // both rows, not just when it first appears.
        TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() >= 2, WAIT);
        assertEquals("Near " + tag, rowName(list, 0));
        assertEquals("Far " + tag, rowName(list, 1));

        // The search bar narrows the list by name; a row opens that profile.
        tab.findViewById(R.id.show_search_btn).performClick();
        ((EditText) tab.findViewById(R.id.search_text)).setText("FAR " + tag);
        // The query is typed in upper case ("FAR ...") while the row reads "Far ...". Only one row
        // may be left, so the search must ignore case and filter out Near.
        TestSupport.idleUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1, WAIT);
        assertEquals("Far " + tag, rowName(list, 0));
        // A fresh row view is built from the adapter and clicked. The row's own click handler
        // starts the profile screen, with no ListView item click involved.
        list.getAdapter().getView(0, null, list).performClick();
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), opened.getComponent().getClassName());
        // The profile screen is told which worker to show only through the profileId extra.
        assertEquals(far.id, opened.getStringExtra("com.elletia.extra.profileId"));

        // A shared link .../profile/<HANDLE> opens that profile.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.elletia.com/profile/" + near.handle.toUpperCase()));
        // setClass keeps the link's action and data and only points the intent at Home. The handle
        // is upper-cased in the link, so Home must resolve it without regard to case.
        final HomeActivity linked = Robolectric.buildActivity(HomeActivity.class, link.setClass(app, HomeActivity.class))
                .setup().get();
        // A one-slot array, because the wait lambda cannot assign a local variable. The lambda
        // stores the started intent there as soon as one appears.
        final Intent[] started = new Intent[1];
        TestSupport.idleUntil(() -> (started[0] = shadowOf(linked).getNextStartedActivity()) != null, WAIT);
        assertEquals(ViewProfileActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(near.id, started[0].getStringExtra("com.elletia.extra.profileId"));
    }


    /**
     * Sets the office and position fields through the same cloud function the edit screen uses,
     * then checks what the owner sees and what another user sees.
     */
    @Test
    public void profileShowsTheDetailsAndCountsAndOwnEditButtons() throws Exception {
        String tag = letters(8);
        // worker leaves this new worker logged in, so the updateWorkerProfile call below edits the
        // worker's own profile.
        Person w = worker("Vera " + tag, "IND", "partyBJP", "wardPMC01", new LatLng(18.518, 73.858));
        // The office and position as EditProfileActivity sends them; the landline keeps its 0.
        HashMap<String, Object> edit = new HashMap<>();
        edit.put("profileName", "Vera " + tag);
        edit.put("displayName", w.handle);
        edit.put("officeAddress", "12 MG Road");
        edit.put("officeEmail", "vera@example.com");
        // Long.parseLong drops the leading zero, so the value stored is 201234567. The assertions
        // below expect that same value on screen and in the dial URI.
        edit.put("officePhone", Long.parseLong("0201234567"));
        edit.put("currentExtPositionCode", "MLA");
        edit.put("currentExtPositionStatusCode", "SIT");
        edit.put("currentExtPositionElectedDate", new GregorianCalendar(2014, 0, 1).getTime());
        edit.put("partyId", "partyBJP");
        // Called while the worker is still logged in, and before any screen opens, so the first
        // load already shows these fields.
        ParseCloud.callFunction("updateWorkerProfile", edit);

        // One's own profile: the edit buttons and no support or call button; its ward goes to
        // the preferences.
        ViewProfileActivity own = open(w.id);
        // Who counts as the owner follows only from the logged-in user being this profile's user.
        // The same screen later hides the edit button for another user.
        assertEquals(View.VISIBLE, own.findViewById(R.id.view_profile_btn_edit).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.view_profile_btn_call).getVisibility());
        assertEquals(View.VISIBLE, own.findViewById(R.id.view_profile_btn_edit_work_area).getVisibility());
        // Opening one's own profile also stores the ward's name in the preferences. The name comes
        // from the ward given to worker above.
        assertEquals("Kasba Peth", prefs.getString("backup_work_area_ward_name", null));

        // Another user, who supports the worker, sees the details and the counts.
        TestSupport.setUpProfile("COM", null, "IND", null, null, null);
        // The support is made before the screen opens, so the support button must already be
        // selected on the first load.
        ParseCloud.callFunction("supportWorker", map("profileId", w.id));
        ViewProfileActivity a = open(w.id);
        TestSupport.idleUntil(() -> a.findViewById(R.id.view_profile_view_support).getVisibility() == View.VISIBLE, WAIT);
        assertTrue(a.findViewById(R.id.view_profile_btn_support).isSelected());
        assertEquals(View.GONE, a.findViewById(R.id.view_profile_btn_edit).getVisibility());
        assertEquals("Vera " + tag, text(a, R.id.view_profile_text_profile_name));
        assertEquals("@" + w.handle.toUpperCase(), text(a, R.id.view_profile_text_display_name));
        assertEquals("Sitting MLA (2014)", text(a, R.id.view_profile_text_designation));
        // The expected age is the current year minus 1980, worked out at test time so the check
        // keeps passing in later years.
        assertEquals((Calendar.getInstance().get(Calendar.YEAR) - 1980) + " years", text(a, R.id.view_profile_text_age));
        assertEquals("Ward 1, PMC, Pune", text(a, R.id.view_profile_text_ward_location));
        assertEquals("Kasba Peth", text(a, R.id.view_profile_text_section_work_area_title));
        assertEquals("12 MG Road", text(a, R.id.view_profile_text_office_address));
        assertEquals("vera@example.com", text(a, R.id.view_profile_text_office_email));
        assertEquals("201234567", text(a, R.id.view_profile_text_office_phone));
        // The call asks for the phone permission, then dials the office.
        a.findViewById(R.id.view_profile_btn_call).performClick();
        // Answering the phone permission is what releases the call. No call intent exists before
        // the grant.
        TestSupport.answerPermission(a, Manifest.permission.CALL_PHONE, true);
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Dials the number without its leading zero, which is exactly the 201234567 that was
        // stored.
        assertEquals("tel:201234567", call.getDataString());
        assertEquals("1", count(a, R.id.view_profile_view_stat_supporters));
        assertEquals("0", count(a, R.id.view_profile_view_stat_activities));
        a.findViewById(R.id.view_profile_image_party_symbol).performClick();
        assertEquals("Bharatiya Janata Party", ShadowToast.getTextOfLatestToast());

        // The counts switch to the activities tab (buzz or issues) and to the supporters tab.
        ViewPager pager = (ViewPager) a.findViewById(R.id.tab_swipe_view_pager);
        a.findViewById(R.id.view_profile_view_stat_activities).performClick();
        // The tab switch after the click is posted to the main looper, so the looper is drained
        // before the pager and tab state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ViewProfileActivity.ACTIVITIES_TAB, pager.getCurrentItem());
        assertTrue(a.findViewById(R.id.activity_tab).isSelected());
        // Issues-resolved is a second count that opens the same activities tab, this time with its
        // issue sub-tab selected.
        a.findViewById(R.id.view_profile_view_stat_issues_resolved).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.findViewById(R.id.issue_tab).isSelected());
        a.findViewById(R.id.view_profile_view_stat_supporters).performClick();
        assertEquals(ViewProfileActivity.SUPPORTER_TAB, pager.getCurrentItem());
    }

    /**
     * Support, unsupport, a refused support and a resync each have to keep the count on screen,
     * the server's supporterCount and the preferences list in step.
     */
    @Test
    public void supportThenUnsupportChangeTheCountsAndTheSupportedList() throws Exception {
        Person w = worker("Sam " + letters(8), "IND", "partySS", "wardPMC02", new LatLng(18.536, 73.847));
        TestSupport.setUpProfile("COM", null, "IND", null, null, null);
        ViewProfileActivity a = open(w.id);
        TestSupport.idleUntil(() -> a.findViewById(R.id.view_profile_view_support).getVisibility() == View.VISIBLE, WAIT);
        View button = a.findViewById(R.id.view_profile_btn_support);
        // The supporter has not supported yet, so the button starts unselected.
        assertFalse(button.isSelected());

        // Left and resumed while the support runs: it still lands and closes its dialog.
        button.performClick();
        // The screen pauses while the support call is still running. The result must still select
        // the button and close the shared progress dialog Utils.pdia.
        opened.pause();
        TestSupport.idleUntil(button::isSelected, WAIT);
        assertFalse(Utils.pdia.isShowing());
        opened.resume();
        assertEquals("1", count(a, R.id.view_profile_view_stat_supporters));
        // Checks the server's count directly, not just the number shown on screen.
        assertEquals(1, supporterCount(w));
        assertEquals(Arrays.asList(w.id), Utils.getStringArrayListPref("backup_worker_profile_id_list_supported_by_me", prefs));

        // A second click on the selected button is an unsupport. The count drops back to 0 and the
        // preferences list empties.
        button.performClick();
        TestSupport.idleUntil(() -> !button.isSelected(), WAIT);
        assertEquals("0", count(a, R.id.view_profile_view_stat_supporters));
        assertEquals(0, supporterCount(w));
        assertTrue(Utils.getStringArrayListPref("backup_worker_profile_id_list_supported_by_me", prefs).isEmpty());

        // Supported meanwhile elsewhere: the server refuses a second support (924), the screen
        // shows the error and keeps its count.
        ParseCloud.callFunction("supportWorker", map("profileId", w.id));
        // The dialog showing now is remembered, so the wait can tell when the error dialog for the
        // refused support has replaced it.
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        // The wait ends only when a new dialog has appeared and the progress dialog is closed.
        // After that the screen must have left its count and button as they were.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() != before && !Utils.pdia.isShowing(), WAIT);
        assertEquals("0", count(a, R.id.view_profile_view_stat_supporters));
        assertFalse(button.isSelected());
        // The server still has exactly the one support made from outside the screen.
        assertEquals(1, supporterCount(w));

        // The sync service's task 16 takes the supported-by-me list again from the server.
        Robolectric.buildIntentService(SyncIntentService.class, new Intent(app, SyncIntentService.class).putExtra(
                SyncIntentService.TASK_PARAM, SyncIntentService.FETCH_STORE_WORKER_PROFILE_ID_LIST_SUPPORTED_BY_ME))
                .create().startCommand(0, 1);
        // Waits on non-empty because the unsupport above cleared the list. The refresh is done
        // once the service has written the server's list back.
        TestSupport.idleUntil(() -> !Utils.getStringArrayListPref("backup_worker_profile_id_list_supported_by_me", prefs).isEmpty(), WAIT);
        assertEquals(Arrays.asList(w.id), Utils.getStringArrayListPref("backup_worker_profile_id_list_supported_by_me", prefs));
    }

    /**
     * Builds one supporter and one supported worker around the profile shown, then checks both
     * sub-tabs of its supporters tab and a row click.
     */
    @Test
    public void supportersTabListsTheSupportersAndTheSupported() throws Exception {
        String tag = letters(8);
        Person cara = worker("Cara " + tag, "IND", "partyAAP", "wardPMC03", new LatLng(18.505, 73.81));
        Person bina = worker("Bina " + tag, "IND", "partyMNS", "wardPMC04", new LatLng(18.5, 73.93));
        Person alok = worker("Alok " + tag, "IND", "partyINC", "wardPCMC01", new LatLng(18.627, 73.802));
        // worker left the newest worker logged in, so this call makes the last worker created
        // support the first one.
        ParseCloud.callFunction("supportWorker", map("profileId", cara.id));
        ParseUser.logIn(bina.user, TestSupport.PASSWORD);
        // Now the middle worker supports the last one. The last worker therefore has exactly one
        // supporter and supports exactly one worker.
        ParseCloud.callFunction("supportWorker", map("profileId", alok.id));
        ParseUser.logIn(alok.user, TestSupport.PASSWORD);

        ViewProfileActivity a = open(alok.id);
        a.findViewById(R.id.view_profile_view_stat_supporters).performClick();
        // Clicking the supporters count selects the tab holding ViewSupporterListFragment, which
        // is looked up among the activity's fragments.
        ListFragment tab = (ListFragment) fragment(a, ViewSupporterListFragment.class);
        // The supporting tab chosen before the lists arrive: its list is the one shown.
        tab.getView().findViewById(R.id.supporting_tab).performClick();
        TestSupport.idleUntil(() -> tab.getListAdapter() != null, WAIT);
        ListView list = tab.getListView();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Cara " + tag, rowName(list, 0));
        tab.getView().findViewById(R.id.supporter_tab).performClick();
        // Switching sub-tabs reuses the same ListView and only swaps its contents, so the list
        // object fetched above is still valid.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Bina " + tag, rowName(list, 0));
        tab.getView().findViewById(R.id.supporting_tab).performClick();
        // As in the worker list, the row's own click handler opens the profile, and the started
        // intent carries the supported worker's id.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(cara.id, shadowOf(a).getNextStartedActivity().getStringExtra("com.elletia.extra.profileId"));
    }

    /**
     * Runs the edit form end to end: the live display-name check, field validation, a party pick,
     * a picture pick, the save, and the profile screen's reload.
     */
    @Test
    public void editProfileSavesTheFormAndTheProfileShowsIt() throws Exception {
        // Two parties of the user's own country, which is not India.
        String tag = letters(8), country = "Q" + letters(2).toUpperCase();
        String[] parties = new String[2];
        for (int i = 0; i < 2; i++) {
            // Each party is created on the server through masterRest, and only its objectId is
            // kept. The insertion order makes parties[0] the workers' first party and parties[1]
            // the one picked later.
            parties[i] = masterRest("POST", "classes/Party", "{\"partyName\":\"Party " + i + " " + tag + "\",\"partyCode\":\"P" + i
                    + "\",\"countryCode\":\"" + country + "\",\"isListed\":true,\"version\":1}").getString("objectId");
        }
        // This worker is created first only so that its handle is already taken when the form
        // checks it.
        Person taken = worker("Tara " + tag, country, parties[0], "wardPMC02", new LatLng(18.536, 73.847));
        // Made last, so this worker is the one logged in. The edit button therefore appears on its
        // own profile.
        Person w = worker("Edna " + tag, country, parties[0], "wardPMC01", new LatLng(18.518, 73.858));
        ViewProfileActivity own = open(w.id);
        own.findViewById(R.id.view_profile_btn_edit).performClick();
        // The edit screen is started for a result. Its intent is kept both to build the edit
        // screen and to hand RESULT_OK back to the profile later.
        Intent editIntent = shadowOf(own).getNextStartedActivityForResult().intent;
        EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, editIntent).setup().get();
        EditWorkerProfileDetailFragment form = (EditWorkerProfileDetailFragment) fragment(edit, EditWorkerProfileDetailFragment.class);
        // The form shows the stored handle upper-cased, and the first name is split off from "Edna
        // <tag>".
        assertEquals(w.handle.toUpperCase(), form.displayNameInputV.getText().toString());
        assertEquals("Edna", form.firstNameInputV.getText().toString());

        // The display name is checked as it is typed: another's is taken (936), a new one free.
        form.displayNameInputV.setText(taken.handle);
        // The check runs as the text changes and reports a taken name through the field's error
        // text.
        TestSupport.idleUntil(() -> form.displayNameInputV.getError() != null, WAIT);
        assertEquals(app.getString(R.string.setup_profile_displayname_taken_message), form.displayNameInputV.getError().toString());
        String handle = "edwina" + tag;
        form.displayNameInputV.setText(handle);
        View indicator = edit.findViewById(R.id.edit_profile_image_display_name);
        TestSupport.idleUntil(() -> indicator.getVisibility() == View.VISIBLE, WAIT);
        // A free handle shows the check-mark drawable, which is identified by the resource it was
        // created from.
        assertEquals(R.drawable.ic_resolved_check, shadowOf(indicator.getBackground()).getCreatedFromResId());

        // The names, office and designation; a bad e-mail is refused by the form.
        form.firstNameInputV.setText("Edwina");
        form.officeAddressInputV.setText("4 Station Road");
        form.officeEmailInputV.setText("edwina(at)example");
        form.officePhoneInputV.setText("09876543210");
        // Position 4 of the designation spinner makes the elected-year row appear once the main
        // looper has run. The year spinner is then set by looking up the label's position in its
        // adapter.
        form.designationSpinnerV.setSelection(4);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.profile_info_tr_electedyear).getVisibility());
        form.designationYearSpinnerV.setSelection(((ArrayAdapter<String>) form.designationYearSpinnerV.getAdapter()).getPosition("2019"));
        edit.findViewById(R.id.actionbar_btn_next).performClick();
        // The click on next is refused right away with an e-mail pattern error, and nothing is
        // saved yet. The address is corrected before the real save.
        assertEquals(app.getString(R.string.error_message_email_pattern_invalid), form.officeEmailInputV.getError().toString());
        form.officeEmailInputV.setText("edwina@pune-office.example.com");

        // Another party of the user's country, and a new picture from the gallery.
        edit.findViewById(R.id.edit_profile_text_party).performClick();
        // The party dialog lists this country's parties. Picking the second one should change the
        // saved party to parties[1].
        pick(R.id.title, "Party 1 " + tag);
        // Granted before the picture button is clicked, so the source chooser opens instead of a
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        edit.findViewById(R.id.edit_profile_image_profile_pic).performClick();
        pick(android.R.id.text1, app.getString(R.string.add_picture_via_gallery));
        // An 80 by 60 PNG is written to the app's cache directory. Its file Uri is handed back as
        // the gallery's result for the request the form started.
        File picture = new File(app.getCacheDir(), "avatar.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));

        edit.findViewById(R.id.actionbar_btn_next).performClick();
        // A successful save finishes the edit screen with RESULT_OK.
        TestSupport.idleUntil(edit::isFinishing, WAIT);
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        JSONObject saved = masterRest("GET", "classes/AppSetting/" + w.id, null);
        assertEquals("Edwina " + tag, saved.getString("profileName"));
        assertEquals(handle, saved.getString("displayName"));
        // The leading zero is dropped again, so "09876543210" is saved as 9876543210.
        assertEquals(9876543210L, saved.getLong("officePhone"));
        assertEquals(parties[1], saved.getJSONObject("party").getString("objectId"));
        assertTrue(saved.has("profilePic"));
        // The preferences follow the new party as well as the server.
        assertEquals(parties[1], prefs.getString("backup_party_id", null));

        // RESULT_OK makes the profile load again, also when the screen is left and resumed meanwhile.
        shadowOf(own).receiveResult(editIntent, Activity.RESULT_OK, null);
        opened.pause().resume();
        TestSupport.idleUntil(() -> text(own, R.id.view_profile_text_profile_name).equals("Edwina " + tag), WAIT);
        assertEquals("@" + handle.toUpperCase(), text(own, R.id.view_profile_text_display_name));
        assertEquals("Sitting MLA (2019)", text(own, R.id.view_profile_text_designation));
        assertEquals("edwina@pune-office.example.com", text(own, R.id.view_profile_text_office_email));
        assertEquals("9876543210", text(own, R.id.view_profile_text_office_phone));
    }

    /**
     * Saves a chosen ward, then a drawn area, checking the server and the preferences after each
     * one. Then opens another worker's area in view mode.
     */
    @Test
    public void workAreaTakesAWardOrADrawnAreaAndShowsAnothersArea() throws Exception {
        String tag = letters(8);
        Person other = worker("Omar " + tag, "IND", "partyNCP", "wardPMC04", new LatLng(18.5, 73.93));
        Person w = worker("Wani " + tag, "IND", "partyNCP", "wardPMC01", new LatLng(18.518, 73.858));
        ViewProfileActivity own = open(w.id);

        // Another ward: city, corporation, ward.
        WorkAreaMapActivity m = editWorkArea(own);
        GoogleMap map = map(m);
        // The current ward's outline is already drawn when the map opens. After a new ward is
        // picked it is replaced, not added to.
        assertEquals(1, map.getPolygons().size());
        m.findViewById(R.id.work_area_btn_select_ward).performClick();
        pick(R.id.text, "Pune");
        pick(R.id.text, "Pune Municipal Corporation");
        pick(R.id.text, "Ward 3 - Kothrud");
        assertEquals(1, map.getPolygons().size());
        assertEquals(5, map.getPolygons().get(0).getPoints().size());
        m.findViewById(R.id.actionbar_btn_next).performClick();
        TestSupport.idleUntil(m::isFinishing, WAIT);
        // The save writes the ward pointer and updates the ward id and boundary keys in the
        // preferences.
        assertEquals("wardPMC03", masterRest("GET", "classes/AppSetting/" + w.id, null).getJSONObject("ward").getString("objectId"));
        assertEquals("wardPMC03", prefs.getString("backup_work_area_ward_id", null));
        assertTrue(prefs.getString("backup_work_area_ward_boundary_list", "").contains("73.796"));
        // Hands RESULT_OK to the profile for the request just made, then waits for the content to
        // show again.
        reload(own);
        assertEquals("Kothrud", text(own, R.id.view_profile_text_section_work_area_title));

        // A drawn area: a tap on the map places a square around it.
        m = editWorkArea(own);
        m.findViewById(R.id.work_area_btn_set_manually).performClick();
        // The map click listener is invoked directly. In manual mode a tap places a square around
        // the point, and only its four corners are saved.
        map(m).getOnMapClickListener().onMapClick(new LatLng(18.6, 73.9));
        m.findViewById(R.id.actionbar_btn_next).performClick();
        TestSupport.idleUntil(m::isFinishing, WAIT);
        JSONObject saved = masterRest("GET", "classes/AppSetting/" + w.id, null);
        // A drawn area clears the ward assignment and stores the tapped point as the centre.
        assertFalse(saved.getBoolean("isWardAssigned"));
        assertEquals(18.6, saved.getJSONObject("workAreaCenter").getDouble("latitude"), 1e-9);
        assertEquals(4, saved.getJSONArray("workArea4points").length());
        assertFalse(prefs.getBoolean("backup_work_area_is_ward_assigned", true));
        // A corner lies south of the tapped latitude 18.6, so the stored point list contains
        // "18.59".
        assertTrue(prefs.getString("backup_work_area_point_list", "").contains("18.59"));
        reload(own);
        // With no ward, the section title falls back to the generic work-area heading.
        assertEquals(app.getString(R.string.profile_info_text_header_work_area), text(own, R.id.view_profile_text_section_work_area_title));

        // Another worker's profile opens the area to view: their ward is drawn, nothing to save.
        ViewProfileActivity theirs = open(other.id);
        theirs.findViewById(R.id.view_profile_image_workarea_map).performClick();
        Intent view = shadowOf(theirs).getNextStartedActivity();
        assertEquals("com.elletia.pagemode.view", view.getStringExtra("com.elletia.pagemode"));
        WorkAreaMapActivity v = Robolectric.buildActivity(WorkAreaMapActivity.class, view).setup().get();
        // The other worker's ward is drawn, and the save button is hidden in view mode.
        List<LatLng> ring = map(v).getPolygons().get(0).getPoints();
        assertEquals(new LatLng(18.49, 73.92), ring.get(0));
        assertEquals(View.GONE, v.findViewById(R.id.actionbar_btn_next).getVisibility());
    }

    // ----- helpers -----

    /** A politician set up as SetupProfileActivity does (see TestSupport.setUpProfile); stays logged in. */
    private static Person worker(String name, String country, String partyId, String wardId, LatLng at) throws Exception {
        HashMap<String, Object> r = TestSupport.setUpProfile("POL", name, country, partyId, wardId, at);
        Person p = new Person();
        p.id = (String) r.get("profileId");
        p.handle = (String) r.get("displayName");
        p.user = ParseUser.getCurrentUser().getUsername();
        return p;
    }

    /** Taps the own profile's edit-work-area button and starts the screen it asks for. */
    private WorkAreaMapActivity editWorkArea(ViewProfileActivity own) {
        // The button starts the map for a result and passes the edit page mode. The request is
        // kept in lastWorkAreaRequest for reload.
        own.findViewById(R.id.view_profile_btn_edit_work_area).performClick();
        lastWorkAreaRequest = shadowOf(own).getNextStartedActivityForResult().intent;
        assertEquals("com.elletia.pagemode.edit", lastWorkAreaRequest.getStringExtra("com.elletia.pagemode"));
        return Robolectric.buildActivity(WorkAreaMapActivity.class, lastWorkAreaRequest).setup().get();
    }

    /** Hands the work area screen's RESULT_OK back to the profile and waits for it to reload. */
    private void reload(ViewProfileActivity own) throws Exception {
        shadowOf(own).receiveResult(lastWorkAreaRequest, Activity.RESULT_OK, null);
        // The wait ends when the content view is visible again after the reload.
        TestSupport.idleUntil(() -> own.findViewById(R.id.view_profile_view_content).getVisibility() == View.VISIBLE, WAIT);
    }

    /** The map that the stand-in map fragment handed to the screen. */
    private static GoogleMap map(WorkAreaMapActivity a) {
        // The map arrives through a callback, so a one-slot array receives it. Draining the main
        // looper delivers the callback, and the result is null if it never fires.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    /** Waits for a shown dialog whose list has a row with label in its textId view, and clicks it. */
    private static void pick(int textId, String label) throws InterruptedException {
        // The list, the row and its index are kept in an array because the lambda cannot assign
        // locals.
        Object[] hit = new Object[3];
        TestSupport.idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a dialog that is still showing counts. A list with id android.R.id.list is
            // tried first, and an AlertDialog's own list is the fallback.
            ListView list = d == null || !d.isShowing() ? null : (ListView) d.findViewById(android.R.id.list);
            if (list == null && d instanceof AlertDialog && d.isShowing()) list = ((AlertDialog) d).getListView();
            // The rows are built fresh from the adapter to read their labels. The loop stops at
            // the first row whose textId view equals label exactly.
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (label.equals(((TextView) row.findViewById(textId)).getText().toString())) {
                    hit[0] = list;
                    hit[1] = row;
                    hit[2] = i;
                    return true;
                }
            }
            return false;
        }, WAIT);
        ((ListView) hit[0]).performItemClick((View) hit[1], (Integer) hit[2], (Integer) hit[2]);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The profile screen as a list row opens it, once its detail tab is filled. */
    private ViewProfileActivity open(String profileId) throws Exception {
        // The controller is kept in opened so that tests can pause and resume this screen.
        opened = Robolectric.buildActivity(ViewProfileActivity.class,
                new Intent(app, ViewProfileActivity.class).putExtra("com.elletia.extra.profileId", profileId)).setup();
        ViewProfileActivity a = opened.get();
        // A visible content view alone is not enough, because the name field fills later. The wait
        // also needs a non-empty profile name.
        TestSupport.idleUntil(() -> a.findViewById(R.id.view_profile_view_content).getVisibility() == View.VISIBLE
                && text(a, R.id.view_profile_text_profile_name).length() > 0, WAIT);
        return a;
    }

    /**
     * A one-entry parameter map for ParseCloud calls.
     */
    private static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> m = new HashMap<>();
        m.put(key, value);
        return m;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String count(Activity a, int statId) {
        // Each stat view holds its number in a child with id count, which is read as text.
        return ((TextView) a.findViewById(statId).findViewById(R.id.count)).getText().toString();
    }

    private static int supporterCount(Person p) throws Exception {
        // Reads supporterCount from the server through masterRest, independent of what the screen
        // shows.
        return masterRest("GET", "classes/AppSetting/" + p.id, null).getInt("supporterCount");
    }

    private String letters(int n) {
        StringBuilder s = new StringBuilder();
        // Each character is 'a' plus a draw from 0 to 25. A draw of 2, for example, adds 'c'.
        for (int i = 0; i < n; i++) s.append((char) ('a' + random.nextInt(26)));
        return s.toString();
    }

    private static Fragment fragment(AppCompatActivity activity, Class<?> type) {
        // Returns the first attached fragment of the given type, or fails with an AssertionError
        // naming the type.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static String rowName(ListView list, int position) {
        // Builds a new row with no view to reuse, so the name comes from the adapter's data rather
        // than from a recycled view.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.profile_name)).getText().toString();
    }
}
