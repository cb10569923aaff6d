/*
 * Builds parts of a settings screen in code. group adds a heading, an optional detail line and a
 * card container to a body and returns the card; row adds clickable Rows to that card, and motion
 * adds a reduced-motion switch. Rows show no subtitle, colours or spoken description until
 * appearance is called with a palette index, which also re-reads the row's value. Each Row draws
 * its icon with a Mark, whose colours come from the currently selected appearance instead of the
 * index passed to the Row.
 */
package us.rennoza.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.function.Supplier;

final class SettingsHome {
    /**
     * Converts density-independent pixels to pixels, rounded, e.g. 16 at density 2.75 gives 44.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    static LinearLayout group(LinearLayout body, String label, String detail) {
        Context context = body.getContext();
        TextView title = new TextView(context);
        title.setText(label);
        title.setTextSize(13);
        title.setLetterSpacing(0.09f);
        title.setTag("muted");
        // setAccessibilityHeading exists only from API 28, so older versions get a plain label.
        if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true);
        title.setPadding(dp(context, 2), dp(context, 24), 0, dp(context, 8));
        body.addView(title);
        // A null detail adds no second line, leaving only the heading above the card.
        if (detail != null) {
            TextView copy = new TextView(context);
            copy.setText(detail);
            copy.setTextSize(15);
            copy.setTag("muted");
            copy.setPadding(dp(context, 2), 0, 0, dp(context, 12));
            body.addView(copy);
        }
        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag("surface-card");
        card.setPadding(dp(context, 4), dp(context, 4), dp(context, 4), dp(context, 4));
        body.addView(card, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return card;
    }

    static Row row(LinearLayout group, String name, String value, int icon, Runnable open) {
        // Wraps the fixed text in a supplier so both overloads build rows the same way.
        return row(group, name, () -> value, icon, open);
    }

    static Row row(LinearLayout group, String name, Supplier<String> value, int icon, Runnable open) {
        Row row = new Row(group.getContext(), name, value, icon, open);
        group.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    static void motion(LinearLayout group, Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(context, 16), dp(context, 10), dp(context, 16), dp(context, 14));
        Switch toggle = new Switch(context);
        toggle.setText(R.string.settings_reduce_motion);
        toggle.setTextSize(16);
        toggle.setMinHeight(dp(context, 48));
        toggle.setSwitchPadding(dp(context, 16));
        // The switch starts from the saved preference, so it matches what was chosen earlier.
        toggle.setChecked(Appearance.reducedMotion(context));
        // Saves the choice first, then refreshes motion across the whole window from the root
        // view.
        toggle.setOnCheckedChangeListener((view, enabled) -> {
            Appearance.saveReducedMotion(context, enabled);
            UiMotion.refresh(view.getRootView());
        });
        panel.addView(toggle, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView copy = new TextView(context);
        copy.setText(R.string.settings_reduce_motion_detail);
        copy.setTextSize(14);
        copy.setTag("muted");
        copy.setPadding(0, dp(context, 2), 0, 0);
        panel.addView(copy);
        group.addView(panel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The whole row acts as one button: the icon, title, subtitle and chevron are hidden from
     * accessibility, and the row speaks its own content description, which appearance sets.
     */
    static final class Row extends LinearLayout {
        private final String name;
        private final Supplier<String> value;
        private final TextView title;
        private final TextView subtitle;
        private final TextView chevron;

        Row(Context context, String name, Supplier<String> value, int icon, Runnable open) {
            super(context);
            this.name = name;
            this.value = value;
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(android.view.Gravity.CENTER_VERTICAL);
            setPadding(dp(context, 14), dp(context, 14), dp(context, 14), dp(context, 14));
            // At least 76dp tall; 14dp padding on each side around a 32dp icon.
            setMinimumHeight(dp(context, 76));
            setFocusable(true);
            setClickable(true);
            setOnClickListener(view -> open.run());

            Mark mark = new Mark(context, icon);
            mark.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(mark, new LayoutParams(dp(context, 32), dp(context, 32)));

            LinearLayout copy = new LinearLayout(context);
            copy.setOrientation(VERTICAL);
            // Zero width with weight 1 lets the text column take all space left between the icon
            // and the 12dp chevron.
            LayoutParams textLayout = new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            textLayout.leftMargin = dp(context, 14);
            textLayout.rightMargin = dp(context, 10);
            addView(copy, textLayout);
            title = new TextView(context);
            title.setText(name);
            title.setTextSize(17);
            title.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            // A tap on the title runs the row's click, so it opens the same target as the rest of
            // the row.
            title.setOnClickListener(view -> performClick());
            copy.addView(title);
            subtitle = new TextView(context);
            subtitle.setTextSize(14);
            subtitle.setTag("muted");
            subtitle.setPadding(0, dp(context, 4), 0, 0);
            subtitle.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            copy.addView(subtitle);

            chevron = new TextView(context);
            chevron.setText("\u203a");
            chevron.setTextSize(24);
            chevron.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            addView(chevron, new LayoutParams(dp(context, 12), ViewGroup.LayoutParams.WRAP_CONTENT));
            // Reports the row as a Button, so accessibility services announce it as something that
            // can be pressed.
            setAccessibilityDelegate(new AccessibilityDelegate() {
                @Override
                public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                    super.onInitializeAccessibilityNodeInfo(host, info);
                    info.setClassName(android.widget.Button.class.getName());
                }
            });
        }

