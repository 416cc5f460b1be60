/*
 * Exercises HomeActivity's election tab, opened with the switch-tab extra 3, and the screens it
 * starts, under Robolectric against the Parse server reached through TestSupport and cloud
 * functions. Each test sets up a profile, places the device with TestSupport.placeDevice or leaves
 * its place unknown, opens Home, and waits through rows() for the tab's
 * ElectoralCandidateListAdapter before finding candidates by workerProfileId. Config values and
 * passive-candidate supports are changed on the server for a test and put back in finally blocks,
 * so later tests see the usual values. Waiting for Utils.pdia, the shared progress dialog, to
 * close marks when a support request has been answered.
 */
package com.elletia.fragment.election;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.TestSupport;
import com.elletia.activity.buzz.NewBuzzPostActivity;
import com.elletia.activity.home.HomeActivity;
import com.elletia.activity.issue.NewIssueActivity;
import com.elletia.activity.profile.FindMyHomeWardActivity;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.activity.util.TipUserToContributeActivity;
import com.elletia.util.Utils;
import com.elletia.util.adapter.ElectoralCandidateListAdapter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.HashMap;

/**
 * The election tab (Home's fourth tab) against the stand-in backend: finding one's home ward, the
 * candidates of a ward, supporting them, and the "increase voters" tip.
 */
