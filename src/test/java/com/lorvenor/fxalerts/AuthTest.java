/*
 * Checks the start-up handshake and premium check against a scripted server. The init answer's
 * values land in AppPreferences. An update flag halts start-up before any authPurchase request. An
 * init answer missing a field leaves the authenticator IDLE until the next resume. Failing premium
 * checks map to numbered "Authentication Error" dialogs. The fake server's answers are keyed by
 * action name and built from the request JSON, so an answer can depend on what the app sent. Tests
 * share the QuoteClient singleton and the preferences, so a test running several cases calls
 * closeAll and resetState between them.
 */
package com.lorvenor.fxalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AuthTest extends AppTest {

    @Test
    public void handshakeStoresTheServerValuesAndAuthenticatesAFreeUser() throws Exception {
        MainActivity activity = startMain();
        AppPreferences preferences = AppPreferences.getInstance();
        // The assertions below read values written during the handshake, so the test first waits
        // until the authenticator reports AUTHENTICATED.
        waitFor("the premium check", () -> QuoteClient.getInstance().authenticator.getState()
                == PremiumAuthenticator.AuthState.AUTHENTICATED);

        assertEquals("Initializing...", ShadowToast.getTextOfLatestToast());
        // The expected reference is read from the init stub itself rather than written out, so the
        // test follows whatever devRefId the stub serves.
        assertEquals(stub("init", "").getString("devRefId"), preferences.getString(app, "refNo"));
        assertEquals("desk@alerts.example", preferences.getString(app, "supportEmail"));
        assertEquals("fxalerts_premium", preferences.getString(app, "iapProduct"));
        // the stub's licence check always answers the free tier
        assertFalse(QuoteClient.getInstance().authenticator.payload.premium);
        assertFalse(preferences.getBoolean(app, "premium"));
        // Robolectric's ShadowLog keeps the analytics log lines, so the user property sent for a
        // free user can be checked by its text.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("property premium=0")));
        // A free user sees the upgrade banner, and Settings is enabled once the check completes;
        // before that it stays disabled.
        assertTrue(visible(activity.getWindow().getDecorView(), R.id.upgradeRelativeLayout));
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.settingsMenuItem).isEnabled());
    }

    @Test
    public void anUpdateRequiredStopsTheStart() throws Exception {
        // The update flag is set only when the request's appVersion is 1.27, the version shown in
        // the version dialog, so the dialog also proves the version was sent.
        fakeServer().answers.put("init", r -> "{\"devRefId\":\"1\",\"supportEmail\":\"s\",\"iapProduct\":\"p\","
                + "\"appUpdateRequired\":\"" + (r.optString("appVersion").equals("1.27") ? "1" : "0") + "\"}");
        startMain();
        waitFor("the update dialog", () -> dialog() != null && dialog().isShowing());

        assertEquals("Update Required", title(dialog()));
        assertNotNull(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // No premium check runs once an update is required.
        assertEquals(0, fake.count("authPurchase"));
    }

    @Test
    public void anIncompleteInitAnswerIsRetriedOnTheNextResume() throws Exception {
        // Unlike the full init answer, this one has no iapProduct, and the app then neither toasts
        // nor starts the premium check.
        fakeServer().answers.put("init", r -> "{\"devRefId\":\"1\",\"supportEmail\":\"s\",\"appUpdateRequired\":\"0\"}");
        MainActivity activity = startMain();
        waitFor("the init request", () -> fake.count("init") == 1);
        // The pause and idle give a late toast or state change time to appear; without them the
        // absence checks below could pass only because nothing had run yet.
        Thread.sleep(500);
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(PremiumAuthenticator.AuthState.IDLE, QuoteClient.getInstance().authenticator.getState());

        // Stopping and starting a new MainActivity is the resume that must send init again.
        stop(activity);
        start(MainActivity.class, null);
        waitFor("a second init", () -> fake.count("init") == 2);
    }

    /**
     * Serves the given text as every authPurchase answer, starts the main screen and returns the
     * first dialog that shows, whose title carries the error code.
     */
    private AlertDialog authError(String authAnswer) throws Exception {
        fakeServer().answers.put("authPurchase", r -> authAnswer);
        startMain();
        waitFor("the auth error dialog", () -> dialog() != null && dialog().isShowing());
        return dialog();
    }

    @Test
    public void premiumCheckErrorsShowTheAuthErrorDialog() throws Exception {
        // no payload: 500; an incomplete payload: 400; no answer: 100
        assertEquals("Authentication Error: 500", title(authError("{\"result\":\"OK\"}")));
        closeAll();
        resetState();
        // The payload is JSON encoded inside a string, hence the doubled escapes; with this code
        // the dialog hides its retry button and the authenticator ends FAILED.
        AlertDialog incomplete = authError("{\"payload\":\"{\\\"premium\\\":\\\"0\\\"}\"}");
        assertEquals("Authentication Error: 400", title(incomplete));
        assertEquals(View.GONE, incomplete.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertEquals(PremiumAuthenticator.AuthState.FAILED, QuoteClient.getInstance().authenticator.getState());
        closeAll();
        resetState();
        assertEquals("Authentication Error: 100", title(authError("")));
        // Each of the three cases sent one premium check, and the count is not cleared by
        // resetState, so it totals three.
        assertTrue(fake.count("authPurchase") == 3);
    }

    @Test
    public void billingQueryFailureOffersTryAgain() throws Exception {
        fakeServer();
        startMain();
        waitFor("the premium check", () -> QuoteClient.getInstance().authenticator.getState()
                == PremiumAuthenticator.AuthState.AUTHENTICATED);
        // The listener is a private field of QuoteClient, read by reflection so the test can raise
        // billing error codes directly.
        QuoteClient.AuthListener listener = (QuoteClient.AuthListener) get(QuoteClient.getInstance(), "listener");

        // as PurchaseQueryHandler reports a failed billing query
        QuoteClient.getInstance().authenticator.setState(PremiumAuthenticator.AuthState.FAILED);
        listener.onError(200);
        AlertDialog dialog = dialog();
        assertEquals("Authentication Error: 200", title(dialog));
        // For code 200 the positive button retries, so clicking it must send a further
        // authPurchase request.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("a new premium check", () -> fake.count("authPurchase") >= 2);

        // Code 300 offers no retry: its positive button is hidden.
        listener.onError(300);
        assertEquals("Authentication Error: 300", title(dialog()));
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
    }

    @Test
    public void aPurchasePayloadIsPostedWithTheCheck() throws Exception {
        fakeServer();
        startMain();
        waitFor("the premium check", () -> fake.count("authPurchase") == 1);
        JSONObject request = fake.requests.stream().filter(r -> r.optString("action").equals("authPurchase"))
                .findFirst().get();
        // the unpaid billing stand-in owns nothing, so no purchase goes with it
        assertFalse(request.has("purchaseItem"));
        // The request also identifies the device with the id AppTest set up.
        assertEquals(deviceId, request.getString("deviceId"));
    }
}
