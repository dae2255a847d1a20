/*
 * Holds one symbol's bid and ask prices parsed from "bid,ask" text, plus display strings formatted
 * to the precision seen in the constructor's text. The constructor fixes the precision once; each
 * update reparses both prices and notifies data binding only for a display string that actually
 * changed.
 */
package com.lorvenor.fxalerts;

import androidx.databinding.BaseObservable;

import java.util.Locale;
import java.util.regex.Pattern;

public class Quote extends BaseObservable {
    public enum QuoteType{
        TYPE_FOREX,
        TYPE_INDEX,
        TYPE_CRYPTO
    }
    public Double bid = 0.0;
    public Double ask = 0.0;
    private String bidText = "0";
    private String askText = "0";
    /**
     * These formatting defaults stay unless parsePrecision finds a positive bid with a decimal
     * point.
     */
    public String format = "%.2f";
    public Double tickSize = 0.01;
    public int integerDigits = 1;
    public int decimalDigits = 2;

    public Quote(String priceText, QuoteType type){
        parsePrecision(priceText);
        update(priceText);
    }

    /**
     * Unparseable text becomes 0.0 instead of throwing.
     */
    private Double parseValue(String value){
        Double valueFinal = 0.0;
        try{
            valueFinal = Double.parseDouble(value);
        }
        catch (NumberFormatException ex){
            valueFinal = 0.0;
        }
        return valueFinal;
    }

    /**
     * For "1.2345,1.2347" the bid splits into "1" and "2345", giving format "%.4f", tickSize
     * 0.0001, decimalDigits 4 and integerDigits 1. A bid like "150" with no point, a bid of zero
     * or less, or text without exactly one comma keeps the defaults.
     */
    private void parsePrecision(String priceText){
        if(priceText != null) {
            String[] items = priceText.split(Pattern.quote(","));
            if (items.length == 2) {
                Double testVal = parseValue(items[0]);
                if(testVal <= 0) return;
                items = items[0].split(Pattern.quote("."));
                if (items.length == 2) {
                    format = "%." + items[1].length() + "f";
                    tickSize = Math.pow(10, items[1].length() * -1);
                    decimalDigits = items[1].length();
                    integerDigits = items[0].length();
                }
            }
        }
    }

    private void setAskText(String text){
        if(!askText.equals(text)) {
            askText = text;
            // binding id of askText
            notifyPropertyChanged(1);
        }
    }

    private void setBidText(String text){
        if(!bidText.equals(text)) {
            bidText = text;
            // binding id of bidText
            notifyPropertyChanged(2);
        }
    }

    public String getAskText() {
        return askText;
    }

    public String getBidText() {
        return bidText;
    }

    /**
     * Text without exactly one comma is ignored and the old prices stay. Locale.US keeps the
     * decimal point a dot; with format "%.4f", "1.1,1.25" shows as "1.1000" and "1.2500".
     */
    public void update(String priceText){
        if(priceText != null){
            String[] items = priceText.split(Pattern.quote(","));
            if(items.length == 2){
                bid = parseValue(items[0]);
                ask = parseValue(items[1]);
                setBidText(String.format(Locale.US, format, bid));
                setAskText(String.format(Locale.US, format, ask));
            }
        }

    }
}
