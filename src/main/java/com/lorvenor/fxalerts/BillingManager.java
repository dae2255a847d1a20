/*
 * Wraps a Play Billing client for one Activity: opening the connection, querying owned purchases
 * and product details, launching a purchase and acknowledging purchases. startConnection must
 * succeed first, since each later call checks the client, the activity and the connected flag and
 * reports error 1, 3 or 2, in that order, instead of calling the library. Failures are also logged
 * as billing_error analytics events named by operation. Purchase results arrive asynchronously in
 * onPurchasesUpdated and go to the listener stored by the latest launchPurchaseFlow.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class BillingManager implements PurchasesUpdatedListener {

    /**
     * Outcome of a purchase flow; onError receives 1, 2 or 3 from the guard checks, or 7 from
     * onPurchasesUpdated.
     */
    public interface PurchaseListener {
        void onError(int error);
        void onSuccess();
        void onCancelled();
    }
    /**
     * Set by launchPurchaseFlow and never cleared, so later purchase updates also reach it.
     */
    PurchaseListener purchaseListener;

    /**
     * Connection outcome; onSetupFailed receives 8 from startConnection.
     */
    public interface ConnectionCallback {
        void onSetupFailed(int error);
        void onDisconnected();
        void onConnected();
    }

    /**
     * Owned-purchase result; onError receives 1, 2 or 3 from the guards, or 4 when the query
     * fails.
     */
    public interface PurchasesCallback {
        void onError(int error);
        void onSuccess(List<Purchase> purchaseList);
    }

    /**
     * onError receives 1, 2 or 3 from the guards, or 5 when the details request fails.
     */
    public interface SkuDetailsCallback {
        void onError(int error);
        void onSuccess(List<SkuDetails> skuDetailsList);
    }

    private final String tag = BillingManager.class.getName();
    /**
     * Null until startConnection builds it; each startConnection replaces it with a new client.
     */
    private BillingClient billingClient;
    private Activity activity;
    /**
     * True only between a successful setup and a disconnect or endConnection; the guards read it
     * before any library call.
     */
    private Boolean connected;

    public BillingManager(Activity activity) {
        this.activity = activity;
        connected = false;
    }

    /**
     * Sends an acknowledgement only for a purchase in the PURCHASED state that is not yet acknowledged;
     * other states are left untouched. The outcome is logged to analytics and never reaches a
     * caller.
     */
    private void acknowledgePurchase(Purchase purchase) {

        // If the state is PURCHASED, acknowledge the purchase if it hasn't been acknowledged yet.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {

                AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
                // The token identifies which purchase the library should acknowledge.
                builder.setPurchaseToken(purchase.getPurchaseToken());
                AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();

                AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {

                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        Log.d(tag, "onAcknowledgePurchaseResponse");
                        if (billingResult == null) {
                            reportError("acknowledgePurchase", "nullResponse");
                            return;
                        }
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            reportInvalidResponse("acknowledgePurchase",
                                    billingResult.getResponseCode());
                            return;
                        }

                        AnalyticsHelper.getInstance().logEvent("purchase_acknowledged", null);
                    }
                };

                // make sure that it is acknowledged
                AnalyticsHelper.getInstance().logEvent("purchase_ack_req", null);
                // Runs asynchronously: purchase_ack_req is logged before the request,
                // purchase_acknowledged only after an OK response.
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
            }
        }
    }

    /**
     * Logs a billing_error event with the operation as action and the given text as description.
     */
    private void reportError(String operation, String error) {
        Bundle params = new Bundle();
        params.putString("action", operation);
        params.putString("description", error);
        AnalyticsHelper.getInstance().logEvent("billing_error", params);
    }

    /**
     * Same event as reportError, with the fixed description invalidResponse plus the library's
     * response code.
     */
    private void reportInvalidResponse(String operation, int error) {
        Bundle params = new Bundle();
        params.putString("action", operation);
        params.putString("description", "invalidResponse");
        params.putInt("code", error);
        AnalyticsHelper.getInstance().logEvent("billing_error", params);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {

        // An OK result reports success without reading the purchases list or acknowledging
        // anything; acknowledgement happens only through queryPurchases.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // successful purchase

            if (purchaseListener != null) {
                purchaseListener.onSuccess();
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {

            if (purchaseListener != null) {
                purchaseListener.onCancelled();
            }

        } else {

            if (purchaseListener != null) {
                purchaseListener.onError(7);
            }
        }
    }

    /**
     * Runs synchronously on the caller's thread: the guards, the query, the acknowledgement
     * requests and the callback all happen before it returns.
     */
    void queryPurchases(String skuType, PurchasesCallback pc) {
        if (billingClient == null) {
            reportError("getCurrentPurchases", "clientNull");
            pc.onError(1);
            return;
        }
        if (activity == null) {
            reportError("getCurrentPurchases", "activityNull");
            pc.onError(3);
            return;
        }
        if (!connected) {
            reportError("getCurrentPurchases", "notConnected");
            pc.onError(2);
            return;
        }

        final Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);

        // See documentation for 'queryPurchases' for invocation and handling guidelines.
        if (purchasesResult != null &&
                purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // checking for pending purchases that need to be acknowledged
            if (purchasesResult.getPurchasesList() != null) {
                // Acknowledgement requests go out before onSuccess, but their responses arrive
                // later and do not hold up the callback.
                for (Purchase purchase: purchasesResult.getPurchasesList()) {
                    acknowledgePurchase(purchase);
                }
            }

            // The list passed on can be null if the library returns OK without a list.
            pc.onSuccess(purchasesResult.getPurchasesList());

        } else {

            if (purchasesResult == null) {
                reportError("getCurrentPurchases", "nullResponse");
            } else {
                reportInvalidResponse("getCurrentPurchases",
                        purchasesResult.getResponseCode());

            }

            pc.onError(4);
        }
    }

    public void queryProductDetails(final List<String> skuList, final String skuType,
                                    final SkuDetailsCallback callback) {
        if (billingClient == null) {
            reportError("getProductDetails", "clientNull");
            callback.onError(1);
            return;
        }
        if (activity == null) {
            reportError("getProductDetails", "activityNull");
            callback.onError(3);
            return;
        }
        if (!connected) {
            reportError("getProductDetails", "notConnected");
            callback.onError(2);
            return;
        }

        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(skuList);
        builder.setType(skuType);

        SkuDetailsResponseListener skuDetailsResponseListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList) {

                if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    // an empty product list is reported, but still passed on
                    if (skuDetailsList.size() == 0) {
                        reportError("getProductDetails", "emptyProductList");
                    }

                    callback.onSuccess(skuDetailsList);

                } else {
                    reportInvalidResponse("getProductDetails", responseCode.getResponseCode());
                    callback.onError(5);
                }
            }
        };

        // The callback runs later from the library's listener, not before this method returns.
        billingClient.querySkuDetailsAsync(builder.build(), skuDetailsResponseListener);
    }

    public void launchPurchaseFlow(@NonNull SkuDetails skuDetails, PurchaseListener pl) {

        if (billingClient == null) {
            reportError("purchase", "clientNull");
            pl.onError(1);
            return;
        }
        if (activity == null) {
            reportError("purchase", "activityNull");
            pl.onError(3);
            return;
        }
        if (!connected) {
            reportError("purchase", "notConnected");
            pl.onError(2);
            return;
        }

        // Stored only after the guards pass, so a rejected launch leaves the previous listener in
        // place.
        purchaseListener = pl;

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);

        BillingFlowParams purchaseParams = builder.build();

        // the result is delivered to onPurchasesUpdated
        billingClient.launchBillingFlow(activity, purchaseParams);
    }

    /**
     * Builds a fresh client on each call, registers this object for purchase updates and enables
     * pending purchases, then connects asynchronously.
     */
    public void startConnection(@Nullable ConnectionCallback callback) {

        Log.d(tag, "start");

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        builder.enablePendingPurchases();
        builder.setListener(this);
        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d(tag, "onBillingServiceDisconnected");
                // Cleared so calls made after a drop fail fast with error 2 until a new connection
                // is set up.
                connected = false;
                if (callback != null) {
                    callback.onDisconnected();
                }
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(tag, "onBillingSetupFinished");
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (callback != null) {
                        callback.onConnected();
                    }

                } else {
                    connected = false;
                    if (billingResult == null) {
                        reportError("startConnection", "nullResponse");
                    } else {
                        reportInvalidResponse("startConnection",
                                billingResult.getResponseCode());
                    }

                    if (callback != null) {
                        callback.onSetupFailed(8);
                    }
                }
            }
        });
    }

    /**
     * Does nothing before startConnection; afterwards the client stays assigned, so later calls
     * fail the connected check with error 2 rather than error 1.
     */
    public void endConnection() {
        Log.d(tag, "stop");
        if (billingClient != null) {
            billingClient.endConnection();
            connected = false;
        }
    }
}
