/*
 * Robolectric test of ViewElevationHelper.applyElevationAnimator with an elevation of 8 on three
 * views: a plain enabled one, one whose drawable state includes state_liftable, and a disabled
 * one.
 */
package app.elevation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.google.android.material.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewElevationHelperTest {

    /**
     * Installs the animator, refreshes the drawable state so a state is picked, and jumps to the
     * end so the elevation is final without waiting for an animation.
     */
    private static float settle(View view) {
        ViewElevationHelper.applyElevationAnimator(view, 8f);
        view.refreshDrawableState();
        view.jumpDrawablesToCurrentState();
        return view.getElevation();
    }

    /** An enabled view rises to the elevation; an enabled, liftable, not lifted one matches the first spec and stays at 0. */
    @Test
    public void elevationFollowsTheFirstMatchingState() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(8f, settle(new View(activity)), 0f);

        View liftable = new View(activity) {
            @Override
            protected int[] onCreateDrawableState(int extraSpace) {
                // extraSpace + 1 reserves room in the state array for the added state_liftable.
                return mergeDrawableStates(super.onCreateDrawableState(extraSpace + 1), new int[] {R.attr.state_liftable});
            }
        };
        // Starting at 3 shows that the helper sets 0 instead of leaving the old elevation.
        liftable.setElevation(3f);
        assertEquals(0f, settle(liftable), 0f);

        View disabled = new View(activity);
        disabled.setEnabled(false);
        disabled.setElevation(3f);
        // A disabled view also settles at 0, not at its earlier 3.
        assertEquals(0f, settle(disabled), 0f);
    }
}
