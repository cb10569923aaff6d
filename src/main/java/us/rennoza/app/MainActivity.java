package us.rennoza.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** The app's one screen: the brand intro, then the page shell that holds the current section. */
public class MainActivity extends Activity {
    private FrameLayout frame;
    private LinearLayout shell, content;
    private BrandLoadingView intro;
    Vault vault;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        vault = new Vault(this);
        frame = new FrameLayout(this);
        setContentView(frame);
        shell();
        intro = new BrandLoadingView(this);
        frame.addView(intro, new FrameLayout.LayoutParams(-1, -1));
        intro.requestFocus();
        intro.start();
    }

    /** Called by the intro when it finishes or is dismissed; shows the start screen once. */
    void removeBrandIntro() {
        if (intro == null) return;
        intro.stop(); frame.removeView(intro); intro = null;
        welcome();
    }

    /** Rebuilds the page shell: the brand header, a scrolling page-content and the navigation bar. */
    private void shell() {
        if (shell != null) frame.removeView(shell);
        shell = new LinearLayout(this); shell.setOrientation(LinearLayout.VERTICAL); shell.setTag("page-shell");
        Brand.compactHeader(shell, () -> {});
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setTag("page-content");
        scroll.addView(content, new ScrollView.LayoutParams(-1, -2));
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        frame.addView(shell, 0, new FrameLayout.LayoutParams(-1, -1));
    }

    private void welcome() {
        shell();
        WelcomeScreen.mount(this, content, false, DailyWelcome.explanation(null, false), () -> {}, () -> {}, () -> {}, () -> {});
    }
}
