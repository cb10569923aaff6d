/*
 * A vertical form with a live preview above three labelled spinners for shape, finish and needle.
 * The spinner positions are the state: selection() maps them to the stable names in SHAPES,
 * SHARED_THEMES and NEEDLES, load() maps an appearance JSON back to positions, and Preview reads
 * them each time it measures and draws. Each selection change refreshes the preview and posts the
 * change listener to run later on the view's thread. deviceId and baseRevision are only stored
 * here.
 */
package us.rennoza.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

final class GaugeLookPicker extends LinearLayout {
  final String deviceId;
  final int baseRevision;
  private static final String[] SHAPES = {"half", "round"};
  final Spinner shape;
  final Spinner theme;
  final Spinner needle;
  private final Context context;
  private final Preview preview;
  private Runnable changeListener;

  /**
   * With no device, revision 0 and no initial appearance, the app's currently selected theme and
   * needle become the starting positions.
   */
  GaugeLookPicker(Context ctx) { this(ctx, "", 0, null, Appearance.selected(ctx),
      NeedleStyle.selected()); }

  GaugeLookPicker(Context ctx, String id, int revision, JSONObject initial,
      int fallbackTheme, int fallbackNeedle) {
    super(ctx);
    context = ctx;
    deviceId = id;
    // A negative revision is stored as 0.
    baseRevision = Math.max(0, revision);
    setOrientation(VERTICAL);
    preview = new Preview(ctx);
    // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the preview spans the width and sets its own
    // height in onMeasure.
    addView(preview, new LayoutParams(-1, -2));
    String[] shapes = {"Half dial", "Round dial"};
    shape = selector("Gauge shape", shapes);
    String[] themes = new String[GaugeLook.SHARED_THEMES.length];
    // Only the first SHARED_THEMES.length display names are offered, so spinner position equals
    // the theme index that selection() turns into a stable name.
    for (int i = 0; i < themes.length; i++) themes[i] = Appearance.NAMES[i];
    theme = selector("Finish", themes);
    String[] needles = new String[NeedleStyle.NAMES.length];
    System.arraycopy(NeedleStyle.NAMES, 0, needles, 0, needles.length);
    needle = selector("Needle", needles);
    shape.setSelection(0);
    // Fallbacks are clamped into range; load(initial) then replaces them when an initial
    // appearance is given.
    theme.setSelection(Math.max(0, Math.min(GaugeLook.SHARED_THEMES.length - 1, fallbackTheme)));
    needle.setSelection(Math.max(0, Math.min(NeedleStyle.NAMES.length - 1, fallbackNeedle)));
    shape.setOnItemSelectedListener(listener(shape, "Gauge shape"));
    theme.setOnItemSelectedListener(listener(theme, "Finish"));
    needle.setOnItemSelectedListener(listener(needle, "Needle"));
    load(initial);
  }

  private int dp(float value) { return Math.round(getResources().getDisplayMetrics().density * value); }

  private void text(String value) {
    TextView label = new TextView(context);
    label.setText(value);
    label.setTextSize(15);
    label.setMinHeight(dp(28));
    // palette[1] serves as the text colour and palette[0] as the background throughout this
    // picker.
    label.setTextColor(WidgetArt.PALETTES[Appearance.selected(context)][1]);
    addView(label);
  }

  private Spinner selector(String label, String[] items) {
    text(label);
    Spinner spinner = new Spinner(context);
    spinner.setMinimumHeight(dp(52));
    spinner.setContentDescription(label + " selection");
    int[] palette = WidgetArt.PALETTES[Appearance.selected(context)];
    GradientDrawable background = new GradientDrawable();
    background.setColor(palette[0]);
    background.setCornerRadius(dp(12));
    background.setStroke(dp(1), Appearance.mix(palette[0], palette[2], 0.35f));
    spinner.setBackground(background);
    LayoutParams params = new LayoutParams(-1, -2);
    params.topMargin = dp(4); params.bottomMargin = dp(12);
    spinner.setLayoutParams(params);
    // Every view, new or reused, is restyled. The closed spinner also shows a ▾ after its text,
    // which the drop-down rows do not.
    spinner.setAdapter(new ArrayAdapter<String>(context,
        android.R.layout.simple_spinner_dropdown_item, items) {
      private View style(View view, boolean popup) {
        TextView option = (TextView) view;
        option.setTextColor(palette[1]);
        option.setTextSize(18);
        option.setSingleLine(false);
        option.setMinHeight(dp(52));
        option.setPadding(dp(12), dp(8), dp(12), dp(8));
        option.setBackgroundColor(popup ? palette[0] : Color.TRANSPARENT);
        return option;
      }
      @Override public View getView(int position, View reused, ViewGroup parent) {
        TextView option = (TextView) style(super.getView(position, reused, parent), false);
        option.setText(getItem(position) + "  ▾");
        return option;
      }
      @Override public View getDropDownView(int position, View reused, ViewGroup parent) {
        return style(super.getDropDownView(position, reused, parent), true);
      }
    });
    addView(spinner);
    return spinner;
  }

