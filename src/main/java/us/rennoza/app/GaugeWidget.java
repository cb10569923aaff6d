/*
 * Renders the app's home-screen and lockscreen widgets from gauge data cached in a Vault, and
 * handles the widgets' broadcasts. render goes through every widget id of each provider class in
 * PROVIDERS and finds the device each widget chose. When values have moved, it may play a short
 * frame animation toward them. It then builds the final RemoteViews through view, which draws the
 * art, status text, spoken text and tap targets for one slot size. Per-widget options live in the
 * "widget_options" preferences under keys ending in the widget id. The soonest refresh deadline
 * found while rendering becomes an alarm that broadcasts EXPIRE back to onReceive, which renders
 * again.
 */
package us.rennoza.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SizeF;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The provider for the default gauge widget. Its static helpers render widgets of every class in
 * PROVIDERS, because render updates all of them in one pass.
 */
public class GaugeWidget extends AppWidgetProvider {
    /**
     * Custom action carried by the alarm that scheduleExpiry sets; onReceive answers it with a
     * full render.
     */
    static final String EXPIRE = "us.rennoza.SIGNAL_EXPIRED";
    /**
     * render visits each class's widget ids in this order; StackWidget entries take a separate
     * path there and add nothing to the expiry deadline.
     */
    static final Class<?>[] PROVIDERS = {GaugeWidget.class, InterlockingWidget.class,
            SingleDialWidget.class, CompactBadgeWidget.class, FamilyWidget.class, StackWidget.class};
    /**
     * One worker thread shared by renderSoon and afterRendering, so tasks run one at a time in
     * submission order. Work passed to afterRendering starts only after any render queued before
     * it has finished, animation sleeps included.
     */
    static final ExecutorService WIDGETS = Executors.newSingleThreadExecutor();
    /**
     * Saved status text that marks a widget as mid-update; view shows it as the warning, and
     * unlike any other saved status it does not replace the status with "Open app to reconnect".
     */
    static final String UPDATING = "Updating…";
    /**
     * Every per-widget key is a prefix followed by the widget id, for example "theme" plus 42
     * gives "theme42".
     */
    static SharedPreferences prefs(Context c) { return c.getSharedPreferences("widget_options", Context.MODE_PRIVATE); }
    /**
     * Maps the provider class hosting this id to its default layout code. Other classes are
     * matched by name suffix, while GaugeWidget must equal this class's full name. A missing
     * provider info, an unmatched class such as StackWidget, or a thrown lookup all give 1.
     */
    static int defaultLayout(Context c, int id) {
        try {
            AppWidgetProviderInfo info = AppWidgetManager.getInstance(c).getAppWidgetInfo(id);
            if (info != null && info.provider != null) {
                String cls = info.provider.getClassName();
                if (cls.endsWith("InterlockingWidget")) return 3;
                if (cls.endsWith("SingleDialWidget")) return 2;
                if (cls.endsWith("CompactBadgeWidget")) return 4;
                if (cls.endsWith("FamilyWidget")) return WidgetExtras.FAMILY;
                if (cls.equals(GaugeWidget.class.getName())) return WidgetExtras.AUTO;
            }
        } catch (Exception ignored) {}
        return 1;
    }
    /**
     * Only AUTO is resolved from the slot size in dp; any explicit choice comes back unchanged.
     * For example, 120x120 gives COMPASS, 200x100 gives 2, 300x100 gives 4, 100x200 and 200x200
     * give 0, and 300x300 gives TRENDS.
     */
    static int resolveLayout(int choice, int width, int height) {
        if (choice != WidgetExtras.AUTO) return choice;
        if (width < 130 && height < 130) return WidgetExtras.COMPASS;
        if (height < 130) return width < 260 ? 2 : 4; // wide but short → single dial / compact badge
        if (width < 260) return 0;                    // narrow but tall
        return WidgetExtras.TRENDS;                   // big → full trend detail
    }
    /**
     * -1 marks an unset value; a saved index outside Appearance.NAMES also falls back to the
     * app-wide selection.
     */
    static int theme(Context c, int id) {
        int v = prefs(c).getInt("theme" + id, -1);
        return v >= 0 && v < Appearance.NAMES.length ? v : Appearance.selected(c);
    }
    /** Per-widget value, else the theme resolved from this gauge's own look. */
    static int theme(Context c, int id, JSONObject d) {
        // Same check as the two-argument form, but the fallback is the theme GaugeLook derives for
        // dial 0 of this gauge, not the app-wide choice.
        int v = prefs(c).getInt("theme" + id, -1);
        if (v >= 0 && v < Appearance.NAMES.length) return v;
        return GaugeLook.forDial(d, 0, Appearance.selected(c), NeedleStyle.selected()).theme;
    }
    /** Per-widget shape; without one, "round" for the single-dial and interlocking layouts, else "". */
    static String shape(Context c, int id) {
        // A saved shape is passed through validShape with "" as the fallback, so an unrecognized
        // saved value gives "" instead of the layout default "round".
        String v = prefs(c).getString("shape" + id, "");
        if (!v.isEmpty()) return GaugeLook.validShape(v, "");
        int l = defaultLayout(c, id);
        return l == 3 || l == 2 ? "round" : "";
    }
    static boolean card(Context c, int id) { return prefs(c).getBoolean("card" + id, false); }
    /** Tap-to-set controls are on unless turned off for this widget. */
    static boolean quickControls(Context c, int id) { return prefs(c).getBoolean("controls" + id, true); }
    /** Per-widget needle, or -1 when none is saved. */
    static int needle(Context c, int id) {
        // A saved index outside NeedleStyle.NAMES, for example 99, is treated as unsaved.
        int s = prefs(c).getInt("needle" + id, -1);
        return s >= 0 && s < NeedleStyle.NAMES.length ? s : -1;
    }

