/*
 * Describes the local public-profile table exposed through the app's content provider: content
 * URI, MIME types, table name, column names, and a TABLE_COLUMNS projection whose order the POS_
 * indices mirror, so cursor values can be read by position. Besides profile names and pictures, it
 * holds follow and volunteer flags and issue, buzz feed and supporter counts. An instance keeps a
 * few of these fields in a private map keyed by the column names, which the getters and setters
 * read and write.
 */
package com.elletia.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elletia.network.sync.db.CustomContentProvider;

import java.util.HashMap;

public class PublicProfile implements BaseColumns {

	public static final String PATH_ENTRIES = "publicprofile";

	public static final CharSequence ALIAS_JOINER = "_";

	/**
	 * Appends PATH_ENTRIES to the provider's base URI, giving a path that ends in /publicprofile.
	 */
	public static final Uri CONTENT_URI = CustomContentProvider.BASE_CONTENT_URI
			.buildUpon().appendPath(PATH_ENTRIES).build();

	/**
	 * Directory type for a set of profile rows; item type for one row.
	 */
	public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/com.elletia.db.publicprofile.entries";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/com.elletia.db.publicprofile.entry";

	public static final String COLUMN_PROFILE_ID = "profileId";
	public static final String COLUMN_OBJECT_ID = "objectId";
	public static final String COLUMN_CREATED_AT = "createdAt";
	public static final String COLUMN_UPDATED_AT = "updatedAt";

	public static final String COLUMN_PROFILE_NAME = "profileName";
	public static final String COLUMN_PROFILE_DISPLAY_NAME = "profileDisplayName";

	public static final String COLUMN_PROFILE_PIC = "profilePic";
	public static final String COLUMN_PROFILE_PIC_THUMB = "profilePicThumb";
	public static final String COLUMN_COVER_PIC = "profileCoverPic";

	public static final String COLUMN_PROFILE_VERSION = "profileVersion";
	public static final String COLUMN_VERSION = "version";

	public static final String COLUMN_DIRTY_FLAG = "dirtyFlag";
	public static final String COLUMN_EDITABLE = "editable";

	/**
	 * These two column names use underscores, unlike the camelCase names around them, so they must
	 * be referenced through the constants rather than retyped.
	 */
	public static final String COLUMN_IS_FOLLOWING = "is_following";
	public static final String COLUMN_IS_VOLUNTEERING = "is_volunteering";

	public static final String COLUMN_RESOLVED_ISSUES_COUNT = "resolvedIssuesCount";
	public static final String COLUMN_MARKED_RESOLVED_ISSUES_COUNT = "markedResolvedIssuesCount";

	public static final String COLUMN_BUZZ_FEED_COUNT = "buzzFeedCount";
	public static final String COLUMN_SUPPORTER_COUNT = "supporterCount";
	
	

	// Table columns
	/**
	 * *** NOTE *** <br/>
	 * Make sure type of 'objectId'(like any other Parse Object) is String not
	 * Integer or any other Data type*
	 */

	public static final String TABLE_NAME = "PublicProfile";

	/**
	 * Seventeen columns in the order of POS_ID through POS_SUPPORTER_COUNT. For example,
	 * COLUMN_SUPPORTER_COUNT is the last entry, index 16, matching POS_SUPPORTER_COUNT. Adding a
	 * column here without shifting the indices makes positional cursor reads return the wrong
	 * column.
	 */
	public static final String[] TABLE_COLUMNS = { PublicProfile._ID,
			PublicProfile.COLUMN_OBJECT_ID, PublicProfile.COLUMN_CREATED_AT,
			PublicProfile.COLUMN_UPDATED_AT, PublicProfile.COLUMN_PROFILE_NAME,
			PublicProfile.COLUMN_PROFILE_DISPLAY_NAME, PublicProfile.COLUMN_PROFILE_PIC,
			PublicProfile.COLUMN_PROFILE_PIC_THUMB, PublicProfile.COLUMN_COVER_PIC,
			PublicProfile.COLUMN_VERSION, COLUMN_DIRTY_FLAG, COLUMN_EDITABLE,
			PublicProfile.COLUMN_IS_FOLLOWING, PublicProfile.COLUMN_IS_VOLUNTEERING,
			COLUMN_RESOLVED_ISSUES_COUNT, COLUMN_BUZZ_FEED_COUNT, COLUMN_SUPPORTER_COUNT };

