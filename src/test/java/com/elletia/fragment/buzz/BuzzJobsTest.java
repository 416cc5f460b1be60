/*
 * Runs the buzz features end to end under Robolectric against the Parse server reached through
 * TestSupport and cloud functions. Users are created with setUpUser, and posts are made either
 * directly with submit or through NewBuzzPostActivity. HomeActivity is then opened on tab 2, and
 * drain() runs the sync requests it started (tasks 5, 6 and 7) on the test thread before
 * TestSupport.idleUntil polls the list. Local state is read through the BuzzFeed content provider
 * and server state through masterRest and masterQuery, so most checks compare the device copy with
 * the server copy. Alarm-driven tasks are found among the scheduled alarms and run through the
 * same reflective path.
 */
package com.elletia.fragment.buzz;

import static com.elletia.TestSupport.masterQuery;
import static com.elletia.TestSupport.masterRest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.TestSupport;
import com.elletia.activity.buzz.NewBuzzPostActivity;
import com.elletia.activity.home.HomeActivity;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.activity.util.TipUserToContributeActivity;
import com.elletia.fragment.profile.ViewWorkerActivitiesFragment;
import com.elletia.model.BuzzFeed;
import com.elletia.model.PartyFeed;
import com.elletia.util.Utils;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * The buzz jobs against the stand-in backend: posting and editing a post, the nearby and profile
 * feeds, the row actions and the background refresh. Each test works around its own random point,
 * so that the nearby feed holds only its own posts.
 */
