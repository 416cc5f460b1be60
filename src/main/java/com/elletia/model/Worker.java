/*
 * Holds, in memory and outside Parse, one worker's involvement with an issue: profile and party
 * display data, the date of each status step, an optional delegate, resolution proof files, a
 * review and a rating. Identity is the pair of issue ID and worker user ID, which are the only
 * fields equals and hashCode use. This means a Worker fits in hash-based sets and maps keyed by
 * that pair. Status code strings and display colours for each work state are shared constants.
 */
package com.elletia.model;

import android.graphics.Color;

import com.parse.ParseFile;

import java.util.ArrayList;
import java.util.Date;

/**
 * Worker model class
 * 
 */
public class Worker {

	private String userId; // Worker User ID
	private String profileId; // Worker Profile ID

	private String profileThumb;

	private String profileName;
	private String profileGender;
	private String partyName;
	private String partyCode;
	private String partySymbolUrl;

	/**
	 * Each status step has its own date field, left null until set, alongside a general
	 * statusDate.
	 */
	private Date statusDate;
	private Date statusNotifiedDate;
	private Date statusMarkWorkingDate;
	private Date statusMarkResolvedDate;
	private Date statusResolutionApprovedDate;
	private Date statusResolutionRejectedDate;

	private int workStatusCode;

	private boolean objectedByMe;
	private String issueId;

	private AppSetting appSetting;

	private String delegateProfileId;
	private String delegateProfileThumb;
	private String delegateProfileName;

	private boolean isResolver;
	private boolean isRespondWorthy;

	/**
	 * Null until setResolutionProofList is called; getResolutionProofCount treats that as zero
	 * proofs.
	 */
	private ArrayList<ParseFile> resolutionProofList;

	private String review;
	/**
	 * Defaults to 0 until a rating is set.
	 */
	private int rating;

	// Work status codes
	public static final String STATUS_CODE_NOTIFIED = "NTF";
	public static final String STATUS_CODE_WORK_IN_PROGRESS = "WIP";
	public static final String STATUS_CODE_MARKED_RESOLVED = "PND";
	public static final String STATUS_CODE_RESOLVED = "RES";

	// Working Status Colors
	public static final int COLOR_NOTIFIED = Color.parseColor("#fdb813");
	public static final int COLOR_WORK_IN_PROGRESS = Color.parseColor("#800080");
	public static final int COLOR_MARKED_RESOLVED = Color.parseColor("#e87511");
	public static final int COLOR_RESOLVED = Color.parseColor("#034c90");
	public static final int COLOR_REJECTED = Color.parseColor("#c22313");

	// Getters and Setters:

	public String getIssueId() {
		return issueId;
	}

	public void setIssueId(String issueId) {
		this.issueId = issueId;
	}

	public String getProfileName() {
		return profileName;
	}

	public void setProfileName(String fullName) {
		this.profileName = fullName;
	}

	public String getProfileGender() {
		return profileGender;
	}

	public void setProfileGender(String profileGender) {
		this.profileGender = profileGender;
	}

	public String getProfileThumb() {
		return profileThumb;
	}

	public void setProfileThumb(String avatarUrl) {
		this.profileThumb = avatarUrl;
	}

	public String getPartyName() {
		return partyName;
	}

	public void setPartyName(String partyName) {
		this.partyName = partyName;
	}

	public String getPartySymbolUrl() {
		return partySymbolUrl;
	}

	public void setPartySymbolUrl(String partySymbolUrl) {
		this.partySymbolUrl = partySymbolUrl;
	}

	public int getWorkStatusCode() {
		return workStatusCode;
	}

	public void setWorkStatusCode(int workStatusCode) {
		this.workStatusCode = workStatusCode;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String id) {
		this.userId = id;
	}

	public boolean isObjectedByMe() {
		return objectedByMe;
	}

	public void setObjectedByMe(boolean objectedByMe) {
		this.objectedByMe = objectedByMe;
	}

	public Date getStatusDate() {
		return statusDate;
	}

	public void setStatusDate(Date actionDate) {
		this.statusDate = actionDate;
	}

	public Date getNotifiedStatusDate() {
		return statusNotifiedDate;
	}

	public void setNotifiedStatusDate(Date actionDate) {
		this.statusNotifiedDate = actionDate;
	}

