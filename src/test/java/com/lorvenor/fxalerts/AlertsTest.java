/*
 * Drives the main screen's alert flows end to end. It covers loading and grouping, the
 * digest-based "unchanged" reply, error dialogs, request retries, timer cleanup, adding and
 * editing alerts, the free limit and save errors. Alerts come either from the stub server, through
 * seed and stub, or from FakeServer answers set per action. Screen-to-screen flows take each
 * started intent from the Robolectric shadow, start the next activity, and route its result back
 * by hand with answer. The symbols picker and the two request intents are kept in fields between
 * steps.
 */
package com.lorvenor.fxalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AlertsTest extends AppTest {

    private static String hoursAgo(int hours) {
        // Formatted like the server's dates, and one extra minute back so the elapsed time is past
        // the whole hour count when the row is drawn.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
                .format(new Date(System.currentTimeMillis() - hours * 3600_000L - 60_000));
    }

    private static void load(MainActivity activity) throws Exception {
        // loadAlerts is private, so it is called by reflection to make a second load happen on
        // demand.
        Method load = MainActivity.class.getDeclaredMethod("loadAlerts");
        load.setAccessible(true);
        load.invoke(activity);
    }

    private static String alertsAnswer(String alertsJson) {
        // Sends the list as a quoted JSON string together with its MD5 digest, the pair the app
        // checks. A digest that does not match gives error 700, as the error test shows.
        return "{\"result\":\"OK\",\"alerts\":" + JSONObject.quote(alertsJson) + ",\"alertMD5\":\""
                + Md5Util.md5(alertsJson) + "\"}";
    }

    private static List<String> symbols(List<String> rows) {
        List<String> symbols = new ArrayList<>();
        // Reduces a row to its first word plus any trailing "Nh ago". For example, "US30 … 2h ago"
        // becomes "US30 2h ago", and a "Triggered Alerts" header becomes "Triggered".
        for (String row : rows) symbols.add(row.split(" ")[0] + (row.contains("ago") ? " " + row.replaceAll(".* (\\S+ ago)$", "$1") : ""));
        return symbols;
    }

    @Test
    public void loadedAlertsAreGroupedTriggeredNewestFirst() throws Exception {
        String alerts = new JSONArray()
                .put(new JSONObject().put("alertId", "1").put("symbol", "GBPUSD").put("price", "1.2").put("triggerDate", hoursAgo(5)))
                .put(new JSONObject().put("alertId", "2").put("symbol", "EURUSD").put("price", "1.1"))
                .put(new JSONObject().put("alertId", "3").put("symbol", "US30").put("price", "39000").put("triggerDate", hoursAgo(2)))
                .put(new JSONObject().put("alertId", "4").put("symbol", "AUDUSD").put("price", "0.7"))
                .toString();
        fakeServerWithFeed().answers.put("getAlerts", r -> alertsAnswer(alerts));
        // The saved pending order puts 4 (AUDUSD) before 2 (EURUSD). Triggered rows are ordered
        // newest first, so the 2h alert comes before the 5h one.
        AppPreferences.getInstance().putIntArray(app, "pendingDisplayOrder", new ArrayList<>(Arrays.asList(4, 2)));
        MainActivity activity = connectedMain();

        assertEquals(Arrays.asList("Triggered", "US30 2h ago", "GBPUSD 5h ago", "Pending", "AUDUSD", "EURUSD"),
                symbols(rows(activity)));
        assertEquals(4, ((MyApplication) app).alertItems.size());

        // the same digest again: the server answers unchanged and the list stays
        fake.answers.put("getAlerts", r -> r.optString("alertMD5").equals(Md5Util.md5(alerts))
                ? "{\"result\":\"OK\",\"alertsUnchanged\":\"1\"}" : alertsAnswer("[]"));
        load(activity);
        // The load runs in the background, so this waits for the second request to reach the
        // server before checking the screen.
        waitFor("the second load", () -> fake.count("getAlerts") >= 2);
        idle();
        // Two headers plus the four alerts: the list was kept as it was.
        assertEquals(6, rows(activity).size());
    }

    @Test
    public void loadErrorsShowTheServerDialog() throws Exception {
        fakeServerWithFeed();
        MainActivity activity = connectedMain();
        String[][] cases = {
                {"", "Check internet connection and try again latter."},
                {"{\"result\":\"OK\"}", "Error Code: 500"},
                {"{\"result\":\"OK\",\"alerts\":\"[]\",\"alertMD5\":\"0\"}", "Error Code: 700"},
        };
        for (String[] c : cases) {
            // The lambda captures this iteration's case, so each load gets its own answer.
            fake.answers.put("getAlerts", r -> c[0]);
            load(activity);
            waitFor(c[1], () -> dialog() != null && dialog().isShowing());
            assertEquals(c[1], message(dialog()));
            assertEquals("Unable to Contact Alerts Server", title(dialog()));
            dialog().dismiss();
        }
    }

    @Test
    public void alertsWithTextBeyondAsciiPassTheServersDigest() throws Exception {
        // The symbol holds a non-ASCII character. connectedMain returns only after a load without
        // errors, so the symbol reaching alertItems shows the digest check passed on that text.
        seed("€STR", "Bid", "3.9");
        connectedMain();
        assertEquals("€STR", ((MyApplication) app).alertItems.get(0).getSymbol());
    }

    @Test
    public void aPostWithoutDataIsRetriedThenReportedAsFailed() throws Exception {
        List<Object> answers = new ArrayList<>();
        PhpRequest request = new PhpRequest();
        // Posts with no data to an address that does not answer. answers::add collects whatever
        // the callback receives.
        request.post(CLOSED + "fxaa-activity.php", null, 1000, 1, answers::add);
        waitFor("the answer", () -> !answers.isEmpty());
        // Exactly one callback, with null, after one retry.
        assertEquals(Arrays.asList((Object) null), answers);
        assertEquals(1, get(request, "retryCount"));
    }

    @Test
    public void rowTimersStopWithTheScreen() throws Exception {
        seed("EURUSD", "Bid", "1.2");
        rows(connectedMain());
        // Destroys the activities early. The later call to closeAll then skips them because they
        // are already destroyed.
        closeAll();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(30));
        // After 30 simulated seconds, no task is left on the main looper, so no row timer outlived
        // the screen.
        assertEquals(java.time.Duration.ZERO, shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    /**
     * Kept so a test can hand the editor's result back to the symbols screen, and the symbols
     * screen's result back to main.
     */
    private SymbolsActivity symbols;
    private Intent symbolsRequest;
    private Intent editorRequest;

    /** Add → pick the symbol: the editor it opens, or null. */
    private AlertEditorActivity addThrough(MainActivity main, String symbol) {
        shadowOf(main).clickMenuItem(R.id.addItem);
        // peek leaves the intent queued for startNext, which consumes it, and keeps a copy as the
        // request to answer later.
        symbolsRequest = shadowOf(main).peekNextStartedActivity();
        symbols = startNext(main, SymbolsActivity.class);
        ListView list = symbols.findViewById(R.id.symbolsListView);
        int position = ((android.widget.ArrayAdapter<String>) list.getAdapter()).getPosition(symbol);
        // Clicks the row that holds the symbol in the picker's ArrayAdapter.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        editorRequest = shadowOf(symbols).peekNextStartedActivity();
        // Null when the picker started nothing, as at the alert limit.
        return editorRequest == null ? null : startNext(symbols, AlertEditorActivity.class);
    }

    private static void answer(Activity from, Activity to, Intent request) {
        // Delivers from's result code and a parcelled copy of its result intent to to, as the
        // result of request.
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), parcelled(shadowOf(from).getResultIntent()));
    }

    @Test
    public void addingAnAlertPutsItFirstInThePendingGroup() throws Exception {
        seed("GBPUSD", "Bid", "1.3");
        MainActivity main = connectedMain();
        AlertEditorActivity editor = addThrough(main, "EURUSD");
        EditText price = editor.findViewById(R.id.priceEditText);
        // The editor starts at the live EURUSD price from the feed.
        assertEquals("1.08512", price.getText().toString());

        // An empty price is refused with a toast, and the editor stays open.
        price.setText("");
        editor.findViewById(R.id.saveButton).performClick();
        assertEquals("Enter a valid price.", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        price.setText("1.09012");
        editor.findViewById(R.id.askRadioButton).performClick();
        editor.findViewById(R.id.saveButton).performClick();
        // Saving goes to the server first, so this waits until the editor finishes.
        waitFor("the saved alert", editor::isFinishing);
        answer(editor, symbols, editorRequest);
        // The symbols screen finishes itself once it gets the editor's result.
        assertTrue(symbols.isFinishing());
        answer(symbols, main, symbolsRequest);

        List<String> rows = rows(main);
        // Row 2 follows the two headers, so the new alert is first in Pending. With 0.00001 ticks,
        // the bid 1.08512 would give 500, so 485 shows the distance is taken from the ask.
        assertTrue(rows.toString(), rows.get(2).startsWith("EURUSD Ask 1.09012") && rows.get(2).contains("485 ticks"));
        assertTrue(rows.get(3).startsWith("GBPUSD"));
        JSONArray held = new JSONArray(stub("getAlerts", "").getString("alerts"));
        // The server keeps the new alert after the seeded GBPUSD one, so it sits at index 1.
        assertEquals("EURUSD", held.getJSONObject(1).getString("symbol"));
        assertEquals("Ask", held.getJSONObject(1).getString("priceType"));
    }

    @Test
    public void aFreeUserAtTheLimitIsOfferedTheUpgrade() throws Exception {
        // Five pending alerts reach the free limit, so picking a symbol opens no editor.
        for (int i = 0; i < 5; i++) seed("EURUSD", "Bid", "1.2" + i);
        MainActivity main = connectedMain();
        assertEquals(null, addThrough(main, "GBPUSD"));

        AlertDialog offer = dialog();
        assertEquals("Alert Limit Reached", title(offer));
        // Accepting the offer closes the picker, and main then starts StoreActivity, which
        // startNext asserts.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(symbols.isFinishing());
        answer(symbols, main, symbolsRequest);
        startNext(main, StoreActivity.class);
    }

    @Test
    public void editingATriggeredAlertMovesItBackToPending() throws Exception {
        // the stub fires an alert at the live bid on its next tick
        String id = seed("EURUSD", "Bid", "1.08512");
        seed("GBPUSD", "Ask", "1.3");
        // Polls the server until the seeded EURUSD alert carries a trigger date.
        waitFor("the trigger", () -> {
            try {
                return stub("getAlerts", "").getString("alerts").contains("triggerDate");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        MainActivity main = connectedMain();
        String shown = String.join("|", symbols(rows(main)));
        // Triggered header, EURUSD with a minutes-ago age, Pending header, then GBPUSD.
        assertTrue(shown, shown.matches("Triggered\\|EURUSD .*m ago\\|Pending\\|GBPUSD"));

        row(main, "EURUSD").performClick();
        Intent request = shadowOf(main).peekNextStartedActivity();
        // The row's click passes the triggered alert itself, with the seeded id.
        assertEquals(Integer.valueOf(Integer.parseInt(id)), ((Alert) request.getParcelableExtra("alertItem")).getId());
        AlertEditorActivity editor = startNext(main, AlertEditorActivity.class);
        EditText price = editor.findViewById(R.id.priceEditText);
        assertEquals("1.08512", price.getText().toString());
        price.setText("1.07");
        editor.findViewById(R.id.saveButton).performClick();
        waitFor("the saved alert", editor::isFinishing);
        answer(editor, main, request);

        // The Triggered group is now empty, and the edited alert leads Pending.
        assertEquals(Arrays.asList("Triggered", "Pending", "EURUSD", "GBPUSD"), symbols(rows(main)));
        assertTrue(rows(main).get(2).startsWith("EURUSD Bid 1.07"));
        JSONObject held = new JSONArray(stub("getAlerts", "").getString("alerts")).getJSONObject(0);
        assertEquals("1.07", held.getString("price"));
        // Saving the edit cleared the trigger on the server too.
        assertFalse(held.has("triggerDate"));
    }

    @Test
    public void saveErrorsAreShownInTheEditor() throws Exception {
        // An id that is not a number is error 600. Nothing is added, and the editor stays open.
        fakeServerWithFeed().answers.put("saveAlert", r -> "{\"result\":\"OK\",\"alertId\":\"none\"}");
        MainActivity main = connectedMain();
        AlertEditorActivity editor = addThrough(main, "EURUSD");
        editor.findViewById(R.id.saveButton).performClick();
        waitFor("the error", () -> dialog() != null && dialog().isShowing());
        assertEquals("Error Code: 600", message(dialog()));
        assertFalse(editor.isFinishing());
        assertEquals(0, ((MyApplication) app).alertItems.size());

        // A FAILED result shows error 500. The wait only watches the message, because a dialog is
        // already showing.
        fake.answers.put("saveAlert", r -> "{\"result\":\"FAILED\"}");
        editor.findViewById(R.id.saveButton).performClick();
        waitFor("the error", () -> message(dialog()).equals("Error Code: 500"));
    }
}
