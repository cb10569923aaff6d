/*
 * Builds a welcome screen in code by clearing a given root layout, refilling it and restyling the
 * layout two levels above it and the activity window in a dark palette. The daily flag picks one
 * of two variants: the daily one shows a date line, a Skip button and a checkbox that stores
 * whether the welcome appears each day, while the other offers sign-up, demo and sign-in buttons.
 * Callers supply the Runnables, and each button built by action runs its Runnable on click. text,
 * add and action are shared helpers for typography, full-width rows with a top margin, and styled
 * buttons.
 */
package us.rennoza.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Native welcome surface built from plain Views. */
final class WelcomeScreen {
  /**
   * INK also colours the status bar, navigation bar and decor view.
   */
  static final int INK = 0xFF080F1D, WHITE = 0xFFF6F1E8, MUTED = 0xFFAEBDCB, GOLD = 0xFFEDC18D;

  private static int dp(Context c, int value) { return AppDesign.dp(c, value); }
  /**
   * Text size is in scaled pixels; display chooses the display font over the body font. Line
   * spacing adds 2dp on top of a 1.05 multiplier.
   */
  private static TextView text(Context c, String value, int sp, int color, boolean display) {
    TextView view = new TextView(c); view.setText(value); view.setTextSize(sp); view.setTextColor(color);
    view.setFontFeatureSettings("kern");
    view.setTypeface(c.getResources().getFont(display ? R.font.brand_display : R.font.brand_body));
    view.setLineSpacing(dp(c, 2), 1.05f); return view;
  }
  /**
   * Adds the view at full parent width (-1) and wrapped height (-2), with the top margin converted
   * from dp.
   */
  private static void add(LinearLayout parent, View view, int topDp) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,-2); params.topMargin = dp(parent.getContext(), topDp); parent.addView(view, params);
  }

  /**
   * Precondition: the grandparent of root must be a LinearLayout, or the cast below throws
   * ClassCastException.
   */
  static void mount(Activity activity, LinearLayout root, boolean daily, String detail, Runnable continueAction,
      Runnable tryDemo, Runnable signIn, Runnable skip) {
    Context c = root.getContext();
    LinearLayout shell = (LinearLayout) root.getParent().getParent();
    shell.setTag("welcome-shell");
    // Removes whichever view currently sits at index 0 of the shell.
    shell.removeViewAt(0);
    shell.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
        new int[] {0xFF122235, INK, 0xFF0C1B29}));
    // Clearing root first drops any earlier content; the transparent background lets the shell's
    // gradient show through.
    root.removeAllViews(); root.setTag("welcome-content"); root.setBackgroundColor(0x00000000);
    root.setPadding(dp(c, 26), dp(c, 20), dp(c, 26), dp(c, 24)); root.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout content = new LinearLayout(c); content.setOrientation(LinearLayout.VERTICAL);
    // Content width is the screen width minus the 52dp of side padding, capped at 510dp. Example
    // at density 2: a 720px screen gives 720 - 104 = 616px, under the 1020px cap, so 616px is
    // used.
    int available = c.getResources().getDisplayMetrics().widthPixels - dp(c, 52);
    root.addView(content, new LinearLayout.LayoutParams(Math.min(available, dp(c,510)), -2));
    // Brand masthead: gear mark and wordmark.
    LinearLayout brand = new LinearLayout(c); brand.setGravity(Gravity.CENTER_VERTICAL);
    ImageView gear = new ImageView(c); gear.setTag("brand-gear"); gear.setImageResource(R.drawable.brand_mark_layers);
    gear.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    brand.addView(gear, new LinearLayout.LayoutParams(dp(c,26), dp(c,26)));
    ImageView wordmark = new ImageView(c); wordmark.setTag("brand-wordmark");
    wordmark.setImageResource(R.drawable.brand_wordmark_vector);
    wordmark.setScaleType(ImageView.ScaleType.FIT_CENTER); wordmark.setBackgroundColor(0);
    wordmark.setContentDescription("Gauge & Gear");
    LinearLayout.LayoutParams logo = new LinearLayout.LayoutParams(0, dp(c, 22), 1f); logo.leftMargin = dp(c,10);
    brand.addView(wordmark, logo); Brand.apply(gear, 18); Brand.apply(wordmark, 18);
    // Skip exists only in the daily variant; its 48dp height matches the row height.
    if (daily) { Button skipButton = action(c,"Skip",false,skip); skipButton.setTextColor(MUTED); skipButton.setBackgroundColor(0); skipButton.setPadding(dp(c,12),0,0,0); brand.addView(skipButton,new LinearLayout.LayoutParams(-2,dp(c,48))); }
    content.addView(brand, new LinearLayout.LayoutParams(-1,dp(c,48)));
    // The art gets 245dp of height on screens at least 600dp wide and 215dp otherwise.
    content.addView(new WelcomeArt(c), new LinearLayout.LayoutParams(-1, dp(c, c.getResources().getConfiguration().screenWidthDp >= 600 ? 245 : 215)));
    TextView kicker = text(c, daily ? DailyWelcome.date(System.currentTimeMillis()) : "FEELINGS. MOMENTS. CONNECTION.", 11, GOLD, false); kicker.setLetterSpacing(.12f); add(content,kicker,1);
    // Marking the title as a heading needs API 28, so older versions skip it.
    TextView title = text(c, daily ? "Your day.\nA little closer." : "A little signal.\nA little closer.", 42, WHITE, true); if (Build.VERSION.SDK_INT >= 28) title.setAccessibilityHeading(true); title.setLineSpacing(0,.96f); add(content,title,10);
    add(content, text(c, detail, 16, MUTED, false),14);
    LinearLayout trust = new LinearLayout(c); trust.setOrientation(LinearLayout.HORIZONTAL); trust.setGravity(Gravity.CENTER_VERTICAL);
    View devicePrivacyDot = new View(c); GradientDrawable dot=new GradientDrawable(); dot.setShape(GradientDrawable.OVAL); dot.setColor(0xFF71D6BD); devicePrivacyDot.setBackground(dot); trust.addView(devicePrivacyDot,new LinearLayout.LayoutParams(dp(c,5),dp(c,5)));
    TextView trustText=text(c,daily ? "YOU CHOOSE WHAT TO SHARE" : "ON YOUR PHONE. IN YOUR OWN WAY.",10,0xFF90B6BE,false);trustText.setLetterSpacing(.08f); LinearLayout.LayoutParams tp=new LinearLayout.LayoutParams(-2,-2);tp.leftMargin=dp(c,9);trust.addView(trustText,tp); add(content,trust,20);
    Button primary = action(c, daily ? "Open my gauges  \u2192" : "Get started \u00B7 create a free account", true, continueAction);
    primary.setTag("welcome-primary"); add(content, primary, 23);
    // The checkbox starts from the stored preference, and each toggle writes the new value back
    // immediately.
    if (daily) { CheckBox showAgain=new CheckBox(c); showAgain.setText("Show this welcome each day"); showAgain.setTextSize(13); showAgain.setTextColor(MUTED); showAgain.setTypeface(c.getResources().getFont(R.font.brand_body)); showAgain.setButtonTintList(ColorStateList.valueOf(0xFF9ABCC6)); showAgain.setChecked(DailyWelcome.enabled(c)); showAgain.setMinHeight(dp(c,48)); showAgain.setOnCheckedChangeListener((b,ok)->DailyWelcome.enabled(c,ok)); add(content,showAgain,8); }
    else { add(content, action(c, "Try the demo \u00B7 no account needed", false, tryDemo), 10); Button login = action(c,"Already have an account? Sign in",false,signIn); login.setBackgroundColor(0); login.setTextColor(MUTED); add(content,login,2); }
    // The dialog is built on the activity rather than root's context, and the button simply shows
    // it.
    Button how = action(c, "How the gauges work", false, ()->new AlertDialog.Builder(activity).setTitle("Small signals. Clear meaning.")
      .setMessage("SET A SIGNAL\nMove your dial to express a feeling or a value you choose. The app does not guess how you feel.\n\nFOLLOW A MOMENT\nDate countdowns move as time passes. Time for Us is a timer for a recurring intention.\n\nCHOOSE WHAT TO SHARE\nA personal gauge stays yours. Invite a partner to share a digital gauge; each person controls their assigned dial. A signal starts a conversation\u2014it never replaces one.")
      .setPositiveButton("Got it",null).show()); how.setBackgroundColor(0); how.setTextColor(MUTED); add(content,how,4);
    TextView reassure=text(c, "A signal starts a conversation.", 12, 0xFF8A9AAA, false); reassure.setGravity(Gravity.CENTER); add(content,reassure,2);
    // On API 30 and later, clearing the two light-appearance flags, with no flags set, makes the
    // system bar icons draw light against the dark INK bars.
    Window window=activity.getWindow(); window.setStatusBarColor(INK); window.setNavigationBarColor(INK);
    window.getDecorView().setBackgroundColor(INK); if (Build.VERSION.SDK_INT>=30&&window.getInsetsController()!=null)window.getInsetsController().setSystemBarsAppearance(0,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS|WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
  }
  /**
   * A primary button gets a gold gradient and dark text, any other a dark fill and light text.
   * Both min-height setters are set so the height cannot drop below 54dp. The ripple uses the
   * gradient as its content with no mask, and removing the state list animator drops the default
   * press elevation animation.
   */
  private static Button action(Context c, String label, boolean primary, Runnable run) {
    Button b=new Button(c); b.setText(label); b.setTextSize(15); b.setTypeface(c.getResources().getFont(R.font.brand_body)); b.setTextColor(primary?0xFF142132:0xFFF6F1E8); b.setAllCaps(false); b.setMinHeight(dp(c,54)); b.setMinimumHeight(dp(c,54)); b.setPadding(dp(c,15),dp(c,13),dp(c,15),dp(c,13));
    GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TL_BR,primary?new int[]{0xFFF2CB98,0xFFDBA36A}:new int[]{0xFF172D42,0xFF0F1F2E});bg.setCornerRadius(dp(c,15));bg.setStroke(dp(c,1),primary?0x80FFF3DF:0x55987337);b.setElevation(primary?dp(c,3):dp(c,1));
    b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x407ECFBE),bg,null)); b.setStateListAnimator(null); b.setOnClickListener(v->run.run()); return b;
  }
}
