/*
 * Keeps each gauge's favorite flag, room and revision in the Vault under KEY, as one JSON object
 * that groups rows by CreationDraft.scope(vault). patch only validates and builds a row; save then
 * stores it through put, and sync replaces the stored rows with the server's rows for the gauges
 * in the current device list. label and sorted read the same stored rows to decorate and order
 * gauges for display.
 */
package us.rennoza.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class GaugeOrganization {
  static final String KEY = "gaugeOrganization";

  /**
   * A stored value that fails to parse yields an empty object, so the next put or sync overwrites
   * the bad entry.
   */
  static JSONObject all(Vault vault) {
    try { return new JSONObject(vault.get(KEY, "{}")); }
    catch (Exception ignored) { return new JSONObject(); }
  }

  static JSONObject account(Vault vault) {
    JSONObject objects = all(vault);
    // A missing group gives a fresh object that is not stored until put or sync writes it back.
    JSONObject current = objects.optJSONObject(CreationDraft.scope(vault));
    return current == null ? new JSONObject() : current;
  }

  static JSONObject get(Vault vault, String id) {
    if (vault.get("accountId", "").isEmpty()) return new JSONObject();
    JSONObject found = account(vault).optJSONObject(id);
    return found == null ? new JSONObject() : found;
  }

  /**
   * Builds the row but does not store it. The room is trimmed before the 40-character check, so "
   * Den  " becomes "Den". A revision of 0 passes here, while save and valid require at least 1.
   */
  static JSONObject patch(Vault vault, String id, int baseRevision,
      boolean favorite, String room) throws Exception {
    if (vault.get("accountId", "").isEmpty() || id.isEmpty())
      throw new IllegalStateException("Sign in to organize your gauges.");
    String clean = room.trim();
    if (clean.length() > 40)
      throw new IllegalArgumentException("Use 40 characters or fewer for a room.");
    if (baseRevision < 0)
      throw new IllegalArgumentException("Refresh this gauge before saving its organization.");
    return new JSONObject()
        .put("revision", baseRevision)
        .put("favorite", favorite).put("room", clean);
  }

  static void save(Vault vault, String id, JSONObject row) throws Exception {
    if (vault.get("accountId", "").isEmpty() || id.isEmpty())
      throw new IllegalStateException("Sign in to organize your gauges.");
    // Checks only that the keys exist and that revision is at least 1, not the value types that
    // valid checks.
    if (row == null || !row.has("favorite") || !row.has("room")
        || !row.has("revision") || row.optInt("revision", -1) < 1)
      throw new IllegalArgumentException("The saved organization could not be verified.");
    put(vault, id, row);
  }

  static void sync(Vault vault, JSONObject rows, JSONArray devices) throws Exception {
    JSONObject merged = account(vault);
    Set<String> visible = new HashSet<>();
    for (int i = 0; devices != null && i < devices.length(); i += 1) {
      JSONObject device = devices.optJSONObject(i);
      if (device != null && !device.optString("id").isEmpty()) visible.add(device.optString("id"));
    }
    if (rows != null) {
      for (Iterator<String> it = rows.keys(); it.hasNext();) {
        String id = it.next();
        JSONObject row = rows.optJSONObject(id);
        // Server rows are taken only for gauges in the device list and only when valid, and they
        // replace the stored row for that id.
        if (visible.contains(id) && valid(row)) merged.put(id, row);
      }
    }
    // Drop entries for gauges no longer visible, and saved entries the server no longer returns.
    for (Iterator<String> it = merged.keys(); it.hasNext();) {
      String id = it.next();
      JSONObject stored = merged.optJSONObject(id);
      // Example: the device list has a and b, and rows holds only a. A stored b with revision 3 is
      // dropped, but a stored b with revision 0 stays. When rows is null, only gauges missing from
      // the device list are removed.
      if (!visible.contains(id) || (rows != null && !rows.has(id) && stored != null
          && stored.optInt("revision", 0) > 0)) it.remove();
    }
    JSONObject objects = all(vault);
    objects.put(CreationDraft.scope(vault), merged);
    vault.put(KEY, objects.toString());
  }

  private static boolean valid(JSONObject row) {
    return row != null && row.opt("favorite") instanceof Boolean
        && row.opt("room") instanceof String && row.optString("room").length() <= 40
        && row.optInt("revision", -1) >= 1;
  }

  private static void put(Vault vault, String id, JSONObject row) throws Exception {
    JSONObject objects = all(vault);
    JSONObject values = account(vault);
    // Reparsing stores a separate object, so later changes to the caller's row do not reach the
    // map.
    values.put(id, new JSONObject(row.toString()));
    objects.put(CreationDraft.scope(vault), values);
    vault.put(KEY, objects.toString());
  }

  static String label(Vault vault, JSONObject gauge) {
    JSONObject meta = get(vault, gauge.optString("id"));
    String room = meta.optString("room");
    // Example: a favorite with room "Den" and name "Tank" gives "★ Tank · Den". With no name,
    // "Gauge" is used.
    return (meta.optBoolean("favorite") ? "★ " : "")
        + gauge.optString("name", "Gauge") + (room.isEmpty() ? "" : " · " + room);
  }

  static JSONArray sorted(Vault vault, JSONArray gauges) {
    List<JSONObject> rows = new ArrayList<>();
    for (int i = 0; gauges != null && i < gauges.length(); i += 1) {
      JSONObject gauge = gauges.optJSONObject(i);
      if (gauge != null) rows.add(gauge);
    }
    JSONObject meta = account(vault);
    // Order is favorites first, then room ignoring case, then name ignoring case. A gauge with no
    // room sorts before any named room because "" compares lowest. Unlike get, this skips the
    // accountId check.
    rows.sort((a, b) -> {
      JSONObject ma = meta.optJSONObject(a.optString("id"));
      JSONObject mb = meta.optJSONObject(b.optString("id"));
      boolean fa = ma != null && ma.optBoolean("favorite");
      boolean fb = mb != null && mb.optBoolean("favorite");
      if (fa != fb) return fa ? -1 : 1;
      String ra = ma == null ? "" : ma.optString("room");
      String rb = mb == null ? "" : mb.optString("room");
      int room = ra.compareToIgnoreCase(rb);
      return room != 0 ? room : a.optString("name").compareToIgnoreCase(b.optString("name"));
    });
    return new JSONArray(rows);
  }
}
