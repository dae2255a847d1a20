/*
 * Covers main-screen behaviour that needs no live server: alerts saved by an earlier run, and the
 * menu before quotes and the premium check arrive. It also covers the version dialog, the support
 * mail intent, and when the review prompt appears. Most tests point the app at CLOSED so no server
 * answers. Review timing is read back from the reviewRequestTime preference and turned into whole
 * days from now.
 */
package com.lorvenor.fxalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppTest {

    /** Alerts saved by an earlier run, present before the app starts; no server answers. */
    public static class RestartedApp extends MyApplication {
        @Override
        public void onCreate() {
            // Defaults and saved alerts are written before super.onCreate so they are already in
            // place when the application starts up.
            AppPreferences.getInstance().loadDefaults(this);
            AppPreferences.getInstance().putString(this, "serverUrl", CLOSED);
            ArrayList<Alert> saved = new ArrayList<>();
            saved.add(AlertTest.alert(4, "EURUSD", "1.2", null));
            // The second alert carries a time and is the one listed under Triggered Alerts; the
            // first, with null, is pending.
            saved.add(AlertTest.alert(5, "US30", "39000", "2026-01-02T03:04:05+0000"));
            AppPreferences.getInstance().putAlerts(this, "alerts", saved);
            super.onCreate();
        }
    }

    @Test
    @Config(application = RestartedApp.class)
    public void startShowsSavedAlertsMenuAndStatusDot() {
        MainActivity activity = startMain();

        assertEquals("tethys", AppPreferences.getInstance().getString(app, "alertSoundFilename"));
        assertTrue(AppPreferences.getInstance().getBoolean(app, "confirmDelete"));
        java.util.List<String> rows = rows(activity);
        // Four rows: each section header followed by its one alert, triggered first.
        assertEquals(4, rows.size());
        assertEquals("Triggered Alerts", rows.get(0));
        assertTrue(rows.get(1), rows.get(1).startsWith("US30 Bid 39000"));
        assertEquals("Pending Alerts", rows.get(2));
        assertTrue(rows.get(3), rows.get(3).startsWith("EURUSD Bid 1.2"));

        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.indicatorItem).getActionView().findViewById(R.id.indicatorImageView));
        assertFalse("Add waits for quotes", menu.findItem(R.id.addItem).isVisible());
        assertTrue(menu.findItem(R.id.progressItem).isVisible());
        assertFalse("Settings wait for the premium check", menu.findItem(R.id.settingsMenuItem).isEnabled());
        // The store and rate items stay hidden on start.
        assertFalse(menu.findItem(R.id.storeMenuItem).isVisible());
        assertFalse(menu.findItem(R.id.rateReviewMenuItem).isVisible());
    }

    @Test
    public void versionInfoShowsVersionAndCopyright() {
        useServer(CLOSED);
        MainActivity activity = startMain();
        shadowOf(activity).clickMenuItem(R.id.versionInfoMenuItem);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The year is read from the current calendar, so the expected text matches in any year.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals("FX Alerts Version 1.27 \u00a9 " + year + " Example Apps Ltd.",
                texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void contactSupportMailsTheStoredAddressWithTheReference() {
        useServer(CLOSED);
        AppPreferences.getInstance().putString(app, "supportEmail", "help@app.example");
        AppPreferences.getInstance().putString(app, "refNo", "1042");
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "Compose";
        // Registers a mail handler for SENDTO mailto intents, so a lookup for one by the app finds
        // it.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mailApp);
        MainActivity activity = startMain();

        shadowOf(activity).clickMenuItem(R.id.contactSupportMenuItem);

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("help@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject embeds the stored refNo after "#".
        assertEquals("Support Request (Ref: #1042)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Parses a stored time with the pattern yyyy-MM-dd'T'HH:mm:ss'Z', in which Z is a literal
     * letter, not a zone.
     */
    private static Date stored(String key) throws Exception {
        String text = AppPreferences.getInstance().getString(org.robolectric.RuntimeEnvironment.getApplication(), key);
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).parse(text);
    }

    private static long daysAhead(Date date) {
        // Rounds to the nearest day, so a time four days ahead, less the seconds the test took,
        // still gives 4; a past time gives a negative count.
        return Math.round((date.getTime() - System.currentTimeMillis()) / (double) TimeUnit.DAYS.toMillis(1));
    }

    @Test
    public void reviewPromptShowsForDuePremiumUsersAndPostpones() throws Exception {
        useServer(CLOSED);
        AppPreferences.getInstance().putBoolean(app, "premium", true);
        // A request time long in the past makes the prompt due as soon as it is checked.
        AppPreferences.getInstance().putString(app, "reviewRequestTime", "2020-01-01T00:00:00Z");
        MainActivity activity = startMain();

        // The prompt shows after a delay between 29 and 31 seconds of main-looper time: idling 29
        // seconds shows nothing, two more show the dialog.
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog() instanceof ReviewDialog);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Dialog review = ShadowDialog.getLatestDialog();
        assertTrue(review instanceof ReviewDialog && review.isShowing());
        review.findViewById(R.id.remindMeLatterButton).performClick();
        assertFalse(review.isShowing());
        // Remind me later moves the next request four days ahead.
        assertEquals(4, daysAhead(stored("reviewRequestTime")));

        // a new prompt, once due again: the other two choices wait 120 days
        for (int button : new int[]{R.id.noThanksButton, R.id.rateItNowButton}) {
            // Each pass makes the prompt due again and arms it through a new ReviewPrompt, without
            // restarting the activity.
            AppPreferences.getInstance().putString(app, "reviewRequestTime", "2020-01-01T00:00:00Z");
            new ReviewPrompt(activity).startIfDue();
            shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
            ShadowDialog.getLatestDialog().findViewById(button).performClick();
            assertEquals(120, daysAhead(stored("reviewRequestTime")));
        }
        // The market intent comes from Rate it now; reading it first also shows that No thanks
        // started no activity of its own.
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.lorvenor.fxalerts", market.getDataString());
    }

    @Test
    public void reviewPromptWaitsAWeekAtFirstAndSkipsFreeUsers() throws Exception {
        useServer(CLOSED);
        AppPreferences.getInstance().putBoolean(app, "premium", true);
        MainActivity activity = startMain();
        // A premium user with no stored time gets a first request set seven days out.
        assertEquals(7, daysAhead(stored("reviewRequestTime")));

        AppPreferences.getInstance().putBoolean(app, "premium", false);
        AppPreferences.getInstance().putString(app, "reviewRequestTime", "2020-01-01T00:00:00Z");
        new ReviewPrompt(activity).startIfDue();
        shadowOf(Looper.getMainLooper()).idleFor(31, TimeUnit.SECONDS);
        // A free user gets no prompt even when one is due.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ReviewDialog);
    }

    @Test
    public void hiddenRateItemOpensTheReviewDialog() {
        useServer(CLOSED);
        MainActivity activity = startMain();
        // The rate item is hidden, but a click through the shadow menu still opens the review
        // dialog.
        shadowOf(activity).clickMenuItem(R.id.rateReviewMenuItem);
        Dialog review = ShadowDialog.getLatestDialog();
        assertTrue(review instanceof ReviewDialog && review.isShowing());
        review.findViewById(R.id.rateItNowButton).performClick();
        assertEquals("market://details?id=com.lorvenor.fxalerts",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
