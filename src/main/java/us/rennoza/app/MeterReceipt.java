/*
 * Turns meter state into short status strings for the dashboard and the widget, plus the time when
 * current freshness runs out. fresh and pending are the shared tests. Telemetry is fresh for 30
 * seconds after its timestamp, and an update is pending while the acknowledged revision trails the
 * saved one. dashboard and widget check paused first, then the other states in a fixed order, so
 * the earlier condition decides the text when several hold.
 */
package us.rennoza.app;

/** User-facing status text from meter acknowledgements and telemetry freshness. */
final class MeterReceipt {
    private static final long FRESH_MS = 30_000;

    private MeterReceipt() {}

    static boolean fresh(boolean connected, long telemetry, long now) {
        // Example: telemetry 100000 is fresh from now 100000 through 129999; a zero timestamp or
        // one in the future never counts.
        return connected && telemetry > 0 && telemetry <= now && now - telemetry < FRESH_MS;
    }

    static boolean pending(long revision, long acknowledged) {
        // Revision 0 or a negative acknowledgement never counts as pending.
        return revision > 0 && acknowledged >= 0 && acknowledged < revision;
    }

    static String dashboard(boolean digital, boolean online, long telemetry, long revision,
                            long acknowledged, boolean paused, boolean saving, long now) {
        if (paused) return "Connection paused · showing saved readings";
        if (saving) return "Saving…";
        if (digital) return "Digital gauge · saved and synced";
        if (pending(revision, acknowledged)) {
            return fresh(online, telemetry, now)
                    ? "Saved · waiting for meter confirmation"
                    : "Saved · waiting for meter to reconnect";
        }
        if (!fresh(online, telemetry, now)) return "Meter offline · saved settings";
        return revision > 0 && acknowledged == revision
                ? "Meter confirmed · settings received"
                : "Saved · meter confirmation unavailable";
    }

    static String widget(boolean digital, boolean online, long telemetry, long revision,
                         long acknowledged, boolean paused, long now) {
        if (paused) {
            return pending(revision, acknowledged) && !digital
                    ? "Connection paused · update pending" : "Connection paused";
        }
        if (digital) return "Saved reading";
        if (pending(revision, acknowledged)) {
            return fresh(online, telemetry, now) ? "Saved reading · meter update pending"
                    : "Meter offline · update pending";
        }
        return fresh(online, telemetry, now) ? "Saved reading" : "Meter offline";
    }

    /**
     * Returns the instant freshness ends, for example 130000 for telemetry 100000, or 0 for
     * digital or stale meters.
     */
    static long nextExpiry(boolean digital, boolean online, long telemetry, long now) {
        return !digital && fresh(online, telemetry, now)
                ? telemetry + FRESH_MS : 0;
    }
}
