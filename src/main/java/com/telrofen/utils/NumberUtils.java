/*
 * Converts strings to numbers, returning zero instead of throwing when the text does not parse.
 */
package com.telrofen.utils;

import java.math.BigDecimal;

public class NumberUtils {

    public static int aInt(String numero) {
        int ret = 0;
        try {
            // Unparseable, out-of-range or null input all throw NumberFormatException here, so
            // "12a", "3.5", "2147483648" and null each give 0.
            ret = Integer.parseInt(numero);
        } catch (NumberFormatException nfe) {
        }
        return ret;
    }

    public static long aLong(String numero) {
        long ret = 0;
        try {
            ret = Long.parseLong(numero);
        } catch (NumberFormatException nfe) {
        }
        return ret;
    }

    public static float aFloat(String numero) {
        float ret = 0;
        try {
            // Float.parseFloat trims surrounding whitespace and accepts "NaN" and "Infinity",
            // which come back unchanged rather than as 0.
            ret = Float.parseFloat(numero);
        } catch (NumberFormatException nfe) {
        }
        return ret;
    }

    public static double aDouble(String numero) {
        double ret = 0;
        try {
            ret = Double.parseDouble(numero);
        } catch (NumberFormatException nfe) {
        }
        return ret;
    }

    public static BigDecimal aBigDecimal(String numero) {
        BigDecimal ret = BigDecimal.ZERO;
        try {
            // Forms such as "1.5E3" are accepted; malformed text returns BigDecimal.ZERO.
            ret = new BigDecimal(numero);
        } catch (NumberFormatException nfe) {
        }
        return ret;
    }
}
