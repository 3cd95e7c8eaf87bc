package com.renrenor.batamciti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import stubserver.StubServer;

/** Shared by the tests: the stand-in server, waiting for replies on the main looper, a signed-in user. */
public final class TestSupport {
    private TestSupport() {}

    /** Starts the stand-in server (once per test JVM). */
    public static void server() {
        StubServer.start();
    }

    /** Runs the main looper until the condition holds (loopj delivers its replies there); fails after 15 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Stores the data file's test user as signed in, as LoginActivity does after a sign-in. */
    public static void signIn(Context context) throws Exception {
        JSONObject user = new JSONObject().put("id", 1L).put("access_key", "ak-7f3e2b91")
                .put("name", "Test User").put("email", "test@batamciti.example")
                .put("mobile", "+6591234567").put("passport_country_id", "SG");
        JSONSharedPreferences.saveJSONObject(context, MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER, user);
    }
}
