package ru.renlavex.guestforvk.utils;

import java.math.BigDecimal;

/**
 * Ids and dates reach the app as "123", "123.0" or, through Gson, "1.2345678E7".
 */
public class ConverterUtil {

    /**
     * A primitive int, so callers may compare it with == against Integers.
     */
    public static int getIntFromStringDouble(String value) {
        return new BigDecimal(value.trim()).intValue();
    }

    public static Long getLongFromString(String value) {
        return new BigDecimal(value.trim()).longValue();
    }
}
