/*
 * Hashes a string's UTF-8 bytes with MD5 and returns 32 lowercase hex digits, or an empty string
 * when MD5 is unavailable.
 */
package com.lorvenor.fxalerts;

import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    private static String tag = Md5Util.class.getName();

    public static String md5(String s) {

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            if (digest != null) {
                digest.update(s.getBytes(StandardCharsets.UTF_8));
                // BigInteger drops leading zeros, so a digest whose first byte is 0x0a prints as
                // 31 digits; the loop puts the leading 0 back.
                String hexMD5 = new BigInteger(1, digest.digest()).toString(16);
                while(hexMD5.length() < 32){
                    hexMD5 = "0" + hexMD5;
                }
                return hexMD5;
            }
        } catch (NoSuchAlgorithmException e) {
            Log.w(tag, "Exception while encrypting to md5");
        }
        return "";
    }
}
