/*
 * Static helpers for temperature conversion, locale-independent number formatting and a
 * digits-only positivity check; none of them keeps state.
 */
package app.util;

import java.math.BigDecimal;
import java.util.Locale;

public final class NumberUtils {

    public static float celsiusToFahrenheit(float celsius) {
        // Float arithmetic throughout: 37 gives 37 * 9 = 333, then / 5 = 66.6, then + 32 = 98.6,
        // give or take float rounding.
        return celsius * 9 / 5 + 32;
    }

    /**
     * Fixed decimals with a dot separator whatever the device locale, such as "1.50".
     */
    public static String formatFloat(float value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }

    /**
     * The shortest plain form: 2.0 gives "2", 2.50 gives "2.5".
     */
    public static String formatNumber(float value) {
        // Going through Float.toString turns 0.1f into "0.1" rather than the float's exact binary
        // expansion.
        return new BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    /**
     * True for digits only with a value above zero, such as "12"; false for null, "0", "-3", "1a".
     */
    public static boolean isPositiveInteger(String text) {
        // Leading zeros pass, so "007" is true, and the length is not limited.
        return text != null && text.matches("0*[1-9][0-9]*");
    }
}
