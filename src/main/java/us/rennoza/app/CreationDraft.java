/*
 * Stores unfinished creations in the vault under one key as a versioned envelope that holds one
 * draft for each scope, built from the server and account id. read returns a copy only when a
 * signed-in account's draft passes shape checks. keep replaces the current scope's draft, and
 * clear removes it while leaving other scopes' drafts in place.
 */
package us.rennoza.app;

import java.time.Instant;
import java.util.Arrays;

import org.json.JSONObject;

/** Account-scoped unfinished creations stored in the phone vault. */
final class CreationDraft {
    static final String KEY = "creationDrafts";

    static String scope(Vault vault) {
        return vault.get("server", "https://control.dials.example") + "\n" + vault.get("accountId", "");
    }

    private static JSONObject drafts(Vault vault) {
        try {
            JSONObject envelope = new JSONObject(vault.get(KEY, ""));
            // An envelope that fails to parse or has a version other than 1 is treated as empty,
            // so the next keep or clear rewrites the key with only the current entry.
            return envelope.getInt("version") == 1 ? envelope.getJSONObject("drafts") : new JSONObject();
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    static JSONObject read(Vault vault) {
        if (vault.get("accountId", "").isEmpty()) return null;
        try {
            JSONObject draft = drafts(vault).getJSONObject(scope(vault));
            int dials = draft.getInt("dialCount");
            // Rejects drafts whose name or days is not a string or is too long, whose dialCount is
            // outside 1–2, or whose mode is not one of the five listed; targetAt must then parse
            // as an Instant.
            if (!(draft.get("name") instanceof String) || draft.getString("name").length() > 64
                    || dials < 1 || dials > 2
                    || !Arrays.asList("romance", "mood", "manual", "countdown", "ritual")
                            .contains(draft.getString("mode"))
                    || !(draft.get("days") instanceof String) || draft.getString("days").length() > 16) {
                return null;
            }
            Instant.parse(draft.getString("targetAt"));
            return new JSONObject(draft.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    static void keep(Vault vault, JSONObject draft) throws Exception {
        if (vault.get("accountId", "").isEmpty()) {
            throw new IllegalStateException("Sign in to keep a draft on this phone.");
        }
        JSONObject all = drafts(vault);
        all.put(scope(vault), new JSONObject(draft.toString()));
        vault.put(KEY, new JSONObject().put("version", 1).put("drafts", all).toString());
    }

    static void clear(Vault vault) throws Exception {
        JSONObject all = drafts(vault);
        all.remove(scope(vault));
        vault.put(KEY, new JSONObject().put("version", 1).put("drafts", all).toString());
    }
}
