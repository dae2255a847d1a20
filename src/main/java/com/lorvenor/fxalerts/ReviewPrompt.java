/*
 * Asks premium users for an app store review on a schedule kept in preferences under
 * reviewRequestTime. startIfDue starts a 30-second countdown once the stored time has passed, and
 * when it finishes a ReviewDialog is shown; each dialog choice pushes the next request time
 * forward and saves it. stop cancels the countdown and closes the dialog, and restart begins the
 * 30 seconds again only while the countdown is still running.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReviewPrompt {

    private final String tag = ReviewPrompt.class.getName();
    private CountDownTimer timer;
    private Activity activity;
    private ReviewDialog dialog;
    private boolean timerRunning = false;
    /**
     * Next time a review may be requested; null until read from preferences or set by
     * postponeRequest.
     */
    private Date requestTime;
    private SimpleDateFormat dateFormat;

    public ReviewPrompt(final Activity activity) {
        this.activity = activity;

        // The Z is a quoted literal, not a zone field; formatting and parsing both use the default
        // time zone, so stored values round-trip on the same device.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);

        // 30 seconds in total with a tick each second; the ticks only log.
        this.timer = new CountDownTimer(30000, 1000) {

            public void onTick(long millisUntilFinished) {
                Log.d(tag, "onTick");
            }

            public void onFinish() {
                Log.d(tag, "onFinish");
                // Cleared before the dialog appears, so stop and restart leave the finished timer
                // alone.
                timerRunning = false;

                dialog = new ReviewDialog(activity, new ReviewDialog.ReviewListener() {
                    @Override
                    public void onRemindLater() {
                        // 4 days
                        postponeRequest(4);
                    }

                    @Override
                    public void onRateNow() {
                        // 120 days
                        postponeRequest(120);

                        final Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                                        | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                                        | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        try {
                            activity.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            // If no app handles the market scheme, the store page opens over http
                            // instead.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName())));
                        }
                    }

                    @Override
                    public void onNoThanks() {
                        // 120 days
                        postponeRequest(120);
                    }
                });
                dialog.show();
            }
        };

        // An absent or unparseable value leaves requestTime null, which startIfDue treats as a
        // first visit and schedules 7 days out.
        String dateString = AppPreferences.getInstance().getString(activity, "reviewRequestTime");
        if (dateString != null) {
            try {
                requestTime = dateFormat.parse(dateString);
            } catch (ParseException e) {
                requestTime = null;
                Log.w(tag, "Date conversion failed");
            }
        }
    }

    /**
     * Called with 4, the request becomes due 4 calendar days from now, held in memory and saved
     * for the next launch.
     */
    private void postponeRequest(int days) {
        Date currentDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(currentDate);
        c.add(Calendar.DATE, days);
        Date date = c.getTime();
        requestTime = date;
        String newDateString = dateFormat.format(date);
        AppPreferences.getInstance().putString(activity, "reviewRequestTime", newDateString);
    }

    /**
     * Starts the countdown to the review dialog when a review request is due.
     */
    public void startIfDue() {

        // only premium users are asked for a review
        if (!AppPreferences.getInstance()
                .getBoolean(activity, "premium")) {
            return;
        }

        Date timeNow = new Date();

        // the first request is scheduled 7 days ahead

        if (requestTime == null) {
            postponeRequest(7);          // 7 days
        }
        // Right after a 7-day postpone the time lies in the future, so a first visit never starts
        // the timer.
        if (requestTime != null && timeNow.after(requestTime)) {
            // time for AlertDialog
            timer.start();
            timerRunning = true;
        }
    }

    /**
     * Stop requesting user review and cleanup
     */
    public void stop() {
        if (timerRunning) {
            timer.cancel();
            timerRunning = false;
        }
        // dialog keeps the last one shown and is never cleared, so the isShowing check limits
        // dismissal to a dialog still on screen.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Restart the countdown with the original time the timer was created with.
     */
    public void restart() {
        // Does nothing once the timer has finished or been stopped, so a dialog already shown is
        // not shown again.
        if (timerRunning) {
            timer.cancel();
            timer.start();
        }
    }
}
