package unnamed;

/**
 * What the overlay controller asks of a game's panel: slide it in and out, reset it, switch the
 * phone (voice) control on, and report where it moved.
 */
public interface PanelContract {

    interface LayoutCallback {
        void onLayoutChanged(int x, int y);
    }

    void showPanelAnimated();

    void hidePanelAnimated();

    void resetPanel();

    void enablePhone();

    void setLayoutListener(LayoutCallback listener);
}
