/*
 * Parse-backed record, registered as the Parse class "ResolutionProof", that links an issue and a
 * worker (both stored as strings) to a list of image proofs held in one array column.
 */
package com.elletia.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.util.List;

@ParseClassName("ResolutionProof")
public class ResolutionProof extends ParseObject {

	// [BEGIN Table column constants]

	private static final String COLUMN_ISSUE = "issue";
	private static final String COLUMN_WORKER = "worker";
	private static final String COLUMN_IMAGE_PROOF = "imageProof";

	// [END Table column constants]

	public String getIssueId() {
		return getString(COLUMN_ISSUE);
	}

	public void setIssueId(String issueId) {
		put(COLUMN_ISSUE, issueId);
	}

	public String getWorkerId() {
		return getString(COLUMN_WORKER);
	}

	public void setWorkerId(String userId) {
		put(COLUMN_WORKER, userId);
	}

	public List getImageProofList() {
		return (List) get(COLUMN_IMAGE_PROOF);
	}

	public void setImageProofList(List imageFiles) {
		if (imageFiles != null) {
			// Removing the column first makes this a replacement rather than an append. A null
			// list leaves the stored list unchanged.
			remove(COLUMN_IMAGE_PROOF);
			addAll(COLUMN_IMAGE_PROOF, imageFiles);
		}
	}

	public void appendImageProofList(List imageFiles) {
		if (imageFiles != null) {
			addAll(COLUMN_IMAGE_PROOF, imageFiles);
		}
	}

}
