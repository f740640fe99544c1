/*
 * Static helpers that read and set a CompoundButton's button drawable, tint list and tint mode.
 * Each outer method forwards the button straight to the matching platform call through a nested
 * holder class grouped under an API-level name. No version check is made anywhere, so on every
 * device the result is whatever that framework method returns there. Callers hold no state here;
 * the tint state lives on the button itself.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.CompoundButton;

public abstract class CompoundButtonCompat {
    public static Drawable getButtonDrawable(CompoundButton button) {
        return Api23Impl.getButtonDrawable(button);
    }

    public static ColorStateList getButtonTintList(CompoundButton button) {
        return Api21Impl.getButtonTintList(button);
    }

    public static PorterDuff.Mode getButtonTintMode(CompoundButton button) {
        return Api21Impl.getButtonTintMode(button);
    }

    public static void setButtonTintList(CompoundButton button, ColorStateList tint) {
        Api21Impl.setButtonTintList(button, tint);
    }

    public static void setButtonTintMode(CompoundButton button, PorterDuff.Mode tintMode) {
        Api21Impl.setButtonTintMode(button, tintMode);
    }

    /**
     * Groups the four tint calls; the setters change only tint state stored on the button, and the
     * getters return that stored state unchanged.
     */
    public abstract static class Api21Impl {
        public static ColorStateList getButtonTintList(CompoundButton button) {
            return button.getButtonTintList();
        }

        public static PorterDuff.Mode getButtonTintMode(CompoundButton button) {
            return button.getButtonTintMode();
        }

        public static void setButtonTintList(CompoundButton button, ColorStateList tintList) {
            button.setButtonTintList(tintList);
        }

        public static void setButtonTintMode(CompoundButton button, PorterDuff.Mode tintMode) {
            button.setButtonTintMode(tintMode);
        }
    }

    /**
     * Holds only the drawable getter, kept apart from the tint calls in its own holder.
     */
    public abstract static class Api23Impl {
        public static Drawable getButtonDrawable(CompoundButton button) {
            return button.getButtonDrawable();
        }
    }
}
