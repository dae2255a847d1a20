package com.lorvenor.fxalerts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;

/**
 * Base of the app's screens. While visible it listens to QuoteClient and AlertManager and hands
 * their events to the on… methods that subclasses override. It tells MyApplication when a screen
 * resumes and when the app as a whole goes to the background or comes back.
 */
public class CustomActivity extends AppCompatActivity
        implements QuoteClient.QuoteListener, AlertManager.AlertEventListener {

    /** Screens of this app that are started; 0 means the app is in the background. */
    private static int startedCount = 0;
    /** Set when the app comes back from the background, until the next resume. */
    private static boolean returning = false;

    protected AlertManager alertManager;
    protected boolean isPaused = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        alertManager = new AlertManager(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (startedCount++ == 0) {
            returning = true;
            ((MyApplication) getApplication()).notifyForeground();
        }
        QuoteClient.getInstance().addListener(this);
        alertManager.register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
        boolean fromBackground = returning;
        returning = false;
        ((MyApplication) getApplication()).notifyActivityChanged(this, fromBackground);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        QuoteClient.getInstance().removeListener(this);
        alertManager.unregister();
        // a rotation restarts the screen at once: the app stays in the foreground
        if (--startedCount == 0 && !isChangingConfigurations()) {
            ((MyApplication) getApplication()).notifyBackground();
        }
    }

    // QuoteClient.QuoteListener

    @Override
    public void onStateChanged(QuoteClient.ConnectionState state) {
        onConnectionStateChanged(state);
    }

    @Override
    public void onQuotesLoaded(Map<String, Quote> quotes) {
        onQuotesUpdated(quotes);
    }

    @Override
    public void onQuotesUpdated(Map<String, Quote> quotes) {
    }

    /** The data token has expired: a fresh premium check brings a new one. */
    @Override
    public void onDisconnected() {
        if (!isPaused) {
            QuoteClient.getInstance().authenticate(this);
        }
    }

    public void onConnectionStateChanged(QuoteClient.ConnectionState state) {
    }

    // AlertManager.AlertEventListener

    @Override
    public void onAlertFired(Alert alert) {
        onAlertTriggered(alert);
    }

    public void onAlertTriggered(Alert alert) {
    }

    @Override
    public void onNotificationsDisabled() {
    }
}
