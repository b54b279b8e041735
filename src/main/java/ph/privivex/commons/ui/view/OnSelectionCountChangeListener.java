package ph.privivex.commons.ui.view;

/**
 * Told how many items of a list are selected whenever that number changes.
 */
public interface OnSelectionCountChangeListener {

    void onSelectionCountChanged(int newCount);
}
