/*
 * Feeds push payloads to the app as Parse push broadcasts and checks what follows. It checks the
 * rows written to the issue, comment, buzz, profile and party tables, the single notification
 * posted with its text and target screen, and the preferences that keep it quiet. Every test
 * starts with a newly signed-up user. Pushes are handled synchronously by idling the main looper,
 * and any sync service the receiver starts is run afterwards on the test thread, in start order.
 * Issues and comments that must exist on the server are created through cloud functions, while
 * local rows are inserted directly through the resolver.
 */
package com.elletia.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.elletia.TestSupport;
import com.elletia.activity.home.HomeActivity;
import com.elletia.activity.issue.ViewIssueDetailActivity;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.fragment.issue.ViewIssueDiscussionFragment;
import com.elletia.model.BuzzFeed;
import com.elletia.model.IssueComment;
import com.elletia.model.IssueFeed;
import com.elletia.model.PartyFeed;
import com.elletia.model.PublicProfile;
import com.elletia.util.Utils;
import com.elletia.util.service.SyncIntentService;
import com.parse.ParseCloud;
import com.parse.ParseGeoPoint;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Pushes delivered as Parse's push service does, one per kind of effect: the rows the receiver
 * writes, the notification it posts and the screen that opens, and the settings and mutes that
 * keep it quiet; then an issue not stored yet (fetched by task 1) and a comment on the discussion
 * that is open.
 */
