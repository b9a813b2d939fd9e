/*
 * Base for item-card fragments shown inside the layout rather than full screen. Subclasses receive
 * the chosen item through onItemSelected and report it back through getSelectedItem, along with
 * the item's URL.
 */
package org.solvavel.drom.ru;

import android.os.Bundle;

public abstract class CardFragment extends BaseFragment {
    @Override
    public boolean isFullScreen() { return false; }

    public abstract void onItemSelected(StoredItem item);
    public abstract StoredItem getSelectedItem();
    public abstract String getUrl();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as the current selection are
        // kept across rotation.
        setRetainInstance(true);
    }
}
