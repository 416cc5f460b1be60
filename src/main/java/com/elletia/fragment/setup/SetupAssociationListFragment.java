/*
 * Shows a single-choice list of associations fetched from a Parse Cloud function chosen by the
 * user's role, and hands the chosen item's id to the host activity. Every fetch goes through
 * FetchAssociationListTask, and each new fetch cancels the previous one. The search button toggles
 * a search mode in which each text edit restarts the fetch. resultList is the one list that the
 * tasks and the adapter share: onPreExecute empties it and onPostExecute refills it. The next
 * button reads the checked row from that same list, so list positions and resultList must stay in
 * step.
 */
package com.elletia.fragment.setup;

import android.content.Context;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.login.SetupProfileActivity;
import com.elletia.util.Utils;
import com.elletia.util.adapter.PartyListAdapter;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.ArrayList;
import java.util.HashMap;

public class SetupAssociationListFragment extends ListFragment {

	/**
	 * The host activity must implement this, because the next button casts parentActivity to it
	 * and passes on the arguments Bundle with the chosen association id added.
	 */
	public interface SetupAssociationListFragmentListener {
        public void onAssociationInfoSetListener(Bundle userData);
	}

    private AppCompatActivity parentActivity;
    private EditText searchInput;
    private View searchButton;
    private TextView emptyView;
    private TextView headerTitle, headerDesc;
    private boolean isLoading;
    private int visibleThreshold;
    private int previousTotal;
    private InputMethodManager softKeyboardManager;
    private static int currentPage;
    private String fetchFunction;
    private boolean isInSearchMode = false;
    /**
     * The adapter's backing list: a task clears it in onPreExecute and appends the server's
     * itemList in onPostExecute, and list positions index straight into it.
     */
    private ArrayList<HashMap<String, Object>> resultList;
    private PartyListAdapter mAdapter;
    /**
     * Holds the latest fetch. Each new fetch cancels this one first, and a cancelled AsyncTask
     * skips onPostExecute, so only the newest result fills resultList.
     */
    private FetchAssociationListTask fetchAssocListTask;
    /**
     * String resource id for the message shown when next is tapped with no row chosen. It is set
     * together with fetchFunction from the role.
     */
    private int noAssocErrorMsg;
    private Tracker mTracker;

