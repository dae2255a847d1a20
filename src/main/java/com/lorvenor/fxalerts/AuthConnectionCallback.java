/*
 * Receives the billing connection events started by PremiumAuthenticator.check and turns them into
 * either a purchase query or an error for the caller's callback. Setup failure and disconnect both
 * end the connection and report error 300; a successful connection hands off to
 * PurchaseQueryHandler, which ends the connection itself once purchases arrive.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;

class AuthConnectionCallback implements BillingManager.ConnectionCallback {

    /**
     * Shared down the chain: PurchaseQueryHandler and AuthResponseHandler reach the authenticator,
     * activity and callback through this object.
     */
    final PremiumAuthenticator authenticator;
    final Activity activity;
    final PremiumAuthenticator.AuthCallback callback;

    AuthConnectionCallback(PremiumAuthenticator authenticator, Activity activity,
                                  PremiumAuthenticator.AuthCallback callback) {
        this.authenticator = authenticator;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onSetupFailed(int error) {

        authenticator.billing.endConnection();

        Log.d(authenticator.tag, "StartConnectionCallback: failed");
        if (callback != null) {
            callback.onError(300);
        }
    }

    @Override
    public void onDisconnected() {

        authenticator.billing.endConnection();

        Log.d(authenticator.tag, "StartConnectionCallback: disconnected");
        if (callback != null) {
            callback.onError(300);
        }
    }

    @Override
    public void onConnected() {

        Log.d(authenticator.tag, "StartConnectionCallback: connected");

        // if there is an active purchase, query it and send it to the server for processing

        authenticator.billing.queryPurchases(BillingClient.SkuType.INAPP,
                new PurchaseQueryHandler(this));
    }
}
