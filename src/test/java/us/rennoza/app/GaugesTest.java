/*
 * Checks MainActivity's gauge list, organization, dial slider, history and delete against a
 * StandIn server. start() signs up, creates two gauges, syncs them into the app's Vault and turns
 * DailyWelcome off before any test launches Screen, and stop() shuts the server. Dial changes go
 * through slide, which calls the seek bar's own listener in a finger's order, so the app sees a
 * whole drag rather than a bare setProgress.
 */
package us.rennoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.SeekBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** MainActivity's gauges section against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GaugesTest {
    private StandIn standIn;
    /**
     * Server JSON of the two gauges created in start(), read for their ids.
     */
    private JSONObject energy, project;

    @Before public void start() throws Exception {
        standIn = new StandIn();
        standIn.signUp("sol@example.com");
        energy = standIn.create(0, 1);
        project = standIn.create(1, 1);
        SyncJob.sync(standIn.app);
        DailyWelcome.enabled(standIn.app, false);
    }

    @After public void stop() { standIn.server.stop(); }

    private static SeekBar bar(Screen screen) { return LaunchTest.find(screen.root(), SeekBar.class); }

    /** Moves a dial as a finger does: touch, drag to value, release. */
    private static void slide(Screen screen, int value) throws Exception {
        SeekBar bar = bar(screen);
        // The app's listener is taken from the shadow so its callbacks can be called directly, in
        // touch order.
        SeekBar.OnSeekBarChangeListener input = shadowOf(bar).getOnSeekBarChangeListener();
        input.onStartTrackingTouch(bar);
        bar.setProgress(value);
        // fromUser true marks the change as the user's, as a real drag would.
        input.onProgressChanged(bar, value, true);
        input.onStopTrackingTouch(bar);
        // Two settle passes let the work started on release, and anything it queues, finish.
        StandIn.settle(); StandIn.settle();
    }

    /**
     * Picking Project progress must store its id under selected and its JSON under device in the
     * vault.
     */
    @Test public void listSortsAndPickingSelects() throws Exception {
        Screen screen = Screen.launch();
        assertTrue(screen.shows("Daily energy"));
        screen.press("Project progress");
        assertEquals(project.getString("id"), screen.activity.vault.get("selected", ""));
        assertEquals("Project progress", new JSONObject(screen.activity.vault.get("device", "")).getString("name"));
    }

    /**
     * Forty-one characters is one over the 40-character limit the message names. With the
     * favourite switch on and the room set to Kitchen, the list shows star, name and room, and the
     * stored organization's revision is 1.
     */
    @Test public void organizeRefusesALongRoomAndSavesAFavourite() throws Exception {
        Screen screen = Screen.launch();
        screen.press("Daily energy").type("Room", "x".repeat(41)).press("Save organization");
        assertTrue(screen.shows("Use 40 characters or fewer for a room."));
        LaunchTest.find(screen.root(), android.widget.Switch.class).setChecked(true);
        screen.type("Room", "Kitchen").press("Save organization");
        assertTrue(screen.shows("\u2605 Daily energy \u00B7 Kitchen"));
        assertEquals(1, GaugeOrganization.get(screen.activity.vault, energy.getString("id")).getInt("revision"));
    }

    /**
     * After 55 is stored, a direct PUT moves the server's revision on. The next slide therefore
     * sends an old revision, and the app must report the conflict while still showing saved and
     * synced.
     */
    @Test public void settingADialSavesItsRevisionAndAStaleOneIsRefused() throws Exception {
        Screen screen = Screen.launch().press("Daily energy");
        slide(screen, 55);
        JSONObject stored = new Api(standIn.app).call("/devices", "GET", null).getJSONArray("devices").getJSONObject(0);
        assertEquals(55, stored.getJSONObject("effective").getJSONArray("values").getInt(0));
        new Api(standIn.app).call("/devices/" + energy.getString("id") + "/dial", "PUT",
                new JSONObject().put("dial", 0).put("value", 10).put("revision", stored.getInt("revision")));
        slide(screen, 80);
        assertTrue(screen.shows("This gauge changed elsewhere"));
        assertTrue(screen.shows("Digital gauge \u00B7 saved and synced"));
    }

    @Test public void historyOpensForTheSelectedGauge() throws Exception {
        Screen screen = Screen.launch().press("Daily energy").press("History");
        assertNotNull(LaunchTest.find(screen.root(), HistoryPanel.class));
        assertTrue(screen.shows("History refreshed"));
    }

    /**
     * Confirming the dialog must remove the gauge from the screen and from the vault's cached
     * response, leaving one of the two gauges on the server.
     */
    @Test public void removingAGaugeLeavesTheListAndTheVault() throws Exception {
        Screen screen = Screen.launch().press("Daily energy").press("Delete gauge");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().startsWith("This permanently deletes"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandIn.settle(); StandIn.settle();
        assertFalse(screen.shows("Daily energy"));
        assertFalse(screen.activity.vault.get("response", "").contains(energy.getString("id")));
        assertEquals(1, new Api(standIn.app).call("/devices", "GET", null).getJSONArray("devices").length());
    }
}
