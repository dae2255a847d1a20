/*
 * Builds a sorted snapshot of QuoteClient's symbols and shows each one with its quote through a
 * custom adapter, redrawing the rows when quotes update. A tap checks the free alert limit against
 * MyApplication's alert list and then either shows the upgrade dialog or starts
 * AlertEditorActivity with request code 1. An OK result with data from the editor is passed up
 * unchanged as this screen's result.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

/**
 * Lists the quoted symbols with their live bid and ask. Picking one opens the editor for a new
 * alert; its result goes back to MainActivity. A free user at the alert limit is offered the
 * upgrade instead, answered with "upgradeReq".
 */
public class SymbolsActivity extends CustomActivity {

    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_symbols);

        // The list is fixed at creation: symbols that appear later are not added, and only the
        // prices in existing rows refresh.
        ArrayList<String> symbols = new ArrayList<>(QuoteClient.getInstance().quotes.keySet());
        Collections.sort(symbols);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, symbols) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                String symbol = getItem(position);
                // With no quote the row keeps the plain symbol text that super.getView set.
                Quote quote = QuoteClient.getInstance().quotes.get(symbol);
                if (quote != null) {
                    view.setText(symbol + "    " + quote.getBidText() + " / " + quote.getAskText());
                }
                return view;
            }
        };
        ListView listView = findViewById(R.id.symbolsListView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickSymbol(adapter.getItem(position));
            }
        });
    }

    private void pickSymbol(String symbol) {
        PremiumAuthenticator.AuthPayload payload = QuoteClient.getInstance().authenticator.payload;
        int alertCount = ((MyApplication) getApplication()).alertItems.size();
        // The limit applies only to free users with a limit set; a null limit means no limit. With
        // a limit of 3, a third alert already present shows the dialog, while two alerts open the
        // editor.
        if (!payload.premium && payload.maxAllowedAlerts != null && alertCount >= payload.maxAllowedAlerts) {
            AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(R.string.limit_title);
            dialog.setMessage(getString(R.string.limit_message, payload.maxAllowedAlerts));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                        }
                    });
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.upgrade_button),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            // The extra lets the caller tell an upgrade request from a saved
                            // alert.
                            setResult(Activity.RESULT_OK, new Intent().putExtra("upgradeReq", true));
                            finish();
                        }
                    });
            dialog.show();
            return;
        }
        Intent intent = new Intent(this, AlertEditorActivity.class);
        intent.putExtra("symbol", symbol);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor or a missing Intent leaves this screen open; requestCode is not
        // checked.
        if (resultCode == Activity.RESULT_OK && data != null) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onQuotesUpdated(Map<String, Quote> quotes) {
        // Only the visible texts are redrawn with the newest quotes; the list itself does not
        // change.
        adapter.notifyDataSetChanged();
    }
}
