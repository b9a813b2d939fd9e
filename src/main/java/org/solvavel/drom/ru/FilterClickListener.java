/*
 * Callback that hands the SavedSearch a user clicked to its implementer.
 */
package org.solvavel.drom.ru;

public interface FilterClickListener {
    void onFilterClicked(SavedSearch filter);
}
