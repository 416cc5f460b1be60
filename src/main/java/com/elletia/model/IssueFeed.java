/*
 * Models one issue for the local feed and names the table, the 28-column projection, the content
 * URI, the MIME types and the status codes used to reach issue rows through the app's content
 * provider. Most values live in a string-keyed map whose keys match column names and are read back
 * through casts, while the marking, moderation, dirty and date-string values sit in plain fields.
 * Identity in equals and hashCode rests on the match key alone. Parceling writes only the map
 * inside a Bundle, so values held in plain fields are not carried into the copy a Parcel rebuilds.
 */
package com.elletia.model;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.elletia.network.sync.db.CustomContentProvider;
import com.elletia.util.Utils;
import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class IssueFeed implements Parcelable, BaseColumns {
	public static final String TABLE_NAME = "Issue";

	public static final String COLUMN_OBJECT_ID = "objectId";
	/**
	 * Private keys used only inside the map; none of them appears in PROJECTION, so no cursor
	 * position maps to them.
	 */
	private static final String COLUMN_LOCAL_ID = "localId";
	private static final String COLUMN_USER_ID = "userId";
	public static final String COLUMN_SERIAL_NUMBER = "serialNumber";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_DESCRIPTION = "description";
	public static final String COLUMN_LATITUDE = "latitude";
	public static final String COLUMN_LONGITUDE = "longitude";
	public static final String COLUMN_ADDRESS = "address";
	public static final String COLUMN_GEOPOINT = "geoPoint";
	public static final String COLUMN_LOCALITY = "locality";
	public static final String COLUMN_MEDIA_FILES = "mediaFiles";
	public static final String COLUMN_OLD_URL_LIST = "oldMediaUrlList";
	public static final String COLUMN_MEDIA_COVER = "mediaCover";
	private static final String COLUMN_STATISTICS = "statistics";
	public static final String COLUMN_FACER_COUNT = "facerCount";
	public static final String COLUMN_FOR_PROFILE_FEED = "issueForProfileFeed";
	public static final String COLUMN_STATUS = "status";
	public static final String COLUMN_REPORTED_BY_ME = "reportedByMe";
	public static final String COLUMN_VERSION = "version";
	public static final String COLUMN_MATCH_KEY = "matchKey";
	public static final String COLUMN_CREATED_AT = "createdAt";
	public static final String COLUMN_UPDATED_AT = "updatedAt";
	public static final String COLUMN_REMOVED_AT = "removedAt";
	public static final String COLUMN_DIRTY_FLAG = "dirtyFlag";
	public static final String COLUMN_MY_ISSUE_MARK_RESOLVED_CLAIM_COUNT = "myIssueMarkResolvedClaimCount";

	public static final String COLUMN_MARK_FACING = "markFacing";
	public static final String COLUMN_MARK_WORKING = "markWorking";
	public static final String COLUMN_MARK_RESOLVED = "markResolved";
	public static final String COLUMN_MARK_RESOLUTION_PROPOSED = "markResolutionProposed";
	public static final String COLUMN_RESOLUTION_APPROVED = "resolutionApproved";
	public static final String COLUMN_RESOLUTION_REJECTED = "resolutionRejected";
	public static final String COLUMN_WORK_STATUS_FETCHED = "workStatusFetched";
	public static final String COLUMN_MARK_WORKING_REQUESTED = "markWorkingRequested";
	public static final String COLUMN_MARK_RESOLVED_BY_TEAM = "markResolvedByTeam";
	public static final String COLUMN_MARK_WORKING_BY_TEAM = "markWorkingByTeam";
	public static final String COLUMN_FORWARD_TO_GOVT = "forwardToGovt";
	public static final String COLUMN_IS_PUBLISHED = "isPublished";
	public static final String COLUMN_IS_MODERATOR_REVIEWED = "isModeratorReviewed";
	public static final String COLUMN_IS_MODERATOR_APPROVED = "isModeratorApproved";
	public static final String COLUMN_OWNER_FULL_NAME = "ownerFullName";
	public static final String COLUMN_OWNER_EMAIL = "ownerEmail";
	public static final String COLUMN_OWNER_MOBILE_NUMBER = "ownerMobileNumber";
	public static final String COLUMN_OWNER_IS_MOBILE_VERIFIED = "ownerIsMobileVerified";
	public static final String COLUMN_LAST_REMINDER_DATE_MARK_RESOLVED_PENDING_TS = "lastReminderDateMarkResolvedPending";
	public static final String COLUMN_LAST_REMINDER_DATE_ISSUE_OWNER_RESPONSE_PENDING_TS = "lastReminderDateIssueOwnerResponsePending";

	/**
	 * Column order for queries; each POS_ constant below is an index into this array, for example
	 * COLUMN_STATUS is the nineteenth entry, so POS_STATUS is 18. Inserting a column shifts every
	 * later index, so both lists must change together.
	 */
	public static final String[] PROJECTION = { _ID, COLUMN_SERIAL_NUMBER,
			COLUMN_OBJECT_ID, COLUMN_MATCH_KEY, COLUMN_TITLE,
			COLUMN_DESCRIPTION, COLUMN_LATITUDE, COLUMN_LONGITUDE,
			COLUMN_ADDRESS, COLUMN_LOCALITY, COLUMN_FACER_COUNT,
			COLUMN_MEDIA_COVER, COLUMN_MEDIA_FILES, COLUMN_CREATED_AT,
			COLUMN_UPDATED_AT, COLUMN_REMOVED_AT, COLUMN_DIRTY_FLAG,
			COLUMN_VERSION, COLUMN_STATUS, COLUMN_WORK_STATUS_FETCHED,
			COLUMN_LAST_REMINDER_DATE_MARK_RESOLVED_PENDING_TS,
			COLUMN_LAST_REMINDER_DATE_ISSUE_OWNER_RESPONSE_PENDING_TS,
			COLUMN_MY_ISSUE_MARK_RESOLVED_CLAIM_COUNT, COLUMN_FORWARD_TO_GOVT,
			COLUMN_OWNER_FULL_NAME, COLUMN_OWNER_EMAIL,
			COLUMN_OWNER_MOBILE_NUMBER, COLUMN_OWNER_IS_MOBILE_VERIFIED };

	public static final int POS_ID = 0;
	public static final int POS_SERIAL_NUMBER = 1;
	public static final int POS_OBJECT_ID = 2;
	public static final int POS_MATCH_KEY = 3;
	public static final int POS_TITLE = 4;
	public static final int POS_DESC = 5;
	public static final int POS_LATITUDE = 6;
	public static final int POS_LONGITUDE = 7;
	public static final int POS_ADDRESS = 8;
	public static final int POS_LOCALITY = 9;
	public static final int POS_FACER_COUNT = 10;
	public static final int POS_MEDIA_COVER = 11;
	public static final int POS_MEDIA_FILES = 12;
	public static final int POS_CREATED_AT = 13;
	public static final int POS_UPDATED_AT = 14;
	public static final int POS_REMOVED_AT = 15;
	public static final int POS_DIRTY_FLAG = 16;
	public static final int POS_VERSION = 17;
	public static final int POS_STATUS = 18;
	public static final int POS_WORK_STATUS_FETCHED = 19;
	public static final int POS_LAST_REMINDER_DATE_MARK_RESOLVED_PENDING_TS = 20;
	public static final int POS_LAST_REMINDER_DATE_ISSUE_OWNER_RESPONSE_PENDING_TS = 21;
	public static final int POS_MY_ISSUE_MARK_RESOLVED_CLAIM_COUNT = 22;
	public static final int POS_FORWARD_TO_GOVT = 23;
	public static final int POS_OWNER_FULL_NAME = 24;
	public static final int POS_OWNER_EMAIL = 25;
	public static final int POS_OWNER_MOBILE_NUMBER = 26;
	public static final int POS_OWNER_IS_MOBILE_VERIFIED = 27;

	public static final String PATH_ENTRIES = "issuefeed";

	public static final int DEFAULT_SYNC_FETCH_LIMIT = 10;
	public static final int DEFAULT_SYNC_WITHIN_MILES = 3;

	/**
	 * The provider's base URI with the path segment issuefeed appended.
	 */
	public static final Uri CONTENT_URI = CustomContentProvider.BASE_CONTENT_URI
			.buildUpon().appendPath(PATH_ENTRIES).build();
	public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/com.elletia.db.issuefeed.entries";
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/com.elletia.db.issuefeed.entry";

	/**
	 * Issue lifecycle codes stored under COLUMN_STATUS, running from 0 for a draft to 10 for
	 * removed.
	 */
	public static final int STATUS_DRAFT = 0;
	public static final int STATUS_OPEN_UNSEEN = 1;
	public static final int STATUS_OPEN_SEEN = 2;
	public static final int STATUS_OPEN_UPDATED = 3;
	public static final int STATUS_NOTIFIED = 4;
	public static final int STATUS_MARKED_RESOLVED = 5;
	public static final int STATUS_DEFERRED = 6;
	public static final int STATUS_CLOSED = 7;
	public static final int STATUS_REOPENED = 8;
	public static final int STATUS_REJECTED = 9;
	public static final int STATUS_REMOVED = 10;

	/**
	 * Values kept outside the map; they start at 0 or null and writeToParcel does not write them.
	 */
	private int dirtyFlag;
	private int reportedByMeFlag;
	private int markFacing;
	private int markWorking;
	private int markResolved;
	private int resolutionApproved;
	private int resolutionRejected;
	private int workStatusFetched;
	private int moderatorReviewed;
	private int moderatorApproved;
	private int publishApproved;
	private String createdDateTime;
	private String updatedDateTime;

	/**
	 * Holds every value read or written through a COLUMN_ key; the Parcel constructor replaces it
	 * wholesale with the deserialized copy.
	 */
	private HashMap<String, Object> map;

	public IssueFeed() {
		map = new HashMap<String, Object>();
	}

	/**
	 * Accessors used only by the parceling code below.
	 */
	private HashMap<String, Object> getMap() {
		return map;
	}

	private void setMap(HashMap<String, Object> map) {
		this.map = map;
	}

	@Override
	public int hashCode() {
		// Hashes only the match key, in step with equals: with a null key the result is 31 * 1 + 0
		// = 31, otherwise 31 plus the key's own hash.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getMatchKey() == null) ? 0 : getMatchKey().hashCode());
		return result;
	}

	/**
	 * Two feeds are equal when both match keys are null or the keys are equal strings; title,
	 * status and every other value are ignored, so issues sharing a key collapse into one entry in
	 * a set or map.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		IssueFeed other = (IssueFeed) obj;
		if (getMatchKey() == null) {
			if (other.getMatchKey() != null)
				return false;
		} else if (!getMatchKey().equals(other.getMatchKey()))
			return false;
		return true;
	}

	/**
	 * Like the other getters that unbox a map value, this throws NullPointerException if
	 * setSerialNumber has not run, since the missing entry is null.
	 */
	public int getSerialNumber() {
		return (Integer) map.get(IssueFeed.COLUMN_SERIAL_NUMBER);
	}

	public void setSerialNumber(int serial) {
		map.put(IssueFeed.COLUMN_SERIAL_NUMBER, serial);
	}

	public String getTitle() {
		return (String) map.get(IssueFeed.COLUMN_TITLE);
	}

	public void setTitle(String title) {
		map.put(IssueFeed.COLUMN_TITLE, title);
	}

	public String getDescription() {
		return (String) map.get(IssueFeed.COLUMN_DESCRIPTION);
	}

	public void setDescription(String description) {
		map.put(IssueFeed.COLUMN_DESCRIPTION, description);
	}

	public double getLatitude() {
		return (Double) map.get(IssueFeed.COLUMN_LATITUDE);
	}

	public void setLatitude(double latitude) {
		map.put(IssueFeed.COLUMN_LATITUDE, latitude);
	}

	public double getLongitude() {
		return (Double) map.get(IssueFeed.COLUMN_LONGITUDE);
	}

	public void setLongitude(double longitude) {
		map.put(IssueFeed.COLUMN_LONGITUDE, longitude);
	}

	/**
	 * Builds a new point from the stored coordinates on each call; both setLatitude and
	 * setLongitude must have run or the unboxing fails.
	 */
	public ParseGeoPoint getGeoPoint() {
		return new ParseGeoPoint(getLatitude(), getLongitude());
	}

	public String getAddress() {
		return (String) map.get(IssueFeed.COLUMN_ADDRESS);
	}

	/**
	 * A null address is stored as an empty string, so once this setter has run getAddress never
	 * returns null; setLocality follows the same rule.
	 */
	public void setAddress(String address) {
		if (address == null)
			map.put(IssueFeed.COLUMN_ADDRESS, "");
		else
			map.put(IssueFeed.COLUMN_ADDRESS, address);
	}

	public String getLocality() {
		return (String) map.get(IssueFeed.COLUMN_LOCALITY);
	}

	public void setLocality(String locality) {
		if (locality == null)
			map.put(IssueFeed.COLUMN_LOCALITY, "");
		else
			map.put(IssueFeed.COLUMN_LOCALITY, locality);
	}

	public String getMediaFiles() {
		return (String) map.get(IssueFeed.COLUMN_MEDIA_FILES);
	}

	/**
	 * Stores the list flattened to one string by Utils.convertListToString; getMediaFiles returns
	 * that string and getMediaFilesList turns it back into a list.
	 */
	public void setMediaFiles(List mediaFiles) {
		map.put(IssueFeed.COLUMN_MEDIA_FILES,
				Utils.convertListToString(mediaFiles));
	}

	/**
	 * Always returns a fresh ArrayList: the converted list is copied, and a null result from
	 * Utils.convertStringToList becomes an empty list rather than null.
	 */
	public ArrayList<String> getMediaFilesList() {
		List fileList = Utils.convertStringToList((String) map
				.get(IssueFeed.COLUMN_MEDIA_FILES));
		if (fileList != null) {
			return new ArrayList<String>(fileList);
		} else {
			return new ArrayList<String>();
		}
	}

	public String getMediaCover() {
		return (String) map.get(IssueFeed.COLUMN_MEDIA_COVER);
	}

	public void setMediaCover(String mediaCover) {
		map.put(IssueFeed.COLUMN_MEDIA_COVER, mediaCover);
	}

	/**
	 * Kept only in the map under a private key; the cast expects the IssueStatistics object put
	 * there by setStatistics.
	 */
	public IssueStatistics getStatistics() {
		return (IssueStatistics) map.get(IssueFeed.COLUMN_STATISTICS);
	}

	public void setStatistics(IssueStatistics statistics) {
		map.put(IssueFeed.COLUMN_STATISTICS, statistics);
	}

	public int getStatus() {
		return (Integer) map.get(IssueFeed.COLUMN_STATUS);
	}

	public void setStatus(int status) {
		map.put(IssueFeed.COLUMN_STATUS, status);
	}

	public int getVersion() {
		return (Integer) map.get(IssueFeed.COLUMN_VERSION);
	}

	public void setVersion(int version) {
		map.put(IssueFeed.COLUMN_VERSION, version);
	}

	public String getMatchKey() {
		return (String) map.get(IssueFeed.COLUMN_MATCH_KEY);
	}

	public void setMatchKey(String matchKey) {
		map.put(IssueFeed.COLUMN_MATCH_KEY, matchKey);
	}

	public String getObjectId() {
		return (String) map.get(IssueFeed.COLUMN_OBJECT_ID);
	}

	public void setObjectId(String objectId) {
		map.put(IssueFeed.COLUMN_OBJECT_ID, objectId);
	}

	/**
	 * Returns the boxed Integer, so an unset id comes back as null instead of throwing, unlike
	 * getSerialNumber.
	 */
	public Integer getId() {
		return (Integer) map.get(COLUMN_LOCAL_ID);
	}

	public void setId(int id) {
		map.put(IssueFeed.COLUMN_LOCAL_ID, id);
	}

	public String getUserId() {
		return (String) map.get(COLUMN_USER_ID);
	}

	public void setUserId(String userId) {
		map.put(IssueFeed.COLUMN_USER_ID, userId);
	}

	/**
	 * Reads a Date under COLUMN_CREATED_AT from the map and formats it; this is separate from
	 * createdDateTime, which setCreatedDateTime fills with an already formatted string.
	 */
	public String getCreatedAt() {
		return Utils.formatDateTime((Date) map
				.get(IssueFeed.COLUMN_CREATED_AT));
	}

	public String getCreatedDateTime() {
		return createdDateTime;
	}

	/**
	 * Formats the date once on write, so getCreatedDateTime returns the string without further
	 * conversion; setUpdatedDateTime works the same way.
	 */
	public void setCreatedDateTime(Date d) {
		createdDateTime = Utils.formatDateTime(d);
	}

	public String getUpdatedDateTime() {
		return updatedDateTime;
	}

	public void setUpdatedDateTime(Date d) {
		updatedDateTime = Utils.formatDateTime(d);
	}

	public int getDirtyFlag() {
		return dirtyFlag;
	}

	public void setDirtyFlag(int flag) {
		dirtyFlag = flag;
	}

	public int getReportedByMe() {
		return reportedByMeFlag;
	}

	/**
	 * True only for the exact value 1; 0, 2 or any other flag reads as not reported. The is- forms
	 * for work status and moderation use the same test.
	 */
	public boolean isReportedByMe() {
		return (reportedByMeFlag == 1);
	}

	public void setReportedByMe(int flag) {
		reportedByMeFlag = flag;
	}

	public int getMarkFacing() {
		return markFacing;
	}

	public void setMarkFacing(int markFacing) {
		this.markFacing = markFacing;
	}

	public int getMarkWorking() {
		return markWorking;
	}

	public void setMarkWorking(int markWorking) {
		this.markWorking = markWorking;
	}

	public int getMarkResolved() {
		return markResolved;
	}

	public void setMarkResolved(int markResolved) {
		this.markResolved = markResolved;
	}

	public int getResolutionApproved() {
		return resolutionApproved;
	}

	public void setResolutionApproved(int approved) {
		this.resolutionApproved = approved;
	}

	public int getResolutionRejected() {
		return resolutionRejected;
	}

	public void setResolutionRejected(int rejected) {
		this.resolutionRejected = rejected;
	}

	public int getWorkStatusFetched() {
		return workStatusFetched;
	}

	public boolean isWorkStatusFetched() {
		return (workStatusFetched == 1);
	}

	public void setWorkStatusFetched(int workStatusFetched) {
		this.workStatusFetched = workStatusFetched;
	}

	public int getModeratorReviewed() {
		return moderatorReviewed;
	}

	public boolean isModeratorReviewed() {
		return (moderatorReviewed == 1);
	}

	public void setModeratorReviewed(int mr) {
		this.moderatorReviewed = mr;
	}

	public int getModeratorApproved() {
		return moderatorApproved;
	}

	public boolean isModeratorApproved() {
		return (moderatorApproved == 1);
	}

	public void setModeratorApproved(int ma) {
		this.moderatorApproved = ma;
	}

	public int getFacerCount() {
		return (Integer) map.get(IssueFeed.COLUMN_FACER_COUNT);
	}

	public void setFacerCount(int count) {
		map.put(IssueFeed.COLUMN_FACER_COUNT, count);
	}

	/**
	 * Returns the raw int given to setPublished, while isPublished reads the boolean derived from
	 * it.
	 */
	public int getPublished() {
		return publishApproved;
	}

	public boolean isPublished() {
		return (Boolean) map.get(IssueFeed.COLUMN_IS_PUBLISHED);
	}

	/**
	 * Keeps both forms in step: the int goes to publishApproved and published == 1 goes into the
	 * map, so setPublished(2) makes getPublished return 2 but isPublished return false.
	 */
	public void setPublished(int published) {
		this.publishApproved = published;
		map.put(IssueFeed.COLUMN_IS_PUBLISHED, published == 1);
	}

	/**
	 * Unboxes a Boolean from the map, so setForwardToGovtAllowed must run first.
	 */
	public boolean isForwardToGovtAllowed() {
		return (Boolean) map.get(IssueFeed.COLUMN_FORWARD_TO_GOVT);
	}

	public void setForwardToGovtAllowed(boolean flag) {
		map.put(IssueFeed.COLUMN_FORWARD_TO_GOVT, flag);
	}

	public String getIssueOwnerFullName() {
		return (String) map.get(IssueFeed.COLUMN_OWNER_FULL_NAME);
	}

	public void setIssueOwnerFullName(String fullName) {
		map.put(IssueFeed.COLUMN_OWNER_FULL_NAME, fullName);
	}

	public String getIssueOwnerEmail() {
		return (String) map.get(IssueFeed.COLUMN_OWNER_EMAIL);
	}

	public void setIssueOwnerEmail(String email) {
		map.put(IssueFeed.COLUMN_OWNER_EMAIL, email);
	}

	/**
	 * The mobile number is held as a Long; unboxing it needs a prior setIssueOwnerMobileNumber.
	 */
	public long getIssueOwnerMobileNumber() {
		return (Long) map.get(IssueFeed.COLUMN_OWNER_MOBILE_NUMBER);
	}

	public void setIssueOwnerMobileNumber(long mobileNumber) {
		map.put(IssueFeed.COLUMN_OWNER_MOBILE_NUMBER, mobileNumber);
	}

	public boolean isIssueOwnerMobileVerified() {
		return (Boolean) map.get(IssueFeed.COLUMN_OWNER_IS_MOBILE_VERIFIED);
	}

	public void setIssueOwnerMobileVerified(boolean mobileVerified) {
		map.put(IssueFeed.COLUMN_OWNER_IS_MOBILE_VERIFIED, mobileVerified);
	}

	/**
	 * 0 means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Mirror of writeToParcel: reads the Bundle and takes the map back from the key "map", which
	 * must match the key used when writing. Fields outside the map keep their starting values.
	 */
	@SuppressWarnings("unchecked")
	private IssueFeed(Parcel in) {
		Bundle bundle = in.readBundle();
		HashMap<String, Object> hashMap = (HashMap<String, Object>) bundle
				.getSerializable("map");
		setMap(hashMap);
	}

	/**
	 * Wraps the map in a Bundle as a Serializable, so every value put into the map has to be
	 * serializable for writing to succeed.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		Bundle bundle = new Bundle();
		bundle.putSerializable("map", getMap());
		out.writeBundle(bundle);
	}

	/**
	 * Required by Parcelable; createFromParcel delegates to the private constructor, and newArray
	 * only allocates an empty array of the given size.
	 */
	public static final Parcelable.Creator<IssueFeed> CREATOR = new Parcelable.Creator<IssueFeed>() {
		public IssueFeed createFromParcel(Parcel in) {
			return new IssueFeed(in);
		}

		public IssueFeed[] newArray(int size) {
			return new IssueFeed[size];
		}
	};
}
