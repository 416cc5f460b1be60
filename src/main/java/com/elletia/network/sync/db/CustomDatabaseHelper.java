/*
 * Defines feed.db as five tables (Issue, BuzzFeed, PublicProfile, Party and IssueComment), which
 * CustomContentProvider reads and writes by exactly those names. The CREATE statements are
 * assembled from string constants when the class loads. SQLiteOpenHelper calls onCreate when the
 * file has no schema yet, and calls onUpgrade when the stored version is lower than
 * DATABASE_VERSION. onUpgrade drops all five tables and runs onCreate again, so every version bump
 * leaves empty tables.
 */
package com.elletia.network.sync.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class CustomDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Passes a null CursorFactory, so default cursors are used. The version given here decides
     * whether onCreate or onUpgrade runs when the file is opened; a stored version above 6 goes to
     * SQLiteOpenHelper's default onDowngrade, which throws because no override exists here.
     */
    public CustomDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // If you change the database schema, you must increment the database version.
    private static final int DATABASE_VERSION = 6;
    /**
     * File name under the app's database directory; changing it starts a new empty database
     * instead of upgrading the old file.
     */
    private static final String DATABASE_NAME = "feed.db";

    /**
     * Each type string is padded with spaces on both sides so plain concatenation reads as SQL;
     * for example, "serialNumber" + TYPE_INTEGER + COMMA_SEP gives "serialNumber INTEGER ,".
     */
    private static final String TYPE_TEXT = " TEXT ";
    private static final String TYPE_INTEGER = " INTEGER ";
    private static final String TYPE_REAL = " REAL ";
    private static final String COMMA_SEP = ",";


    /**
     * _id is INTEGER PRIMARY KEY, which makes it an alias of SQLite's rowid, so the id that
     * insertOrThrow returns to the provider is this _id and item URIs built from it find the row
     * again. Apart from the key there are no constraints, so duplicate objectId values are
     * accepted.
     */
    private static final String SQL_CREATE_ISSUE_TABLE =
            "CREATE TABLE " + "Issue" + " ( " +
                    BaseColumns._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    "serialNumber" + TYPE_INTEGER + COMMA_SEP +
                    "objectId" + TYPE_TEXT + COMMA_SEP +
                    "matchKey" + TYPE_TEXT + COMMA_SEP +
                    "title" + TYPE_TEXT + COMMA_SEP +
                    "description" + TYPE_TEXT + COMMA_SEP +
                    "latitude" + TYPE_REAL + COMMA_SEP +
                    "longitude" + TYPE_REAL + COMMA_SEP +
                    "address" + TYPE_TEXT + COMMA_SEP +
                    "locality" + TYPE_TEXT + COMMA_SEP +
                    "mediaCover" + TYPE_TEXT + COMMA_SEP +
                    "mediaFiles" + TYPE_TEXT + COMMA_SEP +
                    "facerCount" + TYPE_INTEGER + COMMA_SEP +

                    "reportedByMe" + TYPE_INTEGER + COMMA_SEP +
                    "markFacing" + TYPE_INTEGER + COMMA_SEP +
                    "markWorking" + TYPE_INTEGER + COMMA_SEP +
                    "markResolved" + TYPE_INTEGER + COMMA_SEP +
                    "resolutionApproved" + TYPE_INTEGER + COMMA_SEP +
                    "resolutionRejected" + TYPE_INTEGER + COMMA_SEP +
                    "isPublished" + TYPE_INTEGER + COMMA_SEP +
                    "isModeratorApproved" + TYPE_INTEGER + COMMA_SEP +
                    "isModeratorReviewed" + TYPE_INTEGER + COMMA_SEP +
                    "markWorkingRequested" + TYPE_INTEGER + COMMA_SEP +
                    "markWorkingByTeam" + TYPE_INTEGER + COMMA_SEP +
                    "markResolutionProposed" + TYPE_INTEGER + COMMA_SEP +
                    "markResolvedByTeam" + TYPE_INTEGER + COMMA_SEP +
                    "issueForProfileFeed" + TYPE_INTEGER + COMMA_SEP +

                    "createdAt" + TYPE_TEXT + COMMA_SEP +
                    "updatedAt" + TYPE_TEXT + COMMA_SEP +
                    "removedAt" + TYPE_TEXT + COMMA_SEP +

                    "dirtyFlag" + TYPE_INTEGER + COMMA_SEP +
                    "version" + TYPE_INTEGER + COMMA_SEP +
                    "status" + TYPE_INTEGER + COMMA_SEP +

                    "workStatusFetched" + TYPE_INTEGER + COMMA_SEP +
                    "lastReminderDateMarkResolvedPending" + TYPE_TEXT + COMMA_SEP +
                    "lastReminderDateIssueOwnerResponsePending" + TYPE_TEXT + COMMA_SEP +
                    "myIssueMarkResolvedClaimCount" + TYPE_INTEGER + COMMA_SEP +

                    "forwardToGovt" + TYPE_INTEGER + COMMA_SEP +

                    "ownerFullName" + TYPE_TEXT + COMMA_SEP +
                    "ownerEmail" + TYPE_TEXT + COMMA_SEP +
                    "ownerMobileNumber" + TYPE_INTEGER + COMMA_SEP +
                    "ownerIsMobileVerified" + TYPE_INTEGER +
                    " )";

    /**
     * profileId and partyId are the columns the provider's buzz query joins to
     * PublicProfile.objectId and Party.objectId. The join and the projection map name columns
     * through the model classes' addPrefix and TABLE_COLUMNS, so those names must agree with the
     * columns here.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SQL_CREATE_BUZZ_TABLE =
            "CREATE TABLE " + "BuzzFeed" + " ( " +
                    BaseColumns._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    "objectId" + TYPE_TEXT + COMMA_SEP +
                    "profileId" + TYPE_TEXT + COMMA_SEP +
                    "partyId" + TYPE_TEXT + COMMA_SEP +
                    "createdAt" + TYPE_TEXT + COMMA_SEP +
                    "updatedAt" + TYPE_TEXT + COMMA_SEP +
                    "matchKey" + TYPE_TEXT + COMMA_SEP +
                    "message" + TYPE_TEXT + COMMA_SEP +
                    "mediaFiles" + TYPE_TEXT + COMMA_SEP +
                    "mediaCover" + TYPE_TEXT + COMMA_SEP +
                    "latitude" + TYPE_REAL + COMMA_SEP +
                    "longitude" + TYPE_REAL + COMMA_SEP +
                    "locality" + TYPE_TEXT + COMMA_SEP +
                    "locationHidden" + TYPE_INTEGER + COMMA_SEP +
                    "version" + TYPE_INTEGER + COMMA_SEP +
                    "dirtyFlag" + TYPE_INTEGER + COMMA_SEP +
                    "buzzForProfileFeed" + TYPE_INTEGER + COMMA_SEP +
                    "publishedByMe" + TYPE_INTEGER + COMMA_SEP +
                    "isRemoved" + TYPE_INTEGER + COMMA_SEP +
                    "likesCount" + TYPE_INTEGER + COMMA_SEP +
                    "likedByMe" + TYPE_INTEGER + COMMA_SEP +
                    "reportedSpamByMe" + TYPE_INTEGER + COMMA_SEP +
                    "reportedAbusiveByMe" + TYPE_INTEGER + COMMA_SEP +
                    "publishFacebookSelfFeed" + TYPE_INTEGER +
                    " )";

    /**
     * Joined into buzz-feed reads on objectId; a column listed in PublicProfile.TABLE_COLUMNS but
     * missing here makes any buzz query that selects it fail.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SQL_CREATE_PROFILE_TABLE =
            "CREATE TABLE " + "PublicProfile" + " ( " +
                    BaseColumns._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    "objectId" + TYPE_TEXT + COMMA_SEP +
                    "createdAt" + TYPE_TEXT + COMMA_SEP +
                    "updatedAt" + TYPE_TEXT + COMMA_SEP +
                    "profileName" + TYPE_TEXT + COMMA_SEP +
                    "profileDisplayName" + TYPE_TEXT + COMMA_SEP +
                    "profilePic" + TYPE_TEXT + COMMA_SEP +
                    "profilePicThumb" + TYPE_TEXT + COMMA_SEP +
                    "profileCoverPic" + TYPE_TEXT + COMMA_SEP +
                    "version" + TYPE_INTEGER + COMMA_SEP +
                    "dirtyFlag" + TYPE_INTEGER + COMMA_SEP +
                    "editable" + TYPE_INTEGER + COMMA_SEP +
                    "is_following" + TYPE_INTEGER + COMMA_SEP +
                    "is_volunteering" + TYPE_INTEGER + COMMA_SEP +
                    "resolvedIssuesCount" + TYPE_INTEGER + COMMA_SEP +
                    "buzzFeedCount" + TYPE_INTEGER + COMMA_SEP +
                    "supporterCount" + TYPE_INTEGER +
                    " )";

    /**
     * The provider hard-codes the name Party in query, insert, delete, update and the buzz join,
     * so renaming this table means changing every one of those.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SQL_CREATE_PARTY_TABLE =
            "CREATE TABLE " + "Party" + " ( " +
                    BaseColumns._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    "objectId" + TYPE_TEXT + COMMA_SEP +
                    "createdAt" + TYPE_TEXT + COMMA_SEP +
                    "updatedAt" + TYPE_TEXT + COMMA_SEP +
                    "partyName" + TYPE_TEXT + COMMA_SEP +
                    "partyCode" + TYPE_TEXT + COMMA_SEP +
                    "symbol" + TYPE_TEXT + COMMA_SEP +
                    "symbolThumb" + TYPE_TEXT + COMMA_SEP +
                    "countryCode" + TYPE_TEXT + COMMA_SEP +
                    "isIndependent" + TYPE_INTEGER + COMMA_SEP +
                    "isListed" + TYPE_INTEGER + COMMA_SEP +
                    "version" + TYPE_INTEGER + COMMA_SEP +
                    "dirtyFlag" + TYPE_INTEGER + COMMA_SEP +
                    "editable" + TYPE_INTEGER +
                    " )";

    /**
     * Unlike the other tables, it has no objectId, version or dirtyFlag column. issueId and
     * profileId are plain text with no foreign key, so deleting an Issue row leaves its comments
     * in place.
     */
    @SuppressWarnings("SpellCheckingInspection")
    private static final String SQL_CREATE_ISSUE_COMMENT_TABLE =
            "CREATE TABLE " + "IssueComment" + " ( " +
                    BaseColumns._ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                    "issueId" + TYPE_TEXT + COMMA_SEP +
                    "message" + TYPE_TEXT + COMMA_SEP +
                    "profileId" + TYPE_TEXT + COMMA_SEP +
                    "profileName" + TYPE_TEXT + COMMA_SEP +
                    "profileThumb" + TYPE_TEXT + COMMA_SEP +
                    "partyName" + TYPE_TEXT + COMMA_SEP +
                    "partyThumb" + TYPE_TEXT + COMMA_SEP +
                    "isIssueOwner" + TYPE_TEXT + COMMA_SEP +
                    "status" + TYPE_INTEGER + COMMA_SEP +
                    "createdAt" + TYPE_TEXT +
                    " )";


    /**
     * IF EXISTS lets onUpgrade finish even when a table was never created in the file being
     * upgraded.
     */
    private static final String SQL_DELETE_ISSUE_ENTRIES =
            "DROP TABLE IF EXISTS " + "Issue";

    private static final String SQL_DELETE_BUZZ_ENTRIES =
            "DROP TABLE IF EXISTS " + "BuzzFeed";

    private static final String SQL_DELETE_PROFILE_ENTRIES =
            "DROP TABLE IF EXISTS " + "PublicProfile";

    private static final String SQL_DELETE_PARTY_ENTRIES =
            "DROP TABLE IF EXISTS " + "Party";

    private static final String SQL_DELETE_ISSUE_COMMENT_ENTRIES =
            "DROP TABLE IF EXISTS " + "IssueComment";

    /**
     * SQLiteOpenHelper calls this inside its own transaction when the file has no version yet. The
     * tables reference nothing in each other, so their creation order does not matter.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ISSUE_TABLE);
        db.execSQL(SQL_CREATE_BUZZ_TABLE);
        db.execSQL(SQL_CREATE_PROFILE_TABLE);
        db.execSQL(SQL_CREATE_PARTY_TABLE);
        db.execSQL(SQL_CREATE_ISSUE_COMMENT_TABLE);
    }

    /**
     * oldVersion and newVersion are not consulted, so an upgrade from any version gives the same
     * result. It runs inside SQLiteOpenHelper's transaction, so a failure partway also rolls back
     * the drops.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade policy: discard all data and recreate the tables
        db.execSQL(SQL_DELETE_ISSUE_ENTRIES);
        db.execSQL(SQL_DELETE_BUZZ_ENTRIES);
        db.execSQL(SQL_DELETE_PROFILE_ENTRIES);
        db.execSQL(SQL_DELETE_PARTY_ENTRIES);
        db.execSQL(SQL_DELETE_ISSUE_COMMENT_ENTRIES);
        // Reusing onCreate keeps the schema in one place: a new column needs only an edit to a
        // CREATE constant plus a version bump.
        onCreate(db);
    }
}
