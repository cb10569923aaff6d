/*
 * Records onboarding steps as booleans in a JSON object kept in the "first_use" preferences. The
 * key is the server plus the account, so each account on each server has its own progress.
 * markComplete reads the whole object, sets one step and writes it back. Unreadable stored text
 * reads as an empty object, so every step counts as incomplete.
 */
package us.rennoza.app;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class FirstUse {
  private static final String PREFS = "first_use";
  private FirstUse() { }

  private static String scope(Vault vault) {
    String server = vault.get("server", "https://server.example");
    String account = vault.get("accountId", "");
    // The newline separates server from account, and an empty account id maps to "guest".
    return server + "\n" + (account.isEmpty() ? "guest" : account);
  }

  private static JSONObject state(Context context, Vault vault) {
    try {
      return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getString(scope(vault), "{}"));
    } catch (Exception ignored) { return new JSONObject(); }
  }

  static boolean isComplete(Context context, Vault vault, String step) {
    return state(context, vault).optBoolean(step, false);
  }

  static void markComplete(Context context, Vault vault, String step) {
    try {
      JSONObject value = state(context, vault).put(step, true);
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit().putString(scope(vault), value.toString()).apply();
    } catch (JSONException ignored) { }
  }

  static boolean allComplete(Context context, Vault vault) {
    JSONObject value = state(context, vault);
    // All three of these steps must be set; any other step names have no effect here.
    return value.optBoolean("create") && value.optBoolean("try") && value.optBoolean("personalize");
  }
}
