/*
 * Builds the activity the manifest names for the launcher and checks that the BrandLoadingView
 * intro is showing. The intro is pictured while Choreographer frames are paused, then two seconds
 * of main-looper time run, and the intro must be gone with welcome-primary present. find and
 * findText are depth-first searches of a view tree that other tests reuse, and shot lays the
 * window out at the display size and writes it as a PNG under target.
 */
package us.rennoza.app;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher does, from the manifest's launcher entry, and saves what it shows
 * as target/screen-intro.png and target/screen-welcome.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    @Test public void launcherStartsIntroThenWelcome() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent, so the test follows whichever activity the
        // manifest marks for launch.
        @SuppressWarnings("unchecked") Class<? extends Activity> screen =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, launch).create();
        Activity activity = controller.get();
        assertNotNull(find(activity.getWindow().getDecorView(), BrandLoadingView.class));
        // Frames wait for the clock while the intro is pictured, then run on.
        ShadowChoreographer.setPaused(true);
        controller.start().resume().visible();
        shot(activity, "screen-intro.png");
        ShadowChoreographer.setPaused(false);
        // The intro must have ended within these two seconds of main-looper time.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(find(activity.getWindow().getDecorView(), BrandLoadingView.class));
        assertNotNull(activity.getWindow().getDecorView().findViewWithTag("welcome-primary"));
        shot(activity, "screen-welcome.png");
    }

    /**
     * Searches pre-order: the view itself is tested before its children, and the first match in
     * child order is returned, or null if none matches.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The first TextView under v whose text starts with text, or null. */
    static android.widget.TextView findText(View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().startsWith(text)) return (android.widget.TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            android.widget.TextView found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Draws the window into target/name. */
    static void shot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Posted main-thread work runs first so the drawing shows the latest state.
        ShadowLooper.idleMainLooper();
        int w = root.getResources().getDisplayMetrics().widthPixels, h = root.getResources().getDisplayMetrics().heightPixels;
        // Exact specs at the display size make the layout match the bitmap created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream(new File("target", name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
