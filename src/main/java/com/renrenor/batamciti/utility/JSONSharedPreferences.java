/*
 * Stores and reads whole JSON objects as strings in named private preference files, one object per
 * key; each save replaces the previous object entirely.
 */
package com.renrenor.batamciti.utility;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON objects kept as text in a private SharedPreferences file.
 */
public class JSONSharedPreferences {

    /**
     * An empty object when nothing is stored under the key; throws when the stored text is not a
     * JSON object.
     */
    public static JSONObject loadJSONObject(Context c, String prefName, String key) throws JSONException {
        return new JSONObject(c.getSharedPreferences(prefName, Context.MODE_PRIVATE).getString(key, "{}"));
    }

    public static void saveJSONObject(Context c, String prefName, String key, JSONObject object) {
        // commit writes synchronously, so a load straight after a save, as the tests do, sees the
        // new object.
        c.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().putString(key, object.toString()).commit();
    }
}
