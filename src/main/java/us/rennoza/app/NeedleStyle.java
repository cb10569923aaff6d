/*
 * Lets the user pick one of six analogue pointer shapes, saves the pick as an int in the
 * "appearance" preferences, and draws the chosen shape onto gauge canvases. Style numbers are
 * indexes into NAMES and DETAILS. selected() reads the stored number, and drawCustom and draw
 * render it around a pivot at (130, 135). show builds a picker dialog whose previews pass each
 * style to InstrumentArt. The static context must be set before selected() can return anything but
 * 0 and before a tile click can save.
 */
package us.rennoza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Theme-independent analogue pointer choice for the app and widgets. */
final class NeedleStyle {
    /**
     * Display names, indexed by style number. Style 0 leaves the pointer to the theme, and 5 is
     * drawn as squares. DETAILS is a parallel array and must keep the same length and order.
     */
    static final String[] NAMES = {"Theme Default", "Precision", "Spear", "Diamond", "Counterweight", "Pixel"};
    static final String[] DETAILS = {"The original pointer for each theme.", "A slender, crisp instrument pointer.", "A sculpted tip with a fine stem.", "A faceted vintage silhouette.", "A balanced pointer with a circular tail.", "A stepped pointer with an arcade character."};
    /**
     * Shared context used for the preference read in selected() and the write in the click handler
     * of show. While it is null, selected() falls back to 0.
     */
    static Context context;
    /**
     * Clamps the stored value to 0..5, the indexes of NAMES, so an out-of-range number still maps
     * to a valid style. A missing key yields 0.
     */
    static int selected() { return context == null ? 0 : Math.max(0, Math.min(5, context.getSharedPreferences("appearance", Context.MODE_PRIVATE).getInt("needle", 0))); }

