/*
 * Stores the chosen visual theme and a reduced-motion flag in the private "appearance"
 * preferences, and restyles a view tree to match a theme. Theme values are indices into NAMES.
 * selected() reads and clamps the stored index, rewriting it once on first use, while save()
 * writes it and calls GaugeWidget.render. apply() walks a view and its descendants depth-first,
 * choosing colors from WidgetArt.PALETTES[theme] by widget class and by the String tag each view
 * carries as its role, and hands ImageViews to Brand.apply. mix() blends palette colors and
 * background() maps a theme to a widget drawable.
 */
package us.rennoza.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

final class Appearance
{
    /**
     * A theme's position in this array is the integer used everywhere else; selected() and
     * background() both clamp to 0..NAMES.length-1, which is 0..22.
     */
    static final String[] NAMES = {"Heritage", "Moonlight", "Walnut Studio", "Arcade ’84", "Steamworks", "Blueprint", "Oak Atelier", "Art Deco", "Botanical Nouveau", "Bauhaus", "Marine Chronometer", "Aviator", "Celestial", "Letterpress", "Blue Porcelain", "Mission Control", "True North", "Glass", "Midnight", "Aurora", "Porcelain", "Titanium", "Orbit"};

    /**
     * Returns the stored theme clamped into range, defaulting to 17 when none is stored. Until the
     * modernInstruments flag is true, each call stages that flag and trueNorthBrand as true, and
     * rewrites a stored 16, or a stored 0 without trueNorthBrand, to 17; any other prior index is
     * kept.
     */
    static int selected(Context c)
    {
        SharedPreferences p = c.getSharedPreferences("appearance", Context.MODE_PRIVATE);
        if (!p.getBoolean("modernInstruments", false))
        {
            SharedPreferences.Editor e =
                p.edit().putBoolean("modernInstruments", true).putBoolean("trueNorthBrand", true);
            int prior = p.getInt("theme", 16);
            // The trueNorthBrand read here still sees the old value, because the editor's puts
            // take effect only at e.apply(). A missing theme reads as 16 and so also becomes 17.
            if (prior == 16 || (prior == 0 && !p.getBoolean("trueNorthBrand", false)))
                e.putInt("theme", 17);
            e.apply();
        }
        // Example: a stored 30 returns 22 and a stored -4 returns 0.
        return Math.max(0, Math.min(NAMES.length - 1, p.getInt("theme", 17)));
    }

    /**
     * Setting modernInstruments here means a later selected() never rewrites the index just saved.
     * The index is stored unclamped; readers clamp it.
     */
    static void save(Context c, int theme)
    {
        c.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
            .putBoolean("modernInstruments", true).putInt("theme", theme).apply();
        GaugeWidget.render(c);
    }

    static boolean reducedMotion(Context c)
    {
        return c.getSharedPreferences("appearance", Context.MODE_PRIVATE)
            .getBoolean("reducedMotion", false);
    }

    static void saveReducedMotion(Context c, boolean reduced)
    {
        c.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit()
            .putBoolean("reducedMotion", reduced).apply();
    }

