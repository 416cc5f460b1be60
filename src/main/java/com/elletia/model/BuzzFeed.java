/*
 * Holds one feed post as a map from column name to value, so the same object can be filled from a
 * local database row, read by the UI and passed between components as a Parcelable. The static
 * column names, TABLE_COLUMNS, the POS_ indexes and CONTENT_URI describe the BuzzFeed table
 * reached through the app's content provider. A query projecting TABLE_COLUMNS or
 * QUAL_TABLE_COLUMNS can read each value at its POS_ index. Dates and the media-file list are kept
 * as strings converted by Utils. Parceling writes the whole map inside a Bundle, and equality and
 * hashing look only at the match key.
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * BaseColumns supplies _ID, the row-id column that leads both projections.
 */
public class BuzzFeed implements BaseColumns, Parcelable{

    public static final String TABLE_NAME = "BuzzFeed";
    public static final String COLUMN_OBJECT_ID = "objectId";
    public static final String COLUMN_LOCAL_ID = "localId";
    public static final String COLUMN_PROFILE_ID = "profileId";
    public static final String COLUMN_PARTY_ID = "partyId";
    public static final String COLUMN_CREATED_AT = "createdAt";
    public static final String COLUMN_UPDATED_AT = "updatedAt";
    public static final String COLUMN_MESSAGE = "message";
    public static final String COLUMN_MEDIA_FILES = "mediaFiles";
    public static final String COLUMN_MEDIA_COVER = "mediaCover";
    public static final String COLUMN_MATCH_KEY = "matchKey";
    public static final String COLUMN_LOC_GEOPOINT = "location";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_LOCALITY = "locality";
    /**
     * Private and absent from TABLE_COLUMNS, so profile and party thumbnails live only in the map
     * and in parcels. The same holds for the display name, profile name and local id keys.
     */
    private static final String COLUMN_PROFILE_THUMB = "profileThumb";
    private static final String COLUMN_PARTY_THUMB = "partyThumb";
    public static final String COLUMN_PROFILE_DISPLAY_NAME = "profileDisplayName";
    public static final String COLUMN_PROFILE_NAME = "profileName";
    public static final String COLUMN_IS_LOC_HIDDEN = "locationHidden";
    public static final String COLUMN_IS_REMOVED = "isRemoved";
    public static final String COLUMN_VERSION = "version";
    public static final String COLUMN_DIRTY_FLAG = "dirtyFlag";
    public static final String COLUMN_PUBLISHED_BY_ME = "publishedByMe";
    public static final String COLUMN_LIKED_BY_ME = "likedByMe";
    public static final String COLUMN_REPORTED_SPAM_BY_ME = "reportedSpamByMe";
    public static final String COLUMN_REPORTED_ABUSIVE_BY_ME = "reportedAbusiveByMe";
    public static final String COLUMN_FOR_PROFILE_FEED = "buzzForProfileFeed";
    public static final String COLUMN_LIKES_COUNT = "likesCount";
    public static final String COLUMN_PUBLISH_FB_SELF_FEED = "publishFacebookSelfFeed";
    public static final String COLUMN_OLD_URL_LIST = "oldMediaUrlList";

    /**
     * Used only as a map key and not listed in TABLE_COLUMNS.
     */
    private static String COLUMN_LOCAL_CREATED_TS = "localCreatedTimeStamp";

