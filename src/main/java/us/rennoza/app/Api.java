/*
 * Exchanges JSON with the stored server under /api/mobile and keeps the server address, tokens and
 * Google sign-in state in a Vault. Most operations hold the static LOCK, so their request
 * sequences run one after another. Each request goes through send, which re-checks the stored
 * server, and then sendTo, which opens the connection and turns any non-2xx reply into an ApiError
 * carrying the status. call retries once after a token refresh on 401 and wipes the session if the
 * refresh is also rejected. Google sign-in is a start, poll and cancel flow whose stored fields
 * are guarded by GOOGLE_LOCK, so cancelGoogle can run without LOCK.
 */
package us.rennoza.app;

import android.app.NotificationManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Api {
    /**
     * Carries the HTTP status so callers can tell a 401 from other server refusals; transport,
     * size and parse failures arrive as plain IOException instead.
     */
    static final class ApiError extends IOException {
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    /**
     * Static, so it is shared by every Api instance; sequences started from different instances
     * still never interleave a refresh with another request.
     */
    static final Object LOCK = new Object();
    /**
     * Guards the googleAttempt, googlePoll and googleProof fields. cancelGoogle takes only this
     * lock, so it can clear them while another thread waits on the network under LOCK, and
     * startGoogle and finishGoogle re-check those fields afterwards.
     */
    private static final Object GOOGLE_LOCK = new Object();
    private final Vault store;
    private final Context context;

    Api(Context context) {
        // The application context is kept rather than the caller's, so this object does not hold
        // on to an Activity.
        this.context = context.getApplicationContext();
        this.store = new Vault(context);
    }

    JSONObject previewInvitation(String code) throws Exception {
        synchronized (LOCK) {
            return send("/invitations/preview", "POST", new JSONObject().put("code", code), null);
        }
    }

    JSONObject accountAction(String endpoint, JSONObject body) throws Exception {
        synchronized (LOCK) {
            // Only these four endpoints can be reached through this unauthenticated path; any
            // other name fails before a connection is opened.
            List<String> allowed = Arrays.asList("reset-request", "verify-request", "verify", "reset");
            if (!allowed.contains(endpoint)) throw new IOException("Unknown account action.");
            return send("/" + endpoint, "POST", body, null);
        }
    }

    /**
     * A null stream, such as a reply with no error body, becomes "{}", which parses to an empty
     * object. The size check runs before each write, so with a 1 MiB limit a body of exactly
     * 1048576 bytes passes and one more byte fails.
     */
    private static String read(InputStream stream, int limit) throws IOException {
        if (stream == null) return "{}";
        try (InputStream source = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int length;
            while ((length = source.read(buffer)) != -1) {
                if (output.size() + length > limit) throw new IOException("Server response too large");
                output.write(buffer, 0, length);
            }
            return output.toString("UTF-8");
        }
    }

    static String validateServer(String server) throws Exception {
        URI uri = new URI(server.trim());
        String host = uri.getHost();
        boolean local = "10.0.2.2".equals(host) || "127.0.0.1".equals(host);
        // The host is tested first, so an opaque URI, whose host and path are both null, is
        // rejected before getPath is read.
        if (host == null || uri.getRawUserInfo() != null || uri.getQuery() != null
                || uri.getFragment() != null
                || (!"https".equals(uri.getScheme())
                && !(BuildConfig.DEBUG && local && "http".equals(uri.getScheme())))
                || (!uri.getPath().isEmpty() && !uri.getPath().equals("/"))) {
            throw new IOException("Use an HTTPS server address without a path.");
        }
        // Removing trailing slashes keeps a single slash where "/api/mobile" is appended in
        // sendTo.
        return server.trim().replaceAll("/+$", "");
    }

    private JSONObject send(String path, String method, JSONObject body, String bearer)
            throws Exception {
        // The stored server is validated on every request, so a bad stored value fails with the
        // same message before any connection opens.
        String server = validateServer(store.get("server", "https://server.example"));
        return sendTo(server, path, method, body, bearer);
    }

    private static JSONObject sendTo(String server, String path, String method,
                                     JSONObject body, String bearer) throws Exception {
        HttpURLConnection connection = (HttpURLConnection)
                new URL(server + "/api/mobile" + path).openConnection();
        // Redirects are not followed, so a 3xx reply is never treated as success and can't move a
        // bearer token to another host.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Accept", "application/json");
        if (bearer != null) {
            connection.setRequestProperty("Authorization", "Bearer " + bearer);
        }
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Account export may return up to 32 MiB; every other reply is capped at 1 MiB.
            int limit = path.equals("/account/export") ? 32 * 1024 * 1024 : 1024 * 1024;
            // Replies with status 400 or higher are read from the error stream, which may be null
            // and then reads as "{}".
            String text = read(status < 400 ? connection.getInputStream() : connection.getErrorStream(), limit);
            JSONObject json;
            try {
                // A top-level array is wrapped under "items", so callers always receive a
                // JSONObject.
                json = text.startsWith("[")
                        ? new JSONObject().put("items", new JSONArray(text))
                        : new JSONObject(text);
            } catch (Exception e) {
                // Parsing happens before the status check, so a non-JSON reply, such as an HTML
                // error page, yields this message rather than an ApiError, whatever its status.
                throw new IOException("The server did not return app data. Check its address and version.");
            }
            if (status < 200 || status >= 300) {
                // The server's "error" text is used when present; otherwise, for example, a 503
                // gives "Request failed (503)".
                throw new ApiError(status, json.optString("error", "Request failed (" + status + ")"));
            }
            return json;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any earlier attempt is cancelled, and a fresh attempt id is stored before the network call.
     * If cancelGoogle clears that id during the call, the reply is discarded with an error instead
     * of storing its poll token.
     */
    JSONObject startGoogle(boolean reauthenticate) throws Exception {
        synchronized (LOCK) {
            cancelGoogle();
            String attemptId = UUID.randomUUID().toString();
            synchronized (GOOGLE_LOCK) {
                store.put("googleAttempt", attemptId);
            }
            JSONObject response = send("/google/start", "POST",
                    new JSONObject().put("reauthenticate", reauthenticate),
                    reauthenticate ? store.get("access", "") : null);
            synchronized (GOOGLE_LOCK) {
                if (!attemptId.equals(store.get("googleAttempt", ""))) {
                    throw new IOException("Google sign-in was cancelled.");
                }
                store.put("googlePoll", response.getString("pollToken"));
            }
            return response;
        }
    }

    /**
     * Returns false when no poll token is stored, when the token changed during the request, or
     * when the server still reports pending. Returns true once a proof or the tokens are stored
     * and the flow fields are cleared.
     */
    boolean finishGoogle() throws Exception {
        synchronized (LOCK) {
            String poll = store.get("googlePoll", "");
            if (poll.isEmpty()) return false;
            JSONObject response;
            try {
                response = send("/google/finish", "POST",
                        new JSONObject().put("pollToken", poll), null);
            } catch (ApiError failure) {
                // A 401 cancels the flow only if the same poll token is still stored, so a newer
                // attempt started meanwhile is left alone.
                if (failure.status == 401 && poll.equals(store.get("googlePoll", ""))) {
                    cancelGoogle();
                }
                throw failure;
            }
            synchronized (GOOGLE_LOCK) {
                if (!poll.equals(store.get("googlePoll", ""))) return false;
                if (response.optBoolean("pending")) return false;
                // A reply carrying googleProof stores only that proof and no session tokens.
                if (response.has("googleProof")) {
                    store.put("googleProof", response.getString("googleProof"));
                } else {
                    tokens(response);
                }
                store.put("googlePoll", "");
                store.put("googleAttempt", "");
                // As in login, registeredPush is blanked after a completed sign-in.
                store.put("registeredPush", "");
                return true;
            }
        }
    }

    /**
     * Clears all four flow fields at once under GOOGLE_LOCK. It then tells the server, on a
     * background task that uses the poll token and server captured here, and ignores any failure
     * of that notice.
     */
    void cancelGoogle() {
        synchronized (GOOGLE_LOCK) {
            String poll = store.get("googlePoll", "");
            String server = store.get("server", "https://server.example");
            store.put("googlePoll", "");
            store.put("googlePurpose", "");
            store.put("googleProof", "");
            store.put("googleAttempt", "");
            if (!poll.isEmpty()) {
                // Running on SyncJob.EXEC keeps callers, including those holding LOCK, from
                // waiting on this request.
                SyncJob.EXEC.execute(() -> {
                    try {
                        sendTo(validateServer(server), "/google/cancel", "POST",
                                new JSONObject().put("pollToken", poll), null);
                    } catch (Exception ignored) {}
                });
            }
        }
    }

    private void tokens(JSONObject response) throws Exception {
        store.put("access", response.getString("accessToken"));
        store.put("refresh", response.getString("refreshToken"));
        // A missing accountId is stored as an empty string; a missing access or refresh token
        // throws a JSONException.
        store.put("accountId", response.optString("accountId", ""));
    }

    void login(String server, String email, String password) throws Exception {
        synchronized (LOCK) {
            cancelGoogle();
            // The server is validated and saved before the request because send reads it from the
            // store. It stays saved even if the login itself fails.
            store.put("server", validateServer(server));
            tokens(send("/login", "POST", new JSONObject().put("email", email.trim()).put("password", password), null));
            store.put("registeredPush", "");
        }
    }

    boolean signup(String server, String email, String password) throws Exception {
        synchronized (LOCK) {
            cancelGoogle();
            store.put("server", validateServer(server));
            JSONObject response = send("/signup", "POST", new JSONObject().put("email", email.trim()).put("password", password), null);
            // When verification is required, no tokens are stored and the caller gets false.
            if (response.optBoolean("verificationRequired")) return false;
            tokens(response);
            return true;
        }
    }

    /**
     * After a 401 the tokens are refreshed and the request is retried once; an error from the
     * retry propagates unchanged.
     */
    JSONObject call(String path, String method, JSONObject body) throws Exception {
        synchronized (LOCK) {
            try {
                return send(path, method, body, store.get("access", ""));
            } catch (ApiError error) {
                if (error.status != 401) throw error;
                try {
                    JSONObject refreshed = send("/refresh", "POST",
                            new JSONObject().put("refreshToken", store.get("refresh", "")), null);
                    tokens(refreshed);
                } catch (ApiError refreshError) {
                    // A refresh rejected with 401 means the session is gone. Other refresh
                    // failures propagate and leave the stored state untouched.
                    if (refreshError.status == 401) {
                        // Session revoked: sign out but keep the server and unsaved drafts.
                        String server = store.get("server", "https://server.example");
                        String pending = store.get(PendingCreation.KEY, "");
                        String drafts = store.get(CreationDraft.KEY, "");
                        String settingsDrafts = store.get(SettingsDraft.KEY, "");
                        // Clear wipes everything, so the server and the three draft values are
                        // read first and written back afterwards.
                        store.clear();
                        store.put("server", server);
                        store.put(PendingCreation.KEY, pending);
                        store.put(CreationDraft.KEY, drafts);
                        store.put(SettingsDraft.KEY, settingsDrafts);
                        // Redrawing the widget and cancelling all notifications keeps no signed-in
                        // content on screen after the wipe.
                        GaugeWidget.render(context);
                        NotificationManager manager = context.getSystemService(NotificationManager.class);
                        manager.cancelAll();
                    }
                    throw refreshError;
                }
                return send(path, method, body, store.get("access", ""));
            }
        }
    }

    /**
     * Local state is dropped at once, keeping only the server. The returned request holds the old
     * tokens so they can be revoked later without holding LOCK.
     */
    LogoutRequest detachSession() {
        synchronized (LOCK) {
            String server = store.get("server", "https://server.example");
            String access = store.get("access", "");
            String refresh = store.get("refresh", "");
            store.clear();
            store.put("server", server);
            return new LogoutRequest(server, access, refresh);
        }
    }

    static final class LogoutRequest {
        private final String server;
        private final String access;
        private final String refresh;
        LogoutRequest(String server, String access, String refresh) {
            this.server = server;
            this.access = access;
            this.refresh = refresh;
        }
        /**
         * Returns true when there is no access token, when logout succeeds, or when a 401 logout
         * is followed by a refresh that is also rejected with 401. Returns false on any other
         * failure. It works only on the captured values and does not take LOCK.
         */
        boolean revoke() {
            if (access.isEmpty()) return true;
            try {
                String checked = validateServer(server);
                try {
                    sendTo(checked, "/logout", "POST", new JSONObject(), access);
                } catch (ApiError failure) {
                    if (failure.status != 401) throw failure;
                    try {
                        JSONObject refreshed = sendTo(checked, "/refresh", "POST",
                                new JSONObject().put("refreshToken", refresh), null);
                        sendTo(checked, "/logout", "POST", new JSONObject(),
                                refreshed.getString("accessToken"));
                    } catch (ApiError refreshFailure) {
                        if (refreshFailure.status != 401) throw refreshFailure;
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }
}
