/*
 * Shows one worker's profile inside ViewProfileActivity and lets the viewer support, call, share
 * or open the work area of that profile. The profile id comes from the launching intent and is
 * sent to the "fetchProfileDetail" cloud function. showDetails then fills the views, stores the
 * ward, phone and count fields that the click listeners read later, and attaches a share Bundle to
 * the share button. A second cloud call loads whether the viewer already supports the profile; it
 * is skipped for the viewer's own profile. Supporting toggles through AsyncSupportUnSupportTask.
 * The share picker calls back into the on*ShareClick methods, which read only that Bundle.
 */
package com.elletia.fragment.profile;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.profile.EditProfileActivity;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.activity.profile.WorkAreaMapActivity;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.elletia.util.widget.SocialSharePickerDialog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implements the share picker's listener, so the picker created in onCreate calls the five
 * on*ShareClick methods below with itself as the dialog.
 */
public class ViewWorkerProfileDetailFragment extends Fragment implements
		SocialSharePickerDialog.SocialSharePickerDialogListener{

	/**
	 * Private preference file whose "backup_" keys describe the signed-in user. Their own profile
	 * id tells this fragment whether the viewed profile is the viewer's own.
	 */
	private SharedPreferences preferences;
	/**
	 * One editor is kept and reused; every write batch in this class ends with apply().
	 */
	private SharedPreferences.Editor editor;

	/**
	 * Each task field holds the latest instance, so lifecycle callbacks and restarts can cancel it
	 * before a new one starts.
	 */
	private AsyncFetchProfileDetailTask fetchProfileDetailTask;
	private AsyncFetchMySupportTask fetchMySupportTask;
	private AsyncSupportUnSupportTask supportWorkerTask;
	private AsyncWorkAreaAddressTask workAreaAddressTask;
	
	/**
	 * Set from the fetched "isVerified" value in showDetails; it decides whether the verified
	 * badge is shown.
	 */
	private boolean isVerified;
	private Animation fadeIn, fadeOut;

	List<String> supportOptionTitles;

	/**
	 * Set in onAttach by a cast, so this fragment can only be attached to a ViewProfileActivity;
	 * any other host throws ClassCastException there.
	 */
	private ViewProfileActivity parentActivity;
	/**
	 * Used only for the static work area map image.
	 */
	private DisplayImageOptions workAreMapDisplayOptions;

	private View contentLayout, officeLayout, supportLayout;
	private ImageView upperProfilePicV, absProfileThumbV, lowerPartySymbolV;
	private ImageView isVerifiedV, workAreaStaticMapV;
	private ImageView supportProfileButtonV, callProfileButtonV, shareProfileButtonV;
	private TextView upperDisplayNameV, ageV;
	private TextView lowerProfileNameV, lowerDesignationV, lowerWardCityV;
	private TextView officeAddressTextV, officeEmailTextV, officePhoneTextV;
	private TextView resolvedCountV, activitiesCountV, supporterCountV, workAreaSectionTitleV;
	private TextView errorV;
	private Animation profilePicEntryAnim, profilePicExitAnim;
	private View editProfileButtonV;
	private ImageView editWorkAreaButtonV;
	
	/**
	 * callingIntent is the activity's own intent, so resetting the share extra on it in
	 * showDetails lasts for later fetches. workAreaEditIntent is built once and reused; every work
	 * area click rewrites its extras.
	 */
	private Intent callingIntent, workAreaEditIntent;
	/**
	 * Kept as a field so onRequestPermissionsResult can start the same intent, with the number
	 * already set by the call click, once the phone permission is granted.
	 */
	private Intent phoneCallIntent;

	/**
	 * Read from the launching intent and sent to every cloud call. onActivityCreated calls equals
	 * on it, so the launcher must supply it.
	 */
	private String profileId;
	/**
	 * Starts as the name passed in the intent and is replaced by the fetched "profileName" in
	 * showDetails; toasts, extras and share text use the latest value.
	 */
	private String profileName;

	/**
	 * isWardAssigned picks the ward or the point-list work area branch in showDetails.
	 * isSelfProfile is recomputed on every fetch by comparing profileId with the stored own
	 * profile id.
	 */
	private boolean isWardAssigned, isSelfProfile;
	/**
	 * Filled only in the ward branch of showDetails. For a profile without a ward they keep their
	 * earlier value, null on the first fetch, and are still sent as extras and share arguments.
	 */
	private String wardId, wardName, wardNumber, wardCityId, wardCityName;
	private String municipalCorpId, municipalCorpName, municipalCorpAcronym;
	
	/**
	 * Null when the response has no office phone; the call listener reads this field at click
	 * time, so it always dials the value from the latest fetch.
	 */
	private Long officePhone;
	/**
	 * Starts as the fetched supporter count and is then changed by plus or minus one after each
	 * successful support toggle, without a refetch.
	 */
	private Integer supportersCount;
	
	/**
	 * Created once and reused for every share; each click replaces its arguments with the Bundle
	 * stored on the share button.
	 */
	private SocialSharePickerDialog socialSharePicker;
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The cast throws if the host is not a ViewProfileActivity, before any other callback
		// runs.
		parentActivity = (ViewProfileActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((ElleTia) parentActivity.getApplication()).getDefaultTracker();
		
		// Caches the static map on disk and shows a transparent drawable while it loads, so no
		// placeholder flashes in the map slot.
		workAreMapDisplayOptions = new DisplayImageOptions.Builder()
												.showImageOnLoading(R.drawable.transparent) // resource or drawable
												.cacheOnDisk(true)
												.considerExifParams(true)
												.build();
		// Same file name as the rest of the app's stored user data; MODE_PRIVATE keeps it to this
		// app.
		preferences = parentActivity.getSharedPreferences(
				"com.elletia.sharedPref", Context.MODE_PRIVATE);
		editor = preferences.edit();

		// Taken from the host activity rather than fragment arguments, so this fragment reads the
		// same extras as ViewProfileActivity.
		callingIntent = parentActivity.getIntent();
		phoneCallIntent = new Intent(Intent.ACTION_CALL);
		workAreaEditIntent = new Intent(parentActivity, WorkAreaMapActivity.class);

		// The extra key must match the one used by whoever starts ViewProfileActivity, or
		// profileId is null.
		profileId = callingIntent.getStringExtra("com.elletia.extra.profileId");
		profileName = callingIntent.getStringExtra("com.elletia.extra.profileName");
		callingIntent.getStringExtra("com.elletia.extra.partyId");
		
		// Passing this registers the fragment as the listener that receives the picker's share
		// callbacks.
		socialSharePicker = SocialSharePickerDialog.newInstance(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.view_worker_profile_detail_fragment,
				container, false);

		// The profile thumbnail lives in the action bar's custom view. When the activity has no
		// support action bar, absProfileThumbV stays null.
		if(parentActivity.getSupportActionBar() != null)
			absProfileThumbV = (ImageView) parentActivity.getSupportActionBar().getCustomView()
								.findViewById(R.id.actionbar_profile_thumb);

		contentLayout = v.findViewById(R.id.view_profile_view_content);

		upperDisplayNameV = (TextView) v
				.findViewById(R.id.view_profile_text_display_name);
		lowerProfileNameV = (TextView) v.findViewById(R.id.view_profile_text_profile_name);
		lowerDesignationV = (TextView) v.findViewById(R.id.view_profile_text_designation);
		lowerWardCityV = (TextView) v.findViewById(R.id.view_profile_text_ward_location);
		ageV = (TextView) v.findViewById(R.id.view_profile_text_age);
		isVerifiedV = (ImageView) v.findViewById(R.id.view_profile_image_is_user_verified);

		errorV = (TextView) v.findViewById(R.id.list_status);

		upperProfilePicV = (ImageView) v
				.findViewById(R.id.view_profile_image_profile_pic);
		lowerPartySymbolV = (ImageView) v
				.findViewById(R.id.view_profile_image_party_symbol);
		workAreaStaticMapV =  (ImageView) v
				.findViewById(R.id.view_profile_image_workarea_map);
		workAreaSectionTitleV =  (TextView) v
				.findViewById(R.id.view_profile_text_section_work_area_title);
		officeLayout =  v.findViewById(R.id.view_profile_table_office_info);
		officeAddressTextV = (TextView) v.findViewById(R.id.view_profile_text_office_address);
		officeEmailTextV = (TextView) v.findViewById(R.id.view_profile_text_office_email);
		officePhoneTextV = (TextView) v.findViewById(R.id.view_profile_text_office_phone);

		// stat views
		View resolvedStatLayout = v.findViewById(R.id.view_profile_view_stat_issues_resolved);
		View activitiesStatLayout = v.findViewById(R.id.view_profile_view_stat_activities);
		View supporterStatLayout = v.findViewById(R.id.view_profile_view_stat_supporters);
		supportLayout = v.findViewById(R.id.view_profile_view_support);

		// The three stat blocks reuse one layout with children named title and count, so each
		// block is given its own title here once.
		TextView resolvedTitleV = (TextView) resolvedStatLayout.findViewById(R.id.title);
		resolvedTitleV.setText(R.string.mark_resolved_stat_title);
		TextView activitiesTitleV = (TextView) activitiesStatLayout.findViewById(R.id.title);
		activitiesTitleV.setText(R.string.activities_stat_title);
		TextView supporterTitleV = (TextView) supporterStatLayout.findViewById(R.id.title);
		supporterTitleV.setText(R.string.supporters_stat_title);

		// These are the same count views that the fields below keep; here they only get their left
		// icons, and showDetails later sets their numbers.
		TextView resolvedCountTempV = (TextView) resolvedStatLayout.findViewById(R.id.count);
		resolvedCountTempV.setCompoundDrawablesWithIntrinsicBounds(
													R.drawable.ic_small_issue, 0, 0, 0);
		TextView activitiesCountTempV = (TextView) activitiesStatLayout.findViewById(R.id.count);
		activitiesCountTempV.setCompoundDrawablesWithIntrinsicBounds(
													R.drawable.ic_small_activities, 0, 0, 0);
		TextView supporterCountTempV = (TextView) supporterStatLayout.findViewById(R.id.count);
		supporterCountTempV.setCompoundDrawablesWithIntrinsicBounds(
													R.drawable.ic_small_supporters, 0, 0, 0);

		// count views for stat
		resolvedCountV = (TextView) 
				resolvedStatLayout.findViewById(R.id.count);
		activitiesCountV = (TextView) 
				activitiesStatLayout.findViewById(R.id.count);
		supporterCountV = (TextView) 
				supporterStatLayout.findViewById(R.id.count);

		// action button views
		editProfileButtonV = v
				.findViewById(R.id.view_profile_btn_edit);
		// The edit buttons start in the layout's own visibility state; showDetails makes them
		// visible for the viewer's own profile.
		editWorkAreaButtonV = (ImageView) v
				.findViewById(R.id.view_profile_btn_edit_work_area);
		supportProfileButtonV = (ImageView) v
				.findViewById(R.id.view_profile_btn_support);
		callProfileButtonV = (ImageView) v
				.findViewById(R.id.view_profile_btn_call);
		shareProfileButtonV = (ImageView) v
				.findViewById(R.id.view_profile_btn_share);

		
		// set click listener
		resolvedStatLayout.setOnClickListener(onResolvedStatClickListener);
		// Each stat block opens a different tab of the host activity; see the listeners below.
		activitiesStatLayout.setOnClickListener(onBuzzStatClickListener);
		supporterStatLayout.setOnClickListener(onSupporterStatClickListener);

		isVerifiedV.setOnClickListener(onIsVerifiedClickListener);
		editProfileButtonV.setOnClickListener(editProfileClickListener);

		// The button and the map share one listener; the tag of whichever view was tapped is the
		// work area list sent to the map screen, and both tags are set together in showDetails.
		editWorkAreaButtonV.setOnClickListener(workAreaClickListener);
		workAreaStaticMapV.setOnClickListener(workAreaClickListener);


		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// A task left from an earlier start is cancelled first, so only the newest fetch fills the
		// views.
		if (fetchProfileDetailTask != null)
			fetchProfileDetailTask.cancel(true);
		fetchProfileDetailTask = new AsyncFetchProfileDetailTask();
		fetchProfileDetailTask.execute();

		// The support-state fetch runs only for someone else's profile. When no own id is stored,
		// getString returns null and equals is false, so the fetch runs.
		if(!profileId.equals(preferences.getString("backup_profile_id", null))) {
			if (fetchMySupportTask != null)
				fetchMySupportTask.cancel(true);
			fetchMySupportTask = new AsyncFetchMySupportTask();
			fetchMySupportTask.execute();			
		}

	}


	@Override
	public void onResume() {
		super.onResume();
		// A profile fetch that onPause cancelled before it showed the content or the error starts
		// again.
		if (fetchProfileDetailTask != null && fetchProfileDetailTask.isCancelled()
				&& contentLayout.getVisibility() != View.VISIBLE && errorV.getVisibility() != View.VISIBLE) {
			fetchProfileDetailTask = new AsyncFetchProfileDetailTask();
			fetchProfileDetailTask.execute();
		}
	}

	/**
	 * Running fetches are cancelled so that their onPostExecute does not touch views after the
	 * fragment leaves the screen; onResume restarts an unfinished profile fetch. The support-state
	 * fetch and a support request are not cancelled here, so a request the user made still
	 * finishes and closes its progress dialog.
	 */
	@Override
	public void onPause() {
		if (fetchProfileDetailTask != null)
			fetchProfileDetailTask.cancel(true);
		if (workAreaAddressTask != null)
			workAreaAddressTask.cancel(true);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// The support task is cancelled only here. Once cancelled, its onPostExecute no longer
		// runs, so the progress dialog it opened is not dismissed by it.
		if (fetchProfileDetailTask != null)
			fetchProfileDetailTask.cancel(true);
		if (workAreaAddressTask != null)
			workAreaAddressTask.cancel(true);
		if (supportWorkerTask != null)
			supportWorkerTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * Packs a title, a menu item id and two drawable ids under fixed keys; whoever reads the
	 * Bundle must use the same key strings.
	 */
	public static Bundle createBundle(String title, int menuItemId, int normalStateResID, int activatedStateResID) {
		Bundle bundle = new Bundle();
		bundle.putInt("com.elletia.d_menu_item",  menuItemId);
		bundle.putInt("com.elletia.d_normal",  normalStateResID);
		bundle.putInt("com.elletia.d_activated",  activatedStateResID);
		bundle.putString("com.elletia.title", title);
		return bundle;
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request 1: the phone permission for the call, which follows once it is granted.
		if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			startActivity(phoneCallIntent);
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful result reloads the page; a cancelled edit leaves the shown data
		// unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			// 5 and 6 are the request codes that workAreaClickListener and
			// editProfileClickListener pass to startActivityForResult.
			case 5:	// work area edited
			case 6:	// profile edited

				// The profile is fetched again so the edited name, designation or work area
				// replaces what is on screen.
				if (fetchProfileDetailTask != null)
					fetchProfileDetailTask.cancel(true);
				fetchProfileDetailTask = new AsyncFetchProfileDetailTask();
				fetchProfileDetailTask.execute();

				break;
			default:
				break;
			}
		}

	}

	/* Async task for fetching remote data */
	class AsyncFetchProfileDetailTask extends
			AsyncTask<Void, Void, HashMap<String, Object>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The content is hidden until showDetails finishes, so half-filled views are never
			// shown; onResume uses this state to spot an unfinished fetch.
			contentLayout.setVisibility(View.INVISIBLE);
			upperDisplayNameV.setVisibility(View.VISIBLE);
		}

		@Override
		protected HashMap<String, Object> doInBackground(Void... nothing) {
			// The cloud function takes only the profile id and answers with a flat map of named
			// values that showDetails reads.
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("profileId", profileId);
			try {
				// Runs on a worker thread. A ParseException goes to the session error handler and
				// gives null, which onPostExecute shows as the error view.
				return ParseCloud.callFunction(
						"fetchProfileDetail", params);
			} catch (ParseException e) {
				ParseSessionErrorHandler.handleParseError(e, parentActivity);
				return null;
			}

		}

		@SuppressWarnings("unchecked")
		@Override
		protected void onPostExecute(HashMap<String, Object> result) {
			// handle error or show details
			if (result == null) {
				// On failure contentLayout stays invisible and only the error text shows; onResume
				// will not restart the fetch because the error view is now visible.
				errorV.setVisibility(View.VISIBLE);
			} else {
				showDetails(result);
			}

			super.onPostExecute(result);
		}
	}

	private void showDetails(HashMap<String, Object> result) {
		// Recomputed on every fetch, so the call button, the edit buttons and the work area page
		// mode all follow the stored own id.
		isSelfProfile = profileId.equals(preferences.getString("backup_profile_id", null));

		// Read but not shown; the resolved stat shows markedResolvedIssuesCount instead.
		Integer resolatedIssueCount = (Integer)result.get("resolvedIssuesCount");
		Integer markedResolatedIssueCount = (Integer)result.get("markedResolvedIssuesCount");
		// A missing marked-resolved count becomes 0, so the stat always shows a number.
		if(markedResolatedIssueCount != null)
			markedResolatedIssueCount = markedResolatedIssueCount.intValue();
		else
			markedResolatedIssueCount = 0;
		Integer activitiesCount = (Integer)result.get("buzzFeedCount");
		supportersCount = (Integer)result.get("supporterCount");
		profileName = (String)result.get("profileName");
		String partyName = (String)result.get("partyName");
		String partyCode = (String)result.get("partyCode");
		String partySymbolThumbUrl = (String)result.get("symbolThumb");
		isVerified  = (Boolean)result.get("isVerified");

		Integer userAge = (Integer)result.get("age");
		String userGender = (String)result.get("gender");
		String qualCode = (String)result.get("qualificationCode");

		// project specific
		String profileCoverPicUrl = (String)result.get("profileCoverPicUrl");
		String profilePicUrl = (String)result.get("profilePicUrl");
		String profilePicThumbUrl = (String)result.get("profilePicThumbUrl");
		String displayName = (String)result.get("displayName");
		// The handle is upper-cased for display; an empty one becomes null, so the share Bundle
		// and the checks further down see null, not "".
		if(!TextUtils.isEmpty(displayName)) {
			displayName = displayName.toUpperCase();
		} else {
			displayName = null;
		}
		String workerType = (String)result.get("workerType");

		String officeAddressText = (String)result.get("officeAddress");
		String officeEmailText = (String)result.get("officeEmail");
		// Number.longValue() accepts whichever numeric type the decoded response holds, so the
		// phone is always read as a long.
		officePhone = result.get("officePhone") != null ? ((Number) result.get("officePhone")).longValue() : null;

		String currentExtPositionCode = (String)result.get("currentExtPositionCode");
		String currentExtPositionStatusCode = (String)result.get("currentExtPositionStatusCode");
		Date currentExtPositionElectedDate = (Date)result.get("currentExtPositionElectedDate");
		



		// verified
		isVerifiedV.setVisibility(View.GONE);
		// The badge is hidden first and shown again only when verified, so a refetch that returns
		// unverified clears an earlier badge.
		if(isVerified)
			isVerifiedV.setVisibility(View.VISIBLE);

		// save to backup
		if(TextUtils.isEmpty(preferences.getString("backup_party_code", null))) {
			// Written only when no party code is stored yet; later fetches of any profile never
			// overwrite it.
			editor.putString("backup_party_code", partyCode);
			editor.apply();
		}

		String designation = null;

		// Base designation: the party name when present, else a label from workerType, for example
		// "POL" gives "Politician" and any other value gives "Party Worker"; with no workerType it
		// stays null.
		if(workerType != null) {
			if(!TextUtils.isEmpty(partyName))
				designation = partyName;
			else
				designation = workerType.equals("POL") ? "Politician" : "Party Worker";
		}

		// A position code other than null or "NA" replaces the base designation with a status, a
		// role and, for sitting holders, the election year.
		if(currentExtPositionCode == null || currentExtPositionCode.equals("NA")) {
			;
		} else {

			// Example: status "SIT" with code "MLA" builds "Sitting MLA" and then the year in
			// brackets; status "ASP" with code "MP" gives "Aspiring MP". Any status other than
			// "ASP" reads as "Sitting".
			designation = currentExtPositionStatusCode.equals("ASP") ? "Aspiring" : "Sitting";
			designation += " ";

			switch(currentExtPositionCode) {
			case "MP":
				designation += "MP";
				break;
			case "MLA":
				designation += "MLA";
				break;
			case "LOC":
				designation += "Corporator";
				break;
			}

			// Only the exact code "SIT" appends the year taken from the elected date.
			if(currentExtPositionStatusCode.equals("SIT"))	// add date of election if sitting
				designation += " (" + Utils.getDateYear(currentExtPositionElectedDate) + ")";

		}

		// The age line is set only when an age came back; otherwise the view keeps its layout
		// text.
		if(userAge != null) {
			ageV.setText(getString(R.string.profile_info_text_age, userAge));
		}
		
		lowerProfileNameV.setText(profileName);
		lowerDesignationV.setText(designation);

		// The office block is hidden only when address, e-mail and phone are all missing; if any
		// one exists, the missing ones show the short "not available" text.
		if(TextUtils.isEmpty(officeAddressText) && TextUtils.isEmpty(officeEmailText) && officePhone == null) {

			officeLayout.setVisibility(View.GONE);

		} else {
			officeLayout.setVisibility(View.VISIBLE);
			
			// Empty text is swapped for the placeholder so each row of the table always has a
			// value.
			if(TextUtils.isEmpty(officeAddressText))
				officeAddressText = getString(R.string.not_available_short);
			officeAddressTextV.setText(officeAddressText);

			if(TextUtils.isEmpty(officeEmailText))
				officeEmailText = getString(R.string.not_available_short);
			officeEmailTextV.setText(officeEmailText);


			// The call button needs three things: a phone number, a device with telephony, and a
			// profile that is not the viewer's own.
			if(officePhone != null) {
				officePhoneTextV.setText(getString(R.string.single_text, officePhone.toString()));

				// With no telephony the number is still shown as text, but the call button keeps
				// its layout visibility and gets no listener.
				if(Utils.isTelephonyEnabled(parentActivity)) {
					if(!isSelfProfile) {

						callProfileButtonV.setVisibility(View.VISIBLE);
						callProfileButtonV.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
								Utils.gaSendEvent(tracker, 
										getString(R.string.ga_event_category_profile), 
										getString(R.string.ga_event_action_view),
										getString(R.string.ga_event_label_make_phone_call, profileId), 
										null,
										true);

								// The tel: URI is built from the field at click time and stored in
								// the shared intent, so a permission grant later dials the same
								// number.
								phoneCallIntent.setData(Uri.parse("tel:"+officePhone.toString()));

								// The call waits for the phone permission where it is not granted yet.
								if(Utils.checkPermission(parentActivity, Manifest.permission.CALL_PHONE))
									startActivity(phoneCallIntent);
								else
									Utils.requestPermission(ViewWorkerProfileDetailFragment.this, parentActivity,
											Manifest.permission.CALL_PHONE, R.string.permission_rationale_call_phone, 1);
							}
						});
					}
				}
			} else {
				officePhoneTextV.setText(getString(R.string.not_available_short));
			}

		}



		// Each stat shows "0" when its count is missing from the response.
		resolvedCountV.setText(markedResolatedIssueCount != null ? markedResolatedIssueCount.toString() : "0");
		activitiesCountV.setText(activitiesCount != null ? activitiesCount.toString() : "0");
		supporterCountV.setText(supportersCount != null ? supportersCount.toString() : "0");


		// Unboxed directly, so the response must include isWardAssigned. It is also copied into
		// the map intent so the map screen knows which kind of area it gets.
		isWardAssigned = (Boolean)result.get("isWardAssigned");
		workAreaEditIntent.putExtra("com.elletia.extra.profile.isWardAssigned", isWardAssigned);
		
		ArrayList<ArrayList<LatLng>> wardBoundaryList;
		
		// Ward profiles draw the ward boundary polygons; other profiles draw their own point list
		// and have the place name looked up.
		if(isWardAssigned) {
			// set ward name, city name
			wardId = (String)result.get("wardId");
			wardName = (String)result.get("wardName");
			wardNumber = (String)result.get("wardNumber");
			
			wardCityId = (String)result.get("wardCityId");
			wardCityName = (String)result.get("wardCityName");
			String wardStateName = (String)result.get("wardStateName");
			// The response holds the boundaries as lists of coordinate pairs; the helper turns
			// them into LatLng polygons used for both the tag and the map URL.
			wardBoundaryList = Utils.getWorkAreaBoundariesLatLngList((ArrayList<List<List<Double>>>)result.get("wardBoundaryList"));

			municipalCorpId = (String)result.get("municipalCorpId");
			municipalCorpName = (String)result.get("municipalCorpName");
			municipalCorpAcronym = (String)result.get("municipalCorpAcronym");

			workAreaSectionTitleV.setText(wardName);

			lowerWardCityV.setText(getString(R.string.profile_info_text_label_worker_ward, 
												wardNumber, municipalCorpAcronym, wardCityName));

			// The same list is tagged on the map and the edit button, so either click sends it to
			// the map screen as the data extra.
			workAreaStaticMapV.setTag(wardBoundaryList);
			editWorkAreaButtonV.setTag(wardBoundaryList);
			
			// setup workarea map
			String waUrl = Utils.getWardStaticMapPolyUrl(
								wardBoundaryList, // list
								"&zoom=12&size=300x300"); // workarea Map options
			// The static map request is fixed at zoom 12 and 300x300 pixels, and it is cached on
			// disk through workAreMapDisplayOptions.
			ImageLoader.getInstance().displayImage(waUrl, workAreaStaticMapV, workAreMapDisplayOptions);
			
		} else {
			
			// Without a ward, the header shows the generic work area title and lowerWardCityV is
			// later filled by the reverse-geocode task.
			ArrayList<LatLng> workAreaPointList;
			ParseGeoPoint centerWorkAreaPoint;
			
			// set title to work area
			workAreaSectionTitleV.setText(R.string.profile_info_text_header_work_area);

			// The tags are set even when the list gives no center, so the map screen still
			// receives whatever list came back.
			workAreaPointList = Utils.getWorkAreaLatLngPointList(
									(ArrayList<List<Double>>)result.get("workAreaPointList"));
			workAreaStaticMapV.setTag(workAreaPointList);
			editWorkAreaButtonV.setTag(workAreaPointList);

			
			// The center is the point that is reverse-geocoded; when it is null, neither the
			// address lookup nor the map image is started.
			centerWorkAreaPoint = Utils.getWorkAreaGeoPointCenter(workAreaPointList);
			
			// An earlier address lookup is cancelled first, so an older place name cannot
			// overwrite the newer one.
			if(centerWorkAreaPoint != null) {

				if (workAreaAddressTask != null)
					workAreaAddressTask.cancel(true);

				workAreaAddressTask = new AsyncWorkAreaAddressTask();
				workAreaAddressTask.execute(centerWorkAreaPoint);

				String waUrl = Utils.getWorkAreaStaticMapPolyUrl(
									workAreaPointList, 	// list
									"&zoom=12&size=300x300");	// workarea Map options

				ImageLoader.getInstance().displayImage(waUrl, workAreaStaticMapV, workAreMapDisplayOptions);
			}

		}

		
		// The party symbol is shown only with a thumbnail URL; its tag holds the party name that
		// the click listener toasts.
		if(!TextUtils.isEmpty(partySymbolThumbUrl)) {

			lowerPartySymbolV.setVisibility(View.VISIBLE);
			lowerPartySymbolV.setTag(partyName);

			lowerPartySymbolV.setOnClickListener(partySymbolClickListener);

			// load party symbol
			lowerPartySymbolV.setImageResource(R.drawable.ic_flag_dark); 	// default
			// The flag drawable set just above stays in place until the remote image loads, or if
			// it fails.
			ImageLoader.getInstance().displayImage(partySymbolThumbUrl, lowerPartySymbolV);						
		}

		// The upper-cased handle is shown through a format string; with no handle the view keeps
		// its previous text.
		if(!TextUtils.isEmpty(displayName))
			upperDisplayNameV.setText(getString(R.string.user_display_handle, displayName));

		// With a picture URL the same image goes to the page header and the action bar thumbnail;
		// without one only the header shows the launcher icon.
		if(!TextUtils.isEmpty(profilePicUrl)) {
			upperProfilePicV.setVisibility(View.VISIBLE);
			absProfileThumbV.setVisibility(View.VISIBLE);

			// load profile pic
			ImageLoader.getInstance().displayImage(profilePicUrl, upperProfilePicV); 						
			ImageLoader.getInstance().displayImage(profilePicUrl, absProfileThumbV);						
		} else {
			upperProfilePicV.setVisibility(View.VISIBLE);
			upperProfilePicV.setImageResource(R.drawable.ic_launcher);
		}

		// For the viewer's own profile the edit buttons appear and the fresh numbers are stored
		// under the "backup_" keys for use elsewhere in the app.
		if (isSelfProfile) {

			editProfileButtonV.setVisibility(View.VISIBLE);
			editWorkAreaButtonV.setVisibility(View.VISIBLE);

			// The int count is widened and stored as a long. The ward keys are written only when a
			// ward is assigned, so an unassigned profile leaves older ward values in place.
			editor.putLong("backup_worker_supporter_count", supportersCount.intValue());
			if(isWardAssigned) {
				editor.putString("backup_work_area_ward_name", wardName);
				editor.putString("backup_work_area_ward_number", wardNumber);
				editor.putString("backup_work_area_municipal_corp_acronym", municipalCorpAcronym);
			}
			editor.apply();
		}
		
		
		// A snapshot of this fetch for the share handlers, which read only this Bundle and none of
		// the fields.
		Bundle shareProfileArgs = new Bundle();
		
		shareProfileArgs.putString("profileName", profileName);
		shareProfileArgs.putString("profileDisplayName", displayName);
		shareProfileArgs.putString("profilePicture", profilePicUrl);
		shareProfileArgs.putString("designation", designation);
		shareProfileArgs.putString("partyName", partyName);
		
		shareProfileArgs.putString("partyCode", partyCode);
		
		shareProfileArgs.putBoolean("isWardAssigned", isWardAssigned);
		shareProfileArgs.putString("wardName", wardName);
		shareProfileArgs.putString("wardNumber", wardNumber);
		shareProfileArgs.putString("municipalCorpAcronym", municipalCorpAcronym);
		shareProfileArgs.putString("wardCityName", wardCityName);
		
		// A missing phone is stored as 0; the WhatsApp message adds a phone line only for values
		// above 0.
		shareProfileArgs.putLong("officePhone", officePhone != null ? officePhone.longValue() : 0);
		
		// The Bundle rides on the button's tag so the click listener can pass it to the picker.
		shareProfileButtonV.setTag(shareProfileArgs);
		shareProfileButtonV.setOnClickListener(onShareProfileClickListener);

		
		contentLayout.setVisibility(View.VISIBLE);

		
		// When the launcher asked for sharing, the picker opens as if the share button were
		// tapped, but only while the fragment is visible.
		if(isVisible() && callingIntent.getBooleanExtra(
				"com.elletia.intent.extra.share.profile", false))
			onShareProfileClickListener.onClick(shareProfileButtonV);
		callingIntent.putExtra(
				"com.elletia.intent.extra.share.profile", false);	// reset so the share picker is not opened again
		
	}

	/**
	 * Explains the verified badge in a one-button message dialog.
	 */
	private View.OnClickListener onIsVerifiedClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Utils.showMessage(
					parentActivity,
					getString(R.string.user_profile_verified_info_title),
					getString(R.string.user_profile_verified_info_message),
					R.string.got_it, R.drawable.ic_checkstyle_checked);

		}
	};

	/**
	 * Logs the click, switches to the activities tab, and asks the activity's stat listener, when
	 * one is set, to show issues there.
	 */
	private View.OnClickListener onResolvedStatClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {


			Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
			Utils.gaSendEvent(tracker, 
					getString(R.string.ga_event_category_profile), 
					getString(R.string.ga_event_action_view),
					getString(R.string.ga_event_label_profile_issue_stat_click, profileId), 
					null);

			// perform redirect to issue tab
			parentActivity.switchTab(ViewProfileActivity.ACTIVITIES_TAB);
			// The listener belongs to the activities tab and may not exist yet, hence the null
			// check.
			if(parentActivity.getStatClickListener() != null)
				parentActivity.getStatClickListener().showIssueTab();

		}
	};

	/**
	 * Same route as the resolved stat, but it asks the tab to show activities instead of issues.
	 */
	private View.OnClickListener onBuzzStatClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
			Utils.gaSendEvent(tracker, 
					getString(R.string.ga_event_category_profile), 
					getString(R.string.ga_event_action_view),
					getString(R.string.ga_event_label_profile_buzz_stat_click, profileId), 
					null);

			// perform redirect to activities tab
			parentActivity.switchTab(ViewProfileActivity.ACTIVITIES_TAB);
			if(parentActivity.getStatClickListener() != null)
				parentActivity.getStatClickListener().showActivitiesTab();

		}
	};

	/**
	 * Logs the click and opens the supporters tab; no extra listener call is needed.
	 */
	private View.OnClickListener onSupporterStatClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {


			Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
			Utils.gaSendEvent(tracker, 
					getString(R.string.ga_event_category_profile), 
					getString(R.string.ga_event_action_view),
					getString(R.string.ga_event_label_profile_supporter_stat_click, profileId), 
					null);

			// perform redirect to supporters tab
			parentActivity.switchTab(ViewProfileActivity.SUPPORTER_TAB);
		}
	};


	
	/**
	 * The button's tag is the action to perform, not the current state: the tasks set it to the
	 * opposite of isSupporting. Example: isSupporting false gives tag true, so a tap calls
	 * supportWorker and logs value 1.
	 */
	private View.OnClickListener supportClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
			Utils.gaSendEvent(tracker, 
					getString(R.string.ga_event_category_profile), 
					getString(R.string.ga_event_action_support),
					getString(R.string.ga_event_label_profile, profileId), 
					(Boolean)v.getTag() ? 1L : 0L);

			// A toggle still running is cancelled before the new one starts. While a toggle runs,
			// the button has no listener, so this mostly covers a listener restored early.
			if (supportWorkerTask != null)
				supportWorkerTask.cancel(true);
			supportWorkerTask = new AsyncSupportUnSupportTask();
			supportWorkerTask.execute((Boolean) v.getTag());
		}
	};

	/**
	 * The picker instance is reused: a copy already on screen is dismissed before the new
	 * arguments are set and it is shown again.
	 */
	private View.OnClickListener onShareProfileClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			if(socialSharePicker != null && socialSharePicker.isAdded())
				socialSharePicker.dismiss();
			
			// The tag is the Bundle built by the latest showDetails; before any fetch finishes the
			// button has no listener.
			Bundle args = (Bundle) v.getTag();
			socialSharePicker.setArguments(args);
			socialSharePicker.show(parentActivity.getSupportFragmentManager(), null);
		}
	};
	
	/**
	 * Sends the tapped view's work area list and every ward and corporation field to
	 * WorkAreaMapActivity, overwriting extras left from an earlier click.
	 */
	private View.OnClickListener workAreaClickListener = new View.OnClickListener() {

		@SuppressWarnings("unchecked")
		@Override
		public void onClick(View v) {


			Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
			Utils.gaSendEvent(tracker, 
					getString(R.string.ga_event_category_profile), 
					getString(R.string.ga_event_action_view),
					getString(R.string.ga_event_label_profile_work_area_click), 
					null);

			// The tag is either a ward polygon list or a point list, matching the isWardAssigned
			// extra sent with it.
			workAreaEditIntent.putExtra("com.elletia.extra.data",
											(Serializable) v.getTag());
			workAreaEditIntent.putExtra("com.elletia.extra.profileName", profileName);
			
			workAreaEditIntent.putExtra("com.elletia.extra.profile.isWardAssigned", isWardAssigned);
			
			workAreaEditIntent.putExtra("com.elletia.extra.profile.wardCityId", wardCityId);
			workAreaEditIntent.putExtra("com.elletia.extra.profile.wardCityName", wardCityName);

			workAreaEditIntent.putExtra("com.elletia.extra.profile.municipalCorpId", municipalCorpId);
			workAreaEditIntent.putExtra("com.elletia.extra.profile.municipalCorpName", municipalCorpName);
			workAreaEditIntent.putExtra("com.elletia.extra.profile.municipalCorpAcronym", municipalCorpAcronym);
			
			workAreaEditIntent.putExtra("com.elletia.extra.profile.wardId", wardId);
			workAreaEditIntent.putExtra("com.elletia.extra.profile.wardName", wardName);
			workAreaEditIntent.putExtra("com.elletia.extra.profile.wardNumber", wardNumber);

			// Only the owner opens the edit mode and waits for result 5, which triggers a refetch;
			// others open a view-only page with no result.
			if (isSelfProfile) {
				workAreaEditIntent.putExtra("com.elletia.pagemode",
						"com.elletia.pagemode.edit");
				startActivityForResult(workAreaEditIntent, 5);
			} else {
				workAreaEditIntent.putExtra("com.elletia.pagemode",
						"com.elletia.pagemode.view");
				startActivity(workAreaEditIntent);
			}
		}
	};
	
	

	/* Async task for reverse geocoding the work area center */
	class AsyncWorkAreaAddressTask extends AsyncTask<ParseGeoPoint, Void, Address> {

		/**
		 * Only the first point is looked up; showDetails always passes the single work area
		 * center.
		 */
		@Override
		protected Address doInBackground(ParseGeoPoint... params) {
			
			return Utils.reverseGeoCode(parentActivity, params[0].getLatitude(), params[0].getLongitude());	
		}

		@Override
		protected void onPostExecute(Address result) {
			// Builds "place, region": the locality, or failing that the sub-admin area, then the
			// admin area. Example: locality null, sub-admin "North", admin "State" gives "North,
			// State"; only an admin area gives just that. A null address leaves the view
			// unchanged.
			if (result != null) {
				
				String cityArea = null;
				
				String areaName = result.getLocality();
				String subAdminArea = result.getSubAdminArea();
				String adminArea = result.getAdminArea();
				
				if(areaName != null)
					cityArea = areaName;
				else if(subAdminArea != null)
					cityArea = subAdminArea;
				
				if(adminArea != null)
					if(cityArea != null)
						cityArea += ", " + adminArea;
					else
						cityArea = adminArea;
				
				// Replaces the ward line, which stays empty for profiles without a ward.
				lowerWardCityV.setText(cityArea);
			}
			super.onPostExecute(result);
		}
	}

	/* Async task for fetching remote data */
	class AsyncFetchMySupportTask extends
			AsyncTask<Void, Void, HashMap<String, Object>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * Asks the server whether the signed-in user supports this profile; the answer decides the
		 * button's initial state.
		 */
		@Override
		protected HashMap<String, Object> doInBackground(Void... params) {

			try {
				HashMap<String, Object> functionParams = new HashMap<String, Object>();
				functionParams.put("profileId", profileId);				
				return ParseCloud.callFunction("fetchMySupportForWorker", functionParams);
			} catch (ParseException e) {

				// On failure the session handler runs and null is returned, so the support block
				// stays hidden and the button gets no listener.
				ParseSessionErrorHandler.handleParseError(e, parentActivity);
				ParseException parseE = Utils.getParseExcFromJSON(e.getMessage());
				int errorCode = 0;
				if (parseE != null) {
					errorCode = parseE.getCode();
				}
				return null;
			}

		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {

			if (result != null) {
				
				// Unboxed directly, so a successful response must contain "isSupporting".
				boolean futureSupport = (boolean) result.get("isSupporting");
				
				// selected shows the current state and the tag holds the next action. Example:
				// supporting true gives a selected button with tag false, so a tap unsupports.
				supportProfileButtonV.setImageResource(R.drawable.ic_support_default);
				supportProfileButtonV.setSelected(futureSupport);
				supportProfileButtonV.setTag(!futureSupport);
				
				supportLayout.setVisibility(View.VISIBLE);
				supportProfileButtonV.setOnClickListener(
						supportClickListener);
			}

			super.onPostExecute(result);
		}
	}

	/* Async task for supporting or unsupporting the worker */
	class AsyncSupportUnSupportTask extends
			AsyncTask<Boolean, Void, HashMap<String, Object>> {

		/**
		 * Runs on the main thread before the request: it removes the listener and opens a blocking
		 * progress dialog.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			supportProfileButtonV.setOnClickListener(null);//disable until process is finished

			Utils.showProgressDialog(parentActivity, R.string.please_wait,
					R.string.please_wait_under_process, true);
		}

		@Override
		protected HashMap<String, Object> doInBackground(Boolean... params) {

			// true calls supportWorker and false calls unSupportWorker; both take only the profile
			// id.
			boolean doSupport = params[0];
			HashMap<String, Object> result;
			try {
				HashMap<String, Object> functionParams = new HashMap<String, Object>();
				functionParams.put("profileId", profileId);

				if (doSupport)
					result = ParseCloud.callFunction("supportWorker",
							functionParams);
				else
					result = ParseCloud.callFunction("unSupportWorker",
							functionParams);

				return result;
			} catch (ParseException e) {

				// session management
				ParseSessionErrorHandler.handleParseError(e, parentActivity);
				ParseException parseE = Utils.getParseExcFromJSON(e.getMessage());
				int errorCode = 0;
				if (parseE != null) {
					errorCode = parseE.getCode();
				}

				return null;
			}

		}

		@Override
		protected void onPostExecute(HashMap<String, Object> result) {

			// Utils.pdia is the dialog opened in onPreExecute, and it is dismissed on both
			// outcomes. Only onDestroy cancels the task, which then skips onPostExecute.
			Utils.pdia.dismiss();

			// handle error or update support state
			if (result == null) {

				Utils.showCommonErrorMessage(parentActivity);
			} else {

				// The stored list of profile ids the viewer supports is loaded, changed by one
				// entry, and written back below.
				ArrayList<String> profileIdSupportedByMeList =
						Utils.getStringArrayListPref(
								"backup_worker_profile_id_list_supported_by_me",
								preferences);
				
				
				// The server's answer, not the requested action, decides the new state, so the
				// button and count follow what the server recorded.
				boolean futureSupport = (boolean) result.get("isSupporting");
				
				if (futureSupport) {

					// The tip is shown once per install: the flag is saved before the dialog
					// opens, so it never shows again.
					if (!preferences.getBoolean(
							"support_tip_one_time", false))
					{
						editor.putBoolean("support_tip_one_time", true);
						editor.apply();

						// Workers and members of the public get different tip texts, chosen by the
						// stored worker flag.
						if (preferences.getBoolean("backup_isworker", false)) {
							Utils.showMessage(
									parentActivity,
									getString(R.string.support_button_info_title),							
									getString(R.string.worker_support_button_info_message),
									R.string.got_it, R.drawable.ic_support_active);
						} else {

							Utils.showMessage(
									parentActivity,
									getString(R.string.support_button_info_title),
									getString(R.string.public_support_button_info_message),
									R.string.got_it, R.drawable.ic_support_active);
							
						}
					}

					profileIdSupportedByMeList.add(profileId);

					// increase count
					supportersCount = supportersCount + 1;
					// The count changes only locally; a refetch replaces it with the server value.
					supporterCountV.setText(
							getString(R.string.single_number, supportersCount));

					Toast.makeText(
							parentActivity,
							getString(R.string.toast_user_support_worker, profileName), Toast.LENGTH_SHORT).show();

				} else {

					// ArrayList.remove removes only the first matching id.
					profileIdSupportedByMeList.remove(profileId);

					supportProfileButtonV.setImageResource(R.drawable.ic_support_default);
					// decrease count						
					supportersCount = supportersCount - 1;
					supporterCountV.setText(
							getString(R.string.single_number, supportersCount));
				}
				
				
				// The pref helper takes an array, so the list is copied into one of the exact
				// size.
				String[] profileIdArray = new String[profileIdSupportedByMeList.size()];
				profileIdSupportedByMeList.toArray(profileIdArray);
				// update the preference to the new set
				Utils.setStringArrayPref(
						"backup_worker_profile_id_list_supported_by_me",
						profileIdArray, editor);

				
				// The button flips to the new state and its tag to the opposite action, ready for
				// the next tap.
				supportProfileButtonV.setSelected(futureSupport);
				supportProfileButtonV.setTag(!futureSupport);
				
				supportLayout.setVisibility(View.VISIBLE);
			}
			
			// The listener comes back on success and on failure; after a failure the tag is
			// unchanged, so the same action can be retried.
			supportProfileButtonV.setOnClickListener(supportClickListener);

			super.onPostExecute(result);

		}
	}
	
	
	/**
	 * Logs the party name taken from the symbol's tag and shows it as a short toast.
	 */
	private View.OnClickListener partySymbolClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
			Utils.gaSendEvent(tracker, 
					getString(R.string.ga_event_category_profile), 
					getString(R.string.ga_event_action_display),
					getString(R.string.ga_event_label_party, (CharSequence)v.getTag()), null);

			// The tag is the party name set in showDetails.
			Toast.makeText(
					parentActivity,
					(CharSequence)v.getTag(), Toast.LENGTH_SHORT).show();
			
		}
	};

	
	/**
	 * Opens the profile editor with request code 6, so a successful edit refetches the page.
	 */
	private View.OnClickListener editProfileClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
			Utils.gaSendEvent(tracker, 
					getString(R.string.ga_event_category_profile), 
					getString(R.string.ga_event_action_edit),
					getString(R.string.ga_event_label_profile, profileId),
					null);

			// Started from the fragment so the result comes back to this fragment's
			// onActivityResult.
			startActivityForResult(new Intent(parentActivity,
					EditProfileActivity.class), 6);
		}
	};
	
	
	private void volunteerUnvolunteer(boolean volunteer) {
		
	}
	
	/**
	 * Builds a feed dialog for the Facebook app when it is installed, otherwise opens its store
	 * page. All values come from the picker's argument Bundle.
	 */
	@Override
	public void onFacebookShareClick(DialogFragment dialog) {
		
		Bundle args = dialog.getArguments();
		Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
		Utils.gaSendEvent(tracker, 
				getString(R.string.ga_event_category_profile), 
				getString(R.string.ga_event_action_share),
				getString(R.string.ga_event_label_share_facebook, args.getString("profileDisplayName")),
				null,
				true);

		// Read from the share Bundle, not the field, so the share matches the snapshot taken when
		// the page was filled.
		boolean isWardAssigned = args.getBoolean("isWardAssigned", false);
		
		String imgUrl = args.getString("profilePicture");
		String profileName = args.getString("profileName");
		String profileDisplayName = args.getString("profileDisplayName");
		
		// The handle is lower-cased for the link, because it was upper-cased only for display.
		if(!TextUtils.isEmpty(profileDisplayName))
			profileDisplayName = profileDisplayName.toLowerCase();
		
		// The public profile link is the link format string filled with the lower-case handle.
		String sharePageUrl = getString(R.string.social_share_profile_link, 
				profileDisplayName);
		
        String packageName = "com.facebook.katana";
        // Checked before building the dialog, so a missing app sends the user to the store page
        // instead.
        if(Utils.isPackageInstalled(parentActivity, packageName)) {
        	
        	String ELLETIA_ELECTION_META = "";
        	
			// A remote config flag decides whether the election prefix text goes into the
			// description and caption.
			boolean isElection2017Live = ParseConfig.getCurrentConfig().getBoolean("isElection2017Live", false);

			
			if(isElection2017Live)
				ELLETIA_ELECTION_META = getString(R.string.social_share_profile_facebook_election_prefix);
        	
            Bundle params = new Bundle();
    		params.putString("name", getString(R.string.social_share_profile_facebook_name, profileName));
    		params.putString("link", sharePageUrl);
    		params.putString("picture", imgUrl);
    		
    		// Ward profiles mention ward number, name and city in the description, and the
    		// corporation acronym is put in front of the prefix text.
    		if(isWardAssigned) {
    			
    			String wardNumber = args.getString("wardNumber");
    			String wardName = args.getString("wardName");
    			String municipalCorpAcronym = args.getString("municipalCorpAcronym");
    			String wardCityName = args.getString("wardCityName");
    			
                // Example: acronym "ABC" with the flag on gives "ABC " followed by the election
                // prefix.
                ELLETIA_ELECTION_META = municipalCorpAcronym + " " + ELLETIA_ELECTION_META;
    			
        		params.putString("description", getString(R.string.social_share_profile_facebook_description_ward, 
        				ELLETIA_ELECTION_META, wardNumber, wardName, wardCityName));
        		params.putString("caption", getString(R.string.social_share_profile_facebook_caption, ELLETIA_ELECTION_META));
        		
    		} else {
    			// Profiles without a ward use a general description and a caption without the
    			// prefix.
    			params.putString("description", getString(R.string.social_share_profile_facebook_description, ELLETIA_ELECTION_META));
        		params.putString("caption", getString(R.string.social_share_profile_facebook_caption));
    		}
    		
    		Utils.publishViaFacebookDialog(params, parentActivity);
            
        } else {     	
			// The user is sent to the store page and nothing is posted.
			viewAppInPlayStore(packageName, parentActivity);
        }
        
	}
	
    /**
     * Tries the store app's market: URI first; if no activity handles it, the same page opens as a
     * web URL.
     */
    private void viewAppInPlayStore(final String packageName, Context context) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + packageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			// This fallback runs only when the market: intent throws ActivityNotFoundException.
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://play.google.com/store/apps/details?id="
							+ packageName)));
		}
	}

    
	/**
	 * Shares a name and link text straight to the Twitter app, or opens its store page when it is
	 * not installed.
	 */
	@Override
	public void onTwitterShareClick(DialogFragment dialog) {
		
		Bundle args = dialog.getArguments();
		Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
		Utils.gaSendEvent(tracker, 
				getString(R.string.ga_event_category_profile), 
				getString(R.string.ga_event_action_share),
				getString(R.string.ga_event_label_share_twitter, args.getString("profileDisplayName")),
				null,
				true);
		
		// Read from the share Bundle so the text matches the page snapshot.
		String profileName = args.getString("profileName");
		String profileDisplayName = args.getString("profileDisplayName");
		
		if(!TextUtils.isEmpty(profileDisplayName))
			profileDisplayName = profileDisplayName.toLowerCase();
		
		String sharePageUrl = getString(R.string.social_share_profile_link, 
				profileDisplayName);
		
		// One format string puts the name and the link into a single message.
		String message = getString(R.string.social_share_profile_twitter_message, profileName, sharePageUrl);
		
        // setPackage below sends the intent straight to this app, with no chooser.
        String packageName = "com.twitter.android";
        if(Utils.isPackageInstalled(parentActivity, packageName)) {
        	
            // The wildcard text type lets the target app accept the plain text extra.
            Intent twitterIntent = new Intent(Intent.ACTION_SEND);
            twitterIntent.setType("text/*");
            twitterIntent.setPackage(packageName);
            twitterIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(twitterIntent);
            
        } else {     	
			viewAppInPlayStore(packageName, parentActivity);
        }
	}

	/**
	 * Builds a multi-line text message for WhatsApp from the share Bundle, adding only the lines
	 * whose data is present.
	 */
	@Override
	public void onWhatsappShareClick(DialogFragment dialog) {
		
		Bundle args = dialog.getArguments();
		Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
		Utils.gaSendEvent(tracker, 
				getString(R.string.ga_event_category_profile), 
				getString(R.string.ga_event_action_share),
				getString(R.string.ga_event_label_share_whatsapp, args.getString("profileDisplayName")),
				null,
				true);
		
		
		String profileDisplayName = args.getString("profileDisplayName");
		
		if(!TextUtils.isEmpty(profileDisplayName))
			profileDisplayName = profileDisplayName.toLowerCase();
		
		// The two escape strings are inserted around the handle by the format string below.
		String messageEmojiBegin = "\uD83D\uDC49";
		String messageEmojiEnd = "\uD83D\uDC4D";
		
		// The first line uses the lower-case handle, as in the link-based shares.
		String message = getString(R.string.social_share_profile_whatsapp_message, 
				messageEmojiBegin, profileDisplayName, messageEmojiEnd);
		
		// The footer always has a name and party line; a missing party name is passed to the
		// format as null.
		message += "\n\n" + getString(R.string.social_share_profile_whatsapp_message_footer_name, 
				args.getString("profileName"), args.getString("partyName"));
		
		String designation = args.getString("designation");
		String wardNumber, wardName, municipalCorpAcronym, wardCityName;
		
		wardNumber = args.getString("wardNumber");
		wardName = args.getString("wardName");
		municipalCorpAcronym = args.getString("municipalCorpAcronym");
		wardCityName = args.getString("wardCityName");		

		// A designation line is added only when it says more than the party name; when showDetails
		// used the party name as designation, this line is skipped.
		if(!TextUtils.isEmpty(designation) && !designation.equals(args.getString("partyName"))) {
			message += "\n";
			if(TextUtils.isEmpty(wardName))
				message += getString(R.string.social_share_profile_whatsapp_message_footer_designation, 
						designation);
			else
				message += getString(R.string.social_share_profile_whatsapp_message_footer_designation_wardNumber, 
						designation, wardNumber);
		}
			
		// The ward line appears only for profiles with a ward name.
		if(!TextUtils.isEmpty(wardName)) {
			message += "\n" + getString(R.string.social_share_profile_whatsapp_message_footer_ward, 
					wardName, municipalCorpAcronym, wardCityName);			
		}
		
		// The phone line appears only for a number above 0, which is what the share Bundle stores
		// when the phone is missing.
		if(args.getLong("officePhone", 0) > 0) {
			message += "\n" + getString(R.string.social_share_profile_whatsapp_message_footer_phone, 
					"\uD83D\uDCDE", String.valueOf(args.getLong("officePhone")));			
		}

        String packageName = "com.whatsapp";
        
        // A missing app leads to its store page, as in the other app shares.
        if(Utils.isPackageInstalled(parentActivity, packageName)) {
            Intent whatsappIntent = new Intent();
            whatsappIntent.setAction(Intent.ACTION_SEND);
            whatsappIntent.setPackage("com.whatsapp");
            whatsappIntent.putExtra(Intent.EXTRA_TEXT, message);
            whatsappIntent.setType("text/plain");
            whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(whatsappIntent);
        } else {
			viewAppInPlayStore(packageName, parentActivity);
        }
        
	}

	/**
	 * Sends the name and link by SMS through whichever intent form the device's Android version
	 * supports.
	 */
	@Override
	public void onTextShareClick(DialogFragment dialog) {
		
		Bundle args = dialog.getArguments();
		Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
		Utils.gaSendEvent(tracker, 
				getString(R.string.ga_event_category_profile), 
				getString(R.string.ga_event_action_share),
				getString(R.string.ga_event_label_share_sms, args.getString("profileDisplayName")),
				null,
				true);
		
		
		String profileName = args.getString("profileName");
		String profileDisplayName = args.getString("profileDisplayName");
		
		if(!TextUtils.isEmpty(profileDisplayName))
			profileDisplayName = profileDisplayName.toLowerCase();
		
		String sharePageUrl = getString(R.string.social_share_profile_link, 
				profileDisplayName);
		
		// Same format string as onOtherShareClick, so both shares carry the same text.
		String message = getString(R.string.social_share_profile_sms_message, profileName, sharePageUrl);
		Intent smsIntent = null;
		
		// From KitKat on, the text is sent with ACTION_SEND to the default SMS app.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(parentActivity);

			smsIntent = new Intent(Intent.ACTION_SEND);
			smsIntent.setType("text/plain");
			smsIntent.putExtra(Intent.EXTRA_TEXT, message);
			
			if (defaultSmsPackageName != null) {// Can be null in case that there is no default, then the user would be able to choose any app that support this intent.
				smsIntent.setPackage(defaultSmsPackageName);
			}
		} else { // older versions use the sms: uri
			// Older versions open an sms: URI with the body in the "sms_body" extra.
			smsIntent = new Intent(android.content.Intent.ACTION_VIEW);
			smsIntent.setData(Uri.parse("sms:"));
			smsIntent.putExtra("sms_body",message);
		}
		
		// When no app handles the intent, the exception is caught and nothing happens.
		try {
			startActivity(smsIntent);
		
		} catch (android.content.ActivityNotFoundException ex) {
		}
		
	}

	/**
	 * Offers an e-mail share through a chooser, with the profile name in the subject and the SMS
	 * text as the body.
	 */
	@Override
	public void onOtherShareClick(DialogFragment dialog) {
		
		Bundle args = dialog.getArguments();
		Tracker tracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
		Utils.gaSendEvent(tracker, 
				getString(R.string.ga_event_category_profile), 
				getString(R.string.ga_event_action_share),
				getString(R.string.ga_event_label_share_email, args.getString("profileDisplayName")),
				null,
				true);
		
		String profileName = args.getString("profileName");
		String profileDisplayName = args.getString("profileDisplayName");
		
		if(!TextUtils.isEmpty(profileDisplayName))
			profileDisplayName = profileDisplayName.toLowerCase();
		
		String sharePageUrl = getString(R.string.social_share_profile_link, 
				profileDisplayName);

		// The body reuses the SMS format string with the name and the link.
		String message = getString(R.string.social_share_profile_sms_message, profileName, sharePageUrl);

		// share by e-mail
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		// The rfc822 type limits the chooser to apps that handle e-mail.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
		emailIntent.putExtra(
				Intent.EXTRA_SUBJECT,
				getString(R.string.social_share_profile_activities_email_header, profileName));
		emailIntent.putExtra(Intent.EXTRA_TEXT, message);

		// When no app can take the intent, a toast tells the user no e-mail client was found.
		try {
			startActivity(Intent.createChooser(emailIntent,
					getString(R.string.send_via_third_party_dialog_title)));
		} catch (android.content.ActivityNotFoundException ex) {
			Toast.makeText(parentActivity,
					R.string.error_no_email_client_dialog_message,
					Toast.LENGTH_SHORT).show();
		}
	}



}
