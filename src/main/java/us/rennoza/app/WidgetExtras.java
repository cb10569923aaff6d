package us.rennoza.app;

import android.app.WallpaperColors;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extra widget drawing: the partner pulse, the romance ring, the shared
 * moment star, the compass / large / family / trends layouts, wallpaper
 * halo and value animation frames.
 */
final class WidgetExtras {
  private WidgetExtras() {}

  static final int AUTO = 6, LARGE = 5, COMPASS = 7, FAMILY = 8, TRENDS = 9;
  // Readings set by the three preset taps (labels come from presets()).
  static final int[] PRESET_VALUES = {15, 50, 85};

  /**
   * 15 minutes.
   */
  static final long PULSE_MS = 900000L;
  static final int GOLD = 0xFFD6AE5C, GOLD_DARK = 0xFF7A5A22, ROSE = 0xFFE07A8F;

  private static JSONObject dial(JSONObject d, int i) {
    JSONObject s = d == null ? null : d.optJSONObject("settings");
    JSONArray a = s == null ? null : s.optJSONArray("dials");
    return a == null ? null : a.optJSONObject(i);
  }

  private static boolean privacy(JSONObject d) {
    JSONObject s = d == null ? null : d.optJSONObject("settings");
    return s != null && s.optBoolean("privacy");
  }

  // Inactive dials and any dial under privacy count as not active.
  private static boolean active(JSONObject d, int i) {
    JSONObject e = d == null ? null : d.optJSONObject("effective");
    JSONArray a = e == null ? null : e.optJSONArray("dialActive");
    return a != null && a.optBoolean(i, false) && !privacy(d);
  }

  private static float value(JSONObject d, int i) {
    JSONObject e = d == null ? null : d.optJSONObject("effective");
    JSONArray a = e == null ? null : e.optJSONArray("values");
    return a == null ? 0f : (float) a.optDouble(i, 0);
  }

  private static String mode(JSONObject d, int i) {
    JSONObject x = dial(d, i);
    return x == null ? "" : x.optString("mode");
  }

  static int dialCount(JSONObject d) { return d == null ? 2 : d.optInt("dialCount", 2); }

  // The dial this surface does not edit, when that is unambiguous; -1 otherwise.
  static int partnerIndex(JSONObject d) {
    if (d == null || !d.optBoolean("hasPartner") || dialCount(d) < 2) return -1;
    JSONArray e = d.optJSONArray("editableDials");
    if (e == null) return -1;
    boolean own0 = false, own1 = false;
    for (int i = 0; i < e.length(); i++) {
      own0 |= e.optInt(i, -1) == 0;
      own1 |= e.optInt(i, -1) == 1;
    }
    // The partner is known only when this surface edits exactly one of dials 0 and 1. Both, or
    // neither, gives -1.
    return own0 && !own1 ? 1 : own1 && !own0 ? 0 : -1;
  }

  // --- the partner pulse ---------------------------------------------------

  // End of the pulse that follows a partner dial update (PULSE_MS long,
  // allowing an update stamped up to a minute ahead of now); 0 without one.
  static long pulseEnd(JSONObject d, long now) {
    int p = partnerIndex(d);
    if (p < 0 || !active(d, p)) return 0;
    JSONObject x = dial(d, p);
    long updated = x == null ? 0 : SignalExpiry.instant(x.optString("updatedAt"));
    // Stamps up to a minute in the future still count, to tolerate clock skew. Example: an update
    // 5 minutes ago ends the pulse 10 minutes from now.
    return updated > 0 && updated <= now + 60000L
        && now - updated < PULSE_MS ? updated + PULSE_MS : 0;
  }

  // Fades from 1 towards 0.35 over the remaining pulse time; 0 without a pulse.
  static float pulseStrength(JSONObject d, long now) {
    long end = pulseEnd(d, now);
    // Example: 6 minutes left gives 360000/900000 = 0.4, and 3 minutes left gives 0.2, which is
    // held at 0.35. A future stamp makes the ratio exceed 1, so it is held at 1.
    return end == 0 ? 0 : Math.max(0.35f, Math.min(1f, (end - now) / (float) PULSE_MS));
  }

  // --- the shared moment ---------------------------------------------------

  private static boolean timer(String mode) {
    return "countdown".equals(mode) || "ritual".equals(mode);
  }

  // Two active dials, neither a timer, both at 75 or more.
  static boolean sharedMoment(JSONObject d) {
    return d != null && dialCount(d) == 2
        && active(d, 0) && active(d, 1)
        && !timer(mode(d, 0)) && !timer(mode(d, 1))
        && value(d, 0) >= 75 && value(d, 1) >= 75;
  }

  // --- the romance ring ----------------------------------------------------

  // Remaining time fraction 0..1 for an active romance dial; -1 otherwise.
  static float romanceLeft(JSONObject d, int i, long now) {
    JSONObject x = dial(d, i);
    if (x == null || !"romance".equals(x.optString("mode")) || !active(d, i)) return -1;
    JSONObject r = x.optJSONObject("romance");
    if (r == null) return -1;
    long expires = SignalExpiry.instant(r.optString("expiresAt"));
    double minutes = r.optDouble("durationMinutes", 0);
    if (expires <= now || minutes <= 0) return -1;
    // Example: a 30-minute romance with 12 minutes left gives 0.4. An expiry further out than the
    // duration is held at 1.
    return (float) Math.max(0, Math.min(1, (expires - now) / (60000.0 * minutes)));
  }