    // Column index for mapping the query results to columns
    public static final int POS_ID = 0;
    /**
     * Each POS_ value is the index of its column in TABLE_COLUMNS and in QUAL_TABLE_COLUMNS.
     * Adding or reordering a column means renumbering these constants and both arrays together.
     */
    public static final int POS_OBJECT_ID = 1;
    public static final int POS_PROFILE_ID = 2;
    public static final int POS_PARTY_ID = 3;
    public static final int POS_CREATED_AT = 4;
    public static final int POS_UPDATED_AT = 5;
    public static final int POS_MATCH_KEY = 6;
    public static final int POS_MESSAGE = 7;
    public static final int POS_MEDIA_FILES = 8;
    public static final int POS_MEDIA_COVER = 9;
    public static final int POS_LATITUDE = 10;
    public static final int POS_LONGITUDE = 11;
    /**
     * POS_ADDRESS indexes COLUMN_LOCALITY, entry 12 in both arrays.
     */
    public static final int POS_ADDRESS = 12;
    public static final int POS_IS_LOC_HIDDEN = 13;
    public static final int POS_IS_REMOVED = 14;
    public static final int POS_VERSION = 15;
    public static final int POS_DIRTY_FLAG = 16;
    public static final int POS_FOR_PROFILE_FEED = 17;
    public static final int POS_LIKED_BY_ME = 18;
    public static final int POS_PUBLISHED_BY_ME = 19;
    public static final int POS_REPORTED_SPAM_BY_ME = 20;
    public static final int POS_REPORTED_ABUSIVE_BY_ME = 21;
    public static final int POS_LIKES_COUNT = 22;
    public static final int POS_PUBLISH_FB_SELF_FEED = 23;

    /**
     * Projection in POS_ order: for example, TABLE_COLUMNS[POS_MESSAGE], index 7, is
     * COLUMN_MESSAGE.
     */
    public static final String[] TABLE_COLUMNS = {
            BuzzFeed._ID,
            BuzzFeed.COLUMN_OBJECT_ID,
            BuzzFeed.COLUMN_PROFILE_ID,
            BuzzFeed.COLUMN_PARTY_ID,
            BuzzFeed.COLUMN_CREATED_AT,
            BuzzFeed.COLUMN_UPDATED_AT,
            BuzzFeed.COLUMN_MATCH_KEY,
            BuzzFeed.COLUMN_MESSAGE,
            BuzzFeed.COLUMN_MEDIA_FILES,
            BuzzFeed.COLUMN_MEDIA_COVER,
            BuzzFeed.COLUMN_LATITUDE,
            BuzzFeed.COLUMN_LONGITUDE,
            BuzzFeed.COLUMN_LOCALITY,
            BuzzFeed.COLUMN_IS_LOC_HIDDEN,
            BuzzFeed.COLUMN_IS_REMOVED,
            BuzzFeed.COLUMN_VERSION,
            BuzzFeed.COLUMN_DIRTY_FLAG,
            BuzzFeed.COLUMN_FOR_PROFILE_FEED,
            BuzzFeed.COLUMN_LIKED_BY_ME,
            BuzzFeed.COLUMN_PUBLISHED_BY_ME,
            BuzzFeed.COLUMN_REPORTED_SPAM_BY_ME,
            BuzzFeed.COLUMN_REPORTED_ABUSIVE_BY_ME,
            BuzzFeed.COLUMN_LIKES_COUNT,
            BuzzFeed.COLUMN_PUBLISH_FB_SELF_FEED
    };

    /**
     * The same columns in the same order, each prefixed with the table name, for example
     * BuzzFeed.message. This keeps a joined query unambiguous when another table has a column of
     * the same name.
     */
    public static final String[] QUAL_TABLE_COLUMNS = {
            addPrefix(_ID),
            addPrefix(COLUMN_OBJECT_ID),
            addPrefix(COLUMN_PROFILE_ID),
            addPrefix(COLUMN_PARTY_ID),
            addPrefix(COLUMN_CREATED_AT),
            addPrefix(COLUMN_UPDATED_AT),
            addPrefix(COLUMN_MATCH_KEY),
            addPrefix(COLUMN_MESSAGE),
            addPrefix(BuzzFeed.COLUMN_MEDIA_FILES),
            addPrefix(BuzzFeed.COLUMN_MEDIA_COVER),
            addPrefix(BuzzFeed.COLUMN_LATITUDE),
            addPrefix(BuzzFeed.COLUMN_LONGITUDE),
            addPrefix(BuzzFeed.COLUMN_LOCALITY),
            addPrefix(BuzzFeed.COLUMN_IS_LOC_HIDDEN),
            addPrefix(BuzzFeed.COLUMN_IS_REMOVED),
            addPrefix(BuzzFeed.COLUMN_VERSION),
            addPrefix(BuzzFeed.COLUMN_DIRTY_FLAG),
            addPrefix(BuzzFeed.COLUMN_FOR_PROFILE_FEED),
            addPrefix(BuzzFeed.COLUMN_LIKED_BY_ME),
            addPrefix(BuzzFeed.COLUMN_PUBLISHED_BY_ME),
            addPrefix(BuzzFeed.COLUMN_REPORTED_SPAM_BY_ME),
            addPrefix(BuzzFeed.COLUMN_REPORTED_ABUSIVE_BY_ME),
            addPrefix(BuzzFeed.COLUMN_LIKES_COUNT),
            addPrefix(BuzzFeed.COLUMN_PUBLISH_FB_SELF_FEED)
    };

