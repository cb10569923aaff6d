/*
 * Builds every screen of the app in code inside one FrameLayout. A brand intro sits on top of the
 * page shell until removeBrandIntro runs, and then start picks the welcome, the daily welcome, an
 * invitation or the home section. Each screen method appends views to the current content, and
 * show rebuilds the shell before running a screen, then applies the chosen appearance. Server
 * calls go through work, which runs them on SyncJob.EXEC and posts the result or the error back to
 * the main thread; most successes sync and redraw through show. Lasting state such as the access
 * value, the cached sync response, the selected gauge and drafts lives in the Vault, while section
 * and googleWaiting live only in memory.
 */
package us.rennoza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one screen: the brand intro, then a page shell whose page-content holds the current
 * screen. Network calls run on SyncJob.EXEC and post their result back.
 */
public class MainActivity extends Activity {
    /**
     * Index-aligned with MODE_NAMES. dialSettings stores the mode as an index into this array and
     * maps the spinner position back through it, and its visibility rules test 0 for romance, 3
     * for countdown and 4 for ritual. Reordering the array would change the meaning of stored
     * drafts and of those checks.
     */
    private static final String[] MODES = {"romance", "mood", "manual", "countdown", "ritual"};
    private static final String[] MODE_NAMES = {"Romance signal", "Mood check-in", "Your own meaning", "Date countdown", "Time for Us"};
    /**
     * Request code for the create-document intent in privacy; onActivityResult ignores every other
     * request code.
     */
    private static final int EXPORT = 7;
    /**
     * Posts work results and the delayed Google polls onto the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private FrameLayout frame;
    /**
     * shell() replaces both of these on every rebuild, and screen methods always add to whichever
     * content is current at that moment.
     */
    private LinearLayout shell, content;
    /**
     * Non-null only while the intro is on screen; onNewIntent and removeBrandIntro use the null
     * check to decide whether start may run.
     */
    private BrandLoadingView intro;
    /**
     * The muted line that say writes into. show clears it, so title creates a fresh one, or say
     * appends one at the end of the content.
     */
    private TextView message;
    /** The navigation section: 0 gauges, 1 connect, 2 settings. */
    private int section;
    /**
     * googleWaiting is true from opening the browser until Google finishes or the person cancels,
     * and onResume restarts polling while it holds. shownSignedIn records whether the current
     * shell was built for a signed-in account.
     */
    private boolean googleWaiting, shownSignedIn;
    /**
     * Created in onCreate before shell() runs, because shell reads the sign-in state from it.
     */
    Vault vault;

    /**
     * Runs on the executor and may throw; whatever it returns is passed to a Done on the main
     * thread.
     */
    interface Call { Object run() throws Exception; }
    /**
     * Runs on the main thread; an exception it throws is shown through say instead of crashing the
     * activity.
     */
    interface Done { void run(Object result) throws Exception; }

    /**
     * The shell is added first and the intro second, so the intro covers it; later rebuilds insert
     * the shell at index 0 and stay beneath the intro.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        vault = new Vault(this);
        frame = new FrameLayout(this);
        setContentView(frame);
        shell();
        intro = new BrandLoadingView(this);
        frame.addView(intro, new FrameLayout.LayoutParams(-1, -1));
        intro.requestFocus();
        intro.start();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so start reads the new link or action. While the intro is
        // still showing, start waits for removeBrandIntro, which reads this intent then.
        setIntent(intent);
        if (intro == null) start();
    }

    @Override protected void onResume() {
        super.onResume();
        // Resumes polling when the activity returns from the browser while a Google sign-in is
        // still pending.
        if (googleWaiting) pollGoogle();
    }

    /** Called by the intro when it finishes or is dismissed; shows the start screen once. */
    void removeBrandIntro() {
        // A second call, for example both a finish and a dismiss, returns here, so start runs once
        // per intro.
        if (intro == null) return;
        intro.stop(); frame.removeView(intro); intro = null;
        start();
    }

    /**
     * Signed in means a non-empty "access" value in the vault.
     */
    private boolean signedIn() { return !vault.get("access", "").isEmpty(); }

    /** Picks the first screen from the launch intent and the account state. */
    private void start() {
        Intent intent = getIntent();
        Uri link = intent == null ? null : intent.getData();
        // An invite link whose host is "invite" stores its last path segment before the sign-in
        // check, so the code survives the welcome and account screens. For example, a path ending
        // in /AB12 stores "AB12".
        if (link != null && "invite".equals(link.getHost()) && link.getLastPathSegment() != null)
            vault.put("pendingInvite", link.getLastPathSegment());
        // Without an account the rest is skipped, but the invitation stored above is kept for
        // after sign-in.
        if (!signedIn()) { welcome(); return; }
        String opened = intent == null ? null : intent.getStringExtra("deviceId");
        // An open-controls action that carries a device id selects that gauge first, then the
        // normal screen choice below continues.
        if ("us.rennoza.OPEN_CONTROLS".equals(intent == null ? null : intent.getAction()) && opened != null && !opened.isEmpty())
            select(opened);
        // A waiting invitation takes priority over the daily welcome and over the home section.
        if (!vault.get("pendingInvite", "").isEmpty()) { show(this::join); return; }
        // DailyWelcome.due decides from the vault, the intent and the current time whether the
        // daily welcome appears before home.
        if (DailyWelcome.due(this, vault, intent, System.currentTimeMillis())) { daily(); return; }
        show(this::home);
    }

    /** The current navigation section. */
    private void home() { if (section == 1) connect(); else if (section == 2) settings(); else gauges(); }

    /**
     * section must be set before show, because shell() reads it to tag the selected navigation
     * button.
     */
    private void open(int target) { section = target; show(this::home); }

    // --- the shell -------------------------------------------------------------------------

