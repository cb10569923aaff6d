/*
 * Tints the brand images and builds the header rows that hold them. An ImageView tagged brand-gear
 * or brand-wordmark is tinted navy or ivory, whichever contrasts more with the color behind it.
 * surfaceColor finds that color on the nearest ancestor with a visible ColorDrawable, falling back
 * to the palette's first color. luminance and channel give the relative luminance used for the
 * contrast ratio in inkColorForSurface. compactHeader and header only build and tag the rows; the
 * tint is applied when Appearance.apply later reaches the images and calls apply here.
 */
package us.rennoza.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

final class Brand
{
    /**
     * Only ColorDrawable backgrounds count, so gradient card backgrounds are passed over, and the
     * walk stops at the first parent that is not a View. The theme is clamped here, unlike in
     * Appearance.apply.
     */
    static int surfaceColor(ImageView image, int theme)
    {
        // Use the nearest parent with a visible solid color background rather than
        // assuming the image always sits on the page background.
        for (ViewParent parent = image.getParent(); parent instanceof View;
            parent = parent.getParent())
        {
            Drawable background = ((View) parent).getBackground();
            if (background instanceof ColorDrawable
                && ((ColorDrawable) background).getAlpha() > 0)
                return ((ColorDrawable) background).getColor();
        }
        return WidgetArt.PALETTES[Math.max(0, Math.min(WidgetArt.PALETTES.length - 1, theme))][0];
    }

    private static double luminance(int color)
    {
        double r = channel(Color.red(color));
        double g = channel(Color.green(color));
        double b = channel(Color.blue(color));
        return 0.2126 * r + 0.7152 * g + 0.0722 * b;
    }

    /**
     * Decodes one sRGB 0..255 channel into linear light, using the straight segment at or below
     * 0.04045.
     */
    private static double channel(int value)
    {
        double c = value / 255.0;
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * Picks the ink with the larger contrast ratio (lighter + 0.05) / (darker + 0.05); ties go to
     * navy. Example: a white surface gives navy about 10:1 against ivory about 1.06:1, so navy;
     * black gives navy about 2.1:1 against ivory about 19.8:1, so ivory.
     */
    static int inkColorForSurface(int surface)
    {
        double background = luminance(surface);
        double navy = luminance(0xFF104763);
        double ivory = luminance(0xFFFCF8ED);
        double navyContrast = (Math.max(background, navy) + 0.05)
            / (Math.min(background, navy) + 0.05);
        double ivoryContrast = (Math.max(background, ivory) + 0.05)
            / (Math.min(background, ivory) + 0.05);
        return navyContrast >= ivoryContrast ? 0xFF104763 : 0xFFFCF8ED;
    }

    /**
     * The comparison is exact, so only the navy constant gets 0xFFB98223 and any other value,
     * ivory included, gets 0xFFDFB65B.
     */
    static int accentColorForInk(int ink)
    {
        return ink == 0xFF104763 ? 0xFFB98223 : 0xFFDFB65B;
    }

    /**
     * Images with any other tag are left as they are after the ink lookup.
     */
    static void apply(ImageView image, int theme)
    {
        // Tint the brand mark for the best contrast against the surface it sits on.
        int ink = inkColorForSurface(surfaceColor(image, theme));
        if ("brand-gear".equals(image.getTag()))
        {
            // mutate() on the drawable and on each layer keeps the tint from spreading to other
            // views that load the same resource. The resource must be a LayerDrawable: layer 0
            // takes the ink and layer 1 the accent.
            LayerDrawable layers = (LayerDrawable) image.getResources()
                .getDrawable(R.drawable.brand_mark_layers, image.getContext().getTheme()).mutate();
            layers.getDrawable(0).mutate().setTint(ink);
            layers.getDrawable(1).mutate().setTint(accentColorForInk(ink));
            image.setBackgroundColor(Color.TRANSPARENT);
            image.setImageDrawable(layers);
        }
        else if ("brand-wordmark".equals(image.getTag()))
        {
            Drawable wordmark = image.getResources()
                .getDrawable(R.drawable.brand_wordmark_vector, image.getContext().getTheme())
                .mutate();
            wordmark.setTint(ink);
            image.setBackgroundColor(Color.TRANSPARENT);
            image.setImageDrawable(wordmark);
        }
    }

    /**
     * Builds a single row: a 28dp gear, a wordmark whose zero width and weight 1 let it take the
     * space left over, and a 72dp Style button whose click runs chooseStyle. The header-action tag
     * gives the button Appearance.apply's header styling, where its 16sp text stays above that
     * role's 15sp floor. Sizes are dp times density, truncated to whole pixels.
     */
    static void compactHeader(LinearLayout parent, Runnable chooseStyle)
    {
        float d = parent.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);

        // Compact header: small mark, wordmark and a Style action.
        ImageView gear = new ImageView(parent.getContext());
        gear.setTag("brand-gear");
        gear.setImageResource(R.drawable.brand_mark_layers);
        gear.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(gear, new LinearLayout.LayoutParams((int) (28 * d), (int) (28 * d)));

        ImageView mark = new ImageView(parent.getContext());
        mark.setTag("brand-wordmark");
        mark.setImageResource(R.drawable.brand_wordmark_vector);
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setBackgroundColor(Color.TRANSPARENT);
        mark.setContentDescription("Gauge & Gear");
        LinearLayout.LayoutParams logo = new LinearLayout.LayoutParams(0,
            (int) (30 * d), 1);
        logo.leftMargin = (int) (8 * d);
        logo.rightMargin = (int) (8 * d);
        row.addView(mark, logo);

        Button style = new Button(parent.getContext());
        style.setText("Style");
        style.setAllCaps(false);
        style.setTextSize(16);
        style.setPadding((int) (8 * d), (int) (8 * d),
            (int) (8 * d), (int) (8 * d));
        style.setMinHeight((int) (48 * d));
        style.setTag("header-action");
        style.setContentDescription("Change app and gauge appearance");
        style.setOnClickListener((v) -> chooseStyle.run());
        row.addView(style, new LinearLayout.LayoutParams((int) (72 * d),
            LinearLayout.LayoutParams.WRAP_CONTENT));

        row.setMinimumHeight((int) (60 * d));
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A larger variant with no action: a 40dp gear and a fixed 210 by 36dp wordmark in an
     * 88dp-tall row. As in compactHeader, the images are tinted only when Appearance.apply reaches
     * them.
     */
    static void header(LinearLayout parent)
    {
        float d = parent.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);

        ImageView gear = new ImageView(parent.getContext());
        gear.setTag("brand-gear");
        gear.setImageResource(R.drawable.brand_mark_layers);
        // The wordmark already speaks the product name; the decorative gear is
        // hidden from accessibility services to avoid duplicate output.
        gear.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        row.addView(gear, new LinearLayout.LayoutParams((int) (40 * d), (int) (40 * d)));

        ImageView wordmark = new ImageView(parent.getContext());
        wordmark.setTag("brand-wordmark");
        wordmark.setImageResource(R.drawable.brand_wordmark_vector);
        wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        wordmark.setBackgroundColor(Color.TRANSPARENT);
        wordmark.setContentDescription("Gauge & Gear");
        LinearLayout.LayoutParams logo = new LinearLayout.LayoutParams(
            (int) (210 * d), (int) (36 * d));
        logo.leftMargin = (int) (12 * d);
        row.addView(wordmark, logo);
        parent.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            (int) (88 * d)));
    }
}
