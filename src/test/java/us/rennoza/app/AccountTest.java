/*
 * Robolectric tests that drive MainActivity through a Screen helper, pressing and typing by the
 * text shown, and check both what the screens show and what ends up in the activity's Vault. Tests
 * that need a server build a StandIn in the field standIn, which stop shuts down after each test.
 * The demo test runs without one. Accounts are made either through the screens or by
 * StandIn.signUp followed by Api.detachSession, before a test signs in by hand.
 */
package us.rennoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** MainActivity's welcome, demo and account screens against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Stays null in the demo test and is set by each test that uses a server, so stop knows
     * whether there is one to shut down.
     */
    private StandIn standIn;

    /**
     * Runs after every test, failed ones included, so a server started by one test is stopped
     * before the next.
     */
    @After public void stop() { if (standIn != null) standIn.server.stop(); }

    @Test public void demoNeedsNoAccount() throws Exception {
        Screen screen = Screen.launch();
        assertTrue(screen.shows("Try the demo"));
        screen.press("Try the demo");
        // The demo path needs no server: a GaugeView in the tree shows the dials were built, and
        // the "try" first-use step then counts as complete.
        assertNotNull(LaunchTest.find(screen.root(), GaugeView.class));
        assertTrue(FirstUse.isComplete(screen.activity, screen.activity.vault, "try"));
    }

    @Test public void signUpWithEmailCodeThenGauges() throws Exception {
        standIn = new StandIn(null, true, 0);
        Screen screen = Screen.launch().press("Get started").type("Server address", standIn.address)
                .type("Email", "mo@example.com").type("Password", "correct horse").press("Create account");
        assertTrue(screen.shows("Confirm your email"));
        // A wrong code comes first and must show the refusal; the code field is still there, so
        // the code StandIn's server last mailed to that address is typed next.
        screen.type("Code", "000000").press("Confirm");
        assertTrue(screen.shows("That code is not right"));
        screen.type("Code", standIn.server.lastMail("mo@example.com")).press("Confirm");
        assertTrue(screen.shows("Your gauges"));
        // A non-empty "access" entry shows the confirmed sign-up left a token in the vault.
        assertFalse(screen.activity.vault.get("access", "").isEmpty());
    }

    @Test public void signInShowsTheServersRefusalThenSignsInAndOut() throws Exception {
        standIn = new StandIn();
        standIn.signUp("ned@example.com");
        new Api(standIn.app).detachSession();
        Screen screen = Screen.launch().signIn(standIn.address, "ned@example.com", "");
        assertTrue(screen.shows("Enter the server address"));
        // The server's refusal of a wrong password is shown as its own message, and the right one
        // then reaches the gauges.
        screen.type("Password", "wrong horse").press("Sign in");
        assertTrue(screen.shows("The email or password is not right."));
        screen.type("Password", "correct horse").press("Sign in");
        assertTrue(screen.shows("Your gauges"));
        screen.press("Settings").press("Sign out");
        assertTrue(screen.shows("Try the demo"));
        // Sign-out empties the access token while the "server" entry keeps the address.
        assertEquals("", screen.activity.vault.get("access", ""));
        assertEquals(standIn.address, screen.activity.vault.get("server", ""));
    }

    @Test public void forgottenPasswordIsResetWithTheEmailedCode() throws Exception {
        standIn = new StandIn();
        standIn.signUp("ola@example.com");
        new Api(standIn.app).detachSession();
        Screen screen = Screen.launch().press("Already have an account").type("Server address", standIn.address)
                .press("Forgot password").type("Email", "ola@example.com").press("Email me a code");
        // The reset code is read from the mail StandIn's server recorded for that address.
        screen.type("Code", standIn.server.lastMail("ola@example.com")).type("New password", "battery staple").press("Set new password");
        assertTrue(screen.shows("Your password is changed"));
        screen.type("Server address", standIn.address).type("Email", "ola@example.com").type("Password", "battery staple").press("Sign in");
        assertTrue(screen.shows("Your gauges"));
    }

    @Test public void googleSignInWaitsForTheApproval() throws Exception {
        standIn = new StandIn();
        Screen screen = Screen.launch().press("Already have an account").type("Server address", standIn.address).press("Continue with Google");
        // Google sign-in hands off with an ACTION_VIEW intent; the test plays the browser by
        // requesting that URL itself with an email parameter added.
        Intent browser = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(screen.shows("Continue in your browser"));
        HttpURLConnection approve = (HttpURLConnection) new URL(browser.getData() + "&email=pia@example.com").openConnection();
        assertEquals(200, approve.getResponseCode());
        // The approval reaches the app later, so the main looper is advanced two seconds at a time
        // with StandIn.settle, for up to five rounds, before the final check.
        for (int i = 0; i < 5 && !screen.shows("Your gauges"); i++) { ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); StandIn.settle(); }
        assertTrue(screen.shows("Your gauges"));
    }

    @Test public void dailyWelcomeOnceADayUnlessOpenedFromAWidget() throws Exception {
        standIn = new StandIn();
        standIn.signUp("quin@example.com");
        // Two gauges, from presets 0 and 1; only the first one's id is kept for the widget intent.
        String id = standIn.create(0, 1).getString("id");
        standIn.create(1, 1);
        SyncJob.sync(standIn.app);
        // An OPEN_CONTROLS intent carrying a deviceId goes straight to the gauges without the
        // daily welcome and stores that id as "selected".
        Screen opened = Screen.launch(new Intent("us.rennoza.OPEN_CONTROLS", Uri.parse("rennoza://controls/4")).putExtra("deviceId", id));
        assertTrue(opened.shows("Your gauges"));
        assertEquals(id, opened.activity.vault.get("selected", ""));
        // A plain launch afterwards still shows the daily welcome; once skipped, a further launch
        // goes straight to the gauges.
        Screen screen = Screen.launch();
        assertTrue(screen.shows("Your day."));
        screen.press("Skip");
        assertTrue(screen.shows("Your gauges"));
        assertTrue(Screen.launch().shows("Your gauges"));
    }

    @Test public void checklistShowsUntilEveryStepIsDone() throws Exception {
        standIn = new StandIn();
        Vault vault = standIn.signUp("rae@example.com");
        // With the daily welcome off, the first launch lands on the gauges with the checklist.
        DailyWelcome.enabled(standIn.app, false);
        // Checklist rows start with ○ while pending and ✓ when done, and a done row is no longer
        // clickable.
        Screen screen = Screen.launch().press("\u25CB Create a gauge").press("Create");
        assertFalse(screen.find("\u2713 Create a gauge").isClickable());
        screen.press("\u25CB Try the demo");
        assertFalse(screen.shows("Get started \u00B7 create a free account"));
        screen.press("Back").press("Style");
        // Choosing the fourth entry of the Style dialog is the last step, after which
        // FirstUse.allComplete holds and the GETTING STARTED section is gone.
        shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(3);
        assertTrue(FirstUse.allComplete(standIn.app, vault));
        assertTrue(screen.shows("Your gauges"));
        assertFalse(screen.shows("GETTING STARTED"));
    }
}
