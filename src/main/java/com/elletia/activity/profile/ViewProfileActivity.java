/*
 * Shows a profile as three swipeable tabs (details, activities, supporters) on
 * CustomSwipeActivity, under a custom toolbar whose profile thumbnail returns to the details tab.
 * A launching intent can open the activities tab through the switchtab extra. Fragments can share
 * a ProfileStatClickListener through the activity's getter and setter.
 */
package com.elletia.activity.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.elletia.R;
import com.elletia.activity.util.CustomSwipeActivity;
import com.elletia.fragment.profile.ViewSupporterListFragment;
import com.elletia.fragment.profile.ViewWorkerActivitiesFragment;
import com.elletia.fragment.profile.ViewWorkerProfileDetailFragment;
import com.elletia.util.Utils;

public class ViewProfileActivity extends CustomSwipeActivity {

    /**
     * Tab indices follow the order of the addTab calls: details 0, activities 1, supporters 2.
     * ACTIVITIES_ISSUE and ACTIVITIES_BUZZ are not tab indices but values of the switchtab extra.
     */
    public static final int SUPPORTER_TAB = 2;
    public static final int ACTIVITIES_TAB = 1;
    public static final int ACTIVITIES_ISSUE = 3;
    public static final int ACTIVITIES_BUZZ = 4;

    private static final int DETAIL_TAB = 0;

    private static final String IMAGE_CACHE_DIR = "com.elletia.activity.profile.cache";

    private ProfileStatClickListener mStatClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();

        Intent intent = getIntent();
        // An extra of 3 or 4 opens the activities tab. When the extra is absent it reads -1, and
        // that or any other value, the tab indices included, causes no switch.
        int tabPosition = intent.getIntExtra("com.elletia.push.intent.extra.switchtab", -1);
        if (tabPosition == ACTIVITIES_ISSUE || tabPosition == ACTIVITIES_BUZZ) {
            switchTab(ACTIVITIES_TAB);
        }
    }

    private void setupActionBar() {
        View customNav = Utils.setupCustomToolbar(this, R.layout.actionbar_profile).getCustomView();
        ImageView absBackButton = (ImageView) customNav.findViewById(R.id.actionbar_btn_back);
        absBackButton.setOnClickListener(navigateBackClickListener);
        ImageView absProfileThumbV = (ImageView) customNav.findViewById(R.id.actionbar_profile_thumb);
        absProfileThumbV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips the switch when the details page is already current.
                if (currentPagePosition != DETAIL_TAB) {
                    switchTab(DETAIL_TAB);
                }
            }
        });

        addTab("profile", ViewWorkerProfileDetailFragment.class,
                ViewWorkerProfileDetailFragment.createBundle("profile", R.id.buzz_menu_item,
                        R.drawable.ic_menu_profile_default, R.drawable.ic_menu_profile_active));
        addTab("activities", ViewWorkerActivitiesFragment.class,
                ViewWorkerActivitiesFragment.createBundle("activities", R.id.issue_list_menu_item,
                        R.drawable.ic_menu_profile_feed_default, R.drawable.ic_menu_profile_feed_active));
        addTab("supporters", ViewSupporterListFragment.class,
                ViewSupporterListFragment.createBundle("supporters", R.id.neta_list_menu_item,
                        R.drawable.ic_menu_supporters_default, R.drawable.ic_menu_supporters_active));
        // Marks the details menu item so the highlight matches the first tab.
        highlightMenuItem(DETAIL_TAB);
    }

    private View.OnClickListener navigateBackClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            navigateTop();
        }
    };

    /**
     * Returns the listener a fragment registered, or null until setStatClickListener has been
     * called.
     */
    public ProfileStatClickListener getStatClickListener() {
        return mStatClickListener;
    }

    public void setStatClickListener(ProfileStatClickListener l) {
        mStatClickListener = l;
    }

    /**
     * Callbacks for profile stat taps that ask for the issue view or the activities view.
     */
    public interface ProfileStatClickListener {
        void showIssueTab();

        void showActivitiesTab();
    }

}
