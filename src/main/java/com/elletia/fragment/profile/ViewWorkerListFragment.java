package com.elletia.fragment.profile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.util.Constants;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.elletia.util.adapter.ProfileListAdapter;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The fragment shows the list of nearby worker profiles along with a search bar
 * to look up profiles.
 */
public class ViewWorkerListFragment extends ListFragment implements AbsListView.OnScrollListener {
	/**
	 * The AppCompatActivity whose lifecycle will host this fragment.
	 */
	private AppCompatActivity parentActivity;
	/**
	 * Whether list has completed loading or not.
	 */
	private boolean listLoadComplete;
	/**
	 * The {@code ListView} adapter
	 */
	private ProfileListAdapter mAdapter;
	/**
	 * The view to display the loading indicator while fetching more data
	 */
	private View loadingV;
	/**
	 * The view to display list status or empty page error message
	 */
	private View listStatusLayout;
	/**
	 * The text field to display list status or empty page error message
	 */
	private TextView listStatusV;
	/**
	 * The text field for the fragment title
	 */
	private TextView headerTitleV;
	/**
	 * The search bar layout
	 */
	private View searchLayout;
	/**
	 * The text field to enter query for search
	 */
	private EditText searchEditV;
	/**
	 * The {@code ImageView} to show the search bar when tapped
	 */
	private ImageView showSearchButtonV;
	/**
	 * The {@code ImageView} to hide the search bar when tapped
	 */
	private ImageView hideSearchButtonV;

	private InputMethodManager softKeyboardManager;

	private FetchWorkerListTask fetchWorkerListTask;
	private ParseInstallation installation;
	private ArrayList<HashMap<String, Object>> resultList;

	private Uri uri;

