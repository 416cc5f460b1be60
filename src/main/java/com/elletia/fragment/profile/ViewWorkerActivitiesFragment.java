/*
 * Hosts two child fragments, an issue list and a buzz list, and swaps them in one container as two
 * tabs are clicked. It registers itself with ViewProfileActivity as its stat click listener, so
 * the activity can switch tabs through showIssueTab and showActivitiesTab. The first tab comes
 * from an intent extra. Both child fragments are created once in onCreate and reused on every
 * switch.
 */
package com.elletia.fragment.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.fragment.buzz.ViewBuzzListFragment;
import com.elletia.fragment.issue.ViewIssueListFragment;
import com.elletia.util.Utils;

public class ViewWorkerActivitiesFragment extends Fragment implements
        ViewProfileActivity.ProfileStatClickListener {

    /**
     * Set by a cast in onAttach, so the host must be a ViewProfileActivity or attaching throws
     * ClassCastException.
     */
    private ViewProfileActivity parentActivity;
    private TextView issuesTab;
    private TextView activityTab;

    /**
     * Reusing one instance per tab means each switch re-adds the same fragment instead of building
     * a new one.
     */
    private Fragment issueListFragment;
    private Fragment activityListFragment;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        parentActivity = (ViewProfileActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        issueListFragment = new ViewIssueListFragment();
        activityListFragment = new ViewBuzzListFragment();

        // After this the activity may call showIssueTab or showActivitiesTab, which need the tab
        // views that onCreateView sets.
        parentActivity.setStatClickListener(this);
        ElleTia application = (ElleTia) parentActivity.getApplication();
        application.getDefaultTracker();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(
                R.layout.profile_activities_fragment, container, false);
        issuesTab = (TextView) v.findViewById(R.id.issue_tab);
        issuesTab.setOnClickListener(issueTabClickListener);
        activityTab = (TextView) v.findViewById(R.id.activity_tab);
        activityTab.setOnClickListener(activityTabClickListener);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // ACTIVITIES_BUZZ (the default) opens the activities tab, anything else the issue tab
        int subTab = parentActivity.getIntent().getIntExtra(
                "com.elletia.push.intent.extra.switchtab",
                ViewProfileActivity.ACTIVITIES_BUZZ);
        // Any value other than ACTIVITIES_BUZZ, including every other tab number, selects the
        // issue tab.
        if (subTab == ViewProfileActivity.ACTIVITIES_BUZZ) {
            showActivitiesTab();
        } else {
            showIssueTab();
        }
    }

    private View.OnClickListener issueTabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The analytics event is sent before the switch, with the label of the clicked tab.
            Utils.gaSendEvent((((ElleTia) parentActivity.getApplication())
                    .getDefaultTracker()),
                    getString(R.string.ga_event_category_profile),
                    getString(R.string.ga_event_action_view),
                    getString(R.string.ga_event_label_profile_activities_issue_tab),
                    null);
            showIssueTab();

        }
    };

    private View.OnClickListener activityTabClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Utils.gaSendEvent((((ElleTia) parentActivity.getApplication())
                    .getDefaultTracker()),
                    getString(R.string.ga_event_category_profile),
                    getString(R.string.ga_event_action_view),
                    getString(R.string.ga_event_label_profile_activities_buzz_tab),
                    null);
            showActivitiesTab();
        }
    };


    @Override
    public void showIssueTab() {
        // issuesTab and activityTab are set in onCreateView, so this must not run before the view
        // exists.
        issuesTab.setSelected(true);
        activityTab.setSelected(false);

        FragmentTransaction ftTrans = getChildFragmentManager()
                .beginTransaction();
        // replace removes whatever the container holds and adds the issue list fragment.
        ftTrans.replace(
                        R.id.profile_activities_layout,
                issueListFragment);
        // commit is scheduled to run later, not applied right away.
        ftTrans.commit();
    }

    @Override
    public void showActivitiesTab() {
        // Selection state is mirrored from showIssueTab, so exactly one tab is selected after
        // either call.
        activityTab.setSelected(true);
        issuesTab.setSelected(false);

        FragmentTransaction ftTrans = getChildFragmentManager()
                .beginTransaction();
        ftTrans.replace(
                        R.id.profile_activities_layout,
                activityListFragment);
        ftTrans.commit();
    }

    /**
     * Puts the same four keys as ViewSupporterListFragment.createBundle.
     */
    public static Bundle createBundle(String title, int menuItemId,
                                      int normalStateResID, int activatedStateResID) {
        Bundle b = new Bundle();
        b.putInt("com.elletia.d_menu_item", menuItemId);
        b.putInt("com.elletia.d_normal", normalStateResID);
        b.putInt("com.elletia.d_activated", activatedStateResID);
        b.putString("com.elletia.title", title);
        return b;
    }
}
