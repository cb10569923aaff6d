/*
 * Builds the setup screen shown when a home-screen widget is added, where the user picks the
 * synced gauge, layout, dial, appearance, shape, needle, background and quick controls for that
 * one widget. Cached device JSON from Vault fills the gauge list, and selector and options build
 * every spinner. Each spinner change reruns a shared render runnable that redraws the preview
 * bitmap from the current choices; changing the gauge first rebuilds the dial labels. Saving
 * writes each choice to GaugeWidget's preferences under keys suffixed with the widget id, redraws
 * the widgets, and returns RESULT_OK with that id.
 */
package us.rennoza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetConfig extends Activity {
  /**
   * Widget id from the launching intent; every preference key read or written here appends it, so
   * each widget keeps its own settings.
   */
  int widget;
  /**
   * Maps Appearance spinner positions to stored theme ids: position 0 holds -1, meaning follow the
   * gauge, and every later position indexes Appearance.NAMES by its id.
   */
  static final int[] THEME_IDS = {-1, 17, 18, 19, 20, 21, 22, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
  /**
   * Reverse lookup from a stored theme id to its spinner position, falling back to position 0
   * (Follow gauge) when the id is not in the table; for example 17 gives 1 and -1 gives 0.
   */
  static int themePosition(int theme) {
    for (int i = 0; i < THEME_IDS.length; i++) if (THEME_IDS[i] == theme) return i; return 0;
  }
  @Override
  public void onCreate(Bundle state) {
    super.onCreate(state);
    widget = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
    // Cancelled is set first, so finishing early or backing out reports that setup did not
    // complete.
    setResult(RESULT_CANCELED);
    // The extra defaults to -1 when absent, leaving nothing to configure.
    if (widget < 0) { finish(); return; }
    int appTheme = Appearance.selected(this);
    // Edge-to-edge: the scrollable form fills, while the primary action
    // stays pinned in the footer at the bottom.
    LinearLayout shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL);
    shell.setBackgroundColor(WidgetArt.PALETTES[appTheme][0]);
    LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(12), dp(20), dp(20));
    android.widget.ScrollView scroller = new android.widget.ScrollView(this);
    scroller.setFillViewport(true); scroller.addView(root);
    // Zero height with weight 1 lets the scroller take whatever height the footer leaves, keeping
    // the save button visible.
    shell.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout footer = new LinearLayout(this); footer.setOrientation(LinearLayout.VERTICAL);
    footer.setPadding(dp(20), dp(12), dp(20), dp(16));
    shell.addView(footer, new LinearLayout.LayoutParams(-1, -2));
    setContentView(shell);
    // Pads the shell by the system bar and cutout insets so nothing is drawn beneath them; API 30
    // and later read typed insets, older versions use the system-window values.
    shell.setOnApplyWindowInsetsListener((view, insets) -> {
      if (android.os.Build.VERSION.SDK_INT >= 30) {
        Insets i = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        shell.setPadding(i.left, i.top, i.right, i.bottom);
      } else {
        shell.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
          insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    // Asks for an inset pass now that the listener is attached.
    shell.requestApplyInsets();
    Brand.header(root);
    TextView title = new TextView(this); title.setTypeface(getResources().getFont(R.font.brand_display));
    title.setText("Your gauge, at a glance"); title.setTextSize(28);
    title.setTag("display-title");
    title.setTextColor(0xff26382e); root.addView(title);
    JSONObject stale = null;
    // Single cached device, used as a fallback list entry and as the default selection; any read
    // or parse failure leaves it null.
    try { stale = new JSONObject(new Vault(this).get("device", "")); } catch (Exception ignored) {}
    JSONArray loaded = new JSONArray();
    // Device list from the cached response; a parse failure or a missing "devices" key leaves the
    // list empty.
    try { loaded = new JSONObject(new Vault(this).get("response", "")).getJSONArray("devices"); } catch (Exception ignored) {}
    // With no list but a cached single device, that device becomes the only choice.
    if (loaded.length() == 0 && stale != null) loaded.put(stale);
    final JSONArray devices = loaded;
    // labels always has at least one slot so an empty list can still show the sign-in prompt; the
    // stored id for this widget defaults to the cached device's id.
    String[] labels = new String[Math.max(1, devices.length())]; String selected = GaugeWidget.prefs(this).getString("device" + widget, stale == null ? "" : stale.optString("id"));
    int selectedPosition = 0;
    for (int i = 0; i < devices.length(); i++) {
      JSONObject item = devices.optJSONObject(i);
      labels[i] = item.optString("name", "Gauge") + (item.optString("kind").equals("digital") ? " · digital" : " · physical");
      // Later matches overwrite earlier ones; with no match the first gauge stays selected.
      if (selected.equals(item.optString("id"))) selectedPosition = i;
    }
    if (devices.length() == 0) labels[0] = "Sign in to choose a gauge";
    Spinner instrument = selector(root, "Gauge for this widget", labels, selectedPosition);
    // With no devices the spinner only shows the prompt and cannot be changed.
    instrument.setEnabled(devices.length() > 0);
    TextView note = new TextView(this); note.setText("Shows the latest synced reading. Tap the widget to open this gauge. Each widget keeps its own gauge selection."); note.setTextSize(14); root.addView(note);
    // One-element holder so the listeners and lambdas can swap the current device; null when the
    // list is empty.
    final JSONObject[] device = {devices.optJSONObject(selectedPosition)};
    Spinner layout = selector(root, "Widget layout", new String[]{"Two gauges · adaptive", "Two gauges · stacked", "One gauge · large", "Interlocking dual round", "Compact badge", "Large reading · high contrast", "Auto · fits the widget size"}, GaugeWidget.prefs(this).getInt("layout" + widget, GaugeWidget.defaultLayout(this, widget))); // 0=side,1=stack,2=one,3=round,4=compact,5=contrast,6=auto
    Spinner dial = selector(root, "Dial to show (or show first)", new String[]{"First dial", "Second dial"}, GaugeWidget.prefs(this).getInt("dial" + widget, 0));
    Button partner = new Button(this); partner.setText("Show only my partner’s dial"); partner.setAllCaps(false); partner.setMinHeight(dp(48)); root.addView(partner);
    partner.setOnClickListener(view -> {
      if (device[0] == null) return;
      // dialCount defaults to 2 when missing; a gauge also needs hasPartner set before the partner
      // shortcut applies.
      if (device[0].optInt("dialCount", 2) < 2 || !device[0].optBoolean("hasPartner")) {
        new AlertDialog.Builder(this).setMessage("This gauge has no connected partner. Choose one dial below, or invite your partner from the app first.").setPositiveButton("OK", null).show(); return;
      }
      layout.setSelection(2); // Single-gauge layout showing only the partner's dial.
      // Matches the dial labels built on gauge change: for role "partner" dial 1 is the user's, so
      // the partner's dial is 0; for any other role it is 1.
      dial.setSelection("partner".equals(device[0].optString("role")) ? 0 : 1);
    });
    String[] themeLabels = new String[THEME_IDS.length]; themeLabels[0] = "Follow gauge";
    // Positions after 0 take their names from Appearance.NAMES via the theme id at the same
    // position.
    for (int t = 1; t < themeLabels.length; t++) themeLabels[t] = Appearance.NAMES[THEME_IDS[t]];
    Spinner theme = selector(root, "Appearance", themeLabels, themePosition(GaugeWidget.prefs(this).getInt("theme" + widget, -1)));
    String savedShape = GaugeWidget.prefs(this).getString("shape" + widget, "");
    String[] shapeLabels = {"Follow gauge", "Half dial", "Round dial"};
    // Stored shape "half" selects position 1, "round" position 2, and anything else, including no
    // value, selects Follow gauge.
    Spinner shape = selector(root, "Gauge shape", shapeLabels, "round".equals(savedShape) ? 2 : "half".equals(savedShape) ? 1 : 0);
    String[] needleLabels = new String[NeedleStyle.NAMES.length + 1]; needleLabels[0] = "Follow gauge";
    System.arraycopy(NeedleStyle.NAMES, 0, needleLabels, 1, NeedleStyle.NAMES.length);
    int savedNeedle = GaugeWidget.prefs(this).getInt("needle" + widget, -1);
    // Stored needle index n appears at position n+1; -1 or an out-of-range index shows Follow
    // gauge.
    Spinner needle = selector(root, "Needle", needleLabels, savedNeedle >= 0 && savedNeedle < NeedleStyle.NAMES.length ? savedNeedle + 1 : 0);
    Spinner background = selector(root, "Background", new String[]{"Transparent (default)", "Card"}, GaugeWidget.card(this, widget) ? 1 : 0);
    background.setContentDescription("Widget background selection. Transparent shows only the gauge on your wallpaper; Card adds a solid theme-coloured card.");
    Switch controls = new Switch(this); controls.setText("Quick controls on larger widgets (−10, three feelings, +10)");
    controls.setTextSize(16); controls.setTextColor(WidgetArt.PALETTES[appTheme][1]); controls.setMinHeight(dp(52));
    controls.setPadding(0, dp(12), 0, dp(4)); controls.setChecked(GaugeWidget.quickControls(this, widget));
    root.addView(controls, new LinearLayout.LayoutParams(-1, -2));
    LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(10), dp(10), dp(10), dp(10));
    GradientDrawable cardBack = new GradientDrawable(); cardBack.setCornerRadius(dp(16)); cardBack.setColor(Color.argb(30, 0, 0, 0)); cardBack.setStroke(dp(1), WidgetArt.PALETTES[appTheme][2]);
    card.setBackground(cardBack); card.setElevation(dp(3));
    ImageView preview = new ImageView(this); preview.setAdjustViewBounds(true); card.addView(preview, new LinearLayout.LayoutParams(-1, -2));
    root.addView(card, new LinearLayout.LayoutParams(-1, -2));
    // Shared by every spinner listener and the first draw: reads current selections, resolves each
    // follow choice, and redraws the preview and its accessibility text.
    Runnable render = () -> {
      int selectedTheme = THEME_IDS[theme.getSelectedItemPosition()];
      // A negative id means follow the gauge, so GaugeWidget.theme resolves it from the widget and
      // current device.
      int renderedTheme = selectedTheme < 0 ? GaugeWidget.theme(this, widget, device[0]) : selectedTheme;
      int selectedShape = shape.getSelectedItemPosition();
      String renderedShape = selectedShape == 0 ? null : selectedShape == 1 ? "half" : "round";
      int selectedNeedle = needle.getSelectedItemPosition() - 1;
      // Position 0 gives -1, which is passed on as follow the gauge.
      int renderedNeedle = selectedNeedle < 0 ? -1 : selectedNeedle;
      // Preview height follows the selected layout.
      int selectedLayoutPosition = layout.getSelectedItemPosition(); boolean shownSingle = selectedLayoutPosition == 2 || device[0] != null && device[0].optInt("dialCount", 2) == 1; int previewHeight = shownSingle ? 381 : selectedLayoutPosition == 1 ? 762 : selectedLayoutPosition == 3 ? 420 : selectedLayoutPosition == 4 ? 320 : selectedLayoutPosition == 5 ? 420 : 600;
      // The card drawable appears only when Card is chosen; transparent clears any earlier
      // background.
      preview.setBackground(background.getSelectedItemPosition() == 1 ? getDrawable(Appearance.background(renderedTheme)) : null);
      // The raw selectedTheme goes along with renderedTheme, so the art still receives -1 when
      // following the gauge.
      preview.setImageBitmap(WidgetArt.edgeToEdge(
        device[0], dial.getSelectedItemPosition(), renderedTheme, 600, previewHeight, selectedLayoutPosition, renderedShape, renderedNeedle, selectedTheme));
      preview.setContentDescription(GaugeWidget.description(device[0], dial.getSelectedItemPosition(), selectedLayoutPosition) + " " + Appearance.NAMES[renderedTheme] + " style preview, " + (background.getSelectedItemPosition() == 1 ? "card" : "transparent") + " background.");
    };
    AdapterView.OnItemSelectedListener changed = new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) { render.run(); }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    };
    AdapterView.OnItemSelectedListener instrumentChanged = new AdapterView.OnItemSelectedListener() {
      @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long itemId) {
        // A position past the list end gives null, which keeps the two default dial names.
        device[0] = devices.optJSONObject(position); String[] dials = {"First dial", "Second dial"};
        // One label per dial, with the count defaulting to 2.
        if (device[0] != null) { int count = device[0].optInt("dialCount", 2); dials = new String[count]; for (int i = 0; i < count; i++) {
          JSONObject settings = device[0].optJSONObject("settings");
          JSONArray dialSettings = settings == null ? null : settings.optJSONArray("dials"); JSONObject dialSetting = dialSettings == null ? null : dialSettings.optJSONObject(i);
          // Each label comes from settings.dials[i].label, falling back to "Dial n" with n
          // starting at 1.
          String dialLabel = dialSetting == null ? "Dial " + (i + 1) : dialSetting.optString("label", "Dial " + (i + 1));
          boolean pair = device[0].optString("kind").equals("digital") && device[0].optBoolean("hasPartner");
          // Only digital gauges with a partner get ownership prefixes; for role "partner" dial 1
          // is "Your dial", for other roles dial 0.
          dials[i] = (pair ? (device[0].optString("role").equals("partner") ? i == 1 : i == 0) ? "Your dial · " : "Partner’s dial · " : "") + dialLabel; } }
        // Replacing the adapter would lose the dial choice, so the old position is restored,
        // clamped to the new count; position 1 on a one-dial gauge becomes 0.
        int retained = dial.getSelectedItemPosition(); dial.setAdapter(options(dials)); dial.setSelection(Math.max(0, Math.min(dials.length - 1, retained))); render.run(); }
      @Override public void onNothingSelected(AdapterView<?> parent) {}
    };
    // The gauge spinner rebuilds the dial list before rendering; every other spinner only
    // re-renders.
    instrument.setOnItemSelectedListener(instrumentChanged); layout.setOnItemSelectedListener(changed); dial.setOnItemSelectedListener(changed);
    theme.setOnItemSelectedListener(changed); shape.setOnItemSelectedListener(changed); needle.setOnItemSelectedListener(changed);
    background.setOnItemSelectedListener(changed);
    // Draws the first preview before any selection event arrives.
    render.run();
    Button save = new Button(this); save.setText("Save widget"); save.setAllCaps(false); save.setTag("primary-action");
    save.setMinHeight(dp(52)); footer.addView(save, new LinearLayout.LayoutParams(-1, -2)); Appearance.apply(shell, appTheme);
    // Disabled with no devices, which also keeps device[0] non-null whenever the click handler
    // runs.
    save.setEnabled(devices.length() > 0);
    save.setOnClickListener(view -> {
      SharedPreferences.Editor editor = GaugeWidget.prefs(this).edit();
      // Gauge id, layout and dial are always stored; the optional settings below are removed when
      // set to follow the gauge.
      editor.putString("device" + widget, device[0].optString("id"))
        .putInt("layout" + widget, layout.getSelectedItemPosition())
        .putInt("dial" + widget, dial.getSelectedItemPosition());
      int selectedTheme = THEME_IDS[theme.getSelectedItemPosition()];
      // Removing the key makes later reads fall back to their -1 default.
      if (selectedTheme < 0) editor.remove("theme" + widget); else editor.putInt("theme" + widget, selectedTheme);
      int selectedShape = shape.getSelectedItemPosition();
      if (selectedShape == 0) editor.remove("shape" + widget); else editor.putString("shape" + widget, selectedShape == 1 ? "half" : "round");
      int selectedNeedle = needle.getSelectedItemPosition() - 1;
      if (selectedNeedle < 0) editor.remove("needle" + widget); else editor.putInt("needle" + widget, selectedNeedle);
      editor.putBoolean("card" + widget, background.getSelectedItemPosition() == 1);
      editor.putBoolean("controls" + widget, controls.isChecked()); editor.apply();
      // Redraws widgets from the new preferences before handing control back.
      GaugeWidget.render(this);
      // Returning the widget id with RESULT_OK confirms the setup so the widget is placed.
      setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget));
      finish();
    });
  }
  /**
   * Converts dp to pixels with rounding; for example, 20 at density 2.0 gives 40.
   */
  int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
  /** Spinner adapter whose rows are styled with the app's theme colours and font. */
  ArrayAdapter<String> options(String[] values) {
    // The dropdown item layout is used for both the closed spinner and its rows; style then sets
    // each view's colours and sizing.
    return new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, values) {
      // Dropdown rows get the palette background. The closed spinner stays transparent, so its own
      // background shows through. The theme is read again for each row.
      private View style(View view, boolean dropdown) {
        // The palette text colour is read per row, so rows follow the current app theme.
        TextView text = (TextView) view; text.setTextColor(WidgetArt.PALETTES[Appearance.selected(WidgetConfig.this)][1]);
        text.setTypeface(getResources().getFont(R.font.brand_body)); text.setTextSize(18); text.setSingleLine(false);
        text.setMinHeight(dp(52)); text.setPadding(dp(12), dp(8), dp(12), dp(8));
        text.setBackgroundColor(dropdown ? WidgetArt.PALETTES[Appearance.selected(WidgetConfig.this)][0] : Color.TRANSPARENT);
        return text;
      }
      @Override public View getView(int position, View recycled, ViewGroup parent) { return style(super.getView(position, recycled, parent), false); }
      @Override public View getDropDownView(int position, View recycled, ViewGroup parent) { return style(super.getDropDownView(position, recycled, parent), true); }
    };
  }
  /**
   * Adds a label and a themed spinner to parent, clamping the initial position into range: 9 with
   * seven options gives 6, and -3 gives 0.
   */
  Spinner selector(LinearLayout parent, String label, String[] values, int selected) {
    int color = WidgetArt.PALETTES[Appearance.selected(this)][1];
    TextView text = new TextView(this); text.setText(label); text.setTextColor(color); text.setTextSize(16);
    text.setPadding(0, dp(20), 0, dp(8)); parent.addView(text);
    Spinner spinner = new Spinner(this); spinner.setMinimumHeight(dp(52)); spinner.setContentDescription(label + " selection");
    spinner.setAdapter(options(values)); spinner.setSelection(Math.max(0, Math.min(values.length - 1, selected)));
    parent.addView(spinner); return spinner;
  }
}
