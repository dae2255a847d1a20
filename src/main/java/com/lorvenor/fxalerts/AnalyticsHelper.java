/*
 * Single shared wrapper around Firebase Analytics. Until init is given a context, logEvent and
 * setUserProperty do nothing and their calls are dropped.
 */
package com.lorvenor.fxalerts;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

class AnalyticsHelper {
    private final static AnalyticsHelper INSTANCE = new AnalyticsHelper();
    private FirebaseAnalytics analytics;

    private AnalyticsHelper() {

    }

    static AnalyticsHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Call once early so later events reach Firebase.
     */
    public void init(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String eventType, Bundle bundle) {
        if (analytics != null) {
            analytics.logEvent(eventType, bundle);
        }
    }

    public void setUserProperty(String name, String value) {
        if (analytics != null) {
            analytics.setUserProperty(name, value);
        }
    }
}
