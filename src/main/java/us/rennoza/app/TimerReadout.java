package us.rennoza.app;

/** Readouts for timer dials: a countdown to a date and a recurring "Time for Us" ritual. */
final class TimerReadout {
    private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

    /** Time left to a countdown's target, e.g. "3d 4h remaining"; "Time's up" once it has passed. */
    static String remaining(long millis) {
        return millis <= 0 ? "Time\u2019s up" : span(millis) + " remaining";
    }

    /**
     * A ritual repeats every days days from startedAt. Without a start it reads the dial's
     * position.
     */
    static String interval(int days, long startedAt, boolean paused, float position, long now) {
        if (paused) return "Paused";
        if (startedAt <= 0 || startedAt > now) return Math.round(position) + "%";
        long period = Math.max(1, days) * DAY;
        return "Next in " + span(period - (now - startedAt) % period);
    }

    /** The two largest units, rounded up to the minute: "2d 5h", "3h 20m", "12m". */
    private static String span(long millis) {
        long minutes = (millis + MINUTE - 1) / MINUTE, d = minutes / (24 * 60), h = minutes / 60 % 24, m = minutes % 60;
        if (d > 0) return d + "d " + h + "h";
        return h > 0 ? h + "h " + m + "m" : m + "m";
    }
}
