package us.rennoza.app;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Test helper: MainActivity started as the launcher starts it, pressed through its real views. */
final class Screen {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private Screen(Intent intent) throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("us.rennoza.app");
        if (intent != null) launch = intent.setComponent(launch.getComponent());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        StandIn.settle();
    }

    /** Launches the app and waits for the intro to finish. */
    static Screen launch() throws Exception { return new Screen(null); }

    static Screen launch(Intent intent) throws Exception { return new Screen(intent); }

    View root() { return activity.getWindow().getDecorView(); }

    TextView find(String text) { return LaunchTest.findText(root(), text); }

    boolean shows(String text) { return find(text) != null; }

    /** Presses the view whose text starts with label, then lets its work finish. */
    Screen press(String label) throws Exception {
        TextView view = button(root(), label, true);
        if (view == null) view = button(root(), label, false);
        assertNotNull("no view " + label, view);
        view.performClick();
        StandIn.settle(); StandIn.settle();
        return this;
    }

    /** The clickable view whose text is label, or starts with it when exact is false. */
    private static TextView button(View v, String label, boolean exact) {
        String text = v instanceof TextView ? ((TextView) v).getText().toString() : "";
        if (v.isClickable() && v.getVisibility() == View.VISIBLE && (exact ? text.equals(label) : text.startsWith(label))) return (TextView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView found = button(((ViewGroup) v).getChildAt(i), label, exact);
            if (found != null) return found;
        }
        return null;
    }

    /** Types into the field with this hint. */
    Screen type(String hint, String value) {
        EditText field = field(root(), hint);
        assertNotNull("no field " + hint, field);
        field.setText(value);
        return this;
    }

    private static EditText field(View v, String hint) {
        if (v instanceof EditText && hint.equals(String.valueOf(((EditText) v).getHint()))) return (EditText) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            EditText found = field(((ViewGroup) v).getChildAt(i), hint);
            if (found != null) return found;
        }
        return null;
    }

    /** Signs in through the sign-in screen. */
    Screen signIn(String server, String email, String password) throws Exception {
        return press("Already have an account").type("Server address", server).type("Email", email).type("Password", password).press("Sign in");
    }
}
