/*
 * Drives a clear-text end icon for a text field: clicking it empties the field, and the icon
 * animates in when the field has text and either the field or the icon holds focus, and out
 * otherwise. onStart builds the animators that animateIconVisibility needs, and text, focus and
 * delayed-show callbacks all lead into that method. Showing plays a scale from 0.8 to 1 together
 * with a fade-in, and hiding plays only a fade-out.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

public class ClearEndIconDelegate extends EndIconHandler {
    public final int hideDuration;

    public ValueAnimator hideAnimator;

    public final TimeInterpolator hideInterpolator;

    public AnimatorSet showAnimatorSet;

    public final int showDuration;

    public final TimeInterpolator showInterpolator;
    public EditText editText;
    public final View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Does nothing until setEditText supplies a field; otherwise clears the text and then
            // calls refreshIconState.
            if (editText == null) {
                return;
            }
            Editable text = editText.getText();
            if (text != null) {
                text.clear();
            }
            refreshIconState();
        }
    };
    public final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            animateIconVisibility(hasTextAndFocus());
        }
    };

    public ClearEndIconDelegate(com.google.android.material.textfield.a endLayout) {
        super(endLayout);
        // showDuration and showInterpolator configure every fade animator, including the hiding
        // one, while hideDuration and hideInterpolator configure the scale animator; 100 and 150
        // are the fallbacks passed to MotionAttrs.
        this.showDuration = MotionAttrs.resolveDuration(endLayout.getContext(), AttrRes.motionDuration, 100);
        this.hideDuration = MotionAttrs.resolveDuration(endLayout.getContext(), AttrRes.motionDuration, 150);
        this.showInterpolator = MotionAttrs.resolveInterpolator(endLayout.getContext(), AttrRes.alphaEasing,
                DefaultInterpolators.alphaDefault);
        this.hideInterpolator = MotionAttrs.resolveInterpolator(endLayout.getContext(), AttrRes.scaleEasing,
                DefaultInterpolators.scaleDefault);
    }

    public final void animateIconVisibility(boolean show) {
        boolean isIconVisible = endLayout.F();
        // Already in the requested state: jump straight to the end of the animation.
        boolean unchanged = isIconVisible == show;
        // showAnimatorSet and hideAnimator are assigned only in initAnimators, so onStart must
        // have run before any call here. A show request while the show set is running does
        // nothing, whereas a hide request always cancels the show set and restarts the fade-out.
        if (show && !showAnimatorSet.isRunning()) {
            hideAnimator.cancel();
            showAnimatorSet.start();
            if (unchanged) {
                showAnimatorSet.end();
                return;
            }
            return;
        }
        if (!show) {
            showAnimatorSet.cancel();
            hideAnimator.start();
            if (unchanged) {
                hideAnimator.end();
            }
        }
    }

    public final ValueAnimator createAlphaAnimator(float... values) {
        ValueAnimator animator = ValueAnimator.ofFloat(values);
        animator.setInterpolator(showInterpolator);
        animator.setDuration(showDuration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float alpha = ((Float) animation.getAnimatedValue()).floatValue();
                endIconView.setAlpha(alpha);
            }
        });
        return animator;
    }

    public final ValueAnimator createScaleAnimator() {
        // Scale only grows from 0.8 to 1; no animator shrinks it, so hiding changes alpha alone.
        ValueAnimator scaleAnimator = ValueAnimator.ofFloat(new float[]{0.8f, 1.0f});
        scaleAnimator.setInterpolator(hideInterpolator);
        scaleAnimator.setDuration(hideDuration);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = ((Float) animation.getAnimatedValue()).floatValue();
                endIconView.setScaleX(scale);
                endIconView.setScaleY(scale);
            }
        });
        return scaleAnimator;
    }

    public final void initAnimators() {
        ValueAnimator scaleAnimator = createScaleAnimator();
        ValueAnimator alphaAnimator = createAlphaAnimator(new float[]{0.0f, 1.0f});
        AnimatorSet animatorSet = new AnimatorSet();
        this.showAnimatorSet = animatorSet;
        // The show set's start listener passes true to endLayout.a0 and the fade-out's end
        // listener passes false, so starting and immediately ending either animator still makes
        // these calls.
        animatorSet.playTogether(new Animator[]{scaleAnimator, alphaAnimator});
        this.showAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                endLayout.a0(true);
            }
        });
        ValueAnimator createAlphaAnimator = createAlphaAnimator(new float[]{1.0f, 0.0f});
        this.hideAnimator = createAlphaAnimator;
        createAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                endLayout.a0(false);
            }
        });
    }

    public final boolean hasTextAndFocus() {
        View view = this.editText;
        // False when no field is attached; focus on the icon counts too. Example: a field holding
        // "ab" with focus on the icon gives true, and an empty focused field gives false.
        return view != null && (view.hasFocus() || endIconView.hasFocus()) && this.editText.getText().length() > 0;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // afterTextChanged and onFocusChanged split on endLayout.w(): text edits animate only
        // while it is null, focus changes only while it is non-null, and the focus path uses
        // hasFocus directly with no text check.
        if (endLayout.w() != null) {
            return;
        }
        animateIconVisibility(hasTextAndFocus());
    }

    @Override
    public int getIconDescriptionRes() {
        return StringResources.clearTextDescription;
    }

    @Override
    public int getIconDrawableRes() {
        return IconResources.clearIcon;
    }

    @Override
    public View.OnFocusChangeListener getFocusChangeListener() {
        // Both focus getters return the same listener, which animates from hasTextAndFocus rather
        // than from the focus flag it receives.
        return focusChangeListener;
    }

    @Override
    public View.OnClickListener getClearClickListener() {
        return clearClickListener;
    }

    @Override
    public View.OnFocusChangeListener getFocusChangeListenerForEdit() {
        return focusChangeListener;
    }

    @Override
    public void setEditText(EditText editText) {
        this.editText = editText;
        // Sets visibility directly, without animation, from the current text and focus.
        textInputLayout.setEndIconVisible(hasTextAndFocus());
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        if (endLayout.w() == null) {
            return;
        }
        animateIconVisibility(hasFocus);
    }

    @Override
    public void onStart() {
        initAnimators();
    }

    @Override
    public void showIconDelayed() {
        if (this.editText != null) {
            // Posting defers the show animation to a later pass of the field's message queue; with
            // no field attached nothing happens.
            this.editText.post(new Runnable() {
                @Override
                public void run() {
                    animateIconVisibility(true);
                }
            });
        }
    }
}