        /**
         * Calls the supplier each time, so the subtitle and description show the current value.
         * themeIndex indexes WidgetArt.PALETTES: entry 1 colours the title, entry 2 the chevron,
         * and a 20% mix of entries 0 and 2 colours the ripple. An index outside the array throws.
         */
        void appearance(int themeIndex) {
            String itemValue = value.get();
            subtitle.setText(itemValue);
            setContentDescription(name + ". " + itemValue);
            int[] theme = WidgetArt.PALETTES[themeIndex];
            title.setTextColor(theme[1]);
            chevron.setTextColor(theme[2]);
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(Color.TRANSPARENT);
            // The transparent rounded shape gives the ripple 18dp corners without painting a fill.
            shape.setCornerRadius(dp(getContext(), 18));
            setBackground(new RippleDrawable(
                    ColorStateList.valueOf(Appearance.mix(theme[0], theme[2], 0.20f)), shape, null));
            invalidate();
        }
    }

    /**
     * Draws one of several icons chosen by kind; 0 to 6 each have their own strokes and any other
     * value draws the last fallback shape.
     */
    private static final class Mark extends View {
        private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final int kind;
        Mark(Context context, int kind) {
            super(context);
            this.kind = kind;
            // Only kinds 1 and 4 use a path, so it is built once here instead of on every draw.
            if (kind == 1) {
                path.moveTo(7, 25);
                path.lineTo(13, 13);
                path.lineTo(25, 7);
                path.lineTo(19, 19);
                path.close();
            } else if (kind == 4) {
                path.moveTo(8, 22);
                path.lineTo(14, 16);
                path.lineTo(19, 19);
                path.lineTo(27, 8);
            }
        }
        // Icons are drawn on a 32x32 grid scaled to the view size.
        @Override protected void onDraw(Canvas c) {
            super.onDraw(c);
            // The palette comes from Appearance.selected at draw time, so the icon follows the
            // saved appearance even when the row was given another index.
            int[] theme = WidgetArt.PALETTES[Appearance.selected(getContext())];
            // Save and restore keep the scale from affecting anything the canvas draws later.
            c.save();
            // E.g. a 32dp view at density 2 is 64 pixels wide, giving a scale of 2.
            c.scale(getWidth() / 32f, getHeight() / 32f);
            p.setStyle(Paint.Style.FILL);
            p.setColor(Appearance.mix(theme[0], theme[2], 0.18f));
            // The same rounded square is filled with an 18% mix, then outlined with a 35% mix.
            c.drawRoundRect(1, 1, 31, 31, 9, 9, p);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(0.8f);
            p.setColor(Appearance.mix(theme[0], theme[2], 0.35f));
            c.drawRoundRect(1, 1, 31, 31, 9, 9, p);
            p.setColor(theme[1]);
            p.setStrokeWidth(1.4f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStyle(Paint.Style.STROKE);
            if (kind == 0) {
                c.drawCircle(16,16,11,p);c.drawArc(8,8,24,24,200,140,false,p);c.drawLine(16,16,22,10,p);
            } else if (kind == 1) {
                c.drawPath(path,p);c.drawCircle(16,16,2,p);
            } else if (kind == 2) {
                c.drawArc(7,5,25,23,180,180,false,p);c.drawLine(7,14,7,24,p);c.drawLine(25,14,25,24,p);
                c.drawLine(5,24,27,24,p);c.drawArc(12,23,20,29,0,180,false,p);
            } else if (kind == 3) {
                c.drawRoundRect(7,14,25,27,3,3,p);c.drawArc(10,4,22,24,180,180,false,p);c.drawCircle(16,20,1,p);
            } else if (kind == 4) {
                c.drawLine(5,5,5,27,p);c.drawLine(5,27,28,27,p);c.drawPath(path,p);
            } else if (kind == 5) {
                c.drawCircle(11,11,4,p);c.drawCircle(23,11,3,p);c.drawArc(3,17,19,30,180,180,false,p);c.drawArc(19,18,29,29,180,180,false,p);
            } else if (kind == 6) {
                c.drawRoundRect(4,6,28,26,3,3,p);c.drawLine(4,12,28,12,p);c.drawLine(16,12,16,26,p);
            } else {
                c.drawCircle(16,16,11,p);c.drawLine(16,14,16,22,p);c.drawCircle(16,10,1,p);
            }
            c.restore();
        }
    }
}