@RunWith(RobolectricTestRunner.class)
public class PushReactionsTest {
    /**
     * Common prefix of every push action string.
     */
    private static final String A = "com.elletia.";
    private Application app;
    private ContentResolver resolver;
    private NotificationManager notifications;
    private SharedPreferences pref;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The preferences file holding the notification settings and discussion mutes that the
        // tests switch off.
        pref = app.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
        // Each test acts for a new account, so pushes and cloud calls are tied to this user.
        TestSupport.signUpFreshUser();
    }

    @Test
    public void nearbyIssueIsStoredAndShownUnlessTurnedOffThenRemoved() throws Exception {
        push(new JSONObject().put("action", A + "owner.push.issue.new.LOCAL.BROADCAST")
                .put("issue", issueJson("nearby1", 501, "Broken lamp")));
        Cursor row = issueRow("nearby1");
        assertEquals("Broken lamp", row.getString(row.getColumnIndex("title")));
        // The expected createdAt comes from the same instant in milliseconds, so the check does
        // not depend on the device time zone.
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(1483326245678L); // 2017-01-02T03:04:05.678Z
        assertEquals(Utils.formatDateTime(utc.getTime()), row.getString(row.getColumnIndex("createdAt")));
        // A broadcast nearby issue is stored for the main feed, not the profile feed.
        assertEquals(0, row.getInt(row.getColumnIndex("issueForProfileFeed")));
        Notification shown = onlyNotification();
        // The text is the serial followed by the title: 501 and the stored title give #501: Broken
        // lamp.
        assertEquals("#501: Broken lamp", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = opens(shown, ViewIssueDetailActivity.class);
        assertEquals("nearby1", opens.getStringExtra("com.elletia.id"));
        // The opening intent carries the local row id, the serial as a long and the date in the d
        // MMM yyyy ~ h:mm a pattern.
        assertEquals(row.getInt(row.getColumnIndex("_id")), opens.getIntExtra("com.elletia.extra.localId", 0));
        assertEquals(501L, opens.getLongExtra("com.elletia.extra.issue.serialno", 0));
        assertEquals(Utils.formatDateToString(utc.getTime(), "d MMM yyyy ~ h:mm a"), opens.getStringExtra("com.elletia.date"));

        // With the setting off the next one is stored, and nothing is shown.
        notifications.cancelAll();
        // With this key false, nearby-issue pushes still write their row but post nothing.
        pref.edit().putBoolean("settings_public_notify_new_issue_nearby", false).commit();
        push(new JSONObject().put("action", A + "owner.push.issue.new.LOCAL.BROADCAST")
                .put("issue", issueJson("nearby2", 502, "Open drain")));
        issueRow("nearby2");
        assertEquals(0, shadowOf(notifications).size());

        // A remove marks the stored issue removed (status 10).
        push(new JSONObject().put("action", A + "push.issue.single.remove.LOCAL.BROADCAST").put("issueId", "nearby1"));
        // The column index from the first cursor is reused, since both cursors come from the same
        // full-table projection.
        assertEquals(10, issueRow("nearby1").getInt(row.getColumnIndex("status")));
    }

    @Test
    public void workerMarkingWorkingTellsTheOwnerOnTheWorkersTab() throws Exception {
        // The owner's issue is stored first, so the notification can take its title and local id
        // from this row.
        long localId = insertIssue("owned1", 77, true);
        push(new JSONObject().put("action", A + "worker.push.issue.mark.working.OWNER.NOTIFY")
                .put("issueId", "owned1").put("workerProfileName", "Asha"));
        Notification shown = onlyNotification();
        assertEquals("Work started: Broken lamp", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text joins the worker name from the push with the serial of the stored row, 77.
        assertEquals("Asha is working on your issue #77.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent opens = opens(shown, ViewIssueDetailActivity.class);
        assertEquals(localId, opens.getIntExtra("com.elletia.extra.localId", 0));
        assertEquals(ViewIssueDetailActivity.WORKER_TAB, opens.getIntExtra("com.elletia.push.intent.extra.switchtab", -1));
    }

    @Test
    public void newCommentIsPulledAndShownUnlessTheDiscussionIsMuted() throws Exception {
        // The issue and its first comment exist on the server, so the sync the receiver starts can
        // pull the comment.
        HashMap<String, Object> issue = submitIssueWithComment("Please fix it");
        String issueId = (String) issue.get("objectId");
        long serial = ((Number) issue.get("serialNumber")).longValue();
        insertIssue(issueId, serial, true);

        // The receiver starts a sync service; running it pulls the comment into the local table
        // with status 2.
        pushComment(issueId, "Ravi", "Please fix it");
        runStartedServices();
        Cursor comment = resolver.query(IssueComment.CONTENT_URI, new String[]{"message", "status"},
                "issueId = ?", new String[]{issueId}, null);
        assertTrue(comment.moveToFirst());
        assertEquals("Please fix it", comment.getString(0));
        assertEquals(2, comment.getInt(1));
        Notification shown = onlyNotification();
        // The text names the sender and the serial; the ticker adds the message after them.
        assertEquals("Ravi wrote on issue #" + serial + ".", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ravi on issue #" + serial + ": Please fix it", shown.tickerText.toString());
        assertEquals(ViewIssueDetailActivity.DISCUSS_TAB, opens(shown, ViewIssueDetailActivity.class)
                .getIntExtra("com.elletia.push.intent.extra.switchtab", -1));

        notifications.cancelAll();
        // The mute list is a JSON array of issue ids. Listing this issue keeps the next comment
        // push from posting anything.
        pref.edit().putString("discuss_mute_notify_sound_list", "[\"" + issueId + "\"]").commit();
        pushComment(issueId, "Ravi", "Any news?");
        runStartedServices();
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void newBuzzIsStoredWithItsAuthorAndOpensTheBuzzTabUnlessTurnedOff() throws Exception {
        // The buzz payload embeds its author's profile and party, which the receiver stores as
        // rows of their own.
        push(new JSONObject().put("action", A + "owner.push.buzz.new.LOCAL.BROADCAST").put("buzzPost", buzzJson("buzz1")));
        // Buzz columns are named with the buzz prefix, as for the joined buzz list.
        Cursor buzz = resolver.query(BuzzFeed.CONTENT_URI, new String[]{BuzzFeed.addPrefix("message"),
                BuzzFeed.addPrefix("buzzForProfileFeed"), BuzzFeed.addPrefix("isRemoved")},
                BuzzFeed.addPrefix("objectId") + " = 'buzz1'", null, null);
        assertTrue(buzz.moveToFirst());
        assertEquals("Road repaired today", buzz.getString(0));
        assertEquals(0, buzz.getInt(1));
        assertEquals(0, buzz.getInt(2));
        assertEquals("Neha", column(PublicProfile.CONTENT_URI, "profileName", "profBuzz"));
        assertEquals("Party Buzz", column(PartyFeed.CONTENT_URI, "partyName", "partyBuzz"));
        Notification shown = onlyNotification();
        assertEquals("Neha posted a buzz update.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, opens(shown, HomeActivity.class).getIntExtra("com.elletia.push.intent.extra.switchtab", -1));

        notifications.cancelAll();
        // With this key false the FOLLOWERS buzz push still stores its row but posts nothing.
        pref.edit().putBoolean("settings_notify_new_activity_nearby", false).commit();
        push(new JSONObject().put("action", A + "owner.push.buzz.new.FOLLOWERS.BROADCAST").put("buzzPost", buzzJson("buzz2")));
        assertEquals(1, resolver.query(BuzzFeed.CONTENT_URI, new String[]{BuzzFeed.addPrefix("_id")},
                BuzzFeed.addPrefix("objectId") + " = 'buzz2'", null, null).getCount());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void supportGivenOpensTheSupporterUnlessAnonymousSupportIsTurnedOff() throws Exception {
        // A named support push opens the supporter's profile, found through supporterProfileId.
        push(new JSONObject().put("action", A + "worker.push.support.given.WORKER.NOTIFY")
                .put("supporterProfileId", "profSup").put("supporterProfileName", "Vikram").put("supportCount", 12));
        Notification shown = onlyNotification();
        assertEquals("Vikram supports you.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("profSup", opens(shown, ViewProfileActivity.class).getStringExtra("com.elletia.extra.profileId"));

        notifications.cancelAll();
        // The anonymous support push carries only a count; with this setting off it posts nothing.
        pref.edit().putBoolean("settings_worker_notify_new_public_support", false).commit();
        push(new JSONObject().put("action", A + "anon.push.support.given.WORKER.NOTIFY").put("supportCount", 3));
        assertEquals(0, shadowOf(notifications).size());
    }

    /**
     * The issue is not stored, so task 1 fetches it by its id, and the notification then
     * shows the name and message of the push.
     */
    @Test
    public void commentOnAnIssueNotStoredFetchesItThenNotifies() throws Exception {
        // Only the server knows this issue; no local row is inserted before the push.
        HashMap<String, Object> issue = submitIssueWithComment("First!");
        String issueId = (String) issue.get("objectId");
        pushComment(issueId, "Meera", "Is it done?");
        // The notification is checked only after the started services ran, because it needs the
        // local id of the row those services store.
        runStartedServices();
        Cursor row = issueRow(issueId);
        assertEquals(((Number) issue.get("serialNumber")).longValue(), row.getLong(row.getColumnIndex("serialNumber")));
        Notification shown = onlyNotification();
        assertEquals("Meera on issue #" + issue.get("serialNumber") + ": Is it done?", shown.tickerText.toString());
        Intent opens = opens(shown, ViewIssueDetailActivity.class);
        assertEquals(row.getInt(row.getColumnIndex("_id")), opens.getIntExtra("com.elletia.extra.localId", 0));
    }

    /**
     * A comment on the discussion the user has open shows in its list, with no
     * notification.
     */
    @Test
    public void commentOnTheOpenDiscussionRefreshesIt() throws Exception {
        HashMap<String, Object> issue = submitIssueWithComment("First!");
        String issueId = (String) issue.get("objectId");
        // The local id is passed as an int, the type the tests read it back with through
        // getIntExtra.
        long localId = insertIssue(issueId, ((Number) issue.get("serialNumber")).longValue(), true);
        ViewIssueDetailActivity detail = Robolectric.buildActivity(ViewIssueDetailActivity.class,
                new Intent(app, ViewIssueDetailActivity.class).putExtra("com.elletia.id", issueId)
                        .putExtra("com.elletia.extra.localId", (int) localId)
                        .putExtra("com.elletia.push.intent.extra.switchtab", ViewIssueDetailActivity.DISCUSS_TAB))
                .setup().get();
        // Runs the fetches the discussion screen starts when it opens, then waits until its list
        // shows the one server comment.
        runStartedServices();
        ViewIssueDiscussionFragment discussion = (ViewIssueDiscussionFragment) detail.getSupportFragmentManager()
                .getFragments().stream().filter(f -> f instanceof ViewIssueDiscussionFragment).findFirst().get();
        ListView list = discussion.getListView();
        // The list fills asynchronously, so the test waits for the count instead of checking once.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1, 20000);

        HashMap<String, Object> params = new HashMap<>();
        params.put("issueId", issueId);
        params.put("message", "Second");
        // The second comment is posted to the server before the push, so the screen's own reload
        // can find it.
        ParseCloud.callFunction("postNewIssueComment", params);
        pushComment(issueId, "Meera", "Second");
        // The open discussion asks for its comments itself; the receiver starts no sync of its own.
        Intent sync = shadowOf(app).peekNextStartedService();
        assertEquals(9, sync.getIntExtra("task", 0));
        assertNull(sync.getStringExtra("action"));
        runStartedServices();
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2, 20000);
        // The open discussion shows the comment in its list, and no notification is posted.
        assertEquals(0, shadowOf(notifications).size());
    }

    private void push(JSONObject data) {
        // Sent as a Parse push arrives: the RECEIVE action, the payload JSON as a string under
        // com.parse.Data, and the app's own package as target.
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", data.toString())
                .setPackage(app.getPackageName()));
        // Idling the main looper runs the receiver before the caller goes on to its assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pushComment(String issueId, String name, String message) throws Exception {
        // Builds the comment push for an issue from the sender's name and message.
        push(new JSONObject().put("action", A + "owner.push.issue.comment.new.CUSTOM.NOTIFY")
                .put("issueId", issueId).put("profileName", name).put("message", message));
    }

    /**
     * Runs the services started so far, one after the other on this thread, as the system runs an
     * IntentService's work.
     */
    private void runStartedServices() {
        // Each started intent is taken off the queue and handled to completion before the next.
        // Intents started during handling join the queue and are run too. The final idle delivers
        // anything those services posted to the main thread.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildIntentService(SyncIntentService.class, started).create().handleIntent();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless exactly one notification was posted, so an extra one is caught as well as a
     * missing one.
     */
    private Notification onlyNotification() {
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        assertEquals(1, all.size());
        return all.get(0);
    }

    private static Intent opens(Notification notification, Class<?> activity) {
        // The intent saved in the PendingIntent is the one the notification would launch.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Returns a full-projection cursor already moved to the matching row, and fails with the id as
     * message when none is stored.
     */
    private Cursor issueRow(String objectId) {
        Cursor row = resolver.query(IssueFeed.CONTENT_URI, null, "objectId = ?", new String[]{objectId}, null);
        assertTrue(objectId, row.moveToFirst());
        return row;
    }

    /**
     * Reads one column of the row with the given objectId from any table, failing if there is
     * none.
     */
    private String column(android.net.Uri uri, String column, String objectId) {
        Cursor c = resolver.query(uri, new String[]{column}, "objectId = ?", new String[]{objectId}, null);
        assertTrue(c.moveToFirst());
        return c.getString(0);
    }

    /**
     * Inserts a main-feed, published, status-2 issue titled Broken lamp and created now, and
     * returns the local id parsed from the returned URI.
     */
    private long insertIssue(String objectId, long serial, boolean reportedByMe) {
        ContentValues values = new ContentValues();
        values.put("objectId", objectId);
        values.put("serialNumber", serial);
        values.put("title", "Broken lamp");
        values.put("reportedByMe", reportedByMe);
        values.put("status", 2);
        values.put("isPublished", 1);
        values.put("issueForProfileFeed", 0);
        values.put("createdAt", Utils.formatDateTime(new Date()));
        return ContentUris.parseId(resolver.insert(IssueFeed.CONTENT_URI, values));
    }

    /**
     * An issue the test user reports on the stand-in backend, with one comment of the user's.
     */
    private static HashMap<String, Object> submitIssueWithComment(String comment) throws Exception {
        // Submits the issue at a fixed point, then posts one comment on it. The returned map
        // carries the objectId and serialNumber that the tests read.
        HashMap<String, Object> params = new HashMap<>();
        params.put("title", "Broken lamp");
        params.put("geoPoint", new ParseGeoPoint(18.52, 73.85));
        params.put("createdAt", Utils.formatDateTime(new Date()));
        HashMap<String, Object> issue = ParseCloud.callFunction("submitIssue", params);
        params.clear();
        params.put("issueId", issue.get("objectId"));
        params.put("message", comment);
        ParseCloud.callFunction("postNewIssueComment", params);
        return issue;
    }

    /**
     * A main-feed issue payload of the kind the nearby push carries, with createdAt and updatedAt
     * as ISO-8601 UTC text.
     */
    private static JSONObject issueJson(String objectId, long serial, String title) throws Exception {
        return new JSONObject().put("objectId", objectId).put("title", title).put("serialNumber", serial)
                .put("geoPoint", new JSONObject().put("latitude", 18.52).put("longitude", 73.85))
                .put("address", "Main Road, Pune").put("locality", "Pune").put("facerCount", 1).put("status", 2)
                .put("matchKey", "k_" + objectId).put("createdAt", "2017-01-02T03:04:05.678Z")
                .put("updatedAt", "2017-01-02T03:04:05.678Z").put("version", 0).put("isModeratorApproved", true)
                .put("isModeratorReviewed", true).put("isPublished", true);
    }

    /**
     * The payload carries profile and party fields beside the buzz fields. matchKey gets a random
     * UUID, so each call yields a distinct key.
     */
    private static JSONObject buzzJson(String objectId) throws Exception {
        return new JSONObject().put("objectId", objectId).put("profileId", "profBuzz").put("partyId", "partyBuzz")
                .put("message", "Road repaired today").put("location", new JSONObject().put("latitude", 18.52)
                        .put("longitude", 73.85)).put("locality", "Pune").put("locationHidden", false)
                .put("likesCount", 0).put("version", 0).put("createdAt", "2017-01-02T03:04:05.678Z")
                .put("updatedAt", "2017-01-02T03:04:05.678Z").put("matchKey", "k_" + objectId + UUID.randomUUID())
                .put("profileName", "Neha").put("profileDisplayName", "neha").put("profilePicThumb", "")
                .put("profileCoverPic", "").put("profileVersion", 1).put("partyName", "Party Buzz")
                .put("partyCode", "PB").put("partyThumb", "").put("partyVersion", 1);
    }
}
