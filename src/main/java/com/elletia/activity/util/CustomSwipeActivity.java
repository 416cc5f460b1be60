/*
 * Builds a swipeable tab screen whose whole content view is a pager created in code. The private
 * `TabsAdapter` holds one `TabInfo` per tab, in the order tabs are added, and creates each page
 * fragment from its class and bundle. It also acts as the pager's page-change listener. Each tab's
 * bundle names an `ImageView` in the activity plus normal and highlighted drawables, which are
 * turned into a selectable menu button. Selecting a page records `currentPagePosition` and marks
 * only that tab's button as selected. Back presses first return to page 0 before leaving the
 * activity.
 */
package com.elletia.activity.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.util.CustomViewPager;
import com.elletia.util.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class CustomSwipeActivity extends AppCompatActivity {
    /**
     * Created in onCreate, so addTab, getFragment, switchTab and highlightMenuItem only work after
     * this class's onCreate has run.
     */
    private TabsAdapter adapter;
    /**
     * Written by onPageSelected and read by onBackPressed to decide whether back resets to the
     * first tab.
     */
    protected int currentPagePosition;
    protected Tracker mTracker;

    /**
     * Sets up a swipeable view pager as the content view. Each tab is a Fragment whose menu item is
     * highlighted when its page is selected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Assumes the Application object is a ElleTia; any other Application class fails this cast
        // on start.
        mTracker = ((ElleTia) getApplication()).getDefaultTracker();

        CustomViewPager mViewPager = new CustomViewPager(this);
        // The same adapter object supplies the pages and receives page-change callbacks.
        mViewPager.setAdapter(adapter = new TabsAdapter(this, mViewPager));
        mViewPager.setOnPageChangeListener(adapter);

        // The pager is built in code, so it needs an explicit id; FragmentPagerAdapter places page
        // fragments into the container with that id.
        mViewPager.setId(R.id.tab_swipe_view_pager);
        setContentView(mViewPager);
    }

    /**
     * Add a Class under this TabActivity.
     *
     * @param titleRes The string resource of the tab title
     * @param fragmentClass The fragment Class which extends Fragment
     * @param bundle The bundle parameter
     */
    protected void addTab(int titleRes, Class fragmentClass, Bundle bundle) {
        adapter.addTab(getString(titleRes), fragmentClass, bundle);
    }

    /**
     * Add a Class under this TabActivity.
     *
     * @param title The tab title
     * @param fragmentClass The fragment Class which extends Fragment
     * @param bundle The bundle parameter
     */
    protected void addTab(CharSequence title, Class fragmentClass, Bundle bundle) {
        adapter.addTab(title, fragmentClass, bundle);
    }

    /**
     * Get the Fragment at the given position that was added on addTab
     *
     * @param position
     * @return
     */
    protected Fragment getFragment(int position) {
        // Returns null until the pager has asked getItem to build that page.
        return adapter.getFragment(position);
    }

    public void switchTab(int position) {
        adapter.switchTab(position);
    }

    protected void highlightMenuItem(int position) {
        // Runs the full selection logic without moving the pager: it updates currentPagePosition,
        // the button states and the screen-name event.
        adapter.onPageSelected(position);
    }

    protected void navigateTop() {
        // Calls the framework back handling directly, skipping the reset to page 0 done by
        // onBackPressed.
        super.onBackPressed();
    }

    /**
     * To override the default behaviour of Android while pressing back key
     */
    @Override
    public void onBackPressed() {
        // For example, on page 2 the first back press shows page 0, and only the next press
        // reaches the default behaviour.
        if(currentPagePosition > 0) switchTab(0);
        else super.onBackPressed();
    }

    private class TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

        /**
         * Holds the properties of each Fragment under the Activity
         */
        private class TabInfo {
            public final Class fragmentClass;
            public final Bundle args;
            /**
             * Filled in by getItem when the pager builds the page; stays null before that.
             */
            public Fragment fragment;
            public TabInfo(Class fragmentClass, Bundle args) {
                this.fragmentClass = fragmentClass;
                this.args = args;
            }
        }

        private AppCompatActivity mActivity;
        private ViewPager mPager;
        private ActionBar mActionBar;

        /**
         * Holds TabInfo entries; a tab's index in this list is its page position.
         */
        private List mTabs = new ArrayList();

        public TabsAdapter(AppCompatActivity activity, ViewPager pager) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mActionBar = activity.getSupportActionBar();
            mPager = pager;
        }

        public void addTab(CharSequence title, Class fragmentClass, Bundle args) {

            TabInfo tabInfo = new TabInfo(fragmentClass, args);
            mActionBar = mActivity.getSupportActionBar();
            mTabs.add(tabInfo);

            // Read after the add, so it is one-based: the first tab gets 1, and the click handler
            // uses position - 1, which is 0.
            final int position = mTabs.size();
            // args must be non-null and should hold these three int keys; Bundle.getInt returns 0
            // for a missing key.
            int menuItemId = args.getInt("com.elletia.d_menu_item");
            // Looked up through the activity's window, so the button view must already be in the
            // activity's hierarchy when addTab is called.
            ImageView menuItem = (ImageView)(((AppCompatActivity) (mPager.getContext())).findViewById(menuItemId));
            int normalStateResId = args.getInt("com.elletia.d_normal");
            int activatedStateResId = args.getInt("com.elletia.d_activated");
            final Drawable state_normal = mActivity.getResources().getDrawable(normalStateResId);
            final Drawable state_highlighted = mActivity.getResources().getDrawable(activatedStateResId);

            // A StateListDrawable uses the first state set that matches, so pressed and selected
            // come before the catch-all enabled state.
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, state_highlighted);
            states.addState(new int[] {android.R.attr.state_selected}, state_highlighted);
            states.addState(new int[] {android.R.attr.state_enabled}, state_normal);
            menuItem.setImageDrawable(states);
            menuItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchTab(position - 1);
                    TabInfo tab = (TabInfo)mTabs.get(position - 1);
                    String simpleName = tab.fragmentClass.getSimpleName();
                    Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(),
                            getString(R.string.ga_event_category_app),
                            getString(R.string.ga_event_action_tab_click),
                            simpleName,
                            null);
                }
            });
            // Lets the pager pick up the new count from getCount.
            notifyDataSetChanged();
        }

        public void switchTab(int position) {
            mPager.setCurrentItem(position);
        }

        public Fragment getFragment(int position) {
            TabInfo tabInfo = (TabInfo)mTabs.get(position);
            return tabInfo.fragment;
        }

        @Override
        public Fragment getItem(final int position) {
            TabInfo tabInfo = (TabInfo)mTabs.get(position);
            // FragmentPagerAdapter calls this only when it has no fragment for the position yet;
            // the instance gets the tab's bundle as its arguments.
            Fragment fragment = Fragment.instantiate(mActivity, tabInfo.fragmentClass.getName(), tabInfo.args);
            tabInfo.fragment = fragment;
            return fragment;
        }

        @Override
        public int getCount() {
            return mTabs.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Fragment tabFragment = getItem(position);
            return tabFragment.getClass().getName();
        }

        public void onPageScrollStateChanged(int state) {
            // Hides the soft keyboard once a swipe has settled.
            if (state == ViewPager.SCROLL_STATE_IDLE) {
                // the view pager is idle , hide the keyboard
                InputMethodManager inputManager = (InputMethodManager) mActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(mPager.getWindowToken(),
                        0);
            }
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        public void onPageSelected(int position) {
            CustomSwipeActivity.this.currentPagePosition = position;
            // Marks only the button at the selected index as selected, which switches it to the
            // highlighted drawable; all others go back to normal.
            for(int i = 0; i < mTabs.size(); i++) {
                TabInfo tab = (TabInfo) mTabs.get(i);
                int menuItemId = tab.args.getInt("com.elletia.d_menu_item");

                ImageView menuItem = (ImageView)(((AppCompatActivity)(mPager.getContext())).findViewById(menuItemId));
                if(i == position) menuItem.setSelected(true);
                else menuItem.setSelected(false);
            }
            TabInfo tabInfo = (TabInfo)mTabs.get(position);
            // Uses the fragment class's simple name as the analytics screen name.
            Utils.gaSendScreenName(mTracker, tabInfo.fragmentClass.getSimpleName(), "cTab");
        }
    }
}
