/*
 * Draws six gauge themes, numbered 17 to 22, onto an Android Canvas as either a 260x165 rounded
 * card or a 300x300 circle. draw and drawRound clip the canvas and paint a themed background. They
 * then call one face painter per theme and finish with a text footer. Theme 22 skips that path and
 * uses its own Orbit layout for both shapes. Face painters place everything through X, Y, S, point
 * and the arc helpers, which read a per-thread Geo, so once drawRound swaps that Geo the same face
 * code fills the circle.
 */
package us.rennoza.app;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.Typeface;
import android.os.Build;

final class ModernInstrumentArt {
    /**
     * Inclusive range of theme numbers handled here; modern tests membership in it.
     */
    static final int FIRST = 17, LAST = 22;
    /**
     * As many entries as the FIRST to LAST range has themes; each is a name and a short phrase
     * joined by a middle dot.
     */
    static final String[] DESCRIPTIONS = {
            "Glass · opal glass, soft reflections and a floating pointer.",
            "Midnight · luminous graduations on deep graphite.",
            "Aurora · a sculpted spectrum ribbon with a light-filled marker.",
            "Porcelain · quiet ceramic, bold typography and a precise ink pointer.",
            "Titanium · brushed metal, machined rings and an enamel-red needle.",
            "Orbit · an open circular instrument with a large side readout."
    };

    // Current drawing geometry; drawRound temporarily swaps it for the circular layout.
    private static final ThreadLocal<Geo> GEO = ThreadLocal.withInitial(Geo::new);

    static boolean modern(int theme) { return theme >= FIRST && theme <= LAST; }

    /**
     * Ink for text and accents: light for themes 18, 19 and 22, whose surfaces are dark, and a
     * dark blue-gray for every other theme.
     */
    static int ink(int theme) { return theme == 18 || theme == 19 || theme == 22 ? 0xFFF3F7FF : 0xFF182B3C; }

    /**
     * Maps a percent onto a red, amber, green scale after clamping it to 0..100. Below 50 it mixes
     * red toward amber by p/50, so 25 gives the red-amber midpoint; from 50 up it mixes amber
     * toward green by (p-50)/50.
     */
    static int signal(float percent) {
        float p = Math.max(0f, Math.min(100f, percent));
        return p < 50f ? Appearance.mix(0xFFE07578, 0xFFDBB966, p / 50f)
                : Appearance.mix(0xFFDBB966, 0xFF64B89B, (p - 50f) / 50f);
    }

    /**
     * Turns any raw reading into a drawable percent: NaN and infinities become 0, and everything
     * else is clamped to 0..100, so 140 draws as 100.
     */
    static float bounded(float value) { return Float.isNaN(value) || Float.isInfinite(value) ? 0f : Math.max(0f, Math.min(100f, value)); }
    // Maps a coordinate of the 260x165 card layout into the current geometry.
    static float X(float localX) { Geo g = GEO.get(); return g.cx + ((localX - 130f) * g.k); }
    /**
     * Vertical counterpart of X, pivoting on the card dial center at y 113. In the default Geo
     * both X and Y return their input unchanged; in drawRound's Geo, X(53) = 150 + (53 - 130) *
     * 1.2 = 57.6.
     */
    static float Y(float localY) { Geo g = GEO.get(); return g.cy + ((localY - 113f) * g.k); }
    /**
     * Scales a length by the current zoom k, which is 1 on the card and 1.2 in the round layout.
     */
    static float S(float value) { return GEO.get().k * value; }

    /**
     * Card entry point. It clips to the rounded card so glows and sheens stay inside, then paints
     * surface, face and footer in that order so the text lands on top. Theme 22 draws the whole
     * card in orbit and returns after restoring the canvas.
     */
    static void draw(Canvas canvas, int theme, float rawValue, boolean active, String headline, String reading, int pointer) {
        float value = bounded(rawValue);
        Brush brush = new Brush();
        canvas.save();
        Path card = new Path();
        card.addRoundRect(1, 1, 259, 164, 22, 22, Path.Direction.CW);
        canvas.clipPath(card);
        if (theme == 22) { orbit(canvas, brush, value, active, headline, reading, pointer); canvas.restore(); return; }
        surface(canvas, brush, theme); face(canvas, brush, theme, value, active, pointer);
        footer(canvas, brush, theme, value, active, headline, reading);
        canvas.restore();
    }

