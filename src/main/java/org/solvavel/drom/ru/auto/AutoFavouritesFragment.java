/*
 * Fills in the favourites base for the auto section. It supplies the title, the subtitle "auto",
 * an empty-list message, a prefetch threshold of 10 and ListingAdapter rows.
 */
package org.solvavel.drom.ru.auto;

import android.content.Context;

import java.util.List;

import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.FavouritesFragment;
import org.solvavel.drom.ru.FetchSource;
import org.solvavel.drom.ru.ResultsAdapter;

/**
 * Favourites list for the auto section. Items are read from local storage by FavouritesLoader
 * instead of a web query.
 */
public class AutoFavouritesFragment extends FavouritesFragment {

  @Override
  public String getTitle() {
    return "Авто - Избранное";
  }

  @Override
  public ResultsAdapter createAdapter(Context context) {
    // Rows use the same ListingAdapter as MyAdsFragment, with 0 as its second argument.
    return new ListingAdapter(context, 0);
  }

  @Override
  public String getSubtitle() {
    return "auto";
  }

  @Override
  public List getAdKeywords() {
    // Returns null rather than an empty list, so callers must handle null.
    return null;
  }

  @Override
  public FetchSource createLoader() {
    // A new loader is built on each call.
    return new FavouritesLoader();
  }

  @Override
  public String getEmptyMessage() {
    return "Список избранного пуст. Вы можете добавить объявления в "
        + "избранное при просмотре объявлений, нажав на \"Звёздочку\"";
  }

  @Override
  public int getPrefetchThreshold() {
    return 10;
  }

  /**
   * Criteria are a plain AutoSearchFilter.
   */
  @Override
  protected Criteria createSearch() {
    return new AutoSearchFilter();
  }

}
