/*
 * Saves one gauge-creation request in the Vault under KEY, tagged with the account and server it
 * belongs to. keep stamps a fresh requestId and stores the request. read returns it only for the
 * same account and server, and clear overwrites it.
 */
package us.rennoza.app;

import java.util.UUID;

import org.json.JSONObject;

/** Account-scoped gauge creation awaiting a result. */
final class PendingCreation {
    static final String KEY = "pendingCreation";

    static JSONObject read(Vault vault) {
        try {
            JSONObject stored = new JSONObject(vault.get(KEY, ""));
            // A request saved under a different account or server is treated as absent.
            if (!stored.getString("account").equals(vault.get("accountId", ""))
                    || !stored.getString("server").equals(vault.get("server", "https://control.dialworks.example"))) return null;
            JSONObject body = stored.getJSONObject("body");
            // Rejects a body whose requestId is not a valid UUID. This case, any parse failure and
            // any missing field all return null through the catch.
            UUID.fromString(body.getString("requestId"));
            return body;
        } catch (Exception ignored) { return null; }
    }

    /** Persists a new request with a fresh request id for the current account and server. */
    static JSONObject keep(Vault vault, JSONObject request) throws Exception {
        String account = vault.get("accountId", "");
        if (account.isEmpty()) throw new IllegalStateException("Reconnect to your account before creating a gauge.");
        // Round-trips through a string so the caller's object is not modified, then adds a new
        // random request id.
        JSONObject body = new JSONObject(request.toString()).put("requestId", UUID.randomUUID().toString());
        // The account and server are stored beside the body so read can reject the request after
        // either changes.
        vault.put(KEY, new JSONObject()
                .put("account", account)
                .put("server", vault.get("server", "https://control.dialworks.example"))
                .put("body", body).toString());
        return body;
    }

    /**
     * Overwrites rather than removes. read then fails to parse the value and returns null.
     */
    static void clear(Vault vault) { vault.put(KEY, ""); }
}
