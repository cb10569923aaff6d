/*
 * Builds styled views in code for the app's screens. dp converts design units to pixels, copy
 * makes a TextView tagged with a role string, and hero, photo and scaleLabels create views and
 * append them to a given LinearLayout. navigation returns a Drawable that strokes one of three
 * icons on a 24-unit grid scaled to its bounds, drawn in the colour last passed to setTint.
 */
package us.rennoza.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class AppDesign {
    /**
     * Measurements in dp; convert them with dp before handing them to view APIs that take pixels.
     */
    static final int CARD_RADIUS = 22;
    static final int CONTROL_RADIUS = 16;
    static final int SPACE_SMALL = 8;
    static final int SPACE_MEDIUM = 16;
    static final int SPACE_LARGE = 24;
    static final int TOUCH_TARGET = 52;

    /**
     * Multiplies by the screen density and rounds. For example, 22 at density 2.75 gives 60.5,
     * which rounds to 61 pixels.
     */
    static int dp(Context context, int value) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round(value * density);
    }

    /**
     * The single-argument setTextSize treats size as scaled pixels, so the text follows the user's
     * font scale.
     */
    static TextView copy(Context context, String value, int size, String roleTag) {
        TextView text = new TextView(context);
        text.setText(value);
        text.setTextSize(size);
        text.setTag(roleTag);
        return text;
    }

    /**
     * Adds a vertical panel of kicker, headline and optional supporting text to the bottom of page
     * and returns it, so callers can add more views. A null supporting value adds only two lines.
     */
    static LinearLayout hero(LinearLayout page, String kicker, String headline, String supporting) {
        Context c = page.getContext();
        LinearLayout hero = new LinearLayout(c);
        hero.setOrientation(LinearLayout.VERTICAL);
        hero.setTag("campaign-panel");
        hero.setElevation(dp(c, 2));
        hero.setPadding(dp(c, 22), dp(c, 23), dp(c, 22), dp(c, 24));
        TextView eyebrow = copy(c, kicker, 12, "campaign-kicker");
        // Letter spacing is in ems, so 0.14 widens the kicker in proportion to its 12sp size.
        eyebrow.setLetterSpacing(0.14F);
        hero.addView(eyebrow);
        TextView title = copy(c, headline, 34, "campaign-title");
        title.setPadding(0, dp(c, 10), 0, dp(c, 10));
        hero.addView(title);
        if (supporting != null) hero.addView(copy(c, supporting, 17, "campaign-copy"));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        parameters.topMargin = dp(c, 10);
        parameters.bottomMargin = dp(c, 16);
        page.addView(hero, parameters);
        return hero;
    }

    /**
     * drawable is a resource id and heightDp is converted with dp. The white rounded
     * GradientDrawable serves as the frame, and clipToOutline crops the centre-cropped image to
     * its 24dp corners.
     */
    static void photo(LinearLayout parent, int drawable, int heightDp, String description) {
        Context c = parent.getContext();
        ImageView image = new ImageView(c);
        image.setImageResource(drawable);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription(description);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.WHITE);
        frame.setCornerRadius(dp(c, 24));
        // The border colour is entry 2 of the palette picked by Appearance.selected, so it follows
        // the current appearance.
        frame.setStroke(dp(c, 1), WidgetArt.PALETTES[Appearance.selected(c)][2]);
        image.setBackground(frame);
        image.setClipToOutline(true);
        image.setElevation(dp(c, 3));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(c, heightDp));
        parameters.topMargin = dp(c, 8);
        parameters.bottomMargin = dp(c, 14);
        parent.addView(image, parameters);
    }

    /**
     * Lays out three equal columns under a track: 0% at the start, 50% in the centre and 100% at
     * the end. Accessibility services skip them.
     */
    static void scaleLabels(LinearLayout parent) {
        Context c = parent.getContext();
        LinearLayout row = new LinearLayout(c);
        row.setPadding(dp(c, 8), 0, dp(c, 8), dp(c, 6));
        for (String item : new String[]{"0%", "50%", "100%"}) {
            TextView label = copy(c, item, 13, "muted");
            label.setGravity(item.equals("0%") ? Gravity.START
                    : item.equals("100%") ? Gravity.END : Gravity.CENTER);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // A zero width with weight 1 gives each label an equal third of the row.
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1F));
        }
        parent.addView(row);
    }

    /**
     * Maps a gauge kind to its upper-case label; any unlisted kind gets "PERSONAL GAUGE".
     */
    static String modeName(String kind) {
        switch (kind) {
            case "countdown": return "DATE COUNTDOWN";
            case "romance": return "ROMANCE";
            case "ritual": return "TIME FOR US";
            case "mood": return "MOOD";
            default: return "PERSONAL GAUGE";
        }
    }

    /**
     * Kind 0 draws an arch over an open box with a needle and hub dot, and kind 1 draws three
     * vertical tracks with knobs. Any other kind draws a circle with a filled diamond needle.
     */
    static Drawable navigation(int kind) {
        return new Drawable() {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // Used until setTint is called.
            private int color = 0xFF104763;

            public void draw(Canvas canvas) {
                canvas.save();
                canvas.translate(getBounds().left, getBounds().top);
                // Maps the 24x24 design grid onto the bounds; for example, 48-pixel bounds give a
                // scale of 2 on each axis.
                canvas.scale(getBounds().width() / 24F, getBounds().height() / 24F);
                paint.setColor(color);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(1.75F);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                if (kind == 0) {
                    canvas.drawArc(3, 3, 21, 21, 180, 180, false, paint);
                    canvas.drawLine(3, 12, 3, 19, paint);
                    canvas.drawLine(3, 19, 21, 19, paint);
                    canvas.drawLine(21, 19, 21, 12, paint);
                    canvas.drawLine(12, 16, 17, 9, paint);
                    // Filled style is used only for the hub dot and then reset, because later
                    // draws expect stroke style.
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(12, 16, 1.4F, paint);
                    paint.setStyle(Paint.Style.STROKE);
                } else if (kind == 1) {
                    for (int i = 0; i < 3; i++) {
                        // Tracks sit at x 5, 12 and 19, with the middle knob lower at y 15. Each
                        // track stops 3 units short of its knob centre, leaving a gap around the
                        // 2.2-unit dot.
                        int x = 5 + i * 7;
                        int y = i == 1 ? 15 : 9;
                        canvas.drawLine(x, 3, x, y - 3, paint);
                        canvas.drawLine(x, y + 3, x, 21, paint);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawCircle(x, y, 2.2F, paint);
                        paint.setStyle(Paint.Style.STROKE);
                    }
                } else {
                    canvas.drawCircle(12, 12, 9, paint);
                    Path hand = new Path();
                    hand.moveTo(16, 7);
                    hand.lineTo(13.8F, 13.8F);
                    hand.lineTo(8, 17);
                    hand.lineTo(10.2F, 10.2F);
                    hand.close();
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(hand, paint);
                    paint.setStyle(Paint.Style.STROKE);
                }
                canvas.restore();
            }

            // Alpha and colour filter go straight to the shared paint, so they apply to every
            // shape drawn.
            public void setAlpha(int alpha) { paint.setAlpha(alpha); }

            public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }

            // Reports translucent because the icon leaves most of its bounds transparent.
            @SuppressWarnings("deprecation")
            public int getOpacity() { return PixelFormat.TRANSLUCENT; }

            // Overriding setTint stores the colour for the paint directly, instead of going
            // through a tint filter, and invalidateSelf requests a redraw in that colour.
            public void setTint(int tint) {
                color = tint;
                invalidateSelf();
            }
        };
    }
}
