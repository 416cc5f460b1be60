/*
 * Shows two lists for one profile, its supporters and the profiles it supports, in a single list
 * with two tabs that share one adapter. A background task sends the profile id from the host
 * activity's intent to a Parse cloud function and fills both lists from the one reply. The
 * selected tab decides which list the adapter shows, both when the fetch ends and on each tab
 * click. The flag listLoadComplete is shared between the task and the lifecycle: onResume
 * refetches only while it is false, and onPause and onDestroy cancel any running task.
 */
package com.elletia.fragment.profile;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.elletia.util.adapter.ProfileListAdapter;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

public class ViewSupporterListFragment extends ListFragment implements AbsListView.OnScrollListener {

    /**
     * Set in onAttach by a cast, so the host must be an AppCompatActivity or attaching throws
     * ClassCastException.
     */
    private AppCompatActivity parentActivity;
    private ProfileListAdapter mAdapter;
    private View contentL;
    private View listStatusV;
    private TextView supporterTab;
    private TextView supportingTab;
    /**
     * Set false when a fetch starts or is cancelled, and true once one finishes, even if it
     * failed.
     */
    private boolean listLoadComplete;
    private String mProfileId;
    private FetchWorkerListTask fetchWorkerListTask;
    /**
     * Start empty and are replaced, not filled, by each successful fetch, so the adapter must be
     * handed the new list afterwards.
     */
    private ArrayList<HashMap<String, Object>> mSupporterList;
    private ArrayList<HashMap<String, Object>> mSupportingList;

    /**
     * Create a bundle to represent
     * parameters for this Fragment
     * 
     * @return
     */
    public static Bundle createBundle(String title, int menuItemId,
            int normalStateResID, int activatedStateResID) {
        // Packs the title and three ints under fixed keys; the same keys are used by
        // ViewWorkerActivitiesFragment.createBundle.
        Bundle b = new Bundle();
        b.putInt("com.elletia.d_menu_item", menuItemId);
        b.putInt("com.elletia.d_normal", normalStateResID);
        b.putInt("com.elletia.d_activated", activatedStateResID);
        b.putString("com.elletia.title", title);
        return b;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        parentActivity = (AppCompatActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing extra gives null, which is then sent as the profileId parameter.
        mProfileId = parentActivity.getIntent().getStringExtra(
                "com.elletia.extra.profileId");
        mSupporterList = new ArrayList<HashMap<String, Object>>();
        mSupportingList = new ArrayList<HashMap<String, Object>>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.profile_supporter_list_fragment, container, false);
        contentL = v
                .findViewById(R.id.view_worker_supporter_list_supporters_content);
        supporterTab = (TextView) v
                .findViewById(R.id.supporter_tab);
        supporterTab.setOnClickListener(supporterTabClickListener);
        supportingTab = (TextView) v
                .findViewById(R.id.supporting_tab);
        supportingTab.setOnClickListener(supportingTabClickListener);
        listStatusV = v.findViewById(R.id.list_status);
        return v;
    }

