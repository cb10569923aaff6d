/*
 * Builds the widget's status, footer and problem texts from a saved reading's time and meter
 * flags. The current time is passed in as now rather than read inside these methods. timestamp
 * turns stored text into milliseconds, and the other methods treat zero as no saved time. status
 * joins MeterReceipt's line with an age text.
 */
package us.rennoza.app;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Presentation text for the launcher widget, built from the last saved reading.
 */
final class WidgetReadout {
  /**
   * Null or unparsable text both give 0, which callers read as no saved time.
   */
  static long timestamp(String value) {
    try {
      return value == null ? 0L : Long.parseLong(value);
    } catch (Exception e) {
      return 0L;
    }
  }

  static String status(boolean digital, boolean online, long telemetry, long revision, long acknowledged, boolean reconnect, long saved, long now, String storedLine) {
    // A future saved time always gives "Update time unavailable". With saved at 0, a non-empty
    // storedLine is used instead, so storedLine must not be null.
    String age = saved > 0 && saved <= now ? relative(saved, now) + " · "
        + new SimpleDateFormat("MMM d, h:mm a", Locale.getDefault()).format(new Date(saved))
        : (saved <= now && !storedLine.isEmpty() ? storedLine : "Update time unavailable");
    String receipt = MeterReceipt.widget(digital, online, telemetry, revision, acknowledged, reconnect, now);
    return (reconnect ? "Couldn’t refresh · " : "") + receipt + " · " + age;
  }

  static String footer(boolean use24, Locale locale, TimeZone timeZone, long saved, long now) {
    if (saved <= 0 || saved > now) return "Update time unavailable";
    SimpleDateFormat time = new SimpleDateFormat(use24 ? "H:mm" : "h:mm a", locale);
    time.setTimeZone(timeZone);
    String shown = time.format(new Date(saved));
    Calendar cal = Calendar.getInstance(timeZone, locale);
    cal.setTimeInMillis(saved);
    Calendar today = Calendar.getInstance(timeZone, locale);
    today.setTimeInMillis(now);
    // Days are counted by calendar date in the given zone, not by elapsed hours. A reading saved
    // at 23:50 and read at 00:10 gives days 1, "yesterday".
    long savedDay = Instant.ofEpochMilli(saved).atZone(timeZone.toZoneId()).toLocalDate().toEpochDay();
    long todayDay = Instant.ofEpochMilli(now).atZone(timeZone.toZoneId()).toLocalDate().toEpochDay();
    long days = todayDay - savedDay;
    if (days == 0) return "Updated " + shown;
    if (days == 1) return "Updated yesterday, " + shown;
    // The year is added only when the reading falls in a different year from now.
    SimpleDateFormat day = new SimpleDateFormat(cal.get(Calendar.YEAR) == today.get(Calendar.YEAR) ? "MMM d" : "MMM d, yyyy", locale);
    day.setTimeZone(timeZone);
    return "Updated " + day.format(new Date(saved)) + ", " + shown;
  }

  static String problem(String issue, boolean reconnect, boolean pending, boolean offline, boolean dated, boolean provisioning) {
    // Checks run in priority order, so provisioning outranks a supplied issue. When nothing
    // applies and the time is known, the result is an empty string.
    if (provisioning) return "Open app to reconnect";
    if (issue != null) return issue;
    if (reconnect) return "Couldn’t refresh · tap to reconnect";
    if (pending) return "Meter update pending";
    if (offline) return "Meter offline · saved reading";
    return dated ? "" : "Update time unavailable";
  }

  static String relative(long saved, long now) {
    // Integer division rounds down: 119 minutes reads "1 hr ago" and 1439 reads "23 hr ago".
    long minutes = Math.max(0, (now - saved) / 60000L);
    if (minutes < 1) return "Updated just now";
    if (minutes < 60) return "Updated " + minutes + " min ago";
    if (minutes < 1440) return "Updated " + (minutes / 60) + " hr ago";
    return "Updated " + (minutes / 1440) + " days ago";
  }
}