	public static SetupAssociationListFragment newInstance(Bundle args) {
        SetupAssociationListFragment frag = new SetupAssociationListFragment();
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // This cast requires the host to be an AppCompatActivity, and onCreate relies on it having
        // run first.
        parentActivity = (AppCompatActivity) context;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        softKeyboardManager =
                (InputMethodManager) parentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        resultList = new ArrayList<>();
        mTracker = ((ElleTia) parentActivity.getApplication()).getDefaultTracker();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
    	final View v = inflater.inflate(R.layout.setup_profile_association_list_fragment, parent, false);
    	headerTitle = (TextView) v.findViewById(R.id.setup_profile_text_header_title);
    	headerDesc = (TextView) v.findViewById(R.id.setup_profile_text_header_desc);
        searchInput = (EditText) v.findViewById(R.id.setup_profile_input_search);
        searchButton = v.findViewById(R.id.setup_profile_btn_search);
        searchButton.setOnClickListener(searchClickListener);
        emptyView = (TextView) v.findViewById(R.id.list_empty);
        final View nextBtn = v.findViewById(R.id.next_button);
        nextBtn.setOnClickListener(nextClickListener);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        // Tapping the empty view retries the fetch and keeps any search text already typed.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fetchAssocListTask != null) {
                	fetchAssocListTask.cancel(true);
                }
                fetchAssocListTask = new FetchAssociationListTask();
                if (!TextUtils.isEmpty(searchInput.getText())) {
                	fetchAssocListTask.setSearchText(searchInput.getText().toString());
                }
                fetchAssocListTask.execute();
            }
        });

        // Only "POL" and "PWK" set fetchFunction; any other role leaves it null while a fetch
        // still starts below. For "PWK" the headers keep their layout defaults.
        final String userRole = getArguments().getString(SetupProfileActivity.ARG_ROLE);
        if ("POL".equals(userRole)) {
            headerTitle.setText(R.string.setup_profile_text_title_select_party);
            headerDesc.setText(R.string.setup_profile_text_desc_select_party);
            fetchFunction = "fetchPartyList";
            noAssocErrorMsg = R.string.setup_profile_assoc_party_not_chosen_message;
        } else if ("PWK".equals(userRole)) {
            fetchFunction = "fetchPoliticianList";
            noAssocErrorMsg = R.string.setup_profile_assoc_politician_not_chosen_message;
        }
        
        // Single choice lets the next button read exactly one checked position.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        if (fetchAssocListTask != null) {
        	fetchAssocListTask.cancel(true);
        }
        fetchAssocListTask = new FetchAssociationListTask();
        fetchAssocListTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        Utils.gaSendScreenName(mTracker, this.getClass().getName(), "frag");
    }

    @Override
    public void onDestroyView() {
        // Cancelling when the view goes keeps onPostExecute from touching views after the fragment
        // leaves the screen; onActivityCreated fetches again when a view comes back.
        if (fetchAssocListTask != null) {
        	fetchAssocListTask.cancel(true);
        }
        super.onDestroyView();
    }

	/**
	 * This watcher is attached only while search mode is on, so each edit restarts the fetch with
	 * the new text. A query of only spaces passes the empty check and is sent trimmed to an empty
	 * string.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		@Override
		public void afterTextChanged(Editable s) {
            if (fetchAssocListTask != null) {
            	fetchAssocListTask.cancel(true);
            }
            // An empty query fetches the full list again, as closing search mode does.
            resultList.clear();
            fetchAssocListTask = new FetchAssociationListTask();
            if (!TextUtils.isEmpty(s)) {
                fetchAssocListTask.setSearchText(s.toString());
            }
            fetchAssocListTask.execute();
		}
	};

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
			// The position is negative when no row is checked, for example right after
			// onPreExecute cleared the choices.
			final int checkedItem = getListView().getCheckedItemPosition();
			if (checkedItem < 0) {
				Utils.showMessage(parentActivity, R.string.common_error_title, noAssocErrorMsg);
			} else {
				// The position maps directly to resultList because the adapter is built on that
				// same list and no header rows are added.
				final HashMap<String, Object> item = resultList.get(checkedItem);
				// The arguments Bundle itself is updated and handed on, so the id also stays in
				// this fragment's arguments.
				final Bundle userData = getArguments();
				userData.putString(SetupProfileActivity.ARG_ASSOCIATION_ID, (String) item.get("id"));
                ((SetupAssociationListFragmentListener) parentActivity)
                        .onAssociationInfoSetListener(userData);
			}
        }
    };

	private View.OnClickListener searchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isInSearchMode) {
				isInSearchMode = false;
				headerTitle.setVisibility(View.VISIBLE);
				searchInput.setVisibility(View.GONE);
				// The watcher is removed before the text is cleared, so setText(null) does not
				// start its own fetch; the fetch below then reloads the full list once.
				searchInput.removeTextChangedListener(searchTextWatcher);
				searchInput.setText(null);
				searchButton.setBackgroundResource(R.drawable.ic_search_dark);
				softKeyboardManager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
				if (fetchAssocListTask != null) {
					fetchAssocListTask.cancel(true);
				}
				fetchAssocListTask = new FetchAssociationListTask();
				fetchAssocListTask.execute();
			} else {
				isInSearchMode = true;
				headerTitle.setVisibility(View.GONE);
				searchInput.setVisibility(View.VISIBLE);
				searchInput.requestFocus();
				// From here on, edits restart the fetch through searchTextWatcher.
				searchInput.addTextChangedListener(searchTextWatcher);
				searchButton.setBackgroundResource(R.drawable.ic_cancel_dark);
				softKeyboardManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
            }
    	}
    };
    
    private class FetchAssociationListTask extends AsyncTask<Void, Void, HashMap<String, Object>> {
        int page;
        String searchText;
        public void setPage(int pg) {
            page = pg;
        }
        public void setSearchText(String s) {
        	searchText = s;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the list, notifying the adapter and clearing the choices together keep a
            // stale checked position from pointing into the new results.
            resultList.clear();
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
            getListView().clearChoices();
            // Both views stay hidden while loading, and onPostExecute shows one of them.
            getListView().setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
        }

        @Override
        protected HashMap<String, Object> doInBackground(Void... params) {
            HashMap<String, Object> resultHashMap = null;
            try {
            	final HashMap<String, Object> callParams = new HashMap<>();
                // The country code is read from the arguments; SetupPrivateInfoFragment is one
                // writer of that key.
                callParams.put("countryCode", getArguments().getString(SetupProfileActivity.ARG_COUNTRY_CODE));
                if (!TextUtils.isEmpty(searchText)) {
                	callParams.put("searchText", searchText.trim());
                }
                // A ParseException is only logged and null is returned, which onPostExecute shows
                // as the empty view.
                resultHashMap = ParseCloud.callFunction(fetchFunction, callParams);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return resultHashMap;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void onPostExecute(HashMap<String, Object> resultMap) {
            //parse the result hashmap
            if (resultMap != null) {
                // The response must hold itemList as a list of maps, and the next button later
                // reads each row's id key.
                ArrayList<HashMap<String, Object>> items = (ArrayList<HashMap<String, Object>>) resultMap.get("itemList");
                resultList.addAll(items);
            }

            if (resultList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
            	// The analytics event fires only when at least one row came back.
            	Utils.gaSendEvent(((ElleTia) parentActivity.getApplication()).getDefaultTracker(),
						getString(R.string.ga_event_category_setup),
						getString(R.string.ga_event_action_search),
						getString(R.string.ga_event_label_party, ""),
						null);

                getListView().setVisibility(View.VISIBLE);
                // The adapter is built once over resultList. Later fetches only notify it, because
                // the list object itself never changes.
                if (mAdapter == null) {
                    mAdapter = new PartyListAdapter(parentActivity, R.layout.party_list_row, resultList);
                    setListAdapter(mAdapter);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