    /**
     * Circular entry point. The Geo is moved to center 150,150 with zoom 1.2 and a 270 degree
     * sweep that starts at 135 degrees (lower left) and runs clockwise through the top, so face
     * painters written for the card grow and wrap around. The finally block restores the saved
     * values, so a throw mid-draw cannot leave later card draws in round geometry.
     */
    static void drawRound(Canvas canvas, int theme, float rawValue, boolean active, String headline, String reading, int pointer) {
        float value = bounded(rawValue);
        Brush brush = new Brush(); Geo g = GEO.get();
        float[] saved = {g.cx, g.cy, g.start, g.sweep, g.k};
        g.cx = 150f; g.cy = 150f; g.start = 135f; g.sweep = 270f; g.k = 1.2f;
        try {
            canvas.save(); Path circle = new Path(); circle.addCircle(150f, 150f, 149f, Path.Direction.CW);
            canvas.clipPath(circle);
            if (theme == 22) orbitRound(canvas, brush, value, active, headline, reading, pointer);
            else { surfaceRound(canvas, brush, theme); face(canvas, brush, theme, value, active, pointer);
                footerRound(canvas, brush, theme, value, active, headline, reading); }
            canvas.restore();
        } finally { g.cx = saved[0]; g.cy = saved[1]; g.start = saved[2]; g.sweep = saved[3]; g.k = saved[4]; }
    }

    /**
     * Picks the dial painter for themes 17 to 21; any other theme, 22 included, gets no face from
     * here.
     */
    static void face(Canvas c, Brush b, int theme, float v, boolean a, int pointer) {
        switch (theme) {
            case 17: glass(c, b, v, a, pointer); break;
            case 18: midnight(c, b, v, a, pointer); break;
            case 19: aurora(c, b, v, a, pointer); break;
            case 20: porcelain(c, b, v, a, pointer); break;
            case 21: titanium(c, b, v, a, pointer); break;
        }
    }

    /**
     * Three gradient stops per theme. The middle stop doubles as the flat fill in simple quality,
     * and theme 17 shares the last set with any unlisted theme.
     */
    static int[] surfaceColors(int theme) {
        return theme == 18 ? new int[]{0xFF27303C, 0xFF101722, 0xFF080E17}
                : theme == 19 ? new int[]{0xFF24293F, 0xFF14192B, 0xFF0E1522}
                : theme == 20 ? new int[]{0xFFFFFFFF, 0xFFFAF9F5, 0xFFEDEEE9}
                : theme == 21 ? new int[]{0xFFF7F8FA, 0xFFC3C9D1, 0xFFEFF2F5}
                : new int[]{0xFFFFFFFF, 0xFFEFF4FA, 0xFFE4EDF3};
    }

