/*
 * Callback pair invoked when qw0 items are added or removed.
 */
package unnamed;

public interface ItemListener {
    // 物品添加回调
    void onItemAdded(qw0 item);
    // 物品移除回调
    void onItemRemoved(qw0 item);
}
