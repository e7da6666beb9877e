/*
 * Converts between legacy Date objects, free-form date strings and LocalDate, and renders dates in
 * the compact yyyyMMdd form held in the shared YYYYMMDD formatter. The main path is
 * normalizeToYyyyMMdd. It first tries fixed date and date-time patterns, then strips every
 * non-digit and reads eight, more than eight, or six digits. The string form of calculateAge
 * builds on that normalization, so any input the normalizer accepts can be aged. All formatters
 * are static constants, and no mutable state is kept.
 */
package elbelor.util.core;

import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Optional;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateUtil {
    private static final Logger log = LoggerFactory.getLogger(DateUtil.class);

    private static final Pattern NON_DIGITS = Pattern.compile("\\D+");

    private static final DateTimeFormatter YYYYMMDD = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Reads six digits as yyMMdd, mapping the two-digit year into the hundred-year window starting
     * at 1930, so "850312" becomes 1985-03-12 and "250312" becomes 2025-03-12.
     */
    private static final DateTimeFormatter YYMMDD_PARSER = new DateTimeFormatterBuilder()
            .appendValueReduced(ChronoField.YEAR, 2, 2, 1930)
            .appendValue(ChronoField.MONTH_OF_YEAR, 2)
            .appendValue(ChronoField.DAY_OF_MONTH, 2)
            .toFormatter();


    public static LocalDate dateToLocalDate(Date date) {
        if (date == null) return null;
        // The instant is placed in the JVM default time zone, so the same Date can yield different
        // calendar days on machines with different zones.
        return LocalDate.from(Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()));
    }

    public static LocalDate stringToLocalDate(String text) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            String[] patterns = {
                    "yyyy-MM-dd", "yyyy.MM.dd", "yyyy/MM/dd", "yyyyMMdd",
                    "dd-MM-yyyy", "dd.MM.yyyy"
            };

            // Patterns are tried in order and the first that parses the whole text wins; the text
            // is not trimmed here, so surrounding spaces make every pattern fail and the method
            // returns null.
            for (String pattern : patterns) {
                try {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern);
                    return LocalDate.parse(text, formatter);
                } catch (Exception e) {
                    // try the next pattern
                }
            }
            return null;
        } catch (Exception e) {
            log.trace("Unable to parse str {} to LocalDate", text, e);
            return null;
        }
    }


//      Autodetect/Normalize

    public static Optional<String> normalizeToYyyyMMdd(String input) {
        if (input == null || input.trim().isEmpty()) return Optional.empty();
        String s = input.trim();

        // filter 1: known date patterns
        Optional<LocalDate> viaLocal = tryParseDateFlexible(s);
        // For a matching date-time pattern, the time of day is dropped and only the date is kept.
        if (viaLocal.isPresent()) {
            return Optional.of(viaLocal.get().format(YYYYMMDD));
        }

        // filter 2: csak szamjegyek
        String digits = NON_DIGITS.matcher(s).replaceAll("");

        if (digits.length() == 8) {
            try {
                LocalDate ld = LocalDate.parse(digits, YYYYMMDD);
                return Optional.of(ld.format(YYYYMMDD));
            } catch (Exception ignored) { /* tovább */ }
        } else if (digits.length() > 8) {
            // Example: "2024-03-05T10:15" matches no pattern because of the T, which leaves
            // "202403051015"; its first eight digits are then read as 2024-03-05.
            String d8 = digits.substring(0,8);
            try {
                LocalDate ld = LocalDate.parse(d8, YYYYMMDD);
                return Optional.of(ld.format(YYYYMMDD));
            } catch (Exception ignored) { /* tovább */ }
        } else if (digits.length() == 6) {
            // yyMMdd with two-digit year
            try {
                LocalDate ld = LocalDate.parse(digits, YYMMDD_PARSER);
                return Optional.of(ld.format(YYYYMMDD));
            } catch (Exception ignored) { /* tovább */ }
        }
        // Any other digit count, such as seven or fewer than six, or a digit string that is not a
        // valid date, ends here empty.
        return Optional.empty();
    }

    private static Optional<LocalDate> tryParseDateFlexible(String s) {
        // Only year-first layouts are listed, unlike stringToLocalDate, so day-first input such as
        // dd.MM.yyyy falls through to the digit fallback.
        String[] patterns = {
                // Csak dátum
                "yyyy-MM-dd",
                "yyyy/MM/dd",
                "yyyy.MM.dd",
                "yyyyMMdd",
                // Dátum + idő
                "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm",
                "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
                "yyyy.MM.dd HH:mm:ss", "yyyy.MM.dd HH:mm"
        };
        for (String p : patterns) {
            try {
                DateTimeFormatter f = DateTimeFormatter.ofPattern(p);
                return Optional.of(LocalDate.parse(s, f));
            } catch (Exception ignored) {}
        }
        return Optional.empty();
    }

//        Kor szamolos

    public static Optional<Integer> calculateAge(String birthDateString) {
        // Going through the normalizer lets this accept every layout it handles, including
        // six-digit yyMMdd.
        Optional<String> normalized = normalizeToYyyyMMdd(birthDateString);
        if (normalized.isEmpty()) {
            return Optional.empty();
        }
        try {
            LocalDate birthDate = LocalDate.parse(normalized.get(), YYYYMMDD);
            // Counts completed years: a birth date of 2000-06-15 with today at 2024-06-14 gives
            // 23, and a birth date after today gives zero or a negative number.
            return Optional.of(Period.between(birthDate, LocalDate.now()).getYears());
        } catch (Exception e) {
            log.trace("Failed to calculate age for: {}", birthDateString, e);
            return Optional.empty();
        }
    }

    public static int calculateAge(LocalDate birthDate) {
        // A null birth date returns 0, the same value as for a child under one year old.
        if (birthDate == null) return 0;
        return Period.between(birthDate, LocalDate.now()).getYears();
    }


//        Current getters

    public static String getCurrentDateAsString() {
        // Uses the system clock and the default time zone.
        return LocalDate.now().format(YYYYMMDD);
    }


//        Formatters

    public static String formatAsYyyyMMdd(LocalDate date) {
        // Null becomes an empty string rather than null.
        if (date == null) return "";
        return date.format(YYYYMMDD);
    }
}
