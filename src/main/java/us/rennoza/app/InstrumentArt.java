/*
 * Draws a semicircular analogue gauge onto a Canvas in a fixed design space, where the hub sits at
 * (130, 135) and the main face has radius 106. The full draw overload scales that space to the
 * requested centre and radius. It then hands off to ModernInstrumentArt, trueNorth, ThemeArt or
 * pixel depending on the theme, and otherwise paints the classic face itself: rim, tinted face,
 * zone arc, ticks, optional needle, hub, glass and ornaments. The classic, trueNorth and pixel
 * faces end in caption, which fits the name and value text onto panels coloured from CAPTION_PAPER
 * by theme index.
 */
package us.rennoza.app;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

/** Analogue instrument art for gauges. */
final class InstrumentArt {
    // Caption panel colour for each theme index.
    static final int[] CAPTION_PAPER = {
        0xFFEEE1C4, 0xFF182C30, 0xFFF0DFBC, 0xFF0C1424, 0xFFEFDAB1, 0xFF103B68,
        0xFFFBF2DF, 0xFF181D21, 0xFFEDF0DF, 0xFFF5F0E5, 0xFFF5EDD9, 0xFF151D1E,
        0xFF151E37, 0xFFF5EDDD, 0xFFFAF9F0, 0xFF263831, 0xFFFBF7EB
    };

    /**
     * Draws with no caption text and the currently selected needle style, through the overloads
     * below.
     */
    static void draw(Canvas c, float cx, float cy, float s, float pct, boolean on, int theme) {
        draw(c, cx, cy, s, pct, on, theme, null, null);
    }

    static void draw(Canvas c, float cx, float cy, float s, float pct, boolean on, int theme,
                     String mainText, String subText) {
        draw(c, cx, cy, s, pct, on, theme, mainText, subText, NeedleStyle.selected());
    }