  // Next redraw time while a romance ring is running down; 0 when none is.
  static long ringRefresh(JSONObject d, long now) {
    for (int i = 0; i < dialCount(d); i++) {
      // Redraw every 10 minutes, which is coarse enough that the ring moves in visible steps.
      if (romanceLeft(d, i, now) >= 0) return now + 600000L;
    }
    return 0;
  }

  // --- shared drawing -------------------------------------------------------

  static final class Dial {
    final int index; final boolean round; final float cx, cy, size;
    Dial(int index, boolean round, float cx, float cy, float size) {
      this.index = index; this.round = round; this.cx = cx; this.cy = cy; this.size = size;
    }
    /**
     * For non-round dials size is a scale factor: the rim radius is 127 units, the box is 260 x
     * 165 units, and dialSpan is 212 units.
     */
    float rimRadius() { return round ? size / 2f : size * 127f; }
    RectF box() {
      return round
          ? new RectF(cx - size / 2f, cy - size / 2f, cx + size / 2f, cy + size / 2f)
          : new RectF(cx - size * 130f, cy - size * 135f, cx + size * 130f, cy + size * 30f);
    }
  }

  // Ring and pulse per dial, then the shared-moment star between the first two.
  static void decorate(Canvas c, JSONObject d, List<Dial> dials, long now) {
    if (d == null || dials.isEmpty()) return;
    for (Dial g : dials) decorateDial(c, d, g, now);
    if (dials.size() >= 2) decorateShared(c, d, dials.get(0), dials.get(1));
  }

  // decorate()'s per-dial half.
  static void decorateDial(Canvas c, JSONObject d, Dial g, long now) {
    if (d == null) return;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    float left = romanceLeft(d, g.index, now);
    if (left >= 0) ring(c, p, g, left);
    if (g.index == partnerIndex(d)) {
      float s = pulseStrength(d, now);
      if (s > 0) glow(c, p, g, s);
    }
  }

  // Star at the meeting point of the two dials on a shared moment.
  static void decorateShared(Canvas c, JSONObject d, Dial a, Dial b) {
    if (!sharedMoment(d)) return;
    PointF at = between(a, b);
    star(c, new Paint(Paint.ANTI_ALIAS_FLAG), at.x, at.y,
        Math.max(7, Math.min(dialSpan(a), dialSpan(b)) * 0.12f));
  }

  private static float dialSpan(Dial g) { return g.round ? g.size : g.size * 212f; }

  // The point between two dials: for overlapping round dials one of the two
  // rim crossings, for separate round dials the middle of the gap between
  // the rims, for other shapes the middle between the facing box edges.
  private static PointF between(Dial a, Dial b) {
    float dx = b.cx - a.cx, dy = b.cy - a.cy;
    if (a.round && b.round) {
      float ra = a.size / 2f, rb = b.size / 2f;
      float dist = (float) Math.hypot(dx, dy);
      if (dist < ra + rb - 1) {
        // Distance from a's centre, along the centre line, to the chord joining the two rim
        // crossings. h is half that chord; max(0) absorbs rounding that would go negative.
        float x = (dist * dist + ra * ra - rb * rb) / (2f * dist);   // from a
        float h = (float) Math.sqrt(Math.max(0f, ra * ra - x * x));
        float ux = dx / dist, uy = dy / dist;
        float px = a.cx + x * ux, py = a.cy + x * uy;
        // The two crossings lie h to either side of the chord's midpoint, perpendicular to the
        // centre line.
        float ax = px - h * uy, ay = py + h * ux;
        float bx = px + h * uy, by = py - h * ux;
        // Mostly vertical pairs pick the crossing further right; mostly horizontal pairs pick the
        // upper one.
        return Math.abs(dy) > Math.abs(dx)
            ? (ax > bx ? new PointF(ax, ay) : new PointF(bx, by))   // stacked: right crossing
            : (ay < by ? new PointF(ax, ay) : new PointF(bx, by));   // side by side: top crossing
      }
      if (dist < 1) return new PointF(a.cx, a.cy - ra);
      // Example: radii 50 and 50 with centres 120 apart give along = 50 + 10 = 60, the middle of
      // the 20-pixel gap.
      float along = ra + (dist - ra - rb) / 2f;          // midpoint of the empty gap
      return new PointF(a.cx + dx / dist * along, a.cy + dy / dist * along);
    }
    RectF ba = a.box(), bb = b.box();
    if (Math.abs(dy) > Math.abs(dx)) {
      return new PointF((a.cx + b.cx) / 2f,
          (Math.min(ba.bottom, bb.bottom) + Math.max(ba.top, bb.top)) / 2f);
    }
    // Lifted above the centre line by 18% of the smaller span.
    return new PointF((Math.min(ba.right, bb.right) + Math.max(ba.left, bb.left)) / 2f, (a.cy + b.cy) / 2f - Math.min(dialSpan(a), dialSpan(b)) * 0.18f);
  }

  /**
   * Replaces the colour's own alpha rather than scaling it. Example: fraction 0.5 gives
   * round(127.5) = 128.
   */
  private static int alpha(int color, float fraction) {
    int a = Math.round(Math.max(0f, Math.min(1f, fraction)) * 255f);
    return (color & 0x00FFFFFF) | (a << 24);
  }

