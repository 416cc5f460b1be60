/*
 * Synchronises buzz posts held in a local content provider with Parse Cloud functions, in both
 * directions. pushNew uploads the media of never-sent posts and submits them, pushDirty sends
 * edits to posts that already have a server id, pullNew stores a fetched page of posts with their
 * profiles and parties, and batchSyncUpdateLocalBuzzFeed refreshes stored posts in pages of 100.
 * Each of these gathers ContentProviderOperations into one list, applies it through the sync
 * adapter authority, then notifies observers of the BuzzFeed URI. Feed timestamps and the
 * inactivity reminder time live in one shared preferences file through a single shared editor.
 */
package com.elletia.network.sync.main;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.elletia.R;
import com.elletia.activity.util.TipUserToContributeActivity;
import com.elletia.model.BuzzFeed;
import com.elletia.model.PartyFeed;
import com.elletia.model.PublicProfile;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Unchecked casts arise because ParseCloud results are treated as typed HashMap and ArrayList
 * values throughout.
 */
@SuppressWarnings("unchecked")
public class SyncBuzzFeed {
	private Context context;
	private SharedPreferences preferences;
	/**
	 * One editor is shared by pullNew and the reminder method; edits stay staged until one of them
	 * calls apply.
	 */
	private SharedPreferences.Editor defaultEditor;
	private ContentResolver mContentResolver;
	/**
	 * Stays 0 when the package lookup fails; it is sent to the cloud functions as appVersion.
	 */
	private int currentAppVersion;
	/**
	 * SQL prefix that needs the row _id appended; it raises likesCount by one and sets likedByMe
	 * to 1.
	 */
	public static final String LIKE_QUERY = "UPDATE BuzzFeed "+
												"SET likesCount = likesCount + 1," +
												"likedByMe = 1 " +
												"WHERE _id = ";
	/**
	 * Counterpart of LIKE_QUERY that lowers likesCount by one and clears likedByMe; the row _id
	 * must also be appended.
	 */
	public static final String DISLIKE_QUERY = "UPDATE BuzzFeed "+
												"SET likesCount = likesCount - 1," +
												"likedByMe = 0 " +
												"WHERE _id = ";


	/**
	 * Reads the app versionCode once here so every push in this instance sends the same value.
	 */
	public SyncBuzzFeed(Context ctx) {
		context = ctx;
		mContentResolver = context.getContentResolver();

		// Private preferences file that holds the feed timestamps and the reminder time.
		preferences = context.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
		defaultEditor = preferences.edit();
		try {
			PackageInfo packageInfo = ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
			currentAppVersion = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// On failure the version stays 0 and construction still succeeds.
			e.printStackTrace();
		}
	}

	/**
	 * Only rows that are dirty, have no server objectId, are not removed and have version 0 are
	 * submitted as new posts.
	 */
	public void pushNew() throws IOException, OperationApplicationException, RemoteException {
		// find all new local buzz posts flagged as DIRTY
		Cursor cur = mContentResolver.query(BuzzFeed.CONTENT_URI,
				BuzzFeed.QUAL_TABLE_COLUMNS,
				BuzzFeed.addPrefix("dirtyFlag") + "= ? AND "
						+ BuzzFeed.addPrefix("objectId") + " IS NULL AND "
						+ BuzzFeed.addPrefix("isRemoved") + " = ? AND "
						+ BuzzFeed.addPrefix("version") + "=0",
				new String[] { "1", "0" }, null);
		// A null cursor skips the whole push, including the batch and the notification.
		if (cur != null) {
			// Gathers the local row updates made by postNewBuzzToServer; they are written together
			// after the loop.
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			HashMap<String, Object> callParams = null;
			ParseGeoPoint pg;

			while (cur.moveToNext()) {
				boolean mediaSaveError = false;
				// A fresh map per row keeps one post's media or locality from leaking into the
				// next.
				callParams = new HashMap<String, Object>();
				ParseFile pFile;

				// The cover column holds a local file path for a post that has not been uploaded
				// yet.
				String coverPath = cur.getString(BuzzFeed.POS_MEDIA_COVER);
				if (coverPath != null) {
					byte[] imgData = Utils.convertFileToByteArray(coverPath);
					pFile = new ParseFile("mediaCover", imgData);
					try {
						pFile.save();
						callParams.put("mediaCover", pFile);
					} catch (ParseException | RuntimeException e) {
						// A failed upload marks the whole post so it is not submitted; the row
						// stays dirty and is tried again on the next push. A file that can no
						// longer be read gives null data, and its save throws a RuntimeException.
						mediaSaveError = true;
					}
				}
				// The media column is one stored string turned into a list of local paths, each
				// uploaded in turn.
				List<String> thumbList = Utils.convertStringToList(cur.getString(BuzzFeed.POS_MEDIA_FILES));
				if (thumbList != null) {
					ArrayList<ParseFile> pFileList = new ArrayList<ParseFile>();
					for (String thumbPath : thumbList) {
						byte[] imgData = Utils.convertFileToByteArray(thumbPath);
						pFile = new ParseFile("mediaFile", imgData);
						try {
							pFile.save();
							pFileList.add(pFile);
						} catch (ParseException | RuntimeException e) {
							// The loop keeps uploading the remaining files after a failure, but
							// none of them are submitted this round.
							mediaSaveError = true;
						}
					}
					// Holds only the files that saved, so it is complete only when mediaSaveError
					// stayed false.
					callParams.put("mediaFiles", pFileList);
				}
				// The creation time is sent as the stored string; postNewBuzzToServer later
				// overwrites it with the server's value.
				callParams.put("createdAt", cur.getString(BuzzFeed.POS_CREATED_AT));
				callParams.put("message", cur.getString(BuzzFeed.POS_MESSAGE));
				pg = new ParseGeoPoint(cur.getDouble(BuzzFeed.POS_LATITUDE), cur.getDouble(BuzzFeed.POS_LONGITUDE));
				callParams.put("location", pg);
				// Reverse geocoding runs on the device; locality is sent only when an address is
				// found, using the second generated address string.
				Address address = Utils.reverseGeoCode(context, cur.getDouble(BuzzFeed.POS_LATITUDE), cur.getDouble(BuzzFeed.POS_LONGITUDE));
				if (address != null) {
					String addressTxt = Utils.generateAddresses(address)[1];
					callParams.put("locality", addressTxt);
				}
				callParams.put("locationHidden", (cur.getInt(BuzzFeed.POS_IS_LOC_HIDDEN) == 1) ? true : false);
				callParams.put("appVersion", currentAppVersion);
				// A post is submitted only when every upload for it succeeded.
				if (!mediaSaveError) {
					postNewBuzzToServer(callParams, cur, batch);
				}
			}
			// Closed only after the loop, because postNewBuzzToServer reads from the cursor at its
			// current row.
			cur.close();
			mContentResolver
					.applyBatch("com.elletia.network.sync.syncadapter", batch);
			// Passing false for syncToNetwork keeps this change notice from asking for another
			// network sync.
			mContentResolver.notifyChange(BuzzFeed.CONTENT_URI, null, false);
		}
	}

