/*
 * Custom View that paints a fixed sample gauge for one of five widget modes in the colours of the
 * selected appearance. Drawing happens in a 360 by 150 design space scaled to the view's size, so
 * the preview stretches with it. select stores the mode and invalidates. onDraw reads the current
 * appearance each time, rebuilds the plate gradient only when the theme changes, and uses the mode
 * to pick the needle angle and caption.
 */
package us.rennoza.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

/** Small gauge preview of a widget mode in the current appearance. */
final class ModePreview extends View {
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint plate = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * plateTheme starts at -1 so the first draw always builds the plate shader.
     */
    private int mode, plateTheme = -1;

    ModePreview(Context c) {
        super(c);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        plate.setStyle(Paint.Style.FILL);
    }

    /**
     * i must lie in 0 to 4 because onDraw indexes the five-entry fractions array with it.
     */
    void select(int i) {
        mode = i;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        int theme = Appearance.selected(getContext());
        int[] colors = WidgetArt.PALETTES[theme];
        if (theme != plateTheme) {
            plate.setShader(new LinearGradient(0, 0, 0, 150, new int[] {
                    Appearance.mix(colors[0], colors[2], .12f), Appearance.mix(colors[0], 0xFF000000, .08f)
            }, null, Shader.TileMode.CLAMP));
            plateTheme = theme;
        }
        c.save();
        c.scale(getWidth() / 360f, getHeight() / 150f);
        p.setShader(null);
        // p is reused across draws, so the cap is reset to BUTT here after the needle left it
        // ROUND.
        p.setStrokeCap(Paint.Cap.BUTT);
        c.drawRoundRect(2, 2, 358, 148, 18, 18, plate);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.5f);
        p.setColor(colors[2]);
        // Alpha follows setColor, which would otherwise overwrite it.
        p.setAlpha(90);
        c.drawRoundRect(2, 2, 358, 148, 18, 18, p);
        p.setAlpha(255);

        // Each of the five modes gets its own needle position.
        float centreX = 180, centreY = 119, radius = 92;
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(2);
        p.setColor(colors[2]);
        c.drawArc(centreX - radius - 7, centreY - radius - 7,
                centreX + radius + 7, centreY + radius + 7, 180, 180, false, p);
        c.drawLine(centreX - radius - 7, centreY, centreX + radius + 7, centreY, p);
        // Zone band in two passes over the same 100 slices: a 14-wide pass at alpha 45 as a soft
        // halo, then an 8-wide opaque pass on top.
        p.setStrokeWidth(14);
        for (int i = 0; i < 100; i++) {
            p.setColor(GaugeView.color(i));
            p.setAlpha(45);
            c.drawArc(centreX - radius, centreY - radius, centreX + radius, centreY + radius,
                    180 + i * 1.8f, 1.9f, false, p);
        }
        p.setAlpha(255);
        p.setStrokeWidth(8);
        for (int i = 0; i < 100; i++) {
            p.setColor(GaugeView.color(i));
            c.drawArc(centreX - radius, centreY - radius, centreX + radius, centreY + radius,
                    180 + i * 1.8f, 1.9f, false, p);
        }
        p.setStrokeWidth(1);
        p.setColor(colors[1]);
        for (int i = 0; i <= 20; i++) {
            double angle = Math.PI + Math.PI * i / 20;
            // 21 ticks at 9-degree steps, starting 10 units inside the band; every fifth is 10
            // long, the rest 5.
            float outer = radius - 10, inner = outer - (i % 5 == 0 ? 10 : 5);
            c.drawLine(centreX + outer * (float) Math.cos(angle), centreY + outer * (float) Math.sin(angle),
                    centreX + inner * (float) Math.cos(angle), centreY + inner * (float) Math.sin(angle), p);
        }
        p.setStrokeWidth(4.5f);
        // & binds tighter than |, so the mixed colour keeps its RGB and takes alpha 0x26; the arc
        // from 205 to 257 degrees is a faint sheen on the upper left.
        p.setColor(Appearance.mix(colors[0], 0xFFFFFFFF, .6f) & 0xFFFFFF | 0x26000000);
        c.drawArc(centreX - radius + 7, centreY - radius + 7, centreX + radius - 7,
                centreY + radius - 7, 205, 52, false, p);
        float[] fractions = {.75f, .56f, .43f, .82f, .62f};
        // Example: mode 0 uses .75, so the angle is 1.75 pi and, with needleRadius 69, the tip
        // lies about (48.8, -48.8) from the hub, pointing up and right.
        double angle = Math.PI + Math.PI * fractions[mode];
        float needleRadius = radius - 23, dx = needleRadius * (float) Math.cos(angle),
                dy = needleRadius * (float) Math.sin(angle);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeCap(Paint.Cap.ROUND);
        p.setStrokeWidth(3);
        p.setColor(Appearance.mix(colors[1], 0xFF000000, .55f) & 0xFFFFFF | 0x30000000);
        // A translucent copy offset by (1.5, 2) is drawn first as a shadow, then the needle, then
        // a 15-unit tail pointing the opposite way.
        c.drawLine(centreX + 1.5f, centreY + 2, centreX + 1.5f + dx, centreY + 2 + dy, p);
        p.setColor(colors[1]);
        c.drawLine(centreX, centreY, centreX + dx, centreY + dy, p);
        p.setStrokeWidth(3.5f);
        c.drawLine(centreX, centreY, centreX - 15 * (float) Math.cos(angle), centreY - 15 * (float) Math.sin(angle), p);
        p.setStrokeCap(Paint.Cap.BUTT);
        p.setStyle(Paint.Style.FILL);
        p.setColor(colors[2]);
        c.drawCircle(centreX, centreY, 7.5f, p);
        p.setColor(Appearance.mix(colors[2], 0xFFFFFFFF, .35f));
        c.drawCircle(centreX - .5f, centreY - .5f, 5.5f, p);
        p.setColor(colors[1]);
        c.drawCircle(centreX, centreY, 3.5f, p);

        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(getResources().getFont(R.font.brand_body));
        p.setTextSize(12);
        // Mode 2 falls through to the last label.
        String label = mode == 3 ? "A date to look forward to"
                : mode == 4 ? "Make time for each other"
                : mode == 0 ? "A small invitation"
                : mode == 1 ? "How you feel, at a glance" : "Your own meaning";
        c.drawText(label, centreX, 143, p);
        c.restore();
    }
}
