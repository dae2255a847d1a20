package com.lorvenor.fxalerts;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Posts one action to the alerts server: the action, an id of this device, what the include flags
 * ask for and the caller's data, as one JSON object. The server address is the "serverUrl"
 * setting, by default the string resource server_url.
 */
public class ApiClient extends PhpRequest {

    private final Context context;
    private String action;
    /** A silent request is not retried: nobody waits for it, and its caller tries again later. */
    private boolean silent = false;
    /** A background request may take longer, since no screen waits for it. */
    private boolean background = false;
    private boolean deviceInfo, appInfo, locale, timeZone, settings;

    public ApiClient(Context context) {
        this.context = context;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    public void includeDeviceInfo(boolean include) {
        deviceInfo = include;
    }

    public void includeAppInfo(boolean include) {
        appInfo = include;
    }

    public void includeLocale(boolean include) {
        locale = include;
    }

    public void includeTimeZone(boolean include) {
        timeZone = include;
    }

    public void includeSettings(boolean include) {
        settings = include;
    }

    public void sendRequest(String path, Map<String, Object> data, ResponseCallback callback) {
        AppPreferences preferences = AppPreferences.getInstance();
        Map<String, Object> request = new HashMap<>();
        request.put("action", action);
        request.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        if (deviceInfo) {
            request.put("deviceModel", Build.MODEL);
            request.put("osVersion", Build.VERSION.RELEASE);
        }
        if (appInfo) {
            try {
                request.put("appVersion", context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException ignored) {
                request.put("appVersion", "0");
            }
        }
        if (locale) {
            request.put("locale", Locale.getDefault().toString());
        }
        if (timeZone) {
            request.put("timeZone", TimeZone.getDefault().getID());
        }
        if (settings) {
            Map<String, Object> values = new HashMap<>();
            values.put("confirmDelete", preferences.getBoolean(context, "confirmDelete") ? "1" : "0");
            values.put("alertSoundFilename", preferences.getString(context, "alertSoundFilename"));
            request.put("settings", values);
        }
        if (data != null) {
            request.putAll(data);
        }
        post(preferences.getString(context, "serverUrl") + path, request,
                background ? 30000 : 10000, silent ? 0 : 2, callback);
    }
}
