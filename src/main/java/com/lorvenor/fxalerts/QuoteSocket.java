package com.lorvenor.fxalerts;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;

import org.json.JSONObject;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

/**
 * One socket.io connection to the quote server, opened with the data token from the auth payload.
 * The library calls back on its own thread; every callback is handed to the main thread, and none
 * arrives after disconnect().
 */
public class QuoteSocket {

    public interface SocketCallback {
        void onConnected();
        void onQuoteSnapshot(JSONObject response);
        void onQuotes(JSONObject response);
        void onReconnecting();
        void onDisconnected();
        void onAuthenticationError(String errorMessage);
    }

    private final String TAG = QuoteSocket.class.getName();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Socket socket;
    private SocketCallback callback;
    private boolean closed = false;

    private void deliver(Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!closed) runnable.run();
            }
        });
    }

    /** A socket listener whose work is handed to the main thread through deliver(). */
    private abstract class MainThreadListener implements Emitter.Listener {
        abstract void onMainThread(Object[] args);

        @Override
        public void call(Object... args) {
            deliver(new Runnable() {
                @Override
                public void run() {
                    onMainThread(args);
                }
            });
        }
    }

    public void connect(String url, String token, SocketCallback callback) {
        this.callback = callback;
        try {
            IO.Options options = IO.Options.builder()
                    .setForceNew(true)
                    .setAuth(Collections.singletonMap("token", token))
                    .build();
            socket = IO.socket(url, options);
        } catch (Exception e) {
            Log.w(TAG, "connect: " + e);
            deliver(new Runnable() {
                @Override
                public void run() {
                    callback.onAuthenticationError(String.valueOf(e.getMessage()));
                }
            });
            return;
        }
        socket.on(Socket.EVENT_CONNECT, new MainThreadListener() {
            @Override
            void onMainThread(Object[] args) {
                callback.onConnected();
            }
        });
        socket.on(Socket.EVENT_CONNECT_ERROR, new MainThreadListener() {
            @Override
            void onMainThread(Object[] args) {
                // a refusal by the server arrives as {"message": …}; a transport error is retried by
                // the manager and reported through the reconnect attempts
                if (args.length > 0 && args[0] instanceof JSONObject) {
                    callback.onAuthenticationError(((JSONObject) args[0]).optString("message"));
                }
            }
        });
        socket.on(Socket.EVENT_DISCONNECT, new MainThreadListener() {
            @Override
            void onMainThread(Object[] args) {
                callback.onDisconnected();
            }
        });
        socket.on("snapshot", new MainThreadListener() {
            @Override
            void onMainThread(Object[] args) {
                if (args.length > 0 && args[0] instanceof JSONObject) {
                    callback.onQuoteSnapshot((JSONObject) args[0]);
                }
            }
        });
        socket.on("quotes", new MainThreadListener() {
            @Override
            void onMainThread(Object[] args) {
                if (args.length > 0 && args[0] instanceof JSONObject) {
                    callback.onQuotes((JSONObject) args[0]);
                }
            }
        });
        socket.io().on(Manager.EVENT_RECONNECT_ATTEMPT, new MainThreadListener() {
            @Override
            void onMainThread(Object[] args) {
                callback.onReconnecting();
            }
        });
        socket.connect();
    }

    /** Asks for the snapshot of every quoted symbol. */
    public void requestSymbols() {
        if (socket != null) socket.emit("symbols");
    }

    /** Closes the socket and reports it at once, so a new socket's state is not overtaken. */
    public void disconnect() {
        if (socket == null || closed) return;
        closed = true;
        socket.off();
        socket.io().off();
        socket.disconnect();
        if (callback != null) callback.onDisconnected();
    }
}
