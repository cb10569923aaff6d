/*
 * Exercises MainActivity's settings, privacy screen and meter card through Screen against a
 * StandIn server. start() signs up, creates and syncs one gauge, turns DailyWelcome off and
 * launches the screen, so each test begins with Daily energy present. stop() shuts the server
 * afterwards.
 */
package us.rennoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's settings, privacy and meter card against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private StandIn standIn;
    private Screen screen;

    @Before public void start() throws Exception {
        standIn = new StandIn();
        standIn.signUp("cal@example.com");
        standIn.create(0, 1);
        SyncJob.sync(standIn.app);
        DailyWelcome.enabled(standIn.app, false);
        screen = Screen.launch();
    }

    @After public void stop() { standIn.server.stop(); }

    /**
     * Choosing theme item 5 must save selection 5 and complete personalize. Style must open a new
     * dialog, Needle style must show one, and the reduced-motion switch must turn UiMotion off.
     */
    @Test public void themeNeedleAndReducedMotion() throws Exception {
        screen.press("Settings").press("Theme");
        AlertDialog themes = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(themes).clickOnItem(5);
        assertEquals(5, Appearance.selected(screen.activity));
        assertTrue(FirstUse.isComplete(screen.activity, screen.activity.vault, "personalize"));
        screen.press("Style");
        assertNotSame(themes, ShadowDialog.getLatestDialog());
        // The Style dialog is closed so the Needle style press is checked against its own dialog.
        ShadowDialog.getLatestDialog().dismiss();
        screen.press("Needle style");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        LaunchTest.find(screen.root(), Switch.class).setChecked(true);
        assertTrue(Appearance.reducedMotion(screen.activity));
        assertFalse(UiMotion.enabled(screen.activity));
    }

    /**
     * Save a copy starts a create-document pick. Returning a temp file as the result makes the app
     * write its JSON export there, and the first gauge in that export must be Daily energy.
     */
    @Test public void privacyExportsTheAccountsData() throws Exception {
        screen.press("Settings").press("Privacy and your data");
        assertTrue(screen.shows(PrivacyCopy.INTRO));
        screen.press("Save a copy of my data");
        Intent pick = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        File file = File.createTempFile("export", ".json");
        // The temp file is removed when the test JVM exits.
        file.deleteOnExit();
        shadowOf(screen.activity).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        StandIn.settle();
        JSONObject export = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        assertEquals("Daily energy", export.getJSONArray("gauges").getJSONObject(0).getString("name"));
        assertTrue(screen.shows("Your data is saved."));
    }

    /**
     * Confirming deletion returns to the signed-out screen that offers the demo. Afterwards, a
     * login with the old account's credentials is refused with 401.
     */
    @Test public void deletingTheAccountSignsOutForGood() throws Exception {
        screen.press("Settings").press("Privacy and your data").press("Delete my account");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.settle(); StandIn.settle();
        assertTrue(screen.shows("Try the demo"));
        try { new Api(standIn.app).login(standIn.address, "cal@example.com", "correct horse"); fail(); }
        catch (Api.ApiError refused) { assertEquals(401, refused.status); }
    }

    /**
     * The meter card's button must open step 1 of the three-step pairing guide.
     */
    @Test public void meterCardLeadsToPairing() throws Exception {
        assertTrue(screen.shows("OPTIONAL \u00B7 THE METER"));
        screen.press("Pair a meter");
        assertTrue(screen.shows("Pair a meter \u00B7 step 1 of 3"));
    }
}