    /**
     * Re-renders every widget of every provider, not just the ids passed in, then schedules
     * SyncJob with both flag values.
     */
    @Override public void onUpdate(Context c, AppWidgetManager m, int[] ids) {
        render(c);
        SyncJob.schedule(c, true);
        SyncJob.schedule(c, false);
    }
    @Override public void onAppWidgetOptionsChanged(Context c, AppWidgetManager m, int id, Bundle o) { render(c); }
    /**
     * Clears every per-widget key for each deleted id, with one apply per id. A per-widget key
     * added elsewhere but not listed here outlives its widget.
     */
    @Override public void onDeleted(Context c, int[] ids) {
        for (int id : ids) prefs(c).edit().remove("dial" + id).remove("theme" + id)
                .remove("shape" + id).remove("needle" + id)
                .remove("card" + id).remove("layout" + id).remove("device" + id).remove("controls" + id)
                .remove("shown" + id).remove("status" + id).apply();
    }
    /**
     * super.onReceive first routes the standard widget broadcasts to onUpdate, onDeleted and the
     * options callback; the three custom actions are handled after it.
     */
    @Override public void onReceive(Context c, Intent i) {
        super.onReceive(c, i);
        if (EXPIRE.equals(i.getAction())) render(c);
        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(i.getAction())) {
            render(c);
            SyncJob.schedule(c, true);
            SyncJob.schedule(c, false);
        }
        // Taps from the buttons built by action arrive here, and their intent is handed to
        // WidgetActionJob.
        if ("us.rennoza.WIDGET_ACTION".equals(i.getAction())) WidgetActionJob.enqueue(c, i);
    }

    /**
     * Builds the broadcast for one quick-control button. The ops are "minus", "plus" and
     * "set:<value>".
     */
    static PendingIntent action(Context c, int id, String op, String device, int dial) {
        // A distinct scheme/path makes each button an independent PendingIntent; action and extras
        // must not be used as the only identity.
        Intent i = new Intent(c, GaugeWidget.class)
                .setAction("us.rennoza.WIDGET_ACTION")
                .setData(Uri.parse("rennoza://widget/" + id + "/" + op))
                .putExtra("widget", id)
                .putExtra("op", op)
                .putExtra("device", device)
                .putExtra("dial", dial);
        // All buttons share request code 0, so the data URI is what keeps them apart. Device and
        // dial are extras only, so a later call for the same widget and op replaces them through
        // FLAG_UPDATE_CURRENT.
        return PendingIntent.getBroadcast(c, 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The widget's chosen device from the cached list; the cached device when none is chosen, null when it is gone. */
    static JSONObject selectedDevice(JSONObject response, JSONObject cached, String id) {
        // An empty id means the widget made no choice, so the cached device is used, which may
        // itself be null. A chosen id missing from the response, or a null response, gives null,
        // and view then shows its no-gauge state.
        if (id.isEmpty()) return cached;
        JSONArray devices = response == null ? null : response.optJSONArray("devices");
        if (devices != null) for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.optJSONObject(i);
            if (device != null && id.equals(device.optString("id"))) return device;
        }
        return null;
    }
    /**
     * Non-positive candidates mean no deadline, and a current value of 0 means none yet. For
     * example, earliest(0, 500) is 500, earliest(500, 300) is 300, and earliest(300, 0) stays 300.
     */
    private static long earliest(long current, long candidate) {
        return candidate > 0 && (current == 0 || candidate < current) ? candidate : current;
    }
    /**
     * Queues render on WIDGETS with the application context. Running off the main thread is what
     * lets render animate.
     */
    static void renderSoon(Context c) {
        Context app = c.getApplicationContext();
        WIDGETS.execute(() -> render(app));
    }
    static void afterRendering(Runnable work) { WIDGETS.execute(work); }

    /**
     * Reads the cached device and full response once, then updates every widget of every provider.
     * Any exception ends the whole pass and is logged. scheduleExpiry is then not reached, so the
     * alarm set by an earlier pass stays in place.
     */
    static void render(Context c) {
        try {
            Vault v = new Vault(c);
            String valid = v.get("device", "");
            // A stored string that is not valid JSON throws here and ends the pass through the
            // outer catch.
            JSONObject cached = valid.isEmpty() ? null : new JSONObject(valid);
            String cachedResponse = v.get("response", "");
            JSONObject response = cachedResponse.isEmpty() ? null : new JSONObject(cachedResponse);
            AppWidgetManager m = AppWidgetManager.getInstance(c);
            long expiry = 0, now = System.currentTimeMillis();
            // The frame loop sleeps between updates, so animation runs only off the main thread,
            // as with renderSoon, and only when motion is allowed.
            boolean animate = Looper.myLooper() != Looper.getMainLooper()
                    && WidgetExtras.motionAllowed(c);
            for (Class<?> cls : PROVIDERS) for (int id : m.getAppWidgetIds(new ComponentName(c, cls))) {
                RemoteViews layout;
                // Stack widgets get their frame and a collection refresh; continue skips the
                // shared update below.
                if (cls == StackWidget.class) {
                    layout = StackWidget.frame(c, id);
                    m.updateAppWidget(id, layout);
                    StackWidget.notifyChanged(m, id);
                    continue;
                } else {
                    String selectedDevice = prefs(c).getString("device" + id, "");
                    JSONObject chosen = selectedDevice(response, cached, selectedDevice);
                    // Each non-stack widget can move the single deadline earlier. The alarm ends
                    // up at the soonest snapshot expiry, pulse end or ring refresh among all
                    // widgets' devices.
                    expiry = earliest(expiry, DisplaySnapshot.nextExpiry(chosen, now));
                    expiry = earliest(expiry, WidgetExtras.pulseEnd(chosen, now));
                    expiry = earliest(expiry, WidgetExtras.ringRefresh(chosen, now));
                    int dial = prefs(c).getInt("dial" + id, 0);
                    int theme = theme(c, id, chosen);
                    Bundle opts = m.getAppWidgetOptions(id);
                    // OPTION_APPWIDGET_SIZES exists only from API 31, so older versions fall back
                    // to the min/max options.
                    ArrayList<SizeF> sizes = Build.VERSION.SDK_INT >= 31
                            ? opts.getParcelableArrayList(AppWidgetManager.OPTION_APPWIDGET_SIZES) : null;
                    float[] target = WidgetExtras.values(chosen);
                    float[] shown = WidgetExtras.shown(c, id);
                    // Animates only when the values differ from those remembered for this widget;
                    // family charts never animate.
                    if (animate && chosen != null && cls != FamilyWidget.class && WidgetExtras.moved(shown, target)) {
                        // An estimate is enough for the transition: the final complete update below
                        // uses the launcher's actual provider sizes.
                        int animatedW = sizes != null && !sizes.isEmpty()
                                ? Math.round(sizes.get(0).getWidth())
                                : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
                        int animatedH = sizes != null && !sizes.isEmpty()
                                ? Math.round(sizes.get(0).getHeight())
                                : opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 260);
                        boolean wobble = WidgetExtras.wobble(chosen);
                        // Frames use fractions i/frames for i from 1 to frames-1. With 7 that is
                        // 1/7 to 6/7: six updates about 45 ms apart, or ten with wobble. The full
                        // update below then lands on the target.
                        int frames = wobble ? 11 : 7;
                        for (int i = 1; i < frames; i++) {
                            JSONObject frameSnapshot = WidgetExtras.withValues(chosen, shown, target,
                                    i / (float) frames, wobble);
                            m.updateAppWidget(id, view(c, id, frameSnapshot, v, dial, theme,
                                    animatedW, animatedH));
                            // Restores the interrupt flag and stops the animation early; the final
                            // full update still runs.
                            try { Thread.sleep(45); } catch (InterruptedException interrupted) {
                                Thread.currentThread().interrupt(); break;
                            }
                        }
                    }
                    // The target is stored even when nothing animated, so the next render compares
                    // against what is now shown.
                    WidgetExtras.remember(c, id, target);
                    // One view per reported size on Android 12+, else a landscape/portrait pair.
                    if (Build.VERSION.SDK_INT >= 31 && sizes != null && !sizes.isEmpty()) {
                        Map<SizeF, RemoteViews> views = new LinkedHashMap<>();
                        for (SizeF s : sizes) {
                            views.put(s, view(c, id, chosen, v, dial, theme, Math.round(s.getWidth()), Math.round(s.getHeight())));
                        }
                        layout = new RemoteViews(views);
                    } else {
                        // Portrait uses min width with max height, and landscape uses max width
                        // with min height, defaulting to 320 by 260 when the host reports nothing.
                        int w = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 320);
                        int h = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 260);
                        RemoteViews portrait = view(c, id, chosen, v, dial, theme, w, h);
                        int landscapeW = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 320);
                        int landscapeH = opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 260);
                        RemoteViews landscape = view(c, id, chosen, v, dial, theme, landscapeW, landscapeH);
                        // The RemoteViews constructor takes landscape first, then portrait.
                        layout = new RemoteViews(landscape, portrait);
                    }
                }
                m.updateAppWidget(id, layout);
            }
            // When no widget reported a deadline, expiry is still 0 and the alarm is cancelled.
            scheduleExpiry(c, expiry);
        } catch (Exception e) {
            Log.e("GaugeWidget", "Render failed", e);
        }
    }

    /** Replaces the previous deadline; a non-positive time cancels it. */
    static void scheduleExpiry(Context c, long at) {
        // Uses the same action, component and request code every time, so the new PendingIntent
        // matches the old one. Setting it replaces the earlier alarm, and cancel removes it.
        AlarmManager manager = c.getSystemService(AlarmManager.class);
        if (manager == null) return;
        PendingIntent intent = PendingIntent.getBroadcast(c, 0, new Intent(c, GaugeWidget.class)
                .setAction(EXPIRE), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setAndAllowWhileIdle is inexact and needs no exact-alarm permission.
        if (at <= 0) manager.cancel(intent);
        else manager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at + 1, intent);
    }

    /**
     * SINGLE_TOP with CLEAR_TOP brings back a running MainActivity and clears anything above it
     * instead of stacking a new one; view also uses the widget id as the request code.
     */
    static Intent controlIntent(Context c, int widgetId, String device) {
        // A distinct URI keeps per-widget PendingIntents from being coalesced into one another.
        return new Intent(c, MainActivity.class)
                .setAction("us.rennoza.OPEN_CONTROLS")
                .setData(Uri.parse("rennoza://controls/" + widgetId))
                .putExtra("deviceId", device)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    /** Screen-reader text for the exact cached frame now rendered on the AppWidget surface. */
    static String description(JSONObject source, int primary, int layout) {
        // Describes the snapshot current at this moment, which may differ from the stored source.
        // Non-digital gauges speak of target positions and note when the meter has not yet
        // confirmed the latest revision.
        JSONObject chosen = DisplaySnapshot.at(source, System.currentTimeMillis());
        if (chosen == null) return "No saved gauge reading.";
        boolean physical = !"digital".equals(chosen.optString("kind"));
        StringBuilder result = new StringBuilder(physical ? "Saved target positions. " : "Saved gauge reading. ");
        if (physical && MeterReceipt.pending(
                chosen.optLong("revision", -1), chosen.optLong("ackedRevision", -1))) {
            result.append("Meter update pending. ");
        }
        try {
            JSONObject settings = chosen.getJSONObject("settings");
            JSONObject effective = chosen.getJSONObject("effective");
            int dialCount = chosen.optInt("dialCount", 2);
            // A one-dial gauge has only index 0, so primary is ignored; with two dials, side 0
            // reads primary and side 1 reads the other, for example 1 then 0.
            int first = dialCount == 1 ? 0 : primary;
            // The single-dial layout (2) and one-dial gauges read one side; everything else reads
            // both.
            for (int side = 0; side < (layout == 2 || dialCount == 1 ? 1 : 2); side++) {
                int index = side == 0 ? first : 1 - first;
                JSONObject dial = settings.getJSONArray("dials").getJSONObject(index);
                // The readout's percent sign is spelled out for screen readers, so "75%" is spoken
                // as "75 percent". Any missing settings, dial or value field abandons the whole
                // text for the unavailable message.
                result.append(dial.optString("label", "Dial")).append(". ")
                        .append(GaugeLook.readout(chosen, index,
                                (float) effective.getJSONArray("values").getDouble(index),
                                effective.getJSONArray("dialActive").optBoolean(index, true),
                                settings.optBoolean("privacy")).replace("%", " percent"))
                        .append(". ");
            }
        } catch (Exception ignored) { return "Saved gauge reading unavailable."; }
        long now = System.currentTimeMillis();
        int partner = WidgetExtras.partnerIndex(chosen);
        if (WidgetExtras.pulseEnd(chosen, now) > 0 && partner >= 0) {
            result.append("Your partner changed their dial recently. ");
        }
        if (WidgetExtras.sharedMoment(chosen)) result.append("Shared moment: both dials are high. ");
        // A negative romanceLeft means no signal for that dial; 0.25 is read as "25 percent of its
        // time left".
        for (int index = 0; index < chosen.optInt("dialCount", 2); index++) {
            float romance = WidgetExtras.romanceLeft(chosen, index, now);
            if (romance >= 0f) result.append("Romance signal: ")
                    .append(Math.round(romance * 100)).append(" percent of its time left. ");
        }
        return result.toString();
    }

    /**
     * Builds the complete view for one slot size in dp. The layout chosen for that size decides
     * between big-number text and drawn art, and a quick-control strip is added when it fits.
     */
    static RemoteViews view(Context c, int id, JSONObject d, Vault v, int dial, int theme, int widthDp, int heightDp) {
        int[] palette = WidgetArt.PALETTES[theme];
        RemoteViews r = new RemoteViews(c.getPackageName(), R.layout.widget);

        // The saved layout; the automatic choice is resolved against this slot's size.
        int choice = prefs(c).getInt("layout" + id, defaultLayout(c, id));
        int layout = resolveLayout(choice, widthDp, heightDp);
        boolean wide = layout == WidgetExtras.LARGE, family = layout == WidgetExtras.FAMILY;
        // The LARGE layout always gets the card background, whatever the card setting.
        boolean boxed = card(c, id) || wide;
        r.setInt(R.id.widget_root, "setBackgroundResource",
                boxed ? Appearance.background(theme) : 0);

        // With no gauge, a missing access value means the user has not signed in, so the prompt
        // asks for that instead of a gauge choice.
        String status; boolean demo = d == null;
        if (d == null) status = v.get("access", "").isEmpty() ? "Tap to sign in" : "Choose a gauge · Customize";
        else status = WidgetReadout.status(d.optString("kind").equals("digital"),
                d.optBoolean("online"), d.optLong("lastSeen"), d.optLong("revision", -1),
                d.optLong("ackedRevision", -1), v.get("syncFailed", "").equals("true"),
                WidgetReadout.timestamp(v.get("updatedAt", "")),
                System.currentTimeMillis(), v.get("updated", ""));
        String local = prefs(c).getString("status" + id, "");
        boolean updating = UPDATING.equals(local);
        // Any saved per-widget status other than UPDATING overrides the computed status with the
        // reconnect hint.
        if (!local.isEmpty() && !updating) status = "Open app to reconnect";
        long seen = WidgetReadout.timestamp(v.get("updatedAt", ""));
        long reference = System.currentTimeMillis();
        // The last-update time counts only for a real gauge, and only when it parses to a positive
        // time that is not in the future.
        boolean freshness = !demo && seen > 0 && seen <= reference;
        // The warning takes, in order, UPDATING, then any other saved status, then the first
        // problem WidgetReadout finds. In demo mode the status itself is passed along as the
        // problem.
        String warning = updating ? UPDATING
                : !local.isEmpty() ? local : WidgetReadout.problem(demo ? status : null,
                v.get("syncFailed", "").equals("true"),
                d != null && !"digital".equals(d.optString("kind"))
                        && MeterReceipt.pending(
                        d.optLong("revision", -1), d.optLong("ackedRevision", -1)),
                d != null && !"digital".equals(d.optString("kind"))
                        && !MeterReceipt.fresh(
                        d.optBoolean("online"), d.optLong("lastSeen"), reference),
                freshness, false);
        String selected = d == null ? "" : d.optString("id");
        Bundle sizeOpts = AppWidgetManager.getInstance(c).getAppWidgetOptions(id);
        // A lockscreen host reports the keyguard category in its options.
        boolean lockscreen = sizeOpts != null && sizeOpts.getInt(
                AppWidgetManager.OPTION_APPWIDGET_HOST_CATEGORY, -1) == AppWidgetProviderInfo.WIDGET_CATEGORY_KEYGUARD;
        // Controls are left out of family charts, lockscreen slots, widgets that turned them off
        // and slots too small to hold them.
        int controlDial = family || lockscreen || !quickControls(c, id) || widthDp < 200 || heightDp < 230 ? -1
                : WidgetExtras.controlDial(d, dial);
        // The control strip takes its height from the art.
        int artDp = controlDial >= 0 ? heightDp - 46 : heightDp;
        // The host reapplies each update onto the views it already shows, so every view an earlier
        // choice made visible is set again here.
        r.setViewVisibility(R.id.widget_halo, View.GONE);
        if (wide) {
            r.setViewVisibility(R.id.widget_gauges, View.GONE);
            r.setViewVisibility(R.id.widget_large, View.VISIBLE);
            large(c, r, d, dial, palette, widthDp, artDp);
        } else {
            r.setViewVisibility(R.id.widget_gauges, View.VISIBLE);
            r.setViewVisibility(R.id.widget_large, View.GONE);
            // Bitmap size in pixels: a 4 dp margin on each side, then doubled, so 200 dp becomes
            // 384. Math.max keeps both sizes at least 1 for slots of 8 dp or less.
            int width = Math.max(1, (widthDp - 8) * 2), height = Math.max(1, (artDp - 8) * 2);
            JSONArray devices = null;
            // The family chart reads every device from the full response; a parse failure leaves
            // devices null for WidgetExtras.family to handle.
            if (family) {
                try {
                    String all = v.get("response", "");
                    devices = all.isEmpty() ? null : new JSONObject(all).optJSONArray("devices");
                } catch (Exception ignored) {}
            }
            Bitmap art = family
                    ? WidgetExtras.family(devices, theme, width, height)
                    : layout == WidgetExtras.TRENDS
                            ? WidgetExtras.withTrends(d, dial, theme, width, height,
                            shape(c, id), needle(c, id), theme, trail(v, selected))
                            : WidgetArt.edgeToEdge(
                            d, dial, theme, width, height, layout, shape(c, id), needle(c, id), theme);
            // Shifts the art toward the bottom, by 2% of its height, next to the control strip.
            if (controlDial >= 0) art = WidgetExtras.anchorBottom(art, Math.round(height * 0.02f));
            r.setImageViewBitmap(R.id.widget_gauges, art);
            // Without a card, a halo matched to the wallpaper tone keeps the art legible.
            Bitmap vignette = boxed ? null : WidgetExtras.halo(art,
                    WidgetExtras.wallpaperTone(c));
            if (vignette != null) {
                r.setImageViewBitmap(R.id.widget_halo, vignette);
                r.setViewVisibility(R.id.widget_halo, View.VISIBLE);
            }
        }
        r.setViewVisibility(R.id.widget_status, (warning.isEmpty() ? View.GONE : View.VISIBLE));
        r.setTextViewText(R.id.widget_status, warning);
        // The visible text shows only the warning, while screen readers hear the full status.
        r.setContentDescription(R.id.widget_status, status);
        r.setTextColor(R.id.widget_status, Appearance.mix(palette[0], palette[1], 0.86f));
        r.setInt(R.id.widget_status, "setBackgroundResource", Appearance.background(theme));
        // The strip is hidden explicitly when unused, for the same reapplied-views reason as the
        // halo.
        if (controlDial >= 0) {
            controls(c, r, id, d, selected, controlDial, theme);
        } else r.setViewVisibility(R.id.widget_controls, View.GONE);

        // Tapping the widget body opens the gauge controls.
        String controls = status + ". Tap to open gauge controls.";
        // Family widgets open the controls without a device, since their chart covers several
        // gauges.
        Intent intent = controlIntent(c, id, family ? "" : selected);
        // The request code is the widget id, and the intent carries a per-widget URI, so each
        // widget keeps its own tap intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(c, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        for (int target : new int[]{R.id.widget_root, R.id.widget_gauges, R.id.widget_status, R.id.widget_large}) {
            r.setOnClickPendingIntent(target, pendingIntent);
        }
        Intent config = new Intent(c, WidgetConfig.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .setData(Uri.parse("rennoza://configure/" + id));
        r.setOnClickPendingIntent(R.id.widget_config, PendingIntent.getActivity(c, id, config,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The last-update footer appears only when that time passed the freshness check above.
        String last = freshness ? WidgetReadout.footer(DateFormat.is24HourFormat(c),
                Locale.getDefault(), TimeZone.getDefault(), seen, reference) + ". " : "";
        String readout = family ? familyDescription(v)
                : description(d, dial, layout == WidgetExtras.COMPASS ? 0 : layout);
        r.setContentDescription(R.id.widget_gauges, readout + " "
                + (warning.isEmpty() ? "" : warning + ". ") + last + controls);
        // The large text view gets its own description without the status, because its labels
        // already show the readings.
        if (wide) r.setContentDescription(R.id.widget_large, readout + " "
                + (warning.isEmpty() ? "" : warning + ". ") + last
                + "Tap to open gauge controls.");
        return r;
    }

    /** The cached trail for one device, or null if none yet. */
    static JSONObject trail(Vault v, String id) {
        // A null or empty id yields null without reading the vault; unparsable stored JSON also
        // gives null.
        if (id == null || id.isEmpty()) return null;
        try {
            String raw = v.get("trail:" + id, "");
            return raw.isEmpty() ? null : new JSONObject(raw);
        } catch (Exception e) { return null; }
    }

    /** One spoken line for the family chart, covering at most four gauges. */
    static String familyDescription(Vault vault) {
        try {
            // An empty response string fails to parse, and the catch turns that into "No gauges
            // yet."
            JSONArray devices = new JSONObject(vault.get("response", "")).optJSONArray("devices");
            if (devices == null || devices.length() == 0) return "No gauges yet.";
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < Math.min(4, devices.length()); i++) {
                JSONObject d = devices.getJSONObject(i);
                out.append(d.optString("name", "Gauge")).append(": ")
                        .append(description(d, "partner".equals(d.optString("role")) ? 1 : 0, 0)).append(" ");
            }
            return out.toString();
        } catch (Exception e) { return "No gauges yet."; }
    }

    static void large(Context c, RemoteViews r, JSONObject source, int primary, int[] palette,
                      int widthDp, int heightDp) {
        // Fills two label and value rows from the current snapshot, with one row for a single-dial
        // gauge. Unused rows are hidden, and text sizes follow row height, width and font scale.
        JSONObject d = DisplaySnapshot.at(source, System.currentTimeMillis());
        int count = d == null ? 2 : d.optInt("dialCount", 2);
        int first = count == 1 ? 0 : primary;
        int rows = count == 1 ? 1 : 2;
        float fontScale = Math.max(0.85f, c.getResources().getConfiguration().fontScale);
        // For example, 200 dp of height with two rows gives (200-16)/2 = 92 dp per row; rows never
        // drop below 30 dp.
        float rowDp = Math.max(30f, (heightDp - 16f) / rows);
        JSONObject settings = d == null ? null : d.optJSONObject("settings"), effective = d == null ? null : d.optJSONObject("effective");
        boolean privacy = settings != null && settings.optBoolean("privacy");
        int[] labels = {R.id.widget_large_label0, R.id.widget_large_label1};
        int[] values = {R.id.widget_large_value0, R.id.widget_large_value1};
        for (int side = 0; side < 2; side++) {
            if (side >= rows) {
                r.setViewVisibility(labels[side], View.GONE);
                r.setViewVisibility(values[side], View.GONE);
                continue;
            }
            int index = side == 0 ? first : 1 - first;
            String label = side == 0 ? "Your dial" : "Partner";
            float value = 0f; boolean visible = false;
            try {
                label = settings.getJSONArray("dials").getJSONObject(index).optString("label", label);
                value = (float) effective.getJSONArray("values").getDouble(index);
                // The value is shown only when the dial is active and privacy is off. Any missing
                // field keeps the defaults: the fallback label, 0 and hidden.
                visible = effective.getJSONArray("dialActive").getBoolean(index) && !privacy;
            } catch (Exception ignored) {}
            String text = d == null ? "—" : GaugeLook.readout(
                    d, index, value, visible, privacy);
            // For example, with rowDp 92, font scale 1, width 300 and text "75%", this gives
            // min(64, 42.3) = 42.3. The width cap is 276/1.74 = 158.6, so 42.3 dp stays, never
            // less than 14.
            float valueSize = Math.min(64f, rowDp * 0.46f) * fontScale;
            valueSize = Math.min(valueSize, Math.min(rowDp * 0.62f,
                    (widthDp - 24f) / (Math.max(3, text.length()) * 0.58f)));
            valueSize = Math.max(14f, valueSize);
            // The label is sized in sp, which the system scales by font size again, so the
            // fontScale division offsets that; 92 dp rows give 14.7.
            float labelSize = Math.max(12f, Math.min(17f, rowDp * 0.16f / fontScale));
            r.setTextViewText(labels[side], label);
            r.setTextViewText(values[side], text);
            r.setTextViewTextSize(values[side], TypedValue.COMPLEX_UNIT_DIP, valueSize);
            r.setTextViewTextSize(labels[side], TypedValue.COMPLEX_UNIT_SP, labelSize);
            // The label is dropped when the scaled row is under 64, leaving the value alone in
            // short rows.
            r.setViewVisibility(labels[side], rowDp * fontScale < 64f ? View.GONE : View.VISIBLE);
            r.setTextColor(labels[side], Appearance.mix(palette[0], palette[1], 0.82f));
            r.setTextColor(values[side], palette[1]);
        }
    }

    /** Fills the quick-control strip: three preset chips plus minus and plus for one dial. */
    static void controls(Context c, RemoteViews r, int id, JSONObject d, String device, int dial, int theme) {
        int[] palette = WidgetArt.PALETTES[theme];
        String label = WidgetExtras.label(d, dial);
        String[] names = WidgetExtras.presets(d, dial);
        r.setViewVisibility(R.id.widget_controls, View.VISIBLE);
        int[] chips = {R.id.widget_chip0, R.id.widget_chip1, R.id.widget_chip2};
        for (int i = 0; i < chips.length; i++) {
            r.setTextViewText(chips[i], names[i]);
            r.setOnClickPendingIntent(chips[i], action(c, id, "set:" + WidgetExtras.PRESET_VALUES[i],
                    device, dial));
            r.setContentDescription(chips[i], "Set " + label + " to " + names[i] + ", "
                    + WidgetExtras.PRESET_VALUES[i] + " percent");
        }
        r.setOnClickPendingIntent(R.id.widget_minus, action(c, id, "minus", device, dial));
        r.setContentDescription(R.id.widget_minus, "Lower " + label + " by 10");
        r.setOnClickPendingIntent(R.id.widget_plus, action(c, id, "plus", device, dial));
        r.setContentDescription(R.id.widget_plus, "Raise " + label + " by 10");
        for (int target : new int[]{R.id.widget_minus, R.id.widget_chip0, R.id.widget_chip1,
                R.id.widget_chip2, R.id.widget_plus}) {
            // Palette text on the theme's background.
            r.setTextColor(target, palette[1]);
            r.setInt(target, "setBackgroundResource", Appearance.background(theme));
        }
    }
}
