/*
 * Inflates a layout, or sets it as an activity's content, and then gets a binding for it from the
 * shared `mapper`. `getDefaultComponent` returns null, so the variants without a component
 * argument pass null. When inflation attaches the views to a parent, only the children added by
 * inflation are bound, found by counting children before and after. Otherwise the inflated root
 * view is bound.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBinderMapperImpl;

public abstract class ViewBinder {
    public static lu mapper = new DataBinderMapperImpl();

    public static mu getDefaultComponent() {
        return null;
    }

    public static ViewBindingBase inflate(LayoutInflater layoutInflater, int i, ViewGroup viewGroup, boolean z) {
        return inflateWithComponent(layoutInflater, i, viewGroup, z, getDefaultComponent());
    }

    public static ViewBindingBase inflateWithComponent(LayoutInflater layoutInflater, int i, ViewGroup viewGroup, boolean z, mu component) {
        int childCount;
        // The views are attached only when a parent exists and the attach flag is set. In that
        // case `inflate` returns the parent rather than the new view, so the child count taken
        // before inflating marks where the new views start.
        boolean z2 = (viewGroup == null || !z) ? false : true;
        if (z2) {
            childCount = viewGroup.getChildCount();
        } else {
            childCount = 0;
        }
        View viewInflate = layoutInflater.inflate(i, viewGroup, z);
        if (z2) {
            return bindChildren(component, viewGroup, childCount, i);
        }
        return bind(component, viewInflate, i);
    }

    public static ViewBindingBase bind(mu component, View view, int i) {
        return mapper.b(component, view, i);
    }

    // Binds the views added to the group from the given child index on.
    public static ViewBindingBase bindChildren(mu component, ViewGroup viewGroup, int i, int i2) {
        int childCount = viewGroup.getChildCount();
        // Example: 3 children before and 5 after gives 2, so children 3 and 4 are bound together
        // as an array. A single new child goes to `bind` on its own.
        int i3 = childCount - i;
        if (i3 == 1) {
            return bind(component, viewGroup.getChildAt(childCount - 1), i2);
        }
        View[] viewArr = new View[i3];
        for (int i4 = 0; i4 < i3; i4++) {
            viewArr[i4] = viewGroup.getChildAt(i4 + i);
        }
        return bindViews(component, viewArr, i2);
    }

    public static ViewBindingBase bindViews(mu component, View[] viewArr, int i) {
        return mapper.c(component, viewArr, i);
    }

    public static ViewBindingBase setContentView(Activity activity, int i) {
        return setContentViewWithComponent(activity, i, getDefaultComponent());
    }

    public static ViewBindingBase setContentViewWithComponent(Activity activity, int i, mu component) {
        activity.setContentView(i);
        // Binds the children of the window's content frame starting from index 0, so every view
        // under that frame after `setContentView` is passed to the mapper.
        return bindChildren(component, (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content), 0, i);
    }
}
