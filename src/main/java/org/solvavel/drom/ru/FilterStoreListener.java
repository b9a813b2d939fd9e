/*
 * Receives FilterStore events: store-wide changes and changed search criteria.
 */
package org.solvavel.drom.ru;

public interface FilterStoreListener {
    void onStoreChanged(FilterStore store);

    void onFilterChanged(Criteria newParams, boolean isUpdate);
}
