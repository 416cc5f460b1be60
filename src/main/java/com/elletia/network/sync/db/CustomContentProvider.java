/*
 * Exposes the local SQLite store through Android's content-provider interface. A static UriMatcher
 * turns each incoming URI into one of ten route codes: one list route and one single-row route for
 * each of five tables. Every public method switches on that code. Reads build their SQL through
 * SelectionBuilder against a single table, except buzz-feed reads, which use an SQLiteQueryBuilder
 * that left-joins profile and party rows and renames their columns through a shared projection
 * map. insert, delete and update each call notifyChange on the request URI, so cursors that query
 * registered with setNotificationUri can refresh.
 */
package com.elletia.network.sync.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elletia.model.BuzzFeed;
import com.elletia.model.IssueComment;
import com.elletia.model.IssueFeed;
import com.elletia.model.PartyFeed;
import com.elletia.model.PublicProfile;

import java.util.HashMap;

public class CustomContentProvider extends ContentProvider {
    /**
     * Created in onCreate and shared by every call; SQLiteOpenHelper opens or creates feed.db
     * lazily on the first getReadableDatabase or getWritableDatabase call, not at construction.
     */
    private CustomDatabaseHelper mDatabaseHelper;

    /**
     * Content authority for this provider.
     */
    public static final String CONTENT_AUTHORITY = "com.elletia.network.sync.syncadapter";

    /**
     * Base URI. (content://com.elletia.network.sync.syncadapter)
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Routes
    private static final int ISSUE_ENTRIES = 1;
    /**
     * Each table has an odd code for its list URI and the next even code for its single-row URI;
     * the values only need to be distinct from each other and from UriMatcher.NO_MATCH.
     */
    private static final int ISSUE_ENTRIES_ID = 2;

    private static final int BUZZ_ENTRIES = 3;
    private static final int BUZZ_ENTRIES_ID = 4;

    private static final int PROFILE_ENTRIES = 5;
    private static final int PROFILE_ENTRIES_ID = 6;

    private static final int PARTY_ENTRIES = 7;
    private static final int PARTY_ENTRIES_ID = 8;

    private static final int ISSUE_COMMENT_ENTRIES = 9;
    private static final int ISSUE_COMMENT_ENTRIES_ID = 10;

    /**
     * Starts from NO_MATCH, so a URI with an unknown authority or path matches no route, and every
     * switch below reaches its default branch and throws UnsupportedOperationException.
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Matcher for incoming URIs.
     */
    static {
        // issuefeed
        sUriMatcher.addURI(CONTENT_AUTHORITY, "issuefeed", ISSUE_ENTRIES);
        // The '*' wildcard matches any single path segment, not only digits, so both issuefeed/42
        // and issuefeed/abc route to ISSUE_ENTRIES_ID; the segment is later read with
        // getLastPathSegment and used as the _id value.
        sUriMatcher.addURI(CONTENT_AUTHORITY, "issuefeed/*", ISSUE_ENTRIES_ID);

        // BuzzFeed
        sUriMatcher.addURI(CONTENT_AUTHORITY, "buzzfeed", BUZZ_ENTRIES);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "buzzfeed/*", BUZZ_ENTRIES_ID);

