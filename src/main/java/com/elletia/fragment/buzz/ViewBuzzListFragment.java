/*
 * Shows a list of buzz posts read from a content provider through a CursorLoader, in one of two
 * modes: a profile feed when the host activity's intent carries a profile id, or a nearby feed
 * otherwise. New data reaches the list indirectly: the fragment starts SyncIntentService with one
 * reused intent whose extras are rewritten before each request, and the service reports back
 * through SyncIntentServiceListener. That listener stops the swipe indicators and notifies the
 * BuzzFeed URI so the loader reloads. Pull-to-refresh asks for newer posts and scrolling past the
 * end asks for older ones, each bounded by a checkpoint date, while a floating post button slides
 * in and out for workers on the nearby feed.
 */
package com.elletia.fragment.buzz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.buzz.NewBuzzPostActivity;
import com.elletia.model.BuzzFeed;
import com.elletia.model.IssueFeed;
import com.elletia.model.PartyFeed;
import com.elletia.model.PublicProfile;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.elletia.util.adapter.BuzzCursorAdapter;
import com.elletia.util.service.SyncIntentService;
import com.elletia.util.widget.CustomSwipeRefreshLayout;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.parse.ParseObject;

import java.util.Date;

public class ViewBuzzListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, CustomSwipeRefreshLayout.OnLoadMoreListener, SwipeRefreshLayout.OnRefreshListener, CustomSwipeRefreshLayout.BubbleDisplayListener {
    /**
     * Loader ids passed to initLoader and switched on in onCreateLoader; in this file only
     * SORT_BY_PROFILE and SORT_DATE are passed to initLoader.
     */
    private final static int SORT_DATE = 1;
    private final static int SORT_BY_PROFILE = 2;
    private final static int SORT_LOCATION = 3;
    private final static int SHOW_MY_POSTS = 4;

    private AppCompatActivity parentActivity;
    private SharedPreferences preferences;
    private BuzzCursorAdapter mAdapter;
    private CustomSwipeRefreshLayout swipeLayout;
    private TextView listStatusV;
    private FloatingActionButton noteBubbleV;
    private View overScrollFooterV, headerV;
    /**
     * Last known device location, read from the Parse installation; when it is null on the nearby
     * feed, refresh and load-more start no sync.
     */
    private ParseGeoPoint refGeoPoint;
    private String profileId;
    /**
     * The sync intent is built once in onCreate and mutated by every request, so an extra such as
     * checkPoint or profileId stays set for later calls until it is overwritten.
     */
    private Intent newPostIntent, syncPushPullResultIntentSvc;
    private Tracker mTracker;
    private Animation animBubbleSlideUp, animBubbleSlideDown;

    /**
     * isFetching stays true until the first service result arrives, which keeps the empty-list
     * message hidden while the initial sync is still running.
     */
    private boolean isFetching, isWorker, isBubbleVisible, isProfileFeed;

