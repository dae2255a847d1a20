/*
 * Holds process-wide state shared by the activities, such as the alert list and its stale flag,
 * and passes app lifecycle events on to registered listeners. onCreate initialises the messaging
 * library, the quote client and the preferences. It then loads the saved alert list, clears
 * notifications, and registers the quote client as the only lifecycle listener.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;

public class MyApplication extends Application {

    public interface AppLifecycleListener {
        void onBackground();
        void onForeground();
        void onActivityChanged(Activity activity, boolean isActive);
    }

    private final String logTag = getClass().getName();

    public int unreadCount = 0;
    public boolean isBusy = false;
    /**
     * Never null after onCreate: either the saved list or a new empty one.
     */
    public ArrayList<Alert> alertItems = null;
    /**
     * Starts true, so the main screen's first start reloads once connected. Cleared when
     * MainActivity receives a load result.
     */
    public boolean alertsStale = true;
    public String lastMessage = null;
    public String fcmToken = null;
    /** The push token the server has confirmed; null until an upload succeeds. */
    public String uploadedFcmToken = null;
    public boolean alertShown = false;

    /**
     * Filled only through addListener, which onCreate calls once.
     */
    private ArrayList<AppLifecycleListener> lifecycleListeners = new ArrayList<>();

    @Override
    public void onCreate()
    {
        super.onCreate();

        FirebaseApp.initializeApp(this);

        // initialize quote client
        QuoteClient.getInstance().init(getApplicationContext());

        // load the preference defaults
        AppPreferences.getInstance().loadDefaults(getApplicationContext());

        // make sure there is an alert list
        alertItems = AppPreferences.getInstance().getAlerts(getApplicationContext(), "alerts");
        // A null result is replaced by an empty list, so readers can call size() without a null
        // check.
        if (alertItems == null)
        {
            // if these were not yet set up...
            alertItems = new ArrayList<>();
        }

        // clear all notifications
        NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notifyManager != null)
        {
            // Any exception from cancelAll is logged and ignored, so start-up continues.
            try {
                notifyManager.cancelAll();
            } catch (Exception ignored) {
                Log.w(logTag, "notifyManager.cancelAll exception");
            }
        }

        AnalyticsHelper.getInstance().init(this);

        // Registered after QuoteClient.init above, so the client is initialised before it receives
        // lifecycle calls.
        addListener(QuoteClient.getInstance());
    }

    private void addListener(AppLifecycleListener appLifecycleListener) {
        lifecycleListeners.add(appLifecycleListener);
    }

    public void notifyBackground() {
        for(AppLifecycleListener l: lifecycleListeners)
            l.onBackground();
    }

    public void notifyForeground() {
        for(AppLifecycleListener l: lifecycleListeners)
            l.onForeground();
    }

    /**
     * The created argument is passed through as each listener's isActive.
     */
    public void  notifyActivityChanged(Activity activity, boolean created) {
        for(AppLifecycleListener l: lifecycleListeners)
            l.onActivityChanged(activity, created);
    }
}