	public Date getMarkWorkingStatusDate() {
		return statusMarkWorkingDate;
	}

	public void setMarkWorkingStatusDate(Date actionDate) {
		this.statusMarkWorkingDate = actionDate;
	}

	public Date getMarkResolvedStatusDate() {
		return statusMarkResolvedDate;
	}

	public void setMarkResolvedStatusDate(Date actionDate) {
		this.statusMarkResolvedDate = actionDate;
	}

	public Date getResolutionApprovedStatusDate() {
		return statusResolutionApprovedDate;
	}

	public void setResolutionApprovedStatusDate(Date actionDate) {
		this.statusResolutionApprovedDate = actionDate;
	}

	public Date getResolutionRejectedStatusDate() {
		return statusResolutionRejectedDate;
	}

	public void setResolutionRejectedStatusDate(Date actionDate) {
		this.statusResolutionRejectedDate = actionDate;
	}

	public AppSetting getAppSetting() {
		return appSetting;
	}

	public void setAppSetting(AppSetting appSetting) {
		this.appSetting = appSetting;
	}

	public String getDelegateProfileId() {
		return delegateProfileId;
	}

	public void setDelegateProfileId(String delegateProfileId) {
		this.delegateProfileId = delegateProfileId;
	}

	public String getDelegateProfileThumb() {
		return delegateProfileThumb;
	}

	public void setDelegateProfileThumb(String delegateProfileThumb) {
		this.delegateProfileThumb = delegateProfileThumb;
	}

	public String getDelegateProfileName() {
		return delegateProfileName;
	}

	public void setDelegateProfileName(String delegateProfileName) {
		this.delegateProfileName = delegateProfileName;
	}

	public boolean isResolver() {
		return isResolver;
	}

	public void setResolver(boolean isResolver) {
		this.isResolver = isResolver;
	}

	public boolean isRespondWorthy() {
		return isRespondWorthy;
	}

	public void setRespondWorthy(boolean isRespondWorthy) {
		this.isRespondWorthy = isRespondWorthy;
	}

	public String getProfileId() {
		return profileId;
	}

	public void setProfileId(String workerProfileId) {
		this.profileId = workerProfileId;
	}

	public String getPartyCode() {
		return partyCode;
	}

	public void setPartyCode(String partyCode) {
		this.partyCode = partyCode;
	}

	public ArrayList<ParseFile> getResolutionProofList() {
		return resolutionProofList;
	}

	/**
	 * Stores the caller's list itself, not a copy, so later changes to that list show up here.
	 */
	public void setResolutionProofList(ArrayList<ParseFile> proofList) {
		this.resolutionProofList = proofList;
	}

	public int getResolutionProofCount() {
		// Returns 0 for an unset list, for example before setResolutionProofList is called or
		// after it was given null.
		return (resolutionProofList != null) ? resolutionProofList.size() : 0;
	}

	public String getReview() {
		return review;
	}

	public void setReview(String review) {
		this.review = review;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	/**
	 * Hash code over Issue ID and WorkerUserId, which make a combined unique
	 * key
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Combines the two key hashes as 31 * (31 + hash(issueId)) + hash(userId). With both IDs
		// null, the result is 31 * 31 = 961. Overflow simply wraps.
		result = prime * result + ((issueId == null) ? 0 : issueId.hashCode());
		result = prime * result + ((userId == null) ? 0 : userId.hashCode());
		return result;
	}

	/**
	 * equals method to check for equal object. Issue ID and WorkerUserId make a
	 * combined unique key
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Uses exact class comparison, so an instance of a subclass is never equal to a plain
		// Worker.
		if (getClass() != obj.getClass()) {
			return false;
		}
		Worker other = (Worker) obj;

		// Two null issue IDs count as equal; a null and a non-null ID do not.
		if (issueId == null) {
			if (other.issueId != null) {
				return false;
			}
		} else if (!issueId.equals(other.issueId)) {
			return false;
		}
		if (userId == null) {
			if (other.userId != null) {
				return false;
			}
		} else if (!userId.equals(other.userId)) {
			return false;
		}

		// Status, dates, profile data and rating play no part, so two Workers for the same issue
		// and user are equal even in different states. Changing issueId or userId while an
		// instance sits in a HashSet or as a HashMap key makes it unreachable there.
		return true;
	}

}
