/*
 * Works out how a dial is drawn and what it reads. The look is a theme index, a shape of "half" or
 * "round" and a needle index, taken from a device's presentation.appearance JSON, with local
 * choices layered on top. theme and needle accept an index number, a stable name or a numeric
 * string, and fall back when the value is out of range or unknown. readout formats the dial's text
 * by mode: a countdown, a ritual interval or a rounded percent.
 */
package us.rennoza.app;

import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;

final class GaugeLook {
  final int theme;
  final String shape;
  final int needle;

  private GaugeLook(int theme, String shape, int needle) {
    this.theme = theme;
    this.shape = shape;
    this.needle = needle;
  }

  /**
   * A name's position is the theme index it maps to. GaugeLookPicker labels index i with
   * Appearance.NAMES[i], so both arrays must keep the same order.
   */
  static final String[] SHARED_THEMES = {"ivory", "midnight", "walnut", "arcade", "clockwork",
      "blueprint", "oak", "deco", "nouveau", "bauhaus", "marine", "aviator", "celestial",
      "letterpress", "porcelain", "mission", "truenorth", "modern-glass", "modern-midnight",
      "modern-aurora", "modern-porcelain", "modern-titanium", "modern-orbit"};
  static final String[] NEEDLES = {"default", "precision", "spear", "diamond", "counterweight", "pixel"};

  /**
   * Without an appearance object the fallbacks and "half" are used. A requested shape other than
   * "round" or "half" is ignored.
   */
  static GaugeLook forDial(JSONObject device, int dial, int fallbackTheme, int fallbackNeedle) {
    int theme = fallbackTheme;
    int needle = fallbackNeedle;
    String shape = "half";
    JSONObject look = appearance(device);
    if (look != null) {
      theme = theme(look.opt("theme"), theme);
      needle = needle(look.opt("needle"), needle);
      String requested = look.optString("shape", "");
      if (requested.equals("round") || requested.equals("half")) shape = requested;
    }
    return new GaugeLook(theme, shape, needle);
  }

  static JSONObject appearance(JSONObject device) {
    JSONObject presentation = device == null ? null : device.optJSONObject("presentation");
    return presentation == null ? null : presentation.optJSONObject("appearance");
  }

  static int theme(Object value, int fallback) {
    if (value instanceof Number) {
      int index = ((Number) value).intValue();
      return index >= 0 && index < Appearance.NAMES.length ? index : fallback;
    }
    // Names are matched before numeric parsing, after trimming and lowercasing: " Midnight " gives
    // 1, "3" gives 3 if in range, and "glass" gives the fallback.
    if (value instanceof String) {
      String stableName = ((String) value).trim().toLowerCase(Locale.ROOT);
      for (int i = 0; i < SHARED_THEMES.length; i++) if (SHARED_THEMES[i].equals(stableName)) return i;
      try {
        int index = Integer.parseInt(stableName);
        return index >= 0 && index < Appearance.NAMES.length ? index : fallback;
      } catch (Exception ignored) { }
    }
    return fallback;
  }

  static int needle(Object value, int fallback) {
    if (value instanceof Number) {
      int index = ((Number) value).intValue();
      return index >= 0 && index < NEEDLES.length ? index : fallback;
    }
    if (value instanceof String) {
      String name = ((String) value).trim().toLowerCase(Locale.ROOT);
      for (int index = 0; index < NEEDLES.length; index++) if (NEEDLES[index].equals(name)) return index;
      try {
        int index = Integer.parseInt(name);
        return index >= 0 && index < NEEDLES.length ? index : fallback;
      } catch (Exception ignored) { }
    }
    return fallback;
  }

  /**
   * Local values override shared ones, with a negative index or an empty shape meaning unset.
   */
  static GaugeLook resolve(JSONObject device, int dial, int fallbackTheme, int fallbackNeedle,
      String localShape, int localTheme, int localNeedle) {
    GaugeLook shared = forDial(device, dial, fallbackTheme, fallbackNeedle);
    // Out-of-range local indexes are clamped, not rejected: a localTheme of 99 becomes the last
    // theme, while -1 keeps the shared theme.
    return new GaugeLook(
        localTheme >= 0 ? clampTheme(localTheme) : shared.theme,
        localShape == null || localShape.isEmpty() ? shared.shape : validShape(localShape, shared.shape),
        localNeedle >= 0 ? clampNeedle(localNeedle) : shared.needle);
  }

  static int clampTheme(int value) {
    return Math.max(0, Math.min(Appearance.NAMES.length - 1, value));
  }

  static int clampNeedle(int value) {
    return Math.max(0, Math.min(NeedleStyle.NAMES.length - 1, value));
  }

  static String validShape(String value, String fallback) {
    return "round".equals(value) || "half".equals(value) ? value : fallback;
  }

  /**
   * Privacy and inactivity override every mode. Without a config for this dial index, the readout
   * is the rounded position, for example 67.5 giving "68%".
   */
  static String readout(JSONObject device, int dial, float position, boolean active, boolean privacy) {
    if (privacy) return "Private";
    if (!active) return "Not set";
    JSONObject config = null;
    JSONObject settings = device == null ? null : device.optJSONObject("settings");
    // A missing settings object, dials array or index leaves config null and falls through to the
    // percent readout.
    try { config = settings.getJSONArray("dials").getJSONObject(dial); } catch (Exception ignored) { }
    if (config == null) return Math.round(position) + "%";
    String mode = config.optString("mode");
    long now = System.currentTimeMillis();
    if ("countdown".equals(mode)) {
      try {
        // Passes the milliseconds left until targetAt; a missing or unparseable date shows "Date
        // unavailable".
        return TimerReadout.remaining(Instant.parse(config.getString("targetAt")).toEpochMilli() - now);
      } catch (Exception ignored) { return "Date unavailable"; }
    }
    if ("ritual".equals(mode)) {
      JSONObject ritual = config.optJSONObject("ritual");
      boolean paused = ritual != null && ritual.optBoolean("paused");
      long started = 0;
      // If startedAt is missing or unparseable, started stays 0. The interval length defaults to 7
      // days.
      try { started = Instant.parse(ritual.optString("startedAt")).toEpochMilli(); } catch (Exception ignored) { }
      return TimerReadout.interval(ritual == null ? 7 : ritual.optInt("days", 7), started, paused, position, now);
    }
    return Math.round(position) + "%";
  }
}