    /**
     * Also called while QUAL_TABLE_COLUMNS is initialised. That works because TABLE_NAME is a
     * compile-time constant, so it is set before any static initialiser runs.
     */
    public static String addPrefix(String column) {
        return TABLE_NAME + "." + column;
    }

    /**
     * MIME types for a set of rows and for one row, built on the vnd.android.cursor.dir and
     * vnd.android.cursor.item bases that content providers use.
     */
    public static final String CONTENT_DIR_TYPE
            = ContentResolver.CURSOR_DIR_BASE_TYPE + "/com.elletia.db.buzzfeed.entries";
    public static final String CONTENT_ITEM_TYPE
            = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/com.elletia.db.buzzfeed.entry";
    public final static String PATH_ENTRIES = "buzzfeed";
    /**
     * The provider's base URI with the path segment buzzfeed appended.
     */
    public static final Uri CONTENT_URI = CustomContentProvider.BASE_CONTENT_URI.buildUpon()
            .appendPath(PATH_ENTRIES).build();
    /**
     * Backing store for every field. An unset key reads as null, which the primitive getters
     * cannot unbox.
     */
    private HashMap<String, Object> map;

    public BuzzFeed () {
        map = new HashMap<>();
    }

    /**
     * Reads the Bundle written by writeToParcel and takes back its map. The unchecked cast relies
     * on writeToParcel having stored a HashMap under the key map.
     */
    private BuzzFeed(Parcel in) {
        Bundle bt = in.readBundle();
        HashMap<String, Object> hm = (HashMap<String, Object>) bt.getSerializable("map");
        setMap(hm);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getMatchKey() == null) ? 0 : getMatchKey().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BuzzFeed other = (BuzzFeed) obj;
        if (getMatchKey() == null) {
            if (other.getMatchKey() != null)
                return false;
        } else if (!getMatchKey().equals(other.getMatchKey()))
            return false;
        return true;
    }

    /**
     * Used only by the parceling code, which moves the whole map at once.
     */
    private HashMap<String, Object> getMap() {
        return map;
    }

    private void setMap(HashMap<String, Object> map) {
        this.map = map;
    }

    public String getProfileThumb() {
        return (String) map.get(COLUMN_PROFILE_THUMB);
    }

    public void setProfileThumb(String imageUrl) {
        map.put(COLUMN_PROFILE_THUMB, imageUrl);
    }

    public String getPartyThumb() {
        return (String) map.get(COLUMN_PARTY_THUMB);
    }

    public void setPartyThumb(String imageUrl) {
        map.put(COLUMN_PARTY_THUMB, imageUrl);
    }

    public String getProfileName() {
        return (String) map.get(COLUMN_PROFILE_NAME);
    }

    public void setProfileName(String profileName) {
        map.put(COLUMN_PROFILE_NAME, profileName);
    }

    public String getProfileDisplayName() {
        return (String) map.get(COLUMN_PROFILE_DISPLAY_NAME);
    }

    public void setProfileDisplayName(String profileDisplayName) {
        map.put(COLUMN_PROFILE_DISPLAY_NAME, profileDisplayName);
    }

    public String getMessage() {
        return (String) map.get(COLUMN_MESSAGE);
    }

    public void setMessage(String message) {
        map.put(COLUMN_MESSAGE, message);
    }

    @SuppressWarnings("unchecked")
    public String getMediaFiles() {
        // Returns the flattened string that setMediaFiles stored, not a list.
        return (String) map.get(COLUMN_MEDIA_FILES);
    }

    public void setMediaFiles(List mediaFiles) {
        // The list is flattened to one string by Utils.convertListToString, so it fits in a single
        // text column and a Serializable map value.
        map.put(COLUMN_MEDIA_FILES, Utils.convertListToString(mediaFiles));
    }

    public ArrayList<String> getMediaFilesList() {
        // Rebuilds the list from the stored string. A null result becomes a new empty list, so
        // callers never receive null, and the list returned can be changed freely.
        List<String> fileList = Utils.convertStringToList((String) map.get(BuzzFeed.COLUMN_MEDIA_FILES));
        if(fileList != null) {
            return new ArrayList<>(fileList);
        }
        else {
            return new ArrayList<>();
        }
    }

    public String getMediaCover() {
        return (String) map.get(COLUMN_MEDIA_COVER);
    }

    public void setMediaCover(String mediaCover) {
        map.put(COLUMN_MEDIA_COVER, mediaCover);
    }

    public double getLatitude() {
        // Unboxing cast: latitude must be set first, or this throws NullPointerException. The same
        // holds for every getter below that returns a primitive.
        return (double)map.get(COLUMN_LATITUDE);
    }

    public void setLatitude(double latitude) {
        map.put(COLUMN_LATITUDE, latitude);
    }

    public double getLongitude() {
        return (double)map.get(COLUMN_LONGITUDE);
    }

    public void setLongitude(double longitude) {
        map.put(COLUMN_LONGITUDE, longitude);
    }

    public String getLocality() {
        return (String) map.get(COLUMN_LOCALITY);
    }

    public void setLocality(String address) {
        // The address text goes under the locality column, which POS_ADDRESS indexes.
        map.put(COLUMN_LOCALITY, address);
    }

    public boolean isLocationHidden() {
        return (boolean) map.get(COLUMN_IS_LOC_HIDDEN);
    }

    public void setLocationHidden(boolean isLocationHidden) {
        map.put(COLUMN_IS_LOC_HIDDEN, isLocationHidden);
    }

    public int getVersion() {
        return (int) map.get(COLUMN_VERSION);
    }

    public void setVersion(int version) {
        map.put(COLUMN_VERSION, version);
    }

    @SuppressWarnings("unchecked")
    public String getMatchKey() {
        return (String) map.get(COLUMN_MATCH_KEY);
    }

    public void setMatchKey(String matchKey) {
        map.put(COLUMN_MATCH_KEY, matchKey);
    }

    public String getObjectId() {
        return (String) map.get(COLUMN_OBJECT_ID);
    }

    public void setObjectId(String columnObjectId) {
        map.put(COLUMN_OBJECT_ID, columnObjectId);
    }

    public Integer getId() {
        // Keyed by localId rather than _ID. It returns Integer, so an unset id reads as null
        // instead of throwing.
        return (Integer) map.get(COLUMN_LOCAL_ID);
    }

    public void setId(int columnLocalId) {
        map.put(COLUMN_LOCAL_ID, columnLocalId);
    }

    public String getProfileId() {
        return (String) map.get(COLUMN_PROFILE_ID);
    }

    public void setProfileId(String columnProfileId) {
        map.put(COLUMN_PROFILE_ID, columnProfileId);
    }

    public String getPartyId() {
        return (String) map.get(COLUMN_PARTY_ID);
    }

    public void setPartyId(String columnPartyId) {
        map.put(COLUMN_PARTY_ID, columnPartyId);
    }

    public Integer getDirtyFlag() {
        // Integer rather than int, so an unset flag reads as null instead of throwing.
        return (Integer) map.get(COLUMN_DIRTY_FLAG);
    }

    public void setDirtyFlag(int columnDirtyFlag) {
        map.put(COLUMN_DIRTY_FLAG, columnDirtyFlag);
    }

    public boolean isForProfileFeed() {
        return (boolean) map.get(COLUMN_FOR_PROFILE_FEED);
    }

    public void setForProfileFeed(boolean isForProfileFeed) {
        map.put(COLUMN_FOR_PROFILE_FEED, isForProfileFeed);
    }

    public boolean isRemoved() {
        return (boolean) map.get(COLUMN_IS_REMOVED);
    }

    public void setRemoved(boolean buzzRemoved) {
        map.put(COLUMN_IS_REMOVED, buzzRemoved);
    }

    public boolean isPublishedByMe() {
        return (boolean) map.get(COLUMN_PUBLISHED_BY_ME);
    }

    public void setPublishedByMe(boolean isPublishedByMe) {
        map.put(COLUMN_PUBLISHED_BY_ME, isPublishedByMe);
    }

    public boolean isReportedSpamByMe() {
        return (boolean) map.get(COLUMN_REPORTED_SPAM_BY_ME);
    }

    public void setReportedSpamByMe(boolean isReportedSpamByMe) {
        map.put(COLUMN_REPORTED_SPAM_BY_ME, isReportedSpamByMe);
    }

    public boolean isReportedAbusiveByMe() {
        return (boolean) map.get(COLUMN_REPORTED_ABUSIVE_BY_ME);
    }

    public void setReportedAbusiveByMe(boolean isReportedAbusiveByMe) {
        map.put(COLUMN_REPORTED_ABUSIVE_BY_ME, isReportedAbusiveByMe);
    }

    public boolean isLikedByMe() {
        return (boolean) map.get(COLUMN_LIKED_BY_ME);
    }

    public void setLikedByMe(boolean isLikedByMe) {
        map.put(COLUMN_LIKED_BY_ME, isLikedByMe);
    }

    public int getLikesCount() {
        return (int) map.get(COLUMN_LIKES_COUNT);
    }

    public void setLikesCount(int columnLikesCount) {
        map.put(COLUMN_LIKES_COUNT, columnLikesCount);
    }

    public boolean isFBFeedPublishPlanned() {
        return (boolean)map.get(COLUMN_PUBLISH_FB_SELF_FEED);
    }

    public void setFBFeedPublishPlanned(boolean isFBFeedPublishPlanned) {
        map.put(COLUMN_PUBLISH_FB_SELF_FEED, isFBFeedPublishPlanned);
    }

    public String getCreatedLocalTS() {
        return (String) map.get(COLUMN_LOCAL_CREATED_TS);
    }

    public void setCreatedLocalTS(Date columnCreatedAt) {
        map.put(COLUMN_LOCAL_CREATED_TS, Utils.formatDateTime(new Date()));
    }

    public String getCreatedAt() {
        return (String) map.get(COLUMN_CREATED_AT);
    }

    public void setCreatedAt(Date columnCreatedAt) {
        // Stored as the string from Utils.formatDateTime, so getCreatedAt returns text, not a
        // Date. setUpdatedAt stores its date the same way.
        map.put(COLUMN_CREATED_AT, Utils.formatDateTime(columnCreatedAt));
    }

    public String getUpdatedAt() {
        return (String) map.get(COLUMN_UPDATED_AT);
    }

    public void setUpdatedAt(Date columnUpdatedAt) {
        map.put(COLUMN_UPDATED_AT, Utils.formatDateTime(columnUpdatedAt));
    }

    /**
     * Parcelable needs this static CREATOR. createFromParcel must read exactly what writeToParcel
     * wrote: one Bundle.
     */
    public static final Parcelable.Creator<BuzzFeed> CREATOR
            = new Parcelable.Creator<BuzzFeed>() {
        public BuzzFeed createFromParcel(Parcel in) {
            return new BuzzFeed(in);
        }

        public BuzzFeed[] newArray(int size) {
            return new BuzzFeed[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The whole map goes in as one Serializable under the key map. Every value must be
        // Serializable, which holds for the String, Integer, Double and Boolean values the setters
        // store.
        Bundle bt = new Bundle();
        HashMap<String, Object> hm = getMap();
        bt.putSerializable("map", hm);
        dest.writeBundle(bt);
    }
}
