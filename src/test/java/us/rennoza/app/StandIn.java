package us.rennoza.app;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import us.rennoza.stub.StandInServer;

/** Test helper: the stand-in server on a free port, and the app's own calls to reach it. */
final class StandIn {
    final StandInServer server;
    final String address;
    final Context app = RuntimeEnvironment.getApplication();

    StandIn() throws Exception { this(null, false, 0); }

    StandIn(String seed, boolean verify, long settleMs) throws Exception {
        server = new StandInServer(0, seed, verify, settleMs);
        address = "http://127.0.0.1:" + server.port();
    }

    /** Signs a new account up through Api and returns its store. */
    Vault signUp(String email) throws Exception {
        new Api(app).signup(address, email, "correct horse");
        return new Vault(app);
    }

    /** Creates a digital gauge through the app's own request body. */
    JSONObject create(int option, int dialCount) throws Exception {
        return new Api(app).call("/digital", "POST", StarterPresets.draft(option).put("dialCount", dialCount));
    }

    /** Drops the dials from the first cached gauge's settings, as an answer without them reads. */
    void cacheWithoutDials() throws Exception {
        Vault vault = new Vault(app);
        JSONObject response = new JSONObject(vault.get("response", ""));
        response.getJSONArray("devices").getJSONObject(0).getJSONObject("settings").remove("dials");
        vault.put("response", response.toString());
    }

    /** Waits for the work queued on SyncJob.EXEC and the widget thread, then runs the main looper. */
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            SyncJob.EXEC.submit(() -> {}).get(10, TimeUnit.SECONDS);
            GaugeWidget.WIDGETS.submit(() -> {}).get(10, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }
}
