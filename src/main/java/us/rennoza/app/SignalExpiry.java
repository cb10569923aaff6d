/*
 * Decides whether a cached signal still counts as active; only the "romance" mode also needs an
 * expiry later than the given time.
 */
package us.rennoza.app;

import java.time.Instant;

final class SignalExpiry {
    private SignalExpiry() {}

    /**
     * Null or unparseable text gives 0, so that expiry counts as already past.
     */
    static long instant(String text) {
        try {
            return Instant.parse(text).toEpochMilli();
        } catch (Exception ignored) {
            return 0L;
        }
    }

    static boolean active(String mode, boolean cachedActive, String expiresAt, long nowMillis) {
        if (!cachedActive) return false;
        return !"romance".equals(mode) || instant(expiresAt) > nowMillis;
    }
}
