/*
 * Static helpers that set up elevation rendering for API 21+ views: a bounds-based outline, a
 * code-built state list animator, or one inflated from the android:stateListAnimator attribute.
 * Both animator methods install their result with setStateListAnimator, which replaces whatever
 * animator the view held before. The built animator moves elevation between 0 and the given value
 * depending on the enabled, liftable and lifted states.
 */
package app.elevation;

import android.animation.AnimatorInflater;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.material.R;

import com.google.android.material.internal.ThemeEnforcement;

@RequiresApi(21)
public class ViewElevationHelper {

    /**
     * Holds a single attribute, so index 0 in the obtained TypedArray always refers to
     * android:stateListAnimator.
     */
    private static final int[] STATE_LIST_ANIMATOR_ATTRS =
            new int[] {android.R.attr.stateListAnimator};

    /**
     * Applies the outline provider bounds on the given view.
     */
    public static void applyBoundsOutline(@NonNull View view) {
        // BOUNDS makes the outline, and so the shadow, follow the view's rectangular bounds rather
        // than its background shape.
        view.setOutlineProvider(ViewOutlineProvider.BOUNDS);
    }

    /**
     * Applies a {@link StateListAnimator} on the given view for the specified elevation value.
     */
    public static void applyElevationAnimator(@NonNull View view, float elevation) {
        // Both animated transitions share this duration read from the Material resources.
        int elevationAnimDuration =
                view.getResources().getInteger(R.integer.app_bar_elevation_anim_duration);
        // A StateListAnimator plays the first entry whose spec matches the current state, so entry
        // order matters. For example, enabled, liftable and lifted fails the first spec on the
        // negated lifted state, matches the second and animates to the given elevation. The empty
        // spec matches anything, so it must stay last.
        StateListAnimator stateListAnimator = new StateListAnimator();
        // Enabled, liftable but not lifted: animate elevation to 0.
        stateListAnimator.addState(
                new int[] {
                        android.R.attr.state_enabled,
                        R.attr.state_liftable,
                        -R.attr.state_lifted
                },
                ObjectAnimator.ofFloat(view, "elevation", 0f).setDuration(elevationAnimDuration));

        // Enabled: animate to the given elevation.
        stateListAnimator.addState(
                new int[] {android.R.attr.state_enabled},
                ObjectAnimator.ofFloat(view, "elevation", elevation)
                        .setDuration(elevationAnimDuration));

        // Any other state: elevation 0 without animation.
        stateListAnimator.addState(
                new int[0], ObjectAnimator.ofFloat(view, "elevation", 0f).setDuration(0));

        view.setStateListAnimator(stateListAnimator);
    }

    /** Load a {@link android.animation.StateListAnimator} from the android:stateListAnimator attribute. */
    public static void loadStateListAnimator(
            @NonNull View view, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        Context context = view.getContext();
        TypedArray array =
                ThemeEnforcement.obtainStyledAttributes(
                        context, attrs, STATE_LIST_ANIMATOR_ATTRS, defStyleAttr, defStyleRes);
        try {
            // When the attribute is absent, the view keeps its current animator.
            if (array.hasValue(0)) {
                view.setStateListAnimator(
                        AnimatorInflater.loadStateListAnimator(context, array.getResourceId(0, 0)));
            }
        } finally {
            // Recycling in finally returns the TypedArray even if inflating the animator throws.
            array.recycle();
        }
    }
}
