/*
 * Reports whether a ViewGroup is a transition group by delegating through a nested holder to
 * ViewGroup.isTransitionGroup().
 */
package unnamed;

import android.view.ViewGroup;

public abstract class TransitionGroupUtils {

    public abstract static class TransitionGroupCheck {

        public static boolean isTransitionGroup(ViewGroup viewGroup) {
            return viewGroup.isTransitionGroup();
        }
    }

    public static boolean isTransitionGroup(ViewGroup viewGroup) {
        return TransitionGroupCheck.isTransitionGroup(viewGroup);
    }
}
