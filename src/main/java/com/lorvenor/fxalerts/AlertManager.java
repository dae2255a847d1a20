/*
 * Keeps the alert list held by MyApplication in step with a server, and shows incoming push
 * messages as alert dialogs with sound. saveAlert, getAlerts and deleteAlerts each send one action
 * to the same endpoint through ApiClient. Their callbacks then change the shared list in place,
 * persist it with AppPreferences, log analytics and answer the caller's listener with either a
 * result or an integer error code. register attaches two local broadcast receivers and makes sure
 * the current push token has reached the server. unregister detaches the receivers, stops sound
 * and closes open dialogs. State shared across instances lives on MyApplication: alertItems,
 * fcmToken, uploadedFcmToken and alertShown.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Each instance is bound to one Activity, which supplies the Application object, the context for
 * preferences and requests, the layout inflater and the window the alert dialogs appear in.
 */
public class AlertManager {

    public interface AlertEventListener {
        /**
         * The alert is null when the broadcast carried no alertId extra or when no item in the
         * current shared list has that id.
         */
        void onAlertFired(Alert alert);
        /**
         * Called when notifications are disabled for the app.
         */
        void onNotificationsDisabled();
    }
    /**
     * onError gets 100 for a null response and 500 when the result is not OK or alertId is absent.
     * It gets 600 when alertId does not parse or is not positive.
     */
    public interface SaveAlertListener {
        void onError(int code);
        void onAlertSaved(Alert alert);
    }
    /**
     * unchanged is true when the server reported alertsUnchanged; the list passed is then the
     * cached shared list. Errors are 100, 500 or 700, with 700 meaning the hash of the received
     * alerts did not match.
     */
    public interface GetAlertsListener {
        void onError(int code);
        void onAlertsLoaded(ArrayList<Alert> alerts, boolean unchanged);
    }
    /**
     * The ids passed are those the server reported as deleted, which may differ from those
     * requested and may be empty.
     */
    public interface DeleteAlertsListener {
        void onError(int code);
        void onAlertsDeleted(ArrayList<Integer> alertIds);
    }

    private Activity activity;

    /**
     * Both receivers are built in the constructor but only receive broadcasts between register and
     * unregister.
     */
    private BroadcastReceiver tokenReceiver;
    private BroadcastReceiver messageReceiver;
    /**
     * Each dialog the message receiver creates is appended here and stays until unregister clears
     * the list, even after the user dismisses it.
     */
    private final ArrayList<AlertDialog> alertDialogs = new ArrayList<>();
    /**
     * Set by register; the message receiver reads it at the moment each broadcast arrives, so a
     * later register changes who is told.
     */
    private AlertEventListener listener;
    private final String logTag = AlertManager.class.getName();

