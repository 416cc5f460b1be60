/*
 * Robolectric tests that drive one issue's detail screen end to end against a Parse server,
 * checking both the views and the rows on the server and in the local content provider. Each test
 * creates users with newUser, which leaves the new user logged in, so submit reports the issue as
 * whichever user was created last. The as helper then switches identity and resets the preferences
 * and the local store, and open pulls the issue into that store before launching the activity on a
 * tab. Server work finishes asynchronously, so results are awaited with TestSupport.idleUntil
 * bounded by WAIT, not read at once.
 */
package com.elletia.fragment.issue;

import static com.elletia.TestSupport.masterQuery;
import static com.elletia.TestSupport.masterRest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.TestSupport;
import com.elletia.activity.issue.ResolutionProofActivity;
import com.elletia.activity.issue.ViewIssueDetailActivity;
import com.elletia.activity.util.ImageDetailActivity;
import com.elletia.model.IssueComment;
import com.elletia.model.IssueFeed;
import com.elletia.network.sync.main.SyncIssueFeed;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.elletia.util.service.SyncIntentService;
import com.facebook.FacebookActivity;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

/**
 * One issue's screen (ViewIssueDetailActivity and its detail, workers and discussion tabs) as its
 * reporter, a citizen and a politician use it against the stand-in backend.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDetailJobsTest {
    /**
     * Name of the shared preferences file that as rewrites and that the mute check reads back; it
     * must match the file the app itself uses.
     */
    private static final String PREFS = "com.elletia.sharedPref";
    /**
     * Upper bound in milliseconds for every idleUntil poll; 30000 gives about 30 seconds for a
     * round trip to the server.
     */
    private static final long WAIT = 30000;

    /**
     * Shared by every helper; the resolver reaches the app's content provider, where IssueFeed and
     * IssueComment rows live.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    /**
     * The reporter is the first user; the viewer is a second citizen, so the screen is seen by
     * someone other than the owner.
     */
    @Test
    public void viewIssueShowsItsDetailAndOpensTheSlideshow() throws Exception {
        newUser("COM");
        HashMap<String, Object> issue = submit("POTHOLE on MAIN road", photo("a"), photo("b"));
        as(newUser("COM"));
        ViewIssueDetailActivity a = open(issue, ViewIssueDetailActivity.DETAIL_TAB);
        View d = tab(a, ViewIssueDetailFragment.class).getView();
        // The title was submitted as "POTHOLE on MAIN road", yet the test expects it shown with
        // only a leading capital.
        assertEquals("Pothole on main road", text(d, R.id.detail_title));
        assertEquals("Deep and wide", text(d, R.id.detail_desc));
        assertEquals("Kasba Peth, Pune", text(d, R.id.detail_location));
        assertEquals("2 photos", text(d, R.id.media_count));
        // Expects 1 before the viewer has faced the issue.
        assertEquals("1", text(d, R.id.view_issue_detail_text_facing_count));

        // The banner tap should start the slideshow with every media URL and start at the first
        // one.
        d.findViewById(R.id.detail_banner).performClick();
        Intent slides = shadowOf(a).getNextStartedActivity();
        String[] urls = slides.getStringArrayExtra("com.elletia.extra.image_urls");
        assertEquals(2, urls.length);
        assertTrue(urls[0].startsWith("http://127.0.0.1:1337/parse/files/"));
        assertEquals(0, slides.getIntExtra("extra_image", -1));
        // The default passed is true, so the assertion fails unless the extra was really set to
        // false.
        assertFalse(slides.getBooleanExtra("do_sampling", true));
        // Builds the slideshow from the captured Intent to check that the pager holds both photos
        // and the label reads "1 / 2".
        ImageDetailActivity s = Robolectric.buildActivity(ImageDetailActivity.class, slides).setup().get();
        assertEquals(2, ((ViewPager) s.findViewById(R.id.image_detail_pager)).getAdapter().getCount());
        assertEquals("1 / 2", text(s.getWindow().getDecorView(), R.id.image_detail_position));
    }

    /**
     * The two issues come from one reporter; the viewer is a second citizen, as in the test above.
     */
    @Test
    public void facingRaisesBothCountsAndARemovedIssueIsMarkedRemoved() throws Exception {
        newUser("COM");
        HashMap<String, Object> issue = submit("Broken streetlight");
        HashMap<String, Object> gone = submit("Garbage heap");
        as(newUser("COM"));
        View d = tab(open(issue, ViewIssueDetailActivity.DETAIL_TAB), ViewIssueDetailFragment.class).getView();
        // The button appears only after the screen's asynchronous load, so clicking at once could
        // hit a hidden view.
        waitVisible(d, R.id.facing_button);
        d.findViewById(R.id.facing_button).performClick();
        // A citizen never gets the working button, even after facing.
        assertEquals(View.GONE, d.findViewById(R.id.working_button).getVisibility());
        // The local markFacing flag turns to 1 once the server has answered, and only then is
        // facerCount read: it goes from 1 to 2.
        TestSupport.idleUntil(() -> col(issue, "markFacing") == 1, WAIT);
        assertEquals(2, col(issue, "facerCount"));
        assertEquals(app.getString(R.string.button_already_facing_two), text(d, R.id.facing_button_text));
        assertFalse(d.findViewById(R.id.facing_button).isEnabled());
        // The server's IssueStatistics row must agree with the local count.
        assertEquals(2, masterQuery("classes/IssueStatistics", "{\"issueId\":\"" + issue.get("objectId") + "\"}")
                .getJSONObject(0).getInt("facerCount"));
        // Declines the share offer that appears after facing, so it does not stay on top of later
        // dialogs.
        dialogButton(DialogInterface.BUTTON_NEGATIVE);

        // Removed on the server while it is shown (911): the local row is marked removed (10).
        View g = tab(open(gone, ViewIssueDetailActivity.DETAIL_TAB), ViewIssueDetailFragment.class).getView();
        waitVisible(g, R.id.facing_button);
        // The status changes on the server after the screen has loaded, so the next tap meets an
        // issue the screen still shows as open.
        masterRest("PUT", "classes/Issue/" + gone.get("objectId"), "{\"status\":10}");
        g.findViewById(R.id.facing_button).performClick();
        TestSupport.idleUntil(() -> col(gone, "status") == 10, WAIT);
        // markFacing stays 0, so the failed facing is not recorded as done.
        assertEquals(0, col(gone, "markFacing"));

        // Deleted on the server, so the workers fetch fails: the tab says so.
        masterRest("DELETE", "classes/Issue/" + issue.get("objectId"), null);
        // No as call since the first open, so the local row is still there and open needs no
        // server fetch; only the workers tab asks the server.
        View w = tab(open(issue, ViewIssueDetailActivity.WORKER_TAB), ViewIssueWorkerListFragment.class).getView();
        waitText(w, R.id.list_status, R.string.issue_worker_list_error);
    }

    @Test
    public void politicianMarksWorkingThenResolvedAndTheWorkersTabFollows() throws Exception {
        newUser("COM");
        HashMap<String, Object> issue = submit("Open manhole");
        // newUser already logged the politician in, so as only rewrites the preferences and clears
        // the local store.
        Who pol = as(newUser("POL"));
        ViewIssueDetailActivity a = open(issue, ViewIssueDetailActivity.DETAIL_TAB);
        View d = tab(a, ViewIssueDetailFragment.class).getView();
        ViewIssueWorkerListFragment workers = tab(a, ViewIssueWorkerListFragment.class);
        waitVisible(d, R.id.working_button);
        // Before the politician marks working, only the working button is offered and the workers
        // tab shows its empty text.
        assertEquals(View.GONE, d.findViewById(R.id.mark_resolved_button).getVisibility());
        TestSupport.idleUntil(() -> app.getString(R.string.worker_sees_worker_list_empty).equals(text(workers.getView(), R.id.list_status)), WAIT);

        d.findViewById(R.id.working_button).performClick();
        // Confirms the dialog the working button opens; the action runs only after this.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> col(issue, "markWorking") == 1, WAIT);
        // The server log's status for this politician is expected to be 2 after marking working,
        // and 3 after marking resolved.
        assertEquals(2, workStatus(issue, pol));
        assertEquals(View.VISIBLE, d.findViewById(R.id.mark_resolved_button).getVisibility());
        // The workers tab updates to one in-progress row without being reopened.
        waitRowStatus(workers, 1, R.string.worker_status_in_progress);

        d.findViewById(R.id.mark_resolved_button).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        TestSupport.idleUntil(() -> col(issue, "markResolved") == 1, WAIT);
        assertEquals(3, workStatus(issue, pol));
        assertEquals(app.getString(R.string.button_already_mark_resolved), text(d, R.id.mark_resolved_button_text));
        waitRowStatus(workers, 1, R.string.worker_status_marked_resolved);

        // Opened again, the buttons come from the row that the first fetch marked fetched.
        assertEquals(1, col(issue, "workStatusFetched"));
        // No as call clears the store, so this open reuses the row whose workStatusFetched is 1,
        // and the buttons must match the resolved state.
        View again = tab(open(issue, ViewIssueDetailActivity.DETAIL_TAB), ViewIssueDetailFragment.class).getView();
        assertEquals(View.GONE, again.findViewById(R.id.working_button).getVisibility());
        assertFalse(again.findViewById(R.id.mark_resolved_button).isEnabled());
        assertEquals(app.getString(R.string.button_already_mark_resolved), text(again, R.id.mark_resolved_button_text));
    }

    @Test
    public void reporterSeesTheModerationStatusWithTheModeratorsComment() throws Exception {
        Who owner = newUser("COM");
        HashMap<String, Object> issue = submit("Waterlogging");
        String path = "classes/Issue/" + issue.get("objectId");
        // Written with the master key, so the change reaches the issue whatever the owner's access
        // rights.
        masterRest("PUT", path, "{\"isModeratorReviewed\":false,\"isModeratorApproved\":false,\"isPublished\":false}");
        // The owner is still the current user, so as skips the log-in and only resets preferences
        // and the local store.
        as(owner);
        assertEquals(app.getString(R.string.button_my_issue_moderator_review_status_pending), reviewStatus(issue));

        // Only the review flag, comment and clause change; isModeratorApproved stays false, which
        // gives the disapproved status below.
        masterRest("PUT", path, "{\"isModeratorReviewed\":true,\"moderatorComment\":\"Blurred faces needed\","
                + "\"reviewClauseCode\":\"G4\"}");
        ViewIssueDetailActivity a = open(issue, ViewIssueDetailActivity.DETAIL_TAB);
        View d = tab(a, ViewIssueDetailFragment.class).getView();
        waitText(d, R.id.issue_detail_text_review_status, R.string.button_my_issue_moderator_review_status_publish_disapproved);
        // Reviewed: Edit is offered on this opening already.
        assertEquals(View.VISIBLE, a.findViewById(R.id.actionbar_btn_next).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.issue_detail_view_review_comment).getVisibility());
        // The label joins the moderator's comment and the clause code on two lines, each with its
        // own prefix.
        assertEquals("Moderator: Blurred faces needed\nGuideline: G4", text(d, R.id.issue_detail_text_review_comment));

        masterRest("PUT", path, "{\"isModeratorApproved\":true,\"isPublished\":true}");
        assertEquals(app.getString(R.string.button_my_issue_moderator_review_status_publish_approved), reviewStatus(issue));
        // reviewStatus reopens without clearing the store, so the fetch must also have written the
        // approval into the local row.
        assertEquals(1, col(issue, "isModeratorApproved"));
    }

    @Test
    public void citizenFlagsAnIssueOnceWithAReasonForOther() throws Exception {
        newUser("COM");
        HashMap<String, Object> issue = submit("Illegal hoarding");
        Who flagger = as(newUser("COM"));
        ViewIssueDetailActivity a = open(issue, ViewIssueDetailActivity.DETAIL_TAB);
        // The flag button lives in the action bar's custom view, not in the fragment's layout.
        View flag = a.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_flag);
        // The flag button shows up only after an asynchronous check, so the test waits before
        // tapping.
        TestSupport.idleUntil(() -> flag.getVisibility() == View.VISIBLE, WAIT);

        flag.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView reasons = (ListView) dialog.findViewById(R.id.dialog_list);
        // Five reasons are listed; position 4, the last, is the one the server records as
        // flagOther.
        assertEquals(5, reasons.getCount());
        Button submit = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        reasons.performItemClick(null, 4, 4);
        // With that reason chosen, submit stays disabled until a comment is typed.
        assertFalse(submit.isEnabled());
        ((EditText) dialog.findViewById(R.id.dialog_input_comment)).setText("Blocks the footpath");
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitToast(R.string.issue_flag_report_toast_success);
        // Exactly one IssueFlag row for the issue is expected, read with the master key.
        JSONObject saved = masterQuery("classes/IssueFlag", "{\"issueId\":\"" + issue.get("objectId") + "\"}").getJSONObject(0);
        assertEquals(flagger.userId, saved.getString("userId"));
        assertEquals("flagOther", saved.getString("flagReasonId"));
        assertEquals("Blocks the footpath", saved.getString("flagReason"));

        // A second flag by the same user is refused, and the exists toast is shown.
        flag.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitToast(R.string.issue_flag_report_toast_error_flag_exists);
    }

    @Test
    public void sharePickerBuildsEachTargetsIntentWithTheIssuesTextAndLink() throws Exception {
        newUser("COM");
        HashMap<String, Object> issue = submit("Broken footpath");
        as(newUser("COM"));
        // Granted up front so that sharing is not held up by a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Installs two fake apps so that their picker targets send to their package.
        for (String pkg : new String[]{"com.whatsapp", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        ViewIssueDetailActivity a = open(issue, ViewIssueDetailActivity.DETAIL_TAB);
        View d = tab(a, ViewIssueDetailFragment.class).getView();
        // Every share text is expected to end with or contain this link, built from the issue's
        // serial number.
        String link = "http://www.elletia.com/issue/" + issue.get("serialNumber");

        // The offer that follows facing shares at once, with the new count.
        waitVisible(d, R.id.facing_button);
        d.findViewById(R.id.facing_button).performClick();
        TestSupport.idleUntil(() -> col(issue, "markFacing") == 1, WAIT);
        // Accepting the offer that follows facing opens the share picker at once.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent whatsapp = pick(a, 0);
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        String text = whatsapp.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(link));
        assertTrue(text.toLowerCase().contains("broken footpath"));
        // The count in the text is the one after facing, which is 2.
        assertTrue(text.contains(" 2 people face this issue"));

        View share = a.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_view_share);
        assertEquals(View.VISIBLE, share.getVisibility());
        // No Facebook app: its store page.
        assertEquals("market://details?id=com.facebook.katana", shareVia(a, share, 1).getDataString());
        Intent twitter = shareVia(a, share, 2);
        assertEquals("com.twitter.android", twitter.getPackage());
        assertTrue(twitter.getStringExtra(Intent.EXTRA_TEXT).contains(link));
        // Target 3 sends plain text: title, description and location on their own lines, then the
        // link.
        Intent sms = shareVia(a, share, 3);
        assertEquals(Intent.ACTION_SEND, sms.getAction());
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).startsWith("Issue: Broken footpath\nDeep and wide\nAt: Kasba Peth, Pune"));
        assertTrue(sms.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));
        // Target 4 starts a chooser, so the mail Intent is the one wrapped in EXTRA_INTENT.
        Intent mail = shareVia(a, share, 4).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Issue #" + issue.get("serialNumber") + " - Broken footpath", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(link));

        // With the Facebook app: Facebook's share screen.
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        // The same target 1 now starts the Facebook SDK's activity instead of the store page.
        assertEquals(FacebookActivity.class.getName(), shareVia(a, share, 1).getComponent().getClassName());
    }

    @Test
    public void discussionPostsTheOwnersCommentFetchesTheWorkersAndMutes() throws Exception {
        Who owner = newUser("COM");
        HashMap<String, Object> issue = submit("Stray cattle");
        // The politician is logged in after newUser, so the next call marks the issue as that
        // worker's.
        Who pol = newUser("POL");
        call("markWorkingIssueStatus", issue, "workerType", "POL");
        // Logs back in as the owner and clears the store, so the discussion starts with no local
        // comments.
        as(owner);
        ViewIssueDiscussionFragment f = tab(open(issue, ViewIssueDetailActivity.DISCUSS_TAB), ViewIssueDiscussionFragment.class);
        // Runs the sync services the tab started, so the fetch ends and the empty text can show.
        runServices();
        waitVisible(f.getView(), R.id.list_status);
        assertEquals(app.getString(R.string.discuss_list_empty), text(f.getView(), R.id.list_status));

        // The owner's comment: shown at once as sending, then delivered with the server's time.
        ((EditText) f.getView().findViewById(R.id.discuss_text_message)).setText("  Thanks,   please hurry ");
        f.getView().findViewById(R.id.discuss_btn_post_comment).performClick();
        TestSupport.idleUntil(() -> f.getListAdapter().getCount() == 1, WAIT);
        assertEquals(View.GONE, f.getView().findViewById(R.id.list_status).getVisibility());
        // The local status is "1" before the services run and turns to "2" once they have sent the
        // comment.
        assertEquals("1", comment(issue, "status"));
        assertEquals(View.VISIBLE, row(f.getListView(), 0).findViewById(R.id.status).getVisibility());
        // The post only queued a service; running it sends the comment.
        runServices();
        TestSupport.idleUntil(() -> "2".equals(comment(issue, "status")), WAIT);
        JSONObject posted = masterQuery("classes/IssueComment", "{\"issueId\":\"" + issue.get("objectId") + "\"}").getJSONObject(0);
        assertEquals("Thanks, please hurry", posted.getString("message"));
        assertTrue(posted.getBoolean("isIssueOwner"));
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The server's createdAt is parsed as ISO time in UTC and formatted the app's way; the
        // local row must hold that value, not the client's time.
        assertEquals(Utils.formatDateTime(iso.parse(posted.getString("createdAt"))), comment(issue, "createdAt"));
        TestSupport.idleUntil(() -> row(f.getListView(), 0).findViewById(R.id.time).getVisibility() == View.VISIBLE, WAIT);

        // The worker answers; the tab fetches what came after its newest comment.
        ParseUser.logIn(pol.name, TestSupport.PASSWORD);
        call("postNewIssueComment", issue, "message", "On it from Monday");
        ParseUser.logIn(owner.name, TestSupport.PASSWORD);
        ViewIssueDetailActivity a = open(issue, ViewIssueDetailActivity.DISCUSS_TAB);
        ViewIssueDiscussionFragment g = tab(a, ViewIssueDiscussionFragment.class);
        // Runs the fetch the reopened tab queued, which adds only the worker's newer comment,
        // giving two rows.
        runServices();
        TestSupport.idleUntil(() -> g.getListAdapter().getCount() == 2, WAIT);
        View answer = row(g.getListView(), 1);
        assertEquals(pol.profile.get("profileName"), text(answer, R.id.ownerName));
        assertEquals("On it from Monday", text(answer, R.id.message));
        // The newest local row is the worker's, and it keeps the worker's party name.
        assertEquals("Bharatiya Janata Party", comment(issue, "partyName"));

        View mute = a.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_ntfn);
        assertEquals(View.VISIBLE, mute.getVisibility());
        mute.performClick();
        // Muting adds the issue id to the list kept in the preferences; the list held nothing
        // before, because as cleared the file.
        assertEquals(Arrays.asList((String) issue.get("objectId")), Utils.getStringArrayListPref(
                "discuss_mute_notify_sound_list", app.getSharedPreferences(PREFS, 0)));
    }

    @Test
    public void ownerClosesTheIssueRatesWorkersAndSupportsTheGoodOnes() throws Exception {
        Who owner = newUser("COM");
        HashMap<String, Object> issue = submit("No water supply");
        // The first politician marks working and then resolved; the second marks resolved without
        // marking working.
        Who first = newUser("POL");
        call("markWorkingIssueStatus", issue, "workerType", "POL");
        call("markResolvedIssueStatus", issue, "workerType", "POL");
        Who second = newUser("POL");
        call("markResolvedIssueStatus", issue, "workerType", "POL");
        as(owner);
        HashMap<String, Object> support = new HashMap<>();
        support.put("profileId", second.profile.get("profileId"));
        // The owner supports the second worker before opening, so the later offer for that worker
        // leads to the already-supporting toast.
        ParseCloud.callFunction("supportWorker", support);
        ViewIssueWorkerListFragment f = tab(open(issue, ViewIssueDetailActivity.WORKER_TAB), ViewIssueWorkerListFragment.class);
        waitRowStatus(f, 2, R.string.worker_status_marked_resolved);
        // The question names the count of workers who marked it resolved, here 2.
        assertEquals(app.getString(R.string.issue_worker_list_text_resolved_question_multiple_additional_info, 2),
                text(f.getView(), R.id.issue_worker_list_text_resolved_question_additional_info));

        f.getView().findViewById(R.id.issue_worker_list_btn_resolved_yes).performClick();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        // Closing sets status 7 both in the local row and on the server.
        TestSupport.idleUntil(() -> col(issue, "status") == 7, WAIT);
        assertEquals(7, masterRest("GET", "classes/Issue/" + issue.get("objectId"), null).getInt("status"));
        // The first worker's log status is expected to be 4 once the owner has closed the issue.
        assertEquals(4, workStatus(issue, first));
        assertEquals(View.GONE, f.getView().findViewById(R.id.issue_worker_list_btn_resolved_question_layout).getVisibility());
        // Closes the tip dialog that follows closing, so that the review dialogs come next.
        ShadowDialog.getLatestDialog().findViewById(R.id.issue_worker_review_tip_button_ok).performClick();

        // A rating under 5 needs a reason; a good one offers support.
        Dialog review = respond(f, first, 4);
        Button submit = (Button) review.findViewById(R.id.issue_worker_review_button_submit);
        // Submitting a rating of 4 with no reason puts the error on the field and keeps the dialog
        // open.
        submit.performClick();
        EditText reason = (EditText) review.findViewById(R.id.issue_worker_review_input_comment);
        assertEquals(app.getString(R.string.error_issue_worker_review_feedback_empty), String.valueOf(reason.getError()));
        assertTrue(review.isShowing());
        reason.setText("Fixed, but late");
        submit.performClick();
        waitSupportOffer();
        // Exactly one IssueWorkerReview row for this worker is expected, holding the rating and
        // the reason.
        JSONObject saved = masterQuery("classes/IssueWorkerReview", "{\"workerId\":\"" + first.userId + "\"}").getJSONObject(0);
        assertEquals(4, saved.getInt("rating"));
        assertEquals("Fixed, but late", saved.getString("review"));
        // Accepting the offer supports the worker; the toast names that worker's profile name.
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitToast(app.getString(R.string.toast_user_support_worker, first.profile.get("profileName")));

        // A 5 needs no reason; supporting a worker one already supports is 924.
        respond(f, second, 5).findViewById(R.id.issue_worker_review_button_submit).performClick();
        waitSupportOffer();
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        waitToast(app.getString(R.string.toast_user_already_supporting_worker, second.profile.get("profileName")));
    }

    @Test
    public void workerAddsProgressPhotosThatTheOwnerThenSees() throws Exception {
        Who owner = newUser("COM");
        HashMap<String, Object> issue = submit("Fallen tree");
        Who pol = newUser("POL");
        // The politician is the current user here, so the issue is marked as that worker's.
        call("markWorkingIssueStatus", issue, "workerType", "POL");
        // No log-in is needed; only the preferences and the local store are reset.
        as(pol);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ViewIssueDetailActivity a = open(issue, ViewIssueDetailActivity.WORKER_TAB);
        ViewIssueWorkerListFragment f = tab(a, ViewIssueWorkerListFragment.class);
        waitRowStatus(f, 1, R.string.worker_status_in_progress);
        // For the worker, the row's single proof button reads add progress and opens the proof
        // page to edit.
        TextView add = (TextView) row(f.getListView(), 0).findViewById(R.id.proof_single_button);
        assertEquals(app.getString(R.string.button_add_progress), add.getText().toString());
        add.performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals("com.elletia.pagemode.edit", edit.getStringExtra("com.elletia.pagemode"));
        // The proof page is built from the captured Intent so it can be driven directly.
        ResolutionProofActivity p = Robolectric.buildActivity(ResolutionProofActivity.class, edit).setup().get();
        View bar = p.getSupportActionBar().getCustomView();
        bar.findViewById(R.id.actionbar_btn_add_photo).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Lets the choice start its activity, so that getNextStartedActivityForResult finds it.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult gallery = shadowOf(p).getNextStartedActivityForResult();
        // Returns the photo file's URI as the picked image; the grid should then hold one item.
        shadowOf(p).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo("proof"))));
        assertEquals(1, ((GridView) p.findViewById(R.id.gridview)).getAdapter().getCount());
        bar.findViewById(R.id.actionbar_btn_save).performClick();
        // Saving uploads before the page finishes, so the test waits for it to close.
        TestSupport.idleUntil(p::isFinishing, WAIT);
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        HashMap<String, Object> get = new HashMap<>();
        get.put("issueId", issue.get("objectId"));
        get.put("workerId", pol.userId);
        // Reads the saved proofs back from the server to compare URLs with the owner's view.
        HashMap<String, Object> proofs = ParseCloud.callFunction("getResolutionProof", get);
        ArrayList<ParseFile> files = (ArrayList<ParseFile>) proofs.get("resolutionProofList");
        assertEquals(1, files.size());

        // Logs in as the owner and clears the store, so the workers tab is fetched again.
        as(owner);
        a = open(issue, ViewIssueDetailActivity.WORKER_TAB);
        ViewIssueWorkerListFragment o = tab(a, ViewIssueWorkerListFragment.class);
        waitRowStatus(o, 1, R.string.worker_status_in_progress);
        // For the owner, the same button opens the page to view it, with the saved file URLs.
        row(o.getListView(), 0).findViewById(R.id.proof_single_button).performClick();
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("com.elletia.pagemode.view", view.getStringExtra("com.elletia.pagemode"));
        assertEquals(Arrays.asList(files.get(0).getUrl()), view.getStringArrayListExtra("com.elletia.resolutionproof.urlList"));
        p = Robolectric.buildActivity(ResolutionProofActivity.class, view).setup().get();
        assertEquals(1, ((GridView) p.findViewById(R.id.gridview)).getAdapter().getCount());
        // In view mode the add photo button is hidden.
        assertEquals(View.GONE, p.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_btn_add_photo).getVisibility());
    }

    // ----- fixtures -----

    /** A user as setup leaves one: login name, worker type (COM or POL) and setupProfile's result. */
    private static final class Who {
        /**
         * name is used with TestSupport.PASSWORD to log in again; userId is matched against the
         * userId and workerId columns on the server.
         */
        String name, type, userId;
        HashMap<String, Object> profile;
    }

    /** Signs up a new user and sets up the profile as SetupProfileActivity does (a POL in ward 1). */
    private static Who newUser(String type) throws ParseException {
        Who w = new Who();
        w.type = type;
        // Every user gets the same party and ward; System.nanoTime keeps the profile names, and so
        // the row lookups in respond, apart.
        w.profile = TestSupport.setUpProfile(type, "Neta " + System.nanoTime(), "IND", "partyBJP", "wardPMC01", null);
        // Read right after setup, which leaves the new user as the current one.
        w.name = ParseUser.getCurrentUser().getUsername();
        w.userId = ParseUser.getCurrentUser().getObjectId();
        return w;
    }

    /** Logs in as w with the preferences setup wrote and an empty local store, as after a log-in. */
    private Who as(Who w) throws ParseException {
        // Logs in only when someone else is current, skipping a needless round trip when the user
        // is already logged in.
        if (!w.name.equals(ParseUser.getCurrentUser().getUsername())) ParseUser.logIn(w.name, TestSupport.PASSWORD);
        // Any type other than COM counts as a worker.
        boolean worker = !"COM".equals(w.type);
        // Cleared first so that no key of the previous user survives; only a worker gets a profile
        // id.
        app.getSharedPreferences(PREFS, 0).edit().clear()
                .putBoolean("backup_isworker", worker).putString("backup_worker_type", w.type)
                .putString("backup_profile_id", worker ? (String) w.profile.get("profileId") : null)
                .putString("backup_profile_name", (String) w.profile.get("profileName"))
                .putString("backup_party_name", (String) w.profile.get("partyName")).commit();
        // With the local store empty, the next open must fetch the issue from the server.
        Utils.clearSqlLite(resolver);
        return w;
    }

    /** The current user reports an issue at a point in ward 1, as SyncIssueFeed.pushNew submits it. */
    private static HashMap<String, Object> submit(String title, File... photos) throws ParseException {
        HashMap<String, Object> p = new HashMap<>();
        p.put("title", title);
        // The description and location are fixed because the detail and share assertions expect
        // these exact strings.
        p.put("description", "Deep and wide");
        p.put("geoPoint", new ParseGeoPoint(18.515, 73.855));
        p.put("address", "Kasba Peth, Pune");
        // createdAt is the client's time; the server's own createdAt is what the comment test
        // compares against.
        p.put("createdAt", Utils.formatDateTime(new Date()));
        p.put("appVersion", 1);
        ArrayList<ParseFile> files = new ArrayList<>();
        for (File photo : photos) {
            // Each photo is uploaded as its own file before the cloud call, so the call sends only
            // references.
            ParseFile f = new ParseFile("original", Utils.convertFileToByteArray(photo.getPath()));
            f.save();
            files.add(f);
        }
        // mediaFiles is left out entirely when there are no photos.
        if (photos.length > 0) p.put("mediaFiles", files);
        // The returned map supplies objectId and serialNumber to every later helper.
        return ParseCloud.callFunction("submitIssue", p);
    }

    /**
     * Fetches the issue into the local store as the list's serial search does (unless it is there),
     * then opens it on the tab as the list does.
     */
    private ViewIssueDetailActivity open(HashMap<String, Object> issue, int tab) throws Exception {
        String id = (String) issue.get("objectId");
        // Looks up the local row by server id; an empty result means the store was cleared or the
        // issue was never fetched.
        Cursor c = resolver.query(IssueFeed.CONTENT_URI, null, "objectId = ?", new String[]{id}, null);
        if (c.getCount() == 0) {
            HashMap<String, Object> p = new HashMap<>();
            // These are the params that the list's serial-number search sends; the search text is
            // the serial number.
            p.put("fetchType", 3);
            p.put("fetchNew", true);
            p.put("fetchLimit", 10);
            p.put("searchText", String.valueOf(issue.get("serialNumber")));
            new SyncIssueFeed(app).pullNew(p);
            // The first cursor is closed before querying again, so that it is not left open.
            c.close();
            c = resolver.query(IssueFeed.CONTENT_URI, null, "objectId = ?", new String[]{id}, null);
        }
        // This expects the row to exist now; if the fetch found nothing, reading the columns
        // fails.
        c.moveToFirst();
        // The extras are those the list passes: local id, serial number, a date formatted from the
        // local createdAt, and the tab to show.
        Intent i = new Intent(app, ViewIssueDetailActivity.class)
                .putExtra("com.elletia.id", id)
                .putExtra("com.elletia.extra.localId", c.getInt(c.getColumnIndex("_id")))
                .putExtra("com.elletia.extra.issue.serialno", c.getLong(c.getColumnIndex("serialNumber")))
                .putExtra("com.elletia.date", Utils.formatSqlLiteDate(c.getString(c.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"))
                .putExtra(Constants.PUSH_INTENT_EXTRA_SWITCH_TAB, tab);
        c.close();
        ViewIssueDetailActivity a = Robolectric.buildActivity(ViewIssueDetailActivity.class, i).setup().get();
        // Runs the main looper's pending work so that the tabs and their first views exist before
        // the test uses them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** A column of the issue's local row. */
    private int col(HashMap<String, Object> issue, String column) {
        // Reads one column of the first matching row as an int; the cursor is closed even when the
        // read fails.
        try (Cursor c = resolver.query(IssueFeed.CONTENT_URI, new String[]{column}, "objectId = ?",
                new String[]{(String) issue.get("objectId")}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The worker's status on the issue by the server's log: the latest of codes 1 to 5. */
    private static int workStatus(HashMap<String, Object> issue, Who worker) throws Exception {
        // Filters the IssueStatusLog rows for this issue and worker to codes 1 through 5 and reads
        // the first result's code.
        return masterQuery("classes/IssueStatusLog", "{\"issueId\":\"" + issue.get("objectId") + "\",\"userId\":\"" + worker.userId
                + "\",\"statusCode\":{\"$gte\":1,\"$lte\":5}}").getJSONObject(0).getInt("statusCode");
    }

    /** Opens the issue afresh and returns the review status the reporter sees once it is fetched. */
    private String reviewStatus(HashMap<String, Object> issue) throws Exception {
        View d = tab(open(issue, ViewIssueDetailActivity.DETAIL_TAB), ViewIssueDetailFragment.class).getView();
        // The progress bar hides when the review status fetch ends; reading earlier would return
        // the old text.
        TestSupport.idleUntil(() -> d.findViewById(R.id.issue_detail_progressbar_fetch_review_status).getVisibility()
                == View.GONE, WAIT);
        return text(d, R.id.issue_detail_text_review_status);
    }

    private static void waitVisible(View root, int id) throws InterruptedException {
        TestSupport.idleUntil(() -> root.findViewById(id).getVisibility() == View.VISIBLE, WAIT);
    }

    private void waitText(View root, int id, int stringId) throws InterruptedException {
        TestSupport.idleUntil(() -> app.getString(stringId).equals(text(root, id)), WAIT);
    }

    private void waitToast(int stringId) throws InterruptedException {
        waitToast(app.getString(stringId));
    }

    private static void waitToast(String text) throws InterruptedException {
        TestSupport.idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT);
    }

    /** Waits for the workers tab to list count workers, the first with the status. */
    private void waitRowStatus(ViewIssueWorkerListFragment workers, int count, int stringId) throws InterruptedException {
        // All four conditions must hold at once: the list is shown, the adapter is set, the row
        // count matches, and the first row has the status text.
        TestSupport.idleUntil(() -> workers.getListView().getVisibility() == View.VISIBLE
                && workers.getListAdapter() != null && workers.getListAdapter().getCount() == count
                && app.getString(stringId).equals(text(row(workers.getListView(), 0), R.id.work_status)), WAIT);
    }

    /** A row of the list as laid out on a 480 px wide screen. */
    private static View row(ListView list, int position) {
        // A ListView has no child views until it is measured and laid out; 4000 px of height at
        // most lets every row in these tests be created.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        // Maps the adapter position to a child index; with the first visible position 0, position
        // 1 is child 1.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Clicks a button of the dialog shown last. */
    private static void dialogButton(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Runs the click's posted work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps share, then the picker's target, and returns the Intent it started. */
    private static Intent shareVia(ViewIssueDetailActivity a, View share, int target) {
        share.performClick();
        // Lets the picker dialog appear before pick reads the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return pick(a, target);
    }

    /** Taps a target of the share picker shown and returns the Intent it started. */
    private static Intent pick(ViewIssueDetailActivity a, int target) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, target, target);
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if the chosen target started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(ViewIssueDetailActivity a, Class<T> type) {
        // Returns the first added fragment of the type; it fails if the pager has not added that
        // tab.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) if (type.isInstance(f)) return (T) f;
        throw new AssertionError(type + " not added");
    }

    private static String text(View root, int id) {
        // The view must be a TextView; the text is turned into a String for comparison.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Calls a cloud function of the issue as the current user, with one more param. */
    private static void call(String function, HashMap<String, Object> issue, String key, Object value) throws ParseException {
        // Runs as whoever is logged in, so callers log in or create the acting user first.
        HashMap<String, Object> p = new HashMap<>();
        p.put("issueId", issue.get("objectId"));
        p.put(key, value);
        ParseCloud.callFunction(function, p);
    }

    /** Runs the services started so far, one after the other as SyncIntentService's queue does. */
    private void runServices() {
        // Reads the queue again on each pass, so services started while handling an earlier one
        // are also run, in the order they started.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // handleIntent runs each service synchronously on the test thread.
            Robolectric.buildIntentService(SyncIntentService.class, i).create().handleIntent();
        }
        // Idles the looper so the UI updates the services posted take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A column of the issue's newest local comment. */
    private String comment(HashMap<String, Object> issue, String column) {
        // Sorted by _id in descending order, so the first row is the most recently inserted
        // comment.
        try (Cursor c = resolver.query(IssueComment.CONTENT_URI, new String[]{column}, "issueId = ?",
                new String[]{(String) issue.get("objectId")}, "_id DESC")) {
            c.moveToFirst();
            // Read as a string, so status values compare as "1" or "2".
            return c.getString(0);
        }
    }

    /** Waits for the offer to support the worker that follows a good rating. */
    private static void waitSupportOffer() throws InterruptedException {
        // The wait only works while the review dialog itself is not an AlertDialog; otherwise it
        // would end at once.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, WAIT);
    }

    /** Taps Respond on the worker's row and rates; returns the review dialog. */
    private static Dialog respond(ViewIssueWorkerListFragment f, Who worker, int rating) {
        ListView list = f.getListView();
        // Finds the worker's row by profile name, since the order of rows is not fixed here.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View r = row(list, i);
            if (worker.profile.get("profileName").equals(text(r, R.id.worker_name))) {
                r.findViewById(R.id.respond_comment).performClick();
                Dialog d = ShadowDialog.getLatestDialog();
                ((RatingBar) d.findViewById(R.id.issue_worker_review_input_rating)).setRating(rating);
                return d;
            }
        }
        // Reached only when no row shows the worker's profile name.
        throw new AssertionError("no row for " + worker.name);
    }

    /** A small JPEG, as a camera or gallery leaves one. */
    private File photo(String name) throws Exception {
        // The file lives in the cache directory; an existing file with the same name is
        // overwritten.
        File f = new File(app.getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // An 8 by 6 pixel bitmap compressed as JPEG at quality 90 keeps the upload small but
            // valid.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }
}
