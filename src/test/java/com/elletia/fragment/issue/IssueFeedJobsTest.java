/*
 * Drives the issue list fragment inside HomeActivity and ViewProfileActivity under Robolectric,
 * with issues first created on the backend through the submitIssue cloud function. Each test
 * builds a screen, waits for the list to start its sync service, checks that intent's extras, runs
 * the service in-process, and then waits for the rows the list's adapter shows. awaitSync drains
 * every started service intent and keeps the last one that matches a task and direction, so its
 * calls must follow the order in which the list starts syncs. The random place held in lat and lon
 * is shared by the submissions and the installation location.
 */
package com.elletia.fragment.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.TestSupport;
import com.elletia.activity.home.HomeActivity;
import com.elletia.activity.issue.ViewIssueDetailActivity;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.util.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The issue lists of ViewIssueListFragment against the stand-in backend: the nearby feed with its
 * first sync, refresh and load-more, search by serial and the deep link, and a worker's profile
 * feed grouped by work status.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueFeedJobsTest {

    /**
     * The application whose strings are read and whose shadow records started services and granted
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** A place of this test's own, so that issues of other tests are not near it (nor -lat). */
    private final double lat = (new Random().nextDouble() * 50 + 10) * (new Random().nextBoolean() ? 1 : -1);
    /**
     * Any longitude from -180 up to 180. Because the absolute value of lat lies between 10 and 60,
     * a point at -lat is at least 20 degrees of latitude away from lat.
     */
    private final double lon = new Random().nextDouble() * 360 - 180;

    @Test
    public void nearbyFeedPagesNewestFirstAndOpensTheDetail() throws Exception {
        // Signs up a new user, so the first home screen opens before any issue has been reported
        // at this place.
        TestSupport.signUpFreshUser();
        // No issue near the user yet: the first sync's empty answer shows the empty text.
        ActivityController<HomeActivity> empty = home(null);
        // Runs the first sync (task 3, fetchNew true) so the list gets its empty answer.
        TestSupport.runIntentService(awaitSync(3, true));
        TextView emptyText = status(empty.get());
        // The loader delivers asynchronously, so the test idles until the empty text appears,
        // bounded by 20000.
        TestSupport.idleUntil(() -> emptyText.getVisibility() == View.VISIBLE, 20000);
        assertEquals(app.getString(R.string.issue_list_empty), emptyText.getText().toString());
        // Ends the first screen before the next one is built.
        empty.pause().stop().destroy();

        List<HashMap<String, Object>> issues = new ArrayList<>();
        // Issues are reported in order, so heap 6 is the newest, and index i of issues holds heap
        // i+1. Each heap sits 0.001 degree further along in longitude.
        for (int i = 1; i <= 6; i++) issues.add(submit("Garbage heap " + i, lat, lon + 0.001 * i));
        // Lies at (-lat, -lon), outside the nearby answer, so no assertion below lists it.
        submit("Far away heap", -lat, -lon);
        TestSupport.signUpFreshUser();
        HomeActivity home = home(null).get();

        // The first sync: the 5 newest near the installation's place.
        Intent sync = awaitSync(3, true);
        // The nearby feed's sync carries fetchType 2. The server search below carries 3, and the
        // profile feed carries 1.
        assertEquals(2, sync.getIntExtra("fetchType", 0));
        assertEquals(5, sync.getIntExtra("fetchLimit", 0));
        // The reference point comes from the installation location that home() saved. The check
        // uses a tolerance of 1e-9.
        assertEquals(lat, ((LatLng) sync.getParcelableExtra("referenceGeoPoint")).latitude, 1e-9);
        TestSupport.runIntentService(sync);
        ListView list = list(home);
        shows(list, "Garbage heap 6", "Garbage heap 5", "Garbage heap 4", "Garbage heap 3", "Garbage heap 2");
        View row = row(list, 0);
        // Row 0 is heap 6, so its serial comes from issues.get(5).
        assertEquals("#" + issues.get(5).get("serialNumber"), text(row, R.id.issue_serial_number));
        assertEquals(app.getString(R.string.issue_status_open_unseen), text(row, R.id.issue_status));
        // Each issue was created during this run, so the row's short date matches today's date.
        assertEquals(Utils.formatDateToString(new Date(), "d MMM"), text(row, R.id.created_date));

        // At the list's end it asks for older issues than the oldest shown.
        sync = awaitSync(3, false);
        // Load-more asks for 10 rows older than the checkpoint. That checkpoint is the createdAt
        // of heap 2 (issues.get(1)), the oldest of the five rows shown.
        assertEquals(10, sync.getIntExtra("fetchLimit", 0));
        assertEquals(issues.get(1).get("createdAt"), sync.getSerializableExtra("checkPoint"));
        TestSupport.runIntentService(sync);
        shows(list, "Garbage heap 6", "Garbage heap 5", "Garbage heap 4", "Garbage heap 3", "Garbage heap 2",
                "Garbage heap 1");

        // Pull-to-refresh asks for newer issues than the newest shown.
        HashMap<String, Object> newest = submit("Broken bench", lat, lon);
        // Calls onRefresh directly, as the pull gesture would.
        feed(home).onRefresh();
        sync = awaitSync(3, true);
        assertEquals(10, sync.getIntExtra("fetchLimit", 0));
        // The checkpoint is heap 6's createdAt, the newest row shown before the bench was
        // reported.
        assertEquals(issues.get(5).get("createdAt"), sync.getSerializableExtra("checkPoint"));
        TestSupport.runIntentService(sync);
        shows(list, "Broken bench", "Garbage heap 6", "Garbage heap 5", "Garbage heap 4", "Garbage heap 3",
                "Garbage heap 2", "Garbage heap 1");

        // A tap opens the detail screen.
        row(list, 0).findViewById(R.id.issueLayout).performClick();
        // The row's click starts the detail screen. Its intent carries the id, serial, local id
        // and long-form date.
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewIssueDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(newest.get("objectId"), detail.getStringExtra("com.elletia.id"));
        assertEquals(serial(newest), detail.getLongExtra("com.elletia.extra.issue.serialno", 0));
        // Only the local id's sign is checked, because its value is assigned on the device.
        assertTrue(detail.getIntExtra("com.elletia.extra.localId", 0) > 0);
        assertEquals(Utils.formatDateToString((Date) newest.get("createdAt"), "d MMM yyyy ~ h:mm a"),
                detail.getStringExtra("com.elletia.date"));

        // With no place known, a pull asks for nothing and its spinner stops.
        ParseInstallation.getCurrentInstallation().remove("installation_location");
        // This screen is built without home(), so the removed location is not saved again.
        HomeActivity lost = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed(lost).getView().findViewById(R.id.swipeLayout);
        // Setting the spinner on first lets the assertion below show that onRefresh turned it off.
        swipe.setRefreshing(true);
        feed(lost).onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void searchesBySerialLocallyThenOnTheServerAndFollowsADeepLink() throws Exception {
        TestSupport.signUpFreshUser();
        // Three places: this one, the opposite point, and the same longitude in the other
        // hemisphere. Only the first is near the installation.
        int near = serial(submit("Leaking pipe near", lat, lon));
        int far = serial(submit("Leaking pipe far", -lat, -lon));
        int linked = serial(submit("Leaking pipe linked", -lat, lon));
        HomeActivity home = home(null).get();
        TestSupport.runIntentService(awaitSync(3, true));
        ListView list = list(home);
        shows(list, "Leaking pipe near");

        // A stored serial shows its row without asking the server.
        search(home, near);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) assertNotEquals(1, started.getIntExtra("task", 0));
        shows(list, "Leaking pipe near");
        // Another is fetched (fetchType 3) and shown alone.
        search(home, far);
        // A serial that is not stored starts task 1 with fetchNew true.
        Intent sync = awaitSync(1, true);
        assertEquals(3, sync.getIntExtra("fetchType", 0));
        assertEquals(far, sync.getIntExtra("searchText", 0));
        TestSupport.runIntentService(sync);
        shows(list, "Leaking pipe far");
        // A serial that no issue has, typed with more digits than a serial has, which the field
        // cuts at nine: the search's empty text. Closing the search shows the feed.
        search(home, 98765432109L);
        sync = awaitSync(1, true);
        assertEquals(987654321, sync.getIntExtra("searchText", 0));
        TestSupport.runIntentService(sync);
        // No rows match, so the list is empty.
        shows(list);
        TextView emptyText = status(home);
        TestSupport.idleUntil(() -> emptyText.getVisibility() == View.VISIBLE, 20000);
        assertEquals(app.getString(R.string.search_issue_list_empty), emptyText.getText().toString());
        // Closing the search brings back the feed's rows and hides the empty text again.
        home.findViewById(R.id.hide_search_btn).performClick();
        shows(list, "Leaking pipe near");
        assertEquals(View.INVISIBLE, emptyText.getVisibility());

        // A link to an issue not stored opens its detail once it is fetched.
        home = home(Uri.parse("http://www.elletia.com/issue/" + linked)).get();
        sync = awaitSync(1, true);
        assertEquals(linked, sync.getIntExtra("searchText", 0));
        TestSupport.runIntentService(sync);
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewIssueDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(linked, detail.getLongExtra("com.elletia.extra.issue.serialno", 0));
        // The link's data is cleared from the intent once it has been handled.
        assertNull(home.getIntent().getData());
    }

    @Test
    public void profileFeedGroupsTheWorkersIssuesByStatusWithCounts() throws Exception {
        TestSupport.signUpFreshUser();
        List<String> ids = new ArrayList<>();
        for (String title : new String[]{"Open drain", "Fallen tree", "Dark street", "Stray dogs"}) {
            ids.add((String) submit(title, lat, lon).get("objectId"));
        }
        // A worker notified of the first, working on the next two, and done with the last.
        ParseUser worker = TestSupport.signUpFreshUser();
        // Creates a worker setting row through the REST API with the master key. It points at the
        // worker's user, and its objectId is used as the profileId.
        String profileId = TestSupport.masterRest("POST", "classes/AppSetting", "{\"user\": {\"__type\": \"Pointer\", "
                + "\"className\": \"_User\", \"objectId\": \"" + worker.getObjectId() + "\"}, \"isWorker\": true, "
                + "\"workerType\": \"POL\", \"profileName\": \"Asha Patil\", \"setupDone\": true}").getString("objectId");
        // One notified, two working and one resolved, matched by index to ids.
        String[] marks = {"markNotifiedIssueStatus", "markWorkingIssueStatus", "markWorkingIssueStatus",
                "markResolvedIssueStatus"};
        // Each cloud call carries the issue's id and the same workerType.
        for (int i = 0; i < 4; i++) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("issueId", ids.get(i));
            params.put("workerType", "POL");
            ParseCloud.callFunction(marks[i], params);
        }

        // The switchtab extra opens the profile on its issue activities tab.
        ViewProfileActivity profile = Robolectric.buildActivity(ViewProfileActivity.class,
                new Intent(app, ViewProfileActivity.class).putExtra("com.elletia.extra.profileId", profileId)
                        .putExtra("com.elletia.push.intent.extra.switchtab", ViewProfileActivity.ACTIVITIES_ISSUE))
                .setup().get();
        Intent sync = awaitSync(3, true);
        // The profile feed's sync carries fetchType 1 and the profile's id.
        assertEquals(1, sync.getIntExtra("fetchType", 0));
        assertEquals(profileId, sync.getStringExtra("profileId"));
        TestSupport.runIntentService(sync);
        ListView list = issueList(profile.getSupportFragmentManager()).getListView();
        // Resolved comes first, then working (newest first), then notified. Stray dogs is
        // resolved, Dark street and Fallen tree are working, and Open drain is notified.
        shows(list, "Stray dogs", "Dark street", "Fallen tree", "Open drain");
        // Each entry is the header title and count joined by a space. Null marks row 2, Fallen
        // tree, which continues the Working group and shows no header.
        String[] sections = {"Marked resolved 1", "Working 2", null, "Notified 1"};
        for (int i = 0; i < 4; i++) {
            View row = row(list, i);
            boolean header = row.findViewById(R.id.sectionLayout).getVisibility() == View.VISIBLE;
            assertEquals(sections[i], header ? text(row, R.id.sectionTitle) + " " + text(row, R.id.sectionCount) : null);
        }
        // The list's load-more gets the whole list again, so the groups stay whole.
        TestSupport.runIntentService(awaitSync(3, false));
        shows(list, "Stray dogs", "Dark street", "Fallen tree", "Open drain");
        assertEquals("Notified", text(row(list, 3), R.id.sectionTitle));

        // The worker takes up the notified issue too: the new data's working group opens once.
        HashMap<String, Object> params = new HashMap<>();
        params.put("issueId", ids.get(0));
        params.put("workerType", "POL");
        ParseCloud.callFunction("markWorkingIssueStatus", params);
        // Calls the list's load-more directly, so the changed statuses are fetched.
        issueList(profile.getSupportFragmentManager()).onLoadMore(2);
        TestSupport.runIntentService(awaitSync(3, false));
        // Row 1's count reaches 3 once Dark street, Fallen tree and Open drain are all working.
        TestSupport.idleUntil(() -> "3".equals(text(row(list, 1), R.id.sectionCount)), 20000);
        for (int i = 0; i < 4; i++) {
            boolean header = row(list, i).findViewById(R.id.sectionLayout).getVisibility() == View.VISIBLE;
            // Only rows 0 and 1 show headers: Resolved and a single Working group holding the
            // other three rows.
            assertEquals("row " + i, i < 2, header);
        }
    }

    /** The issue list among the fragments (and their children) of a screen. */
    private static ViewIssueListFragment issueList(FragmentManager manager) {
        // Searches depth-first through child fragment managers, skips null entries, and returns
        // null when no list is found.
        for (Fragment f : manager.getFragments()) {
            if (f instanceof ViewIssueListFragment) return (ViewIssueListFragment) f;
            ViewIssueListFragment child = f == null ? null : issueList(f.getChildFragmentManager());
            if (child != null) return child;
        }
        return null;
    }

    /** Home at this test's place, started with the link (or none). */
    private ActivityController<HomeActivity> home(Uri link) throws ParseException {
        // The location is saved before the activity is built, so the first sync's reference point
        // is this place.
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put("installation_location", new ParseGeoPoint(lat, lon));
        installation.save();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION); // else Home asks for it
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(app, HomeActivity.class).setData(link)).setup();
        // Runs the work posted to the main looper during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Waits until the list starts the sync task with that fetchNew, and returns its intent. */
    private Intent awaitSync(int task, boolean fetchNew) throws InterruptedException {
        // A one-element array, so the lambda can store its result.
        Intent[] found = new Intent[1];
        TestSupport.idleUntil(() -> {
            // Each pass drains all started intents and discards those that do not match. If
            // several match, the last one is kept. The default for fetchNew is its negation, so an
            // intent without that extra never matches.
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (i.getIntExtra("task", 0) == task && i.getBooleanExtra("fetchNew", !fetchNew) == fetchNew) found[0] = i;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    private void search(HomeActivity home, long serial) {
        // Opens the search field, types the serial, starts the search, and then runs the posted
        // work.
        home.findViewById(R.id.show_search_btn).performClick();
        ((TextView) home.findViewById(R.id.search_text)).setText(String.valueOf(serial));
        home.findViewById(R.id.search_go_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ViewIssueListFragment feed(HomeActivity home) {
        return issueList(home.getSupportFragmentManager());
    }

    private static ListView list(HomeActivity home) {
        shadowOf(Looper.getMainLooper()).idle();
        return feed(home).getListView();
    }

    /** Waits until the list's loader has delivered rows with these titles, in this order. */
    private static void shows(ListView list, String... titles) throws InterruptedException {
        // On timeout, the lists are compared again with assertEquals, so a failure reports the
        // expected and actual titles.
        try {
            TestSupport.idleUntil(() -> titles(list).equals(Arrays.asList(titles)), 20000);
        } catch (AssertionError e) {
            assertEquals(Arrays.asList(titles), titles(list));
        }
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Reads each title from a freshly built row at that position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add(text(row(list, i), R.id.title));
        return titles;
    }

    private static View row(ListView list, int position) {
        // A null convertView makes the adapter build a new row, independent of what is on screen.
        return list.getAdapter().getView(position, null, list);
    }

    private static TextView status(HomeActivity home) {
        return (TextView) feed(home).getView().findViewById(R.id.list_status);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int serial(HashMap<String, Object> issue) {
        // The cloud result holds serialNumber as a Number. It is narrowed to int, as the intent
        // extras hold it.
        return ((Number) issue.get("serialNumber")).intValue();
    }

    /** Reports an issue as the current user, the way the sync's pushNew does. */
    static HashMap<String, Object> submit(String title, double lat, double lon) throws ParseException {
        HashMap<String, Object> params = new HashMap<>();
        params.put("title", title);
        params.put("description", "Seen today");
        params.put("geoPoint", new ParseGeoPoint(lat, lon));
        // createdAt is sent as the client's current time, formatted by Utils.formatDateTime.
        params.put("createdAt", Utils.formatDateTime(new Date()));
        return ParseCloud.callFunction("submitIssue", params);
    }
}