    static void draw(Canvas c, float cx, float cy, float s, float pct, boolean on, int theme,
                     String mainText, String subText, int needleStyle) {
        // Maps the 106-unit design radius, with the hub at (130, 135), onto the requested centre and radius.
        c.save();
        // Example: s = 212 gives scale 2, so the rim's design radius of 127 becomes 254 pixels and
        // design point (130, 135) lands exactly on (cx, cy).
        c.translate(cx - s * 130f / 106f, cy - s * 135f / 106f);
        c.scale(s / 106f, s / 106f);
        // Each early return restores the canvas so the save above stays balanced. The checks run
        // in order, so ThemeArt only sees themes the first two did not claim, and reports with
        // true that it drew them.
        if (ModernInstrumentArt.modern(theme)) {
            ModernInstrumentArt.draw(c, theme, pct, on, mainText, subText, needleStyle);
            c.restore();
            return;
        }
        if (theme == 16) {
            trueNorth(c, pct, on, mainText, subText, needleStyle);
            c.restore();
            return;
        }
        if (ThemeArt.draw(c, theme, pct, on, mainText, subText, needleStyle)) {
            c.restore();
            return;
        }
        // Theme 3 is drawn with antialiasing and bitmap filtering off so the pixel style keeps
        // hard edges; themes 1 and 5 count as dark and get light ink.
        Paint paint = new Paint(theme == 3 ? 0 : Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boolean dark = theme == 1 || theme == 5;
        int ink = dark ? 0xFFEEE4CE : 0xFF504735;

        if (theme == 3) {
            pixel(c, paint, pct, on, mainText, subText, needleStyle);
            c.restore();
            return;
        }

        // Rim and face are nested arch shapes; the face is 6 units smaller in radius, so the rim
        // shows as a border around it.
        Path rim = arch(3, 158, 127);
        Path face = arch(9, 152, 121);

        paint.setShader(new LinearGradient(0, 0, 250, 160,
                new int[] {0xFF59402B, 0xFFEAD4A3, 0xFF99703F, 0xFFF5E4B2, 0xFF624329},
                null, Shader.TileMode.CLAMP));
        if (theme == 3 || theme == 5) {
            paint.setShader(null);
            paint.setColor(theme == 3 ? 0xFFA18DFF : 0xFFA9DAFA);
        }
        c.drawPath(rim, paint);
        paint.setShader(null);

        int faceTop = theme == 1 ? 0xFF263C40
                : (theme == 5 ? 0xFF19476B
                : (theme == 3 ? 0xFFD8E9BD
                : (theme == 4 ? 0xFFEFDAB1 : 0xFFFFF7E7)));
        int faceBottom = dark ? 0xFF12272D : (theme == 3 ? 0xFFAFC696 : 0xFFD8C6A0);
        // Vertical gradient from faceTop at y 18 to faceBottom at y 155; dark themes and theme 4
        // choose their own tones.
        paint.setShader(new LinearGradient(0, 18, 0, 155, faceTop, faceBottom, Shader.TileMode.CLAMP));
        c.drawPath(face, paint);
        paint.setShader(null);

        // Clipping to the face keeps the grid, dot texture and glow inside it; the matching
        // restore removes the clip before the scale is drawn.
        c.save();
        c.clipPath(face);
        if (theme == 5) {
            paint.setColor(0x208CE1FF);
            paint.setStrokeWidth(0.5f);
            // Theme 5 gets a 10-unit grid; the same loop value draws the vertical line at x and
            // the horizontal line at y = x.
            for (int x = 10; x < 260; x += 10) {
                c.drawLine(x, 0, x, 165, paint);
                c.drawLine(0, x, 260, x, paint);
            }
        } else if (theme != 3) {
            paint.setColor(dark ? 0x16FFFFFF : 0x14654720);
            // Dots sit every 5 units across and 4 down; shifting x by y % 3 staggers neighbouring
            // rows so the texture does not form a plain grid.
            for (int y = 15; y < 155; y += 4)
                for (int x = 10; x < 250; x += 5)
                    c.drawPoint(x + (y % 3), y, paint);
        }
        if (on) {
            // The glow uses the zone colour for the current reading, fading from alpha 0x60 at
            // (130, 18) to fully transparent 135 units away.
            int highlight = GaugeView.color(pct);
            paint.setShader(new RadialGradient(130, 18, 135,
                    new int[] {(0x60 << 24) | (highlight & 0x00FFFFFF), highlight & 0x00FFFFFF}, null,
                    Shader.TileMode.CLAMP));
            c.drawRect(30, 12, 230, 155, paint);
            paint.setShader(null);
        }
        c.restore();

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7f);
        // 100 slices of 1.8 degrees cover 180 to 360, the upper half of a radius-96 circle around
        // the hub. Each slice is 2 degrees wide so neighbours overlap and leave no hairline gaps.
        // Alpha is set after the colour because setColor replaces it.
        for (int i = 0; i < 100; i++) {
            paint.setColor(GaugeView.color(i));
            paint.setAlpha(on ? 220 : 90);
            c.drawArc(34, 39, 226, 231, 180 + i * 1.8f, 2.0f, false, paint);
        }
        paint.setAlpha(255);

        // 41 ticks split the half circle into 4.5-degree steps. Angles run from pi to 2 pi, where
        // negative sines point up on the canvas, so t = 20 sits straight above the hub. Every
        // fifth tick is longer, reaching in to radius 107 instead of 111.
        for (int t = 0; t <= 40; t++) {
            double a = Math.PI + Math.PI * t / 40.0;
            float r0 = 116, r1 = (t % 5 == 0) ? 107 : 111;
            paint.setColor(ink);
            paint.setStrokeWidth(t % 5 == 0 ? 1.6f : 0.9f);
            c.drawLine(130 + r0 * (float) Math.cos(a), 135 + r0 * (float) Math.sin(a),
                    130 + r1 * (float) Math.cos(a), 135 + r1 * (float) Math.sin(a), paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(theme == 3 || theme == 5
                ? Typeface.MONOSPACE : Typeface.create("serif", Typeface.NORMAL));
        paint.setTextSize(11f);
        paint.setColor(ink);
        c.drawText("0", 30, 148, paint);
        c.drawText("50", 130, 57, paint);
        c.drawText("100", 226, 148, paint);

        // Theme 4 adds two cogs. The 12 teeth are drawn by rotating 30 degrees each time, then
        // three 20-unit lines rotated by 60 degrees form six spokes. The per-cog save and restore
        // undoes the translate and the leftover 180-degree rotation.
        if (theme == 4) {
            int[] cogs = {45, 215};
            for (int cogX : cogs) {
                c.save();
                c.translate(cogX, 128);
                paint.setColor(0xAA946B39);
                for (int i = 0; i < 12; i++) {
                    c.drawRect(-1.7f, -15, 1.7f, -10, paint);
                    c.rotate(30);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3f);
                c.drawCircle(0, 0, 11, paint);
                paint.setStrokeWidth(2f);
                for (int i = 0; i < 3; i++) {
                    c.drawLine(-10, 0, 10, 0, paint);
                    c.rotate(60);
                }
                paint.setStyle(Paint.Style.FILL);
                c.drawCircle(0, 0, 4, paint);
                c.restore();
            }
        }

        // The needle comes before the hub so the hub covers its pivot; with on false no needle is
        // drawn.
        if (on) NeedleStyle.draw(c, pct, dark ? 0xFFECE6D1 : 0xFF35433E, needleStyle);
        paint.setShader(new LinearGradient(119, 123, 141, 146, 0xFFF5DFAA, 0xFF886234, Shader.TileMode.CLAMP));
        c.drawCircle(130, 135, 10f, paint);
        paint.setShader(null);
        paint.setColor(0xFF3F463D);
        c.drawCircle(130, 135, 5.5f, paint);
        paint.setColor(0x99FFFFFF);
        c.drawCircle(128, 132, 1.5f, paint);

        if (theme != 3 && theme != 5) {
            // Crescent glare between two curves joining (29, 87) and (219, 55), fading out from
            // top to bottom.
            Path glass = new Path();
            glass.moveTo(29, 87);
            glass.cubicTo(60, 8, 163, 1, 219, 55);
            glass.cubicTo(144, 16, 74, 28, 29, 87);
            paint.setShader(new LinearGradient(0, 12, 0, 91,
                    0x65FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
            c.drawPath(glass, paint);
            paint.setShader(null);
        }

        if (theme == 4) {
            int[] screws = {23, 237};
            for (int x : screws) {
                paint.setColor(0xFFB88E53);
                c.drawCircle(x, 143, 3f, paint);
                paint.setColor(0xFF4A301B);
                paint.setStrokeWidth(0.8f);
                c.drawLine(x - 2, 143, x + 2, 143, paint);
            }
        }

        // The ink is set again because the hub and ornaments changed the paint colour, and caption
        // uses the current colour as its text colour.
        paint.setColor(ink);
        caption(c, paint, mainText, subText, theme);
        c.restore();
    }

    /**
     * Builds a closed outline: a straight side from (left, base) up to y 135, the upper half of a
     * circle of the given radius around (130, 135), then down to base. Callers pass left = 130 -
     * radius, so arch(3, 158, 127) spans x 3 to 257 and y 8 to 158.
     */
    static Path arch(float left, float base, float radius) {
        Path p = new Path();
        p.moveTo(left, base);
        p.lineTo(left, 135);
        p.arcTo(new RectF(130 - radius, 135 - radius, 130 + radius, 135 + radius), 180, 180);
        p.lineTo(130 + radius, base);
        p.close();
        return p;
    }

    /**
     * Face for theme 16 in the same design space. It draws straight onto the canvas that draw has
     * already translated and scaled, and leaves the save and restore to draw.
     */
    static void trueNorth(Canvas c, float pct, boolean on, String mainText,
                          String subText, int needleStyle) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Path rim = arch(3, 158, 127);
        Path face = arch(6, 155, 124);
        p.setShader(new LinearGradient(0, 0, 250, 170,
                new int[] {0xFF826338, 0xFFE4D0A6, 0xFFB99451, 0xFF8D7045},
                null, Shader.TileMode.CLAMP));
        c.drawPath(rim, p);

        p.setShader(new LinearGradient(0, 0, 0, 160, 0xFFFFFCF5, 0xFFF2EAD9,
                Shader.TileMode.CLAMP));
        c.drawPath(face, p);
        p.setShader(null);

        // Thin outer calibration arc.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(0.6f);
        p.setColor(0xFFD9CDB6);
        c.drawArc(15, 20, 245, 250, 180, 180, false, p);

        // Colour zones, then tick marks.
        p.setStrokeWidth(5.5f);
        for (int i = 0; i < 100; i++) {
            p.setColor(GaugeView.color(i));
            p.setAlpha(on ? 240 : 80);
            c.drawArc(22, 27, 238, 243, 180 + i * 1.8f, 1.9f, false, p);
        }
        p.setAlpha(255);
        for (int t = 0; t <= 40; t++) {
            double a = Math.PI + Math.PI * t / 40.0;
            // Ticks step by 4.5 degrees from radius 99; multiples of 10 reach in to 88, other
            // multiples of 5 to 91, the rest to 95.
            float r0 = 99, r1 = t % 10 == 0 ? 88 : t % 5 == 0 ? 91 : 95;
            p.setStrokeWidth(t % 10 == 0 ? 1.8f : 0.8f);
            p.setColor(t % 5 == 0 ? 0xFF104763 : 0xFF73858A);
            c.drawLine(130 + r0 * (float) Math.cos(a), 135 + r0 * (float) Math.sin(a),
                    130 + r1 * (float) Math.cos(a), 135 + r1 * (float) Math.sin(a), p);
        }

        p.setStyle(Paint.Style.FILL);
        p.setTextAlign(Paint.Align.CENTER);
        // Falls back to the default font when ThemeArt.resources has not been set.
        p.setTypeface(ThemeArt.resources == null ? Typeface.DEFAULT
                : ThemeArt.resources.getFont(R.font.brand_body));
        p.setTextSize(10f);
        p.setColor(0xFF104763);
        // Five labels, 0 to 100 in steps of 25, at 45-degree steps on radius 76; the + 3 lowers
        // each baseline so the digits sit about centred on that point.
        for (int t = 0; t <= 4; t++) {
            double a = Math.PI + Math.PI * t / 4.0;
            c.drawText(String.valueOf(t * 25), 130 + 76 * (float) Math.cos(a),
                    135 + 76 * (float) Math.sin(a) + 3, p);
        }

        if (on) NeedleStyle.draw(c, pct, 0xFF104763, needleStyle);
        // Hub.
        p.setShader(new LinearGradient(121, 126, 139, 146, 0xFFE4CF9D, 0xFF9E773E,
                Shader.TileMode.CLAMP));
        c.drawCircle(130, 135, 9f, p);
        p.setShader(null);
        p.setColor(0xFF104763);
        c.drawCircle(130, 135, 5.5f, p);
        p.setColor(0xFFF5ECD7);
        c.drawCircle(128.5f, 133.5f, 1.2f, p);

        p.setColor(0xFF104763);
        caption(c, p, mainText, subText, 16);
    }

    /**
     * Blocky face for theme 3, drawn with the caller's paint, which has antialiasing off.
     */
    static void pixel(Canvas c, Paint p, float pct, boolean on, String mainText, String subText, int needleStyle) {
        p.setColor(0xFFAD8AFF); c.drawRect(10, 6, 250, 159, p);
        p.setColor(0xFF0C1424); c.drawRect(14, 10, 246, 155, p);
        p.setColor(0xFF61FFCB); c.drawRect(20, 16, 240, 18, p);
        for (int i = 0; i < 25; i++) {
            double a = Math.PI + Math.PI * i / 24;
            // Positions snap to a 4-unit grid: for i = 12 the point (130, 33) becomes (132, 32),
            // since round(32.5) is 33 and round(8.25) is 8.
            float x = 4 * Math.round((130 + 102 * (float) Math.cos(a)) / 4);
            float y = 4 * Math.round((135 + 102 * (float) Math.sin(a)) / 4);
            // 25 blocks: indices 0 to 7 take the first colour, 8 to 16 the second, 17 to 24 the
            // third.
            p.setColor(i < 8 ? 0xFFFA7789 : (i < 17 ? 0xFFFFD772 : 0xFF61FFCB));
            p.setAlpha(on ? 255 : 90);
            c.drawRect(x - 3, y - 3, x + 3, y + 5, p);
        }
        p.setAlpha(255);
        // Needle style 0 is replaced with 5 on this face.
        if (on) NeedleStyle.draw(c, pct, 0xFFF1EAFF, needleStyle == 0 ? 5 : needleStyle);
        p.setColor(0xFFB59AFF); c.drawRect(124, 129, 136, 141, p);
        p.setTypeface(Typeface.MONOSPACE); p.setTextAlign(Paint.Align.CENTER);
        p.setColor(0xFF61FFCB);
        caption(c, p, mainText, subText, 3);
    }


    /**
     * Uses the default width limit of 164 design units.
     */
    static void caption(Canvas c, Paint p, String mainText, String subText, int theme) {
        caption(c, p, mainText, subText, theme, 164f);
    }

    static void caption(Canvas c, Paint p, String mainText, String subText, int theme,
                        float maxWidth) {
        // Text follows the system font scale up to 1.5x; long names are shortened with an ellipsis to fit maxWidth.
        float textScale = ThemeArt.resources == null ? 1f
                : Math.max(1f, Math.min(1.5f, ThemeArt.resources.getConfiguration().fontScale));
        if (mainText != null && !mainText.isEmpty()) {
            p.setTypeface(ThemeArt.resources == null ? Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    : ThemeArt.resources.getFont(R.font.brand_body));
            p.setTextSize(12f * textScale);
            String shown = mainText;
            // Each pass cuts two characters and appends an ellipsis, so after the first pass the
            // net loss is one character: "Kitchen" becomes "Kitch…", then "Kitc…". The loop stops
            // at two characters even if the text is still too wide.
            while (p.measureText(shown) > maxWidth && shown.length() > 2)
                shown = shown.substring(0, shown.length() - 2) + "…";
            // The name sits on baseline 78 and the value on 107, both centred at x 130.
            captionText(c, p, shown, 78f, theme);
        }
        if (subText != null && !subText.isEmpty()) {
            p.setTextSize(15f * textScale);
            p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            p.setAlpha(255);
            captionText(c, p, subText, 107f, theme);
        }
    }

    static void captionText(Canvas c, Paint p, String text, float baseline, int theme) {
        // A rounded paper panel behind outlined text keeps the caption legible on the face.
        int ink = p.getColor();
        // The theme index is clamped into the 17-entry table, so out-of-range themes reuse the
        // first or last colour.
        int paper = CAPTION_PAPER[Math.max(0, Math.min(CAPTION_PAPER.length - 1, theme))];
        // The panel reaches 4 units past each side of the text, 2 above the ascent and 1 below the
        // descent.
        float half = p.measureText(text) / 2f + 4f;
        float top = baseline + p.ascent() - 2f;
        float bottom = baseline + p.descent() + 1f;
        p.setStyle(Paint.Style.FILL);
        p.setColor((paper & 0x00FFFFFF) | 0xF0000000);
        c.drawRoundRect(130 - half, top, 130 + half, bottom, 4f, 4f, p);
        // Stroking the text in the paper colour before filling it in ink gives each glyph a halo.
        // The saved ink is restored last so a following call draws in the same colour.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.6f);
        p.setStrokeJoin(Paint.Join.ROUND);
        p.setColor(paper);
        c.drawText(text, 130, baseline, p);
        p.setStyle(Paint.Style.FILL);
        p.setColor(ink);
        c.drawText(text, 130, baseline, p);
    }

}
