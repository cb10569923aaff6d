/*
 * Builds a display copy of a device JSON in which romance-mode dials whose signal has expired show
 * as off, and works out when the next such change is due. at() copies the source, then zeroes
 * values and dialBrightness and clears dialActive at each expired dial's index, leaving the source
 * untouched. nextExpiry returns the earliest future instant among MeterReceipt's expiry and each
 * active romance dial's expiresAt, with 0 meaning none, so a caller can schedule a refresh for it.
 */
package us.rennoza.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class DisplaySnapshot {
  private DisplaySnapshot() { }

  static JSONObject at(JSONObject source, long now) {
    if (source == null) return null;
    try {
      // Round-tripping through text gives a deep copy, so the edits below never reach the caller's
      // object.
      JSONObject output = new JSONObject(source.toString());
      JSONObject settings = output.optJSONObject("settings");
      JSONObject effective = output.optJSONObject("effective");
      JSONArray dials = settings == null ? null : settings.optJSONArray("dials");
      if (dials == null || effective == null) return output;
      for (int i = 0; i < dials.length(); i++) {
        JSONObject dial = dials.optJSONObject(i);
        if (dial == null || !"romance".equals(dial.optString("mode"))) continue;
        JSONObject romance = dial.optJSONObject("romance");
        // A missing dialActive array or index counts as inactive.
        boolean active = effective.optJSONArray("dialActive") != null && effective.optJSONArray("dialActive").optBoolean(i);
        if (!SignalExpiry.active("romance", active,
            romance == null ? "" : romance.optString("expiresAt"), now)) {
          for (String key : new String[]{"values", "dialBrightness"}) {
            JSONArray values = effective.optJSONArray(key);
            if (values != null) values.put(i, 0);
          }
          JSONArray flags = effective.optJSONArray("dialActive");
          if (flags != null) flags.put(i, false);
        }
      }
      return output;
    } catch (Exception ignored) {
      return null;
    }
  }

  static long nextExpiry(JSONObject source, long now) {
    JSONObject settings = source == null ? null : source.optJSONObject("settings");
    JSONObject effective = source == null ? null : source.optJSONObject("effective");
    JSONArray dials = settings == null ? null : settings.optJSONArray("dials");
    JSONArray active = effective == null ? null : effective.optJSONArray("dialActive");
    long next = source == null ? 0 : MeterReceipt.nextExpiry("digital".equals(source.optString("kind")),
        source.optBoolean("online"), source.optLong("lastSeen"), now);
    // When privacy is on, romance expiries are not considered and only the receipt expiry is
    // returned.
    if (dials == null || settings.optBoolean("privacy")) return next;
    for (int i = 0; i < dials.length(); i++) {
      JSONObject dial = dials.optJSONObject(i);
      JSONObject romance = dial == null ? null : dial.optJSONObject("romance");
      if (dial == null || !"romance".equals(dial.optString("mode")) || romance == null
          || active == null || !active.optBoolean(i)) continue;
      long instant = SignalExpiry.instant(romance.optString("expiresAt"));
      // Keeps the earliest future instant: with now 1000, next 5000 and instant 3000, next becomes
      // 3000. A past instant is skipped.
      if (instant > now && (next == 0 || instant < next)) next = instant;
    }
    return next;
  }
}
