/*
 * Shows one or two percentage dials from a device JSON snapshot and keeps an accessibility
 * description in step with them. update() turns each snapshot into target values and either
 * animates the needles toward them through the shared shown array or jumps there; paintGauge()
 * then draws from device, from previewFrame, or from a copy of device holding the animated values.
 * previewValue() pins a dragged value into a temporary frame, which the next update() call clears.
 * The static color(), draw() and bitmap() helpers paint a fixed two-dial 800 by 380 picture
 * without needing a view instance.
 */
package us.rennoza.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GaugeView extends View {
    int singleDial = -1; // -1 = every dial; otherwise only that dial
    boolean compact;
    boolean demo;
    JSONObject device;
    JSONObject previewFrame;
    ValueAnimator motion;
    /**
     * Needle positions currently on screen for the two dials, kept within 0 to 100 by the animator
     * and by previewValue.
     */
    final float[] shown = new float[]{0, 0};
    /**
     * Stays false until the first update() call, so the very first snapshot is shown at once
     * instead of animating from zero.
     */
    boolean initialized;
    /**
     * Shape last used for measuring; when a new snapshot reports a different shape, update() calls
     * requestLayout so onMeasure picks its other aspect ratio.
     */
    String measuredShape = "";
    public GaugeView(Context c) {super(c);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("Gauge positions");}

    void setDial(int index) { singleDial = index; requestLayout(); invalidate(); }
    /**
     * Drops any preview frame, so values pinned by a drag last only until the next snapshot
     * arrives.
     */
    void update(JSONObject d, boolean preview) {
        previewFrame = null;
        // In preview mode the given snapshot is replaced by fixed sample dials; if that parse
        // fails, d keeps the caller's object.
        demo = preview; if (preview) try {
            d = new JSONObject("{\"settings\":{\"dials\":[{\"label\":\"Your moment\"},{\"label\":\"Their moment\"}]},\"effective\":{\"values\":[72,38],\"dialActive\":[true,true]}}");
        } catch (Exception ignored) {}
        long now = System.currentTimeMillis();
        d = DisplaySnapshot.at(d, now);
        float[] target = new float[]{0,0};
        boolean changed = !initialized;
        // A missing value stops the loop, and the remaining targets stay at zero.
        for (int i = 0; i < 2; i++) {
            try { target[i] = (float) d.getJSONObject("effective").getJSONArray("values").getDouble(i); }
            catch (Exception ignored) { break; }
        }
        // Any target that differs from the previous snapshot's value, or any value that cannot be
        // read there, marks the snapshot as changed.
        if (!changed) for (int i = 0; i < 2; i++) {
            try { changed |= device == null || target[i] != (float) device.getJSONObject("effective").getJSONArray("values").getDouble(i); } catch (Exception ignored) { changed = true; break; }
        }
        String nextShape = GaugeLook.forDial(d, singleDial < 0 ? 0 : singleDial,
                Appearance.selected(getContext()), NeedleStyle.selected()).shape;
        if (!nextShape.equals(measuredShape)) { measuredShape = nextShape; requestLayout(); }
        device = d; describe();
        // An unchanged snapshot still refreshes the stored device and description but restarts no
        // animation.
        if (!changed) { invalidate(); return; }
        if (motion != null) motion.cancel();
        if (initialized && !Appearance.reducedMotion(getContext()) && ValueAnimator.areAnimatorsEnabled()) {
            // Each frame interpolates from the needles' positions when this call began, so a
            // snapshot that arrives mid-animation continues smoothly from where the needles are.
            float[] start = shown.clone();
            motion = ValueAnimator.ofFloat(0f, 1f);
            boolean richMotion = ModernInstrumentArt.modern(Appearance.selected(getContext()))
                    || "round".equals(measuredShape);
            motion.setDuration(richMotion ? 680 : 1000);
            motion.setInterpolator(richMotion ? new PathInterpolator(0.16f, 1f, 0.30f, 1f)
                    : new OvershootInterpolator(0.65f));
            motion.addUpdateListener(a -> {
                float t = (float) a.getAnimatedValue();
                // Interpolated value is clamped because the overshoot interpolator can pass t=1;
                // from 20 toward 80 at t=0.5 this gives 50.
                for (int i = 0; i < 2; i++) shown[i] = Math.max(0, Math.min(100,
                        start[i] + (target[i] - start[i]) * t));
                invalidate();
            });
            motion.start();
        } else { System.arraycopy(target, 0, shown, 0, 2); initialized = true; invalidate(); }
    }
    /**
     * Ignored when there is no snapshot, when the dial index is outside dialCount (default 2),
     * when settings are missing, or when privacy is on.
     */
    void previewValue(int dial, int value) {
        if (device == null || dial < 0 || dial >= device.optInt("dialCount", 2)
                || device.optJSONObject("settings") == null
                || device.optJSONObject("settings").optBoolean("privacy")) return;
        try {
            JSONObject f = DisplaySnapshot.at(device, System.currentTimeMillis());
            JSONObject e = f.getJSONObject("effective");
            // Out-of-range input is clamped, so 130 becomes 100 and -5 becomes 0.
            int safe = Math.max(0, Math.min(100, value));
            e.getJSONArray("values").put(dial, safe);
            e.getJSONArray("dialActive").put(dial, true);
            // The animation is cancelled first so its update listener cannot overwrite the pinned
            // value in shown.
            if (motion != null) motion.cancel();
            shown[dial] = safe; previewFrame = f;
            setContentDescription(f.getJSONObject("settings").getJSONArray("dials")
                    .getJSONObject(dial).optString("label", "Dial") +
                    ". Preview. " + safe + " percent. Release to save.");
            invalidate();
        } catch (Exception ignored) {}
    }
    /**
     * Builds the spoken text for every dial, or for singleDial alone; any parse failure replaces
     * the whole text with a fallback message.
     */
    private void describe() {
        if (device == null) { setContentDescription("Gauge not connected"); return; }
        StringBuilder b = new StringBuilder();
        try {
            JSONObject settings = device.getJSONObject("settings"), effective = device.getJSONObject("effective");
            int first = singleDial < 0 ? 0 : singleDial, last = singleDial < 0 ? device.optInt("dialCount", 2) - 1 : singleDial;
            for (int i = first; i <= last; i++) {
                JSONObject dial = settings.getJSONArray("dials").getJSONObject(i);
                b.append(dial.optString("label", "Gauge")).append(". ");
                // Privacy takes precedence over the value, and a dial missing from dialActive
                // counts as active.
                if (settings.optBoolean("privacy")) b.append("Private. ");
                else if (!effective.getJSONArray("dialActive").optBoolean(i, true)) b.append("Not set. ");
                else b.append(GaugeLook.readout(device, i,
                        (float) effective.getJSONArray("values").getDouble(i), true, false)
                        .replace("%", " percent")).append(". ");
                String mode = dial.optString("mode");
                b.append(mode.equals("ritual") ? "Time for Us" :
                        mode.equals("countdown") ? "Date countdown" :
                        mode.equals("romance") ? "Romance signal" :
                        mode.equals("mood") ? "Mood check-in" : "Custom gauge").append(". ");
            }
            setContentDescription(b.toString());
        } catch (Exception e) { setContentDescription("Gauge reading unavailable"); }
    }
    @Override protected void onDetachedFromWindow() {
        // Cancelling here stops the animator from invalidating a view that is no longer attached.
        if (motion != null) motion.cancel(); super.onDetachedFromWindow();
    }@Override protected void onMeasure(int widthSpec, int heightSpec) {
        int w = MeasureSpec.getSize(widthSpec);
        int theme = Appearance.selected(getContext());
        GaugeLook look = GaugeLook.forDial(device,
                singleDial < 0 ? 0 : singleDial, theme, NeedleStyle.selected());
        float ratio = look.shape.equals("round") ? 1f : 165f / 260f;
        // In compact single-dial mode the height fits the drawing box plus padding: a non-round
        // dial 276 wide gives 12 + 260 × 165/260 = 177. Otherwise height is a fixed fraction of
        // width, such as 430 for 1000 wide with all dials.
        int h = compact && singleDial >= 0
                ? Math.round(12f + Math.max(0, w - 16) * ratio)
                : Math.round(w * (singleDial < 0 ? .43f :
                        (look.shape.equals("round") ? .98f : .86f)));
        setMeasuredDimension(resolveSize(w, widthSpec), resolveSize(h, heightSpec));
    }
    /**
     * Largest uniformly scaled source rectangle centred in w by h; fitting 800 by 380 into 400 by
     * 380 gives scale 0.5, a 400 by 190 rectangle with its top at 95.
     */
    static RectF fittedBounds(int w, int h, int sourceWidth, int sourceHeight) {
        float scale = Math.min(w / (float) sourceWidth, h / (float) sourceHeight),
                fittedWidth = sourceWidth * scale, fittedHeight = sourceHeight * scale;
        return new RectF((w - fittedWidth) / 2, (h - fittedHeight) / 2,
                (w + fittedWidth) / 2, (h + fittedHeight) / 2);
    }
    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        long start = System.nanoTime(); boolean quality = VisualQuality.begin(getContext());
        // The finally block runs VisualQuality.end and the timing sample even when painting
        // throws.
        try { paintGauge(c); }
        finally { VisualQuality.end(quality); VisualQuality.sample(getContext(),
                System.nanoTime() - start); }
    }
    private void paintGauge(Canvas c) {
        int theme = Appearance.selected(getContext());
        JSONObject frame = previewFrame != null ? previewFrame : device;
        // During animation a copy of device made by a string round-trip receives the animated
        // values, leaving the stored snapshot untouched; this copy also replaces any preview
        // frame.
        if (motion != null && motion.isRunning()) try {
            frame = new JSONObject(device.toString());
            JSONArray values = frame.getJSONObject("effective").getJSONArray("values");
            for (int i = 0; i < 2; i++) values.put(i, shown[i]);
        } catch (Exception ignored) {}
        // The compact single-dial preview draws the principal gauge instrument directly.
        if (compact && singleDial >= 0 && frame != null) {
            JSONObject settings = frame.optJSONObject("settings"), effective = frame.optJSONObject("effective");
            boolean active = settings != null && !settings.optBoolean("privacy")
                    && effective != null && effective.optJSONArray("dialActive").optBoolean(singleDial, true);
            float value = effective == null ? 0 : (float) effective.optJSONArray("values").optDouble(singleDial);
            GaugeLook look = GaugeLook.forDial(frame, singleDial, theme, NeedleStyle.selected());
            theme = look.theme;
            String caption = GaugeLook.readout(frame, singleDial, value, active,
                    settings != null && settings.optBoolean("privacy"));
            if ("round".equals(look.shape)) {
                // Round instruments fill a centred square.
                float diameter = Math.min(getWidth(), getHeight()) - 12f;
                c.save();
                c.translate((getWidth() - diameter) / 2f, (getHeight() - diameter) / 2f);
                RoundInstrumentArt.draw(c, diameter / 2f, diameter / 2f, diameter, value,
                        active, theme, look.needle, null, caption);
                c.restore();
                return;
            }
            // The radius fits a 260 by 165 design box, in which the radius is 106 units, inside
            // the padded view; for 276 by 177 both terms give 106.
            float radius = Math.min((getWidth() - 16) * 106 / 260f, (getHeight() - 12) * 106 / 165f);
            // Centres the 165-unit box vertically and puts the pivot 135 units down it; for a
            // height of 177 this gives 6 + 135 = 141.
            float cy = (getHeight() - 165f * radius / 106f) / 2f + 135f * radius / 106f;
            InstrumentArt.draw(c, getWidth() / 2f, cy, radius, value, active, theme, null,
                    ModernInstrumentArt.modern(theme) ? caption : null, look.needle);
            return;
        }
        if (singleDial >= 0) WidgetArt.paint(c, frame, singleDial, theme, getWidth(),
                getHeight(), 2, previewFrame != null, null, -1);
        else WidgetArt.paint(c, frame, 0, theme, getWidth(), getHeight(), 0,
                    previewFrame != null, null, -1);
    }
    /**
     * Linear blend across two segments: values below 50 go from the first RGB stop to the second,
     * the rest from the second to the third, so 25 lands halfway between the first two.
     */
    static int color(float v) {
        v = Math.max(0, Math.min(100, v)); float t = v < 50 ? v / 50f : (v - 50f) / 50f;
        int a = v < 50 ? Color.rgb(178,91,76) : Color.rgb(177,143,72);
        int b = v < 50 ? Color.rgb(177,143,72) : Color.rgb(104,144,105);
        return Color.rgb(Math.round(Color.red(a)+(Color.red(b)-Color.red(a))*t), Math.round(Color.green(a)+(Color.green(b)-Color.green(a))*t), Math.round(Color.blue(a)+(Color.blue(b)-Color.blue(a))*t));
    }
    /**
     * Uses theme 16, which the three-argument overload passes through GaugeLook.clampTheme before
     * picking a palette.
     */
    static void draw(Canvas c, int w, int h, JSONObject d, boolean demo) {draw(c,w,h,d,demo,16);}
    static void draw(Canvas c,int w,int h,JSONObject d,boolean demo,int theme) {
        int[] palette = WidgetArt.PALETTES[GaugeLook.clampTheme(theme)];
        int face = palette[0], ink = palette[1], brass = palette[2];
        // All later coordinates are in an 800 by 380 design space that is uniformly scaled and
        // centred with fittedBounds.
        c.save(); RectF b = fittedBounds(w,h,800,380); c.translate(b.left,b.top); float s=b.width()/800f; c.scale(s,s);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        // Stacked rounded rectangles, each inset from the last, give the frame a dark edge, a
        // brass band and a highlight before the face fills the centre.
        p.setColor(Appearance.mix(brass,Color.BLACK,.45f)); c.drawRoundRect(6,6,794,367,56,56,p);
        p.setColor(Appearance.mix(brass,Color.BLACK,.25f)); c.drawRoundRect(8,8,792,365,55,55,p);
        p.setColor(brass); c.drawRoundRect(19,19,781,354,45,45,p);
        p.setColor(Appearance.mix(brass,Color.WHITE,.25f)); c.drawRoundRect(20.5f,20.5f,779.5f,352.5f,44,44,p);
        p.setColor(face); c.drawRoundRect(23,23,777,350,42,42,p); p.setStyle(Paint.Style.FILL);
        JSONObject settings = d == null ? new JSONObject() : d.optJSONObject("settings"), eff = d == null ? null : d.optJSONObject("effective");
        boolean privacy = settings != null && settings.optBoolean("privacy");
        // Dials are centred at x 210 and 590; without a snapshot they read as not connected with
        // inactive needles, and in demo mode they show fixed sample values.
        for(int i=0;i<2;i++){float cx=210+i*380f, cy=228f, r=142f; float v=demo?(i==0?77:53):0; String label=i==0?"First dial":"Second dial", read=demo?"PREVIEW":"Not connected"; boolean active=demo;
            // A parse failure midway leaves whatever fields were already read, with the defaults
            // for the rest.
            if(!demo&&settings!=null&&eff!=null)try{JSONObject dd=settings.getJSONArray("dials").getJSONObject(i);label=dd.getString("label");v=(float)eff.getJSONArray("values").getDouble(i);active=eff.getJSONArray("dialActive").getBoolean(i);read=GaugeLook.readout(d,i,v,active,privacy);if(dd.getString("mode").equals("ritual")||dd.getString("mode").equals("countdown"))read="Timer · "+read;}catch(Exception ignored){}
            p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(5);p.setColor(brass);c.drawArc(cx-r-12,cy-r-12,cx+r+12,cy+r+12,180,180,false,p);c.drawLine(cx-r-12,cy+5,cx+r+12,cy+5,p);
            // One hundred 1.8-degree segments span the top half circle, each swept 1.9 degrees so
            // neighbouring segments overlap without gaps.
            p.setStrokeWidth(17); for(int k=0;k<100;k++){p.setColor(color(k));c.drawArc(cx-r,cy-r,cx+r,cy+r,180+k*1.8f,1.9f,false,p);} p.setStrokeWidth(2);p.setColor(ink);
            // Twenty-one ticks at 9-degree steps; every fifth tick is twice as long.
            for(int k=0;k<=20;k++){double a=Math.PI+k*Math.PI/20.0;float r1=r-14,r2=r1-(k%5==0?16:8);c.drawLine(cx+(float)Math.cos(a)*r1,cy+(float)Math.sin(a)*r1,cx+(float)Math.cos(a)*r2,cy+(float)Math.sin(a)*r2,p);}
            // The angle runs from π at 0 to 2π at 100, so 50 points straight up because screen y
            // grows downward; the offset translucent line drawn first acts as a shadow, and the
            // short opposite stroke forms the needle tail.
            if(active){double a=Math.PI+v/100f*Math.PI;p.setStrokeWidth(4.5f);p.setColor(Appearance.mix(ink,Color.BLACK,.55f)&0x00FFFFFF|0x30000000);c.drawLine(cx+2.5f,cy+3,cx+2.5f+(float)Math.cos(a)*110,cy+3+(float)Math.sin(a)*110,p);p.setColor(ink);c.drawLine(cx,cy,cx+(float)Math.cos(a)*110,cy+(float)Math.sin(a)*110,p);p.setStrokeWidth(5.5f);c.drawLine(cx,cy,cx-(float)Math.cos(a)*22,cy-(float)Math.sin(a)*22,p);}
            p.setStyle(Paint.Style.FILL);p.setColor(brass);c.drawCircle(cx,cy,14,p);p.setColor(Appearance.mix(brass,Color.WHITE,.35f));c.drawCircle(cx-.8f,cy-.8f,10.5f,p);p.setColor(ink);c.drawCircle(cx,cy,7.5f,p);
            p.setTextAlign(Paint.Align.CENTER);p.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));p.setColor(ink);
            // Labels longer than 23 characters are cut to 22 plus an ellipsis.
            p.setTextSize(22);c.drawText(label.length()>23?label.substring(0,22)+"…":label,cx,273,p);p.setTextSize(19);c.drawText(read,cx,303,p);
        }
        c.restore();
    }
    /**
     * The bitmap matches the design size, so draw() paints it at scale 1 with the default theme.
     */
    static Bitmap bitmap(JSONObject d, boolean demo){Bitmap b=Bitmap.createBitmap(800,380,Bitmap.Config.ARGB_8888);draw(new Canvas(b),800,380,d,demo);return b;}
}
