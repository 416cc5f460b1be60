package com.elletia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.elletia.util.Utils;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.parse.Parse;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Shared test helpers: resetting Parse between tests, waiting for background work, a fresh user
 * (set up or not) on the stand-in backend (127.0.0.1:1337), master-key REST calls and the
 * device's location.
 */
public final class TestSupport {
    /**
     * Every user signed up here has this password; DispatchActivityTest types it into the login
     * form.
     */
    public static final String PASSWORD = "test-password";

    private TestSupport() {
    }

    /**
     * Parse keeps its set-up in statics that outlive a test in the same sandbox; the package-private
     * Parse.destroy() clears them so the next test's Application can initialize it again.
     * TestElleTia calls this after every test.
     */
    public static void resetParse() {
        try {
            // Reached by reflection because destroy is package-private; if the method is not
            // found, every test fails through the AssertionError below.
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Answers the activity's next permission request (made for itself or one of its fragments),
     * granting or refusing it as the system's dialog would.
     */
    public static void answerPermission(Activity a, String permission, boolean grant) {
        // The request must already have been made; Robolectric records it as an activity started
        // for a result.
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        String[] names = ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Only the first requested name is checked, and the result carries one entry, for it
        // alone.
        assertEquals(permission, names[0]);
        // Granted before the result is delivered, so a permission check in the result handler
        // already sees it.
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED}));
        // Lets work posted by the result handler run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper (where *InBackground callbacks and onPostExecute run) until done is
     * true, failing after timeoutMs.
     */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // The deadline is in nanoTime, which clock changes do not move; timeoutMs 20000 gives
        // 20000 × 1000000 = 2×10^10 ns.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // Checked after each idle, so it sees results that background threads posted since the
            // last pass.
            if (done.getAsBoolean()) return;
            // The check and an idle come before this test, so a result arriving right at the
            // deadline still counts.
            if (System.nanoTime() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            // A short sleep leaves background threads time to post without a busy spin.
            Thread.sleep(5);
        }
    }

    /**
     * Signs up and logs in a new user with a unique name (e-mail name@example.com, password
     * PASSWORD) and returns it.
     */
    public static ParseUser signUpFreshUser() throws ParseException {
        // "t" and 12 hex digits of a random UUID: a new name on each call, e.g. "t3f2a9c01b7d4",
        // which starts with a letter.
        String name = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setEmail(name + "@example.com");
        user.setPassword(PASSWORD);
        user.signUp();
        // signUp leaves the new user logged in; the current user is returned.
        return ParseUser.getCurrentUser();
    }

    /**
     * Signs up a fresh user and sets up its profile through setupProfile with the params of
     * SetupProfileActivity, then writes the preferences it writes (after clearing them). A citizen
     * ("COM": only country counts) or a politician ("POL") named profileName, of the party, in
     * the ward (with at as its centre; for at null the server takes the ward's) or, for wardId
     * null, in a drawn square around at; its display name is "w" and the user's id. Gender female,
     * born 1980. Returns setupProfile's result; the user stays logged in.
     */
    public static HashMap<String, Object> setUpProfile(String workerType, String profileName, String country,
            String partyId, String wardId, LatLng at) throws ParseException {
        ParseUser user = signUpFreshUser();
        // Any type but "COM" counts as a worker.
        boolean worker = !"COM".equals(workerType);
        HashMap<String, Object> params = new HashMap<>();
        params.put("workerType", workerType);
        params.put("gender", "female");
        params.put("birthYear", 1980);
        params.put("countryCode", country);
        List<LatLng> square = null;
        if (worker) {
            params.put("profileName", profileName);
            // Built from the object id, lower-cased: an id "AbC12" gives "wabc12".
            params.put("displayName", "w" + user.getObjectId().toLowerCase());
            params.put("associationId", partyId);
            // A ward or a drawn work area, never both; isWardAssigned follows wardId.
            params.put("isWardAssigned", wardId != null);
            if (wardId != null) {
                params.put("wardId", wardId);
                if (at != null) params.put("wardAreaCenter", new ParseGeoPoint(at.latitude, at.longitude));
            } else {
                // For wardId null, at must not be null. The corners ±0.01° go SW, NW, NE, SE: at
                // (18.52, 73.85) gives (18.51, 73.84), (18.53, 73.84), (18.53, 73.86), (18.51,
                // 73.86).
                square = Arrays.asList(new LatLng(at.latitude - 0.01, at.longitude - 0.01),
                        new LatLng(at.latitude + 0.01, at.longitude - 0.01), new LatLng(at.latitude + 0.01, at.longitude + 0.01),
                        new LatLng(at.latitude - 0.01, at.longitude + 0.01));
                params.put("workAreaPointList", Utils.getWorkAreaGeoPointList(square));
                params.put("workAreaCenter", new ParseGeoPoint(at.latitude, at.longitude));
            }
        }
        HashMap<String, Object> r = ParseCloud.callFunction("setupProfile", params);
        // clear() first, so nothing of an earlier user in the same test mixes with these values.
        SharedPreferences.Editor e = RuntimeEnvironment.getApplication()
                .getSharedPreferences("com.elletia.sharedPref", Context.MODE_PRIVATE).edit().clear()
                .putBoolean("setup_done_v7", true).putBoolean("backup_isworker", worker)
                .putString("backup_worker_type", workerType).putString("backup_user_gender", "female")
                .putInt("backup_user_birthyear", 1980).putString("backup_user_country", country);
        // The profile values come from the server's reply, not the params, so ids, names and
        // version match what it stored.
        if (worker) {
            e.putBoolean("backup_work_area_is_ward_assigned", wardId != null)
                    .putString("backup_profile_id", (String) r.get("profileId"))
                    .putString("backup_profile_name", (String) r.get("profileName"))
                    .putString("backup_display_name", (String) r.get("displayName"))
                    .putString("backup_profile_thumb", (String) r.get("profileThumbUrl"))
                    .putInt("backup_profile_version", (Integer) r.get("profileVersion"))
                    .putString("backup_party_id", (String) r.get("partyId"))
                    .putString("backup_party_name", (String) r.get("partyName"))
                    .putString("backup_party_code", (String) r.get("partyCode"))
                    .putString("backup_party_symbol_thumb", (String) r.get("partyThumbUrl"));
            // The square is stored as Gson JSON of the same LatLngs that were sent as geo points.
            if (wardId != null) e.putString("backup_work_area_ward_id", wardId);
            else e.putString("backup_work_area_point_list", new Gson().toJson(square));
        }
        // commit rather than apply, so the values are written before the caller starts an activity
        // that reads them.
        e.commit();
        return r;
    }

    /** Grants the location permission and gives the device a GPS fix at the point. */
    public static void placeDevice(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        // Granted first, so the app is allowed to read the fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    }

    /**
     * Does an IntentService's work for a started intent (e.g. shadowOf(app).getNextStartedService())
     * on this thread, as its worker thread would: onCreate, onHandleIntent, onDestroy.
     */
    @SuppressWarnings("unchecked")
    public static void runIntentService(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must be explicit; create()
        // runs onCreate.
        ServiceController<? extends IntentService> service = Robolectric.buildService(
                (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName()), intent).create();
        // onHandleIntent is protected, so it is called by reflection, on the test thread; an
        // exception from it arrives wrapped in an InvocationTargetException.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service.get(), intent);
        // onDestroy last, as at the end of the worker thread's run.
        service.destroy();
    }

    /**
     * A REST call to the stand-in backend with the master key, e.g. ("GET", "classes/Issue/<id>",
     * null); returns the reply's JSON and fails on an HTTP error.
     */
    public static JSONObject masterRest(String method, String path, String jsonBody) throws IOException, JSONException {
        // path is appended as it is, so any query string in it must already be encoded.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "elletia");
        // The master key passes the backend's access rules, so tests can read and change any
        // object.
        c.setRequestProperty("X-Parse-Master-Key", "elletia-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (jsonBody != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Any status of 300 or more fails, redirects included; the message names the call.
        if (c.getResponseCode() >= 300) throw new IOException(method + " " + path + ": HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // readAllBytes needs Java 9 or newer.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The rows of a master-key query where (JSON) on path, e.g. "classes/Issue", newest first. */
    public static JSONArray masterQuery(String path, String where) throws IOException, JSONException {
        // Only where is encoded; -createdAt sorts newest first.
        return masterRest("GET", path + "?order=-createdAt&where=" + URLEncoder.encode(where, "UTF-8"), null)
                .getJSONArray("results");
    }
}
