/*
 * Exercises the content provider behind the sync authority through a ContentResolver, as the sync
 * and list code query it. One batch inserts issues, a profile, a party, buzz posts and comments.
 * The queries those callers run are then replayed against these rows. The steps share the store of
 * the Robolectric application and run in a fixed order within one method, so each later assertion
 * depends on rows written or changed before it. The last step empties every table. The private
 * builders produce only insert operations, filled with the columns those queries read.
 */
package com.elletia.network.sync.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.elletia.model.BuzzFeed;
import com.elletia.model.IssueComment;
import com.elletia.model.IssueFeed;
import com.elletia.model.PartyFeed;
import com.elletia.model.PublicProfile;
import com.elletia.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The local store as the sync code, the lists and the push receiver use it, through the provider
 * the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomContentProviderTest {
    /**
     * Must match the authority the provider is registered under, or applyBatch finds no provider
     * for the batch.
     */
    private static final String AUTHORITY = "com.elletia.network.sync.syncadapter";

    /**
     * Resolved from the Robolectric application, so calls reach the provider registered from the
     * manifest.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Test
    public void storesAndQueriesFeedRowsAsTheSyncDoes() throws Exception {
        // Both timestamps carry nonzero milliseconds, so the MAX/MIN check below fails if the
        // stored text loses the .SSS part of the pattern.
        Date older = new Date(1488700000123L);
        Date newer = new Date(1488800000456L);
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(issueInsert("iss1", 101, older, false));
        batch.add(issueInsert("iss2", 102, newer, false));
        // iss3 is a profile-feed row created now. It is left out of the main-feed date range but
        // still counts in the queries that do not filter on the feed flag.
        batch.add(issueInsert("iss3", 103, new Date(), true));
        batch.add(ContentProviderOperation.newInsert(PublicProfile.CONTENT_URI)
                .withValue("objectId", "prof1").withValue("profileName", "Asha Rao").withValue("version", 1).build());
        batch.add(ContentProviderOperation.newInsert(PartyFeed.CONTENT_URI)
                .withValue("objectId", "party1").withValue("symbolThumb", "http://x/flag.png").withValue("version", 1).build());
        batch.add(buzzInsert("buzz1", "prof1", "party1", older));
        // buzz2 names a profile that is never inserted and has no party, so the buzz list must
        // still return it with null joined columns.
        batch.add(buzzInsert("buzz2", "profUnknown", null, newer));
        batch.add(commentInsert("iss1", "first", older));
        batch.add(commentInsert("iss1", "second", newer));
        // All nine inserts go through one applyBatch call.
        resolver.applyBatch(AUTHORITY, batch);

        // The pull's id lookup and its newest/oldest main-feed dates.
        Cursor c = resolver.query(IssueFeed.CONTENT_URI, new String[]{"objectId", "issueForProfileFeed"},
                "objectId IN (" + Utils.convertListToLiteral(Arrays.asList("iss1", "iss3", "other")) + " )", null, "objectId");
        // The IN list holds iss1, iss3 and an id that is not stored, so two rows match. Ordered by
        // objectId the last is iss3, whose flag reads back as 1 from the boolean true written in
        // issueInsert.
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals(1, c.getInt(1));
        c.close();
        // Only iss1 and iss2 pass the main-feed filter, so MAX gives newer and MIN gives older.
        // Comparing the parsed Dates with the originals checks that the stored text round-trips to
        // the millisecond.
        c = resolver.query(IssueFeed.CONTENT_URI, new String[]{"MAX(createdAt) AS recent_date", "MIN(createdAt) AS oldest_date"},
                "issueForProfileFeed = 0 AND objectId IS NOT NULL", null, null);
        c.moveToFirst();
        assertEquals(newer, Utils.formatStringToDate(c.getString(0), "yyyy-MM-dd HH:mm:ss.SSS"));
        assertEquals(older, Utils.formatStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss.SSS"));
        c.close();

        // An update through the row's item URI changes that row only; the serial lookup finds it.
        Cursor found = Utils.getLocalIssueCursorBySerial(101, RuntimeEnvironment.getApplication());
        Uri itemUri = IssueFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(found.getInt(0))).build();
        found.close();
        // Only iss1 gets status 10; iss2 and iss3 keep the status 2 written by issueInsert.
        resolver.applyBatch(AUTHORITY, new ArrayList<>(Arrays.asList(
                ContentProviderOperation.newUpdate(itemUri).withValue("status", 10).build())));
        // Of the two rows left, iss3 was created now, so it sorts first by createdAt descending.
        c = resolver.query(IssueFeed.CONTENT_URI, new String[]{"objectId"}, "status != ?", new String[]{"10"}, "createdAt DESC");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("iss3", c.getString(0));
        c.close();
        // A serial with no stored row yields null, not an empty cursor.
        assertNull(Utils.getLocalIssueCursorBySerial(999, RuntimeEnvironment.getApplication()));

        // The nearby buzz list: joined with the author's profile and party, also without them.
        c = resolver.query(BuzzFeed.CONTENT_URI, new String[]{BuzzFeed.QUAL_TABLE_COLUMNS[1], BuzzFeed.QUAL_TABLE_COLUMNS[4],
                        BuzzFeed.QUAL_TABLE_COLUMNS[7], PublicProfile.addPrefix("profileName"), PartyFeed.addPrefix("symbolThumb")},
                BuzzFeed.addPrefix("buzzForProfileFeed") + " = 0 AND " + BuzzFeed.addPrefix("isRemoved") + " = 0", null,
                "createdAt DESC");
        // Both buzz rows pass the filter: buzz1 joins prof1 and party1, and buzz2 is kept with
        // null joined columns. Joined columns come back under prefixed names such as
        // PublicProfile_profileName and Party_symbolThumb, while buzz columns keep their bare
        // names.
        assertEquals(2, c.getCount());
        // buzz2 is newer, so it comes first.
        c.moveToFirst();
        assertEquals("buzz2", c.getString(c.getColumnIndexOrThrow("objectId")));
        assertNull(c.getString(c.getColumnIndexOrThrow("PublicProfile_profileName")));
        c.moveToNext();
        assertEquals("message buzz1", c.getString(c.getColumnIndexOrThrow("message")));
        assertEquals("Asha Rao", c.getString(c.getColumnIndexOrThrow("PublicProfile_profileName")));
        assertEquals("http://x/flag.png", c.getString(c.getColumnIndexOrThrow("Party_symbolThumb")));
        c.close();

        // The discussion's newest comment first; a delete through its item URI also meets the selection.
        c = resolver.query(IssueComment.CONTENT_URI, IssueComment.TABLE_COLUMNS, "issueId = ?", new String[]{"iss1"},
                "createdAt DESC");
        // Both comments belong to iss1, and the newer one is first.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // Column 10 of TABLE_COLUMNS is read as the createdAt text and column 0 as the row id for
        // the item URI.
        assertEquals(Utils.formatDateTime(newer), c.getString(10));
        Uri commentUri = IssueComment.CONTENT_URI.buildUpon().appendPath(c.getString(0)).build();
        // The item URI and the selection apply together. A selection naming another issue deletes
        // nothing, and the matching one deletes exactly that comment, leaving one of the two.
        assertEquals(0, resolver.delete(commentUri, "issueId = ?", new String[]{"iss2"}));
        assertEquals(1, resolver.delete(commentUri, "issueId = ?", new String[]{"iss1"}));
        c.close();
        assertEquals(1, count(IssueComment.CONTENT_URI));

        // Log-out empties every table.
        Utils.clearSqlLite(resolver);
        for (Uri uri : new Uri[]{IssueFeed.CONTENT_URI, BuzzFeed.CONTENT_URI, IssueComment.CONTENT_URI,
                PublicProfile.CONTENT_URI, PartyFeed.CONTENT_URI}) {
            assertEquals(uri.toString(), 0, count(uri));
        }
    }

    /**
     * Counts every row of a table with null projection and selection, and closes the cursor before
     * returning.
     */
    private int count(Uri uri) {
        Cursor c = resolver.query(uri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Builds an issue insert with status 2 and dirtyFlag 0. createdAt is written in the
     * formatDateTime text form, which the MIN/MAX and ordering queries compare.
     */
    private static ContentProviderOperation issueInsert(String objectId, long serial, Date createdAt, boolean forProfile) {
        return ContentProviderOperation.newInsert(IssueFeed.CONTENT_URI)
                .withValue("issueForProfileFeed", forProfile).withValue("serialNumber", serial)
                .withValue("objectId", objectId).withValue("title", "title " + objectId).withValue("status", 2)
                .withValue("createdAt", Utils.formatDateTime(createdAt)).withValue("dirtyFlag", 0).build();
    }

    /**
     * Builds a main-feed, not-removed buzz insert; profileId and partyId may name rows that do not
     * exist, or be null.
     */
    private static ContentProviderOperation buzzInsert(String objectId, String profileId, String partyId, Date createdAt) {
        return ContentProviderOperation.newInsert(BuzzFeed.CONTENT_URI)
                .withValue("objectId", objectId).withValue("profileId", profileId).withValue("partyId", partyId)
                .withValue("message", "message " + objectId).withValue("createdAt", Utils.formatDateTime(createdAt))
                .withValue("buzzForProfileFeed", false).withValue("isRemoved", 0).build();
    }

    /**
     * Builds a status-2 comment for the given issue. The test orders and deletes these rows by
     * createdAt and issueId.
     */
    private static ContentProviderOperation commentInsert(String issueId, String message, Date createdAt) {
        return ContentProviderOperation.newInsert(IssueComment.CONTENT_URI)
                .withValue("createdAt", Utils.formatDateTime(createdAt)).withValue("issueId", issueId)
                .withValue("message", message).withValue("status", 2).build();
    }
}
