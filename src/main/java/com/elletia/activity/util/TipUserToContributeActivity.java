/*
 * Shows a full-screen tip screen to a logged-in Parse user, encouraging them to contribute. It
 * reads stored flags from shared preferences: `backup_isworker` chooses whether the politician or
 * the citizen tip layout is shown. When the stored supporter count is at least 10, the header text
 * changes and a progress bar shows progress toward a threshold from ParseConfig. Each of the three
 * buttons logs an analytics event, opens another activity, and finishes this one.
 */
package com.elletia.activity.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.elletia.ElleTia;
import com.elletia.R;
import com.elletia.activity.buzz.NewBuzzPostActivity;
import com.elletia.activity.issue.NewIssueActivity;
import com.elletia.activity.profile.ViewProfileActivity;
import com.elletia.util.Utils;
import com.parse.ParseConfig;
import com.parse.ParseUser;

public class TipUserToContributeActivity extends AppCompatActivity {
    /**
     * Assigned in onCreate; the click listeners read it only when clicked, which happens after
     * setup.
     */
    private SharedPreferences pref;
    private Tracker mTracker;

    private final View.OnClickListener shareProfileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.gaSendEvent(mTracker,
                    getString(R.string.ga_event_category_profile),
                    getString(R.string.ga_event_action_share),
                    getString(R.string.ga_event_label_profile, pref.getString("backup_profile_id", null)),
                    1L);
            Intent profileIntent = new Intent(TipUserToContributeActivity.this, ViewProfileActivity.class);
            // Flag extra that opens the profile screen in share mode, together with the profile id
            // below.
            profileIntent.putExtra("com.elletia.intent.extra.share.profile", true);
            profileIntent.putExtra("com.elletia.extra.profileId", pref.getString("backup_profile_id", null));
            startActivity(profileIntent);
            finish();
        }
    };

    private final View.OnClickListener postNewBuzzPostClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.gaSendEvent(mTracker,
                    getString(R.string.ga_event_category_buzz),
                    getString(R.string.ga_event_action_new),
                    null,
                    null);
            Intent newBuzzIntent = new Intent(TipUserToContributeActivity.this, NewBuzzPostActivity.class);
            // Opens the buzz editor in create mode rather than edit mode.
            newBuzzIntent.putExtra("com.elletia.pagemode", "com.elletia.pagemode.create");
            startActivity(newBuzzIntent);
            finish();
        }
    };

    private final View.OnClickListener postNewIssueClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Utils.gaSendEvent(mTracker,
                    getString(R.string.ga_event_category_issue),
                    getString(R.string.ga_event_action_new),
                    null,
                    null);
            Intent newIssueIntent = new Intent(TipUserToContributeActivity.this, NewIssueActivity.class);
            newIssueIntent.putExtra("com.elletia.pagemode", "com.elletia.pagemode.create");
            startActivity(newIssueIntent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParseUser currentUser = ParseUser.getCurrentUser();
        // Without a logged-in user, the activity closes before any view or listener is set up.
        if(currentUser == null) {
            finish();
            return;
        }
        mTracker = ((ElleTia) getApplication()).getDefaultTracker();
        // Must come before setContentView; window features can't be requested once content has
        // been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //Remove notification bar
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_tip_user_to_contribute);
        // Private preferences file holding the backup_* values read by this screen and its
        // listeners.
        pref = this.getSharedPreferences("com.elletia.sharedPref",
                Context.MODE_PRIVATE);

        View politicianTipL = findViewById(R.id.tip_user_contribution_layout_politician);
        View citizenTipL = findViewById(R.id.tip_user_contribution_layout_citizen);

        View shareProfileBtn = findViewById(R.id.tip_user_contribution_btn_share_profile);
        View postActivityBtn = findViewById(R.id.tip_user_contribution_btn_new_buzz);
        ProgressBar supportProgressBar = (ProgressBar) findViewById(R.id.tip_user_contribution_progressbar_support);
        View postNewIssueBtn = findViewById(R.id.tip_user_contribution_btn_new_issue);
        //Show progress bar of backup_worker_supporter_count
        long supporterCount = pref.getLong("backup_worker_supporter_count", 0);
        if(supporterCount >= 10) {
            // Uses 200 when the remote config has no value for the key.
            int supporterCountPowerMapThreshold = ParseConfig.getCurrentConfig().getInt("supporterCountPowerMapThreshold", 200);

            TextView headerTitle = (TextView) findViewById(R.id.tip_user_contribution_text_header_title);
            TextView headerMessage = (TextView) findViewById(R.id.tip_user_contribution_text_header_message);

            headerTitle.setText(getString(R.string.tip_user_to_contribute_header_title_powermap));
            headerMessage.setText(getString(R.string.tip_user_to_contribute_header_message_powermap, supporterCountPowerMapThreshold));

            View supportProgressL = findViewById(R.id.tip_user_contribution_layout_support_progressbar);
            supportProgressL.setVisibility(View.VISIBLE);

            TextView supportCountRequiredV = (TextView) findViewById(R.id.tip_user_contribution_text_support_count_required);
            // Shows how many supporters are still needed; for example, 50 supporters with a
            // threshold of 200 shows 150.
            supportCountRequiredV.setText(getString(R.string.tip_user_to_contribute_text_support_count_required, supporterCountPowerMapThreshold - supporterCount));
            TextView supportCountV = (TextView) findViewById(R.id.tip_user_contribution_text_support_count);
            supportCountV.setText(getString(R.string.tip_user_to_contribute_text_support_count, supporterCount, supporterCountPowerMapThreshold));
            // max first, so the progress is not clamped to the default max
            supportProgressBar.setMax(supporterCountPowerMapThreshold);
            // With the example above, the bar shows 50 out of 200.
            supportProgressBar.setProgress((int) supporterCount);
        }

        shareProfileBtn.setOnClickListener(shareProfileClickListener);
        postActivityBtn.setOnClickListener(postNewBuzzPostClickListener);
        postNewIssueBtn.setOnClickListener(postNewIssueClickListener);
        // Exactly one of the two tip layouts is made visible; a missing flag counts as not a
        // worker, which shows the citizen layout.
        if(pref.getBoolean("backup_isworker", false)) {
            politicianTipL.setVisibility(View.VISIBLE);
        } else {
            citizenTipL.setVisibility(View.VISIBLE);
        }

    }
}