	/**
	 * Stores one fetched page of posts, with their profiles and parties; params is passed
	 * unchanged to the fetchBuzzFeed function.
	 */
	public void pullNew(HashMap<String, Object> params) throws IOException,
			OperationApplicationException, RemoteException {
		// The params map must hold fetchLimit, fetchNew and fetchType, because unboxing a missing
		// value throws.
		int fetchLimit = (Integer) params.get("fetchLimit");
		// Chooses which of the two completion timestamps is written when the page comes back
		// short.
		boolean fetchNew = (Boolean) params.get("fetchNew");
		int fetchType = (Integer) params.get("fetchType");
		boolean isProfileFeed = (fetchType == Constants.FETCH_TYPE_PROFILE) ? true : false;
		ParseGeoPoint geoPoint = (ParseGeoPoint) params.get("referenceGeoPoint");
		// A local fetch without referenceGeoPoint returns at once, calling nothing and writing no
		// preferences.
		if (fetchType == Constants.FETCH_TYPE_LOCAL) {
			if (geoPoint == null)
				return;
		}
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
		ArrayList<HashMap<String, Object>> resultList = null;
		HashMap<String, Object> resultMap = null;
		ArrayList<String> buzzIdList = null, insProfileIdList = null, insPartyIdList = null;
		Cursor cur = null, partyCursor = null;
		ContentProviderOperation.Builder builder = null;
		try {
			// Any failure, from the call or from the casts below, is rethrown as an
			// OperationApplicationException without the cause.
			resultMap = (HashMap<String, Object>) ParseCloud.callFunction("fetchBuzzFeed", params);
			resultList = (ArrayList<HashMap<String, Object>>) resultMap.get("buzzList");
			buzzIdList = (ArrayList<String>) resultMap.get("buzzIdList");
			insProfileIdList = (ArrayList<String>) resultMap.get("profileIdList");
			insPartyIdList = (ArrayList<String>) resultMap.get("partyIdList");
		} catch (Exception e) {
			throw new OperationApplicationException("failed to pullNew buzzFeed");
		}
		// A null or empty page skips every table write and only reaches the completion check at
		// the end.
		if (resultList != null) {
			if (!resultList.isEmpty()) {
				HashMap<String, Object> profileMap = new HashMap<String, Object>();
				HashMap<String, Object> partyMap = new HashMap<String, Object>();
				ArrayList<String> updateProfileFeedList = new ArrayList<String>();
				
				// 1) material for TABLE BuzzFeed [Local to Cloud] Insert & Update
				// Find existence of buzzId at locale
				// 1.1) Analyse already available records locally [updating profileFeed flag]
				String buzzIdListStr = Utils.convertListToLiteral(buzzIdList);
				cur = mContentResolver
						.query(BuzzFeed.CONTENT_URI, new String[] {
								BuzzFeed.addPrefix("objectId"),
								BuzzFeed.addPrefix("buzzForProfileFeed")},
								BuzzFeed.addPrefix("objectId") + " IN ("
								+ buzzIdListStr + " )", null, null);
				if (cur != null) {
					// Ids already stored are removed from buzzIdList, so afterwards it holds only
					// the posts that need inserting.
					if (isProfileFeed) {// i.e. profile feed
						while (cur.moveToNext()) {
							buzzIdList.remove(cur.getString(0));
						}
					} else {// for party feed
						while (cur.moveToNext()) {
							// Besides removing stored ids, this branch collects stored posts that
							// are flagged for the profile feed.
							buzzIdList.remove(cur.getString(0));
							// updateProfileFeedList : buzz ids whose profileFeed flag is reset locally
							if (cur.getInt(1) == 1) {// if "BUZZ_PROFILE_FEED == true" 
								updateProfileFeedList.add(cur.getString(0));
							}
						}
					}
					cur.close(); // release
				}
				// Only a local fetch clears the profile-feed flag on posts it also returned, so
				// they count as general feed rows in the timestamp query below.
				if (fetchType == Constants.FETCH_TYPE_LOCAL) {
					String updateProfileFeedIds = Utils
							.convertListToLiteral(updateProfileFeedList);
					cur = mContentResolver
							.query(BuzzFeed.CONTENT_URI, new String[] {
									BuzzFeed.addPrefix("_id"),
									BuzzFeed.addPrefix("buzzForProfileFeed") },
									BuzzFeed.addPrefix("objectId") + " IN ("
									+ updateProfileFeedIds + " )", null, null);
					Uri myUri = null;
					if (cur != null) {
						while (cur.moveToNext()) {
							// Rows are addressed by their local _id appended to the content URI.
							myUri = BuzzFeed.CONTENT_URI.buildUpon()
									.appendPath(Integer.toString(cur.getInt(0))).build();
							batch.add(ContentProviderOperation
									.newUpdate(myUri)
									.withValue("buzzForProfileFeed", 0)
									.build());
						}
						cur.close();
					}			
				}
				// for the residual Non-matched buzzId records from locale
				for (HashMap<String, Object> buzzMap : resultList) {
					// Only posts still in buzzIdList are inserted, but profile and party data
					// below is gathered from every returned post.
					if (buzzIdList.contains(buzzMap.get("objectId"))) {
						double latitude = 0, longitude = 0;
						// A hidden location leaves latitude and longitude at 0, so that location
						// is never stored.
						if (!((Boolean) buzzMap.get("locationHidden"))) {
							ParseGeoPoint location = (ParseGeoPoint) buzzMap
									.get("location");
							if (location != null) {
								latitude = location.getLatitude();
								longitude = location.getLongitude();											
							}
						}
						String mediaCover = null;
						ParseFile mediaCoverF = (ParseFile) buzzMap
								.get("mediaCover");
						if (mediaCoverF != null)
							mediaCover = mediaCoverF.getUrl();
						ArrayList<ParseFile> mediaFiles = (ArrayList<ParseFile>) buzzMap
								.get("mediaFiles");
						ArrayList<String> mediaUrls = new ArrayList<String>();
						if (mediaFiles != null) {
							for (ParseFile mediaFile : mediaFiles) {
								mediaUrls.add(mediaFile.getUrl());
							}
						}
						// An empty media list is stored as null instead of an empty string.
						String mediaUrlsStr = Utils.convertListToString(mediaUrls);
						if (mediaUrlsStr.equals(""))
							mediaUrlsStr = null;
						// Override reverseGeocoding at the time of sync
						Address address = Utils.reverseGeoCode(context, latitude, longitude);
						String locality;
						if (address != null) {
							locality = Utils.generateAddresses(address)[1];
						} else {
							locality = (String) buzzMap
									.get("locality");
						}
						// assign new values
						builder = ContentProviderOperation.newInsert(BuzzFeed.CONTENT_URI)
								.withValue("objectId",
										buzzMap.get("objectId"))
								.withValue("profileId",
										buzzMap.get("profileId"))
								.withValue("partyId",
										buzzMap.get("partyId"))
								.withValue("createdAt", Utils
										.formatDateTime((Date) buzzMap
												.get("createdAt")))
								.withValue("updatedAt", Utils
										.formatDateTime((Date) buzzMap
												.get("updatedAt")))
								.withValue("matchKey",
										buzzMap.get("matchKey"))
								.withValue(
										"message",
										Utils.removeExtraSpaces((String) buzzMap
												.get("message")))
								.withValue("mediaCover", mediaCover)
								.withValue("mediaFiles", mediaUrlsStr)
								.withValue("latitude", latitude)
								.withValue("longitude", longitude)
								.withValue("locality", locality)
								.withValue("locationHidden",
										buzzMap.get("locationHidden"))
								.withValue(
										"publishedByMe",
										buzzMap.get("publishedByMe"))
								.withValue("likedByMe",
										buzzMap.get("likedByMe"))
								.withValue("dirtyFlag", 0)
								.withValue("likesCount",
										buzzMap.get("likesCount"))
								.withValue("version",
										buzzMap.get("version"))
								.withValue("buzzForProfileFeed", isProfileFeed)
								.withValue("isRemoved", 0);
						batch.add(builder.build());
					}
					// Profiles are keyed by objectId, so when several posts share a profile the
					// last post's values win.
					if (buzzMap.get("profileId") != null) {
						PublicProfile profile = new PublicProfile();
						profile.setObjectId((String) buzzMap.get("profileId"));
						profile.setProfileName((String) buzzMap.get("profileName"));
						profile.setProfileDisplayName((String) buzzMap.get("profileDisplayName"));
						profile.setProfilePicThumb((String) buzzMap.get("profilePicThumb"));
						profile.setProfileCoverPic((String) buzzMap.get("profileCoverPic"));
						profile.setVersion((Integer) buzzMap.get("profileVersion"));
						profileMap.put(profile.getObjectId(), profile);
					}
					if (buzzMap.get("partyId") != null) {
						PartyFeed party = new PartyFeed();
						party.setObjectId((String) buzzMap.get("partyId"));
						party.setPartyName((String) buzzMap.get("partyName"));
						party.setPartyCode((String) buzzMap.get("partyCode"));
						party.setSymbolThumb((String) buzzMap.get("partyThumb"));
						party.setVersion((Integer) buzzMap.get("partyVersion"));
						partyMap.put(party.getObjectId(), party);
					}
				}
				// 2) material of TABLE PublicProfile [Local to Cloud] Insert
				// Update
				// 2.1) Analyse profiles available locally
				String profileIds = Utils.convertListToLiteral(insProfileIdList);
				cur = mContentResolver.query(PublicProfile.CONTENT_URI,
						new String[] { "_id",
								"objectId",
								"version" },
								"objectId IN (" + profileIds + " )",
								null, null);
				Uri myUri = null;
				PublicProfile pp;
				if (cur != null) {
					while (cur.moveToNext()) {
						// remove records already available on app locale
						insProfileIdList.remove(cur.getString(1));
						pp = (PublicProfile) profileMap.get(cur.getString(1));
						// Updates only when the server is newer: server version 3 over local 2
						// updates, while equal versions leave the row alone.
						if (pp.getVersion() > cur.getInt(2)) {// update required
							myUri = PublicProfile.CONTENT_URI.buildUpon()
									.appendPath(Integer.toString(cur.getInt(0))).build();
							batch.add(ContentProviderOperation
									.newUpdate(myUri)
									.withValue("profileName",
											pp.getProfileName())
									.withValue("profileDisplayName",
											pp.getProfileDisplayName())
									.withValue("profilePicThumb",
											pp.getProfilePicThumb())
									.withValue("profileCoverPic",
											pp.getProfileCoverPic())
									.withValue("version", pp.getVersion())
									.build());
						}
					}
					cur.close(); // release
				}


				// 3) material of TABLE PartyFeed [Local to Cloud] Insert Update
				// 3.1) Analyse PartyFeed
				String partyIds = Utils.convertListToLiteral(insPartyIdList);
				// A separate cursor variable keeps the party rows apart from cur.
				partyCursor = mContentResolver
						.query(PartyFeed.CONTENT_URI, new String[] {
								"_id", "objectId",
								"version" },
								"objectId IN (" + partyIds + " )", null, null);
				PartyFeed pf;
				if (partyCursor != null) {
					while (partyCursor.moveToNext()) {
						insPartyIdList.remove(partyCursor.getString(1));
						// The row URI is built for every stored party but used only when its
						// version is older.
						myUri = PartyFeed.CONTENT_URI.buildUpon()
								.appendPath(Integer.toString(partyCursor.getInt(0))).build();
						pf = (PartyFeed) partyMap.get(partyCursor.getString(1));
						// Same version rule as for profiles: the stored row changes only when the
						// fetched version is greater.
						if (pf.getVersion() > partyCursor.getInt(2)) {
							// update required
							batch.add(ContentProviderOperation
									.newUpdate(myUri)
									.withValue("partyName", pf.getPartyName())
									.withValue("partyCode", pf.getPartyCode())
									.withValue("symbolThumb",
											pf.getSymbolThumb())
									.withValue("version", pf.getVersion())
									.build());
						}
					}
					partyCursor.close(); // release
				}
				// 4) Insert new PublicProfile into table 
				// [app locale] for non-matched
				//  insProfileIdList contains non locally stored records
				for (String ppId : insProfileIdList) {
					pp = (PublicProfile) profileMap.get(ppId);
					batch.add(ContentProviderOperation
							.newInsert(PublicProfile.CONTENT_URI)
							.withValue("objectId", pp.getObjectId())
							.withValue("profileName", pp.getProfileName())
							.withValue("profileDisplayName",
									pp.getProfileDisplayName())
							.withValue("profilePicThumb",
									pp.getProfilePicThumb())
							.withValue("profileCoverPic",
									pp.getProfileCoverPic())
							.withValue("version", pp.getVersion()).build());
				}
				// 5) Insert new PartyFeed into table
				// [app locale] for non-matched
				//  insPartyIdList contains non locally stored records
				for (String pfId : insPartyIdList) {
					pf = (PartyFeed) partyMap.get(pfId);
					batch.add(ContentProviderOperation
							.newInsert(PartyFeed.CONTENT_URI)
							.withValue("objectId", pf.getObjectId())
							.withValue("partyName", pf.getPartyName())
							.withValue("partyCode", pf.getPartyCode())
							.withValue("symbolThumb", pf.getSymbolThumb())
							.withValue("version", pf.getVersion()).build());
				}

				// Post, profile and party changes go in one batch; if it throws, the timestamps
				// below and the final apply are never reached.
				mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
				mContentResolver.notifyChange(BuzzFeed.CONTENT_URI, null, false);
				// Rows of the profile feed and posts not yet on the server are left out of the
				// timestamp range.
				String selection = BuzzFeed.addPrefix("buzzForProfileFeed")+" = 0";
				selection += " AND " +BuzzFeed.addPrefix("objectId") + " IS NOT NULL";
				// update latest post and oldest post timestamp available locally
				cur = mContentResolver
						.query(BuzzFeed.CONTENT_URI, new String[] {
								"MAX(" + BuzzFeed.addPrefix("createdAt") + ") AS recent_date",
								"MIN(" + BuzzFeed.addPrefix("createdAt") + ") AS oldest_date"},
								selection, null, null);
				if (cur != null) { 
					if (cur.moveToFirst()) {
						// Only a local fetch records the range of stored post times.
						if (fetchType == Constants.FETCH_TYPE_LOCAL) {
							Log.v("SyncBuzzFeed", "SyncBuzzFeed, BUZZ_LATEST_POST_TS: "
									+ cur.getString(0)
									+ ", BUZZ_OLDEST_POST_TS: "
									+ cur.getString(1));
							Date latestPostDate = Utils.formatStringToDate(cur.getString(0),
									"yyyy-MM-dd HH:mm:ss.SSS");
							// A value that cannot be parsed leaves the earlier timestamp in place.
							if (latestPostDate != null)
								defaultEditor.putLong(
										"buzz_latest_post_timestamp",
										latestPostDate.getTime());
							Date oldestPostDate = Utils.formatStringToDate(cur.getString(1),
									"yyyy-MM-dd HH:mm:ss.SSS");
							if (oldestPostDate != null)
								defaultEditor.putLong(
										"buzz_oldest_post_timestamp",
										oldestPostDate.getTime());
						}
					}
					cur.close(); // release
				}
			}
		}
		if (resultList != null) {
			// A page shorter than fetchLimit, for example 7 posts when 20 were asked for, stamps
			// the refresh or load-more time for a local fetch.
			if (resultList.size() < fetchLimit) {
				if (fetchType == Constants.FETCH_TYPE_LOCAL) {
					if (fetchNew) {
						defaultEditor.putLong("buzz_last_refresh_datetime",
								Constants.getCurrentDateTimeLong());
					} else {
						defaultEditor.putLong("buzz_last_loadmore_datetime",
								Constants.getCurrentDateTimeLong());
					}
				}
			}
		}
		// Writes all staged edits asynchronously, including the range timestamps set above.
		defaultEditor.apply();
	}

