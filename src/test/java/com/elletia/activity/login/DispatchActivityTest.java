package com.elletia.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elletia.R;
import com.elletia.TestSupport;
import com.elletia.activity.home.HomeActivity;
import com.elletia.activity.settings.SettingsActivity;
import com.elletia.fragment.buzz.ViewBuzzListFragment;
import com.elletia.util.service.SyncIntentService;
import com.parse.ParseGeoPoint;
import com.parse.ParseInstallation;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ui.ParseLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.UUID;

/**
 * The start, as a shared link opens the app: log-in, setup, then Home with its tabs, location,
 * alarms, settings, push tab and language, then a new start in the language chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class DispatchActivityTest {

    @Test
    public void logsInThenOpensSetupAndHomeWithTheLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Uri link = Uri.parse("http://www.elletia.com/issue/7");
        Intent launch = new Intent(Intent.ACTION_VIEW, link);
        // The link must resolve to DispatchActivity through the manifest before the test sends it
        // there.
        assertEquals(DispatchActivity.class.getName(),
                app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);
        // Made explicit so Robolectric builds exactly this activity.
        launch.setClass(app, DispatchActivity.class);

        // 1. No user: the login screen.
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class, launch).setup().get();
        // Dispatch starts the login for a result; Robolectric does not run it, so it is built from
        // the recorded intent.
        ShadowActivity.IntentForResult loginIntent = shadowOf(dispatch).getNextStartedActivityForResult();
        final ParseLoginActivity login = Robolectric.buildActivity(ParseLoginActivity.class, loginIntent.intent)
                .setup().get();
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_form).getVisibility());

        // 2. Sign up, the verification notice, Done, log in.
        String email = "t" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
        ((EditText) login.findViewById(R.id.login_email_input)).setText(email);
        ((EditText) login.findViewById(R.id.login_password_input)).setText(TestSupport.PASSWORD);
        login.findViewById(R.id.parse_signup_button).performClick();
        // The notice view appears only once the backend has answered the sign-up.
        TestSupport.idleUntil(() -> login.findViewById(R.id.message_email) != null, 20000);
        assertEquals(email, ((TextView) login.findViewById(R.id.message_email)).getText().toString());
        login.findViewById(R.id.verify_email_btn_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        login.findViewById(R.id.parse_login_button).performClick();
        // The login screen finishes only after the backend accepts the log-in.
        TestSupport.idleUntil(login::isFinishing, 20000);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // Robolectric does not carry results between activities, so the result is handed back
        // here.
        shadowOf(dispatch).receiveResult(loginIntent.intent, Activity.RESULT_OK, null);

        // 3. Setup opens with the link.
        Intent setup = shadowOf(dispatch).getNextStartedActivity();
        assertEquals(SetupProfileActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(link, setup.getData());
        // Dispatch ends once it has forwarded to setup.
        assertTrue(dispatch.isFinishing());

        // 4. Setup done: Home, with its four tabs; switchtab 2 is the buzz tab. Home hands the
        // device's location to the installation and sets the two alarms.
        app.getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE).edit()
                .putBoolean("setup_done_v7", true).commit();
        // With setup_done_v7 already set, Setup forwards to Home at once, keeping the link.
        SetupProfileActivity setupActivity = Robolectric.buildActivity(SetupProfileActivity.class, setup).setup().get();
        Intent homeIntent = shadowOf(setupActivity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), homeIntent.getComponent().getClassName());
        assertEquals(link, homeIntent.getData());

        // Placed before Home starts, so Home finds the fix on its first read.
        TestSupport.placeDevice(18.52, 73.85);
        // The push extra is read on start too; 2 selects the buzz tab.
        homeIntent.putExtra("com.elletia.push.intent.extra.switchtab", 2);
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class, homeIntent)
                .setup();
        HomeActivity home = homeController.get();
        ViewPager pager = (ViewPager) home.findViewById(R.id.tab_swipe_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(2, pager.getCurrentItem());
        assertTrue(home.findViewById(R.id.buzz_menu_item).isSelected());
        assertFalse(home.findViewById(R.id.issue_list_menu_item).isSelected());
        assertTrue(home.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof ViewBuzzListFragment));

        final ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // "Not dirty" means the installation's save with the point has finished.
        TestSupport.idleUntil(() -> installation.getParseGeoPoint("installation_location") != null
                && !installation.isDirty("installation_location"), 20000);
        ParseGeoPoint saved = installation.getParseGeoPoint("installation_location");
        assertEquals(18.52, saved.getLatitude(), 1e-9);
        // Exactly two: the two alarms Home sets, no duplicates.
        assertEquals(2, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size());
        // Home asks the sync for the workers this user supports, which setup leaves to it.
        boolean supportedListRequested = false;
        // Drains every started service; one of this task is enough.
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            supportedListRequested |= service.getIntExtra(SyncIntentService.TASK_PARAM, 0)
                    == SyncIntentService.FETCH_STORE_WORKER_PROFILE_ID_LIST_SUPPORTED_BY_ME;
        }
        assertTrue(supportedListRequested);

        // The menu opens Settings; choosing हिन्दी there makes Home again, in Hindi.
        home = chooseLanguage(homeController, 1);
        // Position 1 of the language spinner is हिन्दी.
        assertEquals("सेटिंग्स", settingsTitle(home));

        // A push opens the tab it names on the Home already shown.
        homeController.newIntent(new Intent(app, HomeActivity.class)
                .putExtra("com.elletia.push.intent.extra.switchtab", 3));
        assertEquals(3, ((ViewPager) home.findViewById(R.id.tab_swipe_view_pager)).getCurrentItem());

        // A new start of the app, in a process that begins in the device's English, is in Hindi
        // from the launcher on; choosing English brings English back.
        RuntimeEnvironment.setQualifiers("en");
        // The resources are English again before the restart, so Hindi afterwards comes from the
        // app's stored choice.
        assertEquals("Settings", app.getString(R.string.settings_activity_title));
        // The clean-up TestElleTia does after each test, so app.onCreate can set Parse and
        // ImageLoader up again as a new process would.
        TestSupport.resetParse();
        ImageLoader.getInstance().destroy();
        app.onCreate();
        // From the launcher's intent, this time without a link.
        dispatch = Robolectric.buildActivity(DispatchActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        setupActivity = Robolectric.buildActivity(SetupProfileActivity.class,
                shadowOf(dispatch).getNextStartedActivity()).setup().get();
        homeController = Robolectric.buildActivity(HomeActivity.class,
                shadowOf(setupActivity).getNextStartedActivity()).setup();
        assertEquals("सेटिंग्स", settingsTitle(homeController.get()));
        assertEquals("Settings", settingsTitle(chooseLanguage(homeController, 0)));
    }

    /** Picks the language at position in Settings opened from Home's menu; returns the new Home. */
    private static HomeActivity chooseLanguage(ActivityController<HomeActivity> homeController, int position) {
        HomeActivity home = homeController.get();
        shadowOf(home).clickMenuItem(R.id.home_menu_settings);
        // Started for a result; Settings' result code goes back to Home below.
        ShadowActivity.IntentForResult settings = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
        SettingsActivity settingsActivity = Robolectric.buildActivity(SettingsActivity.class, settings.intent)
                .setup().get();
        ((Spinner) settingsActivity.findViewById(R.id.settings_spinner_language)).setSelection(position);
        // Lets the spinner's listener run and set the result.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(home).receiveResult(settings.intent, shadowOf(settingsActivity).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Home recreates itself in the new language, and the controller then returns the new
        // instance.
        assertTrue(home.isChangingConfigurations());
        return homeController.get();
    }

    /** The title of Home's Settings menu item, in the language Home's texts are in. */
    private static String settingsTitle(HomeActivity home) {
        return home.getString(R.string.settings_activity_title);
    }
}
