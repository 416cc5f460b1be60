package com.elletia;

import android.app.Application;
import android.content.Context;

import com.elletia.activity.settings.SettingsActivity;
import com.elletia.model.AppSetting;
import com.elletia.model.IssueStatistics;
import com.elletia.model.IssueStatusLog;
import com.elletia.model.Party;
import com.elletia.model.ResolutionProof;
import com.elletia.util.Constants;
import com.elletia.util.Utils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;
import com.parse.ParseFacebookUtils;
import com.parse.ParseObject;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.config.ConfigurationBuilder;

/**
 * The application: crash reports through ACRA, the Parse backend with its Facebook login, the
 * image loader, and the analytics tracker every screen reports to.
 */
public class ElleTia extends Application {
    private Tracker mTracker;

    /**
     * ACRA starts before anything else so that a crash during start-up is caught too. Reports are
     * kept silent and sent nowhere.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        ACRA.init(this, new ConfigurationBuilder(this).setReportingInteractionMode(ReportingInteractionMode.SILENT));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The language chosen in Settings, for every screen of this start.
        String language = getSharedPreferences(Constants.SHARED_PREF_FILE_NAME, MODE_PRIVATE)
                .getString(SettingsActivity.SETTINGS_LANGUAGE_PREF, null);
        if (language != null) Utils.switchLanguage(language, this);

        // Subclasses are registered before Parse.initialize, so objects read from the server
        // come back as these classes.
        ParseObject.registerSubclass(AppSetting.class);
        ParseObject.registerSubclass(IssueStatistics.class);
        ParseObject.registerSubclass(IssueStatusLog.class);
        ParseObject.registerSubclass(Party.class);
        ParseObject.registerSubclass(ResolutionProof.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
        // Needs the Facebook app id from the manifest's com.facebook.sdk.ApplicationId.
        ParseFacebookUtils.initialize(this);

        // Images shown without options of their own are cached in memory and on disk.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(new DisplayImageOptions.Builder()
                        .cacheInMemory(true).cacheOnDisk(true).build())
                .build());
    }

    /**
     * The one tracker of the app, created on first use.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_tracking_id));
        }
        return mTracker;
    }
}
