/*
 * Keeps one shared price feed for the app: it runs an init request when the main activity first
 * appears, authenticates, opens a QuoteSocket with the returned server address and token, and
 * turns socket messages into Quote objects held in quotes. A snapshot message replaces the whole
 * map once its checksum matches, while later quote messages update the existing Quote objects in
 * place. State changes and loaded or updated quotes go to every registered QuoteListener, and
 * setup results go to the single AuthListener. init must run before onActivityChanged reaches
 * authenticate, since authenticate uses the authenticator it creates; going to the background
 * drops the socket and the next activity change reconnects.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QuoteClient implements MyApplication.AppLifecycleListener {
    private final String TAG = QuoteClient.class.getName();
    private static final QuoteClient INSTANCE = new QuoteClient();
    enum ConnectionState{
        IDLE,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }
    public interface QuoteListener{
        void onStateChanged(ConnectionState state);
        void onQuotesLoaded(Map<String, Quote> quotes);
        void onQuotesUpdated(Map<String, Quote> quotes);
        void onDisconnected();
    }
    public interface AuthListener extends PremiumAuthenticator.AuthCallback{
        void onReady();
        void onUpdateRequired();
        void onInitFailed(int errorCode);
    }

    /**
     * Last server address and token given to connect, reused by authenticate when no new check is
     * needed.
     */
    private String dataServerUrl;
    private String dataToken;

    private AuthListener listener = null;
    public PremiumAuthenticator authenticator;
    /**
     * Set only once an init response succeeds without requiring an update; until then each main
     * activity change sends the init request again.
     */
    private boolean started = false;
    private QuoteSocket socket = null;
    /**
     * Replaced as a whole by each verified snapshot; between snapshots the Quote objects inside
     * are changed in place rather than replaced.
     */
    public Map<String, Quote> quotes = new HashMap<>();
    /**
     * Reconnect attempts made by retryAuthentication since the last activity change.
     */
    private int retryCount = 0;
    private ArrayList<QuoteListener> listeners = new ArrayList<QuoteListener>();
    /**
     * Changed only through setState, which also notifies listeners.
     */
    private ConnectionState state = ConnectionState.IDLE;

    private QuoteClient(){

    }
    public static QuoteClient getInstance(){
        return INSTANCE;
    }

    /**
     * Must be called before authenticate, which uses the authenticator created here.
     */
    public void init(Context context){
        authenticator = new PremiumAuthenticator(context);
    }

    public void setAuthListener(AuthListener listener){
        this.listener = listener;
    }

    public void addListener(QuoteListener listener){
        listeners.add(listener);
    }

    public void removeListener(QuoteListener listener){
        listeners.remove(listener);
    }

    /**
     * A required check connects with the payload it returns; otherwise the stored server address
     * and token are reused, and only when the socket is not already connected. Check errors go to
     * the AuthListener and do not connect.
     */
    public void authenticate(Activity activity){
        if(authenticator.needsCheck()){
            authenticator.check(activity, new PremiumAuthenticator.AuthCallback() {
                @Override
                public void onAuthenticated(PremiumAuthenticator.AuthPayload payload) {
                    Log.d(TAG, "Authentication: authenticated");
                    if(listener != null) listener.onAuthenticated(payload);
                    // The premium flag is recorded for analytics and kept in preferences before
                    // connecting.
                    AnalyticsHelper.getInstance().setUserProperty("premium",payload.premium?"1":"0");
                    AppPreferences.getInstance().putBoolean(activity,"premium",payload.premium);

                    connect(payload.dataServerUrl, payload.dataToken);
                }

                @Override
                public void onError(int errorCode) {
                    Log.d(TAG, "Authentication: authenticationFailed = " + errorCode);
                    if(listener != null) listener.onError(errorCode);
                }
            });
        }
        else{
            if(state != ConnectionState.CONNECTED) connect(dataServerUrl, dataToken);
        }
    }

    /**
     * Stores the pair so later resumes can reconnect without a new check. Every call closes the old
     * socket and creates a fresh one, so no open socket loses its only reference.
     */
    private void connect(String dataServerUrl, String dataToken){
        disconnect();
        this.dataServerUrl = dataServerUrl;
        this.dataToken = dataToken;
        socket = new QuoteSocket();
        setState(ConnectionState.CONNECTING);
        // Authentication errors, checksum mismatches and malformed snapshots all go to
        // retryAuthentication, which reconnects at most three times per activity change.
        socket.connect(dataServerUrl, dataToken, new QuoteSocket.SocketCallback() {
            @Override
            public void onAuthenticationError(String errorMessage) {
                Log.d(TAG, "authenticationError = " + errorMessage);
                retryAuthentication();
            }

            @Override
            public void onQuoteSnapshot(JSONObject response) {
                try {
                    // A snapshot without a quotes object or an md5 string is dropped without any
                    // retry.
                    if(response != null && response.has("quotes") && response.get("quotes") instanceof JSONObject
                            && response.has("md5") && response.get("md5") instanceof String ){
                        JSONObject quotesJson = response.getJSONObject("quotes");
                        JSONObject types = null;
                        if(response.has("types")) types = response.getJSONObject("types");
                        String md5 = response.getString("md5");
                        // The md5 sent with the snapshot must equal the hash of the quotes
                        // object's text form, or the whole snapshot is discarded and the
                        // connection retried.
                        String calculatedMd5 = Md5Util.md5(quotesJson.toString());

                        if(md5.equals(calculatedMd5)) {
                            Map<String, Quote> snapshot = new HashMap<>();
                            Iterator<String> keys = quotesJson.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                String text = quotesJson.getString(key);
                                // Type codes "Ix", "Fx" and "Cx" select index, forex and crypto; a
                                // missing or unknown code falls back to forex.
                                Quote.QuoteType type = Quote.QuoteType.TYPE_FOREX;
                                if(types != null && types.has(key)){
                                    String typeStr = (String) types.get(key);
                                    if(typeStr.equals("Ix")){
                                        type = Quote.QuoteType.TYPE_INDEX;
                                    }
                                    else if(typeStr.equals("Fx")){
                                        type = Quote.QuoteType.TYPE_FOREX;
                                    }
                                    else if(typeStr.equals("Cx")){
                                        type = Quote.QuoteType.TYPE_CRYPTO;
                                    }
                                }
                                snapshot.put(key, new Quote(text, type));
                            }

                            // Listeners get this new map object itself, not a copy.
                            quotes = snapshot;

                            for (QuoteListener quoteListener : listeners) {
                                quoteListener.onQuotesLoaded(quotes);
                            }
                        }
                        else{
                            Log.w(TAG,"md5 mis-match");
                            retryAuthentication();
                        }
                    }
                } catch (JSONException e) {
                    Log.w(TAG,"clientSymbolRequestResponse: JSONException");
                    retryAuthentication();
                }
            }

            @Override
            public void onQuotes(JSONObject response) {
                try {
                    // Symbols absent from the current snapshot are skipped, so listeners receive
                    // only the entries that were updated, each the same Quote object held in
                    // quotes.
                    if(response != null && response.has("quotes") && response.get("quotes") instanceof JSONObject){
                        JSONObject quotesJson = response.getJSONObject("quotes");
                        Iterator<String> keys = quotesJson.keys();
                        Map<String, Quote> updatedQuotes = new HashMap<>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String text = quotesJson.getString(key);
                            if(quotes.containsKey(key)){
                                quotes.get(key).update(text);
                                updatedQuotes.put(key,quotes.get(key));
                            }
                        }
                        for(QuoteListener quoteListener: listeners){
                            quoteListener.onQuotesUpdated(updatedQuotes);
                        }
                    }
                } catch (JSONException e) {
                    // Unlike snapshot errors, a malformed update is only logged and the connection
                    // is kept.
                    Log.w(TAG,"clientSymbolRequestResponse: JSONException");
                }
            }

            @Override
            public void onReconnecting() {
                Log.d(TAG, "reconnecting");
                setState(ConnectionState.RECONNECTING);
            }

            @Override
            public void onDisconnected() {
                Log.d(TAG, "disconnected");
                setState(ConnectionState.DISCONNECTED);
                // Listeners hear onDisconnected only when the authenticator reports expiry; other
                // drops change only the state.
                if(authenticator.isExpired()){
                    for(QuoteListener quoteListener: listeners){
                        quoteListener.onDisconnected();
                    }
                }
            }

            @Override
            public void onConnected() {
                Log.d(TAG, "connected");
                setState(ConnectionState.CONNECTED);
                // Symbols are requested each time the socket reports a connection.
                socket.requestSymbols();
            }
        });
    }

    private void retryAuthentication(){
        // Reconnects only with a complete authenticated payload, and at most three times per
        // resume because onActivityChanged resets the counter. In every other case the failure is
        // silent.
        if(authenticator.getState().equals(PremiumAuthenticator.AuthState.AUTHENTICATED)
                && authenticator.payload.dataServerUrl != null
                && authenticator.payload.dataToken != null){
            if(retryCount < 3){
                retryCount++;
                connect(authenticator.payload.dataServerUrl, authenticator.payload.dataToken);
            }
        }
    }

    private void disconnect(){
        // Only closes the socket; the stored address, token and quotes stay for the next connect.
        Log.d(TAG,"disconnect");
        if(socket != null) socket.disconnect();
    }

    @Override
    public void onActivityChanged(Activity activity, boolean isClosingApp) {
        // Resetting here gives each activity change a fresh budget of three reconnects.
        retryCount = 0;
        if(activity instanceof MainActivity){
            if(!started){
                ApiClient apiClient = new ApiClient(activity);
                Map<String, Object> params = new HashMap<>();
                params.put("alertSound", AppPreferences.getInstance().getString(activity,"alertSoundFilename"));
                apiClient.setAction("init");
                apiClient.includeDeviceInfo(true);
                apiClient.includeAppInfo(true);
                apiClient.includeLocale(true);
                apiClient.includeTimeZone(true);
                apiClient.includeSettings(true);
                // The init request carries the alert sound setting plus device, app, locale, time
                // zone and settings data.
                apiClient.sendRequest("fxaa-activity.php", params, new PhpRequest.ResponseCallback() {
                    @Override
                    public void onResponse(Map<String, Object> response) {
                        // Each of the four fields must be present as a string; anything else
                        // reports error code 100 and leaves started false, so the next main
                        // activity change tries again.
                        if(response == null
                                || !hasString(response,"devRefId")
                                || !hasString(response,"supportEmail")
                                || !hasString(response,"iapProduct")
                                || !hasString(response,"appUpdateRequired")){
                            if(listener != null) listener.onInitFailed(100);
                            return; //error
                        }

                        AppPreferences appPreferences = AppPreferences.getInstance();

                        String refNo = (String)response.get("devRefId");
                        appPreferences.putString(activity,"refNo",refNo);
                        if(refNo != null){
                            AnalyticsHelper.getInstance().setUserProperty("client_id", refNo);
                        }

                        String supportEmail = (String)response.get("supportEmail");
                        appPreferences.putString(activity,"supportEmail",supportEmail);

                        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                        if(deviceId != null){
                            AnalyticsHelper.getInstance().setUserProperty("android_id", deviceId);
                        }

                        String iapProduct = (String)response.get("iapProduct");
                        appPreferences.putString(activity,"iapProduct",iapProduct);

                        String updateRequired = (String)response.get("appUpdateRequired");

                        // Only the exact string "1" blocks startup; any other value counts as no
                        // update required, marks the client started and moves on to
                        // authentication.
                        if(updateRequired.equals("1")){
                            if(listener != null) listener.onUpdateRequired();
                        }
                        else{
                            started = true;
                            if(listener != null) listener.onReady();
                            authenticate(activity);
                        }
                    }

                    boolean hasString(Map<String, Object> data, String name){
                        return (data != null && data.containsKey(name)  && data.get(name) instanceof String);
                    }
                });
            }
            else{    //started
                authenticate(activity);
            }
        }//if MainActivity
        else if(started && isClosingApp){
            authenticate(activity);
        }
    }

    @Override
    public void onForeground() {

    }

    @Override
    public void onBackground() {
        // The connection is dropped when the app goes to the background; the next resume reconnects
        // through authenticate.
        disconnect();
    }

    private void setState(ConnectionState state){
        // Listeners are notified on every call, even when the state did not change.
        this.state = state;
        for(QuoteListener quoteListener: listeners){
            quoteListener.onStateChanged(state);
        }
    }

    public ConnectionState getState(){
        return state;
    }
}
