/*
 * Keeps a countdown's startAt when the stored settings already count down to the same instant.
 * Otherwise it requires the new target to be in the future and restarts the countdown from now.
 */
package us.rennoza.app;

import java.time.Instant;

import org.json.JSONObject;

/** Preserves a countdown's original start when only its target time changes. */
final class CountdownSettings {
    private CountdownSettings() {}

    /**
     * An old mode other than countdown, or a stored or new target that fails to parse, counts as
     * changed.
     */
    static boolean changed(JSONObject old, String targetAt) {
        if (!"countdown".equals(old.optString("mode"))) return true;
        try {
            return !Instant.parse(old.optString("targetAt")).equals(Instant.parse(targetAt));
        } catch (Exception ignored) {
            return true;
        }
    }

    static void apply(JSONObject old, JSONObject settings, String targetAt, long now) throws Exception {
        if (changed(old, targetAt)) {
            if (Instant.parse(targetAt).toEpochMilli() <= now) {
                throw new IllegalArgumentException("Choose a date and time in the future.");
            }
            settings.put("startAt", Instant.ofEpochMilli(now).toString());
        } else {
            // Copied from old; old.get throws if old has no startAt.
            settings.put("startAt", old.get("startAt"));
        }
        settings.put("targetAt", targetAt);
    }
}
