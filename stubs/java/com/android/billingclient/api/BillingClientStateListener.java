/*
 * STAND-IN for Google Play Billing (com.android.billingclient.api), which needs the Play Store and
 * cannot run here. Only the members the app calls. It answers unpaid: it connects, owns no
 * purchase, and a purchase flow never succeeds.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
