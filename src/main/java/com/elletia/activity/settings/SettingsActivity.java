/*
 * Shows and edits the app's user settings, writing each change to a private SharedPreferences file
 * as soon as a control changes. onCreate reads the stored worker flag and inflates one of two
 * layouts. The matching setup method finds the views and attaches listeners, and the matching init
 * method then fills the controls from stored values. One checkbox listener and one spinner
 * listener route events by view id to a preference key and an analytics event, all through a
 * single shared Editor. The Facebook connect checkbox starts either a Parse account link or a
 * Facebook publish-permission login; the results come back through onActivityResult and decide the
 * stored share state.
 */
package com.elletia.activity.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.util.Utils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Settings screen for both user kinds. BCK_IS_WORKER picks the layout, and every checkbox and
 * spinner then writes its own key straight into the "com.elletia.sharedPref" preferences. The string
 * constants below are those preference keys and are public so other classes can read the same
 * values. Renaming a key's string value orphans whatever is already stored under the old one.
 */
public class SettingsActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    public static final String BCK_APP_VERSION_CODE = "bck_app_version_code";
    public static final String BCK_BIRTH_YEAR = "backup_user_birthyear";
    public static final String BCK_CURR_DESIGNATION = "backup_current_designation";
    public static final String BCK_CURR_DESIGNATION_STATUS = "backup_current_designation_status";
    public static final String BCK_CURR_DSG_YEAR_ELECTED = "backup_current_dsg_year_elected";
    public static final String BCK_FIRST_NAME = "backup_first_name";
    public static final String BCK_GENDER = "backup_user_gender";
    public static final String BCK_HOME_LATITUDE = "backup_home_latitude";
    public static final String BCK_HOME_LONGITUDE = "backup_home_longitude";
    public static final String BCK_HOME_WARD_BOUNDARY_LATLNG_LIST = "backup_home_ward_boundary_list";
    public static final String BCK_HOME_WARD_CITY_ID = "backup_home_ward_city_id";
    public static final String BCK_HOME_WARD_CITY_NAME = "backup_home_ward_city_name";
    public static final String BCK_HOME_WARD_ID = "backup_home_ward_id";
    public static final String BCK_HOME_WARD_MC_ACRONYM = "backup_home_ward_mc_acronym";
    public static final String BCK_HOME_WARD_MC_ID = "backup_home_ward_mc_id";
    public static final String BCK_HOME_WARD_MC_NAME = "backup_home_ward_mc_name";
    public static final String BCK_HOME_WARD_NAME = "backup_home_ward_name";
    public static final String BCK_HOME_WARD_NUMBER = "backup_home_ward_number";
    public static final String BCK_ISSUE_OWNER_EMAIL = "backup_issue_owner_email";
    public static final String BCK_ISSUE_OWNER_FULL_NAME = "backup_issue_owner_full_name";
    public static final String BCK_ISSUE_OWNER_VERIFIED_MOBILE_NUMBER = "backup_issue_owner_verified_mobile_number";
    /**
     * Read only once, in onCreate, with false as the default, so a user with no stored flag gets
     * the public layout and public settings.
     */
    public static final String BCK_IS_WORKER = "backup_isworker";
    public static final String BCK_LAST_NAME = "backup_last_name";
    public static final String BCK_LEADER_PROFILE_ID = "backup_leader_profile_id";
    public static final String BCK_OFFICE_ADDRESS = "backup_office_address";
    public static final String BCK_OFFICE_EMAIL = "backup_office_email";
    public static final String BCK_OFFICE_PHONE = "backup_office_phone";
    public static final String BCK_PARTY_CODE = "backup_party_code";
    public static final String BCK_PARTY_ID = "backup_party_id";
    public static final String BCK_PARTY_NAME = "backup_party_name";
    public static final String BCK_PARTY_THUMB_URL = "backup_party_symbol_thumb";
    public static final String BCK_PARTY_VERSION = "backup_party_version";
    public static final String BCK_PROFILE_COVER_URL = "backup_profile_cover";
    public static final String BCK_PROFILE_DISPLAY_NAME = "backup_display_name";
    public static final String BCK_PROFILE_ID = "backup_profile_id";
    public static final String BCK_PROFILE_NAME = "backup_profile_name";
    public static final String BCK_PROFILE_PIC_URL = "backup_profile_pic";
    public static final String BCK_PROFILE_THUMB_URL = "backup_profile_thumb";
    public static final String BCK_PROFILE_VERSION = "backup_profile_version";
    public static final String BCK_QUALIFICATION = "backup_qualification";
    public static final String BCK_USER_COUNTRY = "backup_user_country";
    public static final String BCK_WORKER_PROFILE_ID_LIST_SUPPORTED_BY_ME = "backup_worker_profile_id_list_supported_by_me";
    public static final String BCK_WORKER_SUPPORTER_COUNT = "backup_worker_supporter_count";
    public static final String BCK_WORKER_TYPE = "backup_worker_type";
    public static final String BCK_WORK_AREA_CENTER = "backup_work_area_center";
    public static final String BCK_WORK_AREA_IS_WARD_ASSIGNED = "backup_work_area_is_ward_assigned";
    public static final String BCK_WORK_AREA_LATLNG_LIST = "backup_work_area_point_list";
    public static final String BCK_WORK_AREA_MC_ACRONYM = "backup_work_area_municipal_corp_acronym";
    public static final String BCK_WORK_AREA_PREF_SAVED = "backup_work_area_preference_saved";
    public static final String BCK_WORK_AREA_WARD_BOUNDARY_LATLNG_LIST = "backup_work_area_ward_boundary_list";
    public static final String BCK_WORK_AREA_WARD_ID = "backup_work_area_ward_id";
    public static final String BCK_WORK_AREA_WARD_NAME = "backup_work_area_ward_name";
    public static final String BCK_WORK_AREA_WARD_NUMBER = "backup_work_area_ward_number";
    public static final String BUZZ_LAST_LOADMORE_DATETIME = "buzz_last_loadmore_datetime";
    public static final String BUZZ_LAST_REFRESH_DATETIME = "buzz_last_refresh_datetime";
    public static final String BUZZ_LATEST_POST_TS = "buzz_latest_post_timestamp";
    public static final String BUZZ_OLDEST_POST_TS = "buzz_oldest_post_timestamp";
    public static final String CONFIG_LAST_REFRESH_DATETIME = "config_last_refresh_datetime";
    /**
     * Unlike its neighbours, this holds a value ("0") rather than a key name, as do the
     * STAGE_*_COMPLETE constants ("1" to "3"); none of them is read in this class.
     */
    public static final String DEFAULT_STAGE = "0";
    public static final String DISCUSS_ALERT_SOUND_BOOL = "discuss_alert_sound";
    public static final String DISCUSS_MUTE_NOTIFY_SOUND_LIST = "discuss_mute_notify_sound_list";
    public static final String ISSUE_ALERT_SOUND_BOOL = "issue_alert_sound";
    public static final String ISSUE_LAST_LOADMORE_DATETIME = "issue_last_loadmore_datetime";
    public static final String ISSUE_LAST_REFRESH_DATETIME = "issue_last_refresh_datetime";
    public static final String ISSUE_LATEST_POST_TS = "issue_latest_post_timestamp";
    public static final String ISSUE_OLDEST_POST_TS = "issue_oldest_post_timestamp";
    public static final String ONE_TIME_FB_SELF_PUBLISH = "fb_publish_self_one_time";
    public static final String ONE_TIME_SUPPORT_TIP_DISPLAYED = "support_tip_one_time";
    /**
     * Holds a code taken from R.array.language_values; both init methods fall back to "en" when
     * the key is absent.
     */
    public static final String SETTINGS_LANGUAGE_PREF = "settings_language_pref";
    public static final String SETTINGS_NOTIFY_NEW_ACTIVITY_NEARBY_BOOL = "settings_notify_new_activity_nearby";
    public static final String SETTINGS_PUBLIC_NOTIFY_NEARBY_ISSUE_RESOLVED_BOOL = "settings_public_notify_nearby_issue_resolved";
    public static final String SETTINGS_PUBLIC_NOTIFY_NEW_ISSUE_NEARBY_BOOL = "settings_public_notify_new_issue_nearby";
    public static final String SETTINGS_PUBLIC_REMINDER_INACTIVE_POST_ISSUE_INTERVAL_MS = "settings_public_reminder_inactive_post_new_issue";
    public static final String SETTINGS_WORKER_AUTO_FB_ISSUE_RESOLUTION_APPROVED_BOOL = "settings_worker_auto_fb_publish_issue_resolution_approved";
    public static final String SETTINGS_WORKER_AUTO_FB_MY_NEW_ACTIVITY_BOOL = "settings_worker_auto_fb_publish_my_new_activity";
    public static final String SETTINGS_WORKER_FACEBOOK_ACCOUNT_LINKING_ONE_TIME_REQUEST = "settings_worker_facebook_account_linking_one_time_request";
    /**
     * Holds "yes" after a successful connect, "no" when login succeeded without publish
     * permission, and "denied" after the user unticks the connect box; an absent key reads as
     * "unknown", and only "yes" counts as connected.
     */
    public static final String SETTINGS_WORKER_FACEBOOK_SHARE = "settings_worker_facebook_share";
    public static final String SETTINGS_WORKER_FACEBOOK_SHARE_LAST_ALERT_TS = "settings_worker_facebook_share_last_alert_ts";
    public static final String SETTINGS_WORKER_NOTIFY_NEW_PUBLIC_SUPPORT_BOOL = "settings_worker_notify_new_public_support";
    public static final String SETTINGS_WORKER_REMINDER_INACTIVE_INCREASE_VOTER_INTERVAL_MS = "settings_worker_reminder_inactive_increase_voter_tip";
    /**
     * Reminder interval for issues pending mark-resolve. Value in milliseconds.
     */
    public static final String SETTINGS_WORKER_REMINDER_ISSUE_MR_PENDING_INTERVAL_MS = "settings_worker_reminder_issue_mr_pending";
    public static final String SETUP_DONE = "setup_done_v7";
    public static final String SETUP_STAGE = "setup_stage_v7";
    public static final String STAGE_ONE_COMPLETE = "1";
    public static final String STAGE_THREE_COMPLETE = "3";
    public static final String STAGE_TWO_COMPLETE = "2";
    private CheckBox autoPublishNewActivityFBCheckBoxV;
    private CheckBox autoPublishResApprovedFBCheckBoxV;
    private CallbackManager callbackManager;
    private CheckBox connectFacebookCheckboxV;
    /**
     * One editor is kept for the activity's life and shared by every listener and callback; each
     * apply() commits whatever puts are pending on it at that moment.
     */
    private SharedPreferences.Editor editor;
    private View facebookSettingsV;
    private Spinner issuePendingReminderSpinnerV;
    /**
     * Language code loaded by the init method; the spinner listener compares against it, so
     * selecting the language already in use does nothing.
     */
    private String language;
    private Spinner languageSpinnerV;
    private CheckBox notifyNearbyIssueResolvedCheckBoxV;
    /**
     * Kept as a field, unlike the other loaded flags; both init methods set it from the same key.
     */
    private boolean notifyNewActivityNearbyBool;
    private CheckBox notifyNewActivityNearbyCheckBoxV;
    private CheckBox notifyNewIssueNearbyCheckBoxV;
    private CheckBox notifyNewPublicSupportCheckBoxV;
    private SharedPreferences pref;
    private ProgressDialog progressDialog;
    /**
     * Shared by both spinners and dispatched on the spinner's view id; the public layout only has
     * the language spinner.
     */
    private AdapterView.OnItemSelectedListener spinnerItemSelectListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            switch (parent.getId()) {
                case R.id.settings_spinner_language: {
                    // The position indexes language_values directly, the same array the init
                    // methods search to choose the starting position.
                    String langVal = getResources().getStringArray(R.array.language_values)[position];
                    if (!langVal.equals(language)) {
                        Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_settings), getString(R.string.ga_event_action_spinner), getString(R.string.ga_event_label_spinner_language, langVal), null);
                        // The new code is stored and applied before finish(), so the choice
                        // survives the activity closing. The caller gets RESULT_OK only on this
                        // path; leaving any other way keeps the default RESULT_CANCELED.
                        Utils.switchLanguage(langVal, SettingsActivity.this);
                        editor.putString(SETTINGS_LANGUAGE_PREF, langVal);
                        editor.apply();
                        SettingsActivity.this.setResult(RESULT_OK);
                        SettingsActivity.this.finish();
                    }
                    break;
                }
                case R.id.settings_spinner_reminder_issue_mark_resolve_pending: {
                    int days = getResources().getIntArray(R.array.settings_reminder_values)[position];
                    // Entries are day counts, and DateUtils.DAY_IN_MILLIS is a long, so the
                    // product is computed in long: 3 days gives 3 × 86,400,000 = 259,200,000 ms
                    // with no int overflow.
                    editor.putLong(SETTINGS_WORKER_REMINDER_ISSUE_MR_PENDING_INTERVAL_MS, days * DateUtils.DAY_IN_MILLIS);
                    Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_settings), getString(R.string.ga_event_action_spinner), getString(R.string.ga_event_label_spinner_reminder_issue_resolution_pending, days), null);
                    break;
                }
            }
            // Commits the reminder put; the language case has already applied its own write before
            // finishing.
            editor.apply();
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    /**
     * Gives the action bar's back button the same behaviour as the system back key.
     */
    private View.OnClickListener navigateBackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom action bar is set up before a layout is chosen, so it is the same for both
        // user kinds.
        setupActionBar();
        // Created before the login callback is registered below, and before onActivityResult can
        // forward any result to it.
        callbackManager = CallbackManager.Factory.create();
        pref = getSharedPreferences("com.elletia.sharedPref", MODE_PRIVATE);
        editor = pref.edit();
        // Each setup method must run before its init method, because init writes into the views
        // that setup finds. Listeners are already attached by then, so a checkbox whose state
        // changes during init runs onCheckedChanged, which writes the loaded value back and sends
        // an analytics event.
        boolean isWorker = pref.getBoolean(BCK_IS_WORKER, false);
        if (isWorker) {
            setupPoliticianContentView();
            initWorkerSettingsUI();
        } else {
            setupPublicContentView();
            initPublicSettingsUI();
        }

        // Registered for both user kinds, but only the worker layout's connect box starts a
        // publish-permission login, so these callbacks use the Facebook views found by
        // setupPoliticianContentView.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // A login can succeed while the user declines publishing, so the
                        // permission is checked again instead of relying on onSuccess alone.
                        // Ticking the two boxes also fires their own cases in onCheckedChanged,
                        // which put the same true values.
                        if (Utils.isFacebookPublishPermissionAvailable()) {
                            autoPublishNewActivityFBCheckBoxV.setEnabled(true);
                            autoPublishResApprovedFBCheckBoxV.setEnabled(true);
                            autoPublishNewActivityFBCheckBoxV.setChecked(true);
                            autoPublishResApprovedFBCheckBoxV.setChecked(true);
                            editor.putString(SETTINGS_WORKER_FACEBOOK_SHARE, "yes");
                            editor.putBoolean(SETTINGS_WORKER_AUTO_FB_MY_NEW_ACTIVITY_BOOL, true);
                            editor.putBoolean(SETTINGS_WORKER_AUTO_FB_ISSUE_RESOLUTION_APPROVED_BOOL, true);
                        } else { // uncheck connect box if publish permission not available
                            // The listener is detached for the revert, so unticking here does not
                            // run the turned-off branch of onCheckedChanged, which would store
                            // "denied" instead of "no".
                            connectFacebookCheckboxV.setOnCheckedChangeListener(null);
                            connectFacebookCheckboxV.setChecked(false);
                            connectFacebookCheckboxV.setOnCheckedChangeListener(SettingsActivity.this);
                            editor.putString(SETTINGS_WORKER_FACEBOOK_SHARE, "no");
                            editor.putBoolean(SETTINGS_WORKER_AUTO_FB_MY_NEW_ACTIVITY_BOOL, false);
                            editor.putBoolean(SETTINGS_WORKER_AUTO_FB_ISSUE_RESOLUTION_APPROVED_BOOL, false);
                        }
                        editor.apply();
                    }

                    @Override
                    public void onCancel() {
                        connectFacebookCheckboxV.setOnCheckedChangeListener(null);
                        connectFacebookCheckboxV.setChecked(false);
                        connectFacebookCheckboxV.setOnCheckedChangeListener(SettingsActivity.this);
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.e("LoginActivity", "ERROR: " + e.getMessage());
                        // A failed login reverts the checkbox as a cancelled one does, and says so.
                        connectFacebookCheckboxV.setOnCheckedChangeListener(null);
                        connectFacebookCheckboxV.setChecked(false);
                        connectFacebookCheckboxV.setOnCheckedChangeListener(SettingsActivity.this);
                        Utils.showCommonErrorMessage(SettingsActivity.this);
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both forwards are needed. callbackManager delivers LoginManager results to the
        // FacebookCallback registered in onCreate, and ParseFacebookUtils completes a link started
        // from the connect checkbox.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        ParseFacebookUtils.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Public layout: the language spinner and three notification checkboxes. The Facebook views
     * and the reminder spinner are never assigned for this user kind and stay null.
     */
    private void setupPublicContentView() {
        setContentView(R.layout.activity_settings_public);
        languageSpinnerV = (Spinner) findViewById(R.id.settings_spinner_language);
        notifyNewIssueNearbyCheckBoxV = (CheckBox) findViewById(R.id.settings_checkbox_notify_new_issue_nearby);
        notifyNewActivityNearbyCheckBoxV = (CheckBox) findViewById(R.id.settings_checkbox_notify_new_activity_nearby);
        notifyNearbyIssueResolvedCheckBoxV = (CheckBox) findViewById(R.id.settings_checkbox_notify_nearby_issue_resolved);

        notifyNewIssueNearbyCheckBoxV.setOnCheckedChangeListener(this);
        notifyNewActivityNearbyCheckBoxV.setOnCheckedChangeListener(this);
        notifyNearbyIssueResolvedCheckBoxV.setOnCheckedChangeListener(this);

        languageSpinnerV.setOnItemSelectedListener(spinnerItemSelectListener);
    }

    /**
     * Worker layout: adds the reminder spinner, the public-support checkbox and the Facebook
     * block, and has no new-issue or issue-resolved checkboxes.
     */
    private void setupPoliticianContentView() {
        setContentView(R.layout.activity_settings_politician);
        languageSpinnerV = (Spinner) findViewById(R.id.settings_spinner_language);
        issuePendingReminderSpinnerV = (Spinner) findViewById(R.id.settings_spinner_reminder_issue_mark_resolve_pending);
        notifyNewPublicSupportCheckBoxV = (CheckBox) findViewById(R.id.settings_checkbox_notify_new_public_support);
        notifyNewActivityNearbyCheckBoxV = (CheckBox) findViewById(R.id.settings_checkbox_notify_new_activity_nearby);
        facebookSettingsV = findViewById(R.id.settings_layout_facebook);
        connectFacebookCheckboxV = (CheckBox) findViewById(R.id.settings_checkbox_connect_fb);
        autoPublishNewActivityFBCheckBoxV = (CheckBox) findViewById(R.id.settings_checkbox_publish_activity_on_fb);
        autoPublishResApprovedFBCheckBoxV = (CheckBox) findViewById(R.id.settings_checkbox_publish_issue_ra_on_fb);

        notifyNewPublicSupportCheckBoxV.setOnCheckedChangeListener(this);
        notifyNewActivityNearbyCheckBoxV.setOnCheckedChangeListener(this);
        connectFacebookCheckboxV.setOnCheckedChangeListener(this);
        autoPublishNewActivityFBCheckBoxV.setOnCheckedChangeListener(this);
        autoPublishResApprovedFBCheckBoxV.setOnCheckedChangeListener(this);

        languageSpinnerV.setOnItemSelectedListener(spinnerItemSelectListener);
        issuePendingReminderSpinnerV.setOnItemSelectedListener(spinnerItemSelectListener);
    }

    private void initPublicSettingsUI() {
        // An absent language key falls back to "en". indexOf returns -1 when the stored code is
        // not in language_values, and that -1 goes to setSelection unchanged.
        language = pref.getString(SETTINGS_LANGUAGE_PREF, "en");
        List langList = Arrays.asList(getResources().getStringArray(R.array.language_values));
        languageSpinnerV.setSelection(langList.indexOf(language));

        // All three notification flags default to true, so a user with no stored values starts
        // with every nearby notification on.
        boolean notifyNewIssueNearbyBool = pref.getBoolean(SETTINGS_PUBLIC_NOTIFY_NEW_ISSUE_NEARBY_BOOL, true);
        notifyNewActivityNearbyBool = pref.getBoolean(SETTINGS_NOTIFY_NEW_ACTIVITY_NEARBY_BOOL, true);
        boolean notifyNearbyIssueResolvedBool = pref.getBoolean(SETTINGS_PUBLIC_NOTIFY_NEARBY_ISSUE_RESOLVED_BOOL, true);
        notifyNewIssueNearbyCheckBoxV.setChecked(notifyNewIssueNearbyBool);
        notifyNewActivityNearbyCheckBoxV.setChecked(notifyNewActivityNearbyBool);
        notifyNearbyIssueResolvedCheckBoxV.setChecked(notifyNearbyIssueResolvedBool);
    }

    private void initWorkerSettingsUI() {
        language = pref.getString(SETTINGS_LANGUAGE_PREF, "en");
        List langList = Arrays.asList(getResources().getStringArray(R.array.language_values));
        languageSpinnerV.setSelection(langList.indexOf(language));

        facebookSettingsV.setVisibility(View.VISIBLE);
        String facebookSharePermissionState = pref.getString(SETTINGS_WORKER_FACEBOOK_SHARE, "unknown");
        boolean autoPublishNewActivityFBBool = pref.getBoolean(SETTINGS_WORKER_AUTO_FB_MY_NEW_ACTIVITY_BOOL, false);
        boolean autoPublishResApprovedFBBool = pref.getBoolean(SETTINGS_WORKER_AUTO_FB_ISSUE_RESOLUTION_APPROVED_BOOL, false);

        // Only the exact string "yes" counts as connected. "no", "denied" and the "unknown"
        // default all leave the auto-publish boxes disabled and unticked, whatever their own
        // stored flags say.
        boolean connectFacebookBool = facebookSharePermissionState.equals("yes");
        // Detaching the listener keeps this initial tick from starting a Facebook link or login as
        // if the user had tapped the box.
        connectFacebookCheckboxV.setOnCheckedChangeListener(null);
        connectFacebookCheckboxV.setChecked(connectFacebookBool);
        connectFacebookCheckboxV.setOnCheckedChangeListener(this);
        if (connectFacebookBool) {
            autoPublishNewActivityFBCheckBoxV.setChecked(autoPublishNewActivityFBBool);
            autoPublishResApprovedFBCheckBoxV.setChecked(autoPublishResApprovedFBBool);
        } else {
            // Stored auto-publish flags are ignored on this path; the boxes show off and cannot be
            // changed until a connect succeeds.
            autoPublishNewActivityFBCheckBoxV.setEnabled(false);
            autoPublishResApprovedFBCheckBoxV.setEnabled(false);
            autoPublishNewActivityFBCheckBoxV.setChecked(false);
            autoPublishResApprovedFBCheckBoxV.setChecked(false);
        }

        // Defaults to true, as the nearby-activity flag does.
        boolean notifyNewPublicSupportBool =
                pref.getBoolean(SETTINGS_WORKER_NOTIFY_NEW_PUBLIC_SUPPORT_BOOL, true);
        notifyNewActivityNearbyBool = pref.getBoolean(SETTINGS_NOTIFY_NEW_ACTIVITY_NEARBY_BOOL, true);
        notifyNewPublicSupportCheckBoxV.setChecked(notifyNewPublicSupportBool);
        notifyNewActivityNearbyCheckBoxV.setChecked(notifyNewActivityNearbyBool);

        // Copied into a boxed list because Arrays.asList on an int[] would give a one-element
        // List<int[]>, where indexOf of a day count never matches.
        int[] reminderIntervalIntList = getResources().getIntArray(R.array.settings_reminder_values);
        ArrayList<Integer> reminderIntervalList = new ArrayList<>(reminderIntervalIntList.length);
        for (int reminderInterval : reminderIntervalIntList) {
            reminderIntervalList.add(reminderInterval);
        }
        // Stored milliseconds become whole days by integer division, and the default of 7 days
        // gives 604,800,000 / 86,400,000 = 7. A value that is not a whole number of days is
        // truncated, so 36 hours gives 1. A day count missing from settings_reminder_values makes
        // indexOf return -1.
        int intervalDays = (int) (pref.getLong(SETTINGS_WORKER_REMINDER_ISSUE_MR_PENDING_INTERVAL_MS, DateUtils.DAY_IN_MILLIS * 7) / DateUtils.DAY_IN_MILLIS);
        issuePendingReminderSpinnerV.setSelection(reminderIntervalList.indexOf(intervalDays));
    }

    private void setupActionBar() {
        View actionBarView = Utils.setupCustomActionBar(this, R.layout.actionbar_three_column).getCustomView();
        actionBarView.findViewById(R.id.actionbar_btn_back).setOnClickListener(navigateBackClickListener);
        ((TextView) actionBarView.findViewById(R.id.actionbar_text_title)).setText(R.string.settings_activity_title);
        // The three-column bar's forward button has no role on this screen, so it is hidden.
        actionBarView.findViewById(R.id.actionbar_btn_next).setVisibility(View.GONE);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.settings_checkbox_connect_fb:
                // Each case sends an analytics event whose value is 1 when the box is ticked and 0
                // when it is unticked.
                Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_app), getString(R.string.ga_event_action_third_party_connect), getString(R.string.ga_event_label_facebook_publish_integration), isChecked ? 1L : 0L, true);
                if (isChecked) {
                    // There are two paths. A user not yet linked to Facebook is linked through
                    // Parse with publish permission. An already-linked user only needs the
                    // permission, requested through LoginManager, and that result reaches the
                    // FacebookCallback from onCreate through onActivityResult.
                    if (!ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {

                        // Linking runs in the background. The connect box stays ticked and the
                        // auto-publish boxes keep their previous state until done() reports.
                        ParseFacebookUtils.linkWithPublishPermissionsInBackground(ParseUser.getCurrentUser(), this, Collections.singletonList("publish_actions"), new SaveCallback() {
                            @Override
                            public void done(ParseException ex) {
                                if (ex == null) {
                                    // A link without error can still leave publish permission
                                    // ungranted, so both the link and the permission are checked
                                    // before "yes" is stored.
                                    if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser()) && Utils.isFacebookPublishPermissionAvailable()) {
                                        autoPublishNewActivityFBCheckBoxV.setEnabled(true);
                                        autoPublishResApprovedFBCheckBoxV.setEnabled(true);
                                        autoPublishNewActivityFBCheckBoxV.setChecked(true);
                                        autoPublishResApprovedFBCheckBoxV.setChecked(true);
                                        editor.putString(SETTINGS_WORKER_FACEBOOK_SHARE, "yes");
                                        editor.putBoolean(SETTINGS_WORKER_AUTO_FB_MY_NEW_ACTIVITY_BOOL, true);
                                        editor.putBoolean(SETTINGS_WORKER_AUTO_FB_ISSUE_RESOLUTION_APPROVED_BOOL, true);
                                        editor.apply();
                                    } else { // uncheck connect box if link or publish permission is missing
                                        // Nothing is stored on this path, so the previous share
                                        // state remains.
                                        connectFacebookCheckboxV.setOnCheckedChangeListener(null);
                                        connectFacebookCheckboxV.setChecked(false);
                                        connectFacebookCheckboxV.setOnCheckedChangeListener(SettingsActivity.this);
                                    }
                                } else {
                                    // ACCOUNT_ALREADY_LINKED gets its own dialog; every other
                                    // Parse error shows the common message.
                                    if (ex.getCode() == ParseException.ACCOUNT_ALREADY_LINKED) {
                                        Utils.showMessage(SettingsActivity.this, R.string.error_account_link_facebook_dialog_title, R.string.error_account_link_facebook_dialog_message);
                                    } else {
                                        Utils.showCommonErrorMessage(SettingsActivity.this);
                                    }
                                    // If the user ends up linked despite the error, the link is
                                    // removed in the background, so a later tick starts again from
                                    // the linking path.
                                    if (ParseFacebookUtils.isLinked(ParseUser.getCurrentUser())) {
                                        ParseFacebookUtils.unlinkInBackground(ParseUser.getCurrentUser());
                                    }
                                    connectFacebookCheckboxV.setOnCheckedChangeListener(null);
                                    connectFacebookCheckboxV.setChecked(false);
                                    connectFacebookCheckboxV.setOnCheckedChangeListener(SettingsActivity.this);
                                }
                                editor.apply();
                            }
                        });
                    } else {
                        LoginManager.getInstance().logInWithPublishPermissions(this, Collections.singletonList("publish_actions"));
                    }
                } else { // facebook sharing turned off
                    // Unticking the two auto-publish boxes fires their own cases, which already
                    // put false. The puts below repeat that and store "denied", so
                    // initWorkerSettingsUI shows Facebook as disconnected next time.
                    autoPublishNewActivityFBCheckBoxV.setEnabled(false);
                    autoPublishResApprovedFBCheckBoxV.setEnabled(false);
                    autoPublishNewActivityFBCheckBoxV.setChecked(false);
                    autoPublishResApprovedFBCheckBoxV.setChecked(false);
                    editor.putString(SETTINGS_WORKER_FACEBOOK_SHARE, "denied");
                    editor.putBoolean(SETTINGS_WORKER_AUTO_FB_MY_NEW_ACTIVITY_BOOL, false);
                    editor.putBoolean(SETTINGS_WORKER_AUTO_FB_ISSUE_RESOLUTION_APPROVED_BOOL, false);
                }
                break;
            // These two cases also run when the connect flow ticks or unticks the boxes in code,
            // not only on a user tap.
            case R.id.settings_checkbox_publish_activity_on_fb:
                Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_settings), getString(R.string.ga_event_action_checkbox), getString(R.string.ga_event_label_checkbox_publish_activity_on_fb), isChecked ? 1L : 0L);
                editor.putBoolean(SETTINGS_WORKER_AUTO_FB_MY_NEW_ACTIVITY_BOOL, isChecked);
                break;
            case R.id.settings_checkbox_publish_issue_ra_on_fb:
                Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_settings), getString(R.string.ga_event_action_checkbox), getString(R.string.ga_event_label_checkbox_publish_issue_ra_on_fb), isChecked ? 1L : 0L);
                editor.putBoolean(SETTINGS_WORKER_AUTO_FB_ISSUE_RESOLUTION_APPROVED_BOOL, isChecked);
                break;
            // Present in both layouts, so both user kinds write this key from a checkbox.
            case R.id.settings_checkbox_notify_new_activity_nearby:
                Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_settings), getString(R.string.ga_event_action_checkbox), getString(R.string.ga_event_label_settings_checkbox_notify_new_activity_nearby), isChecked ? 1L : 0L);
                editor.putBoolean(SETTINGS_NOTIFY_NEW_ACTIVITY_NEARBY_BOOL, isChecked);
                break;
            // Reached only from the public layout; the worker layout has no such checkbox.
            case R.id.settings_checkbox_notify_new_issue_nearby:
                Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_settings), getString(R.string.ga_event_action_checkbox), getString(R.string.ga_event_label_checkbox_notify_new_issue_nearby), isChecked ? 1L : 0L);
                editor.putBoolean(SETTINGS_PUBLIC_NOTIFY_NEW_ISSUE_NEARBY_BOOL, isChecked);
                break;
            case R.id.settings_checkbox_notify_nearby_issue_resolved:
                Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_settings), getString(R.string.ga_event_action_checkbox), getString(R.string.ga_event_label_checkbox_notify_nearby_issue_resolved), isChecked ? 1L : 0L);
                editor.putBoolean(SETTINGS_PUBLIC_NOTIFY_NEARBY_ISSUE_RESOLVED_BOOL, isChecked);
                break;
            // Reached only from the worker layout.
            case R.id.settings_checkbox_notify_new_public_support:
                Utils.gaSendEvent(((ElleTia) getApplication()).getDefaultTracker(), getString(R.string.ga_event_category_settings), getString(R.string.ga_event_action_checkbox), getString(R.string.ga_event_label_settings_checkbox_notify_new_public_support), isChecked ? 1L : 0L);
                editor.putBoolean(SETTINGS_WORKER_NOTIFY_NEW_PUBLIC_SUPPORT_BOOL, isChecked);
                break;
        }
        // One apply covers every case. When the connect box starts an asynchronous link or login
        // nothing has been put yet; done() and onSuccess apply their own writes later.
        editor.apply();
    }
}
