/*
 * Static helpers the tests share. await is the central wait: it advances the main looper's clock
 * in 5 ms steps and sleeps 1 ms of real time between them, because replies come from other threads
 * onto that looper. signIn and currencySgd write the preference entries MainActivity reads, so
 * screens see a signed-in user and a currency without passing through their own screens. parcelled
 * sends a model through a Parcel and back.
 */
package com.renrenor.batamciti;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.renrenor.batamciti.utility.JSONSharedPreferences;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Shared by the tests: the stand-in server, waiting for replies on the main looper, a signed-in user, the currency, toasts. */
public final class TestSupport {
    private TestSupport() {}

    /** Starts the stand-in server (once per test JVM). */
    public static void server() {
        StubServer.start();
    }

    /** Runs the main looper, its clock running (frames such as the pager's page layout need it), until the
     *  condition holds (loopj delivers its replies there); fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        // The deadline is in wall-clock time, not the looper's clock, so a condition that never
        // holds fails after 20 real seconds, however far idleFor moved the scheduler.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a condition that already holds returns
            // without running the looper at all.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            // The real sleep gives other threads time to post their replies before the next pass.
            try { Thread.sleep(1); } catch (InterruptedException e) { throw new IllegalStateException(e); }
        }
    }

    /** Stores the data file's test user as signed in, as LoginActivity does after a sign-in. */
    public static void signIn(Context context) throws Exception {
        JSONObject user = new JSONObject().put("id", 1L).put("access_key", "ak-7f3e2b91")
                .put("name", "Test User").put("email", "test@batamciti.example")
                .put("mobile", "+6591234567").put("passport_country_id", "SG");
        JSONSharedPreferences.saveJSONObject(context, MainActivity.PREF_NAME, MainActivity.PREF_KEY_USER, user);
    }

    /** Stores SGD as the preferred currency, as MainActivity does on its first start. */
    public static void currencySgd(Context context) throws Exception {
        JSONSharedPreferences.saveJSONObject(context, MainActivity.PREF_NAME, MainActivity.PREF_KEY_CURRENCY,
                new JSONObject().put("currency_id", "SGD"));
    }

    /** The test user signed in, with SGD as the currency. */
    public static void signInWithCurrency() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        signIn(c);
        currencySgd(c);
    }

    /** The model written to a parcel and read back, as an intent or a saved state carries it. */
    public static <T extends Parcelable> T parcelled(T model, Parcelable.Creator<T> creator) {
        Parcel p = Parcel.obtain();
        model.writeToParcel(p, 0);
        // Rewinding to position 0 is needed before reading; otherwise the creator would start
        // reading after the written data.
        p.setDataPosition(0);
        return creator.createFromParcel(p);
    }

    /** The latest toast's text, or null. */
    public static String toast() {
        // With no toast shown yet, getTextOfLatestToast is null and so is the result.
        return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
    }
}
