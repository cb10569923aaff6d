/*
 * Draws round dial gauges on a Canvas, working in a 300 by 300 unit space that draw() maps onto a
 * square of the requested pixel size centred on (cx, cy). draw() picks one renderer per theme:
 * ModernInstrumentArt for modern themes, drawTrueNorth for theme 16, drawPlate when a plate bitmap
 * decodes, a palette-painted dial for the other non-classic themes, and drawClassic for themes 0,
 * 1 and 4. Plate bitmaps sit in a process-wide LRU cache bounded by bytes, while the palette dial
 * reuses one Paint and a set of theme shaders from a per-thread Cache. Needles, hubs and captions
 * share the K scale through drawNeedle, halfUnits and caption.
 */
package us.rennoza.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.LruCache;

import java.util.Arrays;

/** Round dial instruments, drawn from bitmap plates or painted from the theme palettes. */
final class RoundInstrumentArt {
    /**
     * Scale shared by needles, hubs, captions and several tick radii on the plate, classic and
     * theme 16 dials; the palette dial draws its needle at scale 1 instead.
     */
    static final float K = 1.16f;
    private RoundInstrumentArt() { }

    /**
     * One Cache per thread, because its Paint and shaders are mutated on every draw and would
     * clash if two threads drew at once.
     */
    private static final ThreadLocal<Cache> CACHE = ThreadLocal.withInitial(Cache::new);
    /**
     * Indexed by theme number, 0 through 16; a 0 entry means the theme has no plate, so plate()
     * returns null for it.
     */
    static final int[] PLATES = {0,0,R.drawable.theme_round_walnut,R.drawable.theme_round_arcade,0,
            R.drawable.theme_round_blueprint,R.drawable.theme_round_oak,R.drawable.theme_round_deco,
            R.drawable.theme_round_nouveau,R.drawable.theme_round_bauhaus,R.drawable.theme_round_marine,
            R.drawable.theme_round_aviator,R.drawable.theme_round_celestial,R.drawable.theme_round_letterpress,
            R.drawable.theme_round_porcelain,R.drawable.theme_round_mission,0};
    /**
     * Also indexed by theme; colour of the needle, hub and caption text drawn over a plate.
     */
    static final int[] PLATE_INK = {0xff504735,0xffeee4ce,0xff483724,0xfff1eaff,0xff504735,
            0xffe4f5ff,0xff483724,0xfff3db9e,0xff294139,0xff242727,0xff263b48,0xffe9efd7,
            0xffedf0ff,0xff453b32,0xff244b76,0xffe1f5da,0xff104763};
    /**
     * sizeOf returns each bitmap's byte count, so the 24 MiB limit caps total pixel memory rather
     * than the number of entries.
     */
    static final LruCache<Integer, Bitmap> PLATE_CACHE = new LruCache<Integer, Bitmap>(24 * 1024 * 1024) {
        @Override protected int sizeOf(Integer key, Bitmap b) { return b.getByteCount(); }
    };

    /**
     * Six themes share one fixed rim colour; every other theme uses entry 2 of its palette.
     */
    static int rim(int theme) {
        return theme == 2 || theme == 4 || theme == 6 || theme == 10 || theme == 11 || theme == 16
                ? 0xff99703f : WidgetArt.PALETTES[theme][2];
    }

