package com.elletia.activity.issue;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.activity.util.CustomSwipeActivity;
import com.elletia.fragment.issue.ViewIssueDetailFragment;
import com.elletia.fragment.issue.ViewIssueDiscussionFragment;
import com.elletia.fragment.issue.ViewIssueWorkerListFragment;
import com.elletia.push.CustomPushReceiver;
import com.elletia.util.Constants;
import com.elletia.util.Utils;

/**
 * One issue in three swipeable tabs: detail at index 0, workers at 1 and discussion at 2. It is
 * started with the issue's objectId (com.elletia.id, null until synced), its local row id
 * (com.elletia.extra.localId, which every tab reads), its serial and its creation date for the
 * action bar, and optionally com.elletia.push.intent.extra.switchtab naming the tab to open.
 * The tabs share the action bar's buttons and show or hide them in their onPrepareOptionsMenu;
 * permission results reach the tab that asked through the fragment manager.
 */
public class ViewIssueDetailActivity extends CustomSwipeActivity {

    public static final int DETAIL_TAB = 0;
    /**
     * Next to the detail tab, so that the pager keeps it resumed while the detail shows, and the
     * detail's mark working/resolved can refresh it through getWorkerRefreshListener.
     */
    public static final int WORKER_TAB = 1;
    public static final int DISCUSS_TAB = 2;

    private CustomPushReceiver.WorkerListListener workerRefreshListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The local id must arrive as an int extra. A missing or differently typed extra reads as
        // 0.
        int localId = intent.getIntExtra("com.elletia.extra.localId", 0);
        long serialNo = intent.getLongExtra("com.elletia.extra.issue.serialno", 0);

        // The custom view must be in place before the tabs create their views, since they look up
        // its buttons.
        View customNav = Utils.setupCustomToolbar(this, R.layout.actionbar_issue_detail).getCustomView();
        customNav.findViewById(R.id.actionbar_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateTop();
            }
        });
        ((TextView) customNav.findViewById(R.id.actionbar_text_title)).setText(serialNo > 0
                ? getString(R.string.view_issue_detail_actionbar_title, serialNo) : getString(R.string.issue_status_draft));
        ((TextView) customNav.findViewById(R.id.actionbar_text_subtitle)).setText(intent.getStringExtra("com.elletia.date"));

        // Tabs are added in order, and their position must match the tab constants above.
        addTab("detail", ViewIssueDetailFragment.class, tabBundle(ViewIssueDetailFragment.createBundle("detail", localId),
                R.id.issue_detail_menu_item, R.drawable.ic_tab_issue_detail_default, R.drawable.ic_tab_issue_detail_active));
        addTab("workers", ViewIssueWorkerListFragment.class, tabBundle(ViewIssueWorkerListFragment.createBundle("workers", localId),
                R.id.issue_workers_menu_item, R.drawable.ic_tab_issue_workers_default, R.drawable.ic_tab_issue_workers_active));
        addTab("discussion", ViewIssueDiscussionFragment.class, tabBundle(ViewIssueDiscussionFragment.createBundle("discussion", localId),
                R.id.issue_discuss_menu_item, R.drawable.ic_tab_issue_discuss_default, R.drawable.ic_tab_issue_discuss_active));
        highlightMenuItem(DETAIL_TAB);

        // Only the workers and discussion positions switch tabs. Any other value stays on the
        // detail tab.
        int tabPosition = intent.getIntExtra(Constants.PUSH_INTENT_EXTRA_SWITCH_TAB, DETAIL_TAB);
        if (tabPosition == WORKER_TAB || tabPosition == DISCUSS_TAB) {
            switchTab(tabPosition);
        }
    }

    /**
     * Adds the keys CustomSwipeActivity.addTab reads (the tab's action bar item and its two
     * drawables) to a fragment's arguments.
     */
    static Bundle tabBundle(Bundle args, int menuItemViewId, int normalDrawableId, int activatedDrawableId) {
        // The given bundle is changed in place and returned, so callers can nest the call.
        args.putInt(Constants.EXTRA_DRAWABLE_MENU_ITEM, menuItemViewId);
        args.putInt(Constants.EXTRA_DRAWABLE_NORMAL, normalDrawableId);
        args.putInt(Constants.EXTRA_DRAWABLE_ACTIVATED, activatedDrawableId);
        return args;
    }

    /**
     * The workers tab while it is resumed, else null.
     */
    public CustomPushReceiver.WorkerListListener getWorkerRefreshListener() {
        return workerRefreshListener;
    }

    /**
     * The workers tab sets this when it resumes and clears it with null when it stops being
     * resumed.
     */
    public void setWorkerRefreshListener(CustomPushReceiver.WorkerListListener listener) {
        workerRefreshListener = listener;
    }
}