    static void surface(Canvas c, Brush b, int theme) {
        int[] colors = surfaceColors(theme);
        // Simple quality: a flat fill plus a one pixel outline mixed 20 percent toward the theme
        // ink, with no gradients or decorations.
        if (VisualQuality.simple()) {
            b.fill(colors[1]); c.drawRoundRect(1, 1, 259, 164, 22, 22, b.p);
            b.stroke(Appearance.mix(colors[1], ink(theme), 0.20f), 1f);
            c.drawRoundRect(1.5f, 1.5f, 258.5f, 163.5f, 22, 22, b.p); return;
        }
        // Diagonal gradient from the top-left corner; the colors spread evenly because no stop
        // positions are given.
        b.fill(colors[0]); b.p.setShader(new LinearGradient(0, 0, 220, 165, colors, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(1, 1, 259, 164, 22, 22, b.p);
        // Glass adds two faint glows and a crescent sheen. The sheen is two curves that share
        // their end points, so the path closes on itself.
        if (theme == 17) {
            glow(c, b, 53, 25, 140, 0x44B4D8FC); glow(c, b, 229, 125, 115, 0x44D1E9E2);
            b.fill(0x70FFFFFF); Path sheen = new Path(); sheen.moveTo(12, 65); sheen.cubicTo(44, 9, 162, -8, 247, 26);
            sheen.cubicTo(162, 10, 73, 30, 12, 65); c.drawPath(sheen, b.p);
        }
        // Titanium's brushed look: translucent white hairlines every 3 pixels down the card.
        if (theme == 21) {
            b.stroke(0x17FFFFFF, 0.45f); for (int y = 5; y < 164; y += 3) c.drawLine(13, y, 247, y, b.p);
        }
        // The outline takes its dark variant for the two dark-surfaced face themes.
        edge(c, b, theme == 18 || theme == 19);
    }

    /**
     * Circular counterpart of surface. Glows go through X, Y and S so they sit where the card's
     * would after the round mapping, while the sheen and hairlines use fixed coordinates sized for
     * the 300 pixel circle. The rim is drawn inline as two circles instead of through edge.
     */
    static void surfaceRound(Canvas c, Brush b, int theme) {
        int[] colors = surfaceColors(theme);
        if (VisualQuality.simple()) {
            b.fill(colors[1]); c.drawCircle(150f, 150f, 149f, b.p);
            b.stroke(Appearance.mix(colors[1], ink(theme), 0.20f), 1f); c.drawCircle(150f, 150f, 148.5f, b.p); return;
        }
        b.fill(colors[0]); b.p.setShader(new LinearGradient(0, 0, 254, 300, colors, null, Shader.TileMode.CLAMP));
        c.drawCircle(150f, 150f, 149f, b.p);
        if (theme == 17) {
            glow(c, b, X(53f), Y(25f), S(140f), 0x44B4D8FC);
            glow(c, b, X(229f), Y(125f), S(115f), 0x44D1E9E2);
            b.fill(0x70FFFFFF); Path sheen = new Path(); sheen.moveTo(14, 112); sheen.cubicTo(46, 40, 178, 8, 286, 62);
            sheen.cubicTo(182, 32, 78, 58, 14, 112); c.drawPath(sheen, b.p);
        }
        if (theme == 21) { b.stroke(0x17FFFFFF, 0.45f); for (int y = 4; y < 298; y += 3) c.drawLine(2, y, 298, y, b.p); }
        boolean dark = theme == 18 || theme == 19; b.stroke(0xFFFFFFFF, 1.2f);
        b.p.setShader(new LinearGradient(14, 2, 260, 298, new int[]{dark ? 0x65B9C8E4 : 0xF5FFFFFF,
                dark ? 0x17344762 : 0x30677B8E, dark ? 0x7037475B : 0x7090A1B1}, new float[]{0, 0.56f, 1}, Shader.TileMode.CLAMP));
        c.drawCircle(150f, 150f, 148.4f, b.p); b.p.setShader(null);
        b.stroke(dark ? 0x26000000 : 0x16859AA9, 0.8f); c.drawCircle(150f, 150f, 146f, b.p);
    }

    /**
     * Two-part rim: a gradient stroke on the outer edge that turns from the bright top-left to the
     * darker lower right around the 0.56 stop, then a faint inset hairline with smaller corners.
     */
    static void edge(Canvas c, Brush b, boolean dark) {
        b.stroke(0xFFFFFFFF, 1f);
        b.p.setShader(new LinearGradient(12, 2, 225, 164, new int[]{dark ? 0x65B9C8E4 : 0xF5FFFFFF,
                dark ? 0x17344762 : 0x30677B8E, dark ? 0x7037475B : 0x7090A1B1}, new float[]{0, 0.56f, 1}, Shader.TileMode.CLAMP));
        c.drawRoundRect(1.5f, 1.5f, 258.5f, 163.5f, 22, 22, b.p); b.p.setShader(null);
        b.stroke(dark ? 0x26000000 : 0x16859AA9, 0.7f); c.drawRoundRect(3, 3, 257, 162, 20, 20, b.p);
    }

    /**
     * Soft spot of light: a radial gradient from color to the same RGB at zero alpha, so it fades
     * out by radius r. Nothing is drawn in simple quality.
     */
    static void glow(Canvas c, Brush b, float x, float y, float r, int color) {
        if (VisualQuality.simple()) return;
        b.fill(color); b.p.setShader(new RadialGradient(x, y, r, new int[]{color, 0x00FFFFFF & color}, null, Shader.TileMode.CLAMP));
        c.drawCircle(x, y, r, b.p); b.p.setShader(null);
    }

    /**
     * Strokes a round-capped arc at radius r from the Geo start. sweepDegrees is given on the
     * card's 180 degree scale and rescaled to the current sweep, so 180 always covers the full
     * track: 180 degrees on the card and 270 in the round layout.
     */
    static void arc(Canvas c, Brush b, float r, float width, int color, float sweepDegrees) {
        Geo g = GEO.get(); float radius = S(r); b.stroke(color, S(width)); b.p.setStrokeCap(Paint.Cap.ROUND);
        c.drawArc(g.cx - radius, g.cy - radius, g.cx + radius, g.cy + radius, g.start, sweepDegrees / 180f * g.sweep, false, b.p);
    }

    /**
     * Draws the colored track up to value percent. The sweep gradient puts red, amber and green at
     * 0, half and all of the track's share of a full turn, then fades back to red across the
     * unused part. On the card, fraction 0.5 gives stops 0, 0.25, 0.5, 0.75 and 1. Rotating the
     * gradient by start lines stop 0 up with the arc's start.
     */
    static void spectrum(Canvas c, Brush b, float r, float width, float value, int alpha) {
        Geo g = GEO.get(); float radius = S(r), fraction = g.sweep / 360f; b.stroke(0xFFFFFFFF, S(width));
        // The stroke color is white, so the shader supplies the hue and alpha sets only the
        // opacity, for example 105 for Glass's faint full track.
        b.p.setStrokeCap(Paint.Cap.ROUND); b.p.setAlpha(alpha);
        SweepGradient gradient = new SweepGradient(g.cx, g.cy, new int[]{signal(0), signal(50), signal(100), signal(100), signal(0)},
                new float[]{0f, fraction / 2f, fraction, (fraction + 1f) / 2f, 1f});
        Matrix m = new Matrix(); m.setRotate(g.start, g.cx, g.cy); gradient.setLocalMatrix(m); b.p.setShader(gradient);
        c.drawArc(g.cx - radius, g.cy - radius, g.cx + radius, g.cy + radius, g.start, value / 100f * g.sweep, false, b.p);
        b.p.setShader(null); b.p.setAlpha(255);
    }

    /**
     * Draws n+1 radial ticks spread evenly across the sweep, all ending at radius outer. Every
     * fifth tick is major: longer, thicker and full color. The rest use the same RGB at alpha
     * 0x78. With n at 40 that makes 41 ticks, 9 of them major.
     */
    static void ticks(Canvas c, Brush b, int color, float outer, float major, float minor, int n) {
        Geo g = GEO.get();
        for (int i = 0; i <= n; i++) {
            double radians = Math.toRadians(g.start + i * g.sweep / n);
            float outside = S(outer), inside = S(outer - (i % 5 == 0 ? major : minor));
            b.stroke(i % 5 == 0 ? color : (0x78000000 | (color & 0x00FFFFFF)), S(i % 5 == 0 ? 1.35f : 0.65f));
            c.drawLine(g.cx + (float) Math.cos(radians) * inside, g.cy + (float) Math.sin(radians) * inside,
                    g.cx + (float) Math.cos(radians) * outside, g.cy + (float) Math.sin(radians) * outside, b.p);
        }
    }

    /**
     * Position at radius r for a percent along the current sweep. Values outside 0..100 are
     * accepted and land just past the track ends, which is how labels at -5 and 105 sit beyond 0
     * and 100.
     */
    static PointF point(float r, float value) {
        Geo g = GEO.get(); double radians = Math.toRadians(g.start + value / 100f * g.sweep);
        return new PointF(g.cx + S(r) * (float) Math.cos(radians), g.cy + S(r) * (float) Math.sin(radians));
    }

    /**
     * The needle is drawn in needle space, whose pivot 130,135 is moved onto the Geo center and
     * scaled by 0.82 k. The hub is then drawn directly in Geo coordinates.
     */
    static void pointer(Canvas c, Brush b, float value, int color, int pointer, boolean glass) {
        Geo g = GEO.get(); c.save(); c.translate(g.cx, g.cy); c.scale(g.k * 0.82f, g.k * 0.82f); c.translate(-130f, -135f);
        if (pointer > 0) {
            // For a NeedleStyle needle the extra rotation is g.start - 180 + value/100 * (g.sweep
            // - 180). That is zero on the card, and in the round layout it runs from -45 degrees
            // at 0 to +45 at 100. NeedleStyle.draw also receives the value itself.
            c.rotate(g.start - 180f + value / 100f * (g.sweep - 180f), 130f, 135f); NeedleStyle.draw(c, value, color, pointer);
        } else {
            // The built-in needle points straight up, which is 270 degrees, so subtracting 270
            // turns it to the value's angle. On the card, 0 gives -90, pointing left, and 50 gives
            // 0, pointing up.
            float degrees = g.start + value / 100f * g.sweep - 270f;
            Path path = new Path(); path.moveTo(125f, 137f); path.lineTo(128.5f, 44f); path.quadTo(130f, 36f, 131.5f, 44f); path.lineTo(135f, 137f); path.close();
            // Shadow pass: the same shape offset down and right in translucent dark, drawn before
            // the colored needle.
            c.save(); c.translate(1.2f, 2.2f); c.rotate(degrees, 130f, 135f); b.fill(0x39061420); c.drawPath(path, b.p); c.restore();
            c.save(); c.rotate(degrees, 130f, 135f); b.fill(color);
            b.p.setShader(new LinearGradient(125, 0, 135, 0, new int[]{Appearance.mix(color, 0xFFFFFFFF, 0.24f), glass ? 0xFF93BED0 : color,
                    Appearance.mix(color, 0xFF000000, 0.18f)}, new float[]{0, 0.48f, 1}, Shader.TileMode.CLAMP));
            // Thin highlight along the needle's center line.
            c.drawPath(path, b.p); b.stroke(glass ? 0xAAFFFFFF : 0x55FFFFFF, 0.8f); c.drawLine(130f, 45f, 129f, 124f, b.p); c.restore();
        }
        c.restore();
        // Hub: a soft shadow offset slightly down-right, then the colored cap with a diagonal
        // gradient, then a small off-center highlight.
        b.fill(0x3505141F); c.drawCircle(X(131f), Y(115f), S(7.2f), b.p);
        b.fill(color);
        b.p.setShader(new LinearGradient(X(124f), Y(107f), X(137f), Y(120f),
                Appearance.mix(color, 0xFFFFFFFF, 0.45f), Appearance.mix(color, 0xFF000000, 0.20f), Shader.TileMode.CLAMP));
        c.drawCircle(X(130f), Y(113f), S(6.8f), b.p);
        b.fill(glass ? 0xFFECF5FB : Appearance.mix(color, 0xFFFFFFFF, 0.62f));
        c.drawCircle(X(129.3f), Y(112.3f), S(2f), b.p);
    }

    /**
     * Glass face: a pale track with a faint full spectrum. When active it adds a glow, the bright
     * spectrum up to v and a dot at its end. Ticks and an inner hairline follow, and the pointer
     * comes last so it sits on top. An inactive dial has no marker or pointer.
     */
    static void glass(Canvas c, Brush b, float v, boolean active, int pointer) {
        arc(c, b, 99, 12, 0x100D2D46, 180); arc(c, b, 99, 9, 0xDFFFFFFF, 180); spectrum(c, b, 99, 4, 100, 105);
        if (active) {
            PointF p = point(99, v); glow(c, b, p.x, p.y, S(29), 0x55000000 | (signal(v) & 0x00FFFFFF));
            spectrum(c, b, 99, 4, v, 240); b.fill(signal(v)); c.drawCircle(p.x, p.y, S(3.5f), b.p);
        }
        ticks(c, b, 0xFF405E72, 86, 9, 4, 40); arc(c, b, 68, 0.6f, 0x287095AA, 180);
        if (active) pointer(c, b, v, 0xFF22495F, pointer, true);
    }

    /**
     * Midnight face: a dim full spectrum, then when active the bright spectrum, a white marker and
     * the pointer. Light ticks are drawn, and finally a "50" mark between two short rules near the
     * top of the dial.
     */
    static void midnight(Canvas c, Brush b, float v, boolean active, int pointer) {
        arc(c, b, 101, 1, 0xFF404B5A, 180); arc(c, b, 95, 6, 0xFF283543, 180); spectrum(c, b, 95, 4, 100, 65);
        if (active) {
            spectrum(c, b, 95, 4, v, 255); PointF p = point(95, v); glow(c, b, p.x, p.y, S(27), 0x60000000 | (signal(v) & 0x00FFFFFF));
            b.fill(0xFFF0FFF9); c.drawCircle(p.x, p.y, S(2), b.p);
        }
        ticks(c, b, 0xFFDCE9F3, 82, 11, 3.5f, 40); if (active) pointer(c, b, v, 0xFFE8F2FA, pointer, false);
        b.stroke(0x40657788, S(0.5f)); c.drawLine(X(107), Y(84), X(119), Y(84), b.p);
        c.drawLine(X(141), Y(84), X(153), Y(84), b.p);
        text(c, b, "50", X(130), Y(87), S(10), 0xFF9CAEBB, Paint.Align.CENTER, 500, 30);
    }

    /**
     * Aurora face: background glows, a wide dark band under a thick spectrum (alpha 155 when
     * active, 45 otherwise), thin guide arcs and 21 ticks. The marker is a large white disc with a
     * dark ring. Without a NeedleStyle pointer, a faint line joins the dial center to the marker
     * instead.
     */
    static void aurora(Canvas c, Brush b, float v, boolean active, int pointer) {
        glow(c, b, X(65), Y(70), S(87), 0x302C66C5); glow(c, b, X(201), Y(53), S(86), 0x284DF2AC);
        arc(c, b, 88, 24, 0xFF27354B, 180); spectrum(c, b, 88, 20, 100, active ? 155 : 45);
        arc(c, b, 101, 0.7f, 0x657886A7, 180); arc(c, b, 75, 0.7f, 0x504E607F, 180); ticks(c, b, 0xFFD2DCEE, 61, 6, 2.5f, 20);
        if (active) {
            PointF p = point(88, v); glow(c, b, p.x, p.y, S(28), 0x99000000 | (signal(v) & 0x00FFFFFF));
            b.fill(0xFFF4FFF9); c.drawCircle(p.x, p.y, S(9), b.p); b.stroke(0xFF182A39, S(2)); c.drawCircle(p.x, p.y, S(5.8f), b.p);
            if (pointer > 0) pointer(c, b, v, 0xFFE7F4FF, pointer, false);
            else {
                b.stroke(0x337A8FBA, S(1)); c.drawLine(X(130f), Y(113f), p.x, p.y, b.p); b.fill(0xFFC3D6EC); c.drawCircle(X(130f), Y(113f), S(3f), b.p);
            }
        }
    }

    /**
     * Porcelain draws its own 0 and 100 labels, and footer skips them for theme 20. In the round
     * layout (sweep above 180) the labels sit past the track ends via point. On the card they use
     * fixed card coordinates, which match Geo coordinates there because the card mapping is the
     * identity.
     */
    static void porcelain(Canvas c, Brush b, float v, boolean active, int pointer) {
        arc(c, b, 98, 14, 0xFFE1E3DF, 180); arc(c, b, 97, 12, 0xFFFFFFFF, 180); arc(c, b, 90, 0.5f, 0xFFB8C3C6, 180);
        ticks(c, b, 0xFF242C31, 81, 12, 4, 20);
        if (active) { pointer(c, b, v, 0xFF25313C, pointer, false); PointF p = point(98, v); b.fill(signal(v)); c.drawCircle(p.x, p.y, S(3.2f), b.p); }
        PointF zero = GEO.get().sweep > 180 ? point(108, -5) : new PointF(29, 126), hundred = GEO.get().sweep > 180 ? point(108, 105) : new PointF(231, 126);
        text(c, b, "0", zero.x, zero.y, S(10), 0xFF687277, Paint.Align.CENTER, 500, 30);
        text(c, b, "100", hundred.x, hundred.y, S(10), 0xFF687277, Paint.Align.CENTER, 500, 30);
    }

    /**
     * Titanium face: a machined bezel stroked over the full Geo sweep with a four-stop metallic
     * gradient, then rings and 51 ticks. The built-in needle is enamel red, and a NeedleStyle
     * needle is dark.
     */
    static void titanium(Canvas c, Brush b, float v, boolean active, int pointer) {
        Geo g = GEO.get(); float radius = S(106);
        b.stroke(0xFF7B8796, S(7)); b.p.setShader(new LinearGradient(X(17), Y(12), X(220), Y(119),
                new int[]{0xFF7B8796, 0xFFFFFFFF, 0xFF80909F, 0xFFF8FBFF}, null, Shader.TileMode.CLAMP));
        c.drawArc(g.cx - radius, g.cy - radius, g.cx + radius, g.cy + radius, g.start, g.sweep, false, b.p); b.p.setShader(null);
        arc(c, b, 100, 2, 0xFF667483, 180); arc(c, b, 95, 1, 0xFFFBFFFF, 180); ticks(c, b, 0xFF253241, 88, 10, 5, 50);
        arc(c, b, 70, 0.6f, 0xFFA5B0BC, 180); if (active) pointer(c, b, v, pointer == 0 ? 0xFFB84F45 : 0xFF2B3B4B, pointer, false);
        if (active) { PointF p = point(102, v); b.fill(signal(v)); c.drawCircle(p.x, p.y, S(2), b.p); }
        // Two screws: just past the track ends in the round layout, at fixed bottom corners on the
        // card, each drawn with a diagonal slot.
        PointF[] screws = GEO.get().sweep > 180 ? new PointF[]{point(114, -6), point(114, 106)} : new PointF[]{new PointF(17, 118), new PointF(243, 118)};
        for (PointF screw : screws) { b.fill(0xFFA9B3C0); c.drawCircle(screw.x, screw.y, S(3), b.p); b.stroke(0xFF5C6B7D, S(0.7f)); c.drawLine(screw.x - S(1.3f), screw.y + S(1), screw.x + S(1.3f), screw.y - S(1), b.p); }
    }

    /**
     * Card footer under a divider: caption on the left, reading on the right. The reading is the
     * given text if present, else the rounded percent when active (63.6 shows "64%"), else "Not
     * set". A null or empty headline falls back to a generic caption.
     */
    static void footer(Canvas c, Brush b, int theme, float v, boolean active, String headline, String reading) {
        int ink = ink(theme); boolean dark = theme == 18 || theme == 19;
        b.stroke(dark ? 0x255F7B9C : 0x27768C9E, 0.6f); c.drawLine(18, 131, 242, 131, b.p);
        String value = reading != null ? reading : active ? Math.round(v) + "%" : "Not set"; String caption = headline == null || headline.isEmpty() ? (active ? "Gauge position" : "Signal status") : headline;
        text(c, b, caption, 19, 151, 12, dark ? 0xFFB7C8DB : 0xFF506574, Paint.Align.LEFT, 500, 124);
        text(c, b, value, 242, 155, active ? 26 : 19, ink, Paint.Align.RIGHT, 600, 93);
        // End labels for every theme but Porcelain, which draws its own.
        if (theme != 20) {
            text(c, b, "0", 24, 123, 9, dark ? 0xFF94AAC0 : 0xFF687E8B, Paint.Align.CENTER, 500, 25);
            text(c, b, "100", 236, 123, 9, dark ? 0xFF94AAC0 : 0xFF687E8B, Paint.Align.CENTER, 500, 30);
        }
    }

    /**
     * Round footer: a centered caption, a short divider and a larger reading below the hub. End
     * labels are placed with point at -5 and 105 so they sit beyond the track ends.
     */
    static void footerRound(Canvas c, Brush b, int theme, float v, boolean active, String headline, String reading) {
        int ink = ink(theme); boolean dark = theme == 18 || theme == 19;
        String value = reading != null ? reading : active ? Math.round(v) + "%" : "Not set";
        String caption = headline == null || headline.isEmpty() ? (active ? "Gauge position" : "Signal status") : headline;
        text(c, b, caption, 150, 204, 13.9f, dark ? 0xFFB7C8DB : 0xFF506574, Paint.Align.CENTER, 500, 150);
        b.stroke(dark ? 0x255F7B9C : 0x27768C9E, 0.7f); c.drawLine(112, 212, 188, 212, b.p);
        text(c, b, value, 150, 244, active ? 30 : 22, ink, Paint.Align.CENTER, 600, 128);
        if (theme != 20) {
            PointF zero = point(108, -5), hundred = point(108, 105);
            text(c, b, "0", zero.x, zero.y, 10.4f, dark ? 0xFF94AAC0 : 0xFF687E8B, Paint.Align.CENTER, 500, 25);
            text(c, b, "100", hundred.x, hundred.y, 10.4f, dark ? 0xFF94AAC0 : 0xFF687E8B, Paint.Align.CENTER, 500, 30);
        }
    }

    /**
     * Orbit card: its own dark background and edge, a small ring at 79,78 on the left, and a text
     * column from x 162 with label, reading and range. The headline runs along the bottom and is
     * blank when null; face and footer are not used.
     */
    static void orbit(Canvas c, Brush b, float v, boolean active, String headline, String reading, int pointer) {
        b.fill(0xFF101929); b.p.setShader(new LinearGradient(0, 0, 260, 165, new int[]{0xFF22334A, 0xFF152133, 0xFF0C1321}, null, Shader.TileMode.CLAMP));
        c.drawRoundRect(1, 1, 259, 164, 23, 23, b.p); b.stroke(0x4469809E, 0.8f); c.drawRoundRect(1.5f, 1.5f, 258.5f, 163.5f, 23, 23, b.p);
        edge(c, b, true); orbitRing(c, b, v, active, pointer, 79, 78, 59, 1);
        String value = reading != null ? reading : active ? Math.round(v) + "%" : "Not set";
        text(c, b, active ? "POSITION" : "SIGNAL", 162, 51, 9, 0xFFA9BACE, Paint.Align.LEFT, 600, 80);
        text(c, b, value, 162, 91, active ? 34 : 21, 0xFFF1F7FF, Paint.Align.LEFT, 600, 84);
        text(c, b, "0 — 100", 162, 112, 11, 0xFFB3C3D6, Paint.Align.LEFT, 500, 80);
        b.stroke(0xFF374659, 0.6f); c.drawLine(19, 137, 241, 137, b.p);
        text(c, b, headline == null ? "" : headline, 20, 154, 12, 0xFFC8D7E5, Paint.Align.LEFT, 500, 220);
    }

    /**
     * Circular Orbit: the ring is centered at scale 2 with radius 118, and all text is centered
     * below the hub.
     */
    static void orbitRound(Canvas c, Brush b, float v, boolean active, String headline, String reading, int pointer) {
        b.fill(0xFF101929); b.p.setShader(new LinearGradient(0, 0, 300, 300, new int[]{0xFF22334A, 0xFF152133, 0xFF0C1321}, null, Shader.TileMode.CLAMP));
        c.drawCircle(150f, 150f, 149f, b.p); b.stroke(0x4469809E, 0.9f); c.drawCircle(150f, 150f, 148.4f, b.p);
        b.stroke(0x26000000, 0.8f); c.drawCircle(150f, 150f, 146f, b.p);
        orbitRing(c, b, v, active, pointer, 150, 150, 118, 2);
        String value = reading != null ? reading : active ? Math.round(v) + "%" : "Not set";
        text(c, b, active ? "POSITION" : "SIGNAL", 150, 196, 10.4f, 0xFFA9BACE, Paint.Align.CENTER, 600, 90);
        text(c, b, value, 150, 232, active ? 36 : 24, 0xFFF1F7FF, Paint.Align.CENTER, 600, 120);
        text(c, b, "0 — 100", 150, 252, 11, 0xFFB3C3D6, Paint.Align.CENTER, 500, 90);
        text(c, b, headline == null ? "" : headline, 150, 272, 12, 0xFFC8D7E5, Paint.Align.CENTER, 500, 150);
    }

    /**
     * Draws a 270 degree ring starting at 135 degrees around cx, cy, with every width multiplied
     * by s. It ignores Geo, so each Orbit layout passes its own center and radius. v * 2.7 is
     * v/100 of 270 degrees, so 50 fills 135 degrees.
     */
    static void orbitRing(Canvas c, Brush b, float v, boolean active, int pointer, float cx, float cy, float r, float s) {
        RectF arcBounds = new RectF(cx - r, cy - r, cx + r, cy + r);
        // A wider translucent dark stroke under the track acts as its shadow.
        b.stroke(0x75060D18, 13 * s); b.p.setStrokeCap(Paint.Cap.ROUND); c.drawArc(arcBounds, 135, 270, false, b.p);
        b.stroke(0xFF2E3D50, s * 10); b.p.setStrokeCap(Paint.Cap.ROUND); c.drawArc(arcBounds, 135, 270, false, b.p);
        // 41 ticks just inside the track, every fifth one major, longer and brighter. Line widths
        // grow by 1.3 when s is above 1.
        for (int i = 0; i <= 40; i++) {
            double a = Math.toRadians(135 + i * 270f / 40);
            float outside = r - 12f * s, inside = r - (i % 5 == 0 ? 18 : 15) * s;
            b.stroke(i % 5 == 0 ? 0xFFD7E4ED : 0xFF71839B, (i % 5 == 0 ? 1.4f : 0.6f) * (s > 1 ? 1.3f : 1));
            c.drawLine(cx + (float) Math.cos(a) * outside, cy + (float) Math.sin(a) * outside, cx + (float) Math.cos(a) * inside, cy + (float) Math.sin(a) * inside, b.p);
        }
        if (active) {
            b.stroke(0xFFFFFFFF, 10 * s); b.p.setStrokeCap(Paint.Cap.ROUND);
            // The stops match spectrum with a 0.75 share: red at the start, amber at 0.375 and
            // green at 0.75, then back to red across the gap. Rotating by 135 aligns stop 0 with
            // the track's start.
            SweepGradient gradient = new SweepGradient(cx, cy, new int[]{signal(0), signal(50), signal(100), signal(100), signal(0)}, new float[]{0f, 0.375f, 0.75f, 0.875f, 1f});
            Matrix matrix = new Matrix(); matrix.setRotate(135f, cx, cy); gradient.setLocalMatrix(matrix); b.p.setShader(gradient);
            c.drawArc(arcBounds, 135, v * 2.7f, false, b.p); b.p.setShader(null);
            // End of the filled arc on the track radius, where the glow and marker dot sit.
            double end = Math.toRadians(135 + v * 2.7f); float ex = cx + (float) Math.cos(end) * r, ey = cy + (float) Math.sin(end) * r;
            glow(c, b, ex, ey, 22 * s, 0x70000000 | (signal(v) & 0x00FFFFFF)); b.fill(0xFFF1FFF6); c.drawCircle(ex, ey, 4 * s, b.p);
            // Small NeedleStyle needle: pivot 130,135 moved to the center and scaled by 0.36 s. It
            // gets the same -45 to +45 degree turn that pointer applies for a 270 degree sweep.
            c.save(); c.translate(cx, cy); c.rotate(-45f + v * 0.9f); c.scale(0.36f * s, 0.36f * s); c.translate(-130f, -135f); NeedleStyle.draw(c, v, 0xFFDCEEF4, pointer); c.restore();
            b.fill(0xFFC8DEE8); c.drawCircle(cx, cy, 3 * s, b.p);
        }
    }

    /**
     * Uses the brand font when ThemeArt.resources is set, else the default typeface. The weight
     * applies only on API 28 and up, where Typeface.create accepts one. The size follows the
     * system font scale, clamped to 1..1.25.
     */
    static void text(Canvas c, Brush b, String value, float x, float y, float size, int color, Paint.Align align, int weight, float maxWidth) {
        b.fill(color); b.p.setTextAlign(align);
        Typeface base = ThemeArt.resources == null ? Typeface.DEFAULT : ThemeArt.resources.getFont(R.font.brand_body);
        b.p.setTypeface(Build.VERSION.SDK_INT >= 28 ? Typeface.create(base, weight, false) : base);
        float scale = ThemeArt.resources == null ? 1f : Math.max(1f, Math.min(1.25f, ThemeArt.resources.getConfiguration().fontScale));
        b.p.setTextSize(size * scale);
        // Readouts shrink to fit; other labels are shortened with an ellipsis.
        String shown = value; boolean readout = value.endsWith("%") || value.equals("Private") || value.equals("Not set");
        // Readouts are values ending in "%", "Private" or "Not set"; they shrink by half a point
        // until they fit or the size reaches 12. Other labels lose two characters and gain "…" per
        // pass. After the first pass one of the two removed characters is the previous ellipsis,
        // so the text shortens by one per pass and stops at two characters.
        if (readout) { while (b.p.measureText(shown) > maxWidth && b.p.getTextSize() > 12) b.p.setTextSize(b.p.getTextSize() - 0.5f); }
        else while (b.p.measureText(shown) > maxWidth && shown.length() > 2) shown = shown.substring(0, shown.length() - 2) + "…";
        c.drawText(shown, x, y, b.p);
    }

    /**
     * Defaults describe the card: dial center 130,113, a 180 degree sweep starting at the left
     * (180 degrees) and zoom 1.
     */
    static final class Geo { float cx = 130f, cy = 113f, start = 180f, sweep = 180f, k = 1f; }

    /**
     * One reusable Paint per draw call. fill resets shader, alpha and cap before setting the
     * color, and stroke builds on fill. Leftovers such as spectrum's alpha or arc's round cap
     * therefore never carry into the next shape.
     */
    static final class Brush {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        void fill(int color) { p.setShader(null); p.setAlpha(255); p.setColor(color); p.setStyle(Paint.Style.FILL); p.setStrokeCap(Paint.Cap.BUTT); }
        void stroke(int color, float width) { fill(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(width); }
    }
}
