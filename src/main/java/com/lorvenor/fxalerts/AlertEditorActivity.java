/*
 * Takes the alert from the Intent or builds a new one, fills the form from the alert or from the
 * live quote, and keeps the bid/ask line current through the onQuotesUpdated hook that
 * CustomActivity calls while the screen is started. On Save, save() checks the price, marks the
 * alert pending, gives it a create date if it has none and passes it to alertManager. Success
 * finishes the screen with the saved alert; failure shows a dialog, but only while the screen is
 * not paused.
 */
package com.lorvenor.fxalerts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Edits the "alertItem" it is given, or a new alert on the "symbol" extra: Bid or Ask and the
 * target price, prefilled with the live price. Save sends it through alertManager and answers
 * RESULT_OK with the saved "alertItem".
 */
public class AlertEditorActivity extends CustomActivity {

    private Alert alert;
    private TextView quoteTextView;
    private EditText priceEditText;
    private RadioGroup priceTypeRadioGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_editor);

        // A parcelled alert arrives with its id, prices and dates; without one, a fresh Alert
        // starts with id 0 and price type Bid, so only the symbol has to be set.
        alert = getIntent().getParcelableExtra("alertItem");
        if (alert == null) {
            alert = new Alert();
            alert.setSymbol(getIntent().getStringExtra("symbol"));
        }
        // Null when the symbol has no quote yet; a new alert's price field then stays empty.
        Quote quote = QuoteClient.getInstance().quotes.get(alert.getSymbol());

        ((TextView) findViewById(R.id.symbolTextView)).setText(alert.getSymbol());
        quoteTextView = findViewById(R.id.quoteTextView);
        priceTypeRadioGroup = findViewById(R.id.priceTypeRadioGroup);
        // Any price type other than "Ask" checks the Bid button.
        priceTypeRadioGroup.check(alert.getPriceType().equals("Ask") ? R.id.askRadioButton : R.id.bidRadioButton);
        priceEditText = findViewById(R.id.priceEditText);
        if (alert.getPrice() != null) {
            priceEditText.setText(alert.getPrice());
        } else if (quote != null) {
            // The bid is formatted with the quote's own pattern; Locale.US keeps a dot as the
            // decimal separator whatever the device locale is.
            priceEditText.setText(String.format(Locale.US, quote.format, quote.bid));
        }
        showQuote();

        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void showQuote() {
        Quote quote = QuoteClient.getInstance().quotes.get(alert.getSymbol());
        if (quote != null) {
            quoteTextView.setText(quote.getBidText() + " / " + quote.getAskText());
        }
    }

    private void save() {
        String priceText = priceEditText.getText().toString().trim();
        Double price = ParseUtils.parseDouble(priceText);
        // Unparseable text, "0" and "-1.2" all stop here with a toast, and the alert is not
        // changed.
        if (price == null || price <= 0) {
            Toast.makeText(this, R.string.price_invalid, Toast.LENGTH_SHORT).show();
            return;
        }
        // The trimmed text is stored rather than the parsed number, so "1.10500" keeps its
        // trailing zeros.
        alert.setPrice(priceText);
        alert.setPriceType(priceTypeRadioGroup.getCheckedRadioButtonId() == R.id.askRadioButton ? "Ask" : "Bid");
        // a saved alert is pending again
        alert.clearTriggerDate();
        // Only a missing date is filled in, so an edited alert keeps its original create date.
        if (alert.getCreateDate() == null) {
            alert.setCreateDate(new Date());
        }
        alertManager.saveAlert(alert, new AlertManager.SaveAlertListener() {
            @Override
            public void onAlertSaved(Alert saved) {
                // The result carries the alert passed to the listener, not the local field.
                setResult(Activity.RESULT_OK, new Intent().putExtra("alertItem", saved));
                finish();
            }

            @Override
            public void onError(int code) {
                // isPaused is kept by CustomActivity's onResume and onPause, so no dialog is shown
                // once the screen has left the foreground.
                if (isPaused) return;
                AlertDialog dialog = new AlertDialog.Builder(AlertEditorActivity.this).create();
                dialog.setTitle(R.string.save_failed_title);
                // Code 100 gets the connection message; any other code is shown as its number.
                dialog.setMessage(code == 100 ? "Check internet connection and try again latter."
                        : "Error Code: " + code);
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.dialog_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                d.dismiss();
                            }
                        });
                dialog.show();
            }
        });
    }

    @Override
    public void onQuotesUpdated(Map<String, Quote> quotes) {
        // Only the quote line is refreshed; the price field keeps whatever the user has typed.
        showQuote();
    }
}
