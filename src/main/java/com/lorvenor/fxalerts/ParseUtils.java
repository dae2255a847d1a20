/*
 * Lenient parsers that turn a string into a Date, Double or Integer and return null instead of
 * throwing when the text does not parse.
 */
package com.lorvenor.fxalerts;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ParseUtils {

    public static Date parseDate(String str) {
        // The Z pattern letter expects a numeric offset such as +0000 after the seconds, unlike
        // the quoted literal Z in ReviewPrompt's format.
        SimpleDateFormat dateFormatOut = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        Date date;
        try {
            date = dateFormatOut.parse(str);
        } catch (ParseException e) {
            date = null;
        }
        return date;
    }

    public static Double parseDouble(String str) {
        Double d;
        try {
            d = Double.parseDouble(str);
        } catch (NumberFormatException e) {
            d = null;
        }
        return d;
    }

    public static Integer parseInt(String str) {
        Integer i;
        try {
            // A null argument also ends in the catch, since Integer.parseInt throws
            // NumberFormatException for null.
            i = Integer.parseInt(str);
        } catch (NumberFormatException e) {
            i = null;
        }
        return i;
    }
}
