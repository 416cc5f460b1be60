/*
 * Shows a list of issues read from the local IssueFeed content provider through loaders, and
 * starts SyncIntentService to exchange issues with the server. It runs in one of two modes. When
 * the host activity's intent carries a profileId extra, it shows a sectioned, non-refreshable
 * profile list. Otherwise it shows the main feed, with pull-to-refresh, load-more, search by
 * serial number and a sliding post button. UI events set extras on one shared service intent and
 * start the service. SyncIntentServiceListener then restarts or initialises a loader and notifies
 * the content URI. onCreateLoader builds the SQL, and onLoadFinished swaps the cursor into the
 * adapter.
 */
package com.elletia.fragment.issue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.issue.NewIssueActivity;
import com.elletia.activity.issue.ViewIssueDetailActivity;
import com.elletia.model.IssueFeed;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.elletia.util.adapter.IssueCursorAdapter;
import com.elletia.util.adapter.IssueSectionCursorAdapter;
import com.elletia.util.service.SyncIntentService;
import com.elletia.util.widget.CustomSwipeRefreshLayout;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class ViewIssueListFragment extends ListFragment 
						implements LoaderManager.LoaderCallbacks<Cursor>,
									CustomSwipeRefreshLayout.OnLoadMoreListener,
										SwipeRefreshLayout.OnRefreshListener,
										CustomSwipeRefreshLayout.BubbleDisplayListener {
	
   /**
    * Loader ids, matched by the switch in onCreateLoader. SORT_DATE serves both the main feed and
    * a serial search, so a search replaces that loader's arguments rather than starting another
    * loader.
    */
   private static final int SORT_DATE = 1;
   private static final int CATEGORIZE_FOR_PROFILE = 2;
   private static final int SORT_LOCATION = 3;
   private static final int SHOW_MY_ISSUES = 4;
   
   /**
    * Request code used when NewIssueActivity is started from the post button.
    */
   private static final int REQ_CODE_NEW_ISSUE = 1;

    private FloatingActionButton noteBubbleV;
    private TextView listStatusV;
    private TextView headerTitleV;
    private ImageView showSearchButtonV;
    private ImageView hideSearchButtonV;
    private ImageView searchGoButtonV;
    private EditText searchEditV;
    private View headerV;
    private View searchLayout;
    private View overScrollFooterV;
    
    /**
     * Holds an IssueSectionCursorAdapter in profile mode, which is why the sync listener casts it
     * before setting the status maps.
     */
    private IssueCursorAdapter mAdapter;
    private InputMethodManager softKeyboardManager;
    private CustomSwipeRefreshLayout swipeLayout;
    private Intent newIssueIntent;
    /**
     * One intent is reused for every feed sync, and its extras persist between starts. Each caller
     * overwrites only what it needs; for example, fetchLimit 10 set by onLoadMore stays for later
     * syncs.
     */
    private Intent syncPushPullResultIntentSvc;
    /**
     * Pulls a single issue by serial number; searchText is added just before each start in
     * syncIssueBySerial.
     */
    private Intent syncPullSingleIntentSvc;
    private AppCompatActivity parentActivity;
    private Animation animBubbleSlideUp;
    private Animation animBubbleSlideDown;
    private Tracker mTracker;

    private boolean isProfileFeed;
    private boolean isBubbleVisible;
    private String profileId;
    /**
     * True from onCreate until the first service result arrives, so onLoadFinished can hold back
     * the empty-list text meanwhile.
     */
    private boolean isFetching;
    private ParseGeoPoint refGeoPoint;
    private SharedPreferences preferences;
    /**
     * Set together with serialNumber when the activity was opened from a matching link, and
     * cleared once the detail screen has been opened for it.
     */
    private boolean isDeepLinked;
    private Integer serialNumber;
    
    /**
     * Builds a Bundle holding the title, an icon font id and two colour values under fixed string
     * keys.
     */
    public static Bundle createBundle(
    								String title,
    								int iconRomFontId,
                                      int normalColor,
                                      int selectColor) {
	    Bundle args = new Bundle();
	    args.putInt("com.elletia.d_menu_item", iconRomFontId);
	    args.putInt("com.elletia.d_normal", normalColor);
	    args.putInt("com.elletia.d_activated", selectColor);
	    args.putString("com.elletia.title", title);
	    return args;
	}
 
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must be an AppCompatActivity or this cast throws; every later callback uses
		// parentActivity, so it has to be set here first.
		parentActivity = (AppCompatActivity) context;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Assumes the Application object is ElleTia.
        mTracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
        
        softKeyboardManager = (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        preferences = parentActivity.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
        
        animBubbleSlideUp = AnimationUtils.loadAnimation(parentActivity, R.anim.note_bubble_slide_in_up);
        animBubbleSlideUp.setAnimationListener(slideUpListener);
        // Fill-after keeps the button at the animation's end position instead of snapping back
        // when the animation stops.
        animBubbleSlideUp.setFillAfter(true);

        animBubbleSlideDown = AnimationUtils.loadAnimation(parentActivity, R.anim.note_bubble_slide_out_down);
        animBubbleSlideDown.setAnimationListener(slideDownListener);
        animBubbleSlideDown.setFillAfter(true);
        
        // Read from the host activity's intent, not from fragment arguments.
        profileId = parentActivity.getIntent().getStringExtra("com.elletia.extra.profileId");
        isProfileFeed = (profileId != null);
        isFetching = true;

        newIssueIntent = new Intent(parentActivity, NewIssueActivity.class);
        newIssueIntent.putExtra("com.elletia.pagemode", "com.elletia.pagemode.create");

        syncPushPullResultIntentSvc = new Intent(parentActivity, SyncIntentService.class);
        syncPushPullResultIntentSvc.putExtra("task", SyncIntentService.SYNC_ISSUE_PUSH_THEN_PULL_RESULT);
        syncPushPullResultIntentSvc.putExtra("fetchLimit", Constants.DEFAULT_SYNC_FETCH_LIMIT);
        syncPushPullResultIntentSvc.putExtra("fetchNew", true);
        // With a null Handler, onReceiveResult runs on whichever thread delivers the result, which
        // is why the listener posts its UI work through runOnUiThread.
        syncPushPullResultIntentSvc.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));

        syncPullSingleIntentSvc = new Intent(parentActivity, SyncIntentService.class);
        syncPullSingleIntentSvc.putExtra("task", SyncIntentService.SYNC_ISSUE_PULL_SINGLE_RESULT);
        syncPullSingleIntentSvc.putExtra("fetchLimit", Constants.DEFAULT_SYNC_FETCH_LIMIT);
        syncPullSingleIntentSvc.putExtra("fetchNew", true);
        syncPullSingleIntentSvc.putExtra("fetchType", Constants.FETCH_TYPE_SEARCH);
        syncPullSingleIntentSvc.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
        
        //deep link check
        Uri data = parentActivity.getIntent().getData();
        if(data != null) {
			// Lowercasing the whole URI makes the "iss" check case-insensitive. For example, a
			// path ending "/ISS/42" becomes "/iss/42", its last segment "42" is all digits, and
			// serialNumber becomes 42.
			data = Uri.parse(data.toString().toLowerCase());
			if(android.text.TextUtils.isDigitsOnly(data.getLastPathSegment()) && data.toString().contains("iss")) {
				serialNumber = Integer.parseInt(data.getLastPathSegment());
				isDeepLinked = true;
			}
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.issue_list_main, container, false);
        listStatusV = (TextView) v.findViewById(R.id.list_status);
        
        overScrollFooterV = v.findViewById(R.id.progressbar_hor_load_more_footer);
        swipeLayout = (CustomSwipeRefreshLayout) v.findViewById(R.id.swipeLayout);
        // The footer is the progress bar shown while older issues load; onLoadMore makes it
        // visible.
        swipeLayout.setOverScrollFooter(overScrollFooterV);
        // This fragment takes bubble, load-more and refresh events; a search later detaches the
        // first two and the hide-search button reattaches them.
        swipeLayout.setBubbleDisplayListener(this);
        swipeLayout.setOnLoadMoreListener(this);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.swipe_layout_color_scheme_1,
                R.color.swipe_layout_color_scheme_2, R.color.swipe_layout_color_scheme_3,
                R.color.swipe_layout_color_scheme_4);

        noteBubbleV = (FloatingActionButton) v.findViewById(R.id.view_issue_list_btn_post_issue);
        noteBubbleV.setOnClickListener(newIssueListener);

        //set header
        headerV = v.findViewById(R.id.header);
        headerTitleV = (TextView) headerV.findViewById(R.id.header_title);
        headerTitleV.setText(R.string.issue_list_header);

        //search widget controls
        searchLayout = headerV.findViewById(R.id.search_layout);
        searchEditV = (EditText) headerV.findViewById(R.id.search_text);
        showSearchButtonV = (ImageView) headerV.findViewById(R.id.show_search_btn);
        hideSearchButtonV = (ImageView) headerV.findViewById(R.id.hide_search_btn);
        searchGoButtonV = (ImageView) headerV.findViewById(R.id.search_go_btn);
        
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list view only exists once onCreateView has returned, so it is handed to the swipe
        // layout here rather than earlier.
        swipeLayout.setListView(getListView());

        ParseInstallation pi = ParseInstallation.getCurrentInstallation();
        // The installation's stored location may be null; syncIssueList and onLoadMore check for
        // this.
        refGeoPoint = pi.getParseGeoPoint("installation_location");

        if(isProfileFeed) {
        	swipeLayout.setEnabled(false);
            noteBubbleV.setVisibility(View.GONE);
            listStatusV.setText(R.string.profile_issue_list_empty);
            headerV.setVisibility(View.GONE);

            // Starts with a null cursor. No loader is started in this branch: the
            // CATEGORIZE_FOR_PROFILE loader is initialised by the sync listener, because its query
            // needs the id list from the service result.
            mAdapter = new IssueSectionCursorAdapter(parentActivity, R.layout.issue_section_row, null);
            setListAdapter(mAdapter);

            syncPushPullResultIntentSvc.putExtra("profileId", profileId);
            syncPushPullResultIntentSvc.putExtra("fetchType", Constants.FETCH_TYPE_PROFILE);
            syncIssueList();
        }
        else {
            // The post button starts on screen, so the flag starts true and the first hideBubble
            // can slide it down.
            isBubbleVisible = true;
            swipeLayout.setEnabled(true);
            listStatusV.setText(R.string.issue_list_empty);
            headerV.setVisibility(View.VISIBLE);
            showSearchButtonV.setVisibility(View.VISIBLE);
            showSearchButtonV.setOnClickListener(showSearchBtnClickListener);
            hideSearchButtonV.setOnClickListener(hideSearchBtnClickListener);
            searchGoButtonV.setOnClickListener(searchGoBtnClickListener);
            // The keyboard's action key runs the same search as the go button, without the
            // analytics event; it returns true, consuming the action even when the field is empty.
            searchEditV.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if(!TextUtils.isEmpty(searchEditV.getText()))
                    {
                        // The field takes at most nine digits (issue_list_main.xml), so the serial
                        // fits an int.
                        if(Utils.isNetworkAvailable(parentActivity))
                            syncIssueBySerial(Integer.parseInt(searchEditV.getText().toString()));
                        else
                            Utils.showMessage(parentActivity, R.string.no_network_title, R.string.no_network_message);
                    }
                    return true;
                }
            });

            mAdapter = new IssueCursorAdapter(parentActivity, R.layout.issue_list_row, null);
            setListAdapter(mAdapter);
            
            // Opening from a link shows the search field with the serial filled in and searches
            // for it, skipping the feed loader and feed sync. Because onPause clears serialNumber,
            // a later pass here takes the feed branch.
            if(serialNumber != null) {
            	showSearchButtonV.setVisibility(View.GONE);
                headerTitleV.setVisibility(View.GONE);
                searchLayout.setVisibility(View.VISIBLE);
                searchEditV.requestFocus();
                searchEditV.setText(getString(R.string.single_text, serialNumber.toString()));
                syncIssueBySerial(serialNumber);
            }
            else 
            {
            	// If the loader already exists, restartLoader replaces any earlier search
            	// arguments with null ones. initLoader would reuse the existing loader and keep
            	// its old arguments.
            	Loader<Cursor> loader = getLoaderManager().getLoader(SORT_DATE);
            	if(loader != null)
            		getLoaderManager().restartLoader(SORT_DATE, null, this);
            	else
            		getLoaderManager().initLoader(SORT_DATE, null, this);

            	syncPushPullResultIntentSvc.putExtra("fetchType", Constants.FETCH_TYPE_LOCAL);

            	if (refGeoPoint != null)
                    syncIssueList();
                else {
                	// Without a stored location, the installation is fetched first; the sync runs
                	// either way, and gets a reference point only if one arrived.
                	pi.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
            			@Override
            			public void done(ParseObject pi, ParseException e) {
            				if (e == null) 
            					refGeoPoint = pi.getParseGeoPoint("installation_location");
	
            				//location might be disabled, say it then!
            				if(refGeoPoint == null)
            					Utils.alertIfLocationServiceDisabled(parentActivity, R.string.fetch_nearby_issues_enable_location_message);

            				syncIssueList();
            			}
                	});
                }

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if(isProfileFeed) {
            // The screen-name hit is sent only for the profile feed.
            Utils.gaSendScreenName(mTracker, this.getClass().getName(), "frag");
        }
    }

    @Override
    public void onPause() {
    	serialNumber = null;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        serialNumber = null;
        // displayedImages is static on the adapter class, so without this clear it would outlive
        // the fragment.
        IssueCursorAdapter.IssueAnimateFirstDisplayListener.displayedImages.clear();    	
    	super.onDestroy();
    }

    //helper methods
    private void syncIssueList()
    {
        // A stored value of 0 means nothing has been synced yet.
        long latestUpdatedTime = preferences.getLong("issue_latest_post_timestamp", 0);
        // fetchNew is forced true only for the profile feed or the first sync; otherwise the extra
        // keeps whatever value the last caller left.
        if(isProfileFeed || latestUpdatedTime == 0)
            syncPushPullResultIntentSvc.putExtra("fetchNew", true);

        //if profile feed no need to supply a reference geopoint
        if(refGeoPoint != null && !isProfileFeed)
        {
            // The ParseGeoPoint is copied into a LatLng, which is Parcelable, so it can travel as
            // an intent extra.
            LatLng freshlyUpdatedQueryGeoPoint = new LatLng(refGeoPoint.getLatitude(), refGeoPoint.getLongitude());
            syncPushPullResultIntentSvc.putExtra("referenceGeoPoint", freshlyUpdatedQueryGeoPoint);
        }

        parentActivity.startService(syncPushPullResultIntentSvc);
    }

    private void syncIssueBySerial(int findIssueBySerialNo)
    {
        searchEditV.requestFocus();
        // The field keeps focus while the keyboard is dismissed.
        softKeyboardManager.hideSoftInputFromWindow(searchEditV.getWindowToken(), 0);
        
        // The list and its status text stay hidden until a loader result arrives; onLoadFinished
        // makes the list visible again.
        swipeLayout.setVisibility(View.INVISIBLE);
        listStatusV.setVisibility(View.INVISIBLE);
        listStatusV.setText(R.string.search_issue_list_empty);
        
        // Refresh and load-more are turned off so a search result is never paged or refreshed;
        // hideSearchBtnClickListener turns them back on.
        swipeLayout.setEnabled(false);
        swipeLayout.setOnLoadMoreListener(null);

        // A null cursor is treated as no local copy, so the issue is pulled from the server
        // instead.
        Cursor c = Utils.getLocalIssueCursorBySerial(findIssueBySerialNo, parentActivity);
        if(c != null)
        {
        	Bundle args = new Bundle();
			args.putInt("searchText", findIssueBySerialNo);
			args.putInt("fetchType", Constants.FETCH_TYPE_SEARCH);
			// The arguments carry the same keys the service result carries, so onCreateLoader
			// builds the serial filter in both paths.
			getLoaderManager().restartLoader(SORT_DATE, args, this);
			
			if(isDeepLinked)
			{
	        	Tracker t = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
	        	Utils.gaSendEvent(t, getString(R.string.ga_event_category_issue), getString(R.string.ga_event_action_deep_link), getString(R.string.ga_event_label_issue, findIssueBySerialNo), null);
				// Clearing the intent data stops the link from being handled again if the
				// activity's intent is read later.
				parentActivity.getIntent().setData(null);
				isDeepLinked = false;
				startIssueDetailIntent(c);
			}
			// startIssueDetailIntent has already copied its values from c, so closing it here is
			// safe for the detail launch.
			c.close();
        }
        else //if no local copy, get a copy from remote
        {
            // The service's result comes back to SyncIntentServiceListener with fetchType search,
            // which restarts SORT_DATE on that bundle.
            syncPullSingleIntentSvc.putExtra("searchText", findIssueBySerialNo);
            parentActivity.startService(syncPullSingleIntentSvc);
        }
    }

    //listener for posting new entity
    private View.OnClickListener newIssueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	Utils.gaSendEvent(mTracker, getString(R.string.ga_event_category_issue), getString(R.string.ga_event_action_new), null, null);
           // Started through the fragment, so the result is routed to this fragment with
           // REQ_CODE_NEW_ISSUE.
           startActivityForResult(newIssueIntent, REQ_CODE_NEW_ISSUE);
        }
    };

    //listen to the result intent on the pull service
    private class SyncIntentServiceListener extends ResultReceiver {
        public SyncIntentServiceListener(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(final int code, final Bundle data) {
            super.onReceiveResult(code, data);
            // Cleared before the UI work is posted, so any later empty loader result shows the
            // empty text.
            isFetching = false;
            
            parentActivity.runOnUiThread(new Runnable() {
                public void run() {
                	// The fragment may have been detached before the posted work runs; loader and
                	// string lookups need it attached.
                	if(isAdded())
                	{
                		if(code == Activity.RESULT_OK) 
	                    {
	                        if(isProfileFeed) {
                                ((IssueSectionCursorAdapter) mAdapter).setStatusMap((HashMap) data.get("issueWorkerStatusMap"));
                                ((IssueSectionCursorAdapter) mAdapter).setSectionCountMap((HashMap) data.get("issueWorkStatusCountMap"));
                            }
	                        
	                    }
	                    else
	                        listStatusV.setText(R.string.err_msg_page_empty);
	                    
	                    // initLoader uses data only when it first creates the loader. Later
	                    // results keep the first query and its id list, and are picked up through
	                    // the notifyChange below.
	                    if(isProfileFeed)
	                    	getLoaderManager().initLoader(CATEGORIZE_FOR_PROFILE, data, ViewIssueListFragment.this);
	
	                    // FETCH_TYPE_SEARCH marks a single-issue pull by serial. The result bundle is
	                    // handed to the SORT_DATE loader so it filters on searchText, and the
	                    // bubble listener is dropped so scrolling a search result does not hide
	                    // the post button.
	                    if(data.getInt("fetchType") == Constants.FETCH_TYPE_SEARCH) 
	                    {
	                        swipeLayout.setBubbleDisplayListener(null);
	                        // With the bubble listener gone, nothing else would bring a hidden
	                        // button back, so it is slid up here.
	                        if (!isBubbleVisible)
	                            noteBubbleV.startAnimation(animBubbleSlideUp);
	                        
	                        getLoaderManager().restartLoader(SORT_DATE, data, ViewIssueListFragment.this);
	                        
	                        if(isDeepLinked)
	                        {
	                        	// The link data is cleared before the lookup so the link is
	                        	// handled once, whether or not the issue was found.
	                        	parentActivity.getIntent().setData(null);
	                        	isDeepLinked = false;
	                        	Cursor c = Utils.getLocalIssueCursorBySerial(serialNumber, parentActivity);
	                        	if(c != null)
	                        	{
		                        	Tracker t = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
		                        	Utils.gaSendEvent(t, getString(R.string.ga_event_category_issue), getString(R.string.ga_event_action_deep_link), getString(R.string.ga_event_label_issue, serialNumber), null);
	                        		startIssueDetailIntent(c);
				                	c.close();
	                        	}
	                        }
	                    }
                        
                        // fetchNew is read from the result bundle and defaults to false. True
                        // stops the pull-to-refresh spinner; otherwise the load-more footer is
                        // stopped.
                        if(data.getBoolean("fetchNew", false))
                        	swipeLayout.finishRefresh();
	                    else
	                    	swipeLayout.finishLoadingMore();
	                    
	                    // Notifying the feed URI makes the active CursorLoaders requery, so newly
	                    // synced rows appear.
	                    parentActivity.getContentResolver().notifyChange(IssueFeed.CONTENT_URI, null, false);
                	}
                }
            });
        }
    }

    /**
     * Called when the list is scrolled past its end to load older issues.
     */
    @Override
    public void onLoadMore(int page) {

    	Tracker t = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
    	Utils.gaSendEvent(t, getString(R.string.ga_event_category_issue), getString(R.string.ga_event_action_list), getString(R.string.ga_event_label_list_fetch_old), null);
    	
    	// The oldest synced timestamp is the checkpoint for paging back. A stored 0 becomes the
    	// epoch.
    	long oldestUpdatedTime = preferences.getLong("issue_oldest_post_timestamp", 0);

        syncPushPullResultIntentSvc.putExtra("fetchNew", false);
        syncPushPullResultIntentSvc.putExtra("fetchLimit", 10);
        syncPushPullResultIntentSvc.putExtra("checkPoint", new Date(oldestUpdatedTime));

        //if profile feed no need to supply a reference geopoint
        if(isProfileFeed || refGeoPoint != null) {
            overScrollFooterV.setVisibility(View.VISIBLE);
            parentActivity.startService(syncPushPullResultIntentSvc);
        }
    }
    
    /**
     * Called on pull-to-refresh to load newer issues.
     */
	@Override
	public void onRefresh() {
    	Tracker t = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
    	Utils.gaSendEvent(t, getString(R.string.ga_event_category_issue), getString(R.string.ga_event_action_list), getString(R.string.ga_event_label_list_fetch_new), null);
    	
    	// The newest synced timestamp is the checkpoint for fetching newer issues.
    	long latestUpdatedTime = preferences.getLong("issue_latest_post_timestamp", 0);
        syncPushPullResultIntentSvc.putExtra("fetchNew", true);
        syncPushPullResultIntentSvc.putExtra("fetchLimit", 10);
        syncPushPullResultIntentSvc.putExtra("checkPoint", new Date(latestUpdatedTime));

        //if profile feed no need to supply a reference geopoint
        if(isProfileFeed || refGeoPoint != null)
            parentActivity.startService(syncPushPullResultIntentSvc);
        else
            swipeLayout.finishRefresh();

	}	

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] PROJECTION = {"_id", "objectId", "title", "description", "mediaCover", 
								"latitude", "longitude","locality", "facerCount", 
								"createdAt", "serialNumber", "reportedByMe", "status", "isModeratorReviewed"};
		String SELECTION = null;
		String ORDER_BY = null;
		CursorLoader cursorLoader = null;
		
		switch(id)
		{
		case SORT_DATE:
			// Status 10 rows are excluded from every query except SHOW_MY_ISSUES. The main feed
			// also leaves out rows stored for the profile feed.
			SELECTION = "issueForProfileFeed = 0 AND status != 10";
			if(args != null && args.getInt("fetchType") == Constants.FETCH_TYPE_SEARCH)
				SELECTION = "serialNumber = " + String.valueOf(args.getInt("searchText")) + " AND status != 10";
			
			ORDER_BY = "createdAt DESC";
			cursorLoader = new CursorLoader(parentActivity, IssueFeed.CONTENT_URI, PROJECTION, SELECTION, null, ORDER_BY);
			break;
			
		case SORT_LOCATION:
	        ParseInstallation pi = ParseInstallation.getCurrentInstallation();
	        // A local variable that shadows the field; without a stored location the loader stays
	        // null.
	        ParseGeoPoint refGeoPoint = pi.getParseGeoPoint("installation_location");
	        if(refGeoPoint != null)
	        {
		        double latitude = refGeoPoint.getLatitude();
		        double longitude = refGeoPoint.getLongitude();
		        // Longitude differences are scaled by cos² of the latitude, giving a flat-earth
		        // squared distance. At latitude 60°, cos is 0.5 and the factor is 0.25, so one
		        // degree of longitude weighs a quarter of a degree of latitude.
		        double queryCorrection = Math.pow(Math.cos(Math.toRadians(latitude)), 2);
	
		        // Sorts first by creation day, newest first, then by nearness within each day.
		        ORDER_BY = "strftime('%Y-%m-%d',createdAt) DESC, (("+ latitude +"-latitude) * ("+ latitude +"-latitude)+("+ longitude +"-longitude) * ("+ longitude +"-longitude)* " + queryCorrection + ") ASC";
				cursorLoader = new CursorLoader(parentActivity, IssueFeed.CONTENT_URI, PROJECTION, null, null, ORDER_BY);
	        }
			break;
			
		case CATEGORIZE_FOR_PROFILE:
            // args must be non-null here; it comes from the service result passed in by the
            // listener.
            ArrayList<String> orderedObjectIds = args.getStringArrayList("issueIdList");

            // The id list's formatting as SQL literals is left to Utils.convertListToLiteral.
            SELECTION = "objectId IN (" + Utils.convertListToLiteral(orderedObjectIds) +  " ) AND status != 10";

            //keep the order of the ids as delivered
            if(orderedObjectIds != null && !orderedObjectIds.isEmpty()) {
                // Orders rows by their position in the delivered list. For example, ids a and b
                // give "CASE WHEN objectId = 'a' THEN 1 WHEN objectId = 'b' THEN 2 END". With a
                // null or empty list, ORDER_BY stays null.
                StringBuilder sb = new StringBuilder("CASE ");
                for(int i = 0; i < orderedObjectIds.size(); i++)
                    sb.append(" WHEN objectId = '").append(orderedObjectIds.get(i)).append("' THEN ").append(i + 1);
                sb.append(" END ");
                ORDER_BY = sb.toString();
            }

			cursorLoader = new CursorLoader(parentActivity, IssueFeed.CONTENT_URI, PROJECTION, SELECTION, null, ORDER_BY);
			break;
			
		case SHOW_MY_ISSUES:
			// Unlike the other cases, this one does not exclude status 10.
			SELECTION = "reportedByMe = 1 OR markFacing = 1";
			ORDER_BY = "createdAt DESC";
			cursorLoader = new CursorLoader(parentActivity, IssueFeed.CONTENT_URI, PROJECTION, SELECTION, null, ORDER_BY);
			break;
		}
		
		// An id not matched by the switch, or SORT_LOCATION without a location, returns null.
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Makes the list visible again after syncIssueBySerial hid it; an empty result below hides
		// it again.
		ViewIssueListFragment.this.swipeLayout.setVisibility(View.VISIBLE);
		if(getListAdapter() != null)
			mAdapter.swapCursor(data);

		// moveToFirst is false for an empty cursor; the empty text is held back while the first
		// fetch is still running so it does not flash before data arrives, and goes once rows do.
		if(!data.moveToFirst()) {
            swipeLayout.setVisibility(View.INVISIBLE);
            if (!isFetching)
                listStatusV.setVisibility(View.VISIBLE);
        }
		else
			listStatusV.setVisibility(View.INVISIBLE);
    }

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor the loader is about to close.
		mAdapter.swapCursor(null);
	}
	
		
	@Override
	public void showBubble() {
		// Slides the button in only when it is marked hidden, so repeated scroll events do not
		// restart the animation.
		if (!isProfileFeed) {
			if (!isBubbleVisible)
				noteBubbleV.startAnimation(animBubbleSlideUp);
		}
	}


	@Override
	public void hideBubble() {
		// Relies only on isBubbleVisible, which is set true only in the main-feed paths.
		if (isBubbleVisible)
			noteBubbleV.startAnimation(animBubbleSlideDown);
	}
	//bubble animations
	private Animation.AnimationListener slideUpListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation anim) {
        	// The flag flips at the start, so show and hide calls during the animation see the new
        	// state. The view is kept GONE until the slide ends, so it cannot be tapped
        	// mid-animation.
        	noteBubbleV.setVisibility(View.GONE); //disable the button
            isBubbleVisible = true;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        	noteBubbleV.setVisibility(View.VISIBLE);
        }
    };
 
    private Animation.AnimationListener slideDownListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        	// Kept visible while sliding out, then set GONE at the end so the off-screen button
        	// takes no taps.
        	noteBubbleV.setVisibility(View.VISIBLE);
            isBubbleVisible = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        	noteBubbleV.setVisibility(View.GONE);
        }
    };

    //header widget controls
    private View.OnClickListener showSearchBtnClickListener = new View.OnClickListener() {
      
    	@Override
        public void onClick(View v) {
        	showSearchButtonV.setVisibility(View.GONE);
        	headerTitleV.setVisibility(View.GONE);
        	searchLayout.setVisibility(View.VISIBLE);
        	searchEditV.requestFocus();
        	// The field is emptied each time it opens; SHOW_IMPLICIT asks for the keyboard without
        	// forcing it.
        	searchEditV.setText("");
        	softKeyboardManager.showSoftInput(searchEditV, InputMethodManager.SHOW_IMPLICIT);
        }
    };
    
    private View.OnClickListener hideSearchBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	searchLayout.setVisibility(View.GONE);
        	searchEditV.setText("");
        	softKeyboardManager.hideSoftInputFromWindow(searchEditV.getWindowToken(), 0);
        	headerTitleV.setVisibility(View.VISIBLE);
        	showSearchButtonV.setVisibility(View.VISIBLE);
        	// Undoes everything syncIssueBySerial turned off, then restarts SORT_DATE with null
        	// arguments to bring back the full feed.
        	swipeLayout.setEnabled(true);
        	swipeLayout.setOnLoadMoreListener(ViewIssueListFragment.this);
            swipeLayout.setBubbleDisplayListener(ViewIssueListFragment.this);
        	getLoaderManager().restartLoader(SORT_DATE, null, ViewIssueListFragment.this);
        }
    };

    
    private View.OnClickListener searchGoBtnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(!TextUtils.isEmpty(searchEditV.getText()))
            {
            	Tracker t = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
            	// The field's text is parsed here for the analytics label and again for the
            	// search.
            	Utils.gaSendEvent(t, getString(R.string.ga_event_category_issue), getString(R.string.ga_event_action_search), getString(R.string.ga_event_label_issue, Integer.parseInt(searchEditV.getText().toString())), null);
            	
            	// A network connection is required even when a local copy would have been found.
            	if(Utils.isNetworkAvailable(parentActivity))
                    syncIssueBySerial(Integer.parseInt(searchEditV.getText().toString()));
                else
                    Utils.showMessage(parentActivity, R.string.no_network_title, R.string.no_network_message);
            }
        }
    };
    
    private void startIssueDetailIntent(Cursor c) {
		// Reads the cursor's current row, so the caller must pass a cursor already positioned on
		// the issue.
		Intent detailViewIntent = new Intent(parentActivity, ViewIssueDetailActivity.class);
		detailViewIntent.putExtra("com.elletia.id", c.getString(c.getColumnIndex("objectId")));
		detailViewIntent.putExtra("com.elletia.extra.localId", c.getInt(c.getColumnIndex("_id")));
		detailViewIntent.putExtra("com.elletia.extra.issue.serialno", c.getLong(c.getColumnIndex("serialNumber")));
		// The pattern gives the day, short month name and year, then the time on a 12-hour clock
		// with AM or PM.
		detailViewIntent.putExtra("com.elletia.date", Utils.formatSqlLiteDate(c.getString(c.getColumnIndex("createdAt")), "d MMM yyyy ~ h:mm a"));
		startActivity(detailViewIntent);
	}
}
