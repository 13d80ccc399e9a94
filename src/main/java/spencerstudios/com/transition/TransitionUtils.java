/*
 * Static helpers that set the enter and exit animations for an activity's next transition, using
 * ids from AnimIds.
 */
package spencerstudios.com.transition;

import android.app.Activity;
import android.content.Context;

/**
 * Applies slide transitions to an activity.
 */
public class TransitionUtils {
    public static void applySlideLeft(Context context) {
        // The cast throws ClassCastException when given a context that is not an Activity.
        Activity activity = (Activity) context;
        activity.overridePendingTransition(AnimIds.Anim.slide_left_enter, AnimIds.Anim.slide_left_exit);
    }

    public static void applySlideInLeft(Context context) {
        Activity activity = (Activity) context;
        activity.overridePendingTransition(AnimIds.Anim.slide_in_left, AnimIds.Anim.slide_out_right);
    }
}