@RunWith(RobolectricTestRunner.class)
public class BuzzJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so each test gets its own random point, with
     * latitude between 20 and 50 and longitude between 20 and 80.
     */
    private final LatLng here = new LatLng(20 + Math.random() * 30, 20 + Math.random() * 60);
    /**
     * One degree of latitude north is about 111 km away. The profile test shows that this distance
     * keeps a post out of the nearby feed.
     */
    private final LatLng farAway = new LatLng(here.latitude + 1, here.longitude);

    @Test
    public void workerPostsABuzzFromTheFeed() throws Exception {
        // A worker is created, because only a worker's feed shows the post button; the citizen
        // test checks that it is GONE.
        String profileId = setUpUser("POL");
        HomeActivity home = home();
        drain();
        home.findViewById(R.id.view_issue_list_btn_post_buzz).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call
        // returns the next start rather than this one.
        Intent newPost = shadowOf(home).getNextStartedActivity();
        assertEquals("com.elletia.pagemode.create", newPost.getStringExtra("com.elletia.pagemode"));
        NewBuzzPostActivity compose = Robolectric.buildActivity(NewBuzzPostActivity.class, newPost).setup().get();
        // The one-time offer to link Facebook: no.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Too short a message is refused.
        EditText desc = (EditText) compose.findViewById(R.id.buzz_post_edit_desc);
        // The compose screen refuses this message: it stays open and shows a dialog instead of
        // finishing.
        desc.setText("Hi   !");
        compose.findViewById(R.id.actionbar_btn_next).performClick();
        assertFalse(compose.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Two images from the gallery; the cross takes one off the slider again.
        pickImage(compose, 0xFF0000);
        pickImage(compose, 0x00FF00);
        ViewPager slider = (ViewPager) compose.findViewById(R.id.buzz_post_image_carousel);
        // Idling lets the pager build its pages before the count is read and before a child page
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, slider.getAdapter().getCount());
        // The cross on the first page removes that page's image, leaving one of the two.
        slider.getChildAt(0).findViewById(R.id.cross).performClick();
        assertEquals(1, slider.getAdapter().getCount());

        // The post's point, tapped on the map.
        compose.findViewById(R.id.buzz_post_btn_add_location).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GoogleMap map = map(compose);
        // 0.001 degrees of latitude is about 111 m north of the test's point, so the post stays
        // within the nearby range.
        LatLng spot = new LatLng(here.latitude + 0.001, here.longitude);
        // The listener is invoked directly with a chosen point; the marker check confirms that the
        // tap placed the post's location.
        map.getOnMapClickListener().onMapClick(spot);
        assertEquals(spot, map.getMarkers().get(0).getPosition());
        // Back leaves the map screen and returns to the form; the chosen point survives, as the
        // server's location check below confirms.
        compose.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // The runs of spaces are collapsed before upload: the server's message has single spaces.
        desc.setText("Ward   cleanup drive on Sunday");
        compose.findViewById(R.id.actionbar_btn_next).performClick();
        assertTrue(compose.isFinishing());
        // Straight after posting, the newest local row exists but has no objectId. The post is
        // saved on the device first, and the server copy comes from the sync that drain runs next.
        Cursor c = local(null);
        assertNull(c.getString(c.getColumnIndex("objectId")));
        c.close();

        // After the sync, the row carries the server's objectId, the image as an http URL, and a
        // dirtyFlag of 0.
        drain();
        c = local(null);
        String objectId = c.getString(c.getColumnIndex("objectId"));
        assertTrue(c.getString(c.getColumnIndex("mediaFiles")).startsWith("http"));
        assertEquals(0, c.getInt(c.getColumnIndex("dirtyFlag")));
        c.close();
        JSONObject post = masterRest("GET", "classes/BuzzPost/" + objectId, null);
        assertEquals("Ward cleanup drive on Sunday", post.getString("message"));
        assertEquals(profileId, post.getJSONObject("appSetting").getString("objectId"));
        // The party comes from the profile that setUpUser created, not from anything set on the
        // compose screen.
        assertEquals("partyBJP", post.getJSONObject("party").getString("objectId"));
        assertEquals(spot.latitude, post.getJSONObject("location").getDouble("latitude"), 1e-9);
        assertEquals(1, post.getJSONArray("mediaFiles").length());
        assertTrue(post.has("mediaCover"));
    }

    @Test
    public void citizenReadsTheNearbyFeedNewestFirst() throws Exception {
        setUpUser("POL");
        // The author's session token is kept so that ParseUser.become can switch back to this user
        // after the citizen has been created.
        String author = ParseUser.getCurrentUser().getSessionToken();
        String newest = null;
        // Six nearby posts are made and only the sixth has an image. newest ends up holding the
        // sixth objectId, whose createdAt later serves as the refresh checkpoint.
        for (int i = 1; i <= 6; i++) newest = submit("Nearby post " + i, here, i == 6);
        submit("Post far away", farAway, false);
        setUpUser("COM");
        String citizen = ParseUser.getCurrentUser().getSessionToken();
        HomeActivity home = home();
        assertEquals(View.GONE, home.findViewById(R.id.view_issue_list_btn_post_buzz).getVisibility());

        // The first sync brings the five newest nearby posts; the short list then loads more.
        ListView list = feedList(home);
        drain();
        // The first sync brings five rows. The list then asks for more because it is short, and
        // the next drain runs that request.
        TestSupport.idleUntil(() -> list.getCount() == 5, 20000);
        View row = row(list, 0);
        assertEquals("Nearby post 6", text(row, R.id.buzz_row_text_message));
        assertEquals("Asha Rao", text(row, R.id.buzz_row_text_profile_name));
        assertTrue(text(row, R.id.buzz_row_text_display_name).startsWith("@w"));
        assertEquals("Kasba Peth, Pune", text(row, R.id.buzz_row_text_locality));
        assertEquals(new SimpleDateFormat("d MMM").format(new Date()), text(row, R.id.buzz_row_text_date));
        // The count is compared as text because the row shows likesCount as a string.
        assertEquals("0", text(row, R.id.buzz_row_text_likes_count));
        LinearLayout images = (LinearLayout) row.findViewById(R.id.buzz_row_layout_images);
        assertEquals(View.VISIBLE, images.getChildAt(0).getVisibility());
        Cursor party = app.getContentResolver().query(PartyFeed.CONTENT_URI, new String[]{"symbolThumb"},
                "objectId = ?", new String[]{"partyBJP"}, null);
        // The sync also stored the party's symbol thumbnail URL in the local party table.
        assertTrue(party.moveToFirst() && party.getString(0).startsWith("http"));
        party.close();
        drain();
        TestSupport.idleUntil(() -> list.getCount() == 6, 20000);
        assertEquals("Nearby post 1", text(row(list, 5), R.id.buzz_row_text_message));

        // A newer post arrives by pull-to-refresh, asked for after the newest one held.
        ParseUser.become(author);
        submit("Nearby post 7", here, false);
        ParseUser.become(citizen);
        ((ViewBuzzListFragment) fragment(home.getSupportFragmentManager().getFragments(), ViewBuzzListFragment.class))
                .onRefresh();
        // This pattern parses Parse's createdAt string in UTC. It is compared with the checkPoint
        // extra on the pull's sync request, which means the pull asks only for posts newer than
        // the newest one held.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals(iso.parse(masterRest("GET", "classes/BuzzPost/" + newest, null).getString("createdAt")),
                shadowOf(app).peekNextStartedService().getSerializableExtra("checkPoint"));
        drain();
        TestSupport.idleUntil(() -> list.getCount() == 7, 20000);
        assertEquals("Nearby post 7", text(row(list, 0), R.id.buzz_row_text_message));

        // With no place known, a pull asks for nothing and its spinner stops.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ParseInstallation.getCurrentInstallation().remove("installation_location");
        HomeActivity lost = Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra("com.elletia.push.intent.extra.switchtab", 2)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewBuzzListFragment feed = (ViewBuzzListFragment) fragment(lost.getSupportFragmentManager().getFragments(),
                ViewBuzzListFragment.class);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) feed.getView().findViewById(R.id.swipeLayout);
        // The spinner is set by hand first, so the check below shows that onRefresh turns it off
        // even when it sends no request.
        swipe.setRefreshing(true);
        feed.onRefresh();
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void profileTabShowsTheWorkersPosts() throws Exception {
        String worker = setUpUser("POL");
        // Both posts belong to the worker; only the second one is near the citizen's point.
        submit("Post across town", farAway, false);
        submit("Post near here", here, false);
        setUpUser("COM");
        HomeActivity home = home();
        ListView list = feedList(home);
        drain();
        TestSupport.idleUntil(() -> list.getCount() == 1, 20000);
        // Tapping the author block opens the profile and passes the worker's profileId.
        row(list, 0).findViewById(R.id.buzz_row_layout_author).performClick();
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(worker, profile.getStringExtra("com.elletia.extra.profileId"));

        ViewProfileActivity viewProfile = Robolectric.buildActivity(ViewProfileActivity.class, profile).setup().get();
        Fragment activities = fragment(viewProfile.getSupportFragmentManager().getFragments(),
                ViewWorkerActivitiesFragment.class);
        // The profile's post list is a ViewBuzzListFragment nested in
        // ViewWorkerActivitiesFragment, so it is found through the child fragment manager.
        ListView profileList = ((ViewBuzzListFragment) fragment(activities.getChildFragmentManager().getFragments(),
                ViewBuzzListFragment.class)).getListView();
        drain();
        TestSupport.idleUntil(() -> profileList.getCount() == 2, 20000);
        // Newest first: the far post was made first, so it is row 1.
        assertEquals("Post across town", text(row(profileList, 1), R.id.buzz_row_text_message));
        // Rows in a profile's own list hide the author block.
        assertEquals(View.GONE, row(profileList, 0).findViewById(R.id.buzz_row_layout_author).getVisibility());
        // The nearby feed keeps to the posts near here.
        assertEquals(1, list.getCount());
    }

    @Test
    public void workerEditsOwnPost() throws Exception {
        setUpUser("POL");
        // The post is made with an image so that the edit below can swap it; oldImage holds the
        // server's file name for the later comparison.
        String objectId = submit("First words", here, true);
        String oldImage = masterRest("GET", "classes/BuzzPost/" + objectId, null).getJSONArray("mediaFiles")
                .getJSONObject(0).getString("name");
        HomeActivity home = home();
        ListView list = feedList(home);
        drain();
        TestSupport.idleUntil(() -> list.getCount() == 1, 20000);
        row(list, 0).findViewById(R.id.buzz_row_btn_edit).performClick();
        NewBuzzPostActivity compose = Robolectric.buildActivity(NewBuzzPostActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        EditText desc = (EditText) compose.findViewById(R.id.buzz_post_edit_desc);
        assertEquals("First words", desc.getText().toString());

        // A new image replaces the old one, and the location is hidden.
        ViewPager slider = (ViewPager) compose.findViewById(R.id.buzz_post_image_carousel);
        shadowOf(Looper.getMainLooper()).idle();
        // The cross removes the only image before the new one is picked, so the post keeps exactly
        // one image.
        slider.getChildAt(0).findViewById(R.id.cross).performClick();
        pickImage(compose, 0x0000FF);
        compose.findViewById(R.id.buzz_post_btn_hide_location).performClick();
        desc.setText("Second words");
        compose.findViewById(R.id.actionbar_btn_next).performClick();
        assertTrue(compose.isFinishing());

        drain();
        Cursor c = local(objectId);
        // Saving an edit raises the version from 0 to 1, both locally and on the server.
        assertEquals(1, c.getInt(c.getColumnIndex("version")));
        assertEquals(0, c.getInt(c.getColumnIndex("dirtyFlag")));
        assertTrue(c.getString(c.getColumnIndex("mediaFiles")).startsWith("http"));
        c.close();
        JSONObject post = masterRest("GET", "classes/BuzzPost/" + objectId, null);
        assertEquals("Second words", post.getString("message"));
        assertEquals(1, post.getInt("version"));
        assertTrue(post.getBoolean("locationHidden"));
        assertEquals(1, post.getJSONArray("mediaFiles").length());
        // A different file name shows that the new image was uploaded, not the old one kept.
        assertNotEquals(oldImage, post.getJSONArray("mediaFiles").getJSONObject(0).getString("name"));
    }

    @Test
    public void rowActionsLikeReportAndDelete() throws Exception {
        setUpUser("POL");
        String theirs = submit("Their post", here, false);
        // A second worker is created, so the first post belongs to someone else and the second one
        // is the current user's own.
        setUpUser("POL");
        String mine = submit("My own post", here, false);
        HomeActivity home = home();
        ListView list = feedList(home);
        drain();
        // Newest first: row 0 is the user's own post and row 1 is the other user's.
        TestSupport.idleUntil(() -> list.getCount() == 2, 20000);

        // Like, then unlike their post: the server's count and the row's follow.
        for (int likes : new int[]{1, 0}) {
            row(list, 1).findViewById(R.id.buzz_row_btn_like).performClick();
            // The row is built again on each poll, because row() binds a fresh view from the
            // adapter's current data.
            TestSupport.idleUntil(() -> text(row(list, 1), R.id.buzz_row_text_likes_count).equals("" + likes), 20000);
            assertEquals(likes, masterRest("GET", "classes/BuzzPost/" + theirs, null).getInt("likesCount"));
        }
        // After the unlike, the button shows the plain like label again.
        assertEquals(app.getString(R.string.buzz_row_like), text(row(list, 1), R.id.buzz_row_btn_like));

        // Report it as spam: two choices, as it is not one's own.
        row(list, 1).findViewById(R.id.buzz_row_btn_report).performClick();
        AlertDialog picker = dialog();
        // Another user's post offers two report choices; the user's own post offers three, as the
        // next test shows.
        assertEquals(2, picker.getListView().getCount());
        picker.getListView().performItemClick(null, 0, 0);
        // Item 0 is the spam report; the request is done once the row's report button becomes
        // disabled.
        TestSupport.idleUntil(() -> !row(list, 1).findViewById(R.id.buzz_row_btn_report).isEnabled(), 20000);
        assertEquals(1, localInt(theirs, "reportedSpamByMe"));
        // The server stores one BuzzReport row for this post, and the test checks its reportCode.
        assertEquals(922, masterQuery("classes/BuzzReport", "{\"buzzId\":\"" + theirs + "\"}")
                .getJSONObject(0).getInt("reportCode"));

        // Delete one's own post.
        row(list, 0).findViewById(R.id.buzz_row_btn_delete).performClick();
        // Delete asks for confirmation first; the positive button confirms it.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idleUntil(() -> list.getCount() == 1, 20000);
        // Deleting marks the post isRemoved on the server, and the row leaves the list.
        assertTrue(masterRest("GET", "classes/BuzzPost/" + mine, null).getBoolean("isRemoved"));
    }

    @Test
    public void postsRemovedOnTheServerOrHiddenLeaveTheFeed() throws Exception {
        setUpUser("POL");
        String theirs = submit("Their post", here, false);
        setUpUser("POL");
        String mine = submit("My post to hide", here, false);
        HomeActivity home = home();
        ListView list = feedList(home);
        drain();
        TestSupport.idleUntil(() -> list.getCount() == 2, 20000);

        // Their author removed it meanwhile: a like gets 921, and the row goes.
        masterRest("PUT", "classes/BuzzPost/" + theirs, "{\"isRemoved\":true}");
        row(list, 1).findViewById(R.id.buzz_row_btn_like).performClick();
        TestSupport.idleUntil(() -> list.getCount() == 1, 20000);
        // A like on that post fails, and the app both toasts and drops the row.
        assertEquals(app.getString(R.string.buzz_toast_removed), ShadowToast.getTextOfLatestToast());

        // One's own post offers a third choice, hide, which removes it.
        row(list, 0).findViewById(R.id.buzz_row_btn_report).performClick();
        AlertDialog picker = dialog();
        assertEquals(3, picker.getListView().getCount());
        // Item 2 is the third choice, hide, which exists only for the user's own post.
        picker.getListView().performItemClick(null, 2, 2);
        TestSupport.idleUntil(() -> list.getCount() == 0, 20000);
        assertTrue(masterRest("GET", "classes/BuzzPost/" + mine, null).getBoolean("isRemoved"));
    }

    @Test
    public void alarmsRefreshStoredPostsAndRemindAnInactiveWorker() throws Exception {
        setUpUser("POL");
        // Both posts belong to the first worker. The second setUpUser makes a new worker who owns
        // no post, which task 15 relies on below.
        String removed = submit("Soon removed", here, false);
        String edited = submit("Soon edited", here, false);
        setUpUser("POL");
        HomeActivity home = home();
        ListView list = feedList(home);
        drain();
        TestSupport.idleUntil(() -> list.getCount() == 2, 20000);
        masterRest("PUT", "classes/BuzzPost/" + removed, "{\"isRemoved\":true}");
        // The server-side edit also raises the version to 1.
        masterRest("PUT", "classes/BuzzPost/" + edited, "{\"message\":\"Edited on the server\",\"version\":1}");

        // The 12-hour alarm's task 11.
        run(alarm(11, AlarmManager.INTERVAL_HALF_DAY));
        // After that run, the post removed on the server has left the feed, and the edited post
        // shows the server's message.
        TestSupport.idleUntil(() -> list.getCount() == 1, 20000);
        assertEquals("Edited on the server", text(row(list, 0), R.id.buzz_row_text_message));

        // The daily task 15: a worker with no post of their own gets the tip, once in two days.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The daily alarm's request for task 15 is kept so the same request can be run twice.
        Intent reminder = alarm(15, AlarmManager.INTERVAL_DAY);
        run(reminder);
        Intent tip = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(TipUserToContributeActivity.class.getName(), tip.getComponent().getClassName());
        // cancelAll clears the first notification, so the count checked after the second run
        // covers only new ones.
        notifications.cancelAll();
        run(reminder);
        // The second run, straight after the first, posts nothing.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    // ---------------------------------------------------------------------------------------

    /**
     * A fresh user set up as SetupProfileActivity does ("POL": a BJP politician of ward PMC01;
     * "COM": a citizen), with the preferences it writes; gives the profileId.
     */
    private static String setUpUser(String workerType) throws Exception {
        // "POL" and "COM" select the worker type. The home point is fixed, while each test's posts
        // go to its own random point.
        return (String) TestSupport.setUpProfile(workerType, "Asha Rao", "IND", "partyBJP", "wardPMC01",
                new LatLng(18.518, 73.858)).get("profileId");
    }

    /**
     * A post of the current user at the point, submitted as pushNew does; gives its objectId.
     */
    private String submit(String message, LatLng at, boolean withImage) throws Exception {
        HashMap<String, Object> params = new HashMap<>();
        params.put("message", message);
        params.put("location", new ParseGeoPoint(at.latitude, at.longitude));
        params.put("locality", "Kasba Peth, Pune");
        params.put("locationHidden", false);
        params.put("createdAt", Utils.formatDateTime(new Date()));
        if (withImage) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // An 8×8 all-black PNG is uploaded and saved before the call, so the function receives
            // a file that is already stored as both cover and only media file.
            ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
            ParseFile file = new ParseFile("mediaFile", png.toByteArray());
            file.save();
            params.put("mediaCover", file);
            params.put("mediaFiles", Collections.singletonList(file));
        }
        // The returned map's objectId is the new post's id; the tests use it for every server
        // lookup.
        HashMap<String, Object> result = ParseCloud.callFunction("submitBuzzPost", params);
        return (String) result.get("objectId");
    }

    /**
     * Home on its buzz tab, with the device (and so the installation) at this test's point.
     */
    private HomeActivity home() throws Exception {
        // Storage permission is granted before Home is built; home() grants it every time.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestSupport.placeDevice(here.latitude, here.longitude);
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // The installation's location is saved on the server as well as on the device, so Home's
        // nearby queries centre on this point.
        installation.put("installation_location", new ParseGeoPoint(here.latitude, here.longitude));
        installation.save();
        return Robolectric.buildActivity(HomeActivity.class, new Intent(app, HomeActivity.class)
                .putExtra("com.elletia.push.intent.extra.switchtab", 2)).setup().get();
    }

    /**
     * Returns the first fragment of the type and fails with the type's name when there is none.
     */
    private static Fragment fragment(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) if (type.isInstance(f)) return f;
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ListView feedList(HomeActivity home) {
        return ((ViewBuzzListFragment) fragment(home.getSupportFragmentManager().getFragments(),
                ViewBuzzListFragment.class)).getListView();
    }

    /**
     * Row i as the list binds it.
     */
    private static View row(ListView list, int i) {
        // A null convertView makes the adapter build and bind a new row on each call. Views
        // fetched earlier do not follow later changes, so the tests fetch rows again after each
        // action.
        return list.getAdapter().getView(i, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        // The main looper is idled first so that a dialog whose showing was posted is already the
        // latest one.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Runs one SyncIntentService request as the service would, on this thread.
     */
    private void run(Intent intent) throws Exception {
        // onHandleIntent is not public, so it is called by reflection on a service that is freshly
        // created for each request.
        Method handle = SyncIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(SyncIntentService.class).create().get(), intent);
        // Idling afterwards delivers any UI updates that the sync posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the buzz syncs started so far (tasks 5, 6 and 7) until none is left.
     */
    private void drain() throws Exception {
        Intent next;
        // Every queued start is taken off the queue, and those with other tasks are dropped
        // without running. A sync that starts another one adds it to the queue, so the same loop
        // picks it up.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            int task = next.getIntExtra("task", -1);
            if (task == 5 || task == 6 || task == 7) run(next);
        }
    }

    /**
     * The intent of the repeating alarm that runs the task.
     */
    private Intent alarm(int task, long interval) {
        // Only an alarm whose saved intent has the task extra and whose repeat interval also
        // matches is accepted.
        for (ShadowAlarmManager.ScheduledAlarm alarm
                : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getIntExtra("task", -1) == task && alarm.interval == interval) return intent;
        }
        throw new AssertionError("no alarm for task " + task);
    }

    /**
     * The local row of the post, or the newest row for null.
     */
    private Cursor local(String objectId) {
        // With a null objectId there is no filter, and the _id DESC order puts the most recently
        // inserted row first.
        Cursor c = app.getContentResolver().query(BuzzFeed.CONTENT_URI, BuzzFeed.QUAL_TABLE_COLUMNS,
                objectId == null ? null : BuzzFeed.addPrefix("objectId") + " = ?",
                objectId == null ? null : new String[]{objectId}, BuzzFeed.addPrefix("_id") + " DESC");
        // The returned cursor is already on its first row, and the caller must close it.
        assertTrue(c.moveToFirst());
        return c;
    }

    private int localInt(String objectId, String column) {
        Cursor c = local(objectId);
        int value = c.getInt(c.getColumnIndex(column));
        c.close();
        return value;
    }

    /**
     * A small PNG of one colour picked in the gallery, as the gallery hands it back.
     */
    private void pickImage(NewBuzzPostActivity compose, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        // 40×30 pixels, all of the given colour.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) img.setRGB(x, y, rgb);
        // The image is written to a temp file in the app's cache, so the returned URI points at a
        // real PNG on disk.
        File file = File.createTempFile("gallery", ".png", app.getCacheDir());
        ImageIO.write(img, "png", file);
        compose.findViewById(R.id.buzz_post_btn_add_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(compose).getNextStartedActivityForResult();
        // The result is given back for the intent the gallery button started, just as a picker
        // returning RESULT_OK with the file's URI would.
        shadowOf(compose).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * The map stand-in of the post's map screen.
     */
    private static GoogleMap map(NewBuzzPostActivity compose) {
        // The map fragment is nested inside the fragment shown in the post container, so it is
        // found through that fragment's child manager.
        Fragment top = compose.getSupportFragmentManager().findFragmentById(R.id.buzz_post_container);
        SupportMapFragment mapFragment = (SupportMapFragment) top.getChildFragmentManager().findFragmentById(R.id.map);
        // A one-slot array holds the map because the callback lambda cannot assign a local
        // variable; the idle runs the callback before the slot is read.
        GoogleMap[] map = new GoogleMap[1];
        mapFragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