  // Gold partner pulse: a blurred gold stroke along the rim, a crisp inner
  // line and a bright dot at the upper right, all fading with strength.
  static void glow(Canvas c, Paint p, Dial g, float strength) {
    float r = g.rimRadius();
    // The paint may be shared with the caller, so reset drops any earlier shader, mask or path
    // effect.
    p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(Math.max(3f, r * 0.10f));
    p.setColor(alpha(GOLD, 0.55f * strength));
    p.setMaskFilter(new BlurMaskFilter(Math.max(2f, r * 0.07f), BlurMaskFilter.Blur.NORMAL));
    rim(c, p, g, r * 0.96f);   // blurred outer stroke
    p.setMaskFilter(null);     // crisp inner line
    p.setStrokeWidth(Math.max(1.5f, r * 0.024f));
    p.setColor(alpha(GOLD, 0.95f * strength));
    rim(c, p, g, r * 0.985f);
    double a = Math.toRadians(-50);   // upper-right point on the rim
    float mx = g.cx + (float) Math.cos(a) * r * 0.985f, my = g.cy + (float) Math.sin(a) * r * 0.985f;
    p.setStyle(Paint.Style.FILL); p.setColor(alpha(GOLD, strength));
    c.drawCircle(mx, my, Math.max(2.5f, r * 0.065f), p);
    p.setColor(alpha(0xFFFFF4D6, strength));
    c.drawCircle(mx, my, Math.max(1.2f, r * 0.03f), p);
  }

  // A full circle for round dials, the upper half for the others.
  private static void rim(Canvas c, Paint p, Dial g, float radius) {
    RectF oval = new RectF(g.cx - radius, g.cy - radius, g.cx + radius, g.cy + radius);
    if (g.round) c.drawCircle(g.cx, g.cy, radius, p);
    else c.drawArc(oval, 180, 180, false, p);
  }

