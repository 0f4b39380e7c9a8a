/*
 * String helpers: joining with optional quotes and a separator, null-to-empty handling, and date
 * parsing that tries a list of formatters in order until one yields an instant.
 */
package pl.kl.tools.quicktools.utils;

import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.TemporalAccessor;
import java.util.Date;
import java.util.Locale;

public class StringUtils {

  /**
   * parseDate tries these in order. The first has no time, so midnight is defaulted and the system
   * zone applied; the others take the zone from the text.
   */
  public static final DateTimeFormatter[] FORMATS =
    new DateTimeFormatter[] {new DateTimeFormatterBuilder().appendPattern("EEE, dd MMMM yyyy")
      .parseDefaulting(ChronoField.NANO_OF_DAY, 0).toFormatter(Locale.US).withZone(ZoneId.systemDefault()), DateTimeFormatter
      .ofPattern("EEE, d MMM yyyy HH:mm:ss z", Locale.US), DateTimeFormatter
      .ofPattern("EEE, d MMM yyyy HH:mm:ss O", Locale.US), DateTimeFormatter
      .ofPattern("d MMM yyyy HH:mm:ss O", Locale.US)};

  public static String concat(String...items) {
    return concat("", "", ",", items);
  }

  public static String concat(String separator, String...items) {
    return concat("", "", separator, items);
  }

  /**
   * Wraps each item in the quotes and puts separators only between items, e.g. [, ], ; with a and
   * b gives [a];[b]. No items give an empty string.
   */
  public static String concat(String quoteBegin, String quoteEnd, String separator, String...items) {
    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String item : items) {
      if (!first) {
        sb.append(separator);
      }
      first = false;
      sb.append(quoteBegin).append(item).append(quoteEnd);
    }
    return sb.toString();
  }

  public static String notNull(String value) {
    if (value == null) {
      return "";
    }
    return value;
  }

  public static String notNullTrim(String value) {
    return notNull(value).trim();
  }

  /**
   * A string of only whitespace counts as empty.
   */
  public static boolean isEmpty(String value) {
    return value == null || "".equals(value.trim());
  }

  /**
   * Returns the first successful parse as a Date, or null if no formatter fits; a null date
   * throws.
   */
  public static Date parseDate(String date) {
    for (DateTimeFormatter formatter : FORMATS) {
      try {
        TemporalAccessor accessor = formatter.parse(date);
        Instant instant = Instant.from(accessor);
        return Date.from(instant);
      } catch (DateTimeException ex) {
      }
    }
    return null;
  }

  /**
   * Parses a sample date string that carries an offset zone and prints the result.
   */
  public static void main(String[] args) {
    String date = "Sat, 15 Apr 2023 14:32:55 GMT+1";
    System.out.println(StringUtils.parseDate(date));
  }
}