	/**
	 * Builds the fragment arguments from a title, a menu item id and two state resource ids, under
	 * fixed "com.elletia." keys.
	 */
	public static Bundle createBundle(String title, int menuItemId, int normalStateResID,
			int activatedStateResID) {
		Bundle args = new Bundle();

		args.putInt("com.elletia.d_menu_item", menuItemId);
		args.putInt("com.elletia.d_normal", normalStateResID);
		args.putInt("com.elletia.d_activated", activatedStateResID);
		args.putString("com.elletia.title", title);

		return args;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an AppCompatActivity, or this cast throws.
		parentActivity = (AppCompatActivity) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		((ElleTia) parentActivity.getApplication()).getDefaultTracker();
		softKeyboardManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		installation = ParseInstallation.getCurrentInstallation();
		uri = parentActivity.getIntent().getData();
		if (uri != null) {
			// The whole link is lowercased, so the path segment used as search text and the
			// "profile" checks in onActivityCreated are all matched in lowercase.
			uri = Uri.parse(uri.toString().toLowerCase());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contentV = inflater.inflate(R.layout.profile_list_main, container, false);
		listStatusLayout = contentV.findViewById(R.id.list_status_layout);
		listStatusV = (TextView) contentV.findViewById(R.id.list_status);
		loadingV = contentV.findViewById(R.id.list_loading);
		contentV.findViewById(R.id.issue_worker_list_btn_invite_politician).setOnClickListener(onInvitePoliticianClickListener);
		/*
		 * The custom header for this fragment
		 */
		View headerV = contentV.findViewById(R.id.header);
		headerTitleV = (TextView) headerV.findViewById(R.id.header_title);
		headerTitleV.setText(R.string.profile_list_header);
		//The search bar along with show and hide buttons
		searchLayout = headerV.findViewById(R.id.search_layout);
		searchEditV = (EditText) headerV.findViewById(R.id.search_text);
		showSearchButtonV = (ImageView) headerV.findViewById(R.id.show_search_btn);
		hideSearchButtonV = (ImageView) headerV.findViewById(R.id.hide_search_btn);

		return contentV;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		//Initialize the list data structure
		resultList = new ArrayList<HashMap<String, Object>>();

		showSearchButtonV.setVisibility(View.VISIBLE);
		showSearchButtonV.setOnClickListener(showSearchBtnClickListener);
		hideSearchButtonV.setOnClickListener(hideSearchBtnClickListener);
		getListView().setOnScrollListener(this);
		// The list stays hidden until a fetch returns a non-empty result.
		getListView().setVisibility(View.INVISIBLE);

		String searchText;
		// Only a link containing "profile" with a non-empty last path segment starts a name
		// search; any other link, or none, loads the full list.
		if (uri != null && !TextUtils.isEmpty(uri.getLastPathSegment())
				&& uri.toString().contains("profile")){
			searchText = uri.getLastPathSegment();					
			// The click runs the show-search listener, which attaches the text watcher before
			// setText. That watcher cancels and replaces the task, so the task built below cancels
			// it in turn and becomes the one that runs, with the deep-link flags set.
			showSearchButtonV.performClick();
			searchEditV.setText(searchText);				

			if (fetchWorkerListTask != null) {
				fetchWorkerListTask.cancel(true);
			}
			//Fetch the profile data for a specific person by their display name
			fetchWorkerListTask = new FetchWorkerListTask();
			// A link containing "profile/activities" opens the found profile on its activity-feed
			// tab.
			if (uri.toString().contains("profile/activities")){
				fetchWorkerListTask.setActivityFeed(true);
			}
			fetchWorkerListTask.setDeepLinked(true);
			fetchWorkerListTask.execute(searchText);
		}
		else {
			if (fetchWorkerListTask != null) {
				fetchWorkerListTask.cancel(true);
			}
			//Fetch data for all profiles
			fetchWorkerListTask = new FetchWorkerListTask();
			fetchWorkerListTask.execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// onPause cancels an unfinished load, and onCancelled clears the completion flag, so
		// returning to the fragment restarts the fetch. The restart always fetches the full list
		// with no deep-link flags or search text.
		if (!listLoadComplete) {
			if (fetchWorkerListTask != null && fetchWorkerListTask.isCancelled()) {
				fetchWorkerListTask = new FetchWorkerListTask();
				fetchWorkerListTask.execute();
			}
		}
	}

	@Override
	public void onPause() {
		// The link is cleared here, so it only takes effect when the fragment is first created and
		// is not reapplied later.
		uri = null;
		if (fetchWorkerListTask != null)
			fetchWorkerListTask.cancel(true);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		uri = null;
		// The adapter's record of images already shown is static, so it is emptied here; otherwise
		// it would outlive this fragment.
		ProfileListAdapter.ProfileListAnimateFirstDisplayListener.displayedImages.clear();
		if (fetchWorkerListTask != null)
			fetchWorkerListTask.cancel(true);
		super.onDestroy();
	}

	//OnScrollListener methods
	public void onScrollStateChanged(AbsListView v, int scrollState) {
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	//Handling user events
	/**
	 * Cancels the running background task whenever the query changes and, if the
	 * query is not empty, starts a new search with it.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		// Every edit cancels the running task before anything else, so results for an older query
		// never overwrite newer ones. Clearing the field cancels the task without starting a new
		// one.
		public void afterTextChanged(Editable s) {
			if (fetchWorkerListTask != null)
				fetchWorkerListTask.cancel(true);
			if (!TextUtils.isEmpty(s)) {
				resultList.clear();
				fetchWorkerListTask = new FetchWorkerListTask();
				// The query is lowercased, the same as deep-link text, before it is sent to the
				// cloud function.
				fetchWorkerListTask.execute(s.toString().toLowerCase());
				getListView().setVisibility(View.INVISIBLE);
			}
		}
	};

	/**
	 * This action {@code OnClickListener} will provide the search bar along
	 * with the other features to enable user query. 
	 */
	private View.OnClickListener showSearchBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showSearchButtonV.setVisibility(View.GONE);
			headerTitleV.setVisibility(View.GONE);
			searchLayout.setVisibility(View.VISIBLE);
			searchEditV.requestFocus();
			softKeyboardManager.showSoftInput(searchEditV, InputMethodManager.SHOW_IMPLICIT);
			searchEditV.addTextChangedListener(searchTextWatcher);
		}
	};

	/**
	 * This action {@code OnClickListener} will hide the search bar along
	 * with the other features and reload the full list. 
	 */
	private View.OnClickListener hideSearchBtnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			searchLayout.setVisibility(View.GONE);
			// The text is cleared while the watcher is still attached, so the watcher cancels the
			// running task without starting a new one because the text is empty. The full-list
			// fetch below then replaces it.
			searchEditV.setText("");
			searchEditV.removeTextChangedListener(searchTextWatcher);
			softKeyboardManager.hideSoftInputFromWindow(searchEditV.getWindowToken(), 0);
			headerTitleV.setVisibility(View.VISIBLE);
			showSearchButtonV.setVisibility(View.VISIBLE);

			if (fetchWorkerListTask != null)
				fetchWorkerListTask.cancel(true);
			resultList.clear();
			getListView().setVisibility(View.INVISIBLE);			
			fetchWorkerListTask = new FetchWorkerListTask();
			fetchWorkerListTask.execute();
		}
	};

	/**
	 * This action {@code OnClickListener} will launch an external app chooser intent
	 * to let user choose a sharing app of choice to send the invitation message.
	 */
	private View.OnClickListener onInvitePoliticianClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
					getString(R.string.ga_event_category_profile), 
					getString(R.string.ga_event_action_external_app),
					getString(R.string.ga_event_label_app_referral_politician),
					null, true);
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message_worker));
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_via_third_party_dialog_title)));
		}
	};

	/**
	 * Fetches the nearby worker profiles matching the search text and shows them as a list.
	 * A deep link that matches exactly one profile by display name opens that profile directly.
	 */
	private class FetchWorkerListTask extends AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {
		private String searchText; 
		private boolean deepLinked;
		private boolean activityFeed;

		// show that the list is getting loaded
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The search text is reset on every run, so a reused flag never pairs with stale text;
			// doInBackground sets it again from its argument.
			searchText = "";
			listLoadComplete = false;
			loadingV.setVisibility(View.VISIBLE);
			listStatusLayout.setVisibility(View.INVISIBLE);
		}

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
			// Without an argument the search text stays the empty string set in onPreExecute, so
			// the cloud function receives "" and the full nearby list is requested.
			if (params != null && params.length > 0) {
				searchText = params[0];
			}
			@SuppressWarnings("unchecked")
			//Ask Cloud Code for list data.
			ArrayList<HashMap<String, Object>> nearbyWorkerList;
			HashMap<String, Object> reqParams = new HashMap<String, Object>();
			reqParams.put("searchText", searchText);
			reqParams.put("searchByDisplayName", deepLinked);
			// At most 100 profiles are requested per call, and there is no paging; the scroll
			// callbacks are empty.
			reqParams.put("fetchLimit", Constants.DEFAULT_NEARBY_WORKER_FETCH_LIMIT);
			// The stored installation location is the reference point for "nearby"; it is passed
			// as is, even when it is unset.
			reqParams.put("referenceGeoPoint", installation.get("installation_location"));
			try {
				nearbyWorkerList = (ArrayList<HashMap<String, Object>>) ParseCloud.callFunction("fetchNearbyWorkerList", reqParams);
				return nearbyWorkerList;
			} catch (ParseException ex) {
				ParseSessionErrorHandler.handleParseError(ex, parentActivity);
				// A null result, rather than an empty list, tells onPostExecute to show the page
				// error instead of the empty-search message.
				return null;
			}
		}

		@Override 
		protected void onPostExecute(ArrayList<HashMap<String, Object>> resultList) {
			// Only a finished task sets this flag. onResume checks it to decide whether a
			// cancelled load must be restarted.
			listLoadComplete = true;
			loadingV.setVisibility(View.INVISIBLE);
			if (resultList != null) {
				if (resultList.isEmpty()) {
					listStatusV.setText(R.string.profile_list_empty_status);					
					listStatusLayout.setVisibility(View.VISIBLE);
					Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
							getString(R.string.ga_event_category_profile), 
							getString(R.string.ga_event_action_search),
							searchText,
							null);								
				}
				else {
					getListView().setVisibility(View.VISIBLE);
					// The adapter is created once; later results replace its list in place, so
					// scroll state and the set-up listeners stay.
					if (mAdapter == null) {
						mAdapter = new ProfileListAdapter(parentActivity, R.layout.profile_list_row, resultList, false);
						setListAdapter(mAdapter);
					}
					else {
						mAdapter.setWorkerList(resultList);
						mAdapter.notifyDataSetChanged();
					}

					// The deep-link jump needs exactly one result whose display name equals the
					// search text exactly. The URI was lowercased in onCreate, so the stored
					// display name must match in lowercase; otherwise the list is only shown and a
					// search event is sent.
					if (deepLinked && resultList.size() == 1
							&& resultList.get(0).get("workerDisplayName").equals(searchText)) {
						Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
								getString(R.string.ga_event_category_profile), 
								getString(R.string.ga_event_action_deep_link), 
								getString(R.string.ga_event_label_profile_display_name, searchText),
								null);
						String profileId = (String) resultList.get(0).get("workerProfileId");
						Intent profileDetailIntent = new Intent(parentActivity, ViewProfileActivity.class);
						profileDetailIntent.putExtra("com.elletia.extra.profileId", profileId);
						if (activityFeed) {
							profileDetailIntent.putExtra("com.elletia.push.intent.extra.switchtab", ViewProfileActivity.ACTIVITIES_BUZZ);
						}
						startActivity(profileDetailIntent);
					}
					else {
						Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
								getString(R.string.ga_event_category_profile), 
								getString(R.string.ga_event_action_search), 
								searchText,
								null);								
					}
				}
			}
			else {
				listStatusV.setText(R.string.err_msg_page_empty);
				listStatusLayout.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(resultList);
		}

		@Override
		protected void onCancelled() {
			// Cancelling marks the load as unfinished so onResume can start it again.
			listLoadComplete = false;
			super.onCancelled();
		}

		public void setDeepLinked(boolean val) {
			deepLinked = val;
		}
		public void setActivityFeed(boolean val) {
			activityFeed = val;
		}
	}
}
