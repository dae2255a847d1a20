/*
 * Wraps the app's default SharedPreferences behind one shared instance, keyed by string names,
 * with a map of fallback values that the scalar getters use when a key was never stored.
 * loadDefaults must run before any getter, because getBoolean, getInt and getString read the
 * defaults map directly and would throw NullPointerException while it is still null. Lists of
 * strings, integers and alerts are stored as JSON text through Gson, so their getters read through
 * getString and then decode, returning null for a missing key or bad JSON. Every write, removal
 * and clear commits synchronously, so the change is on disk when the call returns.
 */
package com.lorvenor.fxalerts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class AppPreferences {

    private final String tag = AppPreferences.class.getName();
    // Built eagerly; the private constructor leaves getInstance as the only way to reach it.
    private static final AppPreferences instance = new AppPreferences();

    // Fallback value per key; null until loadDefaults runs, and replaced wholesale on each call.
    private Map<String, Object> defaults;

    private AppPreferences() {}

    // must be called before any of the getters is used
    public void loadDefaults(Context context) {
        // Rebuilt from scratch each call, so the server_url resource is read again from the given
        // Context.
        defaults = createDefaults(context);
    }

    // Each value must be the type its getter casts to: Boolean for getBoolean, Integer for
    // getInt, String for getString. Any other type throws ClassCastException. Array settings are
    // stored as JSON strings, so their defaults are JSON text.
    private Map<String, Object> createDefaults(final Context context) {

        Map<String, Object> defaultValues = new HashMap<>();

        // note: a select set of settings are given defaults here, other preferences will default
        // to null, `0` or `true`.
        defaultValues.put("alertSoundName", "Tethys");         // default alert sound
        // Removed from storage, together with alertSoundName and alertSoundFilename, when the
        // server reports no premium, after which all three read back as these defaults.
        defaultValues.put("alertSoundExtended", false);

        defaultValues.put("alertSoundFilename", "tethys");        // default alert sound filename

        defaultValues.put("supportEmail", "support@app.example");

        defaultValues.put("refNo", "0");

        // Read from resources, which is why building the defaults needs a Context.
        defaultValues.put("serverUrl", context.getString(R.string.server_url));

        defaultValues.put("confirmDelete", true);

        defaultValues.put("lastSymbolsPage", 1);
        defaultValues.put("maxRecentSymbols", 8);

        // ReviewPrompt only starts its countdown when this reads true, so with this default no
        // prompt runs until true is stored.
        defaultValues.put("premium", false);

        defaultValues.put("alertsMD5", "");

        ArrayList<String> recentSymbols = new ArrayList<>();
        try {
            // An empty list serializes to the JSON text [], so getStringArray on an unset key
            // returns an empty list rather than null; if Gson throws, the key gets no default and
            // reads as null.
            defaultValues.put("recentSymbols", new Gson().toJson(recentSymbols));
        } catch (Exception e) {
            Log.w(tag, "createDefaults: Gson Exception: " + e);
        }

        ArrayList<String> pendingDisplayOrder = new ArrayList<>();
        try {
            // Same as recentSymbols: an unset key decodes to an empty list.
            defaultValues.put("pendingDisplayOrder", new Gson().toJson(pendingDisplayOrder));
        } catch (Exception e) {
            Log.w(tag, "createDefaults: SETTINGS_ALERTS_DISPLAY_ORDER: Gson Exception: "
                    + e);
        }

        return defaultValues;
    }

    @SuppressLint("ApplySharedPref")
    @SuppressWarnings({"UnusedReturnValue", "UnusedDeclaration"})
    public void clear(Context context) {
        SharedPreferences preferences = getPreferences(context);
        // Wipes every key in the default preferences file, not only those listed in the defaults,
        // so every read falls back to the defaults map afterwards.
        preferences.edit().clear().commit();
    }

    @SuppressLint("ApplySharedPref")
    @SuppressWarnings("UnusedDeclaration")
    public void remove(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);
        // After removal the key reads back as its default again, which is how AuthResponseHandler
        // resets the alert sound settings.
        preferences.edit().remove(key).commit();
    }

    public ArrayList<Alert> getAlerts(Context context, String key) {

        String serializedAlertArray = getString(context, key);
        // A key with no stored value and no default yields null here, and that null goes straight
        // back to the caller.
        if (serializedAlertArray == null) {
            return null;
        }

        final ArrayList<Alert> alerts;
        try {
            // Any decoding failure lands in the catch below, and the whole list comes back as null
            // rather than partially filled.
            ArrayList<Map<String,String>> valueArray =
                    new Gson().fromJson(serializedAlertArray,
                            new TypeToken<ArrayList<Map<String,String>>>(){}.getType());
            alerts = new ArrayList<>();
            // JSON text null decodes to a null list, which throws here and also ends in the catch.
            for (Map<String,String> d : valueArray) {
                Alert alert = new Alert();
                // Entries that fromMap rejects are dropped without notice, so the result can be
                // shorter than the stored array.
                if (alert.fromMap(d)) {
                    alerts.add(alert);
                }
            }

        } catch (Exception e) {
            Log.w(tag, "getAlerts: Gson exception: " + e);
            return null;
        }

        return alerts;
    }

    public ArrayList<String> getStringArray(Context context, String key) {

        String serializedArray = getString(context, key);
        if (serializedArray == null) {
            return null;
        }

        final ArrayList<String> array;
        try {
            // Returns whatever Gson yields, which is null for the JSON text null, as well as null
            // on any failure.
            array = new Gson().fromJson(serializedArray,
                    new TypeToken<ArrayList<String>>(){}.getType());

        } catch (Exception e) {
            Log.w(tag, "getArray: Gson exception: " + e);
            return null;
        }

        return array;
    }

    public boolean getBoolean(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);

        Object obj;
        // Keys without a default read as true when unset.
        if (defaults.containsKey(key)) {
            obj = defaults.get(key);
        } else {
            obj = true;
        }
        // SharedPreferences.getBoolean throws ClassCastException if the value stored under the key
        // is not a boolean.
        return preferences.getBoolean(key, (Boolean) obj);
    }

    private SharedPreferences getPreferences(Context context) {
        // Each call resolves the default preferences file from the given Context; nothing is
        // cached in this object.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static AppPreferences getInstance() {
        return instance;
    }

    public int getInt(Context context, String key) {

        SharedPreferences preferences = getPreferences(context);

        Object obj;
        if (defaults.containsKey(key)) {
            obj = defaults.get(key);
        } else {
            // Unset keys without a default read as 0.
            obj = 0;
        }
        return preferences.getInt(key, (Integer) obj);
    }

    public ArrayList<Integer> getIntArray(Context context, String key) {

        String serializedArray = getString(context, key);
        if (serializedArray == null) {
            return null;
        }

        final ArrayList<Integer> array;
        try {
            array = new Gson().fromJson(serializedArray,
                    new TypeToken<ArrayList<Integer>>(){}.getType());

        } catch (Exception e) {
            Log.w(tag, "getArray: Gson exception: " + e);
            return null;
        }

        return array;
    }

    public String getString(Context context, String key) {
        SharedPreferences preferences = getPreferences(context);

        String value;
        if (defaults.containsKey(key)) {
            value = (String) defaults.get(key);
        } else {
            // Unset keys without a default read as null, which the array and alert getters treat
            // as missing.
            value = null;
        }
        return preferences.getString(key, value);
    }

    @SuppressLint("ApplySharedPref")
    public boolean putAlerts(Context context, String key, ArrayList<Alert> alerts) {

        SharedPreferences preferences = getPreferences(context);

        try {

            ArrayList<HashMap<String,Object>> valueArray = new ArrayList<>();
            // A null list throws here and ends in the catch, so the method returns false.
            for (Alert alert : alerts) {
                valueArray.add(alert.toMap());
            }
            Gson gson = new Gson();
            String alertArrayJson = gson.toJson(valueArray);
            // commit's own boolean result is ignored, so true means the list was serialized, not
            // that the write reached disk.
            preferences.edit().putString(key, alertArrayJson).commit();

        } catch (Exception e) {
            Log.w(tag, "putAlerts Gson exception: " + e);
            return false;
        }

        return true;
    }

    @SuppressLint("ApplySharedPref")
    public boolean putStringArray(Context context, String key, ArrayList<String> array) {

        SharedPreferences preferences = getPreferences(context);

        try {
            Gson gson = new Gson();
            // A null array serializes as the JSON text null, which getStringArray later decodes
            // back to null.
            String arrayJson = gson.toJson(array);
            preferences.edit().putString(key, arrayJson).commit();

        } catch (Exception e) {
            Log.w(tag, "putArray Gson exception: " + e);
            return false;
        }

        return true;
    }

    @SuppressLint("ApplySharedPref")
    public void putBoolean(Context context, String key, boolean value) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putBoolean(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    public void putInt(Context context, String key, int value) {
        SharedPreferences preferences = getPreferences(context);
        preferences.edit().putInt(key, value).commit();
    }

    @SuppressLint("ApplySharedPref")
    public boolean putIntArray(Context context, String key, ArrayList<Integer> array) {

        SharedPreferences preferences = getPreferences(context);

        try {
            Gson gson = new Gson();
            // A null array serializes as the JSON text null, which getIntArray later decodes back
            // to null.
            String arrayJson = gson.toJson(array);
            preferences.edit().putString(key, arrayJson).commit();

        } catch (Exception e) {
            Log.w(tag, "putIntArray Gson exception: " + e);
            return false;
        }

        return true;
    }

    @SuppressLint("ApplySharedPref")
    public void putString(Context context, String key, String value) {
        SharedPreferences preferences = getPreferences(context);
        // Storing null removes the key in SharedPreferences, so later reads fall back to the
        // default.
        preferences.edit().putString(key, value).commit();
    }
}
