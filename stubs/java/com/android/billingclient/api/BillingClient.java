/*
 * STAND-IN for Google Play Billing (com.android.billingclient.api), which needs the Play Store and
 * cannot run here. Only the members the app calls. It answers unpaid: it connects, owns no
 * purchase, and a purchase flow never succeeds. Only code among the tests may set `paid`.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingClient {

    public @interface SkuType {
        String INAPP = "inapp";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
    }

    /** False here: no purchase goes through. */
    static boolean paid = false;
    /** What this device owns; stays empty while unpaid. */
    static final List<Purchase> owned = new ArrayList<>();

    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * The context is ignored, and no Play Store service is bound, unlike the real client.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private int code() {
        return ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_UNAVAILABLE;
    }

    /**
     * Setup always reports OK one main-looper turn later, and onBillingServiceDisconnected is
     * never called, whereas the real client can report setup errors and disconnects.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(new BillingResult(code()), new ArrayList<>(owned));
    }

    /**
     * Every requested SKU is reported as found, and the type set on the params is ignored.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        int code = code();
        handler.post(() -> responseListener.onSkuDetailsResponse(new BillingResult(code), details));
    }

    /**
     * No purchase screen is shown. When paid is set, a purchase with a random token is owned at
     * once and reported OK. When unpaid, the listener gets BILLING_UNAVAILABLE.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE);
        }
        if (!paid) {
            handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE), null));
            return new BillingResult(BillingResponseCode.OK);
        }
        Purchase purchase = new Purchase("{\"productId\":\"" + params.skuDetails.getSku()
                + "\",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}", "");
        owned.add(purchase);
        List<Purchase> purchases = new ArrayList<>();
        purchases.add(purchase);
        handler.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases));
        return new BillingResult(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        for (Purchase purchase : owned) {
            if (params.purchaseToken.equals(purchase.getPurchaseToken())) {
                purchase.acknowledged = true;
            }
        }
        int code = code();
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(code)));
    }
}
