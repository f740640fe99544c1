/*
 * Gives both attach callbacks empty bodies, so subclasses override only the callback they need.
 */
package unnamed;

import android.view.View;

/**
 * ViewAttachListener 的抽象适配器，默认空实现
 */
public abstract class ViewAttachAdapter implements ViewAttachListener {

    @Override
    public void onViewAttached(View v) {
        // 空实现
    }

    @Override
    public void onViewDetached(View v) {
        // 空实现
    }
}
