/*
 * Parses numeric text leniently, compares doubles within a tolerance, and bounds values to ranges.
 * The parsing methods trim and parse the text. On null or malformed input they return zero or a
 * default given by the caller, and log the failure only at trace level. The comparison and range
 * methods are pure static arithmetic with no shared state.
 */
package elbelor.util.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumberUtil {

    private static final Logger log = LoggerFactory.getLogger(NumberUtil.class);

//    Casty

    public static Integer safeCastInt(String text) {
        if (text == null) return 0;
        text = text.trim();
        try {
            // Values outside the int range, such as "3000000000", throw NumberFormatException and
            // so return 0 like any other bad text.
            return Integer.parseInt(text);
        } catch (NumberFormatException nfe) {
            log.trace("safeCastInt failed for input: {}", text, nfe);
            return 0;
        }
    }

    public static Integer safeCastInt(String text, int defaultValue) {
        if (text == null) return defaultValue;
        text = text.trim();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException nfe) {
            log.trace("safeCastInt failed for input: {}, using default: {}", text, defaultValue, nfe);
            return defaultValue;
        }
    }

    public static Double safeCastDouble(String text) {
        if (text == null) return 0.0d;
        text = text.trim();
        try {
            // Double.parseDouble needs a dot as the decimal separator, so "1,5" falls back to 0.0,
            // while forms such as "1e3" or "NaN" are accepted.
            return Double.parseDouble(text);
        } catch (NumberFormatException nfe) {
            log.trace("safeCastDouble failed for input: {}", text, nfe);
            return 0.0d;
        }
    }

    public static Double safeCastDouble(String text, double defaultValue) {
        if (text == null) return defaultValue;
        text = text.trim();
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException nfe) {
            log.trace("safeCastDouble failed for input: {}, using default: {}", text, defaultValue, nfe);
            return defaultValue;
        }
    }


//    Equals

    public static boolean doubleEquals(double a, double b, double epsilon) {
        // A zero or negative tolerance would make every comparison false, so it is replaced by the
        // default 1e-6.
        if (epsilon <= 0) {
            epsilon = 1e-6;
        }
        // The comparison is strict, so a difference exactly equal to epsilon counts as unequal,
        // and NaN never equals anything.
        return Math.abs(a - b) < epsilon;
    }

    public static boolean doubleEquals(double a, double b) {
        return doubleEquals(a, b, 1e-6);
    }


//    Clamp

    public static double clamp(double value, double min, double max) {
        // Reversed bounds are swapped, so clamp(15, 10, 0) uses the range 0 to 10 and returns 10.
        if (max < min) {
            double tmp = min;
            min = max;
            max = tmp;
        }
        // A NaN value passes through Math.min and Math.max and is returned as NaN.
        return Math.max(min, Math.min(max, value));
    }

    public static int clamp(int value, int min, int max) {
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }
        return Math.max(min, Math.min(max, value));
    }

    public static boolean isInRange(double value, double min, double max) {
        // Bounds are inclusive and not swapped, so when min is greater than max the result is
        // always false.
        return value >= min && value <= max;
    }

    public static boolean isInRange(int value, int min, int max) {
        return value >= min && value <= max;
    }
}
