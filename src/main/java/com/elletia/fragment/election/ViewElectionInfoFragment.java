/*
 * Shows the electoral candidates for one ward, alongside shortcuts for voter registration and
 * voter search, and picks the ward from a stored home ward or else from the latest location fix.
 * Loading is a chain of two background tasks: one cloud call turns a geopoint into a ward id, and
 * a second fetches that ward's worker list. The list is then sorted, given one header per ward
 * panel and passed to a single list adapter that is reused on later loads. Each new load first
 * cancels both tasks and the adapter's pending task, so only the newest chain can deliver results;
 * pausing also cancels, and onResume restarts a worker load that was cut short. Home-ward details
 * come from a private SharedPreferences file, and whether a home ward id is stored decides which
 * header, card and buttons are visible.
 */
package com.elletia.fragment.election;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.model.LatLng;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.profile.FindMyHomeWardActivity;
import com.elletia.activity.util.TipUserToContributeActivity;
import com.elletia.util.ParseSessionErrorHandler;
import com.elletia.util.Utils;
import com.elletia.util.adapter.ElectoralCandidateListAdapter;
import com.elletia.util.listener.LocationBroadcastListener;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * List screen that also acts as a location listener, so every non-null location fix can restart
 * the candidate load.
 */
public class ViewElectionInfoFragment extends ListFragment implements
        LocationBroadcastListener {

    /**
     * Request code that startActivityForResult uses for the home-ward picker; onActivityResult
     * only reacts to results carrying this code.
     */
    public static int ACTION_KNOW_YOUR_CANDIDATE = 11;

    private Context mContext;
    private Tracker mTracker;
    private AppCompatActivity parentActivity;
    /**
     * Despite its name, this holds the named private file opened in onAttach, not the default
     * preferences; every home-ward and worker key here is read from it.
     */
    private SharedPreferences defaultSharedPreferences;

    /**
     * Latest fix from onLocationReceived; it is only used when no home ward id is stored, and
     * stays null until the first non-null fix arrives.
     */
    private Location mLastLocation;

    private TextView headerTitleV;
    private View subheaderWardNameV;
    private View dividerWardNameV;
    private View kycCardV;

    private View increaseVoterL;
    private View loadingV;
    private View listStatusLayout;
    private TextView listStatusV;
    private View listV;

    private View setHomeWardFabBtn;
    private View voterInfoBtn;
    private View voterInfoL;
    private View voterInfoCancelFabBtn;

    /**
     * Created on the first successful worker load and then reused, so later loads swap its data
     * instead of resetting the list adapter.
     */
    private ElectoralCandidateListAdapter mAdapter;
    /**
     * Handles to the in-flight tasks, kept so cancelAllTasks can stop them; each new task replaces
     * the previous handle.
     */
    private FetchWardInfoByLocationTask fetchWardInfoByLocationTask;
    private FetchWorkerListTask fetchWorkerListTask;
    private boolean isWorker;
    /**
     * True only after a worker load reaches onPostExecute; onPreExecute and onCancelled set it
     * false, and onResume reads it to decide on a reload.
     */
    private boolean listLoadComplete;

    private AlertDialog increaseVoterDialog;
    private ArrayAdapter increaseVoterDialogAdapter;

    public ViewElectionInfoFragment() {
    }

    /**
     * Packs the title and three resource ids under fixed keys into an arguments bundle; none of
     * these keys is read within this class.
     */
    public static Bundle createBundle(final String title,
                                      final int menuItemResId,
                                      final int dNormalResId,
                                      final int dActivatedResID) {
        final Bundle b = new Bundle();
        b.putInt("com.elletia.d_menu_item", menuItemResId);
        b.putInt("com.elletia.d_normal", dNormalResId);
        b.putInt("com.elletia.d_activated", dActivatedResID);
        b.putString("com.elletia.title", title);
        return b;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // The host must be an AppCompatActivity whose application is ElleTia, or these casts fail.
        parentActivity = ((AppCompatActivity) context);
        ElleTia application = (ElleTia) parentActivity.getApplication();
        mTracker = application.getDefaultTracker();
        // Opening this file in MODE_PRIVATE keeps it readable only by this app; the backup_* keys
        // used below all come from it.
        defaultSharedPreferences = parentActivity.
                getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_election_info_fragment, container, false);
        listStatusLayout = rootView.findViewById(R.id.list_status_layout);
        listStatusV = (TextView) rootView.findViewById(R.id.list_status);
        loadingV = rootView.findViewById(R.id.list_loading);
        headerTitleV = (TextView) rootView.findViewById(R.id.header_title);
        View searchVoterInfoV = rootView.findViewById(R.id.electoral_info_search_user);
        View newVoterRegV = rootView.findViewById(R.id.electoral_info_new_registration);
        View newOverseasVoterRegV = rootView.findViewById(R.id.electoral_info_overseas_new_registration);
        View editVoterInfoV = rootView.findViewById(R.id.electoral_info_correction);
        View findBoothV = rootView.findViewById(R.id.electoral_info_polling_booth);
        View invitePolBtn = rootView.findViewById(R.id.issue_worker_list_btn_invite_politician);
        kycCardV = rootView.findViewById(R.id.electoral_info_kyc_card);
        View setHomeWardBtn = rootView.findViewById(R.id.electoral_info_kyc_btn_set_home);
        voterInfoBtn = rootView.findViewById(R.id.electoral_info_btn_voter_info);
        voterInfoL = rootView.findViewById(R.id.electoral_info_layout_voter_info);
        voterInfoCancelFabBtn = rootView.findViewById(R.id.electoral_info_fab_cancel_voter_info);
        setHomeWardFabBtn = rootView.findViewById(R.id.electoral_info_know_your_candidate);
        subheaderWardNameV = rootView.findViewById(R.id.electoral_info_subheader_ward_name);
        dividerWardNameV = rootView.findViewById(R.id.electoral_info_divider_ward_name);
        increaseVoterL = rootView.findViewById(R.id.electoral_info_layout_increase_voters);
        View increaseVoterFabBtn = rootView.findViewById(R.id.electoral_info_btn_increase_voters);
        // The listener fields are set when the fragment object is built, so they already exist
        // here; the same home-ward listener serves both the floating button and the card button.
        setHomeWardFabBtn.setOnClickListener(setHomeWardClickListener);
        increaseVoterFabBtn.setOnClickListener(increaseVoterBaseClickListener);
        setHomeWardBtn.setOnClickListener(setHomeWardClickListener);
        voterInfoBtn.setOnClickListener(showVoterInfoClickListener);
        voterInfoCancelFabBtn.setOnClickListener(hideVoterInfoClickListener);
        searchVoterInfoV.setOnClickListener(searchVoterInfoClickListener);
        newVoterRegV.setOnClickListener(newVoterRegClickListener);
        newOverseasVoterRegV.setOnClickListener(newOverseasVoterRegClickListener);
        editVoterInfoV.setOnClickListener(editVoterInfoClickListener);
        findBoothV.setOnClickListener(findBoothClickListener);
        invitePolBtn.setOnClickListener(onInvitePoliticianClickListener);
        return rootView;
    }

    /**
     * Builds the header from the stored home ward when one exists: the title carries the acronym,
     * and the subheader carries the ward number and trimmed name, so a stored ward id needs a
     * non-null ward name beside it. Without a home ward only the generic title is set, and the
     * card and buttons keep their layout defaults.
     */
    private void displayHeaderTitle() {
        if (isHomeWardAssigned()) {
            kycCardV.setVisibility(View.GONE);
            String mcAcronym = defaultSharedPreferences.
                    getString("backup_home_ward_mc_acronym", null);
            String wardNumber = defaultSharedPreferences.
                    getString("backup_home_ward_number", null);
            String wardName = defaultSharedPreferences.
                    getString("backup_home_ward_name", null);
            headerTitleV.setText(getString(R.string.view_election_info_header_title_mc, mcAcronym));
            ((TextView) subheaderWardNameV).setText(getString(R.string.view_election_info_subheader_ward_name, wardNumber, wardName.trim()));
            subheaderWardNameV.setVisibility(View.VISIBLE);
            dividerWardNameV.setVisibility(View.VISIBLE);
            setHomeWardFabBtn.setVisibility(View.VISIBLE);
        } else {
            headerTitleV.setText(getString(R.string.view_election_info_header_title));
        }
    }

    /**
     * A home ward counts as assigned when the stored id is neither null nor empty;
     * TextUtils.isEmpty covers both cases.
     */
    private boolean isHomeWardAssigned() {
        String homeWardId = defaultSharedPreferences.
                getString("backup_home_ward_id", null);
        return !TextUtils.isEmpty(homeWardId);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The list stays hidden until a worker load succeeds; FetchWorkerListTask.onPostExecute is
        // the only place that shows it.
        getListView().setVisibility(View.INVISIBLE);
        displayHeaderTitle();
        // Starts loading straight away; with no home ward and no location yet, nothing is fetched
        // until onLocationReceived supplies a fix.
        fetchElectoralCandidateList();
        if (isHomeWardAssigned()) {
            kycCardV.setVisibility(View.GONE);
            setHomeWardFabBtn.setVisibility(View.VISIBLE);
        }
        // The increase-voters layout is only revealed for users whose stored worker flag is true;
        // it is never hidden again here.
        if (defaultSharedPreferences.getBoolean("backup_isworker", false)) {
            increaseVoterL.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads only when the last worker task was cancelled before it finished, as onPause does
        // through cancelAllTasks. A load that never started, or one that already completed, is not
        // repeated.
        if (!listLoadComplete && fetchWorkerListTask != null &&
                fetchWorkerListTask.isCancelled()) {
            fetchElectoralCandidateList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling on pause stops a result from arriving while the screen is in the background;
        // onResume picks the load back up.
        cancelAllTasks();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // displayedImages is static, so clearing it here affects every user of that listener
        // class, not only this fragment's adapter.
        ElectoralCandidateListAdapter.ProfileListAnimateFirstDisplayListener.displayedImages.clear();
        cancelAllTasks();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Acts only on a successful return from the home-ward picker while this fragment is
        // visible. The header is rebuilt from preferences and the returned wardId is loaded
        // directly, skipping the location lookup.
        if (requestCode == ACTION_KNOW_YOUR_CANDIDATE && resultCode == Activity.RESULT_OK
                && this.isVisible()) {
            String wardId = data.getStringExtra("wardId");
            displayHeaderTitle();
            fetchWorkerList(wardId);
        }
    }

    @Override
    public void onLocationReceived(LatLng latLng, boolean isFinal) {
        // A null position is ignored. Every non-null fix, final or not, replaces mLastLocation and
        // restarts the load; with a home ward stored the fix is kept but the home ward still wins.
        if (latLng != null) {
            mLastLocation = new Location("");
            mLastLocation.setLatitude(latLng.latitude);
            mLastLocation.setLongitude(latLng.longitude);
            fetchElectoralCandidateList();
        }
    }

    private void fetchElectoralCandidateList() {
        // Cancelling first means a result from an older request can't overwrite the list, because
        // a cancelled AsyncTask runs onCancelled instead of onPostExecute.
        cancelAllTasks();
        // Nothing is loaded while the fragment is not visible.
        if (this.isVisible()) {
            String homeWardId = defaultSharedPreferences.
                    getString("backup_home_ward_id", null);
            // A stored home ward takes priority; for example, with a ward id stored and a fresh
            // location fix, the worker list for the stored ward is fetched and the location is not
            // used.
            if (!TextUtils.isEmpty(homeWardId)) {
                fetchWorkerList(homeWardId);
            } else if (mLastLocation != null) {
                fetchWardInfoByLocationTask = new FetchWardInfoByLocationTask();
                fetchWardInfoByLocationTask.execute(new ParseGeoPoint(mLastLocation.getLatitude(),
                        mLastLocation.getLongitude()));
            }
        }
    }

    private void fetchWorkerList(String wardId) {
        // Also called from the ward-lookup task's onPostExecute; by then that task has finished,
        // so cancelling it has no effect and only older worker tasks and the adapter task are
        // stopped.
        cancelAllTasks();
        fetchWorkerListTask = new FetchWorkerListTask();
        fetchWorkerListTask.execute(wardId);
    }

    private void cancelAllTasks() {
        // cancel(true) may interrupt the worker thread; what matters here is that a cancelled task
        // never reaches onPostExecute.
        if (fetchWardInfoByLocationTask != null) {
            fetchWardInfoByLocationTask.cancel(true);
        }
        if (fetchWorkerListTask != null) {
            fetchWorkerListTask.cancel(true);
        }
        // The adapter runs its own background task; it is stopped along with the fragment's tasks
        // whenever a new load starts or the screen pauses or is destroyed.
        if (mAdapter != null) {
            mAdapter.cancelPendingSupportTask();
        }
    }

    private void viewInBrowser(Uri uri) {
        // ACTION_VIEW leaves the choice of app to the system, which resolves it by the URI's
        // scheme.
        Intent openLinkIntent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(openLinkIntent);
    }

    /**
     * First step of the location path: asks the cloud function for the ward that contains a
     * geopoint.
     */
    public class FetchWardInfoByLocationTask extends
            AsyncTask<ParseGeoPoint, Void, HashMap<String, Object>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected HashMap<String, Object> doInBackground(ParseGeoPoint... params) {
            try {
                HashMap<String, Object> callParams = new HashMap<>();
                callParams.put("location", params[0]);
                // The single geopoint argument goes under the "location" key, and the function's
                // result map is returned as is; a ParseException is printed and turns into null.
                return ParseCloud.callFunction("fetchWardInfoByLocation", callParams);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(HashMap<String, Object> resultMap) {
            super.onPostExecute(resultMap);
            // A failed call, an empty map, or a fragment that is no longer visible all end in the
            // same generic empty-page status, and no worker load starts.
            if (resultMap == null || resultMap.isEmpty() || !ViewElectionInfoFragment.this.isVisible()) {
                listStatusV.setText(R.string.err_msg_page_empty);
                listStatusLayout.setVisibility(View.VISIBLE);
            } else {
                // The map is expected to carry the ward id as a String under "wardId"; it feeds
                // the second step.
                String wardId = (String) resultMap.get("wardId");
                fetchWorkerList(wardId);
            }
        }
    }

    /**
     * Second step: fetches the workers of one ward and turns them into a sorted list with headers
     * for the adapter.
     */
    private class FetchWorkerListTask extends
            AsyncTask<String, Void, ArrayList<HashMap<String, Object>>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the call: it marks the load unfinished, shows the
            // spinner and hides both the status text and the list.
            listLoadComplete = false;
            loadingV.setVisibility(View.VISIBLE);
            listStatusLayout.setVisibility(View.INVISIBLE);
            getListView().setVisibility(View.INVISIBLE);
        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(String... params) {
            //Call a Cloud Function to fetch the list of workers in this ward.
            HashMap<String, Object> callParams = new HashMap<>();
            callParams.put("wardId", params[0]);
            try {
                // The result is taken as a list of maps, one per worker, each expected to hold
                // wardPanel, workerProfileId and an Integer voteGain or supporterCount.
                return ParseCloud.callFunction("fetchWorkerListByWardWithPassive", callParams);
            } catch (ParseException e) {
                // Errors are passed with the host activity to the shared session error handler,
                // and the task then returns null.
                ParseSessionErrorHandler.handleParseError(e, parentActivity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> resultList) {
            super.onPostExecute(resultList);
            // Marks the load as finished so that onResume won't repeat it.
            listLoadComplete = true;
            loadingV.setVisibility(View.INVISIBLE);
            // Display an empty status if the fetch failed or no workers are found.
            if (resultList == null) {
                listStatusV.setText(R.string.err_msg_page_empty);
                listStatusLayout.setVisibility(View.VISIBLE);
            } else if (resultList.isEmpty()) {
                // An empty list gets its own status message, separate from the generic one used
                // when the call fails.
                listStatusV.setText(R.string.electoral_info_list_empty_status);
                listStatusLayout.setVisibility(View.VISIBLE);
            } else {
                // A remote config flag picks the sort key and is also passed to the adapter, so
                // both follow the same mode.
                boolean isEY17ResultDeclared = ParseConfig.getCurrentConfig().getBoolean("isPuneEY17ResultDeclared");
                //Sort by ward panel and then by vote gain or supporter count, highest first
                if (isEY17ResultDeclared) {
                    // Ward panels sort in ascending string order, and within a panel the
                    // comparison is flipped (rhs before lhs) for highest first; for example, panel
                    // A with voteGain 120 and 80 lists 120 first.
                    Collections.sort(resultList, new Comparator<HashMap<String, Object>>() {
                        @Override
                        public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                            int result = ((String) lhs.get("wardPanel")).
                                    compareTo((String) rhs.get("wardPanel"));
                            if (result == 0) {
                                // The casts need a String wardPanel and an Integer voteGain in
                                // every map; a missing or differently typed value makes the sort
                                // throw.
                                result = ((Integer) rhs.get("voteGain")).
                                        compareTo((Integer) lhs.get("voteGain"));
                            }
                            return result;
                        }
                    });
                } else {
                    Collections.sort(resultList, new Comparator<HashMap<String, Object>>() {
                        @Override
                        public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
                            int result = ((String) lhs.get("wardPanel")).
                                    compareTo((String) rhs.get("wardPanel"));
                            if (result == 0) {
                                result = ((Integer) rhs.get("supporterCount")).
                                        compareTo((Integer) lhs.get("supporterCount"));
                            }
                            return result;
                        }
                    });
                }
                // The header pass depends on the sort above: because panels are ascending, each
                // new panel compares greater than the previous one.
                String prevWardPanel = "#";
                ArrayList<String> headerProfileIdList = new ArrayList<>();
                //Generate the header list using the sorted worker list
                for (HashMap<String, Object> result : resultList) {
                    String workerWardPanel = (String) result.get("wardPanel");
                    // Each worker whose panel is greater than the last header's panel starts a new
                    // group; for sorted panels A, A, B the first A and the first B are chosen, so
                    // the list ends with two profile ids.
                    if (workerWardPanel.compareTo(prevWardPanel) > 0) {
                        headerProfileIdList.add((String) result.get("workerProfileId"));
                        prevWardPanel = workerWardPanel;
                    }
                }
                getListView().setVisibility(View.VISIBLE);
                // The first load creates and attaches the adapter. Later loads replace its worker
                // and header lists and call notifyDataSetChanged, so the same adapter (and its
                // pending task) stays attached.
                if (mAdapter == null) {
                    mAdapter = new ElectoralCandidateListAdapter(parentActivity,
                            R.layout.electoral_candidate_list_row, resultList, headerProfileIdList,
                            isEY17ResultDeclared, false);
                    setListAdapter(mAdapter);
                } else {
                    mAdapter.setWorkerList(resultList);
                    mAdapter.setHeaderList(headerProfileIdList);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled load counts as unfinished, which lets onResume start it again.
            listLoadComplete = false;
            super.onCancelled();
        }
    }

    /**
     * Logs the event and opens the home-ward picker, whose result returns to onActivityResult
     * under ACTION_KNOW_YOUR_CANDIDATE.
     */
    View.OnClickListener setHomeWardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(mTracker,
                    mContext.getString(R.string.ga_event_category_election_2017),
                    mContext.getString(R.string.ga_event_action_view),
                    mContext.getString(R.string.ga_event_label_electoral_info_home_location),
                    null);
            Intent findWardIntent = new Intent(mContext, FindMyHomeWardActivity.class);
            startActivityForResult(findWardIntent, ACTION_KNOW_YOUR_CANDIDATE);
        }
    };

    View.OnClickListener increaseVoterBaseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(mTracker,
                    mContext.getString(R.string.ga_event_category_election_2017),
                    mContext.getString(R.string.ga_event_action_view),
                    mContext.getString(R.string.ga_event_label_electoral_info_politician_tip_self_promotion),
                    (long) 0);
            // Opens TipUserToContributeActivity without waiting for a result.
            Intent promoteProfile = new Intent(parentActivity, TipUserToContributeActivity.class);
            startActivity(promoteProfile);
        }
    };

    /**
     * Switches the top area to the voter-info panel by hiding the ward subheader, divider, card
     * and home-ward button.
     */
    private View.OnClickListener showVoterInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            subheaderWardNameV.setVisibility(View.GONE);
            dividerWardNameV.setVisibility(View.GONE);
            voterInfoBtn.setVisibility(View.GONE);
            kycCardV.setVisibility(View.GONE);
            setHomeWardFabBtn.setVisibility(View.GONE);
            voterInfoL.setVisibility(View.VISIBLE);
            voterInfoCancelFabBtn.setVisibility(View.VISIBLE);
        }
    };

    private View.OnClickListener hideVoterInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            voterInfoL.setVisibility(View.GONE);
            voterInfoCancelFabBtn.setVisibility(View.GONE);
            voterInfoBtn.setVisibility(View.VISIBLE);
            // Restores the state that showVoterInfoClickListener hid, chosen by whether a home
            // ward id is stored: the ward subheader and button when one is, otherwise the card.
            if (isHomeWardAssigned()) {
                subheaderWardNameV.setVisibility(View.VISIBLE);
                dividerWardNameV.setVisibility(View.VISIBLE);
                setHomeWardFabBtn.setVisibility(View.VISIBLE);
            } else {
                kycCardV.setVisibility(View.VISIBLE);
                setHomeWardFabBtn.setVisibility(View.GONE);
            }
        }
    };

    View.OnClickListener searchVoterInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(mTracker,
                    mContext.getString(R.string.ga_event_category_election_2017),
                    mContext.getString(R.string.ga_event_action_external_app),
                    mContext.getString(R.string.ga_event_label_electoral_info_search_user),
                    (long) 0, true);
            // The address comes from the current remote config; findBoothClickListener reads the
            // same key, so both buttons open the same page.
            String electoralSearchUrl = ParseConfig.getCurrentConfig().
                    getString("searchElectoralVoterInfoUrl");
            viewInBrowser(Uri.parse(electoralSearchUrl));
        }
    };

    View.OnClickListener newVoterRegClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(mTracker,
                    mContext.getString(R.string.ga_event_category_election_2017),
                    mContext.getString(R.string.ga_event_action_external_app),
                    mContext.getString(R.string.ga_event_label_electoral_info_new_voter_registration),
                    (long) 0, true);
            // The two registration buttons and the correction button each open a fixed address in
            // the browser instead of one taken from config.
            viewInBrowser(Uri.parse("http://www.nvsp.in/forms/form6.html"));
        }
    };

    View.OnClickListener newOverseasVoterRegClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(mTracker,
                    mContext.getString(R.string.ga_event_category_election_2017),
                    mContext.getString(R.string.ga_event_action_external_app),
                    mContext.getString(R.string.ga_event_label_electoral_info_new_overseas_registration),
                    (long) 0, true);
            viewInBrowser(Uri.parse("http://www.nvsp.in/forms/form6a.html"));
        }
    };

    View.OnClickListener editVoterInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(mTracker,
                    mContext.getString(R.string.ga_event_category_election_2017),
                    mContext.getString(R.string.ga_event_action_external_app),
                    mContext.getString(R.string.ga_event_label_electoral_info_make_correction_existing_user),
                    (long) 0, true);
            viewInBrowser(Uri.parse("http://www.nvsp.in/forms/"));
        }
    };

    View.OnClickListener findBoothClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Utils.gaSendEvent(mTracker,
                    mContext.getString(R.string.ga_event_category_election_2017),
                    mContext.getString(R.string.ga_event_action_external_app),
                    mContext.getString(R.string.ga_event_label_electoral_info_find_polling_booth),
                    (long) 0, true);
            // Same config key and page as the search listener; the two differ only in the
            // analytics label they log.
            String electoralSearchUrl = ParseConfig.getCurrentConfig().
                    getString("searchElectoralVoterInfoUrl");
            viewInBrowser(Uri.parse(electoralSearchUrl));
        }
    };

    private View.OnClickListener onInvitePoliticianClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Gets the tracker from the application again instead of using mTracker, and logs
            // under the profile category rather than the election one.
            Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
                    getString(R.string.ga_event_category_profile),
                    getString(R.string.ga_event_action_external_app),
                    getString(R.string.ga_event_label_app_referral_politician),
                    null, true);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_message_worker));
            sendIntent.setType("text/plain");
            // Sends the invite text as plain text through a chooser, which lists every app that
            // accepts ACTION_SEND for that type.
            startActivity(Intent.createChooser(sendIntent,
                    getString(R.string.invite_via_third_party_dialog_title)));
        }
    };

}