    /**
     * Returns null for an out-of-range theme, a theme without a plate, or when ThemeArt.resources
     * is unset. Targets of 450 px or less decode at half resolution. The key keeps both
     * resolutions apart, since sample is only 1 or 2: theme 5 at 300 px is key 22, at 600 px key
     * 21. A failed decode is not cached, so it is retried on the next call.
     */
    static Bitmap plate(int theme, float size) {
        if (theme < 0 || theme >= PLATES.length || PLATES[theme] == 0 || ThemeArt.resources == null) return null;
        int sample = size <= 450f ? 2 : 1, key = theme * 4 + sample;
        Bitmap b = PLATE_CACHE.get(key);
        if (b == null) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inSampleSize = sample;
            b = BitmapFactory.decodeResource(ThemeArt.resources, PLATES[theme], o);
            if (b != null) PLATE_CACHE.put(key, b);
        }
        return b;
    }

    /**
     * value is clamped to 0..100 only where the needle is drawn, and the needle appears only when
     * active is true. label and status may be null.
     */
    static void draw(Canvas canvas, float cx, float cy, float size, float value, boolean active,
                     int theme, int needleStyle, String label, String status) {
        if (size <= 0) return;
        canvas.save();
        // Translating before scaling means unit (150, 150) lands on (cx, cy). For size 150 the
        // scale is 0.5, so the 300-unit dial spans 150 px.
        canvas.translate(cx - size / 2f, cy - size / 2f);
        canvas.scale(size / 300f, size / 300f);
        // Clamped first, since later steps index arrays with the theme.
        theme = GaugeLook.clampTheme(theme);
        if (ModernInstrumentArt.modern(theme)) {
            ModernInstrumentArt.drawRound(canvas, theme, value, active, label, status, needleStyle);
            canvas.restore(); return;
        }
        if (theme == 16) { drawTrueNorth(canvas, value, active, needleStyle, label, status); canvas.restore(); return; }
        // Themes 0, 1 and 4 skip this branch and reach drawClassic below.
        if (theme != 0 && theme != 1 && theme != 4) {
            Bitmap plate = plate(theme, size);
            if (plate != null) {
                drawPlate(canvas, plate, value, active, theme, needleStyle, label, status);
                canvas.restore(); return;
            }
            // no plate bitmap: paint the dial from the theme palette
            int[] palette = WidgetArt.PALETTES[theme];
            // prepare() rebuilds the shaders only when the theme differs from the previous call on
            // this thread.
            Cache cache = CACHE.get(); cache.prepare(theme);
            // The Paint is shared across calls, so reset() clears the shader, stroke and text
            // settings left by the last draw.
            Paint p = cache.p; p.reset(); p.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            float x = 150, y = 150; int rim = rim(theme);
            // Simple quality replaces the gradient bezel, ring, face and glare with two flat
            // circles.
            if (VisualQuality.simple()) {
                p.setColor(rim); canvas.drawCircle(x,y,148,p);
                p.setColor(palette[0]); canvas.drawCircle(x,y,137,p);
            } else {
                p.setShader(cache.bezel); canvas.drawCircle(x,y,148,p); p.setShader(null);
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.3f);
                // Lighter stroke over the upper half of the bezel (195 to 360 degrees) and a dark
                // one over the lower half (15 to 180).
                p.setColor(0x90ffffff); canvas.drawArc(3,3,297,297,195,165,false,p);
                p.setColor(0x40030d17); canvas.drawArc(3,3,297,297,15,165,false,p);
                p.setStrokeWidth(1.2f); p.setColor(0xffffffff); p.setShader(cache.ring); canvas.drawCircle(x,y,140,p); p.setShader(null);
                p.setStyle(Paint.Style.FILL); p.setColor(0xffffffff); p.setShader(cache.face); canvas.drawCircle(x,y,137,p);
                p.setShader(cache.recess); canvas.drawCircle(x,y,137,p);
                p.setShader(cache.glare); canvas.drawCircle(x,y,136,p); p.setShader(null);
            }
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); p.setColor(palette[2]); canvas.drawCircle(x,y,132,p);
            // A wide, faint copy of the colour band drawn under the sharp one as a glow.
            if (!VisualQuality.simple()) {
                p.setStrokeWidth(16); p.setStrokeCap(Paint.Cap.ROUND);
                // 90 segments 3 degrees apart from 135 degrees cover the 270-degree sweep; each
                // spans 2.35 degrees, leaving small gaps. i * 100 / 89 makes the first segment
                // colour 0 and the last colour 100.
                for (int i = 0; i < 90; i++) {
                    p.setColor(GaugeView.color(i * 100f / 89f)); p.setAlpha(active ? 55 : 18);
                    canvas.drawArc(cache.arc,135+i*3,2.35f,false,p);
                }
            }
            p.setStrokeWidth(10); p.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < 90; i++) {
                p.setColor(GaugeView.color(i * 100f / 89f)); p.setAlpha(active ? 220 : 75);
                canvas.drawArc(cache.arc,135+i*3,2.35f,false,p);
            }
            p.setAlpha(255);
            // 55 ticks 5 degrees apart over 270 degrees. Every 9th (each 45 degrees) reaches
            // radius 100 as a major tick, every 3rd reaches 106, and the rest stop at 111.
            for (int i = 0; i <= 54; i++) {
                double a = Math.toRadians(135+i*5); float outer = 116, inner = i % 9 == 0 ? 100 : i % 3 == 0 ? 106 : 111;
                p.setStrokeWidth(i % 9 == 0 ? 2.4f : 1.2f); p.setColor(palette[1]);
                canvas.drawLine(x+(float)Math.cos(a)*outer,y+(float)Math.sin(a)*outer,x+(float)Math.cos(a)*inner,y+(float)Math.sin(a)*inner,p);
            }
            p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER); p.setTypeface(cache.tickFont(theme));
            p.setTextSize(17); p.setColor(palette[1]);
            // Each label sits at 135 + v * 2.7 degrees, so 0 is at 135 and 100 at 405 (45
            // degrees), radius 86. 0, 50 and 100 use size 16; 25 and 75 use 12, replacing the 17
            // set above.
            for (int tickV : new int[]{0,25,50,75,100}) {
                double a = Math.toRadians(135+tickV*2.7);
                float tx = x+(float)Math.cos(a)*86, ty = y+(float)Math.sin(a)*86;
                p.setTextSize(tickV % 50 == 0 ? 16 : 12);
                // Subtracting half of ascent plus descent centres the glyphs vertically on ty
                // rather than resting them on it.
                canvas.drawText(String.valueOf(tickV),tx,ty-(p.ascent()+p.descent())/2f,p);
            }
            // Needle first so the hub drawn next covers its pivot.
            if (active) drawNeedle(canvas,value,palette[1],needleStyle);
            p.setColor(0x3006121c); canvas.drawCircle(x+1,y+2,14,p);
            p.setColor(0xffffffff); p.setShader(cache.hub); canvas.drawCircle(x,y,14,p); p.setShader(null);
            p.setColor(palette[1]); canvas.drawCircle(x,y,7,p);
            p.setColor(0x65ffffff); canvas.drawCircle(x-2,y-2,1.6f,p);
            p.setColor(palette[1]);
            String readout = status == null ? "" : status;
            // "42%" gives amount "42"; "3h 5m remaining" drops the 10 characters of " remaining"
            // and gives "3h 5m". Amounts longer than 5 characters use size 27, those of 3 to 5 use
            // 29, shorter ones 34.
            boolean percentage = readout.matches("\\d+%"), remaining = readout.endsWith(" remaining");
            // Any other status, including an empty or null one, is drawn as a single line fitted
            // to 176 units.
            if (!percentage && !remaining) {
                p.setTypeface(cache.medium); p.setTextSize(17); canvas.drawText(fit(p,readout,176),x,218,p);
            } else {
                String amount = readout.substring(0, readout.length() - (percentage ? 1 : 10));
                p.setTypeface(cache.light); p.setTextSize(amount.length() > 5 ? 27 : amount.length() > 2 ? 29 : 34);
                canvas.drawText(fit(p,amount,118),x,214,p);
                p.setTypeface(cache.medium); p.setTextSize(10);
                canvas.drawText(percentage ? "PERCENT" : "TIME REMAINING",x,232,p);
            }
            p.setTypeface(cache.medium); p.setTextSize(12);
            // Keeps the ink's RGB and replaces its alpha with 0xb8, so the label is dimmer than
            // the readout.
            p.setColor(palette[1] & 0x00ffffff | 0xb8000000);
            canvas.drawText(fit(p,label == null ? "" : label,116),x,254,p);
            p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2);
            // Thin translucent outline over the face edge, drawn last so it sits above the face
            // shading.
            p.setColor(palette[1] & 0x00ffffff | 0x35000000); canvas.drawCircle(x,y,137,p);
            canvas.restore(); return;
        }
        drawClassic(canvas, value, active, theme, needleStyle, label, status);
        canvas.restore();
    }

    /**
     * The plate is stretched to fill the whole 300-unit square. Theme 3 gets a square hub, green
     * text and a monospace face, and its needle style 0 becomes the pixel needle (style 5). Themes
     * 11 and 13 use a fixed needle colour instead of their ink.
     */
    static void drawPlate(Canvas c, Bitmap plate, float value, boolean active, int theme,
                          int style, String label, String status) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        c.drawBitmap(plate, null, new RectF(0, 0, 300, 300), p);
        int ink = PLATE_INK[theme];
        boolean pixel = theme == 3;
        if (active) drawNeedle(c, value, theme == 11||theme == 13 ? 0xffd67a50 : ink,
                pixel && style == 0 ? 5 : style, K);
        if (pixel) { p.setColor(0xffb59aff); c.drawRect(143.04f,143.04f,156.96f,156.96f,p); }
        else { p.setColor(ink); c.drawCircle(150,150,5.7999997f,p); p.setColor(WidgetArt.PALETTES[theme][0]); c.drawCircle(150,150,2.32f,p); }
        p.setColor(pixel ? 0xff61ffcb : ink);
        if (pixel) p.setTypeface(Typeface.MONOSPACE);
        // The text colour is set on p just above, because caption() draws with the Paint it is
        // given.
        caption(c, p, label, status, theme);
    }

    /**
     * Moves the origin below the dial centre and scales by K, then lets InstrumentArt.caption lay
     * out label and status within a width of 112; save and restore keep the transform from leaking
     * to the caller.
     */
    static void caption(Canvas c, Paint p, String label, String status, int theme) {
        c.save(); c.translate(-0.80000305f, 109.5f); c.scale(K, K);
        p.setTextAlign(Paint.Align.CENTER);
        InstrumentArt.caption(c, p, label, status, theme, 112);
        c.restore();
    }

    /**
     * Puts the point (130, 135) on the dial centre, scaled by K, the same transform drawNeedle
     * applies, so hubs drawn at (130, 135) line up with the needle pivot.
     */
    private static void halfUnits(Canvas c) {
        c.translate(150, 150); c.scale(K, K); c.translate(-130, -135);
    }

    /**
     * Draws a radial line at deg degrees about (150, 150) from radius outer to radius inner.
     */
    private static void tick(Canvas c, Paint p, double deg, float outer, float inner) {
        double a = Math.toRadians(deg); float cos = (float)Math.cos(a), sin = (float)Math.sin(a);
        c.drawLine(150+cos*outer,150+sin*outer,150+cos*inner,150+sin*inner,p);
    }

    private static final float[] TEXTURE = texture();
    /**
     * Grid of dot positions as x, y pairs for drawPoints: rows every 4 units from 10 to 286 (70
     * rows) and columns every 5 from 10 to 285 (56), with x shifted by y % 3 to break up the
     * pattern. That gives 3920 points, and copyOf trims the array to the 7840 floats used.
     */
    private static float[] texture() {
        float[] t = new float[7980]; int n = 0;
        for (int y = 10; y < 290; y += 4)
            for (int x = 10; x < 290 && n < t.length; x += 5) { t[n++] = x + (y % 3); t[n++] = y; }
        return Arrays.copyOf(t, n);
    }

    /**
     * Theme 1 gets a dark face and light ink, theme 4 a warmer face top plus cog and stud details,
     * and the others a light face. Paints and shaders are created fresh on each call.
     */
    static void drawClassic(Canvas c, float value, boolean active, int theme, int style,
            String label, String status) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        boolean dark = theme == 1; int ink = dark ? 0xffeee4ce : 0xff504735;
        float cx = 150, cy = 150;
        p.setShader(new LinearGradient(0,0,300,300,new int[]{0xff59402b,0xffead4a3,0xff99703f,0xfff5e4b2,0xff624329},null,Shader.TileMode.CLAMP));
        c.drawCircle(cx,cy,148,p); p.setShader(null);
        int top = dark ? 0xff263c40 : theme == 4 ? 0xffefdab1 : 0xfffff7e7;
        int bottom = dark ? 0xff12272d : 0xffd8c6a0;
        p.setShader(new LinearGradient(0,10,0,290,top,bottom,Shader.TileMode.CLAMP));
        c.drawCircle(cx,cy,141,p); p.setShader(null);
        // Clipping to the face circle keeps the texture dots and the value glow inside radius 141;
        // restore() lifts the clip before the band is drawn.
        c.save(); Path faceClip = new Path(); faceClip.addCircle(cx,cy,141,Path.Direction.CW); c.clipPath(faceClip);
        p.setColor(dark ? 0x16ffffff : 0x14654720); c.drawPoints(TEXTURE, p);
        if (active) {
            int sign = GaugeView.color(value);
            // Glow tinted with the current value's colour, fading from alpha 0x60 near the top
            // edge to clear at radius 157.
            p.setShader(new RadialGradient(cx,14,157,new int[]{sign & 0x00ffffff | 0x60000000, sign & 0x00ffffff},null,Shader.TileMode.CLAMP));
            c.drawRect(0,0,300,300,p); p.setShader(null);
        }
        c.restore();
        // value band
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(8.12f);
        RectF arc = new RectF(cx - 111.36f, cy - 111.36f, cx + 111.36f, cy + 111.36f);
        // 100 segments step 2.7 degrees but each spans 3, so neighbours overlap and the band has
        // no gaps.
        for (int i = 0; i < 100; i++) {
            p.setColor(GaugeView.color(i)); p.setAlpha(active ? 220 : 90);
            c.drawArc(arc,135+i*2.7f,3.0f,false,p);
        }
        p.setAlpha(255); p.setColor(ink);
        // 41 ticks 6.75 degrees apart cover 270 degrees; every 5th is thicker and longer.
        for (int i = 0; i <= 40; i++) { p.setStrokeWidth((i % 5 == 0 ? 1.6f : 0.9f) * K);
            tick(c,p,135+i*6.75,134.56f,(i % 5 == 0 ? 107 : 111) * K); }
        p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER); p.setTypeface(Typeface.create("serif",Typeface.NORMAL));
        // 50 sits straight above the centre; 0 and 100 are placed at their sweep angles and
        // dropped 4 units to centre them on the radius.
        p.setTextSize(12.759999f); c.drawText("50",cx,cy-90.479996f,p);
        for (int tickV : new int[]{0,100}) {
            double a = Math.toRadians(135+tickV*2.7); c.drawText(String.valueOf(tickV),cx+90f*(float)Math.cos(a),cy+90f*(float)Math.sin(a)+4f,p);
        }
        if (theme == 4) {
            // Cogs at x 104 and 196 near the bottom: 12 teeth turned 30 degrees apart, a ring, and
            // 3 spokes turned 60 degrees apart.
            for (int cogCx : new int[]{104,196}) { c.save(); c.translate(cogCx,256); c.scale(K,K); p.setColor(0xaa946b39);
                for (int i = 0; i < 12; i++) { c.drawRect(-1.7f,-15,1.7f,-10,p); c.rotate(30); }
                p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(3); c.drawCircle(0,0,11,p);
                p.setStrokeWidth(2); for (int i = 0; i < 3; i++) { c.drawLine(-10,0,10,0,p); c.rotate(60); }
                p.setStyle(Paint.Style.FILL); c.drawCircle(0,0,4,p); c.restore(); }
        }
        // Needle before the hub so the hub covers its pivot.
        if (active) drawNeedle(c,value,dark ? 0xffece6d1 : 0xff35433e,style,K);
        c.save(); halfUnits(c);
        p.setShader(new LinearGradient(119,123,141,146,0xfff5dfaa,0xff886234,Shader.TileMode.CLAMP));
        c.drawCircle(130,135,10,p); p.setShader(null); p.setColor(0xff3f463d); c.drawCircle(130,135,5.5f,p);
        p.setColor(0x99ffffff); c.drawCircle(128,132,1.5f,p);
        // Crescent-shaped highlight across the top of the face, in the same halfUnits coordinates
        // as the hub.
        Path shine = new Path(); shine.moveTo(29,87); shine.cubicTo(60,8,163,1,219,55); shine.cubicTo(144,16,74,28,29,87);
        p.setShader(new LinearGradient(0,12,0,91,0x65ffffff,0x00ffffff,Shader.TileMode.CLAMP)); c.drawPath(shine,p); p.setShader(null);
        c.restore();
        if (theme == 4) {
            // Two small discs with a dark bar on the bezel at 122 and 58 degrees, radius 144.5.
            for (int cogAngle : new int[]{122,58}) { double a = Math.toRadians(cogAngle); float x = cx+144.5f*(float)Math.cos(a), y = cy+144.5f*(float)Math.sin(a);
                p.setColor(0xffb88e53); c.drawCircle(x,y,3.48f,p); p.setColor(0xff4a301b); p.setStrokeWidth(0.928f); c.drawLine(x-2.32f,y,x+2.32f,y,p); }
        }
        p.setColor(ink); caption(c,p,label,status,theme);
    }

    /**
     * Uses fixed colours rather than a palette. Of the 41 ticks, every 10th is thick and longest
     * and every 5th is dark and mid-length, and 0 to 100 are labelled in 67.5-degree steps at
     * radius 76 * K.
     */
    static void drawTrueNorth(Canvas c, float value, boolean active, int style, String label, String status) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); float cx = 150, cy = 150;
        p.setShader(new LinearGradient(0,0,300,300,new int[]{0xff826338,0xffe4d0a6,0xffb99451,0xff8d7045},null,Shader.TileMode.CLAMP));
        c.drawCircle(cx,cy,148,p);
        p.setShader(new LinearGradient(0,0,0,300,0xfffffcf5,0xfff2ead9,Shader.TileMode.CLAMP)); c.drawCircle(cx,cy,144.5f,p); p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(0.69600f); p.setColor(0xffd9cdb6); c.drawCircle(cx,cy,133.4f,p);
        p.setStrokeWidth(6.3799996f); RectF arc = new RectF(cx-125.28f,cy-125.28f,cx+125.28f,cy+125.28f);
        for (int i = 0; i < 100; i++) { p.setColor(GaugeView.color(i)); p.setAlpha(active ? 240 : 80); c.drawArc(arc,135+i*2.7f,2.85f,false,p); }
        p.setAlpha(255); for (int i = 0; i <= 40; i++) { p.setStrokeWidth((i % 10 == 0 ? 1.8f : 0.8f) * K);
            p.setColor(i % 5 == 0 ? 0xff104763 : 0xff73858a);
            tick(c,p,135+i*6.75,114.84f,(i%10==0?88:i%5==0?91:95)*K); }
        // Falls back to Typeface.DEFAULT when ThemeArt.resources is not set.
        p.setStyle(Paint.Style.FILL); p.setTextAlign(Paint.Align.CENTER); p.setTypeface(ThemeArt.resources == null ? Typeface.DEFAULT : ThemeArt.resources.getFont(R.font.brand_body));
        p.setTextSize(11.599999f); p.setColor(0xff104763);
        for (int i = 0; i <= 4; i++) { double a = Math.toRadians(135+i*67.5); c.drawText(String.valueOf(i*25),cx+(float)Math.cos(a)*76*K,cy+(float)Math.sin(a)*76*K+3.48f,p); }
        if (active) drawNeedle(c,value,0xff104763,style,K);
        c.save(); halfUnits(c); p.setShader(new LinearGradient(121,126,139,146,0xffe4cf9d,0xff9e773e,Shader.TileMode.CLAMP));
        c.drawCircle(130,135,9,p); p.setShader(null); p.setColor(0xff104763); c.drawCircle(130,135,5.5f,p);
        p.setColor(0xfff5ecd7); c.drawCircle(128.5f,133.5f,1.2f,p); c.restore();
        p.setColor(0xff104763); caption(c,p,label,status,16);
    }

    /**
     * Scale 1 matches the palette dial, whose geometry is not multiplied by K.
     */
    static void drawNeedle(Canvas c, float value, int ink, int style) { drawNeedle(c,value,ink,style,1f); }
    /**
     * After clamping, style 5 takes the pixel needle path. Any other style is drawn by NeedleStyle
     * about the pivot (130, 135) after a rotation of -45 + value * 0.9 degrees: -45 at 0, 0 at 50
     * and 45 at 100.
     */
    static void drawNeedle(Canvas c, float value, int ink, int style, float scale) {
        style = GaugeLook.clampNeedle(style); value = Math.max(0,Math.min(100,value));
        if (style == 5) { pixelNeedle(c,value,ink,scale); return; }
        c.save(); c.translate(150,150); c.scale(scale,scale); c.translate(-130,-135); c.rotate(-45+value*0.9f,130,135);
        NeedleStyle.draw(c,value,ink,style); c.restore();
    }

    static void pixelNeedle(Canvas c, float value, int ink, float scale) {
        // 24 squares stepped out along the 135 + value * 2.7 degree ray. Rounding i * cos and i *
        // sin snaps each square to a 4 * scale grid, and each square is 6 * scale wide, so
        // neighbours overlap. At value 50 the ray points straight up and the squares run from
        // (150, 150) upward.
        Paint p = new Paint(); p.setColor(ink); double a = Math.toRadians(135+value*2.7); float cell = 4 * scale, half = 3 * scale;
        for (int i = 0; i < 24; i++) { float x = 150+Math.round(i*(float)Math.cos(a))*cell, y = 150+Math.round(i*(float)Math.sin(a))*cell; c.drawRect(x-half,y-half,x+half,y+half,p); }
    }

    /**
     * Each pass removes two characters and appends one ellipsis, a net loss of one: "ABCDEFG"
     * becomes "ABCDE…", then "ABCD…". It stops at 2 characters even if the text is still too wide,
     * and returns an empty string unchanged.
     */
    private static String fit(Paint p, String text, float width) {
        while (p.measureText(text) > width && text.length() > 2) text = text.substring(0, text.length()-2) + "…";
        return text;
    }

    /**
     * Per-thread drawing state for the palette dial. The shaders depend on the theme and are
     * rebuilt by prepare(); arc is the radius-115 circle that the colour band follows.
     */
    private static final class Cache {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF arc = new RectF(35,35,265,265);
        Shader bezel, ring, face, recess, glare, hub;
        Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        Typeface light = Typeface.create("sans-serif-light", Typeface.NORMAL);
        Typeface tickFont;
        /**
         * -1 matches no theme, so the first prepare() always builds the shaders.
         */
        int theme = -1;

        void prepare(int selectedTheme) {
            if (selectedTheme == theme) return;
            theme = selectedTheme;
            int[] palette = WidgetArt.PALETTES[selectedTheme]; int metal = rim(selectedTheme);
            bezel = new LinearGradient(20,10,269,292, new int[]{
                    Appearance.mix(metal, 0xffffffff, 0.48f), metal,
                    Appearance.mix(metal, 0xff000000, 0.33f), Appearance.mix(metal, 0xffffffff, 0.18f)},
                    new float[]{0f,0.36f,0.72f,1f}, Shader.TileMode.CLAMP);
            ring = new LinearGradient(40,25,250,285,
                    new int[]{0x8006111b,0x40ffffff,0x90ffffff},
                    null, Shader.TileMode.CLAMP);
            face = new LinearGradient(65,22,240,286,
                    Appearance.mix(palette[0], 0xffffffff, 0.05f),
                    Appearance.mix(palette[0], palette[1], 0.055f), Shader.TileMode.CLAMP);
            recess = new RadialGradient(150,154,140,
                    new int[]{0x0007141e,0x0007141e,0x2907141e,0x4507141e},
                    new float[]{0f,0.88f,0.97f,1f}, Shader.TileMode.CLAMP);
            // Only the RGB of the lightened face colour; the glare stops add their own alpha to
            // it.
            int lift = Appearance.mix(palette[0], 0xffffffff, 0.7f) & 0x00ffffff;
            glare = new RadialGradient(105,92,125,
                    new int[]{0x2e000000|lift,0x0c000000|lift,lift},
                    new float[]{0f,0.52f,1f}, Shader.TileMode.CLAMP);
            hub = new LinearGradient(139,137,162,165, Appearance.mix(metal, 0xffffffff, 0.5f),
                    Appearance.mix(metal, 0xff000000, 0.28f), Shader.TileMode.CLAMP);
            // Cleared so tickFont() reloads the font lazily after a theme change.
            tickFont = null;
        }

        /**
         * Themes 3 and 5 use monospace. Others load the brand font once and keep it until the next
         * theme change, falling back to medium when resources are unset.
         */
        Typeface tickFont(int theme) {
            if (theme == 3 || theme == 5) return Typeface.MONOSPACE;
            if (tickFont == null && ThemeArt.resources != null)
                tickFont = ThemeArt.resources.getFont(R.font.brand_body);
            return tickFont == null ? medium : tickFont;
        }
    }
}