  // Remaining-time ring: a translucent dark track along the rim with a rose
  // arc over it, from 12 o'clock (round) or 9 o'clock (other shapes),
  // sized by the remaining fraction.
  static void ring(Canvas c, Paint p, Dial g, float left) {
    float r = g.rimRadius() * 0.975f;
    RectF oval = new RectF(g.cx - r, g.cy - r, g.cx + r, g.cy + r);
    p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.STROKE);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeWidth(Math.max(2f, r * 0.045f));
    // Canvas angles run clockwise from 3 o'clock, so -90 is 12 o'clock and 180 is 9 o'clock.
    float start = g.round ? -90 : 180, sweep = g.round ? 360 : 180;
    p.setColor(0x40000000);
    c.drawArc(oval, start, sweep, false, p);
    p.setColor(ROSE);
    // At least 2 degrees, so a ring with almost no time left still shows. At exactly 0 only the
    // track is drawn.
    if (left > 0) c.drawArc(oval, start, Math.max(2f, sweep * left), false, p);
  }

  // 16 vertices on the 22.5° grid from 12 o'clock: four long points at
  // N/E/S/W, four medium diagonals and eight short ones between. Drawn
  // with a soft drop shadow, a diagonal gold gradient, a dark gold outline
  // and a small bright core.
  static void star(Canvas c, Paint p, float x, float y, float radius) {
    Path s = new Path();
    for (int i = 0; i < 16; i++) {
      double a = Math.toRadians(i * 22.5 - 90);
      // Indices 0, 4, 8 and 12 get the long points, the other even indices the medium ones, and
      // odd indices the short ones.
      float k = i % 4 == 0 ? 1f : i % 2 == 0 ? 0.55f : 0.2f;
      float px = x + (float) Math.cos(a) * radius * k;
      float py = y + (float) Math.sin(a) * radius * k;
      if (i == 0) s.moveTo(px, py); else s.lineTo(px, py);
    }
    s.close();
    p.reset(); p.setAntiAlias(true); p.setStyle(Paint.Style.FILL);
    p.setColor(0x55000000);
    p.setMaskFilter(new BlurMaskFilter(Math.max(1f, radius * 0.18f), BlurMaskFilter.Blur.NORMAL));
    // The shadow is offset downward by 8% of the radius; save and restore undo the translate
    // before the fill.
    c.save(); c.translate(0, radius * 0.08f); c.drawPath(s, p); c.restore();
    p.setMaskFilter(null);
    p.setShader(new LinearGradient(x - radius, y - radius, x + radius, y + radius,
        new int[] {0xFFFFF0C4, GOLD, 0xFFA57A32}, null, Shader.TileMode.CLAMP));
    c.drawPath(s, p);    // diagonal gradient fill
    p.setShader(null);
    p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND);
    p.setStrokeWidth(Math.max(1f, radius * 0.07f));
    p.setColor(GOLD_DARK);
    c.drawPath(s, p);    // outline
    p.setStyle(Paint.Style.FILL); p.setColor(0xFFFFF8E6);
    c.drawCircle(x, y, Math.max(1f, radius * 0.12f), p);   // small bright core
  }

  // --- compass layout --------------------------------------------------------

  // A round face with a 270° colour band, four cardinal ticks, the own
  // needle over a thinner partner needle, the own reading below the centre,
  // the star on a shared moment and the partner pulse on the rim.
  static void compass(Canvas c, JSONObject d, int own, int theme, int width, int height,
      String shapeOverride, int needleOverride, int themeOverride) {
    int count = dialCount(d);
    // With a single dial the own index is forced to 0, and the other dial is only read when count
    // > 1.
    if (count == 1) own = 0;
    GaugeLook look = GaugeLook.resolve(d, own, theme, NeedleStyle.selected(),
        shapeOverride, themeOverride, needleOverride);
    int[] pal = WidgetArt.PALETTES[GaugeLook.clampTheme(look.theme)];
    float r = Math.max(10f, Math.min(width, height) / 2f - 4f);
    float cx = width / 2f, cy = height / 2f;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setColor(RoundInstrumentArt.rim(GaugeLook.clampTheme(look.theme)));
    c.drawCircle(cx, cy, r, p);
    p.setColor(Appearance.mix(pal[0], 0xFFFFFFFF, 0.04f));
    c.drawCircle(cx, cy, r * 0.9f, p);
    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(r * 0.08f);
    float ar = r * 0.74f;
    RectF arc = new RectF(cx - ar, cy - ar, cx + ar, cy + ar);
    boolean anyActive = active(d, 0) || count > 1 && active(d, 1);
    // 30 segments of 9 degrees cover 270 degrees from 135. Each is drawn 9.4 degrees wide so
    // neighbours overlap and no seams show. The colour runs 0 to 100 across them.
    for (int i = 0; i < 30; i++) {
      p.setColor(GaugeView.color(i * 100f / 29f));
      // Alpha is set after the colour because setColor overwrites it.
      p.setAlpha(anyActive ? 200 : 70);
      c.drawArc(arc, i * 9 + 135, 9.4f, false, p);
    }
    p.setAlpha(255);
    p.setStyle(Paint.Style.FILL);
    p.setColor(pal[2]);
    for (int i = 0; i < 4; i++) {
      // Ticks at N, E, S and W, each a triangle tipped at 0.9r with its base at 0.78r.
      double a = Math.toRadians(i * 90 - 90);
      float tx = cx + (float) Math.cos(a) * r * 0.9f, ty = cy + (float) Math.sin(a) * r * 0.9f;
      float nx = cx + (float) Math.cos(a) * r * 0.78f, ny = cy + (float) Math.sin(a) * r * 0.78f;
      double side = a + Math.PI / 2;
      float w = r * 0.05f;
      Path t = new Path();
      t.moveTo(tx, ty);
      t.lineTo(nx + (float) Math.cos(side) * w, ny + (float) Math.sin(side) * w);
      t.lineTo(nx - (float) Math.cos(side) * w, ny - (float) Math.sin(side) * w);
      t.close();
      c.drawPath(t, p);
    }
    int other = 1 - own;
    if (count > 1 && active(d, other)) {
      // The partner needle is drawn first so the own needle lies over it.
      needle(c, p, cx, cy, r * 0.62f, value(d, other), Appearance.mix(pal[1], pal[0], 0.45f), r * 0.055f);
    }
    if (active(d, own)) needle(c, p, cx, cy, r * 0.7f, value(d, own), pal[1], r * 0.07f);
    p.setStyle(Paint.Style.FILL);
    p.setColor(pal[2]);
    c.drawCircle(cx, cy, r * 0.11f, p);
    p.setColor(pal[1]);
    c.drawCircle(cx, cy, r * 0.05f, p);
    if (sharedMoment(d)) star(c, p, cx, cy - r * 0.5f, r * 0.2f);
    String reading = GaugeLook.readout(d, own, value(d, own), active(d, own), privacy(d));
    // Drops the 10-character suffix " remaining" to fit the face.
    if (reading.endsWith(" remaining")) reading = reading.substring(0, reading.length() - 10);
    p.setColor(pal[1]);
    p.setTextAlign(Paint.Align.CENTER);
    p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    float size = r * 0.26f;
    p.setTextSize(size);
    // Shrinks the text 8% per step until it fits 1.1r, but never below 0.14r.
    while (p.measureText(reading) > r * 1.1f && size > r * 0.14f) {
      size *= 0.92f;
      p.setTextSize(size);
    }
    c.drawText(reading, cx, cy + r * 0.52f, p);
    int partner = partnerIndex(d);
    float strength = pulseStrength(d, System.currentTimeMillis());
    // A size of 2r makes the round dial's rim radius equal to r.
    if (strength > 0 && partner >= 0) glow(c, p, new Dial(partner, true, cx, cy, r * 2f), strength);
  }

  // Needle over the 270° band: 0 points to 135°, 100 to 45° (clockwise).
  private static void needle(Canvas c, Paint p, float cx, float cy, float length, float value,
      int color, float width) {
    // The angle is value·2.7 + 135: 0 gives 135 degrees, 50 gives 270 (straight up), and 100 gives
    // 405, which is 45. The tail extends 18% of the length behind the centre.
    double a = Math.toRadians(Math.max(0f, Math.min(100f, value)) * 2.7 + 135);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeCap(Paint.Cap.ROUND);
    p.setStrokeWidth(Math.max(1.5f, width));
    p.setColor(color);
    c.drawLine(cx - (float) Math.cos(a) * length * 0.18f, cy - (float) Math.sin(a) * length * 0.18f,
        cx + (float) Math.cos(a) * length, cy + (float) Math.sin(a) * length, p);
    // Puts the shared paint's cap back to the default for later drawing.
    p.setStrokeCap(Paint.Cap.BUTT);
  }

  // --- large layout ----------------------------------------------------------

  // One row per dial, own first: the dial label over its reading.
  static void largePreview(Canvas c, JSONObject d, int own, int theme, int width, int height) {
    int[] pal = WidgetArt.PALETTES[GaugeLook.clampTheme(theme)];
    int count = dialCount(d);
    if (count == 1) own = 0;
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    p.setTextAlign(Paint.Align.CENTER);
    int rows = count == 1 ? 1 : 2;
    float rowH = (float) height / rows;
    for (int slot = 0; slot < rows; slot++) {
      int i = slot == 0 ? own : 1 - own;
      JSONObject x = dial(d, i);
      String fallback = slot == 0 ? "Your dial" : "Partner";
      String name = x == null ? fallback : x.optString("label", fallback);
      String reading = GaugeLook.readout(d, i, value(d, i), active(d, i), privacy(d));
      float top = slot * rowH;
      p.setColor(pal[1]);
      p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      p.setTextSize(rowH * 0.16f);
      c.drawText(name, width / 2f, top + rowH * 0.26f, p);
      p.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
      float size = rowH * 0.46f;
      p.setTextSize(size);
      while (p.measureText(reading) > width * 0.9f && size > 8f) {
        size *= 0.92f;
        p.setTextSize(size);
      }
      c.drawText(reading, width / 2f, top + rowH * 0.74f, p);
    }
  }

  // --- family layout ---------------------------------------------------------

  // Up to four devices, each a name tag over its compact badge.
  static Bitmap family(JSONArray devices, int theme, int outW, int outH) {
    // Output is held to 1..1000 wide and 1..1200 high.
    outW = Math.max(1, Math.min(1000, outW)); outH = Math.max(1, Math.min(1200, outH));
    Bitmap b = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(b);
    int n = devices == null ? 0 : Math.min(4, devices.length());
    if (n == 0) return b;
    // Two columns from a third device up when the tile is wide enough.
    int cols = n >= 3 && outW > outH * 1.25f ? 2 : 1;
    // Ceiling division: 3 devices in 2 columns give 2 rows.
    int rows = (n + cols - 1) / cols;
    float cw = (float) outW / cols, ch = (float) outH / rows;
    int[] pal = WidgetArt.PALETTES[GaugeLook.clampTheme(theme)];
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    for (int i = 0; i < n; i++) {
      JSONObject d = DisplaySnapshot.at(devices.optJSONObject(i), System.currentTimeMillis());
      // A device with no current snapshot leaves its cell empty.
      if (d == null) continue;
      float x = (i % cols) * cw, y = (i / cols) * ch;
      // The tag is at least 14 pixels tall unless the cell height is too small for that.
      float tag = Math.min(ch * 0.26f, Math.max(14f, cw * 0.075f));
      String name = d.optString("name", "Gauge");
      p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
      p.setTextSize(tag * 0.72f); p.setTextAlign(Paint.Align.LEFT);
      float textW = Math.min(cw - 12, p.measureText(name) + tag * 0.9f);
      p.setStyle(Paint.Style.FILL); p.setColor(alpha(pal[0], 0.86f));
      c.drawRoundRect(x + 6, y + 2, x + 6 + textW, y + 2 + tag, tag / 2, tag / 2, p);
      p.setColor(pal[1]);
      // Each pass cuts two characters and adds an ellipsis, a net loss of one, and it stops at two
      // characters.
      while (p.measureText(name) > textW - tag * 0.9f && name.length() > 2)
        name = name.substring(0, name.length() - 2) + "…";
      c.drawText(name, x + 6 + tag * 0.45f, y + 2 + tag * 0.72f, p);
      // A partner-role device shows dial 1 as its own.
      int own = "partner".equals(d.optString("role")) ? 1 : 0;
      c.save();
      c.translate(x, y + tag);
      WidgetArt.paintCompactBadge(c, d, own, theme, Math.round(cw), Math.round(ch - tag),
          null, -1, -1);
      c.restore();
    }
    return b;
  }

  // --- trends layout ---------------------------------------------------------

  // The dial art with a 24h sparkline band below it. Without a usable trail
  // this is just the edge-to-edge art.
  static Bitmap withTrends(JSONObject d, int dialOwn, int theme, int outW, int outH,
      String shapeOverride, int needleOverride, int themeOverride, JSONObject trend) {
    // Scales the tile down to fit 1000 x 1200 with its aspect kept. Example: 2000 x 1200 gives fit
    // 0.5 and 1000 x 600. It never scales up.
    float fit = Math.min(1f, Math.min(1000f / Math.max(1, outW), 1200f / Math.max(1, outH)));
    outW = Math.max(1, Math.round(outW * fit));
    outH = Math.max(1, Math.round(outH * fit));
    if (!hasTrail(trend) || d == null) {
      return WidgetArt.edgeToEdge(d, dialOwn, theme, outW, outH, 0,
          shapeOverride, needleOverride, themeOverride);
    }
    // The art gets 78% of the height; its inked rows are found in the pixels
    // and the art is shifted so art plus band sit centred in the tile.
    int band = Math.round(outH * 0.22f);
    int artH = Math.max(1, outH - band);
    Bitmap art = WidgetArt.edgeToEdge(d, dialOwn, theme, outW, artH, 0,
        shapeOverride, needleOverride, themeOverride);
    // Sentinels: if no row has ink, top stays above bot, and the shift below is skipped.
    int top = artH, bot = 0;
    int[] row = new int[outW];
    for (int y = 0; y < artH; y++) {
      art.getPixels(row, 0, outW, 0, y, outW, 1);
      // Only every third pixel is sampled, and alpha above 16 counts as ink, so faint antialiased
      // fringes do not widen the bounds.
      for (int x = 0; x < outW; x += 3) {
        if (row[x] >>> 24 > 16) {
          top = Math.min(top, y); bot = y; break;
        }
      }
    }
    float gap = band * 0.12f, bgH = band * 0.8f;
    int shift = 0;
    if (bot > top) {
      // Centres the inked rows, the gap and the band together as one block in the tile height.
      int want = Math.round((outH - (bot - top + 1) - gap - bgH) / 2f);
      shift = want - top;
      // The shift never lifts the art's top ink above row 0, and never pushes its bottom ink into
      // the space the gap and band need.
      shift = Math.max(-top, Math.min(shift, Math.round(outH - bgH - gap) - 1 - bot));
    }
    Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(out);
    c.drawBitmap(art, 0, shift, null);
    art.recycle();
    // Without measured ink the band simply starts just below the art area.
    float bandTop = bot > top ? bot + shift + gap : artH + band * 0.12f;
    if (dialCount(d) == 1) dialOwn = 0;
    // One full-width band (both series in it for two dials) when the tile
    // suits it, otherwise a half-width band per dial.
    int dials = dialCount(d) == 1 ? 1 : 2;
    // Compares how large the art would be in two reference layouts: one full-width band (260 x
    // 330) against half-width bands (520 x 165). Example: outW 520 and artH 330 gives 1 against 1,
    // so the band is wide.
    boolean wide = dialCount(d) == 1 || Math.min(outW / 260f, artH / 330f)
        >= Math.min(outW / 520f, artH / 165f);
    JSONArray trails = trend.optJSONArray("dials");
    long start = trend.optLong("start"), end = trend.optLong("end");
    for (int slot = 0; slot < dials; slot++) {
      int own = slot == 0 ? dialOwn : 1 - dialOwn;
      float x0 = wide ? 0 : slot * outW / 2f, x1 = wide ? outW : (slot + 1) * outW / 2f;
      // A wide band already holds both series, so the second slot draws nothing.
      if (wide && slot == 1) break;
      int dialTheme = GaugeLook.resolve(d, own, theme, NeedleStyle.selected(),
          shapeOverride, themeOverride, needleOverride).theme;
      RectF r = new RectF(x0 + 6, bandTop, x1 - 6, Math.min(outH - 2, bandTop + bgH));
      // Own series first, so it gets the solid stroke and the partner's is dashed.
      if (wide && dialCount(d) == 2) {
        spark(c, r, dialTheme,
            new JSONArray[] {trails == null ? null : trails.optJSONArray(dialOwn),
                trails == null ? null : trails.optJSONArray(1 - dialOwn)}, start, end);
      } else {
        spark(c, r, dialTheme, new JSONArray[] {trails == null ? null : trails.optJSONArray(own)}, start, end);
      }
    }
    return out;
  }

  static boolean hasTrail(JSONObject trail) {
    JSONArray a = trail == null ? null : trail.optJSONArray("dials");
    if (a == null) return false;
    for (int i = 0; i < a.length(); i++) {
      JSONArray s = a.optJSONArray(i);
      if (s != null && s.length() >= 2) return true;
    }
    return false;
  }

  private static void spark(Canvas c, RectF r, int theme, JSONArray[] series, long start, long end) {
    int[] pal = WidgetArt.PALETTES[GaugeLook.clampTheme(theme)];
    Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    float rr = r.height() / 2f;
    p.setColor(alpha(pal[0], 0.88f));
    c.drawRoundRect(r, rr, rr, p);
    p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(Math.max(1f, r.height() * 0.03f));
    p.setColor(alpha(pal[2], 0.7f));
    c.drawRoundRect(r, rr, rr, p);
    // A "24h" cue on the left stands in for axis labels.
    p.setStyle(Paint.Style.FILL); p.setColor(alpha(pal[1], 0.7f));
    p.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    p.setTextSize(r.height() * 0.34f);
    p.setTextAlign(Paint.Align.LEFT);
    c.drawText("24h", r.left + rr * 0.7f, r.centerY() + r.height() * 0.12f, p);
    float left = r.left + rr * 0.7f + p.measureText("24h") + rr * 0.4f, right = r.right - rr * 0.8f;
    float top = r.top + r.height() * 0.2f, bot = r.bottom - r.height() * 0.2f;
    // At least 1 ms, so an empty or reversed range cannot divide by zero.
    double span = Math.max(1, end - start);
    for (int s = 0; s < series.length; s++) {
      JSONArray pts = series[s];
      if (pts == null || pts.length() == 0) continue;
      Path line = new Path();
      float lx = 0, ly = 0, lv = 0;
      long lt = 0; boolean moved = false;
      for (int i = 0; i < pts.length(); i++) {
        JSONArray pt = pts.optJSONArray(i);
        if (pt == null) continue;
        long t = pt.optLong(0); float v = (float) pt.optDouble(1);
        float x = left + (float) ((t - start) / span) * (right - left);
        float y = bot - Math.max(0, Math.min(100, v)) / 100f * (bot - top);
        // Gaps longer than three hours break the line.
        if (!moved || t - lt > 3 * 3600000L) { line.moveTo(x, y); moved = true; }
        else line.lineTo(x, y);
        // The last point is kept for the end dot, which is coloured by its value.
        lx = x; ly = y; lv = v; lt = t;
      }
      p.setStyle(Paint.Style.STROKE); p.setStrokeJoin(Paint.Join.ROUND);
      p.setStrokeCap(Paint.Cap.ROUND);
      p.setStrokeWidth(Math.max(1.5f, r.height() * (s == 0 ? 0.07f : 0.05f)));
      p.setColor(s == 0 ? pal[1] : alpha(pal[1], 0.5f));
      // The second series is dashed.
      if (s == 1) p.setPathEffect(new DashPathEffect(new float[] {r.height() * 0.16f, r.height() * 0.12f}, 0));
      c.drawPath(line, p);
      p.setPathEffect(null);
      p.setStyle(Paint.Style.FILL); p.setColor(GaugeView.color(lv));
      c.drawCircle(lx, ly, Math.max(2f, r.height() * 0.09f), p);
    }
  }

  // Reduces a history document to the trail the trends layout reads: per
  // dial 0 and 1 a list of [time, value] pairs, values to one decimal.
  static JSONObject compactTrail(JSONObject history, long revision, long now)
      throws JSONException {
    JSONObject d = new JSONObject()
        .put("at", now).put("rev", revision)
        .put("start", history.optLong("start"))
        .put("end", history.optLong("end"));
    // Both slots are pre-filled with empty series, so indices 0 and 1 always exist for spark() and
    // hasTrail().
    JSONArray dials = new JSONArray().put(new JSONArray()).put(new JSONArray());
    JSONArray in = history.optJSONArray("dials");
    if (in != null) for (int i = 0; i < in.length(); i++) {
      JSONObject dial = in.optJSONObject(i);
      if (dial == null) continue;
      // An explicit "dial" field wins over the array position. Entries outside 0..1 are dropped,
      // and a later entry for the same dial replaces an earlier one.
      int which = dial.optInt("dial", i);
      if (which < 0 || which > 1) continue;
      JSONArray pts = dial.optJSONArray("points");
      if (pts == null) continue;
      JSONArray series = new JSONArray();
      for (int j = 0; j < pts.length(); j++) {
        JSONObject p = pts.optJSONObject(j);
        if (p == null) continue;
        series.put(new JSONArray().put(p.optLong("time"))
            .put(Math.round(p.optDouble("value") * 10) / 10.0));
      }
      dials.put(which, series);
    }
    d.put("dials", dials);
    return d;
  }

  // Moves the art down so its lowest inked row sits margin pixels above the
  // bottom; returns the art itself when it needs no move.
  static Bitmap anchorBottom(Bitmap art, int margin) {
    int w = art.getWidth(), h = art.getHeight();
    int bottom = -1;
    int[] row = new int[w];
    // Scans upward and stops at the first inked row.
    for (int y = h - 1; y >= 0 && bottom < 0; y--) {
      art.getPixels(row, 0, w, 0, y, w, 1);
      for (int x = 0; x < w; x += 3) {
        if (row[x] >>> 24 > 16) { bottom = y; break; }
      }
    }
    // Example: h 200, margin 10 and lowest ink at 150 give a shift of 39. Art already lower than
    // that (shift <= 0) is never moved up.
    int shift = bottom < 0 ? 0 : (h - 1 - margin) - bottom;
    if (shift <= 0) return art;
    Bitmap moved = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    new Canvas(moved).drawBitmap(art, 0, shift, null);
    // Recycles the input once a moved copy exists, so after a move the caller must use only the
    // returned bitmap. When no move is needed the same object comes back unrecycled.
    art.recycle();
    return moved;
  }

  // +1 for a light home wallpaper, -1 for a dark one, 0 when unknown or
  // before API 27.
  static int wallpaperTone(Context c) {
    if (Build.VERSION.SDK_INT < 27) return 0;
    try {
      WallpaperColors colors = WallpaperManager.getInstance(c)
          .getWallpaperColors(WallpaperManager.FLAG_SYSTEM);
      if (colors == null) return 0;
      if (Build.VERSION.SDK_INT >= 31) {
        // From API 31 the dark-text hint decides; before that, the luminance of the primary colour
        // does.
        return (colors.getColorHints() & WallpaperColors.HINT_SUPPORTS_DARK_TEXT) == 0 ? -1 : 1;
      }
      return colors.getPrimaryColor().luminance() > 0.5f ? 1 : -1;
    } catch (Exception e) {
      return 0;
    }
  }

  // A blurred, tinted silhouette of the art at half size (dark on light
  // wallpapers, light on dark ones); null with no tone or no art.
  static Bitmap halo(Bitmap art, int tone) {
    if (tone == 0 || art == null) return null;
    int w = Math.max(1, art.getWidth() / 2), h = Math.max(1, art.getHeight() / 2);
    Bitmap small = Bitmap.createScaledBitmap(art, w, h, true);
    Paint blur = new Paint();
    blur.setMaskFilter(new BlurMaskFilter(Math.max(2f, Math.min(w, h) * 0.025f),
        BlurMaskFilter.Blur.NORMAL));
    int[] offset = new int[2];
    // Blurring spreads the shape past its bounds; offset says where the blurred alpha sits
    // relative to the source.
    Bitmap shape = small.extractAlpha(blur, offset);
    // createScaledBitmap can hand back the source itself when the size is unchanged (a 1x1 art
    // stays 1x1), and the caller's art must not be recycled here.
    if (small != art) small.recycle();
    Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Paint tint = new Paint(Paint.FILTER_BITMAP_FLAG);
    tint.setColor(tone > 0 ? 0x70000000 : 0x60FFFFFF);
    // The alpha-only bitmap takes the paint's colour, which gives the tint.
    new Canvas(out).drawBitmap(shape, offset[0], offset[1], tint);
    shape.recycle();
    return out;
  }

  // --- value animation -------------------------------------------------------

  // False under reduced motion or with animator or transition scale at 0.
  static boolean motionAllowed(Context c) {
    if (Appearance.reducedMotion(c)) return false;
    try {
      // Each scale is read separately. A failure on this one is ignored, and a failure on the
      // transition scale allows motion.
      if (Settings.Global.getFloat(
          c.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f) return false;
    } catch (Exception ignored) {}
    try {
      return Settings.Global.getFloat(
          c.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 1f) != 0f;
    } catch (Exception ignored) { return true; }
  }

  static boolean wobble(JSONObject d) {
    JSONObject s = d == null ? null : d.optJSONObject("settings");
    JSONObject m = s == null ? null : s.optJSONObject("motion");
    return m != null && m.optBoolean("wobble");
  }

  // Both readings of the current snapshot, -1 for an inactive dial; null
  // without a snapshot or under privacy.
  static float[] values(JSONObject d) {
    JSONObject s = DisplaySnapshot.at(d, System.currentTimeMillis());
    if (s == null || privacy(s)) return null;
    // -1 marks an inactive dial, and moved() and withValues() skip it.
    return new float[] {active(s, 0) ? value(s, 0) : -1f, active(s, 1) ? value(s, 1) : -1f};
  }

  // The readings a widget last showed; null when none are stored or they
  // cannot be read.
  static float[] shown(Context c, int id) {
    String s = GaugeWidget.prefs(c).getString("shown" + id, "");
    if (s.isEmpty()) return null;
    try {
      String[] p = s.split(",");
      // Stored as "a,b"; fewer than two parts or a bad number gives null.
      return new float[] { Float.parseFloat(p[0]), Float.parseFloat(p[1]) };
    } catch (Exception e) { return null; }
  }

  static void remember(Context c, int id, float[] values) {
    SharedPreferences.Editor e = GaugeWidget.prefs(c).edit();
    (values == null ? e.remove("shown" + id)
        : e.putString("shown" + id, values[0] + "," + values[1])).apply();
  }

  // True when a reading known on both sides differs by at least 1.
  static boolean moved(float[] shown, float[] committed) {
    if (shown == null || committed == null) return false;
    for (int i = 0; i < 2; i++) {
      // Changes under 1 do not count, and -1 readings on either side are ignored.
      if (shown[i] >= 0 && committed[i] >= 0 && Math.abs(shown[i] - committed[i]) >= 1) return true;
    }
    return false;
  }

  // One animation frame between shown (t = 0) and committed (t = 1): a
  // cubic ease-out, or with wobble a damped cosine spring whose overshoot
  // is capped at 6. The result is clamped to 0..100.
  static float frame(float shown, float committed, float t, boolean wobble) {
    // The last frame lands exactly on committed, with no leftover spring offset.
    if (t >= 1f) return Math.max(0, Math.min(100, committed));
    float delta = committed - shown, settled;
    if (wobble) {
      // Damped spring: u = 1 - e^(-6t)·cos(2.5πt), so u is 0 at t = 0. At t = 0.4 the cosine is -1
      // and u ≈ 1 + 0.09 = 1.09, which is the overshoot peak.
      float u = 1f - (float) (Math.exp(-6f * t) * Math.cos(t * (Math.PI * 2.5)));
      settled = shown + delta * u;
      // Overshoot is pushed past committed in the direction of travel and capped at 6. Example:
      // shown 10 and committed 90 at t = 0.4 would overshoot by 0.09·80 ≈ 7.3, which is cut to 6,
      // giving 96.
      if (u > 1f) settled = committed + Math.signum(delta) * Math.min(6f, (u - 1f) * Math.abs(delta));
    } else settled = shown + delta * (1f - (float) Math.pow(1f - t, 3));
    return Math.max(0, Math.min(100, settled));
  }

  // A copy of the snapshot with the known readings replaced by the frame's;
  // the snapshot itself when the copy fails.
  static JSONObject withValues(JSONObject d, float[] shown, float[] committed, float t, boolean wobble) {
    try {
      // A deep copy via a string round trip, so the snapshot the caller holds keeps its committed
      // values.
      JSONObject f = new JSONObject(d.toString());
      JSONArray vs = f.getJSONObject("effective").getJSONArray("values");
      for (int i = 0; i < 2 && i < vs.length(); i++) {
        // Readings inactive on either side keep their snapshot value.
        if (shown[i] < 0 || committed[i] < 0) continue;
        vs.put(i, frame(shown[i], committed[i], t, wobble));
      }
      return f;
    } catch (Exception e) {
      // A snapshot without effective.values comes back unchanged.
      return d;
    }
  }

  // --- dial control ----------------------------------------------------------

  // The dial the preset taps set: own dial first, then the other, the first
  // that is editable and in mood, manual or no mode. -1 under privacy or
  // when none fits.
  static int controlDial(JSONObject d, int dialOwn) {
    if (d == null || privacy(d)) return -1;
    JSONArray e = d.optJSONArray("editableDials");
    if (e == null) return -1;
    int count = dialCount(d);
    if (count == 1) dialOwn = 0;
    // Own dial first. The range check below skips dial 1 when there is only one dial.
    int[] order = new int[] {dialOwn, 1 - dialOwn};
    for (int slot = 0; slot < 2; slot++) {
      int i = order[slot];
      if (i < 0 || i >= count) continue;
      boolean editable = false;
      for (int j = 0; j < e.length(); j++) editable |= e.optInt(j, -1) == i;
      String m = mode(d, i);
      // A dial with no mode counts as settable.
      if (editable && ("mood".equals(m) || "manual".equals(m) || m.isEmpty())) return i;
    }
    return -1;
  }

  // The preset labels from the dial's own scale words, with defaults.
  static String[] presets(JSONObject d, int dial) {
    JSONObject x = dial(d, dial);
    JSONObject labels = x == null ? null : x.optJSONObject("scaleLabels");
    String low = labels == null ? "" : labels.optString("low");
    String mid = labels == null ? "" : labels.optString("mid");
    String high = labels == null ? "" : labels.optString("high");
    // Empty or missing scale words fall back to the defaults.
    return new String[] {low.isEmpty() ? "Low" : low,
        mid.isEmpty() ? "Okay" : mid, high.isEmpty() ? "Great" : high};
  }

  static String label(JSONObject d, int dial) {
    JSONObject x = dial(d, dial);
    return x != null ? x.optString("label", "your dial") : "your dial";
  }

}
