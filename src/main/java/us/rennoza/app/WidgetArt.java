/*
 * Draws dial widget artwork from a JSON state object onto an Android Canvas or a new ARGB bitmap.
 * The public entry points clamp the theme index and the bitmap size, then route by a size code: 2
 * is one dial, 1 is a stacked pair, 0 is a pair whose orientation is chosen from the aspect ratio,
 * 3 is two overlapping round dials, and 4 is a compact pill badge; edgeToEdge also routes the
 * WidgetExtras compass and large codes. Live renders first replace the state with
 * DisplaySnapshot.at for the current time, and a dialCount of 1 forces the one-dial layout. Each
 * dial takes its label from settings.dials and its value and active flag from effective.values and
 * effective.dialActive, resolves its look through GaugeLook.resolve, and is drawn by
 * RoundInstrumentArt, InstrumentArt or miniDial.
 */
package us.rennoza.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds only static methods and the shared palette table, so there is no render state kept between
 * calls.
 */
final class WidgetArt {
    // Per-theme colours: face, ink, trim.
    static final int[][] PALETTES = {
        {0xFFF5EFDF, 0xFF26382E, 0xFFB79455},
        {0xFF172923, 0xFFF6ECD7, 0xFFCBA766},
        {0xFF392920, 0xFFFFEED4, 0xFFC29861},
        {0xFF17172D, 0xFF75FFD0, 0xFFA991FF},
        {0xFF39291E, 0xFFF8D99B, 0xFFC29458},
        {0xFF103B68, 0xFFE4F5FF, 0xFFA7DBF5},
        {0xFFE9DDC9, 0xFF403324, 0xFF87602E},
        {0xFF181D21, 0xFFF5E9CD, 0xFFD2AF65},
        {0xFFE7ECDC, 0xFF294139, 0xFF8D713D},
        {0xFFF0EBDF, 0xFF242727, 0xFFA6322C},
        {0xFF112C3B, 0xFFF5ECD8, 0xFFCFAD6B},
        {0xFF1D2324, 0xFFE9EFD7, 0xFFE6AC65},
        {0xFF151E37, 0xFFEDF0FF, 0xFFBBC9ED},
        {0xFFEEE5D5, 0xFF453B32, 0xFF9D4033},
        {0xFFEDF0ED, 0xFF244B76, 0xFF315D91},
        {0xFFD5D8D0, 0xFF273730, 0xFF38654D},
        {0xFFFCF8ED, 0xFF104763, 0xFFB99451},
        {0xFFF3F6FA, 0xFF142438, 0xFF3972A0},
        {0xFF090E19, 0xFFEDF4FF, 0xFF84C7D9},
        {0xFF101421, 0xFFF5F3FF, 0xFFBDB4FF},
        {0xFFF4F3EF, 0xFF242D35, 0xFF796F5C},
        {0xFFE7E9EC, 0xFF202833, 0xFF627082},
        {0xFF111828, 0xFFF5F8FF, 0xFFA1CF83},
    };

    /**
     * Returns the dial object at the given slot, or null when anything along the path fails,
     * including a null state, a missing key or an out-of-range slot, because every exception is
     * caught.
     */
    private static JSONObject readDial(JSONObject s, int slot) {
        try { return s.getJSONObject("settings").getJSONArray("dials").getJSONObject(slot); }
        catch (Exception e) { return null; }
    }

    /**
     * Defaults the size code to 1, the vertically stacked pair.
     */
    static Bitmap readable(JSONObject s, int localSlot, int style, int width, int height) {
        return readable(s, localSlot, style, width, height, 1);
    }
    /**
     * Clamps width to 240..1000 and height to 100..1200 and draws at the clamped size without
     * rescaling; for example, a 2000x50 request gives a 1000x100 bitmap. Drawing goes through the
     * non-preview path, so the live snapshot is applied.
     */
    static Bitmap readable(JSONObject s, int localSlot, int style, int width, int height, int size) {
        int safeStyle = Math.max(0, Math.min(PALETTES.length - 1, style));
        int w = Math.max(240, Math.min(1000, width)), h = Math.max(100, Math.min(1200, height));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        paint(new Canvas(out), s, localSlot, safeStyle, w, h, size);
        return out;
    }