	/**
	 * Qualifies a column with the table name. For example, addPrefix("profileName") returns
	 * "PublicProfile.profileName", for queries over joined tables that share column names.
	 */
	public static String addPrefix(String column) {
		return TABLE_NAME + "." + column;
	}

	/**
	 * Cursor column indices matching the TABLE_COLUMNS order above.
	 */
	public static final int POS_ID = 0;
	public static final int POS_OBJECT_ID = 1;
	public static final int POS_CREATED_AT = 2;
	public static final int POS_UPDATED_AT = 3;
	public static final int POS_PROFILE_NAME = 4;
	public static final int POS_PROFILE_DISPLAY_NAME = 5;
	public static final int POS_PROFILE_PIC = 6;
	public static final int POS_PROFILE_PIC_THUMB = 7;
	public static final int POS_COVER_PIC = 8;
	public static final int POS_VERSION = 9;
	public static final int POS_DIRTY_FLAG = 10;
	public static final int POS_EDITABLE = 11;
	public static final int POS_IS_FOLLOWING = 12;
	public static final int POS_IS_VOLUNTEERING = 13;
	public static final int POS_RESOLVED_ISSUES_COUNT = 14;
	public static final int POS_BUZZ_FEED_COUNT = 15;
	public static final int POS_SUPPORTER_COUNT = 16;
	

	/**
	 * Holds the values set on this instance, keyed by column name. A getter returns null for any
	 * key not yet set.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();

	/**
	 * Getters and setters backed by the column map
	 * 
	 */

	public String getObjectId() {
		return (String) map.get(PublicProfile.COLUMN_OBJECT_ID);
	}

	public void setObjectId(String columnObjectId) {
		map.put(PublicProfile.COLUMN_OBJECT_ID, columnObjectId);
	}

	public String getProfileName() {
		return (String) map.get(PublicProfile.COLUMN_PROFILE_NAME);
	}

	public void setProfileName(String columnProfileName) {
		map.put(PublicProfile.COLUMN_PROFILE_NAME, columnProfileName);
	}

	public String getProfileDisplayName() {
		return (String) map.get(PublicProfile.COLUMN_PROFILE_DISPLAY_NAME);
	}

	public void setProfileDisplayName(String profileDisplayName) {
		map.put(PublicProfile.COLUMN_PROFILE_DISPLAY_NAME, profileDisplayName);
	}

	public String getProfilePic() {
		// Pictures are held here as Strings, not as Parse file objects.
		return (String) map.get(PublicProfile.COLUMN_PROFILE_PIC);
	}

	public void setProfilePic(String profilePic) {
		map.put(PublicProfile.COLUMN_PROFILE_PIC, profilePic);
	}

	public String getProfilePicThumb() {
		return (String) map.get(PublicProfile.COLUMN_PROFILE_PIC_THUMB);
	}

	public void setProfilePicThumb(String columnProfilePicThumb) {
		map.put(PublicProfile.COLUMN_PROFILE_PIC_THUMB, columnProfilePicThumb);
	}

	public String getProfileCoverPic() {
		return (String) map.get(PublicProfile.COLUMN_COVER_PIC);
	}

	public void setProfileCoverPic(String coverPic) {
		map.put(PublicProfile.COLUMN_COVER_PIC, coverPic);
	}

	public int getVersion() {
		// Unboxing the stored Integer throws NullPointerException when no version has been set.
		return (Integer) map.get(PublicProfile.COLUMN_VERSION);
	}

	public void setVersion(int columnVersion) {
		map.put(PublicProfile.COLUMN_VERSION, columnVersion);
	}
}