    /**
     * Themes v and then, recursively, each child, so the welcome-shell return above also skips
     * that whole subtree. theme is used unclamped, so it must be a valid index into
     * WidgetArt.PALETTES. Later steps can override colors set by earlier ones, so their order
     * matters.
     */
    static void apply(View v, int theme)
    {
        // The welcome shell keeps its own styling and is not themed here.
        if ("welcome-shell".equals(v.getTag())) return;

        int[] c = WidgetArt.PALETTES[theme];
        float density = v.getResources().getDisplayMetrics().density;
        Object role = v.getTag();
        // Brand picks ink from ancestors' ColorDrawable backgrounds. A parent is painted before
        // its children are visited, so a page-shell or page-content ancestor already carries this
        // theme's color when its images arrive here.
        if (v instanceof ImageView) Brand.apply((ImageView) v, theme);
        if (v instanceof SettingsHome.Row)
        {
            ((SettingsHome.Row) v).appearance(theme);
            UiMotion.button(v);
        }
        if ("page-shell".equals(role) || "page-content".equals(role)) v.setBackgroundColor(c[0]);
        if ("page-shell".equals(role) && v.getContext() instanceof Activity)
        {
            Window window = ((Activity) v.getContext()).getWindow();
            window.setStatusBarColor(c[0]);
            window.setNavigationBarColor(c[0]);
            window.getDecorView().setBackgroundColor(c[0]);
            // Perceived brightness with 0.299/0.587/0.114 weights on 0..255 channels; above 150
            // the bars get dark icons. Example: white scores 255 and sets both light-bar flags,
            // black scores 0 and clears them.
            boolean lightColors = Color.red(c[0]) * 0.299 + Color.green(c[0]) * 0.587
                + Color.blue(c[0]) * 0.114 > 150;
            // Passing only the two light-bar flags as the mask leaves other appearance bits alone.
            int lightBars = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
            // setSystemBarsAppearance exists only from API 30, so older devices keep their default
            // bar icons.
            if (Build.VERSION.SDK_INT >= 30 && window.getInsetsController() != null)
                window.getInsetsController().setSystemBarsAppearance(lightColors ? lightBars : 0, lightBars);
        }

        if (v instanceof TextView)
        {
            TextView t = (TextView) v;
            boolean nav = "nav".equals(role) || "selected-nav".equals(role)
                || "header-action".equals(role);
            // Converts the pixel size back to sp so the floor below compares like units. Example:
            // a muted 12sp label becomes 13sp, and a 20sp title stays 20sp.
            float size = t.getTextSize() / v.getResources().getDisplayMetrics().scaledDensity;
            boolean small = "muted".equals(role) || "eyebrow".equals(role)
                || "campaign-kicker".equals(role);
            // Never shrink text below a per-role minimum size.
            t.setTextSize(Math.max(nav ? 15 : (small ? 13 : 17), size));
            t.setTextColor("muted".equals(role) ? mix(c[0], c[1], 0.85f) : c[1]);
            // The display font is used only for title-like roles, only on views that are not
            // EditText, and only when ModernInstrumentArt.modern(theme) is false; everything else
            // uses the body font.
            int face = ("display-title".equals(role) || "campaign-title".equals(role)
                    || "dial-reading".equals(role))
                    && !(v instanceof EditText)
                    && !ModernInstrumentArt.modern(theme)
                ? R.font.brand_display : R.font.brand_body;
            Typeface typeface = v.getResources().getFont(face);
            // The weight-500 overload of Typeface.create needs API 28; earlier devices use the
            // font file's own weight.
            if (Build.VERSION.SDK_INT >= 28)
                typeface = Typeface.create(typeface, 500, false);
            t.setTypeface(typeface);
            t.setLineSpacing(density * 1f,
                "display-title".equals(role) || "campaign-title".equals(role)
                    || "dial-reading".equals(role) ? 1.0f : 1.12f);
            // These role colors replace the generic color set above, so they must come after it.
            if ("eyebrow".equals(role)) t.setTextColor(mix(c[0], c[1], 0.8f));
            if ("campaign-title".equals(role) || "campaign-copy".equals(role))
                t.setTextColor(0xFFFCF8ED);
            if ("campaign-kicker".equals(role)) t.setTextColor(0xFFDFC48B);
            // Inline dial readings are always hidden.
            if ("inline-dial-reading".equals(role)) t.setVisibility(View.GONE);
            // Dial readings are hidden on modern instrument themes.
            if ("dial-reading".equals(role))
                t.setVisibility(ModernInstrumentArt.modern(theme) ? View.GONE : View.VISIBLE);
        }

        // Theme 16 gets fixed near-white gradient stops; other themes tint c[0] a few percent
        // toward c[1]. The stroke is at least 1px, e.g. density 2.75 rounds to 3px.
        if ("surface-card".equals(role) || "navigation-bar".equals(role))
        {
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                theme == 16 ? new int[]{0xFFFFFCF5, 0xFFFBF5E8}
                    : new int[]{mix(c[0], c[1], 0.055f), mix(c[0], c[1], 0.03f)});
            g.setCornerRadius(22f * density);
            g.setStroke(Math.max(1, Math.round(density)), mix(c[0], c[2], 0.28f));
            v.setBackground(g);
        }
        if ("campaign-panel".equals(role))
        {
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF104763, 0xFF071D29});
            g.setCornerRadius(24f * density);
            g.setStroke(Math.max(1, Math.round(density)), 0xFF476775);
            v.setBackground(g);
        }

        if (v instanceof SeekBar)
        {
            SeekBar s = (SeekBar) v;
            s.setProgressTintList(ColorStateList.valueOf(c[2]));
            s.setThumbTintList(ColorStateList.valueOf(c[1]));
            // Give the track an explicit palette color instead of the platform default.
            s.setProgressBackgroundTintList(ColorStateList.valueOf(mix(c[0], c[1], 0.16f)));
        }
        if (v instanceof CompoundButton)
        {
            // The background is cleared so the checkbox or switch draws only its own button
            // drawable. In the Switch lists the empty state set matches every state, so checked
            // gets the first color and everything else the second.
            v.setBackground(null);
            if (v instanceof Switch)
            {
                Switch s = (Switch) v;
                int[][] states = {{android.R.attr.state_checked}, {}};
                s.setThumbTintList(new ColorStateList(states,
                    new int[]{c[1], mix(c[0], c[1], 0.5f)}));
                s.setTrackTintList(new ColorStateList(states,
                    new int[]{mix(c[0], c[2], 0.65f), mix(c[0], c[1], 0.16f)}));
            }
        }
        // A checkbox is also a Button, but it keeps its native CompoundButton drawable.
        if (v instanceof Button && !(v instanceof CompoundButton) || v instanceof EditText
            || v instanceof Spinner)
        {
            // The enclosing test groups as (Button and not CompoundButton) or EditText or Spinner,
            // since && binds tighter than ||. Only real buttons get the press motion and zero
            // elevation.
            if (v instanceof Button)
            {
                UiMotion.button(v);
                // Depth comes from the palette border and the press ripple, not a shadow.
                v.setElevation(0);
            }
            boolean recovery = "creation-recovery-action".equals(role);
            // A recovery action is styled as primary except for its ripple color.
            boolean primary = "primary-action".equals(role) || recovery;
            boolean nav = "nav".equals(role) || "selected-nav".equals(role);
            boolean selected = "selected-nav".equals(role);
            boolean header = "header-action".equals(role);
            // Fills in priority order: primary is near-solid c[1], selected nav and header lean
            // toward c[2], plain nav is fully transparent (0, 0), and everything else is c[0]
            // barely tinted toward c[1].
            int[] btnGrad;
            if (primary) btnGrad = new int[]{c[1], mix(c[1], c[0], 0.14f)};
            else if (selected)
                btnGrad = new int[]{mix(c[0], c[2], 0.22f), mix(c[0], c[2], 0.1f)};
            else if (header)
                btnGrad = new int[]{mix(c[0], c[2], 0.16f), mix(c[0], c[2], 0.06f)};
            else
                btnGrad = nav ? new int[]{0, 0}
                    : new int[]{mix(c[0], c[1], 0.04f), mix(c[0], c[1], 0.025f)};
            GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                btnGrad);
            // Selected or header get round(1.2 × density) px, at least 1; primary and plain nav
            // get no stroke; others get round(density), at least 1. Example at density 2.75: 1.2 ×
            // 2.75 = 3.3 rounds to 3px.
            bg.setStroke(selected || header
                ? Math.max(1, Math.round(1.2f * density))
                : primary || nav ? 0 : Math.max(1, Math.round(density)),
                selected || header ? c[2] : mix(c[0], c[2], 0.4f));
            // Theme 3 (Arcade ’84 in NAMES) uses 4dp corners; all other themes use 16dp.
            bg.setCornerRadius((theme == 3 ? 4f : 16f) * density);
            // The recovery ripple keeps c[2]'s RGB and replaces its alpha with 0x33, giving a
            // faint accent; other controls ripple with an opaque blend.
            v.setBackground(new RippleDrawable(ColorStateList.valueOf(recovery
                    ? (c[2] & 0x00FFFFFF) | 0x33000000 : mix(c[0], c[2], 0.25f)),
                bg, null));
            // This runs after the TextView section above, so primary labels end up c[0] on the
            // c[1] fill.
            if (primary) ((TextView) v).setTextColor(c[0]);
            if (v instanceof TextView)
            {
                // Text color does not repaint compound drawables, so tint them directly.
                for (Drawable drawable : ((TextView) v).getCompoundDrawables())
                    if (drawable != null)
                        drawable.setTint(selected ? c[2] : c[1]);
            }
            // Padding is set after the new background, so the field's text insets end up 16dp by
            // 10dp.
            if (v instanceof EditText)
                v.setPadding(Math.round(16 * density), Math.round(10 * density),
                    Math.round(16 * density), Math.round(10 * density));
        }

        // Children are visited only after the parent is fully styled, in child order.
        if (v instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                apply(((ViewGroup) v).getChildAt(i), theme);
        }
    }

    /**
     * Blends each channel linearly from a (t = 0) to b (t = 1); the result is always opaque
     * because Color.rgb takes no alpha. Example: mix(black, white, 0.5f) rounds 127.5 to 128,
     * giving 0xFF808080.
     */
    static int mix(int a, int b, float t)
    {
        return Color.rgb(Math.round(Color.red(a) * (1 - t) + Color.red(b) * t),
            Math.round(Color.green(a) * (1 - t) + Color.green(b) * t),
            Math.round(Color.blue(a) * (1 - t) + Color.blue(b) * t));
    }

    /**
     * The table holds 23 drawables in NAMES order; out-of-range indices clamp to the first or last
     * entry.
     */
    static int background(int t)
    {
        int[] r = {R.drawable.widget_ivory, R.drawable.widget_midnight, R.drawable.widget_walnut,
            R.drawable.widget_arcade, R.drawable.widget_clockwork, R.drawable.widget_blueprint,
            R.drawable.widget_oak, R.drawable.widget_deco, R.drawable.widget_nouveau,
            R.drawable.widget_bauhaus, R.drawable.widget_marine, R.drawable.widget_aviator,
            R.drawable.widget_celestial, R.drawable.widget_letterpress, R.drawable.widget_porcelain,
            R.drawable.widget_mission, R.drawable.widget_truenorth, R.drawable.widget_glass,
            R.drawable.widget_nocturne, R.drawable.widget_aurora, R.drawable.widget_ceramic,
            R.drawable.widget_titanium, R.drawable.widget_orbit};
        return r[Math.max(0, Math.min(NAMES.length - 1, t))];
    }
}
