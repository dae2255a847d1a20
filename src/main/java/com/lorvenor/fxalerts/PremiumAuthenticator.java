/*
 * Tracks whether the user's premium status has been confirmed and holds the last server payload
 * describing it. check sets CHECKING and opens a new billing connection whose callbacks, passing
 * through AuthConnectionCallback, PurchaseQueryHandler and AuthResponseHandler, fill payload and
 * set the state to AUTHENTICATED or FAILED. needsCheck tells callers whether to run check again,
 * from that state, a one-shot flag and the data token expiry in payload.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class PremiumAuthenticator {

    public interface AuthCallback {
        void onAuthenticated(AuthPayload payload);
        void onError(int error);
    }

    /**
     * Package-visible so the callback classes log under this class's tag.
     */
    final String tag = PremiumAuthenticator.class.getName();

    private AuthState state;
    /**
     * Replaced on each check; the callback classes use it to query purchases and end the
     * connection.
     */
    BillingManager billing;

    /**
     * One-shot flag set by skipNextCheck and cleared by needsCheck.
     */
    private boolean skipCheck = false;

    public class AuthPayload {
        public boolean valid;
        public boolean premium;
        public Integer maxAllowedAlerts;
        public String dataToken;
        public String dataServerUrl;
        public Date dataTokenExpiry;

        public AuthPayload() {
            reset();
        }

        /**
         * Clears only valid and dataToken; premium, maxAllowedAlerts, dataServerUrl and
         * dataTokenExpiry keep earlier values until a later parse overwrites them.
         */
        private void reset() {
            valid = false;
            dataToken = null;
        }

        /**
         * Reads the server payload; valid stays false when a required field is missing or is
         * not a string.
         *
         * @param payload
         */
        public void parse(String payload) {

            reset();

            if (payload != null) {
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    if (!jsonObject.has("premium")) {
                        return;
                    }
                    Object premiumResult = jsonObject.get("premium");
                    if (premiumResult instanceof String) {
                        // the flag is set only when the value is "1"
                        premium = jsonObject.getString("premium").equals("1");
                    } else {
                        return;
                    }
                    if (!jsonObject.has("maxAllowedAlerts")) {
                        return;
                    }
                    Object maxAllowedAlertsResultA = jsonObject.get("maxAllowedAlerts");
                    if (maxAllowedAlertsResultA instanceof String) {
                        // Must be a numeric string; a JSON number fails the instanceof check above
                        // and leaves valid false.
                        maxAllowedAlerts = ParseUtils.parseInt(jsonObject
                                .getString("maxAllowedAlerts"));
                        if (maxAllowedAlerts == null) {
                            return;
                        }
                    } else {
                        return;
                    }
                    if (!jsonObject.has("dataToken")) {
                        return;
                    }
                    Object dataMakeA = jsonObject.get("dataToken");
                    if (dataMakeA instanceof String) {
                        dataToken = jsonObject.getString("dataToken");
                    } else {
                        return;
                    }
                    if (!jsonObject.has("dataServerUrl")) {
                        return;
                    }
                    Object dataServerUrlA = jsonObject.get("dataServerUrl");
                    if (dataServerUrlA instanceof String) {
                        dataServerUrl = jsonObject.getString("dataServerUrl");
                    } else {
                        return;
                    }
                    if (!jsonObject.has("dataTokenExpirySec")) {
                        return;
                    }
                    Object dataTokenExpirySecA = jsonObject.get("dataTokenExpirySec");
                    if (dataTokenExpirySecA instanceof String) {
                        // A count of seconds from now; "3600" becomes 3590 below, and the expiry
                        // lands 3590 seconds after the current time.
                        Integer dataTokenExpiryNum = ParseUtils.parseInt(jsonObject
                                .getString("dataTokenExpirySec"));
                        if (dataTokenExpiryNum != null) {

                            // let the token expire 10 seconds early
                            dataTokenExpiryNum -= 10;

                            Date d = new Date();
                            Calendar c = Calendar.getInstance();
                            c.setTime(d);
                            c.add(Calendar.SECOND, dataTokenExpiryNum);
                            dataTokenExpiry = c.getTime();

                        } else {
                            return;
                        }
                    } else {
                        return;
                    }

                } catch (JSONException e) {
                    Log.w(tag, "Payload: json conversion initializationFailed");
                }
            }

            valid = true;
        }
    }
    /**
     * One shared instance; parse overwrites it in place on every server reply.
     */
    public AuthPayload payload = new AuthPayload();

    enum AuthState {
        IDLE,
        CHECKING,
        AUTHENTICATED,
        FAILED
    }

    /**
     * Initializer
     */
    public PremiumAuthenticator(Context ctx) {
        setState(AuthState.IDLE);
    }

    final void setState(AuthState state) {
        this.state = state;
    }

    /**
     * Returns false only when the flag is clear, the state is AUTHENTICATED and the token expiry
     * has not passed; IDLE, CHECKING and FAILED always ask for a check.
     */
    public boolean needsCheck() {

        // a set flag is cleared and a check is requested

        if (skipCheck) {
            skipCheck = false;
            return true;
        }

        // first time check is always done
        if (getState() == AuthState.AUTHENTICATED) {
            return isExpired();
        }

        return true;
    }

    /**
     * Check premium status.
     */
    public void check(Activity activity, AuthCallback callback) {

        setState(AuthState.CHECKING);

        // A new BillingManager per check, so the one from an earlier check is no longer reachable
        // through billing.
        billing = new BillingManager(activity);
        billing.startConnection(new AuthConnectionCallback(this, activity, callback));
    }

    /**
     * Sets the flag that the next needsCheck() call clears.
     */
    public void skipNextCheck() {
        skipCheck = true;
    }

    public AuthState getState() {
        return state;
    }

    /**
     * Checks if the dataToken has expired
     */
    public boolean isExpired() {
        // A missing expiry counts as not expired, and any state other than AUTHENTICATED returns
        // false.
        Date timeNow = new Date();
        if (getState() == AuthState.AUTHENTICATED) {
            if (payload.dataTokenExpiry != null &&
                    timeNow.after(payload.dataTokenExpiry)) {
                return true;
            }
        }

        return false;
    }
}
