/*
 * Shows a device's recorded dial history as a vertical panel: a recording-status key per dial,
 * range buttons, a status line with a refresh button, and a content area rebuilt on each load.
 * load fetches the chosen range on SyncJob.EXEC and posts the response back to the UI thread. A
 * generation counter makes sure only the newest request, while the panel is attached, updates the
 * view. render then fills the content from the stored snapshot: the Chart view, or an empty-state
 * hint, then one summary card per dial and a hidden text table of readings.
 */
package us.rennoza.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

// User-facing recorded history: Canvas time chart, text readings table, dial key,
// time-weighted summary per dial and range selection.
final class HistoryPanel extends LinearLayout {
    private final String deviceId;
    private final JSONObject device;
    private final LinearLayout periods;
    private final Button retry;
    private final TextView status;
    private final LinearLayout content;
    private final String[] ranges = {"day", "week", "month", "year"};
    /**
     * Range sent to the server and used by Chart to pick time or date labels; it always holds one
     * of the ranges entries.
     */
    private String range = "day";
    /**
     * Incremented by each load and on detach; a callback whose captured number differs is stale
     * and is ignored.
     */
    private int generation;
    /**
     * Last successful response; it stays in place after a failed refresh, so the error text can
     * say the previous snapshot is still shown.
     */
    private JSONObject snapshot;
    private boolean loading;

    HistoryPanel(Context androidContext, JSONObject selectedDevice) {
        super(androidContext);
        device = selectedDevice;
        deviceId = device.optString("id");
        setOrientation(VERTICAL);
        copy(this, "Your moments, over time", 28);
        copy(this, "Only positions held steady for two minutes become readings. Changes restart the settling time; needle flutter is excluded.", 15);
        JSONObject settings = device.optJSONObject("settings");
        JSONArray dials = settings == null ? null : settings.optJSONArray("dials");
        boolean digital = "digital".equals(device.optString("kind"));
        StringBuilder key = new StringBuilder();
        // Devices without dialCount are treated as having two dials.
        for (int i = 0; i < device.optInt("dialCount", 2); i++) {
            if (i > 0) key.append(" · ");
            JSONObject dial = dials == null ? null : dials.optJSONObject(i);
            // Privacy wins over everything. Otherwise digital devices read historyEnabled from
            // each dial's own settings, and other kinds use the single device-wide flag.
            key.append(name(i)).append(": ").append(settings != null && settings.optBoolean("privacy") ? "paused in privacy" : (digital ? dial != null && dial.optBoolean("historyEnabled") : settings != null && settings.optBoolean("historyEnabled")) ? "recording settled positions" : "recording off");
        }
        copy(this, key.toString(), 14);
        content = new LinearLayout(androidContext); content.setOrientation(VERTICAL);
        periods = new LinearLayout(androidContext); addView(periods, new LayoutParams(-1, -2));
        // Labels capitalise the first letter, so "week" becomes "Week". Tapping the current range
        // does nothing. Any other range clears the snapshot and content before loading, so the old
        // range's data never sits under the new range's buttons. Weight 1 with zero width gives
        // every button an equal share.
        for (String option : ranges) { Button button = action(periods, option.substring(0, 1).toUpperCase(Locale.ROOT) + option.substring(1), () -> { if (!range.equals(option)) { range = option; snapshot = null; content.removeAllViews(); load(); } }); button.setContentDescription(option + " history"); button.setLayoutParams(new LayoutParams(0, -2, 1)); button.setTextSize(13); button.setPadding(0, margin(10), 0, margin(10)); button.setMinimumWidth(0); }
        status = copy(this, "", 14); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        retry = action(this, "Refresh history", this::load);
        addView(content, new LayoutParams(-1, -2));
        copy(this, digital ? "History uses saved server positions, including timers, even with the app closed. Unsaved edits, expired signals, privacy time, service interruptions and settling time are excluded. Each person chooses recording in their own dial settings. Invited partners can see recorded trends." : "History uses device reports, not measured shaft positions. Offline and settling time are excluded. Recording is optional in the website’s Connection settings.", 14);
    }

