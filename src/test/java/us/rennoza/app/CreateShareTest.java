/*
 * Drives MainActivity through its real views with Screen against a StandIn server to check gauge
 * creation, dial settings, gauge look, meter pairing, invitations and alerts. Each test starts by
 * calling signedIn, which builds a StandIn seeded with one meter, signs an account up, turns
 * DailyWelcome off and launches the screen. stop() shuts that server after the test, so signedIn
 * must run before anything reads standIn. Results are checked on screen and through devices(),
 * which reads the server's copy rather than the activity's.
 */
package us.rennoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's creation, dial settings, gauge look, pairing, sharing and alerts against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateShareTest {
    /**
     * Pairing code of the one meter in the server's seed data, 24 characters long. The pairing
     * test types it in lower case, split by dashes.
     */
    private static final String METER = "A1B2C3D4E5F60718293A4B5C";
    /**
     * Assigned by signedIn in each test and stopped by stop().
     */
    private StandIn standIn;

    @After public void stop() { standIn.server.stop(); }

    private Screen signedIn(String email) throws Exception {
        // The seed JSON lists METER under the name Hall meter, which the pairing test expects to
        // see once the code is accepted.
        standIn = new StandIn("{\"meters\":[{\"code\":\"" + METER + "\",\"name\":\"Hall meter\"}]}", false, 0);
        standIn.signUp(email);
        // Set before Screen.launch below, so the screen that opens already sees it.
        DailyWelcome.enabled(standIn.app, false);
        return Screen.launch();
    }

    /**
     * Asks the server for /devices with a new Api on the same app, so counts reflect what was
     * stored, not what the activity cached.
     */
    private JSONObject devices() throws Exception { return new Api(standIn.app).call("/devices", "GET", null); }

    /**
     * Typing the name saves a CreationDraft at once. Back and a second Create bring it back, and
     * Create clears the draft and the PendingCreation, completes the create step of FirstUse and
     * leaves exactly one gauge on the server.
     */
    @Test public void createKeepsTheDraftAndMakesOneGauge() throws Exception {
        Screen screen = signedIn("tia@example.com").press("Create a gauge").press("Focus level").type("Gauge name", "Deep work");
        assertEquals("Deep work", CreationDraft.read(screen.activity.vault).getString("name"));
        screen.press("Back").press("Create a gauge");
        assertTrue(screen.shows("Your unfinished gauge is back"));
        screen.press("Create");
        assertTrue(screen.shows("Deep work"));
        assertNull(CreationDraft.read(screen.activity.vault));
        assertNull(PendingCreation.read(screen.activity.vault));
        assertTrue(FirstUse.isComplete(screen.activity, screen.activity.vault, "create"));
        assertEquals(1, devices().getJSONArray("devices").length());
    }

    /**
     * The creation request is kept as pending and also posted directly, so the server already
     * holds the gauge. Finishing it from a new launch must leave the count at 1 and clear the
     * pending record.
     */
    @Test public void aPendingCreationIsSentAgainWithoutASecondGauge() throws Exception {
        Screen screen = signedIn("uma@example.com");
        JSONObject request = PendingCreation.keep(screen.activity.vault, StarterPresets.draft(0));
        new Api(standIn.app).call("/digital", "POST", request);
        // The new launch reads the pending record from the vault and offers to finish it under the
        // preset's name.
        screen = Screen.launch().press("Finish creating Daily energy");
        assertEquals(1, devices().getJSONArray("devices").length());
        assertNull(PendingCreation.read(screen.activity.vault));
    }

    /**
     * A date two days back is picked and confirmed, so Create must refuse with the future-date
     * message and no gauge reaches the server.
     */
    @Test public void countdownDateMustLieAhead() throws Exception {
        Screen screen = signedIn("vic@example.com").press("Create a gauge").press("Next adventure");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.add with -2 rolls the month and year back as needed; for example, the 1st
        // becomes the 29th, 30th or 31st of the month before.
        Calendar past = Calendar.getInstance(); past.add(Calendar.DAY_OF_MONTH, -2);
        date.updateDate(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the date click posted, so the dialog that follows is the latest one when
        // the next line confirms it.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        screen.press("Create");
        assertTrue(screen.shows("Choose a date and time in the future."));
        assertEquals(0, devices().getJSONArray("devices").length());
    }

    /**
     * Edits the dial name, the mode spinner and a day count, then leaves and returns to see the
     * unsaved changes restored before saving. The server's first dial must then hold label Spark,
     * mode ritual and 3 days.
     */
    @Test public void dialSettingsAreKeptWhileEditingThenSaved() throws Exception {
        Screen screen = signedIn("wes@example.com");
        // The gauge is created on the server and synced into the app before the launch below, so
        // the list shows Daily energy.
        standIn.create(0, 1);
        SyncJob.sync(standIn.app);
        screen = Screen.launch().press("Daily energy").press("Dial settings").type("Dial name", "Spark");
        // The assertions below expect spinner position 4 to be saved as mode ritual.
        LaunchTest.find(screen.root(), Spinner.class).setSelection(4);
        screen.type("Every how many days", "3").press("Back").press("Dial settings");
        assertTrue(screen.shows("Your unsaved changes are back."));
        screen.press("Save");
        JSONObject dial = devices().getJSONArray("devices").getJSONObject(0).getJSONObject("settings").getJSONArray("dials").getJSONObject(0);
        assertEquals("Spark", dial.getString("label"));
        assertEquals("ritual", dial.getString("mode"));
        assertEquals(3, dial.getJSONObject("ritual").getInt("days"));
    }

    /**
     * cacheWithoutDials runs after the launch and before the gauge is opened. The test passes if
     * dial settings still render their Save settled history control.
     */
    @Test public void dialSettingsOpenForAGaugeWhoseSettingsHoldNoDials() throws Exception {
        Screen screen = signedIn("wyn@example.com");
        standIn.create(0, 1);
        SyncJob.sync(standIn.app);
        screen = Screen.launch();
        standIn.cacheWithoutDials();
        screen.press("Daily energy").press("Dial settings");
        assertTrue(screen.shows("Save settled history"));
    }

    /**
     * Picks the second shape in GaugeLookPicker and saves it. The server's appearance must read
     * round, and the personalize step of FirstUse must be complete.
     */
    @Test public void gaugeLookIsSavedForEveryone() throws Exception {
        Screen screen = signedIn("xan@example.com");
        standIn.create(0, 1);
        SyncJob.sync(standIn.app);
        screen = Screen.launch().press("Daily energy").press("Gauge look");
        GaugeLookPicker picker = LaunchTest.find(screen.root(), GaugeLookPicker.class);
        picker.shape.setSelection(1);
        // Lets the work posted by the selection run before Save look reads the picker.
        StandIn.settle();
        screen.press("Save look");
        assertEquals("round", devices().getJSONArray("devices").getJSONObject(0).getJSONObject("presentation").getJSONObject("appearance").getString("shape"));
        assertTrue(FirstUse.isComplete(screen.activity, screen.activity.vault, "personalize"));
    }

    /**
     * A four-character code is refused with the 24-character message. METER typed in lower case
     * with dashes is accepted, and the device id PairingGuide then keeps must match the server's
     * first device.
     */
    @Test public void pairingRefusesAWrongCodeThenLinksTheMeter() throws Exception {
        // The two Next presses move past the guide's first steps to the code field.
        Screen screen = signedIn("yul@example.com").press("Pair a meter").press("Next").press("Next");
        screen.type("Pairing code or setup link", "1234").press("Pair");
        assertTrue(screen.shows("Enter all 24 characters"));
        screen.type("Pairing code or setup link", "a1b2-c3d4-e5f6-0718-293a-4b5c").press("Pair");
        assertTrue(screen.shows("Hall meter"));
        String id = devices().getJSONArray("devices").getJSONObject(0).getString("id");
        assertEquals(id, PairingGuide.linkedDevice(screen.activity, screen.activity.vault));
    }

    /**
     * The owner makes a gauge and an invitation, then a second account signs up on the same app
     * with a bad invitation code. Checking that code fails, the real code previews the owner and
     * the gauge, and accepting shares the gauge with role partner and dial 1 editable.
     */
    @Test public void anInvitationIsPreviewedAcceptedAndShared() throws Exception {
        Screen owner = signedIn("zed@example.com");
        String id = standIn.create(0, 2).getString("id");
        SyncJob.sync(standIn.app);
        owner = Screen.launch().press("Connect").press("Invite a partner");
        // The text after the 5-character Code prefix is cut to 8 characters; for example, Code
        // ABCD1234 gives ABCD1234.
        String code = owner.find("Code ").getText().toString().substring(5, 13);
        // With the session dropped, the next launch starts with no signed-in account, so the
        // partner can sign up.
        new Api(standIn.app).detachSession();
        Screen partner = Screen.launch().press("Already have an account").press("New here")
                .type("Server address", standIn.address).type("Email", "amy@example.com").type("Password", "correct horse")
                .type("Invitation code (optional)", "NOPE1234").press("Create account");
        partner.press("Check the code");
        assertTrue(partner.shows("This invitation code is not valid."));
        partner.type("Invitation code", code).press("Check the code");
        assertTrue(partner.shows("zed@example.com invites you to Daily energy"));
        partner.press("Accept");
        // devices() now runs under the partner's session, so it lists the shared gauge.
        JSONObject shared = devices().getJSONArray("devices").getJSONObject(0);
        assertEquals(id, shared.getString("id"));
        assertEquals("partner", shared.getString("role"));
        assertEquals(1, shared.getJSONArray("editableDials").getInt(0));
    }

    /**
     * With two gauges, turning on the alert switch for Daily energy enables the server's rule.
     * Selecting Project progress moves the rule's deviceId to that gauge, and the test alert is
     * posted on the device with tag local-test.
     */
    @Test public void alertsFollowTheGaugeAndATestAlertIsLocal() throws Exception {
        Screen screen = signedIn("bea@example.com");
        standIn.create(0, 2); standIn.create(1, 1);
        SyncJob.sync(standIn.app);
        // POST_NOTIFICATIONS is granted before launch so the test alert can be posted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        screen = Screen.launch().press("Daily energy").press("Connect");
        LaunchTest.find(screen.root(), Switch.class).setChecked(true);
        // Two settle passes let work queued during the first pass finish as well.
        StandIn.settle(); StandIn.settle();
        assertTrue(devices().getJSONObject("rule").getBoolean("enabled"));
        screen.press("Gauges").press("Project progress");
        StandIn.settle();
        // The vault's device entry holds the selected gauge's JSON, read here for its id.
        String project = new JSONObject(screen.activity.vault.get("device", "")).getString("id");
        assertEquals(project, devices().getJSONObject("rule").getString("deviceId"));
        screen.press("Connect").press("Send a test alert");
        NotificationManager notifications = standIn.app.getSystemService(NotificationManager.class);
        assertEquals("local-test", notifications.getActiveNotifications()[0].getTag());
    }
}
