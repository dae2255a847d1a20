/*
 * Shows the app-wide alert list held by MyApplication in a RecyclerView and keeps it in step with
 * the quote connection. Connection changes, quote updates and triggered alerts arrive through
 * overridden CustomActivity callbacks. These reload alerts through alertManager, refresh prices,
 * and retint the status dot and add button. Adding and editing happen in other activities started
 * for a result under request codes 1002 and 1003, and the Alert they return is merged into the
 * adapter in onActivityResult. Menu items exist only after onCreateOptionsMenu, so every helper
 * that touches them checks for null first. One dialog field tracks the current alert dialog so
 * onStop can dismiss it.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

/**
 * alertManager and isPaused are not declared here, so they come from CustomActivity and are shared
 * with its lifecycle handling.
 */
public class MainActivity extends CustomActivity {

    @SuppressWarnings("unused")
    private final String TAG = this.getClass().getName();

    private AlertsAdapter adapter;
    private TextView addAlertPrompt;
    private RelativeLayout upgradeLayout;
    /**
     * Null until onCreateOptionsMenu runs. setAddEnabled, setEditMode and updateSettingsEnabled
     * skip them while null, and onCreateOptionsMenu reapplies their state once they exist.
     */
    private MenuItem addMenuItem, progressMenuItem, editMenuItem, doneMenuItem, settingsMenuItem;
    /**
     * Only the most recently created dialog is tracked. Each new error, warning or confirm dialog
     * overwrites it, so onStop can dismiss only that one.
     */
    private AlertDialog dialog;
    /**
     * Progress dialog shown while a delete request is in flight. Dismissed by the delete
     * callbacks, or by onStop if still showing.
     */
    private ProgressDialog waitDialog;
    /**
     * Taken from the pinned indicator item's action view in onCreateOptionsMenu.
     * updateStatusIndicator does nothing while it is null.
     */
    private ImageView indicatorImage;
    /**
     * Saved in onSaveInstanceState and restored in onCreate, so rotating the screen keeps the list
     * in edit mode.
     */
    private boolean editMode = false;
    /**
     * Started in onStart, stopped in onStop, and restarted on every user interaction through
     * onUserInteraction.
     */
    private ReviewPrompt idleTimer;

