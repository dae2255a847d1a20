/*
 * Base of the Robolectric tests. Before each test, it gives the device a fresh Android id and
 * resets the QuoteClient singleton and the CustomActivity counter by reflection, because that
 * state would otherwise carry over between tests in one JVM. Activities are started through
 * controllers recorded for teardown. Intents pass through a Parcel, as between real activities.
 * Waiting pumps the main looper and also sleeps in real time, so background network threads can
 * finish. Servers are either the stub at STUB or a FakeServer. useServer, and so fakeServer, must
 * run before MainActivity starts so the app reads the right URL.
 */
package com.lorvenor.fxalerts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Shared set-up: each test is a new device (its own Android id, so the stub server keeps its
 * alerts apart), QuoteClient's process-wide state is reset, and the activities a test starts are
 * closed after it. The stub server (stubs/server.js) listens on STUB; a test that needs answers the
 * stub never gives uses a FakeServer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * A fixed port, so the server must already be listening there.
     */
    static final String STUB = "http://localhost:8765/";
    /**
     * Used where a test wants requests to fail.
     */
    static final String CLOSED = "http://localhost:9/";

    Application app;
    String deviceId;
    FakeServer fake;
    /**
     * Every activity started here, so closeAll can tear them down.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void resetState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new id per test keeps each test's alerts separate on the shared stub server.
        deviceId = UUID.randomUUID().toString();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        QuoteClient client = QuoteClient.getInstance();
        set(client, "started", false);
        set(client, "listener", null);
        set(client, "retryCount", 0);
        set(client, "state", QuoteClient.ConnectionState.IDLE);
        // quotes is reachable directly, so it is replaced without reflection.
        client.quotes = new java.util.HashMap<>();
        ((List<?>) get(client, "listeners")).clear();
        set(CustomActivity.class, "startedCount", 0);
    }

    @After
    public void closeAll() throws Exception {
        for (ActivityController<?> controller : controllers) {
            // Skips activities a test already destroyed, such as those closed by an earlier call
            // to closeAll.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        QuoteSocket socket = (QuoteSocket) get(QuoteClient.getInstance(), "socket");
        // Closes any quote socket left open, so it does not reach into the next test.
        if (socket != null) socket.disconnect();
        if (fake != null) fake.server.stop(0);
        // Runs callbacks that the teardown posted.
        idle();
    }

    // ---- activities

    <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume. idle then runs the work it
        // posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        idle();
        return controller.get();
    }

    MainActivity startMain() {
        return start(MainActivity.class, null);
    }

    /** Starts the activity that `from` started last. */
    <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Removes the intent from the queue, so a second call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started",
                intent != null && intent.getComponent().getClassName().equals(type.getName()));
        // Started with a parcelled copy, so extras arrive rebuilt as on a device.
        return start(type, parcelled(intent));
    }

    /** A copy of the intent as another activity gets it: through a Parcel. */
    static Intent parcelled(Intent intent) {
        // A missing result intent stays null.
        if (intent == null) return null;
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds so reading starts at the first byte written.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Without this class loader, Alert extras could not be rebuilt from the parcel.
        copy.setExtrasClassLoader(Alert.class.getClassLoader());
        parcel.recycle();
        return copy;
    }

    void stop(Activity activity) {
        for (ActivityController<?> controller : controllers) {
            // Stops without destroying. The controller stays listed, so closeAll destroys the
            // activity later.
            if (controller.get() == activity) controller.pause().stop();
        }
        idle();
    }

    // ---- waiting

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // A 15-second real-time deadline, checked after each pass.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Network threads post their results to the main looper, so it is pumped on each pass
            // before the check.
            idle();
            if (condition.getAsBoolean()) return;
            try {
                // Gives background threads real time to run between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    // ---- the screen

    static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.alertsRecyclerView);
        // bindings run on the next frame, and may change the rows' sizes
        for (int pass = 0; pass < 2; pass++) {
            // A fixed 480 × 4000 px frame, tall enough for every row to be laid out as a child.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            // Advances the clock 50 ms, so frame callbacks and bindings run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only rows present as children are read, from top to bottom.
            rows.add(RunApp.texts(list.getChildAt(i)).trim());
        }
        return rows;
    }

    static View row(MainActivity activity, String startingWith) {
        RecyclerView list = activity.findViewById(R.id.alertsRecyclerView);
        rows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Matches by prefix and returns the first such row.
            if (texts(list.getChildAt(i)).startsWith(startingWith)) return list.getChildAt(i);
        }
        throw new AssertionError("no row " + startingWith + " in " + rows(activity));
    }

    static AlertDialog dialog() {
        // The latest dialog may already be dismissed, so callers also check isShowing.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String title(AlertDialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String message(AlertDialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static String texts(View view) {
        return RunApp.texts(view).trim();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void useServer(String url) {
        // Stored in preferences, so it affects only what the app reads after this call.
        AppPreferences.getInstance().putString(app, "serverUrl", url);
    }

    // ---- servers

    /** Posts an action for this test's device to the stub server, as the app would. */
    JSONObject stub(String action, String fields) throws Exception {
        // fields is added after deviceId unchanged. It must be empty or start with a comma, as
        // seed's does.
        String body = "{\"action\":\"" + action + "\",\"deviceId\":\"" + deviceId + "\"" + fields + "}";
        HttpURLConnection connection = (HttpURLConnection) new URL(STUB + "fxaa-activity.php").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // Reads the reply as UTF-8 and parses it. A reply that is not JSON throws.
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A server that answers each action as the test says, and keeps the requests it got. */
    static class FakeServer {
        final HttpServer server;
        final Map<String, Function<JSONObject, String>> answers = new ConcurrentHashMap<>();
        final List<JSONObject> requests = new CopyOnWriteArrayList<>();

        FakeServer() throws Exception {
            // Port 0 lets the system choose a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/", exchange -> {
                String reply = "";
                try {
                    JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    requests.add(request);
                    // A body that is not JSON, or one without an action, throws and falls to the
                    // empty reply.
                    Function<JSONObject, String> answer = answers.get(request.getString("action"));
                    if (answer != null) reply = answer.apply(request);
                } catch (Exception e) {
                    reply = "";
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                // An empty reply, whether from no answer for the action or from an error, is sent
                // as status 500 with no body. Length -1 tells HttpServer there is none.
                exchange.sendResponseHeaders(reply.isEmpty() ? 500 : 200, reply.isEmpty() ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        }

        String url() {
            // Built from the port chosen at bind time.
            return "http://localhost:" + server.getAddress().getPort() + "/";
        }

        long count(String action) {
            // Counts the requests that named this action, including ones that got no answer.
            return requests.stream().filter(r -> action.equals(r.optString("action"))).count();
        }
    }

    /** A fake server answering init and authPurchase for a free user whose quote feed is down. */
    FakeServer fakeServer() throws Exception {
        // Stored in fake, so closeAll stops it.
        fake = new FakeServer();
        fake.answers.put("init", r -> "{\"result\":\"OK\",\"devRefId\":\"77\",\"supportEmail\":\"help@app.example\","
                + "\"iapProduct\":\"premium\",\"appUpdateRequired\":\"0\"}");
        // The payload is a JSON string inside the reply. It gives a free user a limit of 5, and a
        // data server at CLOSED, so the quote feed never connects.
        fake.answers.put("authPurchase", r -> "{\"result\":\"OK\",\"payload\":" + JSONObject.quote(
                "{\"premium\":\"0\",\"maxAllowedAlerts\":\"5\",\"dataToken\":\"t\",\"dataServerUrl\":\"" + CLOSED
                        + "\",\"dataTokenExpirySec\":\"3600\"}") + "}");
        fake.answers.put("clientSettings", r -> "{\"result\":\"OK\"}");
        // Points the app at this server.
        useServer(fake.url());
        return fake;
    }

    /** A fake alerts server whose premium check hands over a real token for the stub's quote feed. */
    FakeServer fakeServerWithFeed() throws Exception {
        // Fetches a real token from the stub, so quotes arrive while alerts come from this server.
        String payload = stub("authPurchase", "").getString("payload");
        fakeServer().answers.put("authPurchase", r -> "{\"result\":\"OK\",\"payload\":" + JSONObject.quote(payload) + "}");
        // By default, an empty list with its matching digest, so a load succeeds with no alerts.
        fake.answers.put("getAlerts", r -> "{\"result\":\"OK\",\"alerts\":\"[]\",\"alertMD5\":\"" + Md5Util.md5("[]") + "\"}");
        return fake;
    }

    /** Starts MainActivity and waits until it is connected and has loaded the alerts. */
    MainActivity connectedMain() {
        MainActivity activity = startMain();
        // Waits until three things hold: connected, at least one quote received, and the alert
        // list no longer stale.
        waitFor("the connection and the alerts", () -> QuoteClient.getInstance().getState() == QuoteClient.ConnectionState.CONNECTED
                && QuoteClient.getInstance().quotes.size() > 0 && !((MyApplication) app).alertsStale);
        return activity;
    }

    /** An alert held by the stub server for this device; returns its id. */
    String seed(String symbol, String priceType, String price) throws Exception {
        // Id "0" asks the server to save a new alert. The id it assigns is returned.
        return stub("saveAlert", ",\"alert\":{\"alertId\":\"0\",\"symbol\":\"" + symbol
                + "\",\"priceType\":\"" + priceType + "\",\"price\":\"" + price + "\"}").getString("alertId");
    }

    // ---- reflection on the app's private state

    static Object get(Object target, String name) throws Exception {
        Field field = field(target, name);
        // A Class target reads a static field, so the instance passed is null.
        return field.get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Field field(Object target, String name) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // Looks only in the class itself, not its superclasses, so the field must be declared
        // there.
        Field field = type.getDeclaredField(name);
        // Allows access to private fields.
        field.setAccessible(true);
        return field;
    }
}
