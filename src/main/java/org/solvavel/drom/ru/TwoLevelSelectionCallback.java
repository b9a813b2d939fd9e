package org.solvavel.drom.ru;

/**
 * Gets the chosen group and child. Both are null when the user presses clear.
 */
public abstract class TwoLevelSelectionCallback {
    public abstract void onSelected(Object group, Object child);
}
