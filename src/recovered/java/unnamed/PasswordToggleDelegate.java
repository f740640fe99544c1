/*
 * Adds a password visibility toggle to a text field's trailing icon. The field arrives through
 * setEditText, and each click, attach and text change re-derives the icon state from the field's
 * transformation method. A click swaps between masked and plain display and keeps the cursor where
 * it was. Detaching always masks the text again.
 */
package unnamed;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.google.android.material.textfield.EndCompoundLayout;

/**
 * 密码显隐切换的终端图标委托。
 *
 * <ul>
 *   <li>默认使用密码相关图标，也可通过构造参数自定义</li>
 *   <li>切换时记录光标并在切换后恢复，避免光标跳动</li>
 * </ul>
 */
public class PasswordToggleDelegate extends EndIconDelegate {

    /**
     * Replaced only by a nonzero icon given to the constructor.
     */
    public int iconRes = IconResources.passwordToggle;
    public EditText editText;
    public final View.OnClickListener toggleListener = v -> {
        if (editText == null) {
            return;
        }
        // getSelectionEnd is -1 when there is no cursor, so the restore below is skipped in that
        // case.
        int selection = editText.getSelectionEnd();
        // isPasswordVisible is true while PasswordTransformationMethod masks the text, so a click
        // on masked text shows it plainly.
        if (isPasswordVisible()) {
            editText.setTransformationMethod(null);
        } else {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        if (selection >= 0) {
            editText.setSelection(selection);
        }
        refreshState();
    };

    /**
     * @param endLayout 所属的尾部图标布局
     * @param icon 自定义切换图标资源 ID，传 0 使用默认密码图标
     */
    public PasswordToggleDelegate(EndCompoundLayout endLayout, int icon) {
        super(endLayout);
        if (icon != 0) {
            iconRes = icon;
        }
    }

    // ---- EndIconDelegate 方法实现 ----

    @Override
    public int getIconRes() {
        return iconRes;
    }

    @Override
    public int getContentDescriptionRes() {
        return StringResources.PASSWORD_TOGGLE_CONTENT_DESCRIPTION;
    }

    @Override
    public boolean isIconCheckable() {
        return true;
    }

    @Override
    public boolean isIconChecked() {
        // Checked while the text is not masked, and also while no field is set.
        return !isPasswordVisible();
    }

    @Override
    public View.OnClickListener getOnIconClickListener() {
        return toggleListener;
    }

    // ---- 生命周期 ----

    @Override
    public void setEditText(EditText editText) {
        this.editText = editText;
        refreshState();
    }

    @Override
    public void onAttached() {
        // isPasswordInput handles a null field, so nothing is done until setEditText has run.
        if (isPasswordInput(editText)) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void onDetached() {
        if (editText != null) {
            editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        refreshState();
    }

    // ---- 状态判断 ----

    public static boolean isPasswordInput(EditText editText) {
        // True only when the whole input type equals one of the four password variation constants;
        // null gives false.
        return editText != null
                && (editText.getInputType() == InputType.TYPE_NUMBER_VARIATION_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || editText.getInputType() == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD);
    }

    public final boolean isPasswordVisible() {
        return editText != null && editText.getTransformationMethod() instanceof PasswordTransformationMethod;
    }
}