  private AdapterView.OnItemSelectedListener listener(Spinner target, String label) {
    return new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        target.setContentDescription(label + ", " + target.getSelectedItem() + " selected");
        // The preview's height depends on the shape, so a new layout is requested as well as a
        // redraw.
        preview.requestLayout(); preview.invalidate();
        // Posting runs the listener after the selection event finishes. The second null check
        // covers a listener cleared before the posted task runs.
        if (changeListener != null) post(() -> {
          if (changeListener != null) changeListener.run();
        });
      }
      @Override public void onNothingSelected(AdapterView<?> parent) { }
    };
  }

  void onSelectionChanged(Runnable listener) { changeListener = listener; }

  /**
   * Spinner positions index the stable-name arrays, so position 1 of the shape spinner writes
   * "round".
   */
  JSONObject selection() throws Exception {
    return new JSONObject()
        .put("shape", SHAPES[shape.getSelectedItemPosition()])
        .put("theme", GaugeLook.SHARED_THEMES[theme.getSelectedItemPosition()])
        .put("needle", GaugeLook.NEEDLES[needle.getSelectedItemPosition()]);
  }

  /**
   * A null appearance keeps the current positions but still refreshes the preview. An unknown
   * shape becomes "half", and an unknown theme or needle becomes 0: "midnight" selects theme 1.
   */
  void load(JSONObject appearance) {
    if (appearance != null) {
      String requestedShape = appearance.optString("shape", "");
      shape.setSelection("round".equals(requestedShape) ? 1 : 0);
      int savedTheme = GaugeLook.theme(appearance.opt("theme"), 0);
      theme.setSelection(Math.max(0, Math.min(GaugeLook.SHARED_THEMES.length - 1, savedTheme)));
      needle.setSelection(GaugeLook.needle(appearance.opt("needle"), 0));
    }
    preview.requestLayout();
    preview.invalidate();
  }

  private final class Preview extends View {
    private final Paint platePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF plate = new RectF();

    Preview(Context ctx) {
      super(ctx);
      setContentDescription("Gauge look live preview");
      setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
      int width = MeasureSpec.getSize(widthSpec);
      // 0.63461536 is 165/260, the box that the half-dial art is scaled to in onDraw. Height is
      // capped at 230 dp: a 400 px wide half dial asks for 254 px, or less on low-density screens.
      float ratio = SHAPES[shape.getSelectedItemPosition()].equals("round") ? 1f : 0.63461536f;
      setMeasuredDimension(resolveSize(width, widthSpec),
          resolveSize(Math.min(dp(230), Math.round(width * ratio)), heightSpec));
    }

    @Override protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      int[] palette = WidgetArt.PALETTES[Appearance.selected(getContext())];
      // The plate is inset 4 dp on each side, filled and then outlined with a 1 dp stroke of the
      // same rounded rect.
      plate.set(dp(4), dp(4), getWidth() - dp(4), getHeight() - dp(4));
      platePaint.setStyle(Paint.Style.FILL);
      platePaint.setColor(Appearance.mix(palette[0], palette[1], 0.035f));
      canvas.drawRoundRect(plate, dp(14), dp(14), platePaint);
      platePaint.setStyle(Paint.Style.STROKE);
      platePaint.setColor(Appearance.mix(palette[0], palette[2], 0.22f));
      platePaint.setStrokeWidth(dp(1));
      canvas.drawRoundRect(plate, dp(14), dp(14), platePaint);
      int finish = theme.getSelectedItemPosition();
      int style = needle.getSelectedItemPosition();
      if (SHAPES[shape.getSelectedItemPosition()].equals("round")) {
        // The round dial is centred, with a diameter of the shorter side minus 24 px, and shows a
        // fixed sample value of 68.
        RoundInstrumentArt.draw(canvas, getWidth() / 2f, getHeight() / 2f,
            Math.min(getWidth(), getHeight()) - 24, 68, true,
            finish, style, "Preview gauge", "68%");
      } else {
        // Fits the 260 by 165 half-dial box into the view minus 24 px. For 284 by 189 the scale is
        // 1 and the centre y is (189 − 165) / 2 + 135 = 147.
        float scale = Math.min((getWidth() - 24) / 260f, (getHeight() - 24) / 165f);
        InstrumentArt.draw(canvas, getWidth() / 2f, (getHeight() - 165f * scale) / 2f + 135f * scale,
            scale * 106f, 68, true, finish, "Preview gauge", "68%", style);
      }
    }
  }
}