@RunWith(RobolectricTestRunner.class)
public class ElectionJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);

    @Test
    public void findsTheHomeWardFromTheTabThenShowsItsCandidates() throws Exception {
        // A citizen with no ward: the tab shows the card that asks for a home ward.
        setUp("COM", null);
        HomeActivity home = home(null);
        ViewElectionInfoFragment tab = tab(home);
        View root = tab.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.electoral_info_kyc_card).getVisibility());
        root.findViewById(R.id.electoral_info_kyc_btn_set_home).performClick();
        // The finder is started for a result, so its answer can be handed back to Home below.
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(FindMyHomeWardActivity.class.getName(), started.intent.getComponent().getClassName());
        final FindMyHomeWardActivity finder = Robolectric.buildActivity(FindMyHomeWardActivity.class, started.intent)
                .setup().get();
        GoogleMap map = map(finder);

        // Play services connect without the location permission: it is asked for, and the grant
        // turns the my-location layer on.
        finder.onConnected(null);
        // Without the location permission, the connection callback asks for it with request code
        // 1; the same code is used to answer that request.
        assertEquals(1, shadowOf(finder).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        finder.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());

        // A searched place in no ward: the message, and the screen stays.
        ((SupportPlaceAutocompleteFragment) finder.getSupportFragmentManager()
                .findFragmentById(R.id.autocomplete_fragment)).getPlaceSelectionListener().onPlaceSelected(place(10, 10));
        finder.findViewById(R.id.find_my_ward_btn_submit).performClick();
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 30000);
        assertEquals(app.getString(R.string.error_find_home_ward_no_ward_found), ShadowToast.getTextOfLatestToast());
        assertFalse(finder.isFinishing());

        // The map dragged to a point of Kasba Peth (ward 1 of PMC), then submit.
        map.getOnCameraMoveStartedListener().onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(18.518, 73.858)).zoom(18).build()));
        map.getOnCameraIdleListener().onCameraIdle();
        finder.findViewById(R.id.find_my_ward_btn_submit).performClick();
        TestSupport.idleUntil(finder::isFinishing, 30000);
        assertEquals(Activity.RESULT_OK, shadowOf(finder).getResultCode());
        Intent result = shadowOf(finder).getResultIntent();
        assertEquals("wardPMC01", result.getStringExtra("wardId"));
        assertEquals("wardPMC01", prefs.getString("backup_home_ward_id", null));
        assertEquals("Kasba Peth", prefs.getString("backup_home_ward_name", null));
        assertEquals("cityPune", prefs.getString("backup_home_ward_city_id", null));
        // The latitude is stored as the raw long bits of the double, so it is decoded with
        // longBitsToDouble.
        assertEquals(18.518, Double.longBitsToDouble(prefs.getLong("backup_home_latitude", 0)), 1e-9);
        // The ward's boundary is stored as a string that holds its points' coordinates.
        assertTrue(prefs.getString("backup_home_ward_boundary_list", "").contains("18.51"));

        // Back on the tab: the ward's header and its candidates.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, result);
        ElectoralCandidateListAdapter rows = rows(tab);
        assertEquals("PMC election candidates", text(root, R.id.header_title));
        assertEquals("Ward 1 - Kasba Peth", text(root, R.id.electoral_info_subheader_ward_name));
        assertEquals(View.GONE, root.findViewById(R.id.electoral_info_kyc_card).getVisibility());
        // The candidate ids confirm the list is ward 1's.
        assertTrue(index(rows, "pcPMC01A1") >= 0 && index(rows, "pcPMC01B2") >= 0);

        // Home opened again, the device in no ward: the saved home ward comes first.
        tab = tab(home(new LatLng(19.0, 73.0)));
        assertEquals("Ward 1 - Kasba Peth", text(tab.getView(), R.id.electoral_info_subheader_ward_name));
        assertTrue(index(rows(tab), "pcPMC01A1") >= 0);
    }

    @Test
    public void theHomeWardFinderOutlivesRecreationAndDropsALookupWhenDestroyed() throws Exception {
        setUp("COM", null);
        ActivityController<FindMyHomeWardActivity> finder = Robolectric.buildActivity(FindMyHomeWardActivity.class,
                new Intent(app, FindMyHomeWardActivity.class)).setup();
        // Recreated (a rotation): a result before the map is ready is no crash, and the search
        // fragment found again still places its pick.
        Bundle state = new Bundle();
        // Pause, save state, stop and destroy, then create from the saved bundle, is the order a
        // recreation such as a rotation follows.
        finder.pause().saveInstanceState(state).stop().destroy();
        finder = Robolectric.buildActivity(FindMyHomeWardActivity.class, finder.getIntent()).create(state).start()
                .restoreInstanceState(state).postCreate(state);
        // onActivityResult is not public, so reflection calls it with request code 1 and
        // RESULT_CANCELED before resume, while the map is not yet ready.
        ReflectionHelpers.callInstanceMethod(finder.get(), "onActivityResult", ClassParameter.from(int.class, 1),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
        finder.resume().visible();
        GoogleMap map = map(finder.get());
        ((SupportPlaceAutocompleteFragment) finder.get().getSupportFragmentManager()
                .findFragmentById(R.id.autocomplete_fragment)).getPlaceSelectionListener().onPlaceSelected(place(18.518, 73.858));
        // The place picked through the fragment that came back after recreation still puts one
        // marker on the map.
        assertEquals(1, map.getMarkers().size());

        // Closed while the ward is looked up: its dialog goes with it.
        finder.get().findViewById(R.id.find_my_ward_btn_submit).performClick();
        // Submitting starts the ward lookup and shows the shared progress dialog.
        assertTrue(Utils.pdia.isShowing());
        finder.pause().stop().destroy();
        // Destroying the finder mid-lookup dismisses the dialog.
        assertFalse(Utils.pdia.isShowing());
    }

    @Test
    public void showsTheCandidatesOfTheWardWhereHomeLocatesTheDevice() throws Exception {
        setUp("COM", null);
        // This point lies in ward 2, as the candidate ids below show.
        HomeActivity home = home(new LatLng(18.536, 73.847));
        ViewElectionInfoFragment tab = tab(home);
        View root = tab.getView();
        ElectoralCandidateListAdapter rows = rows(tab);
        assertTrue(index(rows, "pcPMC02A1") >= 0 && index(rows, "pcPMC02B1") >= 0);
        assertEquals(app.getString(R.string.view_election_info_header_title), text(root, R.id.header_title));
        // By panel, each under its header, then most supported first.
        String panel = "";
        int count = 0;
        for (int i = 0; i < rows.getCount(); i++) {
            HashMap<String, Object> worker = rows.getItem(i);
            View row = rows.getView(i, null, tab.getListView());
            boolean first = !worker.get("wardPanel").equals(panel);
            // When a row opens a new panel, its name must sort after the previous panel's. Within
            // a panel, supporterCount must not rise from one row to the next.
            assertTrue(first ? panel.compareTo((String) worker.get("wardPanel")) < 0
                    : count >= (Integer) worker.get("supporterCount"));
            panel = (String) worker.get("wardPanel");
            count = (Integer) worker.get("supporterCount");
            // Only the first row of each panel shows the section header, with the title "Panel "
            // plus the panel name.
            assertEquals(first ? View.VISIBLE : View.GONE, row.findViewById(R.id.sectionLayout).getVisibility());
            if (first) assertEquals("Panel " + panel, text(row, R.id.sectionTitle));
            assertEquals(worker.get("workerProfileName"), text(row, R.id.profile_name));
            assertEquals(String.valueOf(count), text(row, R.id.support_count));
        }
        // Citizens get no "increase voters".
        assertEquals(View.GONE, root.findViewById(R.id.electoral_info_layout_increase_voters).getVisibility());

        // The voter-info links.
        root.findViewById(R.id.electoral_info_btn_voter_info).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.electoral_info_layout_voter_info).getVisibility());
        // The search link's address comes from ParseConfig, which setUp fetched.
        String search = ParseConfig.getCurrentConfig().getString("searchElectoralVoterInfoUrl");
        assertEquals("https://electoralsearch.eci.gov.in/", search);
        int[] links = {R.id.electoral_info_search_user, R.id.electoral_info_polling_booth,
                R.id.electoral_info_new_registration, R.id.electoral_info_overseas_new_registration,
                R.id.electoral_info_correction};
        // The first two links open the same search address; the other three are fixed addresses.
        String[] urls = {search, search, "http://www.nvsp.in/forms/form6.html",
                "http://www.nvsp.in/forms/form6a.html", "http://www.nvsp.in/forms/"};
        // Each link starts an ACTION_VIEW intent with its address as the data, and the two arrays
        // are paired by index.
        for (int i = 0; i < links.length; i++) {
            root.findViewById(links[i]).performClick();
            Intent open = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(urls[i], open.getDataString());
        }
    }

    @Test
    public void declaredResultsShowVotesByPanelAndAPlaceInNoWardShowsNoList() throws Exception {
        setUp("COM", null);
        // The server lists Meena Jadhav (3302 votes) first by support; the tab puts the votes first.
        ParseCloud.callFunction("supportPassiveWorker", profile("pcPMC01B2"));
        // The JSON value true is sent unquoted, so the server stores a boolean.
        config("isPuneEY17ResultDeclared", "true");
        try {
            ViewElectionInfoFragment tab = tab(home(new LatLng(18.518, 73.858)));
            ElectoralCandidateListAdapter rows = rows(tab);
            int winner = index(rows, "pcPMC01B1");
            assertTrue(winner >= 0 && winner < index(rows, "pcPMC01B2"));
            for (int i = 1; i < rows.getCount(); i++) {
                HashMap<String, Object> before = rows.getItem(i - 1), worker = rows.getItem(i);
                int byPanel = ((String) before.get("wardPanel")).compareTo((String) worker.get("wardPanel"));
                // Across rows, panels must ascend; within a panel, voteGain must not rise.
                assertTrue(byPanel < 0 || byPanel == 0 && (Integer) before.get("voteGain") >= (Integer) worker.get("voteGain"));
            }
            View row = rows.getView(winner, null, tab.getListView());
            // With results declared, the row hides the support button and shows the vote count;
            // the winner's vote button is selected.
            assertEquals(View.GONE, row.findViewById(R.id.supportBtnL).getVisibility());
            assertEquals(View.VISIBLE, row.findViewById(R.id.voteBtnL).getVisibility());
            assertEquals("7010", text(row, R.id.vote_count));
            assertTrue(row.findViewById(R.id.vote_btn).isSelected());
            assertFalse(rows.getView(index(rows, "pcPMC01B2"), null, tab.getListView())
                    .findViewById(R.id.vote_btn).isSelected());
        } finally {
            // The flag and the support are undone even when a check fails, so later tests see the
            // usual server state.
            config("isPuneEY17ResultDeclared", "false");
            ParseCloud.callFunction("unSupportPassiveWorker", profile("pcPMC01B2"));
        }

        // A place in no ward: the empty page, and no list.
        final ViewElectionInfoFragment nowhere = tab(home(new LatLng(19.0, 73.0)));
        // An unplaced ward loads nothing, so the wait is for the status layout instead of through
        // rows(), which would wait for an adapter that is never set.
        TestSupport.idleUntil(() -> nowhere.getView().findViewById(R.id.list_status_layout).getVisibility()
                == View.VISIBLE, 30000);
        assertEquals(app.getString(R.string.err_msg_page_empty), text(nowhere.getView(), R.id.list_status));
        assertNull(nowhere.getListAdapter());
    }

    @Test
    public void supportsActiveAndPassiveCandidatesFromTheirRows() throws Exception {
        HashMap<String, Object> candidate = setUp("POL", "wardPMC02");
        final String workerId = (String) candidate.get("profileId");
        String workerName = (String) candidate.get("profileName");
        // A one-byte file is uploaded as the worker's profile picture, so that this worker's row
        // starts an image load.
        ParseFile picture = new ParseFile("picture.png", new byte[]{1});
        picture.save();
        HashMap<String, Object> withPicture = new HashMap<>();
        withPicture.put("profilePic", picture);
        ParseCloud.callFunction("updateWorkerProfile", withPicture);
        setUp("COM", null);
        // Another device already supports Prakash Joshi.
        ParseCloud.callFunction("supportPassiveWorker", profile("pcPMC02A1"));
        HomeActivity home = home(new LatLng(18.536, 73.847));
        ViewElectionInfoFragment tab = tab(home);
        ElectoralCandidateListAdapter rows = rows(tab);
        // The rows are built once, and the clicks below update these same views, so they are read
        // without fetching again.
        View worker = rows.getView(index(rows, workerId), null, tab.getListView());
        View passive = rows.getView(index(rows, "pcPMC02A2"), null, tab.getListView());
        View supported = rows.getView(index(rows, "pcPMC02A1"), null, tab.getListView());
        assertEquals(workerName, text(worker, R.id.profile_name));
        // A row recycled from the candidate with a picture to one without drops that picture's load.
        View recycled = rows.getView(index(rows, workerId), null, tab.getListView());
        // The worker's row view is reused for the passive candidate, who has no picture. A null
        // loading URI shows that the worker's pending picture load was dropped.
        rows.getView(index(rows, "pcPMC02A2"), recycled, tab.getListView());
        assertNull(ImageLoader.getInstance().getLoadingUriForView((ImageView) recycled.findViewById(R.id.profile_thumb)));

        // The active candidate: support, then withdraw, as the server counts.
        tap(worker.findViewById(R.id.support_btn));
        assertTrue(worker.findViewById(R.id.support_btn).isSelected());
        assertEquals("1", text(worker, R.id.support_count));
        // The toast names the supported worker.
        assertEquals(app.getString(R.string.toast_user_support_worker, workerName), ShadowToast.getTextOfLatestToast());
        assertEquals(true, ParseCloud.<HashMap<String, Object>>callFunction("fetchMySupportForWorker",
                profile(workerId)).get("isSupporting"));
        // The worker's id is also added to the stored list of profiles this user supports.
        assertTrue(Utils.getStringArrayListPref("backup_worker_profile_id_list_supported_by_me", prefs).contains(workerId));
        tap(worker.findViewById(R.id.support_btn));
        assertFalse(worker.findViewById(R.id.support_btn).isSelected());
        assertEquals("0", text(worker, R.id.support_count));
        assertEquals(false, ParseCloud.<HashMap<String, Object>>callFunction("fetchMySupportForWorker",
                profile(workerId)).get("isSupporting"));

        // The passive candidate: support and withdraw through its own functions.
        int count = Integer.parseInt(text(passive, R.id.support_count));
        tap(passive.findViewById(R.id.support_btn));
        assertTrue(passive.findViewById(R.id.support_btn).isSelected());
        assertEquals(String.valueOf(count + 1), text(passive, R.id.support_count));
        // The server's supporterCount for the passive candidate rises by one, matching the row.
        assertEquals(count + 1, ward02("pcPMC02A2").get("supporterCount"));
        // Its share offer, to WhatsApp: the gallery here takes no picture, so the text goes alone.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // The messaging package is installed on the shadow package manager so that the share
        // dialog offers it as item 0.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        Intent share = shadowOf(home).getNextStartedActivity();
        // The share intent targets that package as plain text.
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("text/plain", share.getType());
        tap(passive.findViewById(R.id.support_btn));
        assertEquals(String.valueOf(count), text(passive, R.id.support_count));
        assertEquals(false, ward02("pcPMC02A2").get("isSupportedByMe"));

        // Supporting again (924) shows the common error and leaves the row as it was.
        String before = text(supported, R.id.support_count);
        try {
            // The server refuses the second support. The app shows the common error message, and
            // the row stays unselected with its count unchanged.
            tap(supported.findViewById(R.id.support_btn));
            assertEquals(app.getString(R.string.utils_common_error_message), text(ShadowDialog.getLatestDialog()
                    .findViewById(android.R.id.message)));
            assertFalse(supported.findViewById(R.id.support_btn).isSelected());
            assertEquals(before, text(supported, R.id.support_count));
        } finally {
            // The support made at the start of this test is withdrawn even when a check fails.
            ParseCloud.callFunction("unSupportPassiveWorker", profile("pcPMC02A1"));
        }

        // A tap on the active one opens its profile; on a passive one, its dialog, whose View opens
        // the Facebook page.
        worker.findViewById(R.id.profileLayout).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(workerId, profile.getStringExtra("com.elletia.extra.profileId"));
        passive.findViewById(R.id.profileLayout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The passive candidate's dialog uses its negative button to view the page; the idle
        // delivers the resulting start.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.facebook.com/kavita.shinde.example", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void increaseVotersOpensTheTipWithItsThreeWaysAndTheConfigsThreshold() throws Exception {
        String me = (String) setUp("POL", "wardPMC03").get("profileId");
        // 25 supporters are stored locally, and the tip reads its progress from this value.
        prefs.edit().putLong("backup_worker_supporter_count", 25).commit();
        // The threshold is set to 150 for this test and put back to 200 in the finally block. The
        // tip activity is built inside the try, so it has already read 150 by then.
        config("supporterCountPowerMapThreshold", "150");
        TipUserToContributeActivity tip;
        Intent tipIntent;
        try {
            HomeActivity home = home(null);
            View root = tab(home).getView();
            assertEquals(View.VISIBLE, root.findViewById(R.id.electoral_info_layout_increase_voters).getVisibility());
            root.findViewById(R.id.electoral_info_btn_increase_voters).performClick();
            tipIntent = shadowOf(home).getNextStartedActivity();
            assertEquals(TipUserToContributeActivity.class.getName(), tipIntent.getComponent().getClassName());
            tip = Robolectric.buildActivity(TipUserToContributeActivity.class, tipIntent).setup().get();
        } finally {
            config("supporterCountPowerMapThreshold", "200");
        }
        ProgressBar bar = (ProgressBar) tip.findViewById(R.id.tip_user_contribution_progressbar_support);
        assertEquals(View.VISIBLE, tip.findViewById(R.id.tip_user_contribution_layout_support_progressbar).getVisibility());
        assertEquals(150, bar.getMax());
        assertEquals(25, bar.getProgress());
        // The required count is the threshold minus the stored count: 150 − 25 = 125.
        assertEquals("125 more needed", text(tip.findViewById(R.id.tip_user_contribution_text_support_count_required)));

        tip.findViewById(R.id.tip_user_contribution_btn_share_profile).performClick();
        // Share-profile finishes the tip and opens the user's own profile with the share flag set.
        assertTrue(tip.isFinishing());
        Intent share = shadowOf(tip).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(me, share.getStringExtra("com.elletia.extra.profileId"));
        assertTrue(share.getBooleanExtra("com.elletia.intent.extra.share.profile", false));
        tip.findViewById(R.id.tip_user_contribution_btn_new_buzz).performClick();
        Intent buzz = shadowOf(tip).getNextStartedActivity();
        assertEquals(NewBuzzPostActivity.class.getName(), buzz.getComponent().getClassName());
        assertEquals("com.elletia.pagemode.create", buzz.getStringExtra("com.elletia.pagemode"));
        tip.findViewById(R.id.tip_user_contribution_btn_new_issue).performClick();
        Intent issue = shadowOf(tip).getNextStartedActivity();
        assertEquals(NewIssueActivity.class.getName(), issue.getComponent().getClassName());
        assertEquals("com.elletia.pagemode.create", issue.getStringExtra("com.elletia.pagemode"));

        // Below ten supporters there is no progress to show.
        prefs.edit().putLong("backup_worker_supporter_count", 9).commit();
        // The same intent is built again with 9 stored supporters, and the progress layout is
        // hidden.
        tip = Robolectric.buildActivity(TipUserToContributeActivity.class, tipIntent).setup().get();
        assertEquals(View.GONE, tip.findViewById(R.id.tip_user_contribution_layout_support_progressbar).getVisibility());
    }

    /**
     * A fresh user whose profile is set up as SetupProfileActivity does it: a citizen, or a
     * politician of BJP working in the ward. Returns setupProfile's result (profileId, profileName).
     */
    private static HashMap<String, Object> setUp(String workerType, String wardId) throws ParseException {
        HashMap<String, Object> result = TestSupport.setUpProfile(workerType, "Candidate Rao", "IND", "partyBJP", wardId, null);
        // The config is fetched after the profile is created, so the tab reads the current server
        // values.
        ParseConfig.get();
        return result;
    }

    /** Home opened on the election tab; the device is at the given place, or its place is unknown. */
    private HomeActivity home(LatLng at) {
        // With null, no place is set here, so the device keeps any place given to it earlier in
        // the same test.
        if (at != null) TestSupport.placeDevice(at.latitude, at.longitude);
        return Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra("com.elletia.push.intent.extra.switchtab", 3)).setup().get();
    }

    private static ViewElectionInfoFragment tab(HomeActivity home) {
        // Returns the first election tab fragment; get() throws if Home has none.
        return (ViewElectionInfoFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ViewElectionInfoFragment).findFirst().get();
    }

    /** The tab's candidates, once loaded. */
    private static ElectoralCandidateListAdapter rows(final ViewElectionInfoFragment tab) throws InterruptedException {
        // Polls for up to 30 seconds until the tab has set its adapter.
        TestSupport.idleUntil(() -> tab.getListAdapter() != null, 30000);
        return (ElectoralCandidateListAdapter) tab.getListAdapter();
    }

    private static int index(ElectoralCandidateListAdapter rows, String profileId) {
        // Returns the first row whose workerProfileId matches, or -1; the tests check for a
        // non-negative index.
        for (int i = 0; i < rows.getCount(); i++) if (profileId.equals(rows.getItem(i).get("workerProfileId"))) return i;
        return -1;
    }

    /** Clicks a support button and waits until its request is answered. */
    private static void tap(View button) throws InterruptedException {
        button.performClick();
        // Relies on the click showing the shared progress dialog; if none shows, the wait ends at
        // once.
        TestSupport.idleUntil(() -> !Utils.pdia.isShowing(), 30000);
    }

    /** The server's row of that candidate of Shivajinagar (ward 2), for the caller. */
    private static HashMap<String, Object> ward02(String profileId) throws ParseException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("wardId", "wardPMC02");
        // The server's full list for ward 2, including passive candidates, is searched, and a
        // missing id fails with that id.
        for (HashMap<String, Object> row : ParseCloud.<java.util.List<HashMap<String, Object>>>callFunction(
                "fetchWorkerListByWardWithPassive", params)) {
            if (profileId.equals(row.get("workerProfileId"))) return row;
        }
        throw new AssertionError(profileId);
    }

    private static HashMap<String, Object> profile(String profileId) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("profileId", profileId);
        return params;
    }

    private static GoogleMap map(FindMyHomeWardActivity finder) throws InterruptedException {
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) finder.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Waits for up to 5 seconds for the map callback to fill the one-slot holder.
        TestSupport.idleUntil(() -> map[0] != null, 5000);
        return map[0];
    }

    private static Place place(final double lat, final double lng) {
        // A place that has only the two members read here, a fixed name and the given point.
        return new Place() {
            public LatLng getLatLng() {
                return new LatLng(lat, lng);
            }

            public CharSequence getName() {
                return "Somewhere";
            }
        };
    }

    private static String text(View root, int id) {
        return text(root.findViewById(id));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Sets a ParseConfig param on the server with the master key, then fetches the config. */
    private static void config(String key, String jsonValue) throws Exception {
        // jsonValue is inserted unquoted, so "true" and "150" arrive as a boolean and a number.
        // Fetching the config afterwards makes ParseConfig.getCurrentConfig return the new value.
        TestSupport.masterRest("PUT", "config", "{\"params\":{\"" + key + "\":" + jsonValue + "}}");
        ParseConfig.get();
    }
}