    /**
     * Packs a title and three ids into a Bundle under fixed string keys; a reader must use the
     * same keys to get them back.
     */
    public static Bundle createBundle(String title, int menuItemId, int normalStateResID, int activatedStateResID) {
        Bundle b = new Bundle();

        b.putInt("com.elletia.d_menu_item", menuItemId);
        b.putInt("com.elletia.d_normal", normalStateResID);
        b.putInt("com.elletia.d_activated", activatedStateResID);
        b.putString("com.elletia.title", title);

        return b;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException if the host is not an AppCompatActivity; onAttach
        // runs before onCreate, so parentActivity is set by the time onCreate uses it.
        this.parentActivity = (AppCompatActivity)context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = ((ElleTia)parentActivity.getApplication()).getDefaultTracker();

        //Private shared preferences
        preferences = parentActivity.getSharedPreferences("com.elletia.sharedPref", Activity.MODE_PRIVATE);

        //Create two animations for the bubble notification
        animBubbleSlideUp = AnimationUtils.loadAnimation(parentActivity, R.anim.note_bubble_slide_in_up);
        animBubbleSlideUp.setAnimationListener(slideUpListener);
        // Fill-after keeps the view at the animation's end position instead of snapping back when
        // the animation finishes.
        animBubbleSlideUp.setFillAfter(true);

        animBubbleSlideDown = AnimationUtils.loadAnimation(parentActivity, R.anim.note_bubble_slide_out_down);
        animBubbleSlideDown.setAnimationListener(slideDownListener);
        animBubbleSlideDown.setFillAfter(true);

        //Check the type of feed: is this a list in the profile viewer page?
        profileId = parentActivity.getIntent().getStringExtra("com.elletia.extra.profileId");
        isFetching = true;
        // A profile id in the activity's intent is what switches the fragment into profile-feed
        // mode for its whole life.
        isProfileFeed = (profileId != null);
        isWorker = preferences.getBoolean("backup_isworker", false);

        //Prepare an intent for posting a new buzz
        newPostIntent = new Intent(parentActivity, NewBuzzPostActivity.class);
        newPostIntent.putExtra("com.elletia.pagemode", "com.elletia.pagemode.create");
        //Prepare the intent for pulling the buzz list
        syncPushPullResultIntentSvc = new Intent(parentActivity, SyncIntentService.class);
        syncPushPullResultIntentSvc.putExtra("task", SyncIntentService.SYNC_BUZZ_PUSH_THEN_PULL_RESULT);
        syncPushPullResultIntentSvc.putExtra("fetchLimit", Constants.DEFAULT_SYNC_FETCH_LIMIT);
        syncPushPullResultIntentSvc.putExtra("fetchNew", true);
        // The receiver is created with a null Handler, so ResultReceiver calls onReceiveResult on
        // whatever thread sends the result; the listener compensates by posting its UI work to the
        // main thread.
        syncPushPullResultIntentSvc.putExtra("com.elletia.extra.listener", new SyncIntentServiceListener(null));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.buzz_list_main, container, false);
        headerV = view.findViewById(R.id.header);
        overScrollFooterV = view.findViewById(R.id.progressbar_hor_load_more_footer);
        listStatusV = (TextView)view.findViewById(R.id.list_status);
        swipeLayout = (CustomSwipeRefreshLayout) view.findViewById(R.id.swipeLayout);
        swipeLayout.setOverScrollFooter(overScrollFooterV);
        swipeLayout.setBubbleDisplayListener(this);
        swipeLayout.setOnLoadMoreListener(this);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.swipe_layout_color_scheme_1, R.color.swipe_layout_color_scheme_2, R.color.swipe_layout_color_scheme_3, R.color.swipe_layout_color_scheme_4);
        noteBubbleV = (FloatingActionButton)view.findViewById(R.id.view_issue_list_btn_post_buzz);
        noteBubbleV.setOnClickListener(newPostListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Attach the list view to the swipe layout
        swipeLayout.setListView(getListView());

        //Request last location...just in case
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        refGeoPoint = installation.getParseGeoPoint("installation_location");

        //Check if it's profile viewer activity.
        if (isProfileFeed) {
            noteBubbleV.setVisibility(View.GONE);
            isBubbleVisible = false;
            listStatusV.setText(R.string.profile_buzz_list_empty);
            //Hide the header/top view
            headerV.setVisibility(View.GONE);

            //Initialize data loader
            getLoaderManager().initLoader(SORT_BY_PROFILE, null, this);
            //Initialize the cursor adapter.
            mAdapter = new BuzzCursorAdapter(parentActivity, R.layout.buzz_list_row, null, false);

            // Profile feeds are filtered by profileId on the service side.
            syncPushPullResultIntentSvc.putExtra("profileId", profileId);
            syncPushPullResultIntentSvc.putExtra("fetchType", Constants.FETCH_TYPE_PROFILE);

            syncBuzzList();
        } else {
            if (isWorker) { //let's customize the list for the worker
                noteBubbleV.setVisibility(View.VISIBLE);
                isBubbleVisible = true;
            }
            //Show the header/top view
            headerV.setVisibility(View.VISIBLE);
            listStatusV.setText(R.string.nearby_buzz_list_empty);

            //Initialize data loader
            getLoaderManager().initLoader(SORT_DATE, null, this);
            //Initialize the cursor adapter.
            mAdapter = new BuzzCursorAdapter(parentActivity, R.layout.buzz_list_row, null, true);

            syncPushPullResultIntentSvc.putExtra("fetchType", Constants.FETCH_TYPE_LOCAL);

            //Just fetch if we already have location. Otherwise grab the location first
            if (refGeoPoint != null) {
                syncBuzzList();
            } else {
                // With no cached location the installation is fetched first; refGeoPoint is
                // updated only on success, but the sync runs either way, and in that case it goes
                // out without a reference point.
                installation.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                    @Override
                    public void done(ParseObject installation, ParseException e) {
                        if (e == null) {
                            refGeoPoint = installation.getParseGeoPoint("installation_location");
                        }
                        syncBuzzList();
                    }
                });
            }
        }
        // Set after the loader is started and the adapter is built; from here on onLoadFinished
        // swaps cursors into the adapter.
        setListAdapter(mAdapter);

        Intent startIntent = parentActivity.getIntent();
        //Check if we need to start a new intent for post buzz
        boolean newBuzz = startIntent.getBooleanExtra("com.elletia.intent.extra.new.buzz", false);
        if (newBuzz) {
            //flip the flag
            parentActivity.getIntent().putExtra("com.elletia.intent.extra.new.buzz", false);
            startActivity(newPostIntent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        //Send a screen name
        if (isProfileFeed) {
            Utils.gaSendScreenName(mTracker, this.getClass().getName(), "frag");
        }
    }

    @Override
    public void onDestroy() {
        //Clear animated images list
        BuzzCursorAdapter.BuzzAnimateFirstDisplayListener.displayedImages.clear();
        super.onDestroy();
    }

    /**
     * Starts the initial sync. fetchNew is forced to true for profile feeds or when no latest
     * timestamp is stored (0). Otherwise it keeps whatever value the last refresh or load-more
     * left on the shared intent.
     */
    private void syncBuzzList() {
        //request for the last timestamp
        long latestUpdatedTime = preferences.getLong("buzz_latest_post_timestamp", 0);
        //Default to remote fetch on the first try.
        if (isProfileFeed || (latestUpdatedTime == 0)) {
            syncPushPullResultIntentSvc.putExtra("fetchNew", true);
        }
        // Only the nearby feed sends a reference point, converted from ParseGeoPoint to a LatLng
        // extra.
        if ((refGeoPoint != null) && !isProfileFeed) {
            LatLng refLatLng = new LatLng(refGeoPoint.getLatitude(), refGeoPoint.getLongitude());
            syncPushPullResultIntentSvc.putExtra("referenceGeoPoint", refLatLng);
        }

        parentActivity.startService(syncPushPullResultIntentSvc);
    }

    @Override
    public void onRefresh() { //Fetch New
        Tracker tracker = ((ElleTia)parentActivity.getApplication()).getDefaultTracker();
        Utils.gaSendEvent(tracker, getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_list), getString(R.string.ga_event_label_list_fetch_new), null);

        syncPushPullResultIntentSvc.putExtra("fetchNew", true);
        // Replaces the default fetch limit from onCreate; because the intent is shared, later
        // syncs also use 10.
        syncPushPullResultIntentSvc.putExtra("fetchLimit", 10);
        if (isProfileFeed) {
            Date checkPointDate;
            // Sorting newest first makes the first row the most recent profile post, and its
            // createdAt becomes the lower bound for fetching newer ones.
            Cursor c = parentActivity.getContentResolver().query(BuzzFeed.CONTENT_URI, new String[]{BuzzFeed.addPrefix("objectId"), BuzzFeed.addPrefix("createdAt")}, BuzzFeed.addPrefix("profileId") + " = ?", new String[]{profileId}, "createdAt DESC");
            if (c != null) {
                if (c.moveToFirst()) {
                    checkPointDate = Utils.formatStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss.SSS");
                    // If the table is empty or the date fails to parse, no checkPoint is written
                    // and any value from an earlier request stays on the intent.
                    if (checkPointDate != null) {
                        syncPushPullResultIntentSvc.putExtra("checkPoint", checkPointDate);
                    }
                }
                c.close();
            }
        } else {
            //get the last updated Timestamp
            long latestUpdatedTime = preferences.getLong("buzz_latest_post_timestamp", 0);
            // With no stored timestamp this becomes new Date(0), the epoch, so the checkpoint
            // covers all posts.
            syncPushPullResultIntentSvc.putExtra("checkPoint", new Date(latestUpdatedTime));
        }
        // With no location on the nearby feed nothing is sent, so the refresh spinner is stopped
        // here instead of by the service result.
        if (isProfileFeed || (refGeoPoint != null))
            parentActivity.startService(syncPushPullResultIntentSvc);
        else
            swipeLayout.finishRefresh();
    }
    @Override
    public void onLoadMore(int page) { //Fetch Older/Later
        Tracker tracker = ((ElleTia)parentActivity.getApplication()).getDefaultTracker();
        Utils.gaSendEvent(tracker, getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_list), getString(R.string.ga_event_label_list_fetch_old), null);

        syncPushPullResultIntentSvc.putExtra("fetchNew", false);
        syncPushPullResultIntentSvc.putExtra("fetchLimit", 10);

        if (isProfileFeed) {
            Date checkPointDate;
            // Ascending order makes the first row the oldest stored profile post, the checkpoint
            // for fetching older posts.
            Cursor c = parentActivity.getContentResolver().query(BuzzFeed.CONTENT_URI, new String[]{BuzzFeed.addPrefix("objectId"), BuzzFeed.addPrefix("createdAt")}, BuzzFeed.addPrefix("profileId") + " = ?", new String[]{profileId}, "createdAt ASC");
            if (c != null) {
                if (c.moveToFirst()) {
                    checkPointDate = Utils.formatStringToDate(c.getString(1), "yyyy-MM-dd HH:mm:ss.SSS");
                    if (checkPointDate != null) {
                        syncPushPullResultIntentSvc.putExtra("checkPoint", checkPointDate);
                    }
                }
                c.close();
            }
        } else {
            long oldestUpdatedTime = preferences.getLong("buzz_oldest_post_timestamp", 0);
            syncPushPullResultIntentSvc.putExtra("checkPoint", new Date(oldestUpdatedTime));
        }
        if (isProfileFeed || (refGeoPoint != null)) {
            // Shows the load-more footer before the service starts; it is shown only when a
            // request actually goes out.
            overScrollFooterV.setVisibility(View.VISIBLE);
            parentActivity.startService(syncPushPullResultIntentSvc);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader cursorLoader = null;
        // The order of this projection fixes the column positions in the returned cursor, so
        // reorder it only together with the code that reads those positions. Profile and party
        // columns are requested through BuzzFeed.CONTENT_URI, so the provider's query for that URI
        // must supply them.
        String[] projection = new String[]{BuzzFeed.QUAL_TABLE_COLUMNS[0], BuzzFeed.QUAL_TABLE_COLUMNS[1], BuzzFeed.QUAL_TABLE_COLUMNS[7], BuzzFeed.QUAL_TABLE_COLUMNS[9], BuzzFeed.QUAL_TABLE_COLUMNS[8], BuzzFeed.QUAL_TABLE_COLUMNS[13], BuzzFeed.QUAL_TABLE_COLUMNS[10], BuzzFeed.QUAL_TABLE_COLUMNS[11], BuzzFeed.QUAL_TABLE_COLUMNS[12], BuzzFeed.QUAL_TABLE_COLUMNS[22], BuzzFeed.QUAL_TABLE_COLUMNS[4], BuzzFeed.QUAL_TABLE_COLUMNS[15], BuzzFeed.QUAL_TABLE_COLUMNS[19], BuzzFeed.QUAL_TABLE_COLUMNS[18], BuzzFeed.QUAL_TABLE_COLUMNS[20], BuzzFeed.QUAL_TABLE_COLUMNS[21], BuzzFeed.QUAL_TABLE_COLUMNS[16], BuzzFeed.QUAL_TABLE_COLUMNS[17], BuzzFeed.QUAL_TABLE_COLUMNS[14], BuzzFeed.QUAL_TABLE_COLUMNS[2], PublicProfile.addPrefix("profileName"), PublicProfile.addPrefix("profileDisplayName"), PublicProfile.addPrefix("profilePicThumb") ,PartyFeed.addPrefix("symbolThumb"), BuzzFeed.QUAL_TABLE_COLUMNS[3]};

        switch (id) {
            case SORT_BY_PROFILE : {
                String sortOrder = "createdAt DESC";
                String selectionWithProfileId = "profileId = ?";
                String selection = selectionWithProfileId + " AND " + BuzzFeed.addPrefix("isRemoved") + " = 0";
                cursorLoader = new CursorLoader(parentActivity, BuzzFeed.CONTENT_URI, projection, selection, new String[]{profileId}, sortOrder);
                break;
            }
            case SORT_DATE: {
                String sortOrder = "createdAt DESC";
                // Excludes rows stored for profile pages, so profile fetches do not show up in the
                // nearby list.
                String selectionWithOutProfileId = BuzzFeed.addPrefix("buzzForProfileFeed") + " = 0";
                String selection = selectionWithOutProfileId + " AND " + BuzzFeed.addPrefix("isRemoved") + " = 0";
                cursorLoader = new CursorLoader(parentActivity, BuzzFeed.CONTENT_URI, projection, selection, null, sortOrder);
                break;
            }
            case SORT_LOCATION : {
                ParseGeoPoint myLoc = ParseInstallation.getCurrentInstallation().getParseGeoPoint("installation_location");
                if (myLoc != null) {
                    double myLat = myLoc.getLatitude();
                    double myLon = myLoc.getLongitude();
                    // The sort approximates squared distance as dLat² + dLon²·cos²(lat), which
                    // shrinks longitude differences away from the equator. At latitude 60, cos is
                    // 0.5 and cos² is 0.25, so one degree of longitude weighs 0.25 against 1 for
                    // one degree of latitude. Rows are ordered by day first and by distance only
                    // within a day.
                    double cosLatSquared = Math.pow(Math.cos(Math.toRadians(myLat)), 2);

                    String sortOrder =  "strftime('%Y-%m-%d',createdAt) DESC, ((" + myLat + "-latitude) * (" + myLat + "-latitude)+(" + myLon + "-longitude) * (" + myLon + "-longitude)* " + cosLatSquared + ") ASC";
                    // Without a stored location no loader is built and null is returned.
                    cursorLoader = new CursorLoader(parentActivity, BuzzFeed.CONTENT_URI, projection, null, null, sortOrder);
                }
                break;
            }
            case SHOW_MY_POSTS: {
                String selection = "publishedByMe = 1";
                String sortOrder = "createdAt DESC";
                // Selects rows flagged publishedByMe, newest first, through IssueFeed's URI.
                cursorLoader = new CursorLoader(parentActivity, IssueFeed.CONTENT_URI, projection, selection, null, sortOrder);
                break;
            }
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        swipeLayout.setVisibility(View.VISIBLE);

        // Skips the swap while no adapter has been set on the list, since the loader can deliver
        // before onActivityCreated reaches setListAdapter.
        if(getListAdapter() != null) {
            mAdapter.swapCursor(data);
        }
        // An empty cursor hides the list. The empty or error text appears only after a service
        // result has cleared isFetching, so the first empty load during the initial sync shows
        // nothing.
        if (!data.moveToFirst()) {
            swipeLayout.setVisibility(View.INVISIBLE);
            if (!isFetching) {
                listStatusV.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor so it is not used after the loader
        // closes it.
        mAdapter.swapCursor(null);
    }

    private View.OnClickListener newPostListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //Issue/Buzz: new
            Utils.gaSendEvent(mTracker, getString(R.string.ga_event_category_buzz), getString(R.string.ga_event_action_new), null, null);
            startActivity(newPostIntent);
        }
    };

    @Override
    public void showBubble() {
        if (!isProfileFeed) {
            // Slides the button in only for workers on the nearby feed, and only when it is not
            // already shown.
            if (isWorker && !isBubbleVisible) {
                noteBubbleV.startAnimation(animBubbleSlideUp);
            }
        }
    }

    @Override
    public void hideBubble() {
        // isBubbleVisible is set when an animation starts, so repeated hide or show calls during a
        // slide do not restart it.
        if (isBubbleVisible) {
            noteBubbleV.startAnimation(animBubbleSlideDown);
        }
    }

    private Animation.AnimationListener slideUpListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // The view is set GONE as the slide-in starts and made VISIBLE when it ends.
            // isBubbleVisible flips to true at once, so showBubble ignores further calls while the
            // slide is running.
            noteBubbleV.setVisibility(View.GONE);
            isBubbleVisible = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            noteBubbleV.setVisibility(View.VISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };

    private Animation.AnimationListener slideDownListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
            // Kept VISIBLE while sliding out and set GONE only at the end, with the flag cleared
            // immediately so hideBubble does not restart the slide.
            noteBubbleV.setVisibility(View.VISIBLE);
            isBubbleVisible = false;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            noteBubbleV.setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    };
    //Receiver for SyncIntentService responses from background thread
    private class SyncIntentServiceListener extends ResultReceiver {

        public SyncIntentServiceListener(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(final int code,final Bundle data) {
            super.onReceiveResult(code, data);

            // Written on the sending thread, before the posted UI work runs, so the reload
            // triggered below already sees it cleared.
            isFetching = false;
            parentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Skips all view work if the fragment is no longer attached when the result
                    // arrives.
                    if (isAdded()) {
                        // A failed result only changes the status text; onLoadFinished decides
                        // whether that text is shown.
                        if (code != Activity.RESULT_OK) {
                            if (isProfileFeed) {
                                //Showing error view
                                listStatusV.setText(R.string.profile_buzz_list_error);
                            } else {
                                //Showing error view
                                listStatusV.setText(R.string.nearby_buzz_list_error);
                            }
                        }
                        // The service's fetchNew value in the result bundle decides which
                        // indicator to stop: refresh for newer posts, load-more for older ones.
                        boolean isFetchNew = data.getBoolean("fetchNew", false);
                        if (isFetchNew) {
                            //"Stop" the refresh motion.
                            swipeLayout.finishRefresh();
                        } else {
                            //inform the swipe layout fetch request is finished
                            swipeLayout.finishLoadingMore();
                        }
                        // Notifying the BuzzFeed URI makes the CursorLoader requery, which runs
                        // onLoadFinished again now that isFetching is false.
                        parentActivity.getContentResolver().notifyChange(BuzzFeed.CONTENT_URI, null, false);
                    }
                }
            });
        }
    }
}
