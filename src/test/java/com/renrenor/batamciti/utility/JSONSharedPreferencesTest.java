/*
 * Checks that JSONSharedPreferences saves a JSON object under a preferences name and key and loads
 * it back, and that an absent key or name loads as an empty object.
 */
package com.renrenor.batamciti.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A JSON object saved under a key reads back equal; an absent key or file reads as an empty object. */
@RunWith(RobolectricTestRunner.class)
public class JSONSharedPreferencesTest {
    @Test
    public void savedObjectReadsBackAndAbsentKeyIsEmpty() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        assertEquals(0, JSONSharedPreferences.loadJSONObject(c, "prefs", "user").length());
        JSONObject user = new JSONObject().put("id", 1L).put("name", "Test User").put("tags", new JSONArray().put("a"));
        JSONSharedPreferences.saveJSONObject(c, "prefs", "user", user);
        // Compared as text, since JSONObject defines no equals of its own; this also needs the
        // keys to come back in insertion order.
        assertEquals(user.toString(), JSONSharedPreferences.loadJSONObject(c, "prefs", "user").toString());
        assertEquals(0, JSONSharedPreferences.loadJSONObject(c, "prefs", "currency").length());
        assertEquals(0, JSONSharedPreferences.loadJSONObject(c, "other", "user").length());
    }
}
