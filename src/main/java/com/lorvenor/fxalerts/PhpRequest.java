/*
 * Sends a map as a JSON POST body and hands back the JSON object reply as a map. post serializes
 * the map and starts a PostTask, which does the network exchange and decoding on a background
 * thread and delivers the result on the main thread through a ResponseCallback. post wraps the
 * caller's callback, so a null result re-posts a copy of the map until the instance's retryCount
 * reaches maxRetries. Any failure along the way, from a bad URL to unparseable JSON, reaches the
 * caller as a null map.
 */
package com.lorvenor.fxalerts;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PhpRequest {
    private static String TAG = PhpRequest.class.getName();
    /**
     * Counts retries for this instance across every post call made on it; post only increments it,
     * so setRetryCount is the only way to lower it again.
     */
    private int retryCount = 0;
    static class PostTask extends AsyncTask<Void, Void, Map<String, Object>> {
        URL url;
        String body;
        int timeout;
        ResponseCallback callback;
        public PostTask(URL url, String body, int timeout, ResponseCallback callback){
            this.url = url;
            this.body = body;
            this.timeout = timeout;
            this.callback = callback;
        }

        /**
         * Gson turns a JSON object into a map whose numbers come back as Double and whose nested
         * objects come back as maps; malformed text throws here and yields null.
         */
        private Map<String, Object> decodeResponse(String response){
            Map<String, Object> decodedResponse = null;
            try {
                Type type = new TypeToken<Map<String, Object>>() {}.getType();
                Gson gson = new Gson();
                decodedResponse = gson.fromJson(response, type);
            }
            catch (Exception ex){
                Log.w(TAG,"decodeJsonResponseString Gson exception: " + ex);
                return null;
            }
            return decodedResponse;
        }

        private String sendRequest(){
            String response = "";
            HttpURLConnection connection = null;
            BufferedReader in = null;
            // Any exception from opening, writing or reading lands in the catch below, which
            // releases what was opened and returns null, so callers only need to test for null.
            try{
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection)url.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                // Redirects are not followed, so a redirect reply is read as it is rather than
                // fetched from its new location.
                connection.setInstanceFollowRedirects( false );
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("charset", "UTF-8");
                connection.setRequestProperty("Content-Length", Integer.toString(data.length));
                connection.setUseCaches(false);
                // The timeout is in milliseconds and applies separately to connecting and to each
                // read.
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                OutputStream output = connection.getOutputStream();
                output.write(data);

                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String inputLine;
                // readLine drops line breaks, so the lines are joined without them; a reply of
                // "{", "\"a\":1", "}" becomes {"a":1}, which still parses.
                while ((inputLine = in.readLine()) != null) {
                    response += inputLine;
                }

                in.close();
                connection.disconnect();
            }
            catch (Exception ex){
                Log.w(TAG,"phpPost - authenticationError: " + ex);
                if(in != null) {
                    try {
                        in.close();
                    } catch (Exception ex1){
                        Log.w(TAG,"phpPost - reader close authenticationError");
                    }
                }
                if(connection != null){
                    try{connection.disconnect();}
                    catch (Exception ex1){
                        Log.w(TAG,"phpPost - disconnect authenticationError");
                    }
                }
                return null;
            }
            return response;
        }

        @Override
        protected Map<String, Object> doInBackground(Void... params) {
            // A null here means the exchange failed, so decoding is skipped and the callback gets
            // null as well.
            String responseStr = sendRequest();
            if(responseStr == null) return null;
            return decodeResponse(responseStr);
        }

        @Override
        protected void onPostExecute(Map<String, Object> result) {
            super.onPostExecute(result);
            if(callback != null) callback.onResponse(result);
        }
    }

    /**
     * Starts the request and returns at once; the callback fires later. The "action" entry, if
     * present, is used only for logging and analytics.
     */
    protected void post(String url, Map<String, Object> object, final int timeout, final int maxRetries, final ResponseCallback callback){
        try {
            URL urlObject = new URL(url);
            String body = null;
            if(object != null){
                Gson gson = new Gson();
                body = gson.toJson(object);
            }
            Object action = "";
            if(object != null && object.containsKey("action")) action = object.get("action");
            Log.d(TAG, "postJson :" + action);
            PostTask task = new PostTask(urlObject, body, timeout, new ResponseCallback() {
                @Override
                public void onResponse(Map<String, Object> response) {
                    // With maxRetries 2, a first failure sets retryCount to 1 and re-posts with
                    // retry "1", a second sets it to 2 with retry "2", and a third failure goes to
                    // the caller as null, so there are three attempts in all.
                    if(response == null && retryCount < maxRetries){
                        retryCount++;
                        Log.d(TAG,"postJson - retry");

                        Bundle bundle = new Bundle();
                        bundle.putInt("count", retryCount);
                        if(object != null && object.containsKey("action")) bundle.putString("action",(String)object.get("action"));
                        AnalyticsHelper.getInstance().logEvent("retry",bundle);

                        // The copy carries the attempt number as a string under "retry" and leaves
                        // the caller's map unchanged; a null map is retried as null.
                        Map<String, Object> retryObject = object == null ? null : new HashMap<>(object);
                        if(retryObject != null) retryObject.put("retry", Integer.toString(retryCount));
                        post(url, retryObject, timeout, maxRetries, callback);
                    }
                    else{
                        Log.d(TAG,"postJson - response " + (response==null?": null":""));
                        if(callback != null) callback.onResponse(response);
                    }
                }
            });
            task.execute();
        }
        catch (Exception ex){
            Log.w(TAG,"postJson exception: " + ex);
            if(callback != null) callback.onResponse(null);
        }
    }

    protected void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public interface ResponseCallback {
        void onResponse(Map<String, Object> response);
    }

    protected PhpRequest(){}
}