    /** Rebuilds the page shell: the brand header, a scrolling page-content and the navigation bar. */
    private void shell() {
        // Shell views are rebuilt rather than reused, so the old tree, including any changes a
        // welcome made, is dropped.
        if (shell != null) frame.removeView(shell);
        // Records the sign-in state this shell was built for; failed compares it with the state
        // when an error arrives.
        shownSignedIn = signedIn();
        shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL); shell.setTag("page-shell");
        // themes is passed as the header's action, so the app appearance dialog can open from any
        // screen.
        Brand.compactHeader(shell, this::themes);
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setTag("page-content");
        int pad = AppDesign.dp(this, 16); content.setPadding(pad, pad, pad, pad);
        scroll.addView(content, new ScrollView.LayoutParams(-1, -2));
        // A height of 0 with weight 1 lets the scroll area take all the space left between the
        // header and the navigation bar.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // The navigation bar exists only for a signed-in account.
        if (signedIn()) {
            LinearLayout nav = new LinearLayout(this); nav.setTag("navigation-bar");
            String[] names = {"Gauges", "Connect", "Settings"};
            // Icon indexes do not follow the names: Gauges uses navigation(0), Connect uses
            // navigation(2) and Settings uses navigation(1).
            int[] icons = {0, 2, 1};
            for (int i = 0; i < 3; i++) {
                // A per-iteration copy of i, because the lambda needs an effectively final value.
                int target = i;
                Button b = new Button(this); b.setText(names[i]); b.setAllCaps(false);
                b.setCompoundDrawables(null, sized(AppDesign.navigation(icons[i])), null, null);
                // Marks the button that matches the current section; the gauge list reuses the
                // same "selected-nav" tag for its chosen row.
                b.setTag(section == i ? "selected-nav" : "nav");
                b.setOnClickListener(v -> open(target));
                // Weight 1 with zero width gives the three buttons equal widths.
                nav.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
            }
            shell.addView(nav, new LinearLayout.LayoutParams(-1, -2));
        }
        // Index 0 keeps the shell beneath the intro overlay if the intro is still in the frame.
        frame.addView(shell, 0, new FrameLayout.LayoutParams(-1, -1));
    }

    private android.graphics.drawable.Drawable sized(android.graphics.drawable.Drawable icon) {
        // setCompoundDrawables draws using the drawable's own bounds, so each icon is set to a
        // 24dp square here before use.
        int size = AppDesign.dp(this, 24); icon.setBounds(0, 0, size, size); return icon;
    }

    /** Shows a screen in a fresh shell, so the welcome's changes to the shell never linger. */
    private void show(Runnable screen) {
        // The order matters: a new shell gives a fresh content, message is cleared, the screen
        // fills the content, and the appearance is applied last so it covers every view the screen
        // added.
        shell();
        message = null;
        screen.run();
        Appearance.apply(shell, Appearance.selected(this));
    }

    private TextView text(String value, int size, String role) {
        // Each text view gets 6dp of vertical padding and is appended full width to the current
        // content.
        TextView view = AppDesign.copy(this, value, size, role);
        view.setPadding(0, AppDesign.dp(this, 6), 0, AppDesign.dp(this, 6));
        content.addView(view, new LinearLayout.LayoutParams(-1, -2));
        return view;
    }

    /**
     * Also creates the hidden message line directly under the title, so say shows feedback near
     * the top instead of at the end of the page.
     */
    private void title(String value) { text(value, 28, "display-title"); message = text("", 15, "muted"); message.setVisibility(View.GONE); }

    /**
     * Adds a full-width button with an 8dp top margin; primary buttons are tagged
     * "primary-action". The button is returned so callers can disable it or tag it.
     */
    private Button button(LinearLayout parent, String label, boolean primary, Runnable click) {
        Button b = new Button(this); b.setText(label); b.setAllCaps(false);
        if (primary) b.setTag("primary-action");
        b.setOnClickListener(v -> click.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = AppDesign.dp(this, 8);
        parent.addView(b, params);
        return b;
    }

    private Button button(String label, boolean primary, Runnable click) { return button(content, label, primary, click); }

    private EditText field(String hint, String value, int type) {
        // A single-line field whose hint also serves as its content description for accessibility.
        EditText edit = new EditText(this); edit.setHint(hint); edit.setText(value); edit.setInputType(type); edit.setSingleLine(true);
        edit.setContentDescription(hint);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = AppDesign.dp(this, 8);
        content.addView(edit, params);
        return edit;
    }

    /** Runs changed after each edit of the field's text. */
    private static void edited(EditText field, Runnable changed) {
        // Only afterTextChanged is used. It also fires when code calls setText on the field after
        // this watcher is attached.
        field.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) { }
            @Override public void afterTextChanged(android.text.Editable s) { changed.run(); }
        });
    }

    /** Shows a message for the person on the current screen. */
    private void say(String value) {
        // On a screen without a title, the message line is appended at the end of the content.
        if (message == null) { message = text("", 15, "muted"); }
        message.setText(value); message.setVisibility(View.VISIBLE);
    }

    /** Runs a call on SyncJob.EXEC and hands its result, or its error message, back on the main thread. */
    private void work(Call call, Done done) {
        // The call runs on SyncJob.EXEC; both outcomes come back through main, so all view work
        // stays on the UI thread.
        SyncJob.EXEC.execute(() -> {
            try {
                Object result = call.run();
                // Results that arrive after the activity is destroyed are dropped, and an
                // exception from done is shown with its message.
                main.post(() -> { if (isDestroyed()) return; try { done.run(result); } catch (Exception e) { say(e.getMessage()); } });
            } catch (Exception error) {
                // An error from the call itself goes to failed, so Done never runs for a failed
                // call.
                main.post(() -> { if (!isDestroyed()) failed(error); });
            }
        });
    }

    /** A signed-in screen whose session ended goes back to the welcome; others show the message. */
    private void failed(Exception error) {
        // If this shell was built signed in but the access value is now empty, the session ended
        // during the request, so the welcome replaces the message.
        if (shownSignedIn && !signedIn()) { welcome(); return; }
        // An exception without a message gets a generic retry text.
        say(error.getMessage() == null ? "Something went wrong. Try again." : error.getMessage());
    }

    private JSONObject response() {
        // The last sync response is kept as text under "response"; a missing or unparsable value
        // becomes an empty object, so callers can rely on opt getters.
        try { return new JSONObject(vault.get("response", "{}")); } catch (Exception e) { return new JSONObject(); }
    }

    private JSONObject device() {
        // The selected device is cached as JSON text; an empty or unparsable value gives null, and
        // callers test for that.
        try { String raw = vault.get("device", ""); return raw.isEmpty() ? null : new JSONObject(raw); } catch (Exception e) { return null; }
    }

    // --- welcome, demo and the account ------------------------------------------------------

    private void welcome() {
        // Builds the shell directly instead of through show, so no appearance pass runs here. The
        // callbacks open, in order, account creation, the demo, sign-in and an empty action.
        shell();
        WelcomeScreen.mount(this, content, false, DailyWelcome.explanation(null, false),
                () -> show(() -> account(true)), () -> show(this::demo), () -> show(() -> account(false)), () -> {});
    }

    private void daily() {
        shell();
        // The first and last callbacks both record the seen time and open home; the middle two do
        // nothing.
        Runnable open = () -> { DailyWelcome.seen(vault, System.currentTimeMillis()); show(this::home); };
        // The explanation gets the cached device and whether "syncFailed" holds exactly "true".
        WelcomeScreen.mount(this, content, true, DailyWelcome.explanation(device(), "true".equals(vault.get("syncFailed", ""))),
                open, () -> {}, () -> {}, open);
    }

    private void demo() {
        // Opening the demo is enough to mark the "try" step of the getting-started list as
        // complete.
        FirstUse.markComplete(this, vault, "try");
        title("Try a gauge");
        text("A preview of two dials. Nothing here is saved or shared.", 16, "muted");
        GaugeView gauge = new GaugeView(this);
        content.addView(gauge, new LinearLayout.LayoutParams(-1, -2));
        gauge.update(null, true);
        AppDesign.scaleLabels(content);
        // A signed-in visitor gets only a Back button to the gauges; anyone else gets the sign-up
        // button and a Back button to the welcome.
        if (signedIn()) { button("Back", false, () -> show(this::gauges)); return; }
        button("Get started \u00B7 create a free account", true, () -> show(() -> account(true)));
        button("Back", false, this::welcome);
    }

    /** Sign-up or sign-in: server address, email and password. */
    private void account(boolean create) {
        title(create ? "Create your account" : "Sign in");
        // The server address is prefilled from the vault, and the invitation field is prefilled
        // from any pending invite.
        EditText server = field("Server address", vault.get("server", ""), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        EditText email = field("Email", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        EditText password = field("Password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        EditText invite = field("Invitation code (optional)", vault.get("pendingInvite", ""), InputType.TYPE_CLASS_TEXT);
        button(create ? "Create account" : "Sign in", true, () -> {
            String s = server.getText().toString(), e = email.getText().toString(), p = password.getText().toString();
            // Server and email may not be blank; the password is checked only for being empty, so
            // a password of spaces passes this check.
            if (s.trim().isEmpty() || e.trim().isEmpty() || p.isEmpty()) { say("Enter the server address, your email and your password."); return; }
            // Stored before the request, so enter can route to join after sign-in; clearing the
            // field clears the pending invite.
            vault.put("pendingInvite", invite.getText().toString().trim());
            say(create ? "Creating your account\u2026" : "Signing in\u2026");
            work(() -> {
                // Login returns nothing that is used here, so a successful login always counts as
                // true.
                if (!create) { new Api(this).login(s, e, p); return true; }
                return new Api(this).signup(s, e, p);
            }, done -> { if ((Boolean) done) enter(); else show(() -> verify(e, p)); });
        });
        if (!create) {
            button("Continue with Google", false, () -> {
                String s = server.getText().toString();
                // The validated address is stored before the Google flow starts; an invalid
                // address stops here and shows its message.
                try { vault.put("server", Api.validateServer(s)); } catch (Exception error) { say(error.getMessage()); return; }
                work(() -> new Api(this).startGoogle(false), started -> {
                    // googleWaiting is set before the browser opens, so onResume resumes polling
                    // when the person comes back.
                    googleWaiting = true;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(((JSONObject) started).getString("url"))));
                    show(this::google);
                });
            });
            button("Forgot password?", false, () -> {
                String s = server.getText().toString();
                // The reset flow also needs a valid stored server address; the typed email is
                // carried over to the reset screen.
                try { vault.put("server", Api.validateServer(s)); } catch (Exception error) { say(error.getMessage()); return; }
                show(() -> reset(email.getText().toString()));
            });
        }
        // Switches between the create and sign-in forms of the same screen.
        button(create ? "Already have an account? Sign in" : "New here? Create an account", false, () -> show(() -> account(!create)));
        button("Back", false, this::welcome);
    }

    /** The emailed code that confirms a new account, then sign-in. */
    private void verify(String email, String password) {
        title("Confirm your email");
        text("We sent a code to " + email + ". Enter it to finish creating your account.", 16, "muted");
        EditText code = field("Code", "", InputType.TYPE_CLASS_NUMBER);
        // Verification and login share one background call, so a rejected code never reaches the
        // login. The login uses the server address read back from the vault.
        button("Confirm", true, () -> work(() -> {
            new Api(this).accountAction("verify", new JSONObject().put("email", email).put("code", code.getText().toString().trim()));
            new Api(this).login(vault.get("server", ""), email, password);
            return true;
        }, done -> enter()));
        // Asks for a fresh code for the same email, which is kept from the account screen.
        button("Send a new code", false, () -> work(() -> new Api(this).accountAction("verify-request", new JSONObject().put("email", email)),
                done -> say("A new code is on its way.")));
        button("Back", false, this::welcome);
    }

    /** Forgotten password: a code by email, then a new password. */
    private void reset(String address) {
        title("Reset your password");
        EditText email = field("Email", address, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        // The same reply is shown whenever the request succeeds, whether or not the email has an
        // account.
        button("Email me a code", false, () -> work(() -> new Api(this).accountAction("reset-request", new JSONObject().put("email", email.getText().toString().trim())),
                done -> say("If that email has an account, a code is on its way.")));
        EditText code = field("Code", "", InputType.TYPE_CLASS_NUMBER);
        EditText password = field("New password", "", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button("Set new password", true, () -> work(() -> new Api(this).accountAction("reset", new JSONObject()
                .put("email", email.getText().toString().trim()).put("code", code.getText().toString().trim()).put("password", password.getText().toString())),
                done -> { show(() -> account(false)); say("Your password is changed. Sign in with it."); }));
        button("Back", false, () -> show(() -> account(false)));
    }

    /** Waits for the Google approval, polling Api.finishGoogle. */
    private void google() {
        title("Continue in your browser");
        text("Approve the sign-in there, then come back. This screen moves on by itself.", 16, "muted");
        // The flag is cleared first, so any poll result or delayed poll that arrives later returns
        // without acting.
        button("Cancel", false, () -> { googleWaiting = false; new Api(this).cancelGoogle(); welcome(); });
        // The first poll starts at once instead of waiting for the activity to resume.
        pollGoogle();
    }

    private void pollGoogle() {
        // Each false result schedules another poll 2000 ms later, until the flag is cleared or the
        // activity is destroyed. A thrown error reaches failed and schedules no further poll;
        // onResume starts a new one while googleWaiting is still true.
        work(() -> new Api(this).finishGoogle(), done -> {
            if (!googleWaiting) return;
            if ((Boolean) done) { googleWaiting = false; enter(); }
            else main.postDelayed(() -> { if (googleWaiting && !isDestroyed()) pollGoogle(); }, 2000);
        });
    }

    /** After any sign-in: a sync, then a waiting invitation or the gauges. */
    private void enter() {
        // Every sign-in resets the navigation to the gauges section, then syncs before choosing
        // between join, when an invite is pending, and home.
        section = 0;
        work(() -> SyncJob.sync(this), done -> show(vault.get("pendingInvite", "").isEmpty() ? this::home : this::join));
    }

    private void signOut() {
        // The returned request's revoke runs on SyncJob.EXEC, so the welcome appears without
        // waiting for it; the widget is redrawn to reflect the change.
        Api.LogoutRequest request = new Api(this).detachSession();
        SyncJob.EXEC.execute(request::revoke);
        GaugeWidget.render(this);
        section = 0;
        welcome();
    }

    // --- gauges ------------------------------------------------------------------------------

    private void sync(Runnable then) { work(() -> SyncJob.sync(this), done -> show(then)); }

    /** Stores the selection and moves an alert rule that followed the old one. */
    private void select(String id) {
        // Stores the id and copies the matching device from the cached response into "device", so
        // device() returns it. When no cached device matches, the stored device stays as it was.
        vault.put("selected", id);
        JSONArray devices = response().optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++)
            if (id.equals(devices.optJSONObject(i).optString("id"))) vault.put("device", devices.optJSONObject(i).toString());
        GaugeWidget.render(this);
        JSONObject rule = response().optJSONObject("rule");
        // AlertScope.requiresReplacement decides from the rule's device, its enabled flag and the
        // new id. When it says yes, the alert is moved to the new gauge and the app syncs back to
        // home.
        if (rule != null && AlertScope.requiresReplacement(rule.optString("deviceId"), rule.optBoolean("enabled"), id))
            work(() -> new Api(this).call("/alerts", "PUT", new JSONObject().put("deviceId", id).put("enabled", true)), done -> sync(this::home));
    }

    private void gauges() {
        title("Your gauges");
        // The checklist shows only until all three first-use steps are complete. Finished steps
        // get a check mark, muted style and no click action.
        if (!FirstUse.allComplete(this, vault)) {
            LinearLayout list = SettingsHome.group(content, "GETTING STARTED", null);
            String[][] steps = {{"create", "Create a gauge"}, {"try", "Try the demo"}, {"personalize", "Personalize a look"}};
            // Indexed in step with the steps array, so each row opens its own screen.
            Runnable[] opens = {() -> show(this::create), () -> show(this::demo), this::themes};
            for (int i = 0; i < steps.length; i++) {
                String[] step = steps[i];
                Runnable open = opens[i];
                boolean done = FirstUse.isComplete(this, vault, step[0]);
                TextView row = AppDesign.copy(this, (done ? "\u2713 " : "\u25CB ") + step[1], 16, done ? "muted" : null);
                row.setPadding(AppDesign.dp(this, 12), AppDesign.dp(this, 8), 0, AppDesign.dp(this, 8));
                if (!done) row.setOnClickListener(v -> open.run());
                list.addView(row);
            }
        }
        JSONObject pending = PendingCreation.read(vault);
        // A creation request that was kept but never confirmed gets a button that sends it again
        // through createNow.
        if (pending != null) button("Finish creating " + pending.optString("name", "your gauge"), true, () -> createNow(pending));
        JSONArray gauges = GaugeOrganization.sorted(vault, response().optJSONArray("devices"));
        String selected = vault.get("selected", "");
        for (int i = 0; i < gauges.length(); i++) {
            JSONObject gauge = gauges.optJSONObject(i);
            String id = gauge.optString("id");
            // Tapping a row selects that gauge and redraws this screen, so its controls appear
            // below the list.
            Button row = button(GaugeOrganization.label(vault, gauge), false, () -> { select(id); show(this::gauges); });
            if (id.equals(selected)) row.setTag("selected-nav");
        }
        if (gauges.length() == 0) text("No gauges yet. Create one, or pair a meter.", 16, "muted");
        // The Create button is primary only when the list is empty.
        button("Create a gauge", gauges.length() == 0, () -> show(this::create));
        JSONObject device = device();
        // The controls follow the cached selected device, which select fills in.
        if (device != null) controls(device);
        LinearLayout hero = AppDesign.hero(content, "OPTIONAL \u00B7 THE METER", "A gauge you can hold.",
                "A real needle on your shelf that follows your dial. The app works fully without it.");
        AppDesign.photo(hero, R.drawable.mood_meter_product, 160, "The gauge meter");
        button(hero, "Pair a meter", false, () -> show(this::pair));
        button("Refresh", false, () -> sync(this::gauges));
    }

    /** The selected gauge: its dials, status, organization, history, settings, look and removal. */
    private void controls(JSONObject device) {
        String id = device.optString("id");
        JSONObject settings = device.optJSONObject("settings");
        // Dials come from the settings; editableDials lists the indexes this account may change;
        // the dial count defaults to 2.
        JSONArray dials = settings == null ? new JSONArray() : settings.optJSONArray("dials");
        JSONArray editable = device.optJSONArray("editableDials");
        int count = device.optInt("dialCount", 2);
        boolean sharing = device.optBoolean("hasPartner"), privacy = settings != null && settings.optBoolean("privacy");
        boolean digital = "digital".equals(device.optString("kind"));
        text(device.optString("name", "Gauge"), 22, "display-title");
        GaugeView gauge = new GaugeView(this);
        content.addView(gauge, new LinearLayout.LayoutParams(-1, -2));
        gauge.update(device, false);
        AppDesign.scaleLabels(content);
        TextView status = text("", 14, "muted");
        // A one-element array lets the DialInput callback change a flag that the describe lambda
        // reads, since lambdas may capture only effectively final locals.
        boolean[] saving = {false};
        // MeterReceipt.dashboard builds the status line; it runs again when saving starts, so the
        // text can reflect a save in progress.
        Runnable describe = () -> status.setText(MeterReceipt.dashboard(digital, device.optBoolean("online"), device.optLong("lastSeen"),
                device.optLong("revision", -1), device.optLong("ackedRevision", -1), "true".equals(vault.get("syncFailed", "")), saving[0], System.currentTimeMillis()));
        describe.run();
        // A missing dial object falls back to the label "Dial N", where N is one-based, so index 0
        // shows "Dial 1".
        for (int i = 0; i < count; i++) {
            JSONObject dial = dials == null ? null : dials.optJSONObject(i);
            boolean mine = contains(editable, i);
            text(SharingCopy.dialHeading(count, sharing, mine, i) + " \u00B7 " + AppDesign.modeName(dial == null ? "" : dial.optString("mode")), 13, "eyebrow");
            text((dial == null ? "Dial " + (i + 1) : dial.optString("label", "Dial " + (i + 1))) + " \u00B7 "
                    + GaugeLook.readout(device, i, value(device, i), active(device, i), privacy), 16, null);
            String mode = dial == null ? "" : dial.optString("mode");
            // A slider appears only for a dial this account may edit, outside privacy mode, and
            // not for countdown or ritual dials.
            if (!mine || privacy || mode.equals("countdown") || mode.equals("ritual")) continue;
            // The range is 0 to 100; the effective value is rounded, so 42.6 starts the slider at
            // 43.
            SeekBar bar = new SeekBar(this); bar.setMax(100); bar.setProgress(Math.round(value(device, i)));
            bar.setContentDescription("Set " + (dial == null ? "dial" : dial.optString("label", "dial")));
            content.addView(bar, new LinearLayout.LayoutParams(-1, AppDesign.dp(this, 48)));
            int index = i;
            new DialInput(bar, new DialInput.Listener() {
                // Preview only moves the on-screen needle; nothing is sent until save.
                @Override public void preview(int progress, boolean touching) { gauge.previewValue(index, progress); }
                @Override public void interaction(boolean active) { }
                @Override public void save(int progress) {
                    // The save sends the device's revision with the new value, and the page is
                    // redrawn afterwards; a conflict message from saveDial is shown on the new
                    // page.
                    saving[0] = true; describe.run();
                    work(() -> saveDial(id, new JSONObject().put("dial", index).put("value", progress).put("revision", device.optLong("revision"))),
                            stale -> { show(MainActivity.this::gauges); if (stale != null) say((String) stale); });
                }
            });
            // Dial settings are offered only for digital gauges.
            if (digital) button("Dial settings", false, () -> show(() -> dialSettings(device, index)));
        }
        text(SharingCopy.explanation(count, sharing, "owner".equals(device.optString("role"))), 14, "muted");
        organize(id);
        button("History", false, () -> show(() -> history(device)));
        button("Gauge look", false, () -> show(() -> look(device)));
        // The removal asks for confirmation first; after the server accepts the DELETE, the
        // gauge's cached data is cleared and the list redrawn.
        button(GaugeRemoval.action(device), false, () -> new AlertDialog.Builder(this).setTitle(GaugeRemoval.action(device))
                .setMessage(GaugeRemoval.explanation(device)).setNegativeButton("Keep it", null)
                .setPositiveButton(GaugeRemoval.action(device), (d, w) -> work(() -> new Api(this).call(GaugeRemoval.path(device), "DELETE", null),
                        done -> { GaugeRemoval.clearCache(this, id); show(this::gauges); })).show());
    }

    /** Saves a dial and syncs; a 409 reloads the gauge and returns the server's message. */
    private String saveDial(String id, JSONObject body) throws Exception {
        // A 409 conflict is caught and its message returned; any other error propagates to failed.
        // The sync runs in both cases, so the redraw uses fresh data, and success returns null.
        String stale = null;
        try { new Api(this).call("/devices/" + Uri.encode(id) + "/dial", "PUT", body); }
        catch (Api.ApiError error) { if (error.status != 409) throw error; stale = error.getMessage(); }
        SyncJob.sync(this);
        return stale;
    }

    private static boolean contains(JSONArray list, int value) {
        // A null list gives false, and optInt with -1 keeps entries that are not numbers from
        // matching any index from 0 upwards.
        for (int i = 0; list != null && i < list.length(); i++) if (list.optInt(i, -1) == value) return true;
        return false;
    }

    private static float value(JSONObject device, int dial) {
        JSONObject effective = device.optJSONObject("effective");
        JSONArray values = effective == null ? null : effective.optJSONArray("values");
        // A missing effective block, values array or index gives 0.
        return values == null ? 0 : (float) values.optDouble(dial, 0);
    }

    private static boolean active(JSONObject device, int dial) {
        JSONObject effective = device.optJSONObject("effective");
        JSONArray flags = effective == null ? null : effective.optJSONArray("dialActive");
        // A missing block or index reads as inactive.
        return flags != null && flags.optBoolean(dial);
    }

    /** Favourite and room, kept per account through GaugeOrganization. */
    private void organize(String id) {
        // The row's favourite flag, room and revision come from GaugeOrganization; the revision
        // defaults to 0 when the row has none.
        JSONObject row = GaugeOrganization.get(vault, id);
        Switch favorite = new Switch(this); favorite.setText("Favourite"); favorite.setChecked(row.optBoolean("favorite"));
        content.addView(favorite, new LinearLayout.LayoutParams(-1, AppDesign.dp(this, 48)));
        EditText room = field("Room", row.optString("room"), InputType.TYPE_CLASS_TEXT);
        button("Save organization", false, () -> {
            JSONObject patch;
            // patch may throw, for example when GaugeOrganization rejects the input; its message
            // is shown and nothing is sent.
            try { patch = GaugeOrganization.patch(vault, id, row.optInt("revision", 0), favorite.isChecked(), room.getText().toString()); }
            catch (Exception error) { say(error.getMessage()); return; }
            work(() -> new Api(this).call("/organization/" + Uri.encode(id), "PUT", patch),
                    saved -> { GaugeOrganization.save(vault, id, (JSONObject) saved); show(this::gauges); });
        });
    }

    private void history(JSONObject device) {
        // The panel gets the device as it was cached when the screen opened.
        content.addView(new HistoryPanel(this, device), new LinearLayout.LayoutParams(-1, -2));
        button("Back", false, () -> show(this::gauges));
    }

    // --- creating and editing -----------------------------------------------------------------

    private void create() {
        title("Create a gauge");
        JSONObject draft;
        JSONObject kept = CreationDraft.read(vault);
        // A kept draft is resumed; otherwise the first starter preset seeds a new draft.
        try { draft = kept != null ? kept : StarterPresets.draft(0); } catch (Exception e) { say(e.getMessage()); return; }
        if (kept != null) text("Your unfinished gauge is back where you left it.", 15, "muted");
        ModePreview mode = new ModePreview(this);
        content.addView(mode, new LinearLayout.LayoutParams(-1, AppDesign.dp(this, 150)));
        EditText name = field("Gauge name", draft.optString("name"), InputType.TYPE_CLASS_TEXT);
        CreationPreview preview = new CreationPreview(this);
        TextView date = text("", 15, "muted");
        // Runs after every change: it copies the name into the draft, finds the mode's index (-1
        // if unknown), updates both previews and the countdown line, then persists the draft.
        Runnable keep = () -> {
            try {
                draft.put("name", name.getText().toString());
                int index = java.util.Arrays.asList(MODES).indexOf(draft.optString("mode"));
                mode.select(index); preview.select(index);
                date.setText("countdown".equals(draft.optString("mode")) ? "Counts down to " + when(draft.optString("targetAt")) : "");
                CreationDraft.keep(vault, draft);
            } catch (Exception error) { say(error.getMessage()); }
        };
        for (int i = 0; i < StarterPresets.NAMES.length; i++) {
            int option = i;
            // The preset whose id matches the draft's preset is shown as the primary button.
            Button preset = button(StarterPresets.NAMES[i] + "\n" + StarterPresets.HELP[i], StarterPresets.IDS[i].equals(draft.optString("preset")), () -> {
                try {
                    JSONObject next = StarterPresets.draft(option);
                    // Copies only these keys from the preset, so dialCount survives a preset
                    // change; org.json removes a key when put is given null, so keys the preset
                    // lacks disappear.
                    for (String key : new String[] {"name", "mode", "preset", "scaleLabels", "targetAt", "dateChosen"}) draft.put(key, next.opt(key));
                    if (!next.has("scaleLabels")) draft.remove("scaleLabels");
                    // setText fires the name watcher, which runs keep as well.
                    name.setText(next.getString("name"));
                    keep.run();
                    // Option 3 also opens the date and time picker right away for the target.
                    if (option == 3) pickDate(draft, keep);
                } catch (Exception error) { say(error.getMessage()); }
            });
            preset.setContentDescription(StarterPresets.NAMES[i]);
        }
        // A new draft without dialCount counts as one dial.
        Switch two = new Switch(this); two.setText("Two dials, to share with a partner"); two.setChecked(draft.optInt("dialCount", 1) == 2);
        two.setOnCheckedChangeListener((b, on) -> { try { draft.put("dialCount", on ? 2 : 1); keep.run(); } catch (Exception ignored) { } });
        content.addView(two, new LinearLayout.LayoutParams(-1, AppDesign.dp(this, 48)));
        content.addView(preview, new LinearLayout.LayoutParams(-1, -2));
        edited(name, keep);
        // The first run persists the draft and brings the previews in line before any edit.
        keep.run();
        button("Create", true, () -> {
            try {
                if ("countdown".equals(draft.optString("mode")))
                    CountdownSettings.apply(new JSONObject(), new JSONObject(), draft.getString("targetAt"), System.currentTimeMillis());
                // PendingCreation.keep stores the request before it is sent, so a failed send can
                // be finished later from the gauges screen.
                createNow(PendingCreation.keep(vault, draft));
            } catch (Exception error) { say(error.getMessage()); }
        });
        button("Back", false, () -> show(this::gauges));
    }

    /** Sends a kept creation request; the same requestId never makes a second gauge. */
    private void createNow(JSONObject request) {
        work(() -> new Api(this).call("/digital", "POST", request), made -> {
            // Both the pending request and the draft are cleared only on success; after a failure,
            // the gauges screen still offers to finish the creation.
            PendingCreation.clear(vault); CreationDraft.clear(vault);
            FirstUse.markComplete(this, vault, "create");
            vault.put("selected", ((JSONObject) made).getString("id"));
            sync(this::gauges);
        });
    }

    private static String when(String iso) {
        // Formats an ISO instant as a medium date with a short time in the device's locale; an
        // empty or unparsable value gives "a date to choose".
        try { return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(Instant.parse(iso).toEpochMilli())); }
        catch (Exception e) { return "a date to choose"; }
    }

    /** A date, then a time of day, for a countdown target; writes targetAt into values. */
    private void pickDate(JSONObject values, Runnable changed) {
        Calendar chosen = Calendar.getInstance();
        // The picker starts from the stored target when it parses, and from now otherwise.
        try { chosen.setTimeInMillis(Instant.parse(values.getString("targetAt")).toEpochMilli()); } catch (Exception ignored) { }
        new DatePickerDialog(this, (picker, year, month, day) -> {
            // Only the date fields change, so the earlier time of day stays until
            // CountdownTimeDialog confirms a new one.
            chosen.set(year, month, day);
            CountdownTimeDialog.show(this, chosen, () -> {
                // The target is written as an ISO instant and marked as chosen before changed
                // runs.
                try { values.put("targetAt", Instant.ofEpochMilli(chosen.getTimeInMillis()).toString()).put("dateChosen", true); changed.run(); }
                catch (Exception error) { say(error.getMessage()); }
            });
        }, chosen.get(Calendar.YEAR), chosen.get(Calendar.MONTH), chosen.get(Calendar.DAY_OF_MONTH)).show();
    }

    /** One dial's name, mode and timers, kept as a SettingsDraft while editing. */
    private void dialSettings(JSONObject device, int dial) {
        String id = device.optString("id");
        JSONArray dials = device.optJSONObject("settings").optJSONArray("dials");
        JSONObject old = dials == null ? new JSONObject() : dials.optJSONObject(dial);
        JSONObject kept = SettingsDraft.read(vault, id, dial);
        JSONObject values;
        try {
            JSONObject romance = old.optJSONObject("romance"), ritual = old.optJSONObject("ritual");
            // Without a draft, values are built from the stored dial: an unknown mode maps to
            // index 0 through Math.max, and the target defaults to now plus 604,800 seconds, which
            // is 7 days. Duration and days are stored as strings because they fill text fields.
            values = kept != null ? kept.getJSONObject("values") : new JSONObject().put("name", old.optString("label"))
                    .put("mode", Math.max(0, java.util.Arrays.asList(MODES).indexOf(old.optString("mode", "manual"))))
                    .put("after", old.optInt("after", 0))
                    .put("targetAt", old.optString("targetAt", Instant.now().plusSeconds(7 * 86_400L).toString()))
                    .put("duration", String.valueOf(romance == null ? 60 : romance.optInt("durationMinutes", 60)))
                    .put("days", String.valueOf(ritual == null ? 7 : ritual.optInt("days", 7)));
            // A mode stored as an empty string would land on index 0 through Math.max; this sets
            // index 2, manual, instead.
            if (old.optString("mode").isEmpty() && kept == null) values.put("mode", 2);
        } catch (Exception error) { say(error.getMessage()); return; }
        title("Dial settings");
        if (kept != null) text("Your unsaved changes are back.", 15, "muted");
        // Persists the values with the device's revision each time something changes.
        Runnable keep = () -> { try { SettingsDraft.keep(vault, id, dial, device.optInt("revision"), values); } catch (Exception error) { say(error.getMessage()); } };
        EditText name = field("Dial name", values.optString("name"), InputType.TYPE_CLASS_TEXT);
        Spinner mode = new Spinner(this);
        mode.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, MODE_NAMES));
        mode.setSelection(values.optInt("mode"));
        mode.setContentDescription("Mode");
        content.addView(mode, new LinearLayout.LayoutParams(-1, AppDesign.dp(this, 52)));
        TextView target = text("Counts down to " + when(values.optString("targetAt")), 15, null);
        Button change = button("Change date and time", false, () -> pickDate(values, () -> { target.setText("Counts down to " + when(values.optString("targetAt"))); keep.run(); }));
        Switch after = new Switch(this); after.setText("Turn the dial off after the date"); after.setChecked(values.optInt("after") == 1);
        content.addView(after, new LinearLayout.LayoutParams(-1, AppDesign.dp(this, 48)));
        EditText duration = field("Signal lasts (minutes)", values.optString("duration"), InputType.TYPE_CLASS_NUMBER);
        EditText days = field("Every how many days", values.optString("days"), InputType.TYPE_CLASS_NUMBER);
        Switch history = new Switch(this); history.setText("Save settled history"); history.setChecked(old.optBoolean("historyEnabled"));
        content.addView(history, new LinearLayout.LayoutParams(-1, AppDesign.dp(this, 48)));
        // Countdown, position 3, shows the target, the change button and the after switch;
        // romance, 0, shows the duration; ritual, 4, shows the days.
        Runnable shown = () -> {
            int m = mode.getSelectedItemPosition();
            for (View v : new View[] {target, change, after}) v.setVisibility(m == 3 ? View.VISIBLE : View.GONE);
            duration.setVisibility(m == 0 ? View.VISIBLE : View.GONE);
            days.setVisibility(m == 4 ? View.VISIBLE : View.GONE);
        };
        Runnable edited = () -> {
            try {
                // Copies every input into values; a failing put is ignored, and visibility and the
                // draft are still refreshed.
                values.put("name", name.getText().toString()).put("mode", mode.getSelectedItemPosition()).put("after", after.isChecked() ? 1 : 0)
                        .put("duration", duration.getText().toString()).put("days", days.getText().toString());
            } catch (Exception ignored) { }
            shown.run(); keep.run();
        };
        for (EditText edit : new EditText[] {name, duration, days}) edited(edit, edited);
        after.setOnCheckedChangeListener((b, on) -> edited.run());
        mode.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(android.widget.AdapterView<?> p, View v, int position, long row) { edited.run(); }
            @Override public void onNothingSelected(android.widget.AdapterView<?> p) { }
        });
        // Sets the starting visibility before any listener has fired.
        shown.run();
        button("Save", true, () -> {
            try {
                // Maps the spinner position back to the mode string through MODES.
                String chosen = MODES[mode.getSelectedItemPosition()];
                JSONObject body = new JSONObject().put("revision", device.optLong("revision")).put("label", name.getText().toString().trim())
                        .put("mode", chosen).put("historyEnabled", history.isChecked());
                if (chosen.equals("countdown")) {
                    // The countdown fields come from CountdownSettings.apply, which works from the
                    // old dial and the chosen target.
                    CountdownSettings.apply(old, body, values.getString("targetAt"), System.currentTimeMillis());
                    body.put("after", after.isChecked() ? 1 : 0);
                }
                // Only the field for the chosen mode is parsed; text that is not a whole number
                // shows "Enter a whole number." and nothing is sent.
                if (chosen.equals("romance")) body.put("durationMinutes", Integer.parseInt(duration.getText().toString().trim()));
                if (chosen.equals("ritual")) body.put("days", Integer.parseInt(days.getText().toString().trim()));
                // The dial index goes in the path; success clears this dial's draft before
                // syncing.
                work(() -> new Api(this).call("/digital/" + Uri.encode(id) + "/dials/" + dial, "PUT", body),
                        done -> { SettingsDraft.clear(vault, id, dial); sync(this::gauges); });
            } catch (NumberFormatException error) { say("Enter a whole number."); }
            catch (Exception error) { say(error.getMessage()); }
        });
        button("Back", false, () -> show(this::gauges));
    }

    /** The gauge's shared look, kept as a SettingsDraft item while choosing. */
    private void look(JSONObject device) {
        String id = device.optString("id");
        int revision = device.optInt("revision");
        title("Gauge look");
        text("Shape, finish and needle for everyone who sees this gauge.", 15, "muted");
        // The picker starts from the gauge's current look, the app appearance and the selected
        // needle style.
        GaugeLookPicker picker = new GaugeLookPicker(this, id, revision, GaugeLook.appearance(device), Appearance.selected(this), NeedleStyle.selected());
        JSONObject kept = SettingsDraft.readItem(vault, id, "appearance");
        // An unsaved choice from an earlier visit is loaded into the picker.
        if (kept != null) picker.load(kept.optJSONObject("values"));
        picker.onSelectionChanged(() -> {
            // Every change is kept as the "appearance" draft item along with the revision the
            // screen opened with.
            try { SettingsDraft.keepItem(vault, id, "appearance", revision, "appearance", picker.selection()); } catch (Exception error) { say(error.getMessage()); }
        });
        content.addView(picker, new LinearLayout.LayoutParams(-1, -2));
        button("Save look", true, () -> {
            try {
                // The revision sent is the picker's baseRevision.
                JSONObject body = picker.selection().put("revision", picker.baseRevision);
                work(() -> new Api(this).call("/devices/" + Uri.encode(id) + "/appearance", "PUT", body), done -> {
                    // Success clears the draft item and marks the personalize step before syncing.
                    SettingsDraft.clearItem(vault, id, "appearance");
                    FirstUse.markComplete(this, vault, "personalize");
                    sync(this::gauges);
                });
            } catch (Exception error) { say(error.getMessage()); }
        });
        button("Back", false, () -> show(this::gauges));
    }

    // --- pairing, sharing and alerts ------------------------------------------------------------

    private void connect() {
        title("Connect");
        JSONObject device = device();
        // A partner invitation is offered only for a digital two-dial gauge that has no partner
        // yet and is owned by this account.
        if (device != null && "digital".equals(device.optString("kind")) && device.optInt("dialCount", 2) == 2
                && !device.optBoolean("hasPartner") && "owner".equals(device.optString("role"))) {
            text("Share " + device.optString("name") + " with your partner.", 16, null);
            TextView code = text("", 18, null);
            button("Invite a partner", true, () -> work(() -> new Api(this).call("/digital/" + Uri.encode(device.optString("id")) + "/invitations", "POST", new JSONObject()),
                    made -> code.setText("Code " + ((JSONObject) made).getString("code") + " \u00B7 works once, until " + when(((JSONObject) made).getString("expiresAt")))));
        }
        button("Join with a code", false, () -> show(this::join));
        button("Pair a meter", false, () -> show(this::pair));
        if (device != null) {
            JSONObject rule = response().optJSONObject("rule");
            Switch alert = new Switch(this); alert.setText("Alert me when my partner changes " + device.optString("name"));
            // The switch shows on only when the rule is enabled and points at this gauge.
            alert.setChecked(rule != null && rule.optBoolean("enabled") && device.optString("id").equals(rule.optString("deviceId")));
            // The listener is attached after setChecked, so the starting state sends no request.
            alert.setOnCheckedChangeListener((b, on) -> {
                // On Android 13 and later, turning the alert on asks for notification permission;
                // the server request goes ahead either way.
                if (on && Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
                work(() -> new Api(this).call("/alerts", "PUT", new JSONObject().put("deviceId", device.optString("id")).put("enabled", on)), done -> sync(this::connect));
            });
            content.addView(alert, new LinearLayout.LayoutParams(-1, AppDesign.dp(this, 56)));
        }
        button("Send a test alert", false, () -> {
            if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 1);
            NotificationManager manager = getSystemService(NotificationManager.class);
            // Creating a channel that already exists with the same settings has no effect, so this
            // is safe to run on each tap.
            manager.createNotificationChannel(new NotificationChannel("gauge_updates", "Gauge updates", NotificationManager.IMPORTANCE_DEFAULT));
            manager.notify("local-test", 1, new Notification.Builder(this, "gauge_updates").setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("Gauge & Gear").setContentText("This is how an alert looks.").setAutoCancel(true).build());
            // The reply depends on SyncJob.notificationsAllowed, checked right after posting.
            say(SyncJob.notificationsAllowed(this) ? "Test alert sent." : "Notifications are off for this app.");
        });
    }

    /** An invitation code: what it offers, then accepting it. */
    private void join() {
        title("Join a shared gauge");
        // The code is prefilled from any pending invite, such as one from a link.
        EditText code = field("Invitation code", vault.get("pendingInvite", ""), InputType.TYPE_CLASS_TEXT);
        TextView offer = text("", 16, null);
        Button accept = button("Accept", true, () -> work(() -> new Api(this).call("/invitations/accept", "POST", new JSONObject().put("code", code.getText().toString().trim())), made -> {
            // Accepting clears the pending invite and selects the joined gauge before syncing.
            vault.put("pendingInvite", "");
            vault.put("selected", ((JSONObject) made).getString("id"));
            sync(this::gauges);
        }));
        // Accept stays disabled until Check the code succeeds.
        accept.setEnabled(false);
        button("Check the code", false, () -> work(() -> new Api(this).previewInvitation(code.getText().toString().trim()), found -> {
            JSONObject invitation = (JSONObject) found;
            offer.setText(invitation.getString("inviterEmail") + " invites you to " + invitation.getString("gaugeName") + ". The code works until " + when(invitation.getString("expiresAt")) + ".");
            accept.setEnabled(true);
        }));
        // Clearing the pending invite stops start and enter from routing back here.
        button("Not now", false, () -> { vault.put("pendingInvite", ""); show(this::gauges); });
    }

    /** The pairing guide's three steps for this account and server, then the card code. */
    private void pair() {
        // The stored step runs from 1 to 3 and indexes the steps array as step - 1.
        int step = PairingGuide.step(this, vault);
        title("Pair a meter \u00B7 step " + step + " of 3");
        String[] steps = {"Plug the meter in and wait for its needle to sweep.",
                "Find the pairing card in the box: a 24-character code, or a setup link.",
                "Enter the code or paste the link. The meter joins your gauges on " + vault.get("server", "") + "."};
        text(steps[step - 1], 16, null);
        // Each step is stored, so the guide resumes where it was left.
        if (step < 3) button("Next", true, () -> { PairingGuide.step(this, vault, step + 1); show(this::pair); });
        else {
            EditText code = field("Pairing code or setup link", "", InputType.TYPE_CLASS_TEXT);
            button("Pair", true, () -> {
                String parsed;
                // PairingCode.parse reports a bad code through IllegalArgumentException, whose
                // message is shown; nothing is sent then.
                try { parsed = PairingCode.parse(code.getText().toString()); } catch (IllegalArgumentException error) { say(error.getMessage()); return; }
                work(() -> new Api(this).call("/devices/pair", "POST", new JSONObject().put("code", parsed)), meter -> {
                    String id = ((JSONObject) meter).getString("id");
                    // On success the device is linked in the guide, the guide returns to step 1,
                    // and the new meter is selected.
                    PairingGuide.linkedDevice(this, vault, id);
                    PairingGuide.step(this, vault, 1);
                    vault.put("selected", id);
                    sync(this::gauges);
                });
            });
        }
        if (step > 1) button("Back a step", false, () -> { PairingGuide.step(this, vault, step - 1); show(this::pair); });
        button("Back", false, () -> show(this::gauges));
    }

    // --- settings and privacy ---------------------------------------------------------------

    private void themes() {
        // Choosing saves the appearance, marks the personalize step, and rebuilds: home when
        // signed in, so the person returns to the top of the section, and the welcome otherwise.
        new AlertDialog.Builder(this).setTitle("App appearance").setSingleChoiceItems(Appearance.NAMES, Appearance.selected(this), (d, which) -> {
            Appearance.save(this, which);
            FirstUse.markComplete(this, vault, "personalize");
            d.dismiss();
            if (signedIn()) show(this::home); else welcome();
        }).show();
    }

    private void settings() {
        title("Settings");
        LinearLayout look = SettingsHome.group(content, "APPEARANCE", null);
        // The value is supplied lazily, so the row can show the current theme name.
        SettingsHome.row(look, "Theme", () -> Appearance.NAMES[Appearance.selected(this)], 0, this::themes);
        // After a needle style is chosen, the personalize step is marked and settings is redrawn.
        SettingsHome.row(look, "Needle style", () -> NeedleStyle.NAMES[NeedleStyle.selected()], 1, () -> NeedleStyle.show(this, () -> {
            FirstUse.markComplete(this, vault, "personalize"); show(this::settings);
        }));
        SettingsHome.motion(look, this);
        LinearLayout privacy = SettingsHome.group(content, "PRIVACY", null);
        SettingsHome.row(privacy, "Privacy and your data", "", 2, () -> show(this::privacy));
        // The account group shows the stored server address.
        LinearLayout account = SettingsHome.group(content, "ACCOUNT", vault.get("server", ""));
        SettingsHome.row(account, "Sign out", "", 3, this::signOut);
    }

    private void privacy() {
        title("Privacy");
        text(PrivacyCopy.INTRO, 16, null);
        for (String[] part : PrivacyCopy.SECTIONS) { text(part[0], 18, "display-title"); text(part[1], 15, null); }
        text(PrivacyCopy.UPDATED, 13, "muted");
        // Lets the person pick where to save a JSON file; the result comes back to
        // onActivityResult under EXPORT.
        button("Save a copy of my data", false, () -> startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("application/json").putExtra(Intent.EXTRA_TITLE, "gauge-data.json"), EXPORT));
        button("Delete my account", false, () -> new AlertDialog.Builder(this).setTitle("Delete my account")
                .setMessage("This removes your account, the gauges you created, your sessions and invitations. It cannot be undone.")
                .setNegativeButton("Keep my account", null)
                .setPositiveButton("Delete", (d, w) -> work(() -> new Api(this).call("/account", "DELETE", null), done -> signOut())).show());
        button("Back", false, () -> show(this::settings));
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Only the export request with an OK result and a target document goes on.
        if (request != EXPORT || result != RESULT_OK || data == null || data.getData() == null) return;
        Uri target = data.getData();
        say("Saving a copy of your data\u2026");
        work(() -> {
            JSONObject export = new Api(this).call("/account/export", "GET", null);
            // The export is written as UTF-8 JSON indented by two spaces; try-with-resources
            // closes the stream even when the write fails.
            try (OutputStream out = getContentResolver().openOutputStream(target)) { out.write(export.toString(2).getBytes(StandardCharsets.UTF_8)); }
            return true;
        }, done -> say("Your data is saved. Keep the file private."));
    }
}