	/**
	 * Sends edits to posts that already have a server objectId and are flagged dirty; the removal
	 * flag is not checked here.
	 */
	public void pushDirty() throws IOException, OperationApplicationException,
			RemoteException {
		// find all local buzz flagged as DIRTY 
		Cursor cur = mContentResolver.query(BuzzFeed.CONTENT_URI,
				BuzzFeed.QUAL_TABLE_COLUMNS,
				BuzzFeed.addPrefix("dirtyFlag")
				+ " = 1 AND "
				+ BuzzFeed.addPrefix("objectId")
				+ " IS NOT NULL ", null, null);
		if (cur != null) {
			HashMap<String, Object> callParams = null;
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			ParseGeoPoint pg;

			while (cur.moveToNext()) {
				boolean mediaSaveError = false;
				callParams = new HashMap<String, Object>();

				// The stored media string can mix server URLs and local file paths after an edit.
				List<String> inpUrlList = Utils.convertStringToList(cur.getString(BuzzFeed.POS_MEDIA_FILES));

				ArrayList<ParseFile> newParseFilesList = new ArrayList<ParseFile>();
				ArrayList<String> existingUrlList = new ArrayList<String>();

				if (inpUrlList != null && inpUrlList.size() > 0) {
					for (String url : inpUrlList) {

						// already uploaded media is kept by its url
						if (url.startsWith("http")) {
							existingUrlList.add(url);
							continue;
						}
						// Anything else is taken as a local file path and uploaded as a new file.
						byte[] imgData = Utils.convertFileToByteArray(url);
						ParseFile pFile = new ParseFile("mediaFile", imgData);

						try {
							pFile.save();
							newParseFilesList.add(pFile);
						} catch (ParseException | RuntimeException e) {
							mediaSaveError = true;
						}
					}
				}


				pg = new ParseGeoPoint(cur.getDouble(BuzzFeed.POS_LATITUDE), cur.getDouble(BuzzFeed.POS_LONGITUDE));
				boolean isLocHidden = ((cur.getInt(BuzzFeed.POS_IS_LOC_HIDDEN) == 1) ? true : false);
				callParams.put("objectId", cur.getString(BuzzFeed.POS_OBJECT_ID));
				callParams.put("message", cur.getString(BuzzFeed.POS_MESSAGE));
				Address address = Utils.reverseGeoCode(context, cur.getDouble(BuzzFeed.POS_LATITUDE), cur.getDouble(BuzzFeed.POS_LONGITUDE));
				if (address != null) {
					String addressTxt = Utils.generateAddresses(address)[1];
					callParams.put("locality", addressTxt);
				}
				callParams.put("location", pg);
				callParams.put("locationHidden", isLocHidden);

				// New uploads and kept URLs are sent as separate lists.
				callParams.put("mediaFiles", newParseFilesList);
				callParams.put("oldMediaUrlList", existingUrlList);
				callParams.put("appVersion", currentAppVersion);

				// As in pushNew, one failed upload holds back the edit and the row stays dirty.
				if (!mediaSaveError) {
					postDirtyBuzzToServer(callParams, cur, batch);
				}
			}
			cur.close();
			// Row updates from all edited posts are applied together after the cursor is closed.
			mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
			mContentResolver.notifyChange(BuzzFeed.CONTENT_URI, null, false);
		}
	}

