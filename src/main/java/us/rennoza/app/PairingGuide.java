/*
 * Keeps pairing-assistant progress in the "pairing_guide" preferences, one entry per server and
 * account, so switching either starts fresh. step reads and writes a stage clamped to 1..3,
 * linkedDevice stores a device id beside it, and clear drops both.
 */
package us.rennoza.app;

import android.content.Context;

/** Device-local pairing assistant progress. */
final class PairingGuide {
    private PairingGuide() {}
    private static String key(Vault vault) {
        // Server and account id joined by a newline. An empty account id is keyed as guest.
        return vault.get("server", "https://control.dialworks.example") + "\n" + (vault.get("accountId", "").isEmpty() ? "guest" : vault.get("accountId", ""));
    }
    static int step(Context context, Vault vault) {
        // Defaults to stage 1 when nothing is saved.
        return context.getSharedPreferences("pairing_guide", Context.MODE_PRIVATE).getInt(key(vault), 1);
    }
    static void step(Context context, Vault vault, int step) {
        // Out-of-range stages are clamped: 0 becomes 1 and 7 becomes 3.
        context.getSharedPreferences("pairing_guide", Context.MODE_PRIVATE).edit().putInt(key(vault), Math.max(1, Math.min(3, step))).apply();
    }
    static void linkedDevice(Context context, Vault vault, String deviceId) {
        context.getSharedPreferences("pairing_guide", Context.MODE_PRIVATE).edit().putString(key(vault) + "\nlinkedDevice", deviceId).apply();
    }
    static String linkedDevice(Context context, Vault vault) {
        // An empty string means no device is linked under this key.
        return context.getSharedPreferences("pairing_guide", Context.MODE_PRIVATE).getString(key(vault) + "\nlinkedDevice", "");
    }
    static void clear(Context context, Vault vault) {
        context.getSharedPreferences("pairing_guide", Context.MODE_PRIVATE).edit().remove(key(vault)).remove(key(vault) + "\nlinkedDevice").apply();
    }
}
