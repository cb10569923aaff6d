/*
 * Decides whether the once-a-day welcome is due and supplies its date line and message. due
 * returns false when the welcome is switched off, no access value is stored, the launch is direct,
 * or an invite, pending creation or draft is waiting. Otherwise it is due when the account scope
 * or the local calendar day differs from what seen last recorded. After seen runs, due stays false
 * until the day or the account scope changes.
 */
package us.rennoza.app;

import android.content.Context;
import android.content.Intent;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONObject;

/** Decides when the daily welcome shows and what it says. */
final class DailyWelcome {
    /**
     * Gives the calendar day in the given zone as ISO yyyy-MM-dd, so comparisons are plain string
     * equality.
     */
    static String day(long nowMs, ZoneId zone) {
        return Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate().toString();
    }

    /**
     * Formats the full weekday and month name in the device locale, upper-cased.
     */
    static String date(long nowMs) {
        return Instant.ofEpochMilli(nowMs).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("EEEE, MMMM d", Locale.getDefault()))
                .toUpperCase(Locale.getDefault());
    }

    static boolean enabled(Context context) {
        // Defaults to on when the preference was never set.
        return context.getSharedPreferences("welcome", Context.MODE_PRIVATE).getBoolean("daily", true);
    }

    static void enabled(Context context, boolean value) {
        context.getSharedPreferences("welcome", Context.MODE_PRIVATE).edit().putBoolean("daily", value).apply();
    }

    /** Launches carrying a link or the open-controls action skip the daily welcome. */
    static boolean direct(Intent intent) {
        return intent != null && (intent.getData() != null
                || "us.rennoza.OPEN_CONTROLS".equals(intent.getAction()));
    }

    static boolean due(Context context, Vault vault, Intent intent, long nowMs) {
        if (!enabled(context) || vault.get("access", "").isEmpty()
                || direct(intent) || !vault.get("pendingInvite", "").isEmpty()
                || PendingCreation.read(vault) != null || CreationDraft.read(vault) != null) return false;
        String scope = CreationDraft.scope(vault);
        return !scope.equals(vault.get("welcomeScope", ""))
                || !day(nowMs, ZoneId.systemDefault()).equals(vault.get("welcomeDay", ""));
    }

    static void seen(Vault vault, long nowMs) {
        vault.put("welcomeScope", CreationDraft.scope(vault));
        vault.put("welcomeDay", day(nowMs, ZoneId.systemDefault()));
    }

    /**
     * Offline takes precedence over everything, then a missing dial, then a dial whose settings
     * have privacy set.
     */
    static String explanation(JSONObject dial, boolean offline) {
        if (offline) {
            return "Your last saved view is here. Open your gauges to check the connection and pick up where you left off.";
        }
        if (dial == null) {
            return "Make a dial for a feeling, a date, or a moment together. Start on your phone. No physical meter needed.";
        }
        JSONObject settings = dial.optJSONObject("settings");
        if (settings != null && settings.optBoolean("privacy")) {
            return "Your gauge is in privacy mode. Open your gauges when you\u2019re ready to manage your signals.";
        }
        return "Your gauges give feelings and moments a place of their own. Open your space to see the latest readings and choose what to share.";
    }
}
