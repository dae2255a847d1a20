/*
 * STAND-IN for Google Play Billing (com.android.billingclient.api), which needs the Play Store and
 * cannot run here. Only the members the app calls. It answers unpaid: it connects, owns no
 * purchase, and a purchase flow never succeeds.
 */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
