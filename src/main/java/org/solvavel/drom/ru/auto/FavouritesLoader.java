/*
 * Serves the saved favourites as a one-shot fetch source. startFetch reads every stored item of
 * the "auto" provider, keeps the non-null ones that have a URL, and delivers them as an AdItem
 * array, or null if there are no items. After the call, hasNextUrl reports no further pages, and
 * canFetch is always false.
 */
package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.DocumentParser;
import org.solvavel.drom.ru.FetchSource;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.StoredItem;

public class FavouritesLoader extends FetchSource {
  private boolean loaded = false;

  @Override
  protected DocumentParser createParser() {
    return null;
  }

  @Override
  public synchronized void startFetch(String url, Criteria params) {
    StoredItem[] items =
        ProviderRegistry.getInstance().getProvider("auto").getFavourites()
            .getAll();
    AdItem[] advertItems = null;
    if (items != null) {
      int valid = 0;
      for (StoredItem item : items) {
        // Two passes make the array exactly as long as the number of valid items.
        if (item != null && ((AdItem) item).getTitle() != null) {
          valid++;
        }
      }
      int index = 0;
      advertItems = new AdItem[valid];
      for (StoredItem item : items) {
        if (item != null && ((AdItem) item).getTitle() != null) {
          advertItems[index++] = (AdItem) item;
        }
      }
    }
    loaded = true;

    deliverItems(advertItems);
  }

  @Override
  public boolean canFetch() {
    return false;
  }

  @Override
  public boolean hasNextUrl() {
    return !loaded;
  }
}
