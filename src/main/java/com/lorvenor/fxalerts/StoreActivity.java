/*
 * Connects a BillingManager in onCreate, queries the single product id read from preferences, and
 * shows the product's title. The buy button is enabled only once details arrive. Every setup or
 * query failure puts its error code into the store_unavailable text. A successful purchase reports
 * the result, marks the authenticator's next check to be skipped and runs authentication again.
 * The billing connection is ended in onDestroy.
 */
package com.lorvenor.fxalerts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import java.util.Collections;
import java.util.List;

/**
 * Shows the premium product named by the "iapProduct" preference and buys it through
 * BillingManager. A purchase re-runs the premium check.
 */
public class StoreActivity extends CustomActivity {

    private BillingManager billing;
    private TextView productTextView;
    private TextView messageTextView;
    private Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);
        productTextView = findViewById(R.id.productTextView);
        messageTextView = findViewById(R.id.storeMessageTextView);
        buyButton = findViewById(R.id.buyButton);

        // The product id from preferences is wrapped as a one-element list for the query.
        String product = AppPreferences.getInstance().getString(this, "iapProduct");
        billing = new BillingManager(this);
        billing.startConnection(new BillingManager.ConnectionCallback() {
            @Override
            public void onConnected() {
                billing.queryProductDetails(Collections.singletonList(product), BillingClient.SkuType.INAPP,
                        new BillingManager.SkuDetailsCallback() {
                            @Override
                            public void onSuccess(List<SkuDetails> skuDetailsList) {
                                // An empty result is shown as error 0, so it reads like any other
                                // failure.
                                if (skuDetailsList.isEmpty()) {
                                    onError(0);
                                } else {
                                    showProduct(skuDetailsList.get(0));
                                }
                            }

                            @Override
                            public void onError(int error) {
                                // The error code is formatted into the store_unavailable string.
                                productTextView.setText(getString(R.string.store_unavailable, error));
                            }
                        });
            }

            @Override
            public void onSetupFailed(int error) {
                productTextView.setText(getString(R.string.store_unavailable, error));
            }

            @Override
            public void onDisconnected() {
                // Only showProduct enables the button again.
                buyButton.setEnabled(false);
            }
        });
    }

    private void showProduct(SkuDetails details) {
        productTextView.setText(details.getTitle());
        buyButton.setEnabled(true);
        // Each call to showProduct replaces the listener, so a tap buys the most recently shown
        // details.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billing.launchPurchaseFlow(details, new BillingManager.PurchaseListener() {
                    @Override
                    public void onSuccess() {
                        messageTextView.setText(R.string.purchase_done);
                        // The skip is set before authenticate is called.
                        QuoteClient.getInstance().authenticator.skipNextCheck();
                        QuoteClient.getInstance().authenticate(StoreActivity.this);
                    }

                    @Override
                    public void onCancelled() {
                        messageTextView.setText(R.string.purchase_cancelled);
                    }

                    @Override
                    public void onError(int error) {
                        messageTextView.setText(getString(R.string.purchase_failed, error));
                    }
                });
            }
        });
    }

    @Override
    protected void onDestroy() {
        // billing is created in onCreate, so it is never null here.
        billing.endConnection();
        super.onDestroy();
    }
}