    private View.OnClickListener supporterTabClickListener = new View.OnClickListener() {

                @Override
        public void onClick(View v) {
            // The cast assumes the application class is ElleTia.
            Utils.gaSendEvent((((ElleTia) parentActivity.getApplication())
                    .getDefaultTracker()),
                    getString(R.string.ga_event_category_profile),
                    getString(R.string.ga_event_action_view),
                    getString(R.string.ga_event_label_profile_supporters_tab),
                    null);
            supporterTab.setSelected(true);
            supportingTab.setSelected(false);
            ((TextView) getListView().getEmptyView())
                    .setText(R.string.profile_supporter_list_empty);
            // The adapter exists only after the first successful fetch. Before that, a tab click
            // only changes selection and empty text, and the fetch then shows the selected tab's
            // list.
            if (mAdapter != null) {
                mAdapter.setWorkerList(mSupporterList);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    private View.OnClickListener supportingTabClickListener = new View.OnClickListener() {

                @Override
        public void onClick(View v) {
            Utils.gaSendEvent((((ElleTia) parentActivity.getApplication())
                    .getDefaultTracker()),
                    getString(R.string.ga_event_category_profile),
                    getString(R.string.ga_event_action_view),
                    getString(R.string.ga_event_label_profile_supporting_tab),
                    null);
            supportingTab.setSelected(true);
            supporterTab.setSelected(false);
            ((TextView) getListView().getEmptyView())
                    .setText(R.string.profile_supporting_list_empty);
            if (mAdapter != null) {
                mAdapter.setWorkerList(mSupportingList);
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        supporterTab.setSelected(true);
        supportingTab.setSelected(false);
        // Image loading keeps running during a normal scroll (false) and pauses during a fling
        // (true).
        getListView().setOnScrollListener(
                new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        // The empty view is looked up in the activity's layout, not in this fragment's view.
        getListView().setEmptyView(
                parentActivity.findViewById(android.R.id.empty));
        ((TextView) getListView().getEmptyView())
                .setText(R.string.profile_supporter_list_empty);


        // cancel(true) makes the old task call onCancelled instead of onPostExecute, so only the
        // newest task updates the views.
        if (fetchWorkerListTask != null) {
            fetchWorkerListTask.cancel(true);
        }
        fetchWorkerListTask = new FetchWorkerListTask();
        fetchWorkerListTask.execute(new String[0]);

    }

    @Override
    public void onResume() {
        super.onResume();
        // On first display the fetch from onActivityCreated has not finished yet, so this cancels
        // it and starts a new one. After onPause cancels a fetch, onCancelled leaves the flag
        // false, so returning here refetches. A failed fetch still counts as complete and is not
        // retried.
        if(!listLoadComplete) {
            if (fetchWorkerListTask != null) {
                fetchWorkerListTask.cancel(true);
            }
            fetchWorkerListTask = new FetchWorkerListTask();
            fetchWorkerListTask.execute(new String[0]);

        }
    }

    @Override
    public void onPause() {
        // Stops the fetch while paused; a cancelled task skips onPostExecute, so no views are
        // touched while the fragment is off screen.
        if (fetchWorkerListTask != null) {
            fetchWorkerListTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Clears a static set kept by ProfileListAdapter, so images shown here animate again the
        // next time any such list displays them.
        ProfileListAdapter.ProfileListAnimateFirstDisplayListener.displayedImages.clear();
        if (fetchWorkerListTask != null) {
            fetchWorkerListTask.cancel(true);
        }
        super.onDestroy();
    }

    private class FetchWorkerListTask extends
            AsyncTask<String, Void, HashMap<String, Object>> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
            listLoadComplete = false;
            // Both the list and the error status stay hidden until the fetch ends.
            contentL.setVisibility(View.INVISIBLE);
            listStatusV.setVisibility(View.INVISIBLE);
        }

        @Override
        protected HashMap<String, Object> doInBackground(String... params) {

            // The reply is a map holding both lists, so one call serves both tabs.
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("profileId", mProfileId);

            try {
                // callFunction blocks, which is why it runs in doInBackground.
                return ParseCloud.callFunction(
                        "fetchSupporterListForWorker", map);
            } catch (ParseException e) {
                // The error handler runs on the background thread with the host activity;
                // returning null makes onPostExecute show the status view.
                ParseSessionErrorHandler.handleParseError(e, parentActivity);
                return null;
            }
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> resultMap) {

            // Set before the result is checked, so a failed fetch also stops onResume from
            // refetching.
            listLoadComplete = true;

            if (resultMap != null) {

                contentL.setVisibility(View.VISIBLE);
                // Unchecked casts: a missing key gives a null list, and a value of another type
                // throws ClassCastException here.
                mSupporterList = (ArrayList<HashMap<String, Object>>) resultMap
                        .get("supporterWorkerList");
                mSupportingList = (ArrayList<HashMap<String, Object>>) resultMap
                        .get("supportingWorkerList");

                // The first success creates and attaches the adapter. Later fetches reuse it. Both
                // show the list of the selected tab.
                if (mAdapter == null) {

                    mAdapter = new ProfileListAdapter(
                            parentActivity, R.layout.profile_list_row,
                            supportingTab.isSelected() ? mSupportingList : mSupporterList, false);
                    setListAdapter(mAdapter);
                } else {
                    mAdapter.setWorkerList(supportingTab.isSelected() ? mSupportingList : mSupporterList);
                    mAdapter.notifyDataSetChanged();
                }
            } else {
                // Only the status view is shown; the list stays hidden until a later fetch
                // succeeds.
                listStatusV.setVisibility(View.VISIBLE);
            }
            super.onPostExecute(resultMap);
        }

        @Override
        protected void onCancelled() {
            // Leaves the load marked incomplete so onResume starts it again.
            listLoadComplete = false;
            super.onCancelled();
        }

    }

    /**
     * Empty because the list's scroll listener is the PauseOnScrollListener set in
     * onActivityCreated.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
    }
}