    /**
     * Returns false for style 0 without drawing, so the caller draws its theme's own pointer. Any
     * other style is drawn here and reported as handled.
     */
    static boolean drawCustom(Canvas canvas, float value, int ink, int style) { if (style == 0) return false; draw(canvas, value, ink, style); return true; }
    static void draw(Canvas canvas, float value, int ink, int style) {
        // Pixel style turns off anti-aliasing so its squares keep hard edges. The value is clamped
        // to 0..100 and read as a percentage of a half-turn sweep.
        Paint paint = new Paint(style == 5 ? 0 : Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); paint.setColor(ink); float angle = Math.max(0, Math.min(100, value));
        // Pixel pointer: a ray from (130, 135) at angle value·π/100 + π, so 0 points left, 50
        // straight up and 100 right. Each of the 24 squares sits 4 units further out and is
        // snapped to a 4-unit grid. For value 50 the first square centres at round(32.5)·4 = 132,
        // round(33.75)·4 = 136.
        if (style == 5) { double radians = angle * Math.PI / 100 + Math.PI; for (int i = 0; i < 24; i++) { float x = Math.round((130f + i * 4 * (float) Math.cos(radians)) / 4) * 4, y = Math.round((135f + i * 4 * (float) Math.sin(radians)) / 4) * 4; canvas.drawRect(x - 3, y - 3, x + 3, y + 3, paint); } return; }
        // Each shape is a polygon of x,y pairs pointing up from the pivot (130, 135) to a tip near
        // y 37. It is rotated by 1.8·value − 90 degrees, matching the pixel sweep: 0 gives −90, 50
        // gives 0 and 100 gives 90. A shadow copy is drawn first, offset by (1.1, 2.1) in a fixed
        // translucent colour. The pointer is then filled with a horizontal gradient over x
        // 124..136, from lightened to darkened ink. Style 4 adds a circular tail at (130, 148) in
        // both passes. Any style not listed uses the style 1 shape.
        float[] shape = style == 2 ? new float[]{128, 141, 128, 67, 124, 67, 130, 37, 136, 67, 132, 67, 132, 141} : style == 3 ? new float[]{130, 37, 136, 79, 132, 141, 128, 141, 124, 79} : style == 4 ? new float[]{128, 149, 129, 37, 131, 37, 132, 149} : style == 0 ? new float[]{125, 139, 130, 37, 135, 139} : new float[]{127.5f, 141, 130, 37, 132.5f, 141}; Path path = new Path(); path.moveTo(shape[0], shape[1]); for (int i = 2; i < shape.length; i += 2) path.lineTo(shape[i], shape[i + 1]); path.close(); canvas.save(); canvas.translate(1.1f, 2.1f); canvas.rotate(1.8f * angle - 90, 130, 135); paint.setColor(0x3008141D); canvas.drawPath(path, paint); if (style == 4) canvas.drawCircle(130, 148, 5, paint); canvas.restore(); canvas.save(); canvas.rotate(1.8f * angle - 90, 130, 135); paint.setColor(ink); int high = Appearance.mix(ink, 0xFFFFFFFF, 0.34f), low = Appearance.mix(ink, 0xFF000000, 0.18f); paint.setShader(new LinearGradient(124, 0, 136, 0, new int[]{high, ink, low}, new float[]{0, 0.48f, 1}, Shader.TileMode.CLAMP)); canvas.drawPath(path, paint); if (style == 4) canvas.drawCircle(130, 148, 5, paint); paint.setShader(null); canvas.restore();
    }
    static void show(Activity activity, Runnable changed) {
        // Palette slot 0 serves as the background, 1 as the text ink and 2 as the tile border
        // colour for the current theme.
        int theme = Appearance.selected(activity), ink = WidgetArt.PALETTES[theme][1]; LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); list.setPadding(16, 12, 16, 12); list.setBackgroundColor(WidgetArt.PALETTES[theme][0]);
        TextView help = new TextView(activity); help.setText("Choose a pointer independently of your theme. This phone's app and widgets remember your choice."); help.setTextColor(ink); help.setTextSize(16); list.addView(help);
        // The dialog is created before the tiles so each tile's click handler can dismiss it. Its
        // only button closes without saving.
        ScrollView scroll = new ScrollView(activity); scroll.addView(list); AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Needle style").setView(scroll).setNegativeButton("Keep current style", null).create();
        // Screens at least 600dp wide get three tiles per row, so the six styles fill two rows.
        // Narrower screens get one tile per row.
        float density = activity.getResources().getDisplayMetrics().density; LinearLayout row = null; int columns = activity.getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 1;
        for (int index = 0; index < NAMES.length; index++) {
            // A new row starts whenever index is a multiple of columns, so row is set before any
            // tile is added to it below.
            if (index % columns == 0) { row = new LinearLayout(activity); row.setGravity(Gravity.TOP); list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); }
            // Effectively final copy of index for the preview and click lambdas.
            int style = index;
            // The current choice gets a 3dp border and the rest get 1dp.
            LinearLayout tile = new LinearLayout(activity); tile.setOrientation(LinearLayout.VERTICAL); tile.setPadding(12, 12, 12, 12); GradientDrawable rounded = new GradientDrawable(); rounded.setColor(WidgetArt.PALETTES[theme][0]); rounded.setCornerRadius(12 * density); rounded.setStroke(Math.round(density * (selected() == index ? 3 : 1)), WidgetArt.PALETTES[theme][2]); tile.setBackground(rounded);
            // The preview scales a 260 by 165 design box to fit the view and puts the dial pivot
            // at design y 135 inside the centred box. It shows each style at a fixed reading of
            // 72. onMeasure keeps that aspect ratio, so a 520 px wide tile asks for 330 px of
            // height.
            View preview = new View(activity) { @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); float scale = Math.min(getWidth() / 260f, getHeight() / 165f); InstrumentArt.draw(canvas, getWidth() / 2f, (getHeight() - 165f * scale) / 2f + 135f * scale, 106f * scale, 72f, true, theme, "Preview", "72%", style); } @Override protected void onMeasure(int width, int height) { int wide = MeasureSpec.getSize(width); setMeasuredDimension(resolveSize(wide, width), resolveSize(Math.round(wide * 165 / 260f), height)); } };
            // The tile is the one focusable control and carries the label text in its description.
            // Preview and label are hidden from accessibility so they are not announced twice.
            tile.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); TextView label = new TextView(activity); label.setText(NAMES[index] + (selected() == index ? " · Current" : "") + "\n" + DETAILS[index]); label.setTextSize(17); label.setTextColor(ink); label.setTypeface(activity.getResources().getFont(R.font.brand_body)); tile.addView(label); tile.setFocusable(true); tile.setClickable(true); tile.setContentDescription(label.getText() + ". Apply needle style."); preview.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Saves the style under the key selected() reads, asks GaugeWidget to redraw, lets the
            // caller refresh, then closes. Equal weights make the tiles in a row share its width.
            tile.setOnClickListener(button -> { context.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putInt("needle", style).apply(); GaugeWidget.render(activity); changed.run(); dialog.dismiss(); }); LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1); gap.setMargins(6, 6, 6, 6); row.addView(tile, gap);
        }
        // Runs only after every tile is in the list, then shows the dialog.
        Appearance.apply(list, theme); dialog.show();
    }
}