        // profile
        sUriMatcher.addURI(CONTENT_AUTHORITY, "publicprofile", PROFILE_ENTRIES);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "publicprofile/*", PROFILE_ENTRIES_ID);

        // political-party
        sUriMatcher.addURI(CONTENT_AUTHORITY, "partyfeed", PARTY_ENTRIES);
        // The partyfeed paths are served from the table named Party, just as the issuefeed paths
        // are served from the table named Issue.
        sUriMatcher.addURI(CONTENT_AUTHORITY, "partyfeed/*", PARTY_ENTRIES_ID);

        // Issue Comment
        sUriMatcher.addURI(CONTENT_AUTHORITY, "issuecomment", ISSUE_COMMENT_ENTRIES);
        sUriMatcher.addURI(CONTENT_AUTHORITY, "issuecomment/*", ISSUE_COMMENT_ENTRIES_ID);

    }

    @Override
    public boolean onCreate() {
        // Only constructs the helper; no database is opened here, so opening or schema errors
        // surface on the first query, insert, delete or update. Returning true reports a
        // successful start to the platform.
        mDatabaseHelper = new CustomDatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Follows the Android convention: vnd.android.cursor.dir for list URIs that may return
        // many rows, and vnd.android.cursor.item for single-row URIs. The party types say party
        // rather than the path name partyfeed.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ISSUE_ENTRIES:
                return "vnd.android.cursor.dir/com.elletia.db.issuefeed.entries";
            case ISSUE_ENTRIES_ID:
                return "vnd.android.cursor.item/com.elletia.db.issuefeed.entry";
            case BUZZ_ENTRIES:
                return "vnd.android.cursor.dir/com.elletia.db.buzzfeed.entries";
            case BUZZ_ENTRIES_ID:
                return "vnd.android.cursor.item/com.elletia.db.buzzfeed.entry";
            case PROFILE_ENTRIES:
                return "vnd.android.cursor.dir/com.elletia.db.publicprofile.entries";
            case PROFILE_ENTRIES_ID:
                return "vnd.android.cursor.item/com.elletia.db.publicprofile.entry";
            case PARTY_ENTRIES:
                return "vnd.android.cursor.dir/com.elletia.db.party.entries";
            case PARTY_ENTRIES_ID:
                return "vnd.android.cursor.item/com.elletia.db.party.entry";
            case ISSUE_COMMENT_ENTRIES:
                return "vnd.android.cursor.dir/com.elletia.db.issuecomment.entries";
            case ISSUE_COMMENT_ENTRIES_ID:
                return "vnd.android.cursor.item/com.elletia.db.issuecomment.entry";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Builds BuzzFeed LEFT OUTER JOIN PublicProfile on profileId = the profile's objectId, then
     * LEFT OUTER JOIN Party on partyId = the party's objectId. Left joins keep every buzz row even
     * when no profile or party matches, and the joined columns then come back null. Names are
     * qualified through each model's addPrefix because all three tables share columns such as _id,
     * objectId and createdAt.
     */
    private void setupBuzzQueryBuilder(SQLiteQueryBuilder queryBuilder) {
        String joinedTables = "BuzzFeed" +
                " LEFT OUTER JOIN " + "PublicProfile" + " ON (" +
                BuzzFeed.addPrefix("profileId") + " = " +
                PublicProfile.addPrefix("objectId") +
                ")" +
                " LEFT OUTER JOIN " + "Party" + " ON (" +
                BuzzFeed.addPrefix("partyId") + " = " +
                PartyFeed.addPrefix("objectId") +
                ")";

        queryBuilder.setTables(joinedTables);
        // With a projection map set, SQLiteQueryBuilder translates each requested column through
        // mColumnMap, so callers must request the prefixed names that are its keys; a name absent
        // from the map is rejected instead of being passed through.
        queryBuilder.setProjectionMap(mColumnMap);
    }

    /**
     * Built once at class load from the model column lists and shared by every buzz query; after
     * that it is only read.
     */
    private static final HashMap<String, String> mColumnMap = buildColumnMap();

    /**
     * Keys are prefixed column names, and values are that name plus an alias. BuzzFeed columns are
     * aliased back to their bare name, so a cursor reads objectId for the buzz row itself. Profile
     * and party columns get an alias made by replacing each '.' in the prefixed name with the
     * model's ALIAS_JOINER, which keeps them apart from the bare BuzzFeed names.
     */
    private static HashMap<String, String> buildColumnMap() {
        HashMap<String, String> map = new HashMap<String, String>();

        for (String column : BuzzFeed.TABLE_COLUMNS) {
            String value = BuzzFeed.addPrefix(column);
            map.put(value, value + " as " + column);
        }

        for (String column : PublicProfile.TABLE_COLUMNS) {
            String value = PublicProfile.addPrefix(column);
            String alias = value.replace(".", PublicProfile.ALIAS_JOINER);
            map.put(value, value + " AS " + alias);
        }

        for (String column : PartyFeed.TABLE_COLUMNS) {

            String value = PartyFeed.addPrefix(column);
            String alias = value.replace(".", PartyFeed.ALIAS_JOINER);
            map.put(value, value + " AS " + alias);
        }

        return map;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Each route uses only one of the two builders: SelectionBuilder for single-table reads,
        // queryBuilder for the buzz-feed join.
        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        final SelectionBuilder builder = new SelectionBuilder();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        String id;

        switch (sUriMatcher.match(uri)) {
            case ISSUE_ENTRIES_ID:
                // For issuefeed/42 the last segment is "42", which is bound through the ?
                // placeholder rather than pasted into the SQL text.
                id = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", id);
            // Reached directly for the list URI, and by fall-through from ISSUE_ENTRIES_ID (there
            // is no break) with the _id condition already on the builder. The item query is
            // therefore the list query plus the id filter. The same pattern repeats for the
            // profile, party and issue-comment routes.
            case ISSUE_ENTRIES:
                builder.table("Issue").where(selection, selectionArgs);
                Cursor issueCursor = builder.query(db, projection, sortOrder);
                // Registers the cursor for change notifications on the request URI, the URI that
                // insert, delete and update later pass to notifyChange; without it, observers of
                // this cursor would not hear of writes.
                issueCursor.setNotificationUri(getContext().getContentResolver(), uri);
                return issueCursor;

            case BUZZ_ENTRIES_ID:
                id = uri.getLastPathSegment();
                // The _id must be the BuzzFeed-prefixed name because the joined tables also have
                // _id columns. appendWhereEscapeString adds the id as a quoted SQL string literal,
                // and SQLiteQueryBuilder ANDs this appendWhere text with the caller's selection.
                queryBuilder.appendWhere(BuzzFeed.addPrefix(BaseColumns._ID) + "=");
                queryBuilder.appendWhereEscapeString(id);
            case BUZZ_ENTRIES:

                // Reached directly for buzzfeed, and by fall-through from BUZZ_ENTRIES_ID. The
                // join and projection map are set after any id condition, and the grouping
                // arguments are null because no GROUP BY or HAVING is used.
                setupBuzzQueryBuilder(queryBuilder);
                // Make the query.
                Cursor c = queryBuilder.query(
                        db,
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);

                c.setNotificationUri(getContext().getContentResolver(), uri);
                return c;

            case PROFILE_ENTRIES_ID:
                id = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", id);
            case PROFILE_ENTRIES:
                builder.table("PublicProfile").where(selection, selectionArgs);
                Cursor pf_cursor = builder.query(db, projection, sortOrder);
                pf_cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return pf_cursor;

            case PARTY_ENTRIES_ID:
                id = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", id);
            case PARTY_ENTRIES:
                builder.table("Party").where(selection, selectionArgs);
                Cursor party_cursor = builder.query(db, projection, sortOrder);
                party_cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return party_cursor;


            case ISSUE_COMMENT_ENTRIES_ID:
                id = uri.getLastPathSegment();
                builder.where(BaseColumns._ID + "=?", id);
            case ISSUE_COMMENT_ENTRIES:
                builder.table("IssueComment").where(selection, selectionArgs);
                Cursor issue_comment_cursor = builder.query(db, projection, sortOrder);
                issue_comment_cursor.setNotificationUri(getContext().getContentResolver(), uri);
                return issue_comment_cursor;


            default: {
                // Unmatched URIs fail loudly here rather than returning a null cursor.
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }

    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only list URIs accept inserts. The result URI is the model's CONTENT_URI plus the
        // returned row id; for example, row id 7 in BuzzFeed gives BuzzFeed.CONTENT_URI + "/7".
        // insertOrThrow raises an SQLException instead of returning -1, so a failed insert leaves
        // before notifyChange and never builds a -1 URI.
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri result;
        switch (match) {
            case ISSUE_ENTRIES: {
                long id = db.insertOrThrow("Issue", null, values);
                result = Uri.parse(IssueFeed.CONTENT_URI + "/" + id);
                break;
            }
            case ISSUE_ENTRIES_ID: {
                // Single-row URIs reject inserts because SQLite assigns the row id, which is
                // reported back in the result URI.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            }
            case BUZZ_ENTRIES: {
                long id = db.insertOrThrow("BuzzFeed", null, values);
                result = Uri.parse(BuzzFeed.CONTENT_URI + "/" + id);
                break;
            }
            case BUZZ_ENTRIES_ID: {
                // Insertion is not supported by BUZZ_ENTRIES_ID URI.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            }
            case PROFILE_ENTRIES: {
                long id = db.insertOrThrow("PublicProfile", null, values);
                result = Uri.parse(PublicProfile.CONTENT_URI + "/" + id);
                break;
            }
            case PROFILE_ENTRIES_ID: {
                // Insertion is not supported by PROFILE_ENTRIES_ID URI.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            }

            case PARTY_ENTRIES: {
                long id = db.insertOrThrow("Party", null, values);
                result = Uri.parse(PartyFeed.CONTENT_URI + "/" + id);
                break;
            }
            case PARTY_ENTRIES_ID: {
                // Insertion is not supported by PARTY_ENTRIES_ID URI.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            }

            case ISSUE_COMMENT_ENTRIES: {
                long id = db.insertOrThrow("IssueComment", null, values);
                result = Uri.parse(IssueComment.CONTENT_URI + "/" + id);
                break;
            }
            case ISSUE_COMMENT_ENTRIES_ID: {
                // Insertion is not supported by ISSUE_COMMENT_ENTRIES_ID URI.
                throw new UnsupportedOperationException("Insert not supported on URI: " + uri);
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // Runs only after a successful insert, and notifies on the list URI the caller used.
        getContext().getContentResolver().notifyChange(uri, null);
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Each route names its table on a fresh SelectionBuilder. Item routes give the builder
        // both the _id condition, taken from the last path segment, and the caller's selection.
        // The returned count is whatever SelectionBuilder.delete reports.
        final SelectionBuilder builder = new SelectionBuilder();
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);

        int count;
        String id;
        switch (match) {
            case ISSUE_ENTRIES: {
                count = builder.table("Issue").where(selection, selectionArgs).delete(db);
                break;
            }
            case ISSUE_ENTRIES_ID: {
                id = uri.getLastPathSegment();
                count = builder.table("Issue").where(BaseColumns._ID + "=?", id).where(selection, selectionArgs).delete(db);
                break;
            }

            case BUZZ_ENTRIES: {
                count = builder.table("BuzzFeed").where(selection, selectionArgs).delete(db);
                break;
            }
            case BUZZ_ENTRIES_ID: {
                id = uri.getLastPathSegment();
                count = builder.table("BuzzFeed").where(BaseColumns._ID + "=?", id).where(selection, selectionArgs).delete(db);
                break;
            }
            case PROFILE_ENTRIES: {
                count = builder.table("PublicProfile").where(selection, selectionArgs).delete(db);
                break;
            }
            case PROFILE_ENTRIES_ID: {
                id = uri.getLastPathSegment();
                count = builder.table("PublicProfile").where(BaseColumns._ID + "=?", id).where(selection, selectionArgs).delete(db);
                break;
            }
            case PARTY_ENTRIES: {
                count = builder.table("Party").where(selection, selectionArgs).delete(db);
                break;
            }
            case PARTY_ENTRIES_ID: {
                id = uri.getLastPathSegment();
                count = builder.table("Party").where(BaseColumns._ID + "=?", id).where(selection, selectionArgs).delete(db);
                break;
            }

            case ISSUE_COMMENT_ENTRIES: {
                count = builder.table("IssueComment").where(selection, selectionArgs).delete(db);
                break;
            }
            case ISSUE_COMMENT_ENTRIES_ID: {
                id = uri.getLastPathSegment();
                count = builder.table("IssueComment").where(BaseColumns._ID + "=?", id).where(selection, selectionArgs).delete(db);
                break;
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // Notifies on the request URI even when count is 0, so observers may refresh when no rows
        // changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Mirrors delete route for route: it applies values to the rows picked by the same table
        // and conditions and returns the count from SelectionBuilder.update.
        final SelectionBuilder builder = new SelectionBuilder();
        final SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int count;
        String id;
        switch (match) {
            case ISSUE_ENTRIES: {
                count = builder.table("Issue").where(selection, selectionArgs).update(db, values);
                break;
            }
            case ISSUE_ENTRIES_ID: {
                id = uri.getLastPathSegment();
                count = builder.table("Issue").where(BaseColumns._ID + "=?", id).where(selection, selectionArgs).update(db, values);
                break;
            }
            case BUZZ_ENTRIES: {
                count = builder.table("BuzzFeed").where(selection, selectionArgs).update(db, values);
                break;
            }
            case BUZZ_ENTRIES_ID: {
                id = uri.getLastPathSegment();
                count = builder.table("BuzzFeed").where(BaseColumns._ID + "=?", id).where(selection, selectionArgs).update(db, values);
                break;
            }
            case PROFILE_ENTRIES: {
                count = builder.table("PublicProfile").where(selection, selectionArgs).update(db, values);
                break;
            }
            case PROFILE_ENTRIES_ID: {
                id = uri.getLastPathSegment();
                count = builder.table("PublicProfile").where(BaseColumns._ID + "=?", id).where(selection, selectionArgs).update(db, values);
                break;
            }
            case PARTY_ENTRIES: {
                count = builder.table("Party").where(selection, selectionArgs).update(db, values);
                break;
            }
            case PARTY_ENTRIES_ID: {
                id = uri.getLastPathSegment();
                count = builder.table("Party").where(BaseColumns._ID + "=?", id).where(selection, selectionArgs).update(db, values);
                break;
            }

            case ISSUE_COMMENT_ENTRIES: {
                count = builder.table("IssueComment").where(selection, selectionArgs).update(db, values);
                break;
            }
            case ISSUE_COMMENT_ENTRIES_ID: {
                id = uri.getLastPathSegment();
                count = builder.table("IssueComment").where(BaseColumns._ID + "=?", id).where(selection, selectionArgs).update(db, values);
                break;
            }

            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        // As in delete, the notification is sent regardless of count.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;


    }
}
