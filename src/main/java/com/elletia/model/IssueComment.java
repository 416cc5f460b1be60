/*
 * Holds one comment on an issue as a map from column name to value, and names the table, column
 * order, content URI and MIME types used to reach comment rows through the app's content provider.
 * Setters put values under the same keys as the table's columns, and getters read them back with a
 * cast, so a value is only present after its setter has run. TABLE_COLUMNS fixes the column
 * positions, and the POS_ constants index into a cursor built from that array.
 */
package com.elletia.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

import com.elletia.network.sync.db.CustomContentProvider;
import com.elletia.util.Utils;

import java.util.Date;
import java.util.HashMap;

public class IssueComment implements BaseColumns {
	public static final String TABLE_NAME = "IssueComment";
	public static final String COLUMN_ISSUE_ID = "issueId";
	public static final String COLUMN_MESSAGE = "message";
	public static final String COLUMN_PROFILE_ID = "profileId";
	public static final String COLUMN_PROFILE_NAME = "profileName";
	public static final String COLUMN_PROFILE_THUMB = "profileThumb";
	public static final String COLUMN_PARTY_NAME = "partyName";
	public static final String COLUMN_PARTY_THUMB = "partyThumb";
	public static final String COLUMN_IS_ISSUE_OWNER = "isIssueOwner";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_CREATED_AT = "createdAt";

	/**
	 * Order matters: each POS_ constant below is the index of its column here, for example
	 * COLUMN_STATUS is the tenth entry, so POS_STATUS is 9; adding or moving a column means
	 * renumbering the POS_ values to match.
	 */
	public static final String[] TABLE_COLUMNS = { _ID, COLUMN_ISSUE_ID,
			COLUMN_MESSAGE, COLUMN_PROFILE_ID, COLUMN_PROFILE_NAME,
			COLUMN_PROFILE_THUMB, COLUMN_PARTY_NAME, COLUMN_PARTY_THUMB,
			COLUMN_IS_ISSUE_OWNER, COLUMN_STATUS, COLUMN_CREATED_AT };
	public static final String PATH_ENTRIES = "issuecomment";
	/**
	 * Resolves to the provider's base URI with the single path segment issuecomment appended.
	 */
	public static final Uri CONTENT_URI = CustomContentProvider.BASE_CONTENT_URI
			.buildUpon().appendPath(PATH_ENTRIES).build();
	/**
	 * Android MIME type for a cursor of many comments; CONTENT_ITEM_TYPE below is the single-row
	 * form.
	 */
	public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/com.elletia.db.issuecomment.entries";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/com.elletia.db.issuecomment.entry";

	public static final int POS_ID = 0;
	public static final int POS_ISSUE_ID = 1;
	public static final int POS_MESSAGE = 2;
	public static final int POS_PROFILE_ID = 3;
	public static final int POS_PROFILE_NAME = 4;
	public static final int POS_PROFILE_THUMB = 5;
	public static final int POS_PARTY_NAME = 6;
	public static final int POS_PARTY_THUMB = 7;
	public static final int POS_IS_ISSUE_OWNER = 8;
	public static final int POS_STATUS = 9;
	public static final int POS_CREATED_AT = 10;

	/**
	 * Codes stored under COLUMN_STATUS; they start at 1, so a 0 read from a row matches none of
	 * them.
	 */
	public static final int STATUS_DRAFT = 1;
	public static final int STATUS_SENT_TO_SERVER = 2;
	public static final int STATUS_DELIVERED_TO_USER = 3;
	public static final int STATUS_SEND_TO_SERVER_FAILED = 4;
	public static final int STATUS_REMOVED = 5;

	/**
	 * Backing store for every value; keys are the COLUMN_ names, and nothing here reads or writes
	 * an _ID entry.
	 */
	private HashMap<String, Object> map = new HashMap<String, Object>();

	public IssueComment() {
	}

	public String getIssueId() {
		return (String) map.get(COLUMN_ISSUE_ID);
	}

	public void setIssueId(String issueId) {
		map.put(COLUMN_ISSUE_ID, issueId);
	}

	public String getMessage() {
		return (String) map.get(COLUMN_MESSAGE);
	}

	public void setMessage(String message) {
		map.put(COLUMN_MESSAGE, message);
	}

	public String getCreatedDateTime() {
		return (String) map.get(COLUMN_CREATED_AT);
	}

	/**
	 * Stores the date already formatted by Utils.formatDateTime, so getCreatedDateTime hands back
	 * that string, not a Date.
	 */
	public void setCreatedDateTime(Date date) {
		map.put(COLUMN_CREATED_AT, Utils.formatDateTime(date));
	}

	public String getProfileId() {
		return (String) map.get(COLUMN_PROFILE_ID);
	}

	public void setProfileId(String profileId) {
		map.put(COLUMN_PROFILE_ID, profileId);
	}

	public String getProfileName() {
		return (String) map.get(COLUMN_PROFILE_NAME);
	}

	public void setProfileName(String name) {
		map.put(COLUMN_PROFILE_NAME, name);
	}

	public String getProfileThumb() {
		return (String) map.get(COLUMN_PROFILE_THUMB);
	}

	public void setProfileThumb(String profileThumb) {
		map.put(COLUMN_PROFILE_THUMB, profileThumb);
	}

	public String getPartyName() {
		return (String) map.get(COLUMN_PARTY_NAME);
	}

	public void setPartyName(String name) {
		map.put(COLUMN_PARTY_NAME, name);
	}

	public String getPartyThumb() {
		return (String) map.get(COLUMN_PARTY_THUMB);
	}

	public void setPartyThumb(String partyThumb) {
		map.put(COLUMN_PARTY_THUMB, partyThumb);
	}

	/**
	 * Unboxes the stored Integer, so setStatus must run first; with no entry the null unboxes into
	 * a NullPointerException.
	 */
	public int getStatus() {
		return (Integer) map.get(COLUMN_STATUS);
	}

	public void setStatus(int status) {
		map.put(COLUMN_STATUS, status);
	}

	/**
	 * Same rule as getStatus: without a prior setIssueOwner the missing Boolean throws when
	 * unboxed.
	 */
	public boolean isIssueOwner() {
		return (Boolean) map.get(COLUMN_IS_ISSUE_OWNER);
	}

	public void setIssueOwner(boolean issueOwner) {
		map.put(COLUMN_IS_ISSUE_OWNER, issueOwner);
	}

}
