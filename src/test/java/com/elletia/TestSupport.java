package com.elletia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.lang.reflect.Method;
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
}
