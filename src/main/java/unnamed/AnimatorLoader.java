/*
 * Inflates an Animator from an animator resource id through AnimatorInflater for the given
 * context.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;

public abstract class AnimatorLoader {
    public static Animator loadAnimator(Context context, int resId) {
        return AnimatorInflater.loadAnimator(context, resId);
    }
}
