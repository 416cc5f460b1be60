package com.elletia;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Shared test helpers: resetting Parse between tests, waiting for background work, and a fresh
 * user on the stand-in backend (127.0.0.1:1337).
 */
public final class TestSupport {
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
            Method destroy = Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Idles the main looper (where *InBackground callbacks and onPostExecute run) until done is
     * true, failing after timeoutMs.
     */
    public static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            Thread.sleep(5);
        }
    }

    /**
     * Signs up and logs in a new user with a unique name (e-mail name@example.com, password
     * PASSWORD) and returns it.
     */
    public static ParseUser signUpFreshUser() throws ParseException {
        String name = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        ParseUser user = new ParseUser();
        user.setUsername(name);
        user.setEmail(name + "@example.com");
        user.setPassword(PASSWORD);
        user.signUp();
        return ParseUser.getCurrentUser();
    }

    /**
     * Does an IntentService's work for a started intent (e.g. shadowOf(app).getNextStartedService())
     * on this thread, as its worker thread would: onCreate, onHandleIntent, onDestroy.
     */
    @SuppressWarnings("unchecked")
    public static void runIntentService(Intent intent) throws Exception {
        ServiceController<? extends IntentService> service = Robolectric.buildService(
                (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName()), intent).create();
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(service.get(), intent);
        service.destroy();
    }

    /**
     * A REST call to the stand-in backend with the master key, e.g. ("GET", "classes/Issue/<id>",
     * null); returns the reply's JSON and fails on an HTTP error.
     */
    public static JSONObject masterRest(String method, String path, String jsonBody) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "elletia");
        c.setRequestProperty("X-Parse-Master-Key", "elletia-master-key");
        c.setRequestProperty("Content-Type", "application/json");
        if (jsonBody != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(jsonBody.getBytes(StandardCharsets.UTF_8));
            }
        }
        if (c.getResponseCode() >= 300) throw new IOException(method + " " + path + ": HTTP " + c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