    /**
     * Find alert with the same ID in arrayList
     * @return item index (or -1 if not found)
     */
    private int indexOfAlert(ArrayList<Alert> alerts, Alert alert) {
        // Linear scan by id equality, e.g. ids [3, 7, 9] and an alert with id 7 give index 1; an
        // unmatched id gives -1.
        for (int i=0; i<alerts.size(); i++) {
            if (alerts.get(i).getId().equals(alert.getId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Searches the shared MyApplication list at call time and returns null when nothing matches,
     * so a fired alert may reach the listener as null.
     */
    private Alert findAlertById(Integer alertId) {
        MyApplication application = (MyApplication)activity.getApplication();
        for (Alert alert : application.alertItems) {
            if (alert.getId().equals(alertId)) {
                return alert;
            }
        }
        return null;
    }

    private void reportAlertCount(ArrayList<Alert> items) {
        // A null list is ignored; otherwise the count is sent as text, e.g. 4 items become "4".
        if (items == null) {
            return;
        }
        AnalyticsHelper.getInstance().setUserProperty("alert_count", String.valueOf(items.size()));
    }
    private void reportDeleteAlert(int count) {
        Bundle params = new Bundle();
        params.putInt("count", count);
        AnalyticsHelper.getInstance().logEvent("delete_alert", params);
    }
    private void reportSaveAlert(String symbol) {
        Bundle params = new Bundle();
        params.putString("symbol", symbol);
        AnalyticsHelper.getInstance().logEvent("save_alert", params);
    }
    /**
     * Sends {settings: {fcmToken, notificationChannel?}}. uploadedFcmToken is recorded only on an
     * OK reply, so a failed upload is retried by the next register.
     */
    private void uploadFcmToken(String fcmToken) {
        Map<String,Object> requestData = new HashMap<String,Object>();
        Map<String,String> data = new HashMap<>();
        data.put("fcmToken", fcmToken);
        requestData.put("settings", data);
        // Notification channels exist only from API 26. getNotificationChannel returns null when
        // the app has not created that channel, and the channel key is then left out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                NotificationChannel channel = notificationManager.getNotificationChannel(
                        activity.getResources().getString(R.string.default_notification_channel_id));
                if (channel != null && channel.getId() != null) {
                    data.put("notificationChannel", channel.getId());
                }
            }
        }
        ApiClient apiClient = new ApiClient(activity);
        apiClient.setAction("clientSettings");
        apiClient.setSilent(true);
        apiClient.setBackground(true);
        apiClient.sendRequest("fxaa-activity.php", requestData, new PhpRequest.ResponseCallback() {
            @Override
            public void onResponse(Map<String, Object> params) {
                // Recording the token here is what lets register skip the upload when the cached
                // token is unchanged.
                if (params != null && params.containsKey("result") && params.get("result").equals("OK")) {
                    ((MyApplication)activity.getApplication()).uploadedFcmToken = fcmToken;
                }
            }
        });
    }

    /**
     * Sends the requested ids. The local list is pruned only for the ids the server echoes back,
     * so ids it refused stay in the shared list and in storage.
     */
    public void deleteAlerts(ArrayList<Integer> alertIds, final DeleteAlertsListener listener) {
        ApiClient apiClient = new ApiClient(activity);
        apiClient.setAction("deleteAlerts");
        Map<String,Object> requestData = new HashMap<String,Object>();
        requestData.put("alertIds", alertIds);
        final ArrayList<Alert> alerts = ((MyApplication)activity.getApplication()).alertItems;
        apiClient.sendRequest("fxaa-activity.php", requestData, new PhpRequest.ResponseCallback() {
            // Removes only the first match and stops there, which keeps the loop index valid after
            // the removal shifts later items.
            void removeAlertById(Integer alertId) {
                for (int i=0; i<alerts.size(); i++) {
                    if (alerts.get(i).getId().equals(alertId)) {
                        alerts.remove(i);
                        return;
                    }
                }
            }
            @Override
            public void onResponse(Map<String, Object> params) {
                // return values should be: {result, alertIds}
                if (params == null) {
                    if (listener != null) {
                        listener.onError(100);
                    }
                } else if (params.containsKey("result") && params.get("result").equals("OK") && params.containsKey("alertIds") && params.get("alertIds") instanceof String) {
                    Gson gson = new Gson();
                    ArrayList<Integer> deletedIds = gson.fromJson((String)params.get("alertIds"), new TypeToken<ArrayList<Integer>>() {}.getType());
                    // With an empty reply list nothing is persisted or logged, but the listener
                    // still receives the empty list.
                    if (deletedIds.size() > 0) {
                        for (Integer alertId : deletedIds) {
                            removeAlertById(alertId);
                        }
                        AppPreferences.getInstance().putAlerts(activity, "alerts", alerts);
                        reportDeleteAlert(deletedIds.size());
                        reportAlertCount(alerts);
                    }
                    if (listener != null) {
                        listener.onAlertsDeleted(deletedIds);
                    }
                } else if (listener != null) {
                    listener.onError(500);
                }
            }
        });

    }

    /**
     * Uses its activity parameter for the request, preferences and Application instead of the
     * field. It sends the stored MD5 so the server can answer with alertsUnchanged instead of a
     * full list.
     */
    public void getAlerts(Activity activity, final GetAlertsListener listener) {
        ApiClient apiClient = new ApiClient(activity);
        apiClient.setAction("getAlerts");
        Map<String,Object> requestData = new HashMap<String,Object>();
        requestData.put("alertMD5", AppPreferences.getInstance().getString(activity, "alertsMD5"));
        final ArrayList<Alert> alerts = ((MyApplication)activity.getApplication()).alertItems;
        apiClient.sendRequest("fxaa-activity.php", requestData, new PhpRequest.ResponseCallback() {
            @Override
            public void onResponse(Map<String, Object> params) {
                // return values should be: {alertMD5, alerts[]}
                if (params == null) {
                    if (listener != null) {
                        listener.onError(100);
                    }
                } else if (params.containsKey("result") && params.get("result").equals("OK")) {
                    // Only the presence of alertsUnchanged is checked, not its value; the shared
                    // list is returned as it stands.
                    if (params.containsKey("alertsUnchanged")) {
                        // no need to update
                        if (listener != null) {
                            listener.onAlertsLoaded(alerts, true);
                            reportAlertCount(alerts);
                        }
                    } else if (params.containsKey("alerts") && params.containsKey("alertMD5")) {
                        String md5 = (String)params.get("alertMD5");
                        // The hash is computed on the raw JSON text before parsing. On a mismatch
                        // the client returns 700, and the shared list and stored MD5 stay
                        // untouched.
                        String calculatedMd5 = Md5Util.md5((String)params.get("alerts"));
                        if (md5.equals(calculatedMd5)) {
                            try {
                                Gson gson = new Gson();
                                // A parse failure here or in the loop is caught below and reported
                                // as 500.
                                ArrayList<Map<String,String>> data = gson.fromJson((String)params.get("alerts"), new TypeToken<ArrayList<Map<String,String>>>(){}.getType());
                                // The shared list is cleared and refilled rather than replaced, so
                                // every holder of the MyApplication list sees the new contents.
                                // Items that fromMap rejects are dropped without an error.
                                alerts.clear();
                                for (Map<String,String> item : data) {
                                    Alert alert = new Alert();
                                    if (alert.fromMap(item)) {
                                        alerts.add(alert);
                                    }
                                }
                                AppPreferences.getInstance().putAlerts(activity, "alerts", alerts);
                                // The hash is stored after the list, so the next getAlerts sends
                                // the hash that matches what was just persisted.
                                AppPreferences.getInstance().putString(activity, "alertsMD5", md5);
                                if (listener != null) {
                                    listener.onAlertsLoaded(alerts, false);
                                    reportAlertCount(alerts);
                                }
                            } catch (Exception ex) {
                                Log.w(logTag, "getAlerts GSON exception: " + ex);
                                if (listener != null) {
                                    listener.onError(500);
                                }
                            }
                        } else if (listener != null){
                            listener.onError(700);
                        }
                    } else if (listener != null) {
                        listener.onError(500);
                    }
                } else if (listener != null) {
                    listener.onError(500);
                }
            }
        });
    }

    /**
     * The server replies with the alert's id as a String. That id is written into the passed Alert
     * object itself, which is then stored in the shared list.
     */
    public void saveAlert(Alert alert, final SaveAlertListener listener) {
        ApiClient apiClient = new ApiClient(activity);
        apiClient.setAction("saveAlert");
        Map<String,Object> requestData = new HashMap<>();
        requestData.put("alert", alert.toMap());
        final ArrayList<Alert> alerts = ((MyApplication)activity.getApplication()).alertItems;
        apiClient.sendRequest("fxaa-activity.php", requestData, new PhpRequest.ResponseCallback() {
            @Override
            public void onResponse(Map<String, Object> params) {
                if (params == null) {
                    if (listener != null) {
                        listener.onError(100);
                    }
                } else if (params.containsKey("result") && params.get("result").equals("OK") && params.containsKey("alertId")) {
                    try {
                        // For example "abc" throws and yields 600, and "0" or "-3" fail the check
                        // below and also yield 600.
                        int alertId = Integer.parseInt((String)params.get("alertId"));
                        if (alertId > 0) {
                            alert.setId(alertId);
                            int i = indexOfAlert(alerts, alert);
                            // Editing an alert whose id is already listed replaces it at the same
                            // index. A new id is appended, and the count is reported only then,
                            // because only then does the size change.
                            if (i >= 0) {
                                // replace existing alert with the same Id
                                alerts.set(i, alert);
                            } else {
                                // add to alerts array
                                alerts.add(alert);
                                reportAlertCount(alerts);
                            }
                            AppPreferences.getInstance().putAlerts(activity, "alerts", alerts);
                            // Persisted and logged on both paths, so an edit counts as a save
                            // event too.
                            reportSaveAlert(alert.getSymbol());
                            if (listener != null) {
                                listener.onAlertSaved(alert);
                            }
                        } else if (listener != null){
                            listener.onError(600);
                        }
                    } catch (NumberFormatException ex) {
                        if (listener != null) {
                            listener.onError(600);
                        }
                    }
                } else if (listener != null) {
                    listener.onError(500);
                }
            }
        });
    }

    /**
     * Only builds the receivers; nothing listens until register is called.
     */
    public AlertManager(final Activity activity) {
        this.activity = activity;
        tokenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(logTag, "fcmTokenReceiver: onReceive");
                // A broadcast without a token extra is ignored. Otherwise the token is cached on
                // the Application and uploaded at once.
                if (intent != null) {
                    MyApplication application = (MyApplication)activity.getApplication();
                    String fcmToken = intent.getStringExtra("token");
                    if (fcmToken != null) {
                        application.fcmToken = fcmToken;
                        uploadFcmToken(fcmToken);
                    }
                }
            }
        };
        messageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(logTag, "fcmMessageReceiver: onReceive");
                // Messages lacking either title or body are ignored entirely, with no sound,
                // dialog or callback.
                if (intent.hasExtra("title") && intent.hasExtra("body")) {
                    String title = intent.getStringExtra("title");
                    String body = intent.getStringExtra("body");
                    Alert alert = null;
                    if (intent.hasExtra("alertId")) {
                        // The default of -1 is used only if the extra exists but is not an int.
                        Integer alertId = intent.getIntExtra("alertId", -1);
                        alert = findAlertById(alertId);
                    }
                    String fileName = AppPreferences.getInstance().getString(activity, "alertSoundFilename");
                    // Playback starts before the dialog is built and is stopped by the dismiss
                    // listener below or by unregister.
                    SoundPlayer.getInstance().play(activity, fileName);
                    final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                    alertDialogs.add(alertDialog);
                    ViewGroup container = activity.findViewById(android.R.id.content);
                    // The content view's first child is passed only for layout parameters;
                    // attachToRoot false leaves adding the view to the dialog.
                    View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_alert_message, (ViewGroup) container.getChildAt(0), false);
                    TextView titleTextView = dialogView.findViewById(R.id.messageTitleTextView);
                    TextView bodyTextView = dialogView.findViewById(R.id.messageBodyTextView);
                    titleTextView.setText(title);
                    // A body that is empty or only whitespace is replaced by the default string
                    // resource.
                    if (body.trim().equals("")) {
                        bodyTextView.setText(R.string.default_alert_body);
                    }
                    else {
                        bodyTextView.setText(body);
                    }
                    // A tap anywhere on the custom view closes the dialog, which in turn stops the
                    // sound.
                    dialogView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.setView(dialogView);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogIface) {
                            // need to stop audio playback
                            SoundPlayer.getInstance().stop();
                        }
                    });
                    alertDialog.show();
                    ((MyApplication)activity.getApplication()).alertShown = true;
                    // The listener is told after the dialog is showing and the Application flag is
                    // set.
                    if (listener != null) {
                        listener.onAlertFired(alert);
                    }
                }
            }
        };
    }

    public void register(AlertEventListener listener) {
        // The listener is stored before the receivers are attached, so the first broadcast already
        // sees it.
        this.listener = listener;
        LocalBroadcastManager.getInstance(activity).registerReceiver(tokenReceiver, new IntentFilter("fcmTokenReceiver"));
        LocalBroadcastManager.getInstance(activity).registerReceiver(messageReceiver, new IntentFilter("onMessageReceived"));
        // Checked on every register, so the listener is told again each time while notifications
        // stay disabled.
        if (!androidx.core.app.NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            if (listener != null) {
                listener.onNotificationsDisabled();
            }
        }
        // re-upload token if it was changed
        MyApplication application = (MyApplication)activity.getApplication();
        // With no cached token, Firebase is asked asynchronously and the result is cached and
        // uploaded. Otherwise the cached token is uploaded only if it differs from the last one
        // the server accepted.
        if (application.fcmToken == null) {
            // Get FCM token first
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                @Override
                public void onSuccess(InstanceIdResult instanceIdResult) {
                    Log.d(logTag, "FirebaseInstanceId: addOnSuccessListener");
                    if (instanceIdResult != null) {
                        MyApplication application = (MyApplication)activity.getApplication();
                        String fcmToken = instanceIdResult.getToken();
                        if (fcmToken != null) {
                            application.fcmToken = fcmToken;
                            uploadFcmToken(fcmToken);
                        }
                    }
                }
            });
        } else {
            // FCM token is cached in application OBJECT scope
            String fcmToken = application.fcmToken;
            // For example, cached "B" with uploaded "A" or null triggers an upload; cached "B"
            // with uploaded "B" does not.
            if (application.uploadedFcmToken == null || !fcmToken.equals(application.uploadedFcmToken)) {
                uploadFcmToken(fcmToken);
            }
        }
    }

    /**
     * Removes both receivers and stops playback. It also closes every alert dialog still showing.
     */
    public void unregister() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(tokenReceiver);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(messageReceiver);
        SoundPlayer.getInstance().stop();
        // Each dismiss also fires the dialog's dismiss listener, which stops the sound again.
        for (AlertDialog alertDialog : alertDialogs) {
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
        // Emptying the list releases the dialogs and their views, leaving the manager ready for
        // another register.
        alertDialogs.clear();
    }
}
