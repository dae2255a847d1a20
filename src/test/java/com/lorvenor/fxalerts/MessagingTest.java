/*
 * Exercises push messages handled by MyFirebaseMessagingService and the upload of push tokens. A
 * message with a notification part shows a dialog, loops the alert sound until the dialog is
 * dismissed, sets alertShown and reloads the alerts. A new token is posted in a clientSettings
 * request, and uploadedFcmToken moves only when the server accepts it, while fcmToken always takes
 * the newest.
 */
package com.lorvenor.fxalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashMap;
import java.util.Map;

public class MessagingTest extends AppTest {

    @Before
    public void sounds() {
        // Gives every sound source a length of 1000 ms and no preparation delay, so the shadow
        // MediaPlayer can prepare and play the alert sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private static MediaPlayer player() throws Exception {
        // SoundPlayer keeps its MediaPlayer in a private field, read by reflection; the tests
        // expect null once the sound has stopped.
        return (MediaPlayer) get(SoundPlayer.getInstance(), "player");
    }

    private static MyFirebaseMessagingService service() {
        // Each call creates a new service instance and runs its onCreate.
        return Robolectric.setupService(MyFirebaseMessagingService.class);
    }

    @Test
    public void anIncomingAlertShowsPlaysUntilDismissedAndReloads() throws Exception {
        fakeServerWithFeed();
        connectedMain();
        // The count is taken before the message, so the wait below only passes on a reload the
        // message caused.
        long loads = fake.count("getAlerts");
        Map<String, String> data = new HashMap<>();
        data.put("alertId", "12");

        // Title and body form the notification part; alertId travels in the data map.
        service().onMessageReceived(new RemoteMessage("EURUSD reached 1.1", "Bid 1.10002", data));
        idle();
        AlertDialog dialog = dialog();
        assertTrue(dialog.isShowing());
        assertEquals("EURUSD reached 1.1", text(dialog.getWindow().getDecorView(), R.id.messageTitleTextView));
        assertEquals("Bid 1.10002", text(dialog.getWindow().getDecorView(), R.id.messageBodyTextView));
        assertTrue(player().isPlaying() && player().isLooping());
        assertTrue(((MyApplication) app).alertShown);
        waitFor("the reload", () -> fake.count("getAlerts") > loads);

        ((android.view.View) dialog.findViewById(R.id.messageTitleTextView).getParent()).performClick();
        // Tapping the parent of the title view dismisses the dialog, and dismissal releases the
        // player.
        idle();
        assertFalse(dialog.isShowing());
        assertNull(player());

        // a blank body shows the default text; a message without a notification part shows nothing
        service().onMessageReceived(new RemoteMessage("GBPUSD", "  ", new HashMap<>()));
        idle();
        assertEquals("Your price alert has been triggered.", text(dialog().getWindow().getDecorView(), R.id.messageBodyTextView));
        AlertDialog shown = dialog();
        shown.dismiss();
        service().onMessageReceived(new RemoteMessage(null, null, data));
        idle();
        // The latest dialog is still the dismissed one, so no new dialog was made and no sound
        // started.
        assertEquals(shown, dialog());
        assertNull(player());
    }

    @Test
    public void disabledNotificationsAreWarnedAbout() {
        useServer(CLOSED);
        // The shadow NotificationManager reports notifications as disabled, which the main screen
        // warns about on start.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        startMain();
        assertEquals("Warning: Notifications Disabled", title(dialog()));
    }

    @Test
    public void pushTokensAreUploadedAndMarked() throws Exception {
        fakeServer();
        service();
        startMain();
        MyApplication application = (MyApplication) app;
        waitFor("the instance id upload", () -> application.uploadedFcmToken != null);
        // The first upload sends the token the app obtained at start.
        assertEquals(application.fcmToken, application.uploadedFcmToken);

        service().onNewToken("token-2");
        waitFor("the new token upload", () -> "token-2".equals(application.uploadedFcmToken));
        JSONObject settings = fake.requests.get(fake.requests.size() - 1).getJSONObject("settings");
        assertEquals("token-2", settings.getString("fcmToken"));
        // The notification channel name goes with the token in the same settings object.
        assertEquals("fx_alerts", settings.getString("notificationChannel"));

        // An ERROR result counts as a refused upload.
        fake.answers.put("clientSettings", r -> "{\"result\":\"ERROR\"}");
        service().onNewToken("token-3");
        // The refused upload changes no field worth polling, so the wait looks for the request
        // itself.
        waitFor("the refused upload", () -> fake.requests.get(fake.requests.size() - 1).toString().contains("token-3"));
        idle();
        assertEquals("token-3", application.fcmToken);
        assertEquals("token-2", application.uploadedFcmToken);
    }
}
