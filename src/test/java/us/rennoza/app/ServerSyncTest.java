/*
 * Calls Api and SyncJob directly against a StandIn server, without MainActivity. The tests cover
 * login and sync into the Vault, a stale revision refused with 409, sign-out after a revoked
 * session, and HistoryPanel after a value is set. Each test builds its own StandIn, and stop()
 * shuts it down afterwards.
 */
package us.rennoza.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's Api and SyncJob against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerSyncTest {
    private StandIn standIn;

    @After public void stop() { standIn.server.stop(); }

    /**
     * After a new login, sync must select the account's only gauge and cache its JSON and the
     * device list in the vault. A wrong password must fail with 401.
     */
    @Test public void loginThenSyncStoresTheAccountsGauges() throws Exception {
        standIn = new StandIn();
        Vault vault = standIn.signUp("ana@example.com");
        String id = standIn.create(0, 1).getString("id");
        new Api(standIn.app).detachSession();
        new Api(standIn.app).login(standIn.address, "ana@example.com", "correct horse");
        SyncJob.sync(standIn.app);
        assertEquals(id, vault.get("selected", ""));
        assertEquals("Daily energy", new JSONObject(vault.get("device", "")).getString("name"));
        assertEquals(1, new JSONObject(vault.get("response", "")).getJSONArray("devices").length());
        try {
            new Api(standIn.app).login(standIn.address, "ana@example.com", "wrong horse");
            fail();
        } catch (Api.ApiError error) { assertEquals(401, error.status); }
    }

    /**
     * Both PUTs send the same revision. The first succeeds and moves the revision on, so the
     * second is refused with 409.
     */
    @Test public void staleRevisionIsRefused() throws Exception {
        standIn = new StandIn();
        standIn.signUp("ben@example.com");
        JSONObject gauge = standIn.create(1, 1);
        String path = "/devices/" + gauge.getString("id") + "/dial";
        int revision = gauge.getInt("revision");
        new Api(standIn.app).call(path, "PUT", new JSONObject().put("dial", 0).put("value", 70).put("revision", revision));
        try {
            new Api(standIn.app).call(path, "PUT", new JSONObject().put("dial", 0).put("value", 20).put("revision", revision));
            fail();
        } catch (Api.ApiError error) { assertEquals(409, error.status); }
    }

    /**
     * Logging out on the server leaves the app holding a dead session. The next sync fails with
     * 401 and clears access, but keeps the server address and the creationDrafts entry.
     */
    @Test public void revokedSessionSignsOutButKeepsServerAndDrafts() throws Exception {
        standIn = new StandIn();
        Vault vault = standIn.signUp("cy@example.com");
        vault.put("creationDrafts", "{\"version\":1}");
        new Api(standIn.app).call("/logout", "POST", new JSONObject());
        try { SyncJob.sync(standIn.app); fail(); } catch (Api.ApiError error) { assertEquals(401, error.status); }
        assertEquals("", vault.get("access", ""));
        assertEquals(standIn.address, vault.get("server", ""));
        assertEquals("{\"version\":1}", vault.get("creationDrafts", ""));
    }

    @Test public void historyPanelShowsASetAndHeldPosition() throws Exception {
        standIn = new StandIn(null, false, 50);
        standIn.signUp("di@example.com");
        JSONObject gauge = standIn.create(0, 1);
        String id = gauge.getString("id");
        // Turns history on for dial 0 in manual mode with the revision just returned, then sets
        // the dial to 40 with the revision that call returns.
        gauge = new Api(standIn.app).call("/digital/" + id + "/dials/0", "PUT", new JSONObject()
                .put("revision", gauge.getInt("revision")).put("label", "Energy").put("mode", "manual").put("historyEnabled", true));
        gauge = new Api(standIn.app).call("/devices/" + id + "/dial", "PUT", new JSONObject().put("dial", 0).put("value", 40).put("revision", gauge.getInt("revision")));
        Thread.sleep(200);
        // A plain Activity hosts HistoryPanel on its own, apart from the app's screens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        host.addView(new HistoryPanel(activity, gauge));
        StandIn.settle();
        // The only value set, 40, gives an average of 40.0%.
        assertNotNull(LaunchTest.findText(host, "40.0% average"));
    }
}
