/*
 * Describes and carries out the removal of a gauge from the cached gauge list. The kind and role
 * fields choose one of three cases: a physical meter, a digital gauge the user created, or a
 * digital gauge shared to them as a partner. Each case has its own label, request path and warning
 * text. clearCache calls without to drop the gauge from the stored response, picks the gauge to
 * show next, cancels its alert notifications when needed, and redraws the widget.
 */
package us.rennoza.app;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class GaugeRemoval {
  /**
   * Any kind other than "digital", including a missing kind, counts as a physical meter.
   */
  static boolean physical(JSONObject selected) { return !"digital".equals(selected.optString("kind")); }
  static boolean partner(JSONObject selected) { return !physical(selected) && "partner".equals(selected.optString("role")); }
  static String action(JSONObject selected) {
    return physical(selected) ? "Remove meter" : partner(selected) ? "Leave gauge" : "Delete gauge";
  }
  static String path(JSONObject selected) {
    String id = Uri.encode(selected.optString("id"));
    // The id is URI-encoded, so a digital partner gauge "g 1" gives "/digital/g%201/partner".
    return physical(selected) ? "/devices/" + id
        : "/digital/" + id + (partner(selected) ? "/partner" : "");
  }
  static String explanation(JSONObject selected) {
    return physical(selected)
        ? "This unlinks the meter and clears its saved settings, history, and alerts. Keep its pairing card: the same code can connect it again."
        : partner(selected)
        ? "This ends your sharing connection and clears your signal and history from this gauge. The creator keeps the gauge."
        : "This permanently deletes the gauge, its history, and its alerts for everyone sharing it. This cannot be undone.";
  }
  static JSONObject without(JSONObject envelope, String id) throws JSONException {
    // Works on a reparsed copy so the caller's envelope stays unchanged. A null envelope becomes
    // an empty one whose device list is empty.
    JSONObject out = new JSONObject(envelope == null ? "{}" : envelope.toString());
    JSONArray old = out.optJSONArray("devices");
    JSONArray kept = new JSONArray();
    for (int i = 0; old != null && i < old.length(); ++i) {
      JSONObject device = old.optJSONObject(i);
      if (device != null && !id.equals(device.optString("id"))) kept.put(device);
    }
    out.put("devices", kept);
    JSONObject rule = out.optJSONObject("rule");
    if (rule != null && id.equals(rule.optString("deviceId"))) out.put("rule", JSONObject.NULL);
    return out;
  }
  static void clearCache(Context context, String id) throws JSONException {
    Vault vault = new Vault(context);
    JSONObject envelope = new JSONObject(vault.get("response", "{}"));
    JSONObject next = without(envelope, id);
    String selected = vault.get("selected", "");
    JSONArray devices = next.getJSONArray("devices");
    JSONObject replacement = null;
    // The first remaining device is the fallback, and a later match on the previous selection
    // replaces it. The selection therefore stays put when that gauge still exists; otherwise the
    // first gauge is chosen, or none when the list is empty.
    for (int i = 0; i < devices.length(); ++i) {
      JSONObject candidate = devices.getJSONObject(i);
      if (replacement == null || selected.equals(candidate.optString("id"))) replacement = candidate;
    }
    vault.put("response", next.toString());
    vault.put("device", replacement == null ? "" : replacement.toString());
    vault.put("selected", replacement == null ? "" : replacement.optString("id"));
    // Reads the rule from the original envelope, because without has already set it to null in
    // next.
    JSONObject rule = envelope.optJSONObject("rule");
    if (rule != null && id.equals(rule.optString("deviceId"))) {
      NotificationManager manager =
          context.getSystemService(NotificationManager.class);
      JSONArray notifiedIds = new JSONArray(vault.get("notifiedIds", "[]"));
      for (int i = 0; i < notifiedIds.length(); ++i)
        manager.cancel(notifiedIds.getString(i), 1);
      vault.put("notifiedIds", "[]");
    }
    GaugeWidget.render(context);
  }
}
