package us.rennoza.app;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's private store on the phone: sign-in tokens, the cached server response and drafts. */
final class Vault {
    private final SharedPreferences prefs;

    Vault(Context context) { prefs = context.getSharedPreferences("vault", Context.MODE_PRIVATE); }

    String get(String key, String fallback) { return prefs.getString(key, fallback); }

    void put(String key, String value) { prefs.edit().putString(key, value).apply(); }

    void clear() { prefs.edit().clear().apply(); }
}
