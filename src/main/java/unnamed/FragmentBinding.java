/*
 * Binds a LinearLayout root to nineteen child views found by id, so other code can read them as
 * typed fields without looking them up again. bind looks up each id from ResIds under the given
 * root in a fixed order and casts the result to its declared type. On the first missing view it
 * calls Intrinsics.throwJavaNpe with that id's resource name. Only when every lookup succeeds does
 * it pass the root and all views to the constructor, which just stores them in final fields;
 * getRoot then returns the root.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBindings;

import kotlin.jvm.internal.Intrinsics;

/**
 * bind checks every view before constructing an instance, but the public constructor itself checks
 * nothing, so a direct caller may pass null for any field.
 */
public final class FragmentBinding {
    /**
     * This is the same view object bind received, cast to LinearLayout, and getRoot returns it.
     */
    public final LinearLayout rootView;
    public final EditText searchInput;

    public final FrameLayout frameC;
    public final FrameLayout frameD;
    public final LinearLayout layoutE;
    public final FrameLayout frameF;
    public final FrameLayout frameG;
    public final ImageView imageH;
    public final ImageView imageI;
    public final ImageView imageJ;
    public final LinearLayout layoutK;
    public final LinearLayout layoutL;
    public final RecyclerView recyclerView;
    public final TextView titleText;
    public final TextView subtitleText;
    /**
     * viewP through viewT are typed as plain View and are the only fields bind fills without a
     * cast.
     */
    public final View viewP;
    public final View viewQ;
    public final View viewR;
    public final View viewS;
    public final View viewT;


    /**
     * Stores each argument in the field of the same name, in the same order as bind passes them,
     * so changing the parameter list means changing that call too.
     */
    public FragmentBinding(LinearLayout rootView,
                            EditText searchInput,
                            FrameLayout frameC,
                            FrameLayout frameD,
                            LinearLayout layoutE,
                            FrameLayout frameF,
                            FrameLayout frameG,
                            ImageView imageH,
                            ImageView imageI,
                            ImageView imageJ,
                            LinearLayout layoutK,
                            LinearLayout layoutL,
                            RecyclerView recyclerView,

                            TextView titleText,
                            TextView subtitleText,

                            View viewP,
                            View viewQ,
                            View viewR,
                            View viewS,
                            View viewT) {

        this.rootView = rootView;
        this.searchInput = searchInput;
        this.frameC = frameC;
        this.frameD = frameD;
        this.layoutE = layoutE;
        this.frameF = frameF;
        this.frameG = frameG;
        this.imageH = imageH;
        this.imageI = imageI;
        this.imageJ = imageJ;

        this.layoutK = layoutK;
        this.layoutL = layoutL;
        this.recyclerView = recyclerView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;

        this.viewP = viewP;
        this.viewQ = viewQ;
        this.viewR = viewR;
        this.viewS = viewS;
        this.viewT = viewT;
    }

    /**
     * Returns the root already typed as LinearLayout, so callers need no cast.
     */
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Views are looked up in field order, so when several are missing the message names the first
     * one, searchInput before frameC and so on. A found view whose class differs from its field's
     * type, such as a TextView under the id expected for an ImageView, makes its cast throw
     * ClassCastException.
     */
    public static FragmentBinding bind(View rootView) {
        // Reused for each lookup and assigned just before it, so the error message names the id
        // that just failed rather than an earlier one.
        int id;

        id = ResIds.searchInput;
        // Casting null is legal in Java, so a missing view reaches the null check below rather
        // than failing the cast.
        EditText searchInput = (EditText) ViewBindings.findChildViewById(rootView, id);
        if (searchInput == null) {
            // getResourceName turns the id into its package:type/entry name for the message; an id
            // with no resource behind it makes that call throw Resources.NotFoundException
            // instead.
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            // Reached only if throwJavaNpe returns normally. The caller then gets null instead
            // of a binding.
            return null;
        }

        id = ResIds.frameC;
        FrameLayout frameC = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (frameC == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.frameD;
        FrameLayout frameD = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (frameD == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.layoutE;
        LinearLayout layoutE = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutE == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.frameF;
        FrameLayout frameF = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (frameF == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.frameG;
        FrameLayout frameG = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
        if (frameG == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }


        id = ResIds.imageH;
        ImageView imageH = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (imageH == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.imageI;
        ImageView imageI = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (imageI == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.imageJ;
        ImageView imageJ = (ImageView) ViewBindings.findChildViewById(rootView, id);
        if (imageJ == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.layoutK;
        LinearLayout layoutK = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutK  == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.layoutL;
        LinearLayout layoutL = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (layoutL == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        // The cast needs the layout to use the androidx RecyclerView class or a subclass under
        // this id.
        id = ResIds.recyclerView;
        RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
        if (recyclerView == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.titleText;
        TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (titleText == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.subtitleText;
        TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
        if (subtitleText == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.viewP;
        // findChildViewById already returns View, so this result needs no cast and any view class
        // is accepted under this id.
        android.view.View viewP = ViewBindings.findChildViewById(rootView, id);
        if (viewP == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.viewQ;
        android.view.View viewQ = ViewBindings.findChildViewById(rootView, id);
        if (viewQ == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }
        id = ResIds.viewR;
        android.view.View viewR = ViewBindings.findChildViewById(rootView, id);
        if (viewR == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.viewS;
        android.view.View viewS = ViewBindings.findChildViewById(rootView, id);
        if (viewS == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        id = ResIds.viewT;
        android.view.View viewT= ViewBindings.findChildViewById(rootView, id);
        if (viewT == null) {
            Intrinsics.throwJavaNpe("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
            return null;
        }

        // The root is cast only here, after all the lookups, so a root of another type shows up as
        // ClassCastException only once every child was found.
        return new FragmentBinding((LinearLayout) rootView,

                searchInput,
                frameC, frameD, layoutE, frameF, frameG, imageH, imageI, imageJ,
                layoutK,layoutL,
                recyclerView,
                titleText,
                subtitleText,
                viewP,viewQ,viewR,viewS,viewT);
    }

}
