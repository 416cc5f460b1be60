/*
 * Parse-backed log entry recording one status change on an issue, bound to the server class
 * IssueStatusLog. Each accessor goes through ParseObject's get and put under a column key, so
 * values exist only on the Parse object itself.
 */
package com.elletia.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("IssueStatusLog")
public class IssueStatusLog extends ParseObject {

	/**
	 * Codes stored under statusCode, numbered 0 to 8; they form a separate scale from the issue
	 * status codes in IssueFeed.
	 */
	public static final int STATUS_FACING = 0;
	public static final int STATUS_NOTIFIED = 1;
	public static final int STATUS_MARK_WORKING = 2;
	public static final int STATUS_MARK_RESOLVED = 3;
	public static final int STATUS_RESOLUTION_APPROVED = 4;
	public static final int STATUS_REJECTED_BY_OWNER = 5;
	public static final int STATUS_REVERTED = 6;
	public static final int STATUS_OBJECTED = 7;
	public static final int STATUS_REPORTED_BY_ME = 8;

	private static final String COLUMN_APP_SETTING = "appSetting";
	public static final String COLUMN_ISSUE_ID = "issueId";
	private static final String COLUMN_STATUS_CODE = "statusCode";
	public static final String COLUMN_USER_ID = "userId";
	private static final String COLUMN_OBJECTOR_ID = "objectorId";

	public String getIssueId() {
		return getString(COLUMN_ISSUE_ID);
	}

	public void setIssueId(String issueId) {
		put(COLUMN_ISSUE_ID, issueId);
	}

	public String getUserId() {
		return getString(COLUMN_USER_ID);
	}

	public void setUserId(String userId) {
		put(COLUMN_USER_ID, userId);
	}
	
	public String getObjectorId() {
		return getString(COLUMN_OBJECTOR_ID);
	}

	public void setObjectorId(String userId) {
		put(COLUMN_OBJECTOR_ID, userId);
	}

	/**
	 * Casts whatever is stored under appSetting to AppSetting, so only values put there by
	 * setAppSetting should sit under that key.
	 */
	public AppSetting getAppSetting() {
		return (AppSetting) get(COLUMN_APP_SETTING);
	}

	public void setAppSetting(AppSetting appSetting) {
		put(COLUMN_APP_SETTING, appSetting);
	}

	public int getStatusCode() {
		return getInt(COLUMN_STATUS_CODE);
	}

	public void setStatusCode(int statusCode) {
		put(COLUMN_STATUS_CODE, statusCode);
	}
}
