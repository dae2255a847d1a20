package com.android.billingclient.api;

/** Test-only switch of the billing stand-in: purchases go through and are owned. */
public class PaidBilling {
    public static void set(boolean paid) {
        BillingClient.paid = paid;
        BillingClient.owned.clear();
    }
}
