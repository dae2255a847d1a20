/*
 * Exercises Alert on its own and inside the main screen's list. It checks round trips through
 * AppPreferences and through an Intent parcel, rejection of incomplete maps, and distance in
 * ticks. It also drives the pending header's sort menu and checks that the chosen order is saved.
 * Alerts are built from string maps through fromMap. The sort checks click a menu item on the
 * rendered header row, then read the adapter's private item list by reflection.
 */
package com.lorvenor.fxalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlertTest extends AppTest {

    /**
     * Fails the test at construction time if fromMap rejects the map, so a bad fixture cannot pass
     * through unnoticed.
     */
    static Alert alert(int id, String symbol, String price, String triggerDate) {
        Map<String, String> map = new HashMap<>();
        map.put("alertId", String.valueOf(id));
        map.put("symbol", symbol);
        map.put("price", price);
        // The seconds digit is id % 10, so ids 1 to 5 get creation times one second apart, and a
        // higher id is newer. For id 3 the stamp ends in ":03+0000". Ids that differ by 10 would
        // share a second.
        map.put("createDate", "2026-01-01T00:00:0" + (id % 10) + "+0000");
        if (triggerDate != null) map.put("triggerDate", triggerDate);
        Alert alert = new Alert();
        if (!alert.fromMap(map)) throw new AssertionError("rejected " + map);
        return alert;
    }

    /**
     * Includes the creation time in millis, so a parsing or storing error in the date shows up as
     * an unequal string.
     */
    private static String describe(Alert a) {
        return a.getId() + " " + a.getSymbol() + " " + a.getPriceType() + " " + a.getPrice() + " "
                + a.getCreateDate().getTime() + " " + a.getTriggerDate();
    }

    @Test
    public void alertsSurviveThePreferencesAndIntents() {
        Alert pending = alert(3, "EURUSD", "1.10500", null);
        // Set after parsing, so the price type must survive both stores as well as the map fields.
        pending.setPriceType("Ask");
        Alert triggered = alert(8, "GER40", "18000.5", "2026-02-03T04:05:06+0000");
        AppPreferences.getInstance().putAlerts(app, "alerts", new ArrayList<>(Arrays.asList(pending, triggered)));

        List<Alert> loaded = AppPreferences.getInstance().getAlerts(app, "alerts");
        assertEquals(describe(pending), describe(loaded.get(0)));
        assertEquals(describe(triggered), describe(loaded.get(1)));

        // Writes the extra into a Parcel and reads it back, so Alert's own Parcelable code runs,
        // not just a reference copy.
        Intent received = parcelled(new Intent().putExtra("alertItem", triggered));
        assertEquals(describe(triggered), describe(received.getParcelableExtra("alertItem")));
    }

    @Test
    public void mapsWithoutIdSymbolOrPriceAreRejected() {
        Map<String, String> map = new HashMap<>();
        // The id is not a number, so the map is rejected even though symbol and price are present.
        map.put("alertId", "x1");
        map.put("symbol", "EURUSD");
        map.put("price", "1.1");
        assertFalse(new Alert().fromMap(map));
        map.put("alertId", "1");
        map.remove("price");
        assertFalse(new Alert().fromMap(map));
    }

    @Test
    public void distanceIsSignedTicksToTheTarget() {
        Alert alert = alert(1, "EURUSD", "1.10500", null);
        assertNull(alert.getDistance());
        // (1.10500 - 1.10000) / 0.00001 = 500. Before any current price is set, the distance is
        // null.
        alert.setCurrentPrice(1.10000, 0.00001);
        assertEquals("500", alert.getDistance());
        // The current price is above the target, so (1.10500 - 1.10600) / 0.00001 gives the
        // negative -100.
        alert.setCurrentPrice(1.10600, 0.00001);
        assertEquals("-100", alert.getDistance());
        assertEquals("-100 ticks", alert.getLabel());
    }

    // ---- the pending header's sort menu and the saved order

    private MainActivity activity;
    /**
     * Taken from MainActivity by reflection in the sort test. Both it and the activity are shared
     * with the helpers below.
     */
    private AlertsAdapter adapter;

    private List<Integer> pendingOrder() throws Exception {
        List<Integer> ids = new ArrayList<>();
        // Reads the adapter's private items, keeps only alerts without a trigger date and skips
        // header rows.
        for (Object item : (List<?>) get(adapter, "items")) {
            if (item instanceof Alert && ((Alert) item).getTriggerDate() == null) ids.add(((Alert) item).getId());
        }
        return ids;
    }

    private List<Integer> sortBy(int menuItem) throws Exception {
        RecyclerView list = activity.findViewById(R.id.alertsRecyclerView);
        // Lays the list out first so the header row exists as a child view before it is searched.
        rows(activity);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the header whose text is "Pending Alerts" gets the click. Other rows are left
            // alone.
            if (texts(row).equals("Pending Alerts")) {
                Toolbar toolbar = row.findViewById(R.id.headerToolbar);
                toolbar.getMenu().performIdentifierAction(menuItem, 0);
            }
        }
        return pendingOrder();
    }

    private static Alert at(int id, String symbol, Integer distanceTicks) {
        Alert alert = alert(id, symbol, "1.00000", null);
        // With a target of 1.00000, the current price 1.0 - d × 0.00001 makes the distance d
        // ticks. For example, 30 gives 0.99970 and a distance of 30. A null leaves no current
        // price, so the distance stays null.
        if (distanceTicks != null) alert.setCurrentPrice(1.0 - distanceTicks * 0.00001, 0.00001);
        return alert;
    }

    @Test
    public void pendingSortOrdersAndTheirRestore() throws Exception {
        // Points the app at an address nothing answers, so nothing is loaded over the network and
        // the alerts come only from replaceAlerts.
        useServer(CLOSED);
        activity = startMain();
        adapter = (AlertsAdapter) get(activity, "adapter");
        ArrayList<Alert> alerts = new ArrayList<>(Arrays.asList(
                at(1, "GBPUSD", 30), at(2, "EURUSD", -30), at(3, "AUDUSD", null),
                at(4, "EURUSD", 5), at(5, "USDJPY", -5)));
        // Distances are 1:30, 2:-30, 3:none, 4:5, 5:-5. Largest first gives 30, 5, -5, -30 after
        // the alert with no distance. By size the order is 5 (+5 before -5), then 30 (+30 before
        // -30).
        adapter.replaceAlerts(alerts);

        // largest distance first; a missing distance and equal distances fall back to the symbol
        assertEquals(Arrays.asList(3, 1, 4, 5, 2), sortBy(R.id.distanceSortMenuItem));
        // nearest first; of equal size, the positive first
        assertEquals(Arrays.asList(3, 4, 5, 1, 2), sortBy(R.id.distanceAbsoluteSortMenuItem));
        // by symbol; one symbol's alerts by distance, largest first
        assertEquals(Arrays.asList(3, 4, 2, 1, 5), sortBy(R.id.symbolSortMenuItem));
        // Reverses the list as the symbol sort left it: 3, 4, 2, 1, 5 becomes 5, 1, 2, 4, 3.
        assertEquals(Arrays.asList(5, 1, 2, 4, 3), sortBy(R.id.reverseSortMenuItem));
        // newest first
        assertEquals(Arrays.asList(5, 4, 3, 2, 1), sortBy(R.id.mostRecentSortMenuItem));

        // the last order is saved and comes back on the next load
        adapter.replaceAlerts(alerts);
        // Loading the original list again applies the saved order, not the input order. The same
        // ids are stored under "pendingDisplayOrder".
        assertEquals(Arrays.asList(5, 4, 3, 2, 1), pendingOrder());
        assertEquals(Arrays.asList(5, 4, 3, 2, 1), AppPreferences.getInstance().getIntArray(app, "pendingDisplayOrder"));
    }
}
