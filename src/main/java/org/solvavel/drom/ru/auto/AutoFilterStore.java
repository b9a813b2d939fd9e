/*
 * Supplies the auto-specific pieces the FilterStore base asks for: a type code, a file name, and
 * factories for blank criteria and blank items.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.FilterStore;
import org.solvavel.drom.ru.StoredItem;

/**
 * Saved auto filters are kept in "auto_filters", with AutoSearchFilter as criteria and AdItem as
 * item type.
 */
public class AutoFilterStore extends FilterStore {
  @Override
  public String getType() {
    return "auto";
  }

  @Override
  protected String getFileName() {
    return "auto_filters";
  }

  @Override
  protected Criteria createParams() {
    return new AutoSearchFilter();
  }

  @Override
  protected StoredItem createItem() {
    // A new AdItem is returned on every call.
    return new AdItem();
  }
}
