/*
 * Handles the server reply to the purchase authorization request and sets the authenticator's
 * final state. A reply whose payload string parses as valid marks it AUTHENTICATED and hands the
 * payload to the callback; otherwise the state becomes FAILED and the callback gets 100 for no
 * reply, 500 for no payload string, or 400 for a payload that fails to parse as valid.
 */
package com.lorvenor.fxalerts;

import java.util.Map;

class AuthResponseHandler implements PhpRequest.ResponseCallback {

    /**
     * Gives access, through handler.connection, to the authenticator, activity and caller
     * callback.
     */
    final PurchaseQueryHandler handler;

    AuthResponseHandler(PurchaseQueryHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onResponse(Map<String, Object> response) {

        if (response != null) {

            String payload = getStringValue(response, "payload");
            if (payload != null) {

                // now parse the payload dictionary, which returns the premium
                // status and other information

                handler.connection.authenticator.payload.parse(payload);
                // parse writes into the authenticator's single shared payload object, so the
                // previous result is overwritten even when this one turns out invalid.
                if (handler.connection.authenticator.payload.valid) {

                    handler.connection.authenticator.setState(PremiumAuthenticator.AuthState.AUTHENTICATED);

                    // Removing the keys makes them read back as the defaults set in
                    // AppPreferences.
                    if (!handler.connection.authenticator.payload.premium) {
                        // reset the alert sound settings to their defaults
                        AppPreferences.getInstance().remove(handler.connection.activity,
                                "alertSoundExtended");
                        AppPreferences.getInstance().remove(handler.connection.activity,
                                "alertSoundName");
                        AppPreferences.getInstance().remove(handler.connection.activity,
                                "alertSoundFilename");
                    }

                    // success
                    if (handler.connection.callback != null) {
                        // The callback receives the shared payload field itself, so a later check
                        // changes what it refers to.
                        handler.connection.callback.onAuthenticated(
                                handler.connection.authenticator.payload);
                    }


                } else {

                    // Payload is invalid (incomplete payload)
                    handler.connection.authenticator.setState(PremiumAuthenticator.AuthState.FAILED);
                    if (handler.connection.callback != null) {
                        handler.connection.callback.onError(400);
                    }
                }

            } else {

                // unexpected

                handler.connection.authenticator.setState(PremiumAuthenticator.AuthState.FAILED);
                if (handler.connection.callback != null) {
                    handler.connection.callback.onError(500);
                }
            }

        } else {

            // no response
            handler.connection.authenticator.setState(PremiumAuthenticator.AuthState.FAILED);
            if (handler.connection.callback != null) {
                handler.connection.callback.onError(100);
            }
        }
    }


    /**
     * Returns null when the map is null, the key is absent or its value is not a String, so a
     * non-string payload counts as missing.
     */
    String getStringValue(Map<String,Object> response, String key) {
        String value = null;
        if (response != null) {
            if (response.containsKey(key)) {
                Object obj = response.get(key);
                if (obj instanceof String) {
                    value = (String) obj;
                }
            }
        }
        return value;
    }
}
