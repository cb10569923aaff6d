/*
 * Keeps unsaved settings edits on the phone as JSON in the Vault under one key, wrapped in an
 * envelope with "version" 1 and a "drafts" map. Dial drafts and named-item drafts share that map,
 * keyed by server, account id, device id and either the dial number or the item name. Every write
 * reads the whole map through all, changes one entry and writes the whole envelope back. Reads
 * check the stored entry's shape and return a copy, or null when anything is missing or out of
 * range.
 */
package us.rennoza.app;

import java.time.Instant;
import java.util.Arrays;

import org.json.JSONObject;

final class SettingsDraft {
    static final String KEY = "settingsDrafts";

    /**
     * Joins the parts with newlines, e.g. server S, account a1, device d, dial 2 gives
     * "S\na1\nd\n2", so a draft saved under another account or server is never found.
     */
    private static String scope(Vault vault, String device, int dial) {
        return vault.get("server", "https://app-server.example")
                + "\n" + vault.get("accountId", "") + "\n" + device + "\n" + dial;
    }

    /**
     * The "item:" prefix keeps item keys apart from dial keys, whose last part is always a number.
     */
    private static String itemScope(Vault vault, String device, String item) {
        return vault.get("server", "https://app-server.example")
                + "\n" + vault.get("accountId", "") + "\n" + device + "\nitem:" + item;
    }

    /**
     * Unparseable text, a missing version or any version other than 1 all yield an empty map, so
     * the next write replaces the stored value.
     */
    private static JSONObject all(Vault vault) {
        try {
            JSONObject root = new JSONObject(vault.get(KEY, ""));
            return root.getInt("version") == 1 ? root.getJSONObject("drafts") : new JSONObject();
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Returns null without an account, for a null or empty device, or for a negative dial; any
     * parse or type failure below is also turned into null.
     */
    static JSONObject read(Vault vault, String device, int dial) {
        if (vault.get("accountId", "").isEmpty() || device == null || device.isEmpty() || dial < 0) {
            return null;
        }
        try {
            JSONObject draft = all(vault).optJSONObject(scope(vault, device, dial));
            // The stored deviceId and dial must match the requested ones as well as the key.
            if (draft == null || draft.getInt("dial") != dial || !device.equals(draft.getString("deviceId"))) {
                return null;
            }
            JSONObject values = draft.getJSONObject("values");
            // Missing mode or after default to -1 and so fail the checks; mode must be 0 to 4,
            // after 0 or 1, and name a string of at most 64 characters.
            if (!(values.get("name") instanceof String)
                    || values.getString("name").length() > 64
                    || values.optInt("mode", -1) < 0 || values.optInt("mode", -1) > 4
                    || values.optInt("after", -1) < 0 || values.optInt("after", -1) > 1) {
                return null;
            }
            // Used only as a check: a targetAt that is not an ISO-8601 instant throws and the
            // catch returns null.
            Instant.parse(values.getString("targetAt"));
            if (!(values.get("duration") instanceof String)
                    || values.getString("duration").length() > 16
                    || !(values.get("days") instanceof String)
                    || values.getString("days").length() > 16) {
                return null;
            }
            // Returns a deep copy made by reserialising the entry.
            return new JSONObject(draft.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Overwrites any draft already stored for the same device and dial; values is deep-copied so
     * later edits by the caller are not stored.
     */
    static void keep(Vault vault, String device, int dial, int revision, JSONObject values) throws Exception {
        if (vault.get("accountId", "").isEmpty()) {
            throw new IllegalStateException("Sign in to keep a settings draft on this phone.");
        }
        JSONObject drafts = all(vault);
        JSONObject draft = new JSONObject().put("deviceId", device).put("dial", dial)
                .put("revision", revision).put("values", new JSONObject(values.toString()));
        drafts.put(scope(vault, device, dial), draft);
        vault.put(KEY, new JSONObject().put("version", 1).put("drafts", drafts).toString());
    }

    /**
     * No account check: without one the key uses an empty account id, and removing a key that is
     * absent leaves the map as it was.
     */
    static void clear(Vault vault, String device, int dial) throws Exception {
        JSONObject drafts = all(vault);
        drafts.remove(scope(vault, device, dial));
        vault.put(KEY, new JSONObject().put("version", 1).put("drafts", drafts).toString());
    }

    /**
     * Only an "appearance" item of kind "appearance" is returned; shape must be "half" or "round",
     * and theme and needle must appear in the GaugeLook lists. Missing strings read as empty and
     * fail these checks.
     */
    static JSONObject readItem(Vault vault, String device, String item) {
        if (vault.get("accountId", "").isEmpty() || device == null || device.isEmpty()
                || item == null || item.isEmpty()) {
            return null;
        }
        try {
            JSONObject draft = all(vault).optJSONObject(itemScope(vault, device, item));
            if (draft == null || !device.equals(draft.getString("deviceId"))
                    || !item.equals(draft.getString("item")) || draft.getInt("revision") < 0) {
                return null;
            }
            JSONObject values = draft.getJSONObject("values");
            String kind = draft.getString("kind");
            if (!"appearance".equals(kind) || !"appearance".equals(item)) return null;
            String shape = values.optString("shape");
            String theme = values.optString("theme");
            String needle = values.optString("needle");
            if (!("half".equals(shape) || "round".equals(shape))
                    || !Arrays.asList(GaugeLook.SHARED_THEMES).contains(theme)
                    || !Arrays.asList(GaugeLook.NEEDLES).contains(needle)) {
                return null;
            }
            return new JSONObject(draft.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    static void keepItem(Vault vault, String device, String item, int revision, String kind, JSONObject values) throws Exception {
        if (vault.get("accountId", "").isEmpty()) {
            throw new IllegalStateException("Sign in to keep this change with your account.");
        }
        // A negative revision or an empty item name is refused before anything is written.
        if (revision < 0 || item == null || item.isEmpty()) {
            throw new IllegalArgumentException("This change cannot be saved safely.");
        }
        JSONObject drafts = all(vault);
        JSONObject draft = new JSONObject().put("deviceId", device).put("item", item)
                .put("revision", revision).put("kind", kind).put("values", new JSONObject(values.toString()));
        drafts.put(itemScope(vault, device, item), draft);
        vault.put(KEY, new JSONObject().put("version", 1).put("drafts", drafts).toString());
    }

    static void clearItem(Vault vault, String device, String item) throws Exception {
        JSONObject drafts = all(vault);
        drafts.remove(itemScope(vault, device, item));
        vault.put(KEY, new JSONObject().put("version", 1).put("drafts", drafts).toString());
    }
}