	/**
	 * Marks the row as reported spam or abusive by this user; nothing is sent to the server in
	 * this method.
	 */
	public void reportAbuseBuzz(int id, int reportTypeCode) {
		Uri buzzUri = BuzzFeed.CONTENT_URI.buildUpon().appendPath(
				Integer.toString(id)).build();
		ContentValues values = new ContentValues();
		if (reportTypeCode == Constants.PARSE_BUZZ_SPAM_CODE)
			values.put("reportedSpamByMe", true);
		else if (reportTypeCode == Constants.PARSE_BUZZ_ABUSIVE_CODE)
			values.put("reportedAbusiveByMe", true);
		mContentResolver.update(buzzUri, values, null, null);
		mContentResolver.notifyChange(BuzzFeed.CONTENT_URI, null, false);	
	}

	/**
	 * Refreshes every stored post from the server, newest first, in pages of 100 ids.
	 */
	public void batchSyncUpdateLocalBuzzFeed() {
		Cursor cur = mContentResolver.query(BuzzFeed.CONTENT_URI,
				new String[] {BuzzFeed.addPrefix("_id"),
				BuzzFeed.addPrefix("objectId")}, 
				null,null,
				BuzzFeed.addPrefix("createdAt") + " DESC");
		if (cur != null) {
			HashMap<String, Object> params,resultMap = null;
			ArrayList<String> buzzIdList = new ArrayList<String>();
			while (cur.moveToNext()) {
				buzzIdList.add(cur.getString(1));
			}
			cur.close();
			// With 250 ids the pages are 0 to 100, 100 to 200 and 200 to 250.
			int pageLimit = 100;
			int offsetLimit;
			ArrayList<ContentProviderOperation> batch = 
					new ArrayList<ContentProviderOperation>();
			HashMap<String,Object> buzzMap;
			ContentProviderOperation.Builder builder;
			for (int i = 0; i < buzzIdList.size(); i = i + pageLimit) {
				// The end of the last page is clamped to the list size so subList stays in range.
				offsetLimit = (i + pageLimit < buzzIdList.size())?
						i+pageLimit : buzzIdList.size();
				try {
					params = new HashMap<String,Object>();
					params.put("buzzIdList",buzzIdList.subList(i, offsetLimit));
					resultMap = (HashMap<String, Object>) ParseCloud
							.callFunction("batchFetchBuzzList", params);
					// The cursor is built from the whole id list; rows are then matched by
					// objectId against the keys of resultMap.
					String buzzIdsStr = Utils.convertListToLiteral(buzzIdList);
					cur = mContentResolver.query(BuzzFeed.CONTENT_URI, 
							new String[] {BuzzFeed.addPrefix("_id"),
							BuzzFeed.addPrefix("objectId")},
							BuzzFeed.addPrefix("objectId") 
							+ " IN (" + buzzIdsStr + " )", null, null);
					if (cur != null && resultMap != null) {
						while (cur.moveToNext()) {
							Uri myUri = BuzzFeed.CONTENT_URI.buildUpon()
									.appendPath(Integer.toString(cur.getInt(0))).build();
							// resultMap is keyed by objectId, and each value is the post's field
							// map.
							if (resultMap.containsKey(cur.getString(1))) {
								buzzMap = (HashMap<String, Object>) resultMap.get(cur.getString(1));
								double latitude = 0, longitude = 0;
								if (!((Boolean) buzzMap.get("locationHidden"))) {
									ParseGeoPoint location = (ParseGeoPoint) buzzMap
											.get("location");
									if (location != null) {
										latitude = location.getLatitude();
										longitude = location.getLongitude();
									}
								}
								String mediaCover = null;
								ParseFile mediaCoverF = (ParseFile) buzzMap
										.get("mediaCover");
								if (mediaCoverF != null)
									mediaCover = mediaCoverF.getUrl();
								ArrayList<ParseFile> mediaFiles = (ArrayList<ParseFile>) buzzMap
										.get("mediaFiles");
								ArrayList<String> mediaUrls = new ArrayList<String>();
								if (mediaFiles != null) {
									for (ParseFile mediaFile : mediaFiles) {
										mediaUrls.add(mediaFile.getUrl());
									}
								}
								String mediaUrlsStr = Utils.convertListToString(mediaUrls);
								if (mediaUrlsStr.equals(""))
									mediaUrlsStr = null;
								// Override reverseGeocoding at the time of sync
								Address address = Utils.reverseGeoCode(context, latitude, longitude);
								String locality;
								if (address != null) {
									locality = Utils.generateAddresses(address)[1];
								} else {
									locality = (String) buzzMap
											.get("locality");
								}
								// assign new values
								builder = ContentProviderOperation.newUpdate(myUri)
										.withValue("updatedAt", Utils
												.formatDateTime((Date) buzzMap
														.get("updatedAt")))
												.withValue("matchKey",
														buzzMap.get("matchKey"))
														.withValue(
																"message",
																Utils.removeExtraSpaces((String) buzzMap
																		.get("message")))
																		.withValue("mediaCover", mediaCover)
																		.withValue("mediaFiles", mediaUrlsStr)
																		.withValue("latitude", latitude)
																		.withValue("longitude", longitude)
																		.withValue("locality", locality)
																		.withValue("locationHidden",
																				buzzMap.get("locationHidden"))
																				.withValue("likedByMe",
																						buzzMap.get("likedByMe"))
																						.withValue("likesCount",
																								buzzMap.get("likesCount"))
																								.withValue("version", 
																										buzzMap.get("version"))
																										.withValue("isRemoved", 
																												buzzMap.get("isRemoved"));

								batch.add(builder.build());
							}
						}
					}
					if (cur != null)
						cur.close();

				} catch (Exception e) {
					// The page is skipped and the next one is tried; the cursor of this page is
					// released.
					e.printStackTrace();
					if (cur != null)
						cur.close();
				}
				// The batch is applied after every page; a failure is logged and the loop moves on
				// to the next page.
				try {
					mContentResolver.applyBatch("com.elletia.network.sync.syncadapter", batch);
					mContentResolver.notifyChange(BuzzFeed.CONTENT_URI, null, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Must be called while the cursor is on the submitted row, since it reads the row's id,
	 * message and flags from it.
	 */
	private void postNewBuzzToServer(HashMap<String, Object> callParams,
			Cursor cur, ArrayList<ContentProviderOperation> batch) {
		try {
			HashMap<String, Object> resultMap = (HashMap<String, Object>) ParseCloud
					.callFunction("submitBuzzPost", callParams);
			ParseFile mediaCover;
			ArrayList<ParseFile> mediaFiles;
			// The local _id addresses the row to update with the server's reply.
			String id = Integer.toString(cur.getInt(BuzzFeed.POS_ID));
			Uri myUri = BuzzFeed.CONTENT_URI.buildUpon().appendPath(id).build();
			String mediaCoverUrl = null, createdAt;
			ArrayList<String> mediaUrls = new ArrayList<String>();
			mediaCover = (ParseFile) resultMap
					.get("mediaCover");
			if (mediaCover != null)
				mediaCoverUrl = mediaCover.getUrl();
			mediaFiles = (ArrayList<ParseFile>) resultMap
					.get("mediaFiles");
			if (mediaFiles != null) {
				for (ParseFile mediaFile : mediaFiles) {
					mediaUrls.add(mediaFile.getUrl());
				}
			}
			
			// The server's creation time is written to both createdAt and updatedAt of the row.
			createdAt = Utils.formatDateTime((Date) resultMap
					.get("createdAt"));
			// Stores the server objectId and the uploaded media URLs in place of local paths, and
			// clears the dirty flag so the post is not submitted again.
			batch.add(ContentProviderOperation
					.newUpdate(myUri)
					.withValue("objectId",
							resultMap.get("objectId"))
							.withValue("profileId",
									resultMap.get("profileId"))
									.withValue("partyId",
											resultMap.get("partyId"))
											.withValue("mediaCover", mediaCoverUrl)
											.withValue("mediaFiles", Utils.convertListToString(mediaUrls))
											.withValue("locality",
													callParams.get("locality"))
													.withValue("dirtyFlag", 0)
													.withValue("createdAt", createdAt)
													.withValue("updatedAt", createdAt).build());

			// share the new post on Facebook when requested
			if ((cur.getInt(BuzzFeed.POS_PUBLISH_FB_SELF_FEED) == 1)) {
				String description = cur.getString(BuzzFeed.POS_MESSAGE);
				// Names come from stored backups and are null when never saved.
				String profileName = preferences.getString("backup_profile_name", null);
				String displayName = preferences.getString("backup_display_name", null);
				String link, title;
				link = context.getString(R.string.social_share_profile_activities_facebook_link, 
						displayName);
				// The post message is the title; an empty message falls back to a text built from
				// the profile name.
				if (!TextUtils.isEmpty(description)) {
					title = description;
				} else {
					title = context.getString(R.string.social_share_profile_activities_facebook_name_without_description,
							profileName);
				}
				Bundle postParams = new Bundle();
				postParams.putString("name", title);
				postParams.putString("caption",context.getString(R.string.social_share_profile_activities_facebook_caption));
				postParams.putString("link", link);
				// The cover URL is used as the picture only when the server returned a cover.
				if (mediaCoverUrl != null) {
					postParams.putString("picture", mediaCoverUrl);
				}
				Utils.publishFacebookGraphAsync(postParams);
			}
		} catch (ParseException e) {// conflict due duplicate addition of buzz
			// The error message is parsed as JSON; a validation failure carries a second, custom
			// code inside its message.
			ParseException pExc = Utils.getParseExcFromJSON(e.getMessage());
			if (pExc != null) {
				if (pExc.getCode() == Constants.PARSE_CLOUD_CODE_VALIDATION_FAILED) {
					pExc = Utils.getCustomParseExcFromJSON(pExc.getMessage());
					if (pExc != null) {
						int code = pExc.getCode();
						// A duplicate match key or a removed or deleted post marks the row removed
						// at once, outside the batch; any other error leaves it dirty for a later
						// push.
						if (code == Constants.PARSE_BUZZPOST_MATCHKEY_EXISTS) {
							removeIfMatchKeyDuplicateLocalBuzzPost(cur.getInt(BuzzFeed.POS_ID), cur.getString(BuzzFeed.POS_MATCH_KEY));
						} else if (code == Constants.PARSE_BUZZPOST_REMOVED_DELETED) {
							removeLocalBuzzPost(cur.getInt(BuzzFeed.POS_ID));
						}
					}
				}
			}
		}

	}

	/**
	 * Sends one edited post to updateBuzzPost and queues a row update with the server's version,
	 * media URLs and time.
	 */
	private void postDirtyBuzzToServer(HashMap<String, Object> callParams,
			Cursor cur, ArrayList<ContentProviderOperation> batch) {
		try {
			HashMap<String, Object> resultMap = (HashMap<String, Object>) ParseCloud
					.callFunction("updateBuzzPost", callParams);
			ParseFile mediaCover;
			ArrayList<ParseFile> mediaFiles;

			String id = Integer.toString(cur.getInt(BuzzFeed.POS_ID));
			Uri myUri = BuzzFeed.CONTENT_URI.buildUpon().appendPath(id).build();
			String mediaCoverUrl = null, updatedAt;

			ArrayList<String> mediaUrls = new ArrayList<String>();


			mediaFiles = (ArrayList<ParseFile>) resultMap
					.get("mediaFiles");
			if (mediaFiles != null) {
				for (ParseFile mediaFile : mediaFiles) {
					mediaUrls.add(mediaFile.getUrl());
				}
			}
			updatedAt = Utils.formatDateTime((Date) resultMap
					.get("updatedAt"));
			mediaCover = (ParseFile) resultMap
					.get("mediaCover");
			if (mediaCover != null) {
				mediaCoverUrl = mediaCover.getUrl();
			}


			// The row keeps its objectId; version, media, locality and updatedAt are rewritten and
			// the dirty flag cleared.
			batch.add(ContentProviderOperation
					.newUpdate(myUri)
					.withValue("version",
							resultMap.get("version"))
							.withValue("mediaCover",mediaCoverUrl)
							.withValue("mediaFiles", Utils.convertListToString(mediaUrls))
							.withValue("locality",
									callParams.get("locality"))
									.withValue("dirtyFlag", 0)
									.withValue("updatedAt",updatedAt).build());
		} catch (ParseException e) {
		}
	}

	/**
	 * Marks the local row removed only when a synced row with the same matchKey already exists
	 * locally; otherwise the row stays as it is.
	 */
	private void removeIfMatchKeyDuplicateLocalBuzzPost(int id, String matchKey) {
		Cursor cur = mContentResolver.query(BuzzFeed.CONTENT_URI,
				BuzzFeed.QUAL_TABLE_COLUMNS,
				BuzzFeed.addPrefix("objectId")
				+ " IS NOT NULL AND "
				+ BuzzFeed.addPrefix("matchKey")
				+ " = ? ", 
				new String[] { matchKey }, null);
		if (cur != null) {
			if (cur.moveToFirst()) {
				removeLocalBuzzPost(id);
			}
			cur.close();
		}

	}

	/**
	 * Removal is a flag, not a delete; pushNew skips rows with isRemoved set to 1.
	 */
	private void removeLocalBuzzPost(int id) {
		Uri buzzUri = BuzzFeed.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
		ContentValues values = new ContentValues();
		values.put("isRemoved", 1);
		mContentResolver.update(buzzUri, values, null, null);
		mContentResolver.notifyChange(BuzzFeed.CONTENT_URI, null, false);	
	}

	/**
	 * Shows a reminder when the user's newest post and the last reminder are both at least two
	 * days old.
	 */
	public void remindInactiveWorkerIncreaseVoterTip() {
		// 999 stands for no post found, which counts as inactive.
		int lastBuzzCreatedDiffDays = 999;
		long lastReminderDate = preferences.getLong(
				"settings_worker_reminder_inactive_increase_voter_tip", 0L);
		// whole days elapsed since the last reminder
		long lastReminderDiffDays = (Constants.getCurrentDateTimeLong() - lastReminderDate) / DateUtils.DAY_IN_MILLIS;
		String[] projection = new String[] {
				BuzzFeed.addPrefix("_id"),
				BuzzFeed.addPrefix("objectId"),
				"(julianday('NOW') - julianday(" + BuzzFeed.addPrefix("createdAt") + ")) AS dateDiff" };
		// Only the user's own posts that are not removed count.
		String selection = BuzzFeed.addPrefix("publishedByMe") + " = 1 AND "
				+ BuzzFeed.addPrefix("isRemoved") + "!=1";
		String sortOrder = BuzzFeed.addPrefix("createdAt") + " DESC";
		Cursor cur = mContentResolver.query(BuzzFeed.CONTENT_URI, projection, selection, null, sortOrder);
		if (cur != null && cur.moveToFirst()) {
			lastBuzzCreatedDiffDays = cur.getInt(cur.getColumnIndex("dateDiff"));
		}
		if (cur != null) {
			cur.close(); // release
		}
		// Both gaps must reach two whole days, for example a newest post 3 days old and a last
		// reminder 2 days ago.
		if (lastBuzzCreatedDiffDays >= 2 && lastReminderDiffDays >= 2L) {
			Utils.popNotification(R.string.com_elletia_contribute_politician_REMINDER,
					R.string.com_elletia_contribute_politician_REMINDER,
					R.drawable.ic_stat_reminder,
					context.getString(R.string.reminder_politician_proactive_tip_header),
					context.getString(R.string.reminder_politician_proactive_tip_message),
					context.getString(R.string.reminder_politician_proactive_tip_ticker_message),
					Uri.parse("android.resource://" + context.getPackageName() + "/raw/sound_reminder"),
					true, 1,
					new Intent(context, TipUserToContributeActivity.class), context);
			// Storing the current time holds back further reminders for the next two days.
			defaultEditor.putLong("settings_worker_reminder_inactive_increase_voter_tip",
					Constants.getCurrentDateTimeLong());
			defaultEditor.apply();
		}
	}

	/**
	 * Holds one row's identity and like state.
	 */
	public static class LikeTag {
		public int id;				// _id of row
		public String objectId;		// defacto ID of row
		public boolean like;	// Like status on row
		public int count;		// actual count, as in db

		public LikeTag(int id, String objectId, boolean like, int likesCount) {
			this.id = id;
			this.objectId = objectId;
			this.like = like;
			this.count = likesCount;
		}
	}
}
