/*
 * Parse-backed record of an issue's facer count, bound to the server class IssueStatistics; the
 * issue id and the count are read and written through ParseObject's own key store rather than
 * local fields.
 */
package com.elletia.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("IssueStatistics")
public class IssueStatistics extends ParseObject {
	private static final String COLUMN_ISSUE_ID = "issueId";
	private static final String COLUMN_FACER_COUNT = "facerCount";

	public IssueStatistics() {
	}

	public String getIssueId() {
		return getString(COLUMN_ISSUE_ID);
	}

	public void setIssueId(String issueId) {
		put(COLUMN_ISSUE_ID, issueId);
	}

	public int getFacerCount() {
		return getInt(COLUMN_FACER_COUNT);
	}

	public void setFacerCount(int facerCount) {
		put(COLUMN_FACER_COUNT, facerCount);
	}
}