    /**
     * Each attach triggers a fresh load.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); load(); }
    /**
     * Bumping generation here makes any in-flight response drop itself rather than touch a
     * detached view.
     */
    @Override protected void onDetachedFromWindow() { generation++; loading = false; super.onDetachedFromWindow(); }

    /**
     * Converts dp to pixels; at density 2.5, margin(8) gives 20.
     */
    private int margin(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private TextView copy(LinearLayout parent, String value, int size) { TextView row = new TextView(getContext()); row.setText(value); row.setTextSize(size); row.setPadding(0, margin(8), 0, margin(8)); parent.addView(row, new LayoutParams(-1, -2)); return row; }
    private Button action(LinearLayout parent, String value, Runnable click) { Button button = new Button(getContext()); button.setText(value); button.setAllCaps(false); button.setMinHeight(margin(48)); button.setOnClickListener(view -> click.run()); parent.addView(button, new LayoutParams(-1, -2)); return button; }

    private void load() {
        // The request number and range are captured before the background work. A later click can
        // then change range without altering this request's URL or being overwritten by its
        // result.
        int request = ++generation; String rangeName = range; loading = true; retry.setEnabled(false); status.setText("Loading " + range + " history…");
        // Children of periods were added in the same order as ranges, so index i matches
        // ranges[i].
        for (int i = 0; i < periods.getChildCount(); i++) { View child = periods.getChildAt(i); child.setSelected(ranges[i].equals(range)); child.setTag(ranges[i].equals(range) ? "primary-action" : null); }
        // Applied again so the changed selected state and tags get restyled.
        Appearance.apply(this, Appearance.selected(getContext()));
        SyncJob.EXEC.execute(() -> {
            try {
                JSONObject response = new Api(getContext()).call("/devices/" + deviceId + "/history?range=" + rangeName, "GET", null);
                // post runs on the UI thread; the guard discards the result if a newer load
                // started or the panel left the window.
                post(() -> { if (request != generation || !isAttachedToWindow()) return; loading = false; snapshot = response; retry.setEnabled(true); status.setText("History refreshed " + clock(System.currentTimeMillis())); render(); });
            } catch (Exception error) {
                // Only the status and retry button change on failure; content and snapshot are
                // left untouched.
                post(() -> { if (request != generation || !isAttachedToWindow()) return; loading = false; retry.setEnabled(true); status.setText("Could not refresh history. " + (snapshot != null ? "Showing the previous snapshot. " : "") + (error.getMessage() == null ? "Try again." : error.getMessage())); });
            }
        });
    }

    /**
     * Falls back to a 1-based label, so index 0 without a configured label reads "Dial 1".
     */
    private String name(int dial) { JSONObject settings = device.optJSONObject("settings"); JSONArray dials = settings == null ? null : settings.optJSONArray("dials"); JSONObject item = dials == null ? null : dials.optJSONObject(dial); return item == null ? "Dial " + (dial + 1) : item.optString("label", "Dial " + (dial + 1)); }
    private static String percent(double value) { return String.format(Locale.getDefault(), "%.1f%%", value); }
    private static String clock(long value) { return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(value)); }
    /**
     * 45000 gives "45 sec", 150000 gives "2 min", and 5400000 (90 minutes) gives "1 hr 30 min";
     * seconds beyond whole minutes are dropped.
     */
    private static String duration(long value) { if (value < 60000) return (value / 1000) + " sec"; long minutes = value / 60000; return (minutes < 60 ? minutes + "" : (minutes / 60) + " hr " + (minutes % 60)) + " min"; }
    private void render() {
        content.removeAllViews();
        // The chart is shown only when at least one dial has a non-empty points array.
        JSONArray dials = snapshot.optJSONArray("dials"); boolean any = false; if (dials != null) for (int i = 0; i < dials.length(); i++) { JSONArray points = dials.optJSONObject(i).optJSONArray("points"); any |= points != null && points.length() > 0; }
        // The legend names a dashed second dial only when the snapshot has more than one dial
        // entry.
        if (any) { Chart chart = new Chart(getContext(), snapshot); chart.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); content.addView(chart, new LayoutParams(-1, margin(280))); copy(content, "Solid: " + name(0) + (dials.length() > 1 ? " · dashed: " + name(1) : "") + ". Lines show recorded time; gaps are blank.", 14); }
        else copy(content, "Room for your first moment. " + ("digital".equals(device.optString("kind")) ? "Enable Save settled history in your dial settings, then leave a saved position steady for two minutes." : "Enable settled history in the website’s Connection settings, then leave your connected meter steady for two minutes.") + " Try a longer period for earlier readings.", 18);
        LinearLayout table = new LinearLayout(getContext()); table.setOrientation(VERTICAL); table.setVisibility(View.GONE);
        if (dials != null) for (int i = 0; i < dials.length(); i++) {
            // Each card is titled by the entry's own dial field, falling back to its array
            // position.
            JSONObject item = dials.optJSONObject(i); JSONObject stats = item.optJSONObject("stats"); int dial = item.optInt("dial", i); LinearLayout summary = new LinearLayout(getContext()); summary.setOrientation(VERTICAL); summary.setTag("surface-card"); summary.setPadding(margin(16), margin(12), margin(16), margin(12)); LayoutParams cardLayout = new LayoutParams(-1, -2); cardLayout.topMargin = margin(12); content.addView(summary, cardLayout); copy(summary, name(dial), 22);
            // A missing stats object gives the empty message. %+ always prints a sign, so a change
            // of -2 shows "-2.0 pts". A zero recordedMs is shown as newly settled rather than "0
            // sec".
            if (stats == null) copy(summary, "No settled readings in this period", 15); else { copy(summary, percent(stats.optDouble("average")) + " average", 30); copy(summary, "Time-weighted · low " + percent(stats.optDouble("min")) + " · high " + percent(stats.optDouble("max")), 15); copy(summary, String.format(Locale.getDefault(), "%+.1f pts net change", stats.optDouble("change")) + " · " + (stats.optLong("recordedMs") > 0 ? duration(stats.optLong("recordedMs")) + " recorded" : "Newly settled · no duration yet"), 14); }
            // Every point becomes one row of the hidden text table, giving a readable alternative
            // to the chart, which is excluded from accessibility.
            JSONArray points = item.optJSONArray("points"); if (points != null) for (int p = 0; p < points.length(); p++) { JSONObject point = points.optJSONObject(p); copy(table, name(dial) + " · " + clock(point.optLong("time")) + "\nAverage " + percent(point.optDouble("value")) + " · low " + percent(point.optDouble("min")) + " · high " + percent(point.optDouble("max")) + " · " + duration(point.optLong("recordedMs")) + " recorded", 15); }
        }
        if (any) {
            // A no-op listener is set first because the real one must refer to readings itself,
            // and it is replaced on the next line.
            Button readings = action(content, "Show readings as text", () -> {});
            readings.setOnClickListener(view -> { boolean show = table.getVisibility() != VISIBLE; table.setVisibility(show ? VISIBLE : GONE); readings.setText(show ? "Hide readings" : "Show readings as text"); });
            // The table is attached only together with its toggle, so without points its rows are
            // never shown.
            content.addView(table, new LayoutParams(-1, -2));
        }
        copy(content, "Times use your phone’s time zone. Fast countdowns may not settle long enough to record.", 14);
        // Applied again so the freshly built views pick up the current palette.
        Appearance.apply(this, Appearance.selected(getContext()));
    }

    // Canvas chart of recorded segments per dial, with percent grid and start/end labels.
    private final class Chart extends View {
        private final JSONObject data; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Chart(Context context, JSONObject data) { super(context); this.data = data; }
        @Override protected void onDraw(Canvas canvas) {
            // The plot area leaves 42dp on the left for the percent labels and 42dp at the bottom
            // for the start and end labels.
            super.onDraw(canvas); int[] palette = WidgetArt.PALETTES[Appearance.selected(getContext())]; float left = margin(42), right = getWidth() - margin(10), top = margin(16), bottom = getHeight() - margin(42);
            paint.setTypeface(getResources().getFont(R.font.brand_body)); paint.setTextSize(margin(12)); paint.setStrokeWidth(margin(1));
            RectF panel = new RectF(left - margin(36), top - margin(8), right + margin(4), bottom + margin(34));
            paint.setStyle(Paint.Style.FILL); paint.setColor(Appearance.mix(palette[0], palette[1], .05f)); canvas.drawRoundRect(panel, margin(8), margin(8), paint);
            paint.setStyle(Paint.Style.STROKE); paint.setColor(Appearance.mix(palette[0], palette[2], .22f)); paint.setStrokeWidth(margin(1)); canvas.drawRoundRect(panel, margin(8), margin(8), paint);
            paint.setStyle(Paint.Style.FILL);
            // Grid lines sit at 0, 25, 50, 75 and 100 percent. With top 16 and bottom 238, a value
            // of 50 lands at y = 238 - 222 * 0.5 = 127.
            for (int value = 0; value <= 100; value += 25) { float y = bottom - (bottom - top) * value / 100f; paint.setColor(Appearance.mix(palette[0], palette[1], .15f)); canvas.drawLine(left, y, right, y, paint); paint.setColor(palette[1]); canvas.drawText(value + "%", 0, y + margin(4), paint); }
            // span is at least 1, so a snapshot whose start equals end does not divide by zero.
            long start = data.optLong("start"), end = data.optLong("end"); double span = Math.max(1, end - start); JSONArray dials = data.optJSONArray("dials");
            // Dial 0 is drawn solid in palette[2] and any other dial dashed in palette[1]. Each
            // point fixes a height, and each of its segments is a horizontal line across its time
            // range, with a dot at the midpoint. With start 0, end 1000, left 100 and right 500, a
            // segment from 250 to 750 runs from x 200 to 400.
            if (dials != null) for (int i = 0; i < dials.length(); i++) { JSONObject dial = dials.optJSONObject(i); int which = dial.optInt("dial", i); paint.setColor(which == 0 ? palette[2] : palette[1]); paint.setStrokeWidth(margin(2)); paint.setPathEffect(which == 0 ? null : new DashPathEffect(new float[]{margin(5), margin(4)}, 0)); JSONArray points = dial.optJSONArray("points"); if (points != null) for (int point = 0; point < points.length(); point++) { JSONObject value = points.optJSONObject(point); float y = bottom - (bottom - top) * (float) value.optDouble("value") / 100f; JSONArray segments = value.optJSONArray("segments"); if (segments != null) for (int part = 0; part < segments.length(); part++) { JSONObject segment = segments.optJSONObject(part); float x1 = left + (float) ((segment.optLong("start") - start) / span) * (right - left); float x2 = left + (float) ((segment.optLong("end") - start) / span) * (right - left); canvas.drawLine(x1, y, x2, y, paint); canvas.drawCircle((x1 + x2) / 2, y, margin(3), paint); } } }
            // The dash effect is cleared so the labels are drawn plainly. The day range labels
            // times and longer ranges label dates. The end label is right-aligned by subtracting
            // its measured width.
            paint.setPathEffect(null); paint.setColor(palette[1]); paint.setStrokeWidth(margin(1)); String starts = (range.equals("day") ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.SHORT)).format(new Date(start)), finish = (range.equals("day") ? DateFormat.getTimeInstance(DateFormat.SHORT) : DateFormat.getDateInstance(DateFormat.SHORT)).format(new Date(end)); canvas.drawText(starts, left, bottom + margin(28), paint); canvas.drawText(finish, right - paint.measureText(finish), bottom + margin(28), paint);
        }
    }
}
