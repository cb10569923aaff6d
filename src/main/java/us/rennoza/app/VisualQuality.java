package us.rennoza.app;

import android.content.Context;
import android.os.PowerManager;

/**
 * Chooses between the full and the flat instrument art for GaugeView draws. Draws that run slow,
 * or battery saver, switch the bracketed draw to the flat art; outside a bracket (widgets) the full
 * art is drawn.
 */
final class VisualQuality {
    /** One frame at 60 Hz. */
    private static final long BUDGET_NANOS = 16_000_000L;
    private static final ThreadLocal<Boolean> SIMPLE = ThreadLocal.withInitial(() -> false);
    private static volatile long average;

    /** Opens a bracket and returns the state it replaces, for end. */
    static boolean begin(Context c) {
        boolean previous = SIMPLE.get();
        PowerManager power = c.getSystemService(PowerManager.class);
        SIMPLE.set(average > BUDGET_NANOS || (power != null && power.isPowerSaveMode()));
        return previous;
    }

    static void end(boolean previous) { SIMPLE.set(previous); }

    /** Keeps a moving average of draw times, weighting the newest draw by a quarter. */
    static void sample(Context c, long nanos) { average = average == 0 ? nanos : (average * 3 + nanos) / 4; }

    static boolean simple() { return SIMPLE.get(); }
}
