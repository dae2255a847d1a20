/*
 * Robolectric tests that drive the app from MainActivity into the store, settings and help screens
 * and check what each screen shows and stores. The helper authenticated() starts the main activity
 * and waits until the premium authenticator reports AUTHENTICATED. The helper store() then opens
 * the store and waits until the product has loaded. PaidBilling.set switches the billing stub
 * between unpaid and paid, and fake records the requests sent to the fake server. Both helpers
 * must run in that order, because the store expects a finished premium check.
 */
package com.lorvenor.fxalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.webkit.WebView;
import android.widget.Button;

import com.android.billingclient.api.PaidBilling;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StoreSettingsHelpTest extends AppTest {

    /**
     * The paid flag lives in static stub state, so it is cleared after each test to keep a paid
     * test from leaking into the next one.
     */
    @After
    public void unpaid() {
        PaidBilling.set(false);
    }

    private MainActivity authenticated() {
        MainActivity main = startMain();
        // The state is polled through the QuoteClient singleton, so the check stays valid when the
        // main activity is started again.
        waitFor("the premium check", () -> QuoteClient.getInstance().authenticator.getState()
                == PremiumAuthenticator.AuthState.AUTHENTICATED);
        return main;
    }

    private StoreActivity store(MainActivity main) {
        main.findViewById(R.id.upgradeButton).performClick();
        StoreActivity store = startNext(main, StoreActivity.class);
        // The buy button is enabled only after the product details have arrived, so later clicks
        // never run before the store is ready.
        waitFor("the product", () -> store.findViewById(R.id.buyButton).isEnabled());
        return store;
    }

    @Test
    public void theUnpaidStoreNeverGrantsPremium() {
        MainActivity main = authenticated();
        StoreActivity store = store(main);
        // The unpaid run shows "fxalerts_premium" here, while the paid run at 62 shows "premium".
        assertEquals("fxalerts_premium", text(store.getWindow().getDecorView(), R.id.productTextView));

        ((Button) store.findViewById(R.id.buyButton)).performClick();
        waitFor("the answer", () -> !text(store.getWindow().getDecorView(), R.id.storeMessageTextView).isEmpty());
        assertEquals("The purchase did not go through (error 7).", text(store.getWindow().getDecorView(), R.id.storeMessageTextView));
        assertFalse(QuoteClient.getInstance().authenticator.payload.premium);
    }

    @Test
    public void aPaidPurchaseIsPostedAndRechecked() throws Exception {
        PaidBilling.set(true);
        fakeServer();
        StoreActivity store = store(authenticated());
        assertEquals("premium", text(store.getWindow().getDecorView(), R.id.productTextView));

        store.findViewById(R.id.buyButton).performClick();
        // The first authPurchase request comes from the startup check in authenticated(), so a
        // count of two means a new check was sent after the purchase.
        waitFor("the new premium check", () -> fake.count("authPurchase") >= 2);
        assertEquals("Thank you! Premium is being activated.", text(store.getWindow().getDecorView(), R.id.storeMessageTextView));
        // The last recorded request is the recheck, and it must carry the item, its type and the
        // purchase JSON with its token.
        JSONObject check = fake.requests.get(fake.requests.size() - 1);
        assertEquals("premium", check.getString("purchaseItem"));
        assertEquals("inapp", check.getString("productType"));
        assertTrue(check.getString("purchaseData").contains("purchaseToken"));
    }

    private PreferenceFragment settings(MainActivity main) {
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.settingsMenuItem).isEnabled());
        shadowOf(main).clickMenuItem(R.id.settingsMenuItem);
        SettingsActivity activity = startNext(main, SettingsActivity.class);
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void settingsKeepConfirmDeleteAndTheSoundForPremium() {
        AppPreferences preferences = AppPreferences.getInstance();
        // "rhea" is stored before settings open, so the assertion below shows that a free user's
        // sound is reset to the default when the screen opens.
        preferences.putString(app, "alertSoundFilename", "rhea");
        PreferenceFragment fragment = settings(authenticated());

        // a free user keeps the default sound
        assertEquals("tethys", preferences.getString(app, "alertSoundFilename"));
        assertFalse(fragment.findPreference("alertSoundFilename").isEnabled());
        SwitchPreference confirm = (SwitchPreference) fragment.findPreference("confirmDelete");
        assertTrue(confirm.isChecked());
        // The change listener is called directly, as a toggle would call it, and it must write
        // false through to the stored preferences.
        confirm.getOnPreferenceChangeListener().onPreferenceChange(confirm, false);
        assertFalse(preferences.getBoolean(app, "confirmDelete"));

        preferences.putBoolean(app, "premium", true);
        // A fresh main activity and settings screen are opened so that the fragment is built after
        // premium has been stored.
        ListPreference sound = (ListPreference) settings(startMain()).findPreference("alertSoundFilename");
        assertTrue(sound.isEnabled());
        // The value is still "tethys" because the free run above already replaced "rhea".
        assertEquals("tethys", sound.getValue());
        sound.setValue("dione");
        assertEquals("dione", preferences.getString(app, "alertSoundFilename"));
    }

    @Test
    public void helpShowsTheOverviewPage() throws Exception {
        useServer(CLOSED);
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.helpMenuItem);
        WebPageActivity page = startNext(main, WebPageActivity.class);
        // The Robolectric shadow records the last URL the WebView loaded, so no page has to be
        // rendered.
        String url = shadowOf(findWebView(page)).getLastLoadedUrl();
        assertEquals("file:///android_asset/alerts_overview.html", url);
        // The asset is read as well, so the test fails if the page is missing or lacks its first
        // instruction.
        try (InputStream in = app.getAssets().open("alerts_overview.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Add an alert"));
        }
    }

    private static WebView findWebView(WebPageActivity page) {
        // This assumes the WebView is the only or first child placed in the content view.
        return (WebView) ((android.view.ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }
}