    /**
     * Non-preview call, so paint swaps in the current DisplaySnapshot before drawing.
     */
    static void paint(Canvas out, JSONObject s, int localSlot, int originalStyle, int width, int height, int size) {
        paint(out, s, localSlot, originalStyle, width, height, size, false);
    }

    /**
     * Passes null and -1 so the saved shape and needle are used.
     */
    static void paint(Canvas out, JSONObject s, int localSlot, int originalStyle, int width, int height, int size,
                      boolean preview) {
        paint(out, s, localSlot, originalStyle, width, height, size, preview, null, -1);
    }

    /** shapeOverride and needleOverride are handed to GaugeLook.resolve
     *  for this render; null and -1 leave the saved look. */
    static void paint(Canvas out, JSONObject s, int localSlot, int theme, int width,
                      int height, int size, boolean preview, String shapeOverride, int needleOverride) {
        // Previews draw the given state as-is; live renders use the current snapshot.
        if (!preview) s = DisplaySnapshot.at(s, System.currentTimeMillis());
        // A one-dial container always renders in the single-dial composition.
        if (s != null && s.optInt("dialCount", 2) == 1) { size = 2; localSlot = 0; }

        // The interlocking and badge layouts get -1 as theme override, so the theme passed here
        // serves only as their base style.
        if (size == 3) { paintInterlocking(out, s, localSlot, theme, width, height, shapeOverride, needleOverride, -1); return; }
        if (size == 4) { paintCompactBadge(out, s, localSlot, theme, width, height, shapeOverride, needleOverride, -1); return; }
        Canvas c = out;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        // Pair cells stack when size is 1 or the surface is taller than 0.95 of its width; for
        // example, 400x400 gives two 400x200 cells, while 800x300 gives two 400x300 cells side by
        // side.
        boolean one = size == 2;
        boolean stacked = !one && (size == 1 || height / (float) width > 0.95f);
        float w = one || stacked ? width : width / 2f;
        float h = stacked ? height / 2f : height;
        JSONObject settings = s == null ? null : s.optJSONObject("settings");
        JSONObject live = s == null ? null : s.optJSONObject("effective");
        boolean hidden = settings != null && settings.optBoolean("privacy");
        for (int slot = 0; slot < (one ? 1 : 2); slot++) {
            c.save();
            c.translate(stacked ? 0 : slot * w, stacked ? slot * h : 0);
            // Slot 0 always shows the local dial and slot 1 the other one, which assumes localSlot
            // is 0 or 1.
            int owner = slot == 0 ? localSlot : 1 - localSlot;
            // Each dial's resolved theme becomes the base theme for the next one.
            GaugeLook look = GaugeLook.resolve(s, owner, theme,
                NeedleStyle.selected(), shapeOverride, -1, needleOverride);
            theme = look.theme;
            float value = 0; boolean active = false;
            String label = slot == 0 ? "Your dial" : "Partner";
            // The reads share one try block, so the first missing key or null object stops the
            // rest: if values is absent the label is still read but value stays 0 and the dial
            // stays inactive. Privacy mode forces every dial inactive.
            try {
                label = settings.getJSONArray("dials").getJSONObject(owner).optString("label", label);
                value = (float) live.getJSONArray("values").getDouble(owner);
                active = live.getJSONArray("dialActive").getBoolean(owner) && !hidden;
            } catch (Exception ignored) {}
            // Computed before the shape branch because the round and modern faces draw it
            // themselves; the plain face path computes it again further down.
            String readout = GaugeLook.readout(s, owner, value, active, hidden);
            if ("round".equals(look.shape)) {
                // Round face fills the cell, leaving a 4px margin.
                float d = Math.min(w, h) - 8;
                RoundInstrumentArt.draw(c, w / 2f, h / 2f, d, value, active,
                    look.theme, look.needle, label, readout);
                c.restore();
                continue;
            }
            // Modern square faces draw their own label and readout; the
            // others get a label above and the readout below the gauge.
            if (ModernInstrumentArt.modern(theme)) {
                // Fits a 260 by 165 unit frame into the cell, with the gauge centre 135 units down
                // and a 106 unit radius; for a 400x200 cell u is min(1.538, 1.212) = 1.212, so the
                // centre sits 163.6 px down and the radius is 128.5 px.
                float u = Math.min(w / 260f, h / 165f);
                InstrumentArt.draw(c, w / 2f, (h - 165f * u) / 2f + 135f * u,
                    u * 106f, value, active, theme, label, readout, look.needle);
                c.restore();
                continue;
            }
            // Title size is 6.5% of the width or 10% of the height, whichever is smaller, clamped
            // to 13..32; a 400x200 cell gives min(26, 20) = 20.
            float title = Math.min(32, Math.max(13, Math.min(w * .065f, h * .1f)));
            p.setColor(PALETTES[theme][1]);
            p.setTypeface(theme == 3 || theme == 5 ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium", Typeface.NORMAL));
            p.setTextAlign(Paint.Align.CENTER); p.setTextSize(title);
            while (p.measureText(label) > w - 24 && label.length() > 2) label = label.substring(0, label.length() - 2) + "…";
            c.drawText(label, w / 2f, title + 3, p);
            float gaugeW = w - 20;
            // Reserves 3.2 title heights plus 14 px for the title and readout. For a 400x200 cell
            // with title 20, gaugeH is 122, radius is min(154.9, 78.4) = 78.4, u is 0.74 and cy is
            // 129.8, which puts the readout baseline near 174.8.
            float gaugeH = h - title * 3.2f - 14;
            float radius = Math.max(10, Math.min(gaugeW * 106f / 260f, gaugeH * 106f / 165f));
            float u = radius / 106f;
            float cy = title + 10 + radius * 135f / 106f;
            // Label and readout are passed as null so InstrumentArt draws the bare gauge while the
            // text is drawn here.
            InstrumentArt.draw(c, w / 2f, cy, radius, value, active, theme, null, null, look.needle);
            p.setTextSize(title * 1.25f);
            p.setTypeface(theme == 3 ? Typeface.MONOSPACE : Typeface.create("sans-serif-medium", Typeface.NORMAL));
            c.drawText(GaugeLook.readout(s, owner, value, active, hidden), w / 2f,
                cy + 23 * u + title * 1.4f, p);
            c.restore();
        }
    }

    /**
     * 1000x390 with size 0 has an aspect of 0.39, so the two dials are laid out side by side in
     * 500x390 cells.
     */
    static Bitmap bitmap(JSONObject s, int localSlot, int style) {
        return readable(s, localSlot, style, 1000, 390, 0);
    }

    // Gauge scale for a tile: single dial, stacked pair, or the larger of
    // stacked and side-by-side.
    static float widgetScale(float w, float h, int size) {
        // For example, a 400x400 tile gives stacked min(1.538, 1.212) = 1.212 and side min(0.769,
        // 2.42) = 0.769, so size 0 uses the stacked scale 1.212.
        if (size == 2) return Math.min(w / 260f, h / 165f);
        float stacked = Math.min(w / 260f, h / 330f);
        float side = Math.min(w / 520f, h / 165f);
        return size == 1 ? stacked : Math.max(stacked, side);
    }

    // Largest artwork size; bigger surfaces are scaled down to fit.
    private static final int CAP_W = 1000, CAP_H = 1200;

    /** Edge-to-edge widget art at the given surface size, scaled down
     *  to fit within CAP_W x CAP_H. */
    static Bitmap edgeToEdge(JSONObject s, int localSlot, int style,
                             int surfaceW, int surfaceH, int size) {
        // Keeps the saved shape, needle and theme by passing null and -1 for all overrides.
        return edgeToEdge(s, localSlot, style, surfaceW, surfaceH, size, null, -1, -1);
    }

    static Bitmap edgeToEdge(JSONObject s, int localSlot, int style,
                             int surfaceW, int surfaceH, int size, String shapeOverride,
                             int needleOverride) {
        // A themeOverride of -1 keeps each dial's own theme.
        return edgeToEdge(s, localSlot, style, surfaceW, surfaceH, size, shapeOverride, needleOverride, -1);
    }

    /** shapeOverride and needleOverride as in paint(); themeOverride
     *  recolors (-1 keeps the face's own theme). */
    static Bitmap edgeToEdge(JSONObject s, int localSlot, int style,
                             int surfaceW, int surfaceH, int size, String shapeOverride,
                             int needleOverride, int themeOverride) {
        // One snapshot drives every composition and decoration.
        s = DisplaySnapshot.at(s, System.currentTimeMillis());
        // Single-dial state replaces the size code with 2 before the dispatch below, so the
        // interlocking and badge codes are ignored for it.
        if (s != null && s.optInt("dialCount", 2) == 1) {
            size = 2;
            localSlot = 0;
        }
        int w = Math.max(1, surfaceW), h = Math.max(1, surfaceH);
        int safeStyle = Math.max(0, Math.min(PALETTES.length - 1, style));
        // Uses one factor of at most 1 for both axes, so aspect is kept and small surfaces are
        // never enlarged; 2000x1800 gives min(0.5, 0.667) = 0.5 and a 1000x900 bitmap.
        float cap = Math.min(1f, Math.min(CAP_W / (float) w, CAP_H / (float) h));
        w = Math.max(1, Math.round(w * cap));
        h = Math.max(1, Math.round(h * cap));
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // Returns the same bitmap it was given after the interlocking layout draws into c.
        if (size == 3) return renderInterlocking(
            c, out, s, localSlot, safeStyle, w, h, shapeOverride, needleOverride, themeOverride);
        if (size == 4) return renderCompactBadge(c, out, s, localSlot, safeStyle,
            w, h, shapeOverride, needleOverride, themeOverride);
        if (size == WidgetExtras.COMPASS) { WidgetExtras.compass(c, s, localSlot, safeStyle, w, h,
            shapeOverride, needleOverride, themeOverride); return out; }
        if (size == WidgetExtras.LARGE) {
            // The large preview takes the theme override when one is set.
            WidgetExtras.largePreview(c, s, localSlot, GaugeLook.clampTheme(
                themeOverride >= 0 ? themeOverride : safeStyle), w, h);
            return out;
        }
        // After the special codes, any size above 4 falls back to 0; negative codes already behave
        // like 0 in the layout test below.
        if (size > 4) size = 0;
        // Collects each dial's position in bitmap coordinates so decorations can be drawn once
        // after all dials.
        List<WidgetExtras.Dial> marks = new ArrayList<>();
        boolean one = size == 2;
        // Stacks exactly when the stacked scale is at least the side-by-side scale, the same
        // comparison widgetScale uses, so fit is the scale of the chosen layout; ties go to
        // stacked.
        boolean stacked = !one && (size == 1
            || Math.min(w / 260f, h / 330f) >= Math.min(w / 520f, h / 165f));
        float cellW = one || stacked ? w : w / 2f, cellH = stacked ? h / 2f : h;
        // For a stacked pair, h/330 times 165 equals h/2, so the frame scaled by fit fits each
        // half-height cell.
        float fit = widgetScale(w, h, size);
        JSONObject settings = s == null ? null : s.optJSONObject("settings");
        JSONObject live = s == null ? null : s.optJSONObject("effective");
        boolean hidden = settings != null && settings.optBoolean("privacy");
        for (int slot = 0; slot < (one ? 1 : 2); slot++) {
            int owner = slot == 0 ? localSlot : 1 - localSlot;
            String label = slot == 0 ? "Your dial" : "Partner";
            float value = 0; boolean active = false;
            try {
                label = settings.getJSONArray("dials").getJSONObject(owner).optString("label", label);
                value = (float) live.getJSONArray("values").getDouble(owner);
                active = live.getJSONArray("dialActive").getBoolean(owner) && !hidden;
            } catch (Exception ignored) {}
            c.save();
            c.translate(stacked ? 0 : slot * cellW, stacked ? slot * cellH : 0);
            // Unlike paint, every dial starts from safeStyle and receives the theme override, so
            // one dial's theme does not affect the other.
            GaugeLook look = GaugeLook.resolve(s, owner, safeStyle,
                NeedleStyle.selected(), shapeOverride, themeOverride, needleOverride);
            String readout = GaugeLook.readout(s, owner, value, active, hidden);
            // Repeats the translate offsets because marks must be in bitmap coordinates, while
            // drawing after translate is cell-local.
            float ox = stacked ? 0 : slot * cellW, oy = stacked ? slot * cellH : 0;
            if ("round".equals(look.shape)) {
                float d = Math.min(cellW, cellH) - 8;
                RoundInstrumentArt.draw(c, cellW / 2f, cellH / 2f, d, value, active,
                    look.theme, look.needle, label, readout);
                // The last argument is the diameter here and the scale fit in the square branch;
                // the true or false flag tells them apart.
                marks.add(new WidgetExtras.Dial(
                    owner, true, ox + cellW / 2f, oy + cellH / 2f, d));
            } else {
                InstrumentArt.draw(c, cellW / 2f,
                    135f * fit + (cellH - 165f * fit) / 2f, 106f * fit, value, active,
                    look.theme, label, readout, look.needle);
                marks.add(new WidgetExtras.Dial(owner, false, ox + cellW / 2f,
                    (cellH - 165f * fit) / 2f + oy + 135f * fit, fit));
            }
            c.restore();
        }
        // Runs after every restore, so decorations draw in untranslated bitmap coordinates using
        // the collected marks.
        WidgetExtras.decorate(c, s, marks, System.currentTimeMillis());
        return out;
    }

    /**
     * Draws into target and returns output unchanged, so target must be a canvas backed by output.
     */
    static Bitmap renderInterlocking(Canvas target, Bitmap output,
                                     JSONObject s, int localSlot, int style,
                                     int w, int h, String shapeOverride,
                                     int needleOverride, int themeOverride) {
        paintInterlocking(target, s, localSlot, style, w, h, shapeOverride,
            needleOverride, themeOverride);
        return output;
    }

    static void paintInterlocking(Canvas target, JSONObject s,
                                  int localSlot, int style, int w, int h,
                                  String shapeOverride, int needleOverride, int themeOverride) {
        JSONObject settings = s == null ? null : s.optJSONObject("settings");
        JSONObject live = s == null ? null : s.optJSONObject("effective");
        boolean hidden = settings != null && settings.optBoolean("privacy");
        // A null state or a missing count is treated as two dials.
        int dialCount = s == null ? 2 : s.optInt("dialCount", 2);

        // One dial always uses the round face centred in the bitmap, with 8 px of margin per side
        // and a minimum size of 20; the resolved look supplies only its theme and needle.
        if (dialCount == 1) {
            int owner = 0;
            String label = "Gauge";
            float value = 0f;
            boolean active = false;
            try {
                label = settings.getJSONArray("dials").getJSONObject(owner)
                    .optString("label", label);
                value = (float) live.getJSONArray("values").getDouble(owner);
                active = live.getJSONArray("dialActive").getBoolean(owner) && !hidden;
            } catch (Exception ignored) {}
            GaugeLook look = GaugeLook.resolve(s, owner, style, NeedleStyle.selected(),
                shapeOverride, themeOverride, needleOverride);
            String readout = GaugeLook.readout(s, owner, value, active, hidden);
            float size = Math.max(20f, Math.min(w - 16f, h - 16f));
            RoundInstrumentArt.draw(target, w / 2f, h / 2f, size, value, active,
                look.theme, look.needle, label, readout);
            return;
        }

        int yourSlot = localSlot, partnerSlot = 1 - localSlot;
        String yourLabel = "Your dial", partnerLabel = "Partner";
        float yourValue = 0f, partnerValue = 0f;
        boolean yourActive = false, partnerActive = false;
        // Separate try blocks keep a failed read for one dial from resetting the other dial's
        // label, value and flag.
        try {
            yourLabel = settings.getJSONArray("dials").getJSONObject(yourSlot)
                .optString("label", yourLabel);
            yourValue = (float) live.getJSONArray("values").getDouble(yourSlot);
            yourActive = live.getJSONArray("dialActive").getBoolean(yourSlot) && !hidden;
        } catch (Exception ignored) {}
        try {
            partnerLabel = settings.getJSONArray("dials").getJSONObject(partnerSlot)
                .optString("label", partnerLabel);
            partnerValue = (float) live.getJSONArray("values").getDouble(partnerSlot);
            partnerActive = live.getJSONArray("dialActive").getBoolean(partnerSlot) && !hidden;
        } catch (Exception ignored) {}

        GaugeLook yourLookStyle = GaugeLook.resolve(s, yourSlot, style,
            NeedleStyle.selected(), shapeOverride, themeOverride, needleOverride);
        GaugeLook partnerLookStyle = GaugeLook.resolve(s, partnerSlot, style,
            NeedleStyle.selected(), shapeOverride, themeOverride, needleOverride);
        String yourReadout = GaugeLook.readout(s, yourSlot, yourValue, yourActive, hidden);
        String partnerReadout = GaugeLook.readout(s, partnerSlot,
            partnerValue, partnerActive, hidden);
        // Dials are placed vertically only when the bitmap is more than 1.18 times as tall as it
        // is wide.
        boolean vertical = h > w * 1.18f;
        float margin = Math.max(8f, Math.min(w, h) * 0.045f);
        float diameter;
        float partnerX, partnerY, yourX, yourY;
        // The centres sit 0.8 diameters apart, so the pair spans 1.8 diameters along the main
        // axis. For a horizontal 400x200 bitmap, margin is 9, diameter is min(182, 212.2) = 182,
        // and the centres are at x 127.2 and 272.8, spanning 36.2 to 363.8.
        if (vertical) {
            diameter = Math.max(30f, Math.min(
                w - margin * 2f, (h - margin * 2f) / 1.8f));
            float offset = diameter * 0.80f;
            yourX = w / 2f; yourY = (h - offset) / 2f;
            partnerX = w / 2f; partnerY = (h + offset) / 2f;
        } else {
            diameter = Math.max(30f, Math.min(
                h - margin * 2f, (w - margin * 2f) / 1.8f));
            float offset = diameter * 0.80f;
            yourX = (w - offset) / 2f; yourY = h / 2f;
            partnerX = (w + offset) / 2f; partnerY = h / 2f;
        }

        // The partner dial is drawn first so the local dial, drawn later, overlaps it.
        RoundInstrumentArt.draw(target, partnerX, partnerY, diameter, partnerValue,
            partnerActive, partnerLookStyle.theme, partnerLookStyle.needle,
            partnerLabel, partnerReadout);
        WidgetExtras.Dial partner = new WidgetExtras.Dial(
            partnerSlot, true, partnerX, partnerY, diameter);
        WidgetExtras.Dial your = new WidgetExtras.Dial(
            yourSlot, true, yourX, yourY, diameter);
        // One timestamp is shared by both decorateDial calls so both dials are decorated for the
        // same instant.
        long decorationInstant = System.currentTimeMillis();
        WidgetExtras.decorateDial(target, s, partner, decorationInstant);
        // Shadow of the upper dial on the partner dial beneath it; skipped
        // in simple visual quality.
        if (!VisualQuality.simple()) {
            // The gradient keeps alpha 0x38 out to the local dial's radius, then fades to
            // transparent over shadowRadius. For diameter 182, shadowRadius is 8.19 and the fade
            // starts at 91 / 99.19 = 0.917. The tint is the partner's face colour mixed toward
            // black, with its alpha bits cleared so alpha comes only from the OR.
            float shadowRadius = Math.max(3f, diameter * 0.045f);
            float shadowX = yourX + (vertical ? 0f : diameter * 0.012f);
            float shadowY = yourY + diameter * 0.016f;
            int tint = Appearance.mix(PALETTES[partnerLookStyle.theme][0],
                0xFF000000, 0.72f) & 0x00FFFFFF;
            Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            float usable = diameter / 2f / (diameter / 2f + shadowRadius);
            shadow.setShader(new RadialGradient(shadowX, shadowY,
                diameter / 2f + shadowRadius, new int[]{
                tint | 0x38000000, tint | 0x38000000, tint},
                new float[]{0f, usable, 1f}, Shader.TileMode.CLAMP));
            // The clip confines the shadow to the partner's circle, so nothing darkens the
            // background around it.
            Path seat = new Path();
            seat.addCircle(partnerX, partnerY, diameter / 2f, Path.Direction.CW);
            target.save();
            target.clipPath(seat);
            target.drawCircle(shadowX, shadowY,
                diameter / 2f + shadowRadius, shadow);
            target.restore();
        }
        // Drawing the local dial after the shadow covers the shadow within its own circle, leaving
        // only the offset rim visible on the partner.
        RoundInstrumentArt.draw(target, yourX, yourY, diameter, yourValue,
            yourActive, yourLookStyle.theme, yourLookStyle.needle,
            yourLabel, yourReadout);
        WidgetExtras.decorateDial(target, s, your, decorationInstant);
        // Shared decorations come last, after both dials and their individual decorations.
        WidgetExtras.decorateShared(target, s, your, partner);
    }

    /**
     * Draws into target and returns output unchanged; target must be backed by output.
     */
    static Bitmap renderCompactBadge(Canvas target, Bitmap output, JSONObject s,
                                     int localSlot, int style, int w, int h,
                                     String shapeOverride, int needleOverride, int themeOverride) {
        paintCompactBadge(target, s, localSlot, style, w, h, shapeOverride,
            needleOverride, themeOverride);
        return output;
    }

    static void paintCompactBadge(Canvas target, JSONObject s,
                                  int localSlot, int style, int w, int h,
                                  String shapeOverride, int needleOverride, int themeOverride) {
        JSONObject settings = s == null ? null : s.optJSONObject("settings");
        JSONObject live = s == null ? null : s.optJSONObject("effective");
        boolean hidden = settings != null && settings.optBoolean("privacy");
        // A single dial always reads slot 0, whatever localSlot was passed.
        boolean single = (s == null ? 2 : s.optInt("dialCount", 2)) == 1;
        if (single) localSlot = 0;
        // Only the pill's own colours use this clamped override; each mini dial still resolves its
        // theme from style and the override through GaugeLook.resolve.
        int safeStyle = GaugeLook.clampTheme(themeOverride >= 0 ? themeOverride : style);
        int[] palette = PALETTES[safeStyle];
        Canvas c = target;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The pill height is 36% of its width for one dial or 24% for two, limited to the padded
        // height with a floor of 24, and the radius of half the height makes the ends fully round.
        // For a 400x200 pair, pad is 8, bw is 384, bh is 92.16 and top is 53.92.
        float pad = Math.max(4f, h * 0.04f);
        float bw = w - pad * 2f;
        float wanted = single ? bw * 0.36f : bw * 0.24f;
        float bh = Math.max(24f, Math.min(h - pad * 2f, wanted));
        float left = (w - bw) / 2f, top = (h - bh) / 2f;
        float radius = bh / 2f;

        p.setStyle(Paint.Style.FILL);
        p.setColor(Appearance.mix(palette[0], palette[1], 0.06f));
        c.drawRoundRect(left, top, left + bw, top + bh, radius, radius, p);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(Math.max(1.5f, bh * 0.025f));
        p.setColor(palette[2]);
        // Insetting by half the stroke keeps the border inside the filled shape rather than
        // straddling its edge.
        float inset = p.getStrokeWidth() / 2f;
        c.drawRoundRect(left + inset, top + inset, left + bw - inset,
            top + bh - inset, radius - inset, radius - inset, p);
        int cells = single ? 1 : 2;
        float cellW = bw / cells;
        // The divider sits at the cell boundary and covers the middle 60% of the pill height.
        if (!single) {
            p.setStrokeWidth(Math.max(1f, bh * 0.012f));
            p.setColor(Appearance.mix(palette[0], palette[1], 0.22f));
            c.drawLine(left + cellW, top + bh * 0.20f, left + cellW,
                top + bh * 0.80f, p);
        }

        for (int slot = 0; slot < cells; slot++) {
            int owner = slot == 0 ? localSlot : 1 - localSlot;
            String label = slot == 0 ? "Your dial" : "Partner";
            float value = 0f; boolean active = false;
            try {
                label = settings.getJSONArray("dials").getJSONObject(owner)
                    .optString("label", label);
                value = (float) live.getJSONArray("values").getDouble(owner);
                active = live.getJSONArray("dialActive").getBoolean(owner) && !hidden;
            } catch (Exception ignored) {}
            GaugeLook look = GaugeLook.resolve(s, owner, style, NeedleStyle.selected(),
                shapeOverride, themeOverride, needleOverride);
            String readout = GaugeLook.readout(s, owner, value, active, hidden);
            float cellLeft = left + slot * cellW;
            float dial = bh * 0.64f;
            // The first dial is centred one radius from the left edge so it sits in the rounded
            // end; later cells place it 0.42 of the height into the cell.
            float dialCx = cellLeft + (slot == 0 ? radius : bh * 0.42f);
            float dialCy = top + bh / 2f;
            miniDial(c, p, dialCx, dialCy, dial, value, active, look.theme);

            float textLeft = dialCx + dial / 2f + bh * 0.08f;
            // The last cell leaves 0.45 of a radius clear of the rounded end; other cells leave
            // 0.10 of the height before the divider.
            float textRight = cellLeft + cellW
                - (slot == cells - 1 ? radius * 0.45f : bh * 0.10f);
            float textW = Math.max(10f, textRight - textLeft);
            String valueText = readout, unit = "";
            // Strips the ten-character suffix and shows " left" instead, so "3h remaining" becomes
            // "3h left".
            if (valueText.endsWith(" remaining")) {
                valueText = valueText.substring(0, valueText.length() - 10);
                unit = " left";
            }
            p.setStyle(Paint.Style.FILL);
            p.setTextAlign(Paint.Align.LEFT);
            p.setColor(palette[1]);
            p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            float valueSize = bh * 0.40f;
            p.setTextSize(valueSize);
            String full = valueText + unit;
            // Shrinks the value text by 8% per step while it is too wide, stopping at 0.24 of the
            // pill height; fitText then truncates anything still too wide.
            while (p.measureText(full) > textW && valueSize > bh * 0.24f) {
                valueSize *= 0.92f; p.setTextSize(valueSize);
            }
            full = fitText(p, full, textW);
            c.drawText(full, textLeft, dialCy + valueSize * 0.12f, p);

            p.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            // The label starts at 0.18 of the height and shrinks by 6% per step until it fits or
            // is no longer above 0.15 of the height.
            float labelSize = Math.max(bh * 0.18f, 1f);
            while (true) {
                p.setTextSize(labelSize);
                if (!(p.measureText(label) > textW) || !(labelSize > bh * 0.15f)) break;
                labelSize *= 0.94f;
            }
            p.setColor(Appearance.mix(palette[0], palette[1], 0.78f));
            // The label baseline sits 0.24 of the pill height below the value baseline.
            c.drawText(fitText(p, label, textW), textLeft,
                dialCy + valueSize * 0.12f + bh * 0.24f, p);
        }
    }

    /**
     * Draws a trim ring and face, then 30 arcs of 9 degrees from 135 degrees spanning 270 degrees;
     * each arc is 9.4 degrees so neighbours overlap without gaps. Colours are sampled evenly from
     * GaugeView.color over 0..100, and inactive dials draw the track at alpha 0x50 with no needle.
     * Value is clamped to 0..100 and mapped to 135 + 2.7 times value degrees, so 50 gives 270
     * degrees, pointing straight up on the y-down canvas.
     */
    static void miniDial(Canvas c, Paint p, float cx, float cy, float size,
                         float value, boolean active, int style) {
        int[] palette = PALETTES[GaugeLook.clampTheme(style)];
        float r = size / 2f;
        // The paint is shared with the caller, so any shader left on it is cleared first.
        p.setShader(null);
        p.setStyle(Paint.Style.FILL);
        p.setColor(palette[2]);
        c.drawCircle(cx, cy, r, p);
        p.setColor(Appearance.mix(palette[0], Color.WHITE, 0.04f));
        c.drawCircle(cx, cy, r * 0.90f, p);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStrokeWidth(r * 0.15f);
        float band = r * 0.68f;
        RectF track = new RectF(cx - band, cy - band, cx + band, cy + band);
        for (int i = 0; i < 30; i++) {
            p.setColor(GaugeView.color(i * 100f / 29f));
            p.setAlpha(active ? 0xE6 : 0x50);
            c.drawArc(track, 135 + i * 9, 9.4f, false, p);
        }
        // Restores full opacity after the translucent track so later fills on the shared paint are
        // opaque.
        p.setAlpha(0xFF);
        if (active) {
            double angle = Math.toRadians(135 +
                Math.max(0, Math.min(100, value)) * 2.70);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeWidth(Math.max(1.5f, r * 0.09f));
            p.setColor(palette[1]);
            c.drawLine(cx - (float) Math.cos(angle) * r * .14f,
                cy - (float) Math.sin(angle) * r * .14f,
                cx + (float) Math.cos(angle) * r * .74f,
                cy + (float) Math.sin(angle) * r * .74f, p);
        }
        // Leaves the shared paint in fill style with butt caps, the state the badge text drawing
        // continues from.
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(palette[2]);
        c.drawCircle(cx, cy, r * .14f, p);
        p.setColor(palette[1]);
        c.drawCircle(cx, cy, r * .06f, p);
    }

    /**
     * Uses the same trimming as the label in paint: two characters are dropped and an ellipsis
     * added per pass, so text of two characters or fewer is returned even if it is still too wide.
     */
    private static String fitText(Paint p, String text, float width) {
        String s = text;
        while (p.measureText(s) > width && s.length() > 2)
            s = s.substring(0, s.length() - 2) + "…";
        return s;
    }
}
