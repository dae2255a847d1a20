/*
 * Turns the owned-purchase query result into the authPurchase request to the server. Exactly one
 * purchase becomes a payload of product type, SKU, original JSON and signature; zero or several
 * purchases send a null payload. A query failure sets FAILED and reports error 200.
 */
package com.lorvenor.fxalerts;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PurchaseQueryHandler implements BillingManager.PurchasesCallback {

    final AuthConnectionCallback connection;

    PurchaseQueryHandler(AuthConnectionCallback connection) {
        this.connection = connection;
    }

    @Override
    public void onError(int error) {

        Log.d(connection.authenticator.tag, "getCurrentPurchases: failed");
        connection.authenticator.setState(PremiumAuthenticator.AuthState.FAILED);
        if (connection.callback != null) {
            connection.callback.onError(200);
        }
    }

    @Override
    public void onSuccess(List<Purchase> purchaseList) {

        // Ended before the server request, because nothing after the purchase list uses the
        // billing client.
        connection.authenticator.billing.endConnection();

        Map<String,Object> payload = null;
        if (purchaseList != null && purchaseList.size() == 1) {

            // an active purchase exists
            Purchase _p = purchaseList.get(0);

            payload = new HashMap<>();
            payload.put("productType", BillingClient.SkuType.INAPP);
            payload.put("purchaseItem", _p.getSku());
            payload.put("purchaseData", _p.getOriginalJson());
            payload.put("purchaseSig", _p.getSignature());
        }

        ApiClient client = new ApiClient(connection.activity);
        client.setAction("authPurchase");
        // The reply arrives in AuthResponseHandler, which reaches the connection's authenticator,
        // activity and callback through this handler.
        client.sendRequest("fxaa-activity.php", payload, new AuthResponseHandler(this));
    }
}
