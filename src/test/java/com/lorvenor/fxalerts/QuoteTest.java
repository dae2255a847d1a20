/*
 * Tests the quote connection held by the QuoteClient singleton: moving from connecting to
 * connected, the snapshot digest check, and live updates to known symbols and their alert rows. It
 * also covers reconnecting and disconnecting as the activity stops and starts, and the retries
 * when the data token is refused. Native graphics mode lets the status dot's drawable be drawn
 * into a bitmap, so its colour can be compared with the colour resources. Socket events are raised
 * directly through the socket's private callback field, read by reflection.
 */
package com.lorvenor.fxalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuoteTest extends AppTest {

    private static QuoteClient client() {
        return QuoteClient.getInstance();
    }

    /**
     * Draws the indicator drawable into a 16 by 16 bitmap and returns its centre pixel at (8, 8).
     */
    private static int dotColor(MainActivity activity) {
        ImageView dot = shadowOf(activity).getOptionsMenu().findItem(R.id.indicatorItem)
                .getActionView().findViewById(R.id.indicatorImageView);
        Drawable drawable = dot.getDrawable();
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 16, 16);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(8, 8);
    }

    private static int color(MainActivity activity, int id) {
        return activity.getColor(id);
    }

    private static QuoteSocket.SocketCallback callback() throws Exception {
        return (QuoteSocket.SocketCallback) get(get(client(), "socket"), "callback");
    }

    /** Hears the connection states. */
    private static void onStates(java.util.function.Consumer<QuoteClient.ConnectionState> states) {
        // Only state changes are forwarded; the quote and disconnect events are ignored.
        client().addListener(new QuoteClient.QuoteListener() {
            public void onStateChanged(QuoteClient.ConnectionState state) {
                states.accept(state);
            }

            public void onQuotesLoaded(Map<String, Quote> quotes) {
            }

            public void onQuotesUpdated(Map<String, Quote> quotes) {
            }

            public void onDisconnected() {
            }
        });
    }

    @Test
    public void connectingFillsQuotesEnablesAddAndTurnsTheDotGreen() {
        List<QuoteClient.ConnectionState> states = new ArrayList<>();
        // The listener is added before startMain, so the first CONNECTING the start produces is
        // recorded.
        onStates(states::add);
        MainActivity activity = startMain();
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertFalse(menu.findItem(R.id.addItem).isVisible());

        waitFor("the quote snapshot", () -> client().quotes.size() > 0);
        assertEquals(java.util.Arrays.asList(QuoteClient.ConnectionState.CONNECTING, QuoteClient.ConnectionState.CONNECTED), states);
        assertEquals(QuoteClient.ConnectionState.CONNECTED, client().getState());
        assertEquals(color(activity, R.color.dataServerConnected), dotColor(activity));
        assertTrue(menu.findItem(R.id.addItem).isVisible() && menu.findItem(R.id.addItem).isEnabled());
        assertFalse(menu.findItem(R.id.progressItem).isVisible());
        // Calling the activity's callback directly switches the dot to the connecting colour
        // without touching the connection.
        activity.onConnectionStateChanged(QuoteClient.ConnectionState.CONNECTING);
        assertEquals(color(activity, R.color.dataServerConnecting), dotColor(activity));
        assertEquals("1.08512", client().quotes.get("EURUSD").getBidText());
        assertEquals("151.861", client().quotes.get("USDJPY").getAskText());
    }

    @Test
    public void snapshotIsCheckedAgainstItsDigest() throws Exception {
        connectedMain();
        Object firstSocket = get(client(), "socket");
        // Each quote is "bid,ask" text; types gives NAS100 the type Ix and XAUUSD none.
        JSONObject quotes = new JSONObject().put("XAUUSD", "2301.55,2302.05").put("NAS100", "18100.2,18101.0");
        JSONObject snapshot = new JSONObject().put("quotes", quotes)
                .put("types", new JSONObject().put("NAS100", "Ix")).put("md5", Md5Util.md5(quotes.toString()));

        callback().onQuoteSnapshot(snapshot);
        // A valid snapshot replaces the quote map, leaving only its two symbols.
        assertEquals(2, client().quotes.size());
        // XAUUSD is priced to two decimals, such as 2301.55, and its tick size is 0.01.
        assertEquals(0.01, client().quotes.get("XAUUSD").tickSize, 1e-9);
        assertEquals("18101.0", client().quotes.get("NAS100").getAskText());
        // A valid snapshot keeps the current socket.
        assertSame(firstSocket, get(client(), "socket"));

        // a digest that doesn't match keeps the quotes and reconnects
        snapshot.put("quotes", new JSONObject().put("XAUUSD", "1.0,1.1"));
        callback().onQuoteSnapshot(snapshot);
        assertEquals(2, client().quotes.size());
        assertNotSame(firstSocket, get(client(), "socket"));
        // The replacement socket reaches CONNECTED against the fake feed.
        waitFor("the new connection", () -> client().getState() == QuoteClient.ConnectionState.CONNECTED);
    }

    @Test
    public void updatesMoveKnownSymbolsAndTheirRows() throws Exception {
        MainActivity activity = connectedMain();
        ArrayList<Alert> alerts = new ArrayList<>();
        alerts.add(AlertTest.alert(9, "EURUSD", "1.20000", null));
        ((AlertsAdapter) get(activity, "adapter")).replaceAlerts(alerts);
        Quote eurusd = client().quotes.get("EURUSD");

        // An update changes the existing EURUSD Quote in place; NEWSYM, absent from the snapshot,
        // is dropped.
        callback().onQuotes(new JSONObject().put("quotes",
                new JSONObject().put("EURUSD", "1.19000,1.19015").put("NEWSYM", "5.0,5.1")));
        idle();

        assertSame(eurusd, client().quotes.get("EURUSD"));
        assertEquals("1.19000", eurusd.getBidText());
        assertFalse(client().quotes.containsKey("NEWSYM"));
        String row = rows(activity).get(2);
        // The distance is counted in ticks: 1.20000 - 1.19000 = 0.01, which at a tick of 0.00001
        // is 1000 ticks.
        assertTrue(row, row.matches("EURUSD Bid 1.20000 1.19000 +/ +1.19015 .* 1000 ticks"));
    }

    @Test
    public void reconnectingIsShownAndTheBackgroundDisconnects() throws Exception {
        MainActivity activity = connectedMain();
        callback().onReconnecting();
        idle();
        assertEquals("Reconnecting...", ShadowToast.getTextOfLatestToast());
        assertEquals(color(activity, R.color.dataServerReconnecting), dotColor(activity));
        // a resume while reconnecting opens a new socket and closes the old one
        Object reconnecting = get(client(), "socket");
        // authenticate is what a resume calls; while reconnecting it replaces the socket and
        // closes the old one.
        client().authenticate(activity);
        assertTrue((boolean) get(reconnecting, "closed"));

        // Stopping the activity disconnects the client, and a new start connects again.
        stop(activity);
        assertEquals(QuoteClient.ConnectionState.DISCONNECTED, client().getState());
        start(MainActivity.class, null);
        waitFor("the connection on return", () -> client().getState() == QuoteClient.ConnectionState.CONNECTED);
    }

    @Test
    public void aRefusedTokenIsRetriedThreeTimes() throws Exception {
        // The payload is quoted into a string by JSONObject.quote; dataServerUrl is STUB without
        // its trailing slash, and the quote server refuses the token it carries.
        fakeServer().answers.put("authPurchase", r -> "{\"result\":\"OK\",\"payload\":" + JSONObject.quote(
                "{\"premium\":\"0\",\"maxAllowedAlerts\":\"5\",\"dataToken\":\"not-issued\",\"dataServerUrl\":\""
                        + STUB.replaceAll("/$", "") + "\",\"dataTokenExpirySec\":\"3600\"}") + "}");
        List<QuoteClient.ConnectionState> states = new ArrayList<>();
        onStates(states::add);
        startMain();
        // Four CONNECTING states are the first attempt plus three retries.
        waitFor("three retries", () -> states.stream().filter(s -> s == QuoteClient.ConnectionState.CONNECTING).count() == 4);
        // After a further pause the count must still be four with no CONNECTED, so the retries
        // have stopped.
        Thread.sleep(1500);
        idle();
        assertEquals(4, states.stream().filter(s -> s == QuoteClient.ConnectionState.CONNECTING).count());
        assertFalse(states.contains(QuoteClient.ConnectionState.CONNECTED));
    }
}
