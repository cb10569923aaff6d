package us.rennoza.app;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.StateListAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/** Press feedback and the app's motion switch: off under reduced motion or with animators off. */
final class UiMotion {
    /** Views given press feedback, so refresh can reapply it after the motion setting changes. */
    private static final Set<View> BUTTONS = Collections.newSetFromMap(new WeakHashMap<>());

    static boolean enabled(Context c) {
        return !Appearance.reducedMotion(c) && ValueAnimator.areAnimatorsEnabled();
    }

    /** A slight shrink while pressed; none when motion is reduced. */
    static void button(View v) {
        BUTTONS.add(v);
        if (!enabled(v.getContext())) { v.setStateListAnimator(null); v.setScaleX(1); v.setScaleY(1); return; }
        StateListAnimator press = new StateListAnimator();
        press.addState(new int[] {android.R.attr.state_pressed}, scale(v, .97f));
        press.addState(new int[0], scale(v, 1f));
        v.setStateListAnimator(press);
    }

    private static ObjectAnimator scale(View v, float to) {
        return ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat(View.SCALE_X, to),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, to)).setDuration(90);
    }

    /** Reapplies the press feedback to every registered view in the tree under root. */
    static void refresh(View root) {
        if (BUTTONS.contains(root)) button(root);
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) refresh(group.getChildAt(i));
        }
    }
}
