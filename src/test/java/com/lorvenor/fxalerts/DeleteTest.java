/*
 * Drives alert deletion from the main screen's edit mode: one row's delete button, a section
 * header's delete-all action, immediate deletion when confirmDelete is off, and the error dialog
 * when the server can't be reached. Each deletion is checked both in MyApplication.alertItems and
 * in what the server still holds. A last test checks that edit mode outlives a recreate and that a
 * drag's new order is saved.
 */
package com.lorvenor.fxalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class DeleteTest extends AppTest {

    /**
     * Counts the alerts the server holds: the getAlerts answer carries them as a JSON array
     * encoded in its "alerts" string, hence the second parse.
     */
    private int held() throws Exception {
        return new JSONArray(stub("getAlerts", "").getString("alerts")).length();
    }

    @Test
    public void deletingARowAndAGroupRemovesThemHereAndOnTheServer() throws Exception {
        seed("EURUSD", "Bid", "1.2");
        seed("GBPUSD", "Bid", "1.3");
        seed("US30", "Ask", "40000");
        MainActivity main = connectedMain();
        // Outside edit mode the rows hide their delete buttons.
        assertFalse(visible(row(main, "EURUSD"), R.id.deleteButton));

        shadowOf(main).clickMenuItem(R.id.editItem);
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.doneItem).isVisible());
        View deleteButton = row(main, "GBPUSD").findViewById(R.id.deleteButton);
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        deleteButton.performClick();
        assertEquals("Delete this alert?", message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> ((MyApplication) app).alertItems.size() == 2);
        idle();
        // Four rows are the two section headers plus the two alerts left.
        assertEquals(4, rows(main).size());
        assertEquals(2, held());

        Toolbar header = row(main, "Pending Alerts").findViewById(R.id.headerToolbar);
        // Delete-all lives in the Pending Alerts header's own toolbar menu, not the options menu,
        // so it is invoked through that menu.
        header.getMenu().performIdentifierAction(R.id.deleteAllMenuItem, 0);
        assertEquals("Delete all pending alerts?", message(dialog()));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the delete", () -> ((MyApplication) app).alertItems.isEmpty());
        idle();
        // With no alerts left, only the two headers remain as rows.
        assertEquals(Arrays.asList("Triggered Alerts", "Pending Alerts"), rows(main));
        assertTrue(visible(main.getWindow().getDecorView(), R.id.addAlertPromptTextView));
        assertEquals(0, held());
    }

    @Test
    public void withoutConfirmationDeletesAtOnceAndErrorsAreShown() throws Exception {
        AppPreferences.getInstance().putBoolean(app, "confirmDelete", false);
        seed("EURUSD", "Bid", "1.2");
        MainActivity main = connectedMain();
        shadowOf(main).clickMenuItem(R.id.editItem);
        row(main, "EURUSD").findViewById(R.id.deleteButton).performClick();
        // Without confirmation the click sends the request at once, shown by a progress dialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor("the delete", () -> ((MyApplication) app).alertItems.isEmpty());
        assertEquals(0, held());

        // the server can't be reached
        useServer(CLOSED);
        ((AlertsAdapter) get(main, "adapter")).addAlert(AlertTest.alert(1, "GBPUSD", "1.3", null));
        // GBPUSD was put only into the adapter, not seeded on the server; with the server closed
        // the delete fails either way.
        row(main, "GBPUSD").findViewById(R.id.deleteButton).performClick();
        // The wait skips the progress dialog, which also counts as the latest dialog while the
        // request runs.
        waitFor("the error", () -> dialog() != null && !(dialog() instanceof ProgressDialog) && dialog().isShowing());
        assertEquals("Unable to Delete Alert", title(dialog()));
        assertEquals("Check internet connection and try again latter.", message(dialog()));
    }

    @Test
    public void editModeSurvivesRotationAndDragOrderIsKept() throws Exception {
        seed("EURUSD", "Bid", "1.2");
        seed("GBPUSD", "Bid", "1.3");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Both alerts must be loaded and no longer stale before edit mode is entered, so the rows
        // it acts on exist.
        waitFor("the alerts", () -> ((MyApplication) app).alertItems.size() == 2 && !((MyApplication) app).alertsStale);
        shadowOf(controller.get()).clickMenuItem(R.id.editItem);
        // recreate builds a new activity instance, so the activity is read from the controller
        // again afterwards.
        controller.recreate();
        MainActivity main = controller.get();
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.doneItem).isVisible());
        assertEquals(View.VISIBLE, row(main, "EURUSD").findViewById(R.id.handleImageView).getVisibility());

        RecyclerView list = main.findViewById(R.id.alertsRecyclerView);
        // The drag callback is reached by reflection: the adapter's touchHelper, then
        // ItemTouchHelper's private mCallback field.
        ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) get(get(get(main, "adapter"), "touchHelper"), "mCallback");
        RecyclerView.ViewHolder first = list.getChildViewHolder(row(main, "EURUSD"));
        RecyclerView.ViewHolder second = list.getChildViewHolder(row(main, "GBPUSD"));
        assertTrue(drag.onMove(list, first, second));
        // Index 2 is the first pending row, after the two headers, as no alert here is triggered.
        assertTrue(rows(main).get(2).startsWith("GBPUSD"));
        // alertItems keeps its loaded order after the drag, so index 1 is still GBPUSD; the saved
        // pendingDisplayOrder must now begin with its id.
        int gbpusd = ((MyApplication) app).alertItems.get(1).getId();
        assertEquals(gbpusd, (int) AppPreferences.getInstance().getIntArray(app, "pendingDisplayOrder").get(0));
        // The controller was built here rather than by startMain, so the test tears it down
        // itself.
        controller.pause().stop().destroy();
    }
}