    /**
     * Asks alertManager for the alerts. Any result clears the shared alertsStale flag, which
     * onStart checks before reloading. Only a non-cached result replaces the adapter contents and
     * re-checks the empty prompt, so cached data never overwrites what is already shown.
     */
    private void loadAlerts()
    {
        alertManager.getAlerts(this, new AlertManager.GetAlertsListener()
        {
            @Override
            public void onAlertsLoaded(ArrayList<Alert> alertItems, boolean fromCache)
            {
                ((MyApplication) getApplication()).alertsStale = false;

                // note: When loading from cache, the data could be old
                if (!fromCache)
                {
                    // With a cached result the adapter is left untouched, but alertsStale has
                    // still been cleared above.
                    adapter.replaceAlerts(alertItems);
                    // update the empty prompt
                    updateEmptyPrompt();
                }
            }

            @Override
            public void onError(int errorCode)
            {
                // No dialog is built while paused, so load errors arriving in the background are
                // dropped without telling the user.
                if (!isPaused)
                {
                    // show a message to user
                    dialog = new AlertDialog.Builder(MainActivity.this)
                            .create();
                    dialog.setTitle("Unable to Contact Alerts Server");
                    // Code 100 gets the connection-check text. Any other code is shown raw, e.g.
                    // 503 becomes "Error Code: 503".
                    if (errorCode == 100)
                    {
                        dialog.setMessage("Check internet connection and try again latter.");
                    } else {
                        dialog.setMessage("Error Code: " + errorCode);
                    }

                    dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Override
    public void onConnectionStateChanged(QuoteClient.ConnectionState connectionState)
    {
        super.onConnectionStateChanged(connectionState);

        // The indicator is retinted for every state before any state-specific action below.
        updateStatusIndicator(connectionState);

        // States other than CONNECTED and RECONNECTING only change the indicator colour.
        switch (connectionState)
        {
            case CONNECTED:
                // Each transition to CONNECTED reloads, which also clears alertsStale when the
                // result arrives.
                loadAlerts(); // reload alerts when server connects
                break;

            case RECONNECTING:
                showToast("Reconnecting...", Toast.LENGTH_SHORT);
                break;
        }
    }

    @Override
    public void onQuotesUpdated(Map<String, Quote> quoteList)
    {
        super.onQuotesUpdated(quoteList);

        // Quotes arriving means symbols can be chosen, so add is enabled. onStart and
        // onCreateOptionsMenu apply the same rule through quotes.size() > 0.
        setAddEnabled(true);

        // update the empty prompt
        updateEmptyPrompt();

        // refresh the list so that the prices can be updated
        adapter.refresh();
    }

    @Override
    public void onNotificationsDisabled()
    {
        super.onNotificationsDisabled();

        // Unlike the server error dialogs, this one is built even while paused. It is stored in
        // dialog so onStop can dismiss it.
        dialog = new AlertDialog.Builder(MainActivity.this)
                .create();
        dialog.setTitle("Warning: Notifications Disabled");
        dialog.setMessage("Notifications are currently disabled for this App.\n\nThis will prevent any price alert messages from being received.\n\nTo re-enable notifications, go to Android Settings / Notifications /Fx Alerts.");
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onAlertTriggered(Alert alert)
    {
        // Superclass handling runs first, then the list is fetched again through loadAlerts.
        super.onAlertTriggered(alert);

        // need to reload the alerts after a trigger condition
        loadAlerts();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Resumes the review prompt countdown only if it is due. onStop stops it again.
        idleTimer.startIfDue();

        updateUpgradeVisibility();
        // Reads the client's current state directly, since no connection callback may arrive on
        // return to the screen.
        updateStatusIndicator(QuoteClient.getInstance().getState());

        // update the add button with latest info
        setAddEnabled(QuoteClient.getInstance().quotes.size() > 0);

        // if we need to reload, let's do it here before updating the prompt...
        if ((((MyApplication) getApplication()).alertsStale)
                && (QuoteClient.getInstance().getState() == QuoteClient.ConnectionState.CONNECTED))
        {
            // Reloads only when the shared list is stale and the client is connected. If not
            // connected, the reload waits for the CONNECTED callback instead.
            loadAlerts();
        }

        // after resuming, will need to check the # items
        updateEmptyPrompt();

        // Settings depend on the auth state, which is checked again each time the screen becomes
        // visible.
        updateSettingsEnabled();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stops the review countdown while the screen is not visible.
        idleTimer.stop();

        // Closes the tracked dialog so it does not outlive the visible activity. Dialogs held only
        // in local variables, such as the review dialog, are not covered.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // Closes a delete progress dialog left open, including one a paused delete callback
        // skipped.
        if (waitDialog != null) {
            if (waitDialog.isShowing()) {
                waitDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The client outlives this screen, so its auth events must no longer reach it.
        QuoteClient.getInstance().setAuthListener(null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set the user interface layout for this activity.
        // The layout file is defined in the project res/layout/activity_main.xml file
        setContentView(R.layout.activity_main);

        // Must exist before onStart, which calls startIfDue without a null check.
        idleTimer = new ReviewPrompt(this);

        // Edit mode comes from saved state after rotation and defaults to false. The menu items
        // and adapter are still null here, so setEditMode only records the flag. The adapter
        // receives it at the end of onCreate, and the menu receives it in onCreateOptionsMenu.
        if (savedInstanceState != null)
        {
            if (savedInstanceState.containsKey("editMode"))
            {
                setEditMode(savedInstanceState.getBoolean("editMode"));
            } else {
                setEditMode(false);
            }
        } else setEditMode(false);

        // the Prompt will be shown if there are no
        // records in the local cache upon entry
        addAlertPrompt = findViewById(R.id.addAlertPromptTextView);

        // Banner shown or hidden by updateUpgradeVisibility according to the auth state and
        // premium flag.
        upgradeLayout = findViewById(R.id.upgradeRelativeLayout);
        Button upgradeButton = findViewById(R.id.upgradeButton);
        upgradeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AnalyticsHelper.getInstance().logEvent("upgrade_pressed", null);
                // start the alert store activity
                Intent storeIntent = new Intent(MainActivity.this, StoreActivity.class);
                // Opens the store screen directly. The same StoreActivity is also reached from
                // upgradeReq results and the hidden store menu item.
                startActivity(storeIntent);
            }
        });

        // handle authorization events
        QuoteClient.getInstance().setAuthListener(new QuoteClient.AuthListener()
        {
            @Override
            public void onReady() {
                // Only shows a toast; no screen state changes on ready.
                showToast("Initializing...", Toast.LENGTH_LONG);
            }

            @Override
            public void onAuthenticated(PremiumAuthenticator.AuthPayload payload) {
                // An auth change can flip both the upgrade banner and the settings item, which
                // both read the authenticator state.
                updateUpgradeVisibility();
                updateSettingsEnabled();
            }

            // Auth results are not acted on here; only changes and errors affect the screen.
            @Override
            public void onInitFailed(int resultCode)
            {

            }

            @Override
            public void onError(int errorCode)
            {
                // Like the other server errors, the dialog is skipped while paused.
                if (!isPaused)
                {
                    dialog = new AlertDialog.Builder(MainActivity.this)
                            .create();
                    dialog.setTitle("Authentication Error: " + errorCode);

                    // Codes 100 and 200 get their own text, and only 200 adds a TRY AGAIN button
                    // that calls authenticate again. Every other code gets the account message.
                    if (errorCode == 100)
                    {
                        dialog.setMessage("Check internet connection and try again latter.");
                    } else if (errorCode == 200)
                    {
                        dialog.setMessage("Unable to contact GooglePlay store.");
                        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "TRY AGAIN", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                QuoteClient.getInstance().authenticate(MainActivity.this);
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // user not authenticated (wrong or missing google account on device)
                        dialog.setMessage("Unable to authenticate the App.\n\nMake sure your device is logged into the correct Google account and try again.");
                    }

                    // CANCEL is added for every code, so code 200 shows both TRY AGAIN and CANCEL.
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL", new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            }

            @Override
            public void onUpdateRequired()
            {
                // Skipped while paused, so an update request received in the background is not
                // shown until it is raised again.
                if (!isPaused)
                {
                    dialog = new AlertDialog.Builder(MainActivity.this)
                            .create();
                    dialog.setTitle(getString(R.string.update_title));
                    dialog.setMessage(getString(R.string.update_message));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_upgrade), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            // Tries the store app's market URI first and falls back to the web
                            // page if no activity can handle it.
                            try
                            {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                            } catch (android.content.ActivityNotFoundException anfe)
                            {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/products/apps/details?id=" + getPackageName())));
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });

        // handle list view events
        RecyclerView recyclerView = findViewById(R.id.alertsRecyclerView);

        // global variable
        adapter = new AlertsAdapter(this, ((MyApplication) getApplication()).alertItems);

        // attach the adapter to the recyclerview to populate items
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter receives MyApplication's alertItems list. The empty-prompt checks read that
        // application list rather than asking the adapter.
        recyclerView.setAdapter(adapter);
        // Draws a vertical divider between rows.
        recyclerView.addItemDecoration(new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL));

        // implement the delete all interface
        adapter.setOnDeleteListener(new AlertsAdapter.DeleteListener()
        {
            // Shows a progress dialog, then asks alertManager to delete the ids. On success each
            // returned id is removed from the adapter and the empty prompt is re-evaluated; on
            // failure an error dialog appears. Wording turns plural above one id, e.g. 3 ids use
            // deleting_alerts_message while 1 uses deleting_alert_message.
            private void performDelete(ArrayList<Integer> alertIds)
            {
                waitDialog = new ProgressDialog(MainActivity.this);
                if (alertIds.size() > 1)
                {
                    waitDialog.setMessage(getString(R.string.deleting_alerts_message));
                } else {
                    waitDialog.setMessage(getString(R.string.deleting_alert_message));
                }

                waitDialog.show();

                // alertIds is read again inside the callbacks to choose singular or plural titles.
                alertManager.deleteAlerts(alertIds, new AlertManager.DeleteAlertsListener()
                {
                    @Override
                    public void onError(int errorCode)
                    {
                        // While paused, neither the progress dialog nor the error dialog is
                        // touched; onStop dismisses the progress dialog if it is still showing.
                        if (!isPaused)
                        {
                            waitDialog.dismiss();

                            // show a message to user
                            dialog = new AlertDialog.Builder(MainActivity.this)
                                    .create();
                            if (alertIds.size() > 1)
                            {
                                dialog.setTitle("Unable to Delete Alerts");
                            } else {
                                dialog.setTitle("Unable to Delete Alert");
                            }
                            if (errorCode == 100)
                            {
                                dialog.setMessage("Check internet connection and try again latter.");
                            } else {
                                dialog.setMessage("Error Code: " + errorCode);
                            }
                            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    }

                    @Override
                    public void onAlertsDeleted(ArrayList<Integer> alertIds)
                    {
                        // Unlike onError, the adapter is updated even while paused, so the list is
                        // correct when the user returns.
                        if (!isPaused)
                        {
                            waitDialog.dismiss();
                        }

                        // Removes the ids the callback reports. Unlike updateEmptyPrompt, the
                        // prompt step after this shows the prompt for an empty list without
                        // checking that quotes have arrived.
                        for (Integer alertId : alertIds)
                        {
                            adapter.removeAlert(alertId);
                        }

                        // update the empty prompt
                        addAlertPrompt.setVisibility((((MyApplication) getApplication()).alertItems.size() == 0)
                                ? View.VISIBLE
                                : View.GONE);

                    }
                });
            }

            @Override
            public void confirmDelete(String message, final ArrayList<Integer> alertIds)
            {
                // The confirmDelete preference decides whether a Yes/No dialog comes first. With
                // it off, deletion starts at once.
                if (AppPreferences.getInstance().getBoolean(MainActivity.this, "confirmDelete"))
                {
                    dialog = new AlertDialog.Builder(MainActivity.this)
                            .create();
                    dialog.setTitle("Confirm");
                    dialog.setMessage(message);
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_no), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_yes), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();

                            // Deletion starts only from Yes. No just closes the dialog and leaves
                            // the list unchanged.
                            performDelete(alertIds);
                        }
                    });
                    dialog.show();
                } else {
                    // just delete it...
                    performDelete(alertIds);
                }
            }
        });

        // open the editor when an alert is clicked
        AlertsAdapter.ItemClickListener itemListener = new AlertsAdapter.ItemClickListener()
        {
            @Override
            public void onItemClicked(int position, Alert alert)
            {
                // don't react to clicks on bid prices that aren't available yet...
                if (QuoteClient.getInstance().quotes.containsKey(alert.getSymbol()))
                {
                    // Opens an alert in the editor only when its symbol has a quote with a
                    // positive bid; otherwise the tap does nothing.
                    if (QuoteClient.getInstance().quotes.get(alert.getSymbol()).bid > 0.0)
                    {
                        Intent intent = new Intent(MainActivity.this, AlertEditorActivity.class);
                        intent.putExtra("alertItem", alert);
                        // Request code 1003 sends the editor's result to the edit branch of
                        // onActivityResult.
                        startActivityForResult(intent, 1003);
                    }
                }
            }
        };
        adapter.setOnItemClickListener(itemListener);

        // Applies the edit mode restored above, which setEditMode could not pass on earlier
        // because the adapter did not exist yet.
        adapter.setEditMode(isEditMode());
    }

    private void showToast(String message, int duration)
    {
        Toast toast = Toast.makeText(MainActivity.this.getApplicationContext(), message, duration);
        // Placed 150 pixels above the bottom edge, centred horizontally.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 150);
        toast.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);

        // 1002 comes from the add menu item (SymbolsActivity) and 1003 from tapping an alert
        // (AlertEditorActivity). Only RESULT_OK results are read.
        if (requestCode == 1002)
        {
            // this is called directly on exit from the add alert activity
            if (resultCode == Activity.RESULT_OK)
            {
                // upgradeReq is checked first, so it wins if both extras are present.
                if (resultData.hasExtra("upgradeReq"))
                {
                    // upgrade pressed
                    Intent storeIntent = new Intent(MainActivity.this, StoreActivity.class);
                    startActivity(storeIntent);
                } else if (resultData.hasExtra("alertItem"))
                {
                    // add has been pressed
                    Alert newAlert = resultData.getParcelableExtra("alertItem");
                    // Added through the adapter without a reload from alertManager.
                    adapter.addAlert(newAlert);
                }
            }
        } else if (requestCode == 1003)
        {
            // this is called directly on exit from the edit alert activity
            if (resultCode == Activity.RESULT_OK)
            {
                if (resultData.hasExtra("upgradeReq"))
                {
                    // upgrade pressed
                    Intent storeIntent = new Intent(MainActivity.this, StoreActivity.class);
                    startActivity(storeIntent);
                } else if (resultData.hasExtra("alertItem"))
                {
                    // save or delete has been pressed
                    Alert newAlert = resultData.getParcelableExtra("alertItem");
                    // Save and delete both come back as an alertItem, and both are handed to
                    // updateAlert.
                    adapter.updateAlert(newAlert);
                }
            }
        }
    }

    // Initialize the contents of the Activity's standard options menu.
    // You should place your menu items in to menu.
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu options from the res/menu/main_menu.xml file.
        // This adds menu items to the app bar.
        getMenuInflater().inflate(R.menu.main_menu, menu);

        // The menu item fields are assigned here for the first time, so state recorded earlier by
        // setEditMode and setAddEnabled is reapplied below.
        addMenuItem = menu.findItem(R.id.addItem);
        editMenuItem = menu.findItem(R.id.editItem);
        doneMenuItem = menu.findItem(R.id.doneItem);
        progressMenuItem = menu.findItem(R.id.progressItem);
        settingsMenuItem = menu.findItem(R.id.settingsMenuItem);

        // apply current edit mode
        editMenuItem.setVisible(!isEditMode());
        doneMenuItem.setVisible(isEditMode());

        updateSettingsEnabled();

        // Same rule as onStart: add is enabled once any quote is known.
        setAddEnabled(QuoteClient.getInstance().quotes.size() > 0);

        MenuItem pinnedIndicatorMenuItem = menu.findItem(R.id.indicatorItem);
        // The indicator lives in the pinned item's action view. Once it is captured here,
        // connection callbacks can tint it.
        indicatorImage = pinnedIndicatorMenuItem.getActionView().findViewById(R.id.indicatorImageView);
        updateStatusIndicator(QuoteClient.getInstance().getState());

        // these items are hidden
        MenuItem storeMenuItem = menu.findItem(R.id.storeMenuItem);
        // Hidden from the menu, though their cases in onOptionsItemSelected are kept.
        storeMenuItem.setVisible(false);
        MenuItem rateMenuItem = menu.findItem(R.id.rateReviewMenuItem);
        rateMenuItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    //this is how you enable-disable the add menu button
    private void setAddEnabled(boolean enabled)
    {
        // Does nothing until the menu exists. Earlier callers rely on onCreateOptionsMenu applying
        // the same quotes rule.
        if (addMenuItem != null && progressMenuItem != null)
        {
            addMenuItem.setEnabled(enabled);
            // Add and progress items swap places: while add is disabled, the progress item shows
            // instead.
            progressMenuItem.setVisible(!enabled);
            addMenuItem.setVisible(enabled);

            if (enabled)
            {
                // The icon tint also marks the state, using separate colours for enabled and
                // disabled.
                addMenuItem.getIcon().setTint(ContextCompat.getColor(MainActivity.this, R.color.alertAddIconColor));
            } else {
                addMenuItem.getIcon().setTint(ContextCompat.getColor(MainActivity.this, R.color.alertAddDisabledIconColor));
            }
        }
    }

    private boolean isEditMode()
    {
        return editMode;
    }

    //this is how you enable-disable the edit and done menu buttons
    private void setEditMode(boolean enabled)
    {
        // The flag is always stored. Only the views and adapter that already exist are updated.
        editMode = enabled;

        if (editMenuItem != null)
        {
            editMenuItem.setVisible(!enabled);
        }
        if (doneMenuItem != null)
        {
            doneMenuItem.setVisible(enabled);
        }
        if (adapter != null)
        {
            adapter.setEditMode(enabled);
        }
    }

    private void updateUpgradeVisibility()
    {
        // The upgrade banner shows only for an authenticated user whose payload is not premium.
        // Any other auth state hides it.
        if (QuoteClient.getInstance().authenticator.getState() == PremiumAuthenticator.AuthState.AUTHENTICATED)
        {
            if (QuoteClient.getInstance().authenticator.payload.premium)
            {
                upgradeLayout.setVisibility(View.GONE);
            } else {
                upgradeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            upgradeLayout.setVisibility(View.GONE);
        }
    }

    private void updateEmptyPrompt()
    {
        // show the prompt only when there are no alerts and the quotes have already arrived
        if (((MyApplication) getApplication()).alertItems.size() == 0
                && QuoteClient.getInstance().quotes.size() > 0)
        {
            // Needing quotes keeps the prompt hidden while data is still loading, e.g. 0 alerts
            // and 0 quotes leave it hidden, and 0 alerts with 5 quotes show it.
            addAlertPrompt.setVisibility(View.VISIBLE);
        } else {
            addAlertPrompt.setVisibility(View.GONE);
        }
    }

    private void updateStatusIndicator(QuoteClient.ConnectionState state)
    {
        // Null until the menu is created. onCreateOptionsMenu calls this again once the image
        // exists.
        if (indicatorImage != null)
        {
            // States not listed keep their previous tint.
            switch (state)
            {
                case DISCONNECTED:
                    indicatorImage.getDrawable().setTint(ContextCompat.getColor(MainActivity.this, R.color.dataServerDisconnected));
                    break;

                case CONNECTING:
                    indicatorImage.getDrawable().setTint(ContextCompat.getColor(MainActivity.this, R.color.dataServerConnecting));
                    break;

                case IDLE:
                    indicatorImage.getDrawable().setTint(ContextCompat.getColor(MainActivity.this, R.color.dataServerIdle));
                    break;

                case RECONNECTING:
                    indicatorImage.getDrawable().setTint(ContextCompat.getColor(MainActivity.this, R.color.dataServerReconnecting));
                    break;

                case CONNECTED:
                    indicatorImage.getDrawable().setTint(ContextCompat.getColor(MainActivity.this, R.color.dataServerConnected));
                    break;
            }
            // Forces a redraw so the new tint shows immediately.
            indicatorImage.invalidate();
        }
    }

    private void updateSettingsEnabled()
    {
        if (settingsMenuItem != null)
        {
            // Enabled only in the AUTHENTICATED state, so settings cannot be opened before auth
            // succeeds.
            settingsMenuItem.setEnabled(QuoteClient.getInstance().authenticator.getState() == PremiumAuthenticator.AuthState.AUTHENTICATED);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Use a switch statement to determine which menu item was chosen, and then
        // perform the desired processing for each potential menu item
        switch (item.getItemId())
        {
            case R.id.addItem:
                // Leaves edit mode before opening SymbolsActivity. Its result arrives under
                // request code 1002.
                setEditMode(false);
                Intent addIntent = new Intent(MainActivity.this, SymbolsActivity.class);
                startActivityForResult(addIntent, 1002);
                return true;

            case R.id.editItem:
                setEditMode(true);
                return true;

            case R.id.doneItem:
                setEditMode(false);
                return true;

            case R.id.settingsMenuItem:
                Intent settingsIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;

            case R.id.helpMenuItem:
                Intent intent = new Intent(MainActivity.this, WebPageActivity.class);
                intent.putExtra("webpage", "alerts_overview.html");
                startActivity(intent);
                return true;

            // This case ends with break instead of returning true, so it goes on to
            // super.onOptionsItemSelected.
            case R.id.versionInfoMenuItem:

                // show the version info dialog
                dialog = new AlertDialog.Builder(MainActivity.this)
                        .create();

                ViewGroup viewGroup = findViewById(android.R.id.content);
                // Inflated against the content view's first child for layout parameters but not
                // attached, since the dialog hosts the view.
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_version_info, (ViewGroup) viewGroup.getChildAt(0), false);

                TextView versionTitleTextView = dialogView.findViewById(R.id.versionTitleTextView);
                TextView versionSubTitleTextView = dialogView.findViewById(R.id.versionSubtitleTextView);
                TextView copyTextView = dialogView.findViewById(R.id.copyrightTextView);
                versionTitleTextView.setText(getString(R.string.version_info_title));
                versionSubTitleTextView.setText("Version 1.27");

                // Get the Calendar object
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                copyTextView.setText("\u00a9 " + year + " Example Apps Ltd.");
                dialog.setView(dialogView);
                // display the dialog
                dialog.show();
                break;

            case R.id.contactSupportMenuItem:
                Intent supportIntent = new Intent(Intent.ACTION_SENDTO);
                supportIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                // The address and reference number are read from stored preferences. The reference
                // goes into the subject as "Support Request (Ref: #" plus refNo plus ")".
                String supportEmail = AppPreferences.getInstance().getString(MainActivity.this, "supportEmail");
                String authReference = AppPreferences.getInstance().getString(MainActivity.this, "refNo");
                supportIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
                supportIntent.putExtra(Intent.EXTRA_SUBJECT, "Support Request (Ref: #" + authReference + ")");
                // Started only if an app resolves the mailto intent; otherwise the tap does
                // nothing.
                if (supportIntent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(supportIntent);
                }
                return true;

            // these items are hidden in the menu
            case R.id.storeMenuItem:
                Intent storeIntent = new Intent(MainActivity.this, StoreActivity.class);
                startActivity(storeIntent);
                break;


            case R.id.rateReviewMenuItem:
                // This local variable hides the dialog field, so the review dialog is not tracked
                // and onStop does not dismiss it.
                ReviewDialog dialog = new ReviewDialog(this, new ReviewDialog.ReviewListener()
                {
                    @Override
                    public void onNoThanks()
                    {

                    }

                    @Override
                    public void onRateNow()
                    {
                        final Uri uri = Uri.parse("market://details?id=" + MainActivity.this.getPackageName());
                        final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // The flags open the store as a separate task that is not kept in this
                        // app's back stack.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                        try
                        {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException exa)
                        {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName())));
                        }
                    }

                    @Override
                    public void onRemindLater()
                    {

                    }
                });

                dialog.show();
                break;
        }

        // Cases that break instead of returning end up here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUserInteraction()
    {
        super.onUserInteraction();

        // Any touch or key press restarts the review countdown.
        if (idleTimer != null)
        {
            idleTimer.restart();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState)
    {
        // Read back in onCreate under the same "editMode" key.
        super.onSaveInstanceState(savedState);

        // needed to avoid losing state on rotation...
        savedState.putBoolean("editMode", editMode);
    }
}
