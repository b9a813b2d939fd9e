/*
 * Keeps favourite ads in the "auto_fav" file and supplies blank AdItem instances as the store's
 * item type.
 */
package org.solvavel.drom.ru.auto;

import android.content.Context;

import org.solvavel.drom.ru.SavedItemStore;
import org.solvavel.drom.ru.StoredItem;

public class FavouritesStorage extends SavedItemStore {
  public FavouritesStorage(Context ctx) {
    super(ctx);
  }

  @Override
  public StoredItem createItem() {
    return new AdItem();
  }

  @Override
  public String getFileName() {
    return "auto_fav";
  }

}
