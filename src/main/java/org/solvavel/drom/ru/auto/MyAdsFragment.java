/*
 * Results screen for the user's own auto ads. MyAdsCriteria chooses the listing URL, ListingSource
 * fetches and parses the pages, and ListingAdapter draws the rows.
 */
package org.solvavel.drom.ru.auto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import java.util.List;

import org.solvavel.drom.ru.BaseResultsFragment;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.FetchSource;
import org.solvavel.drom.ru.ResultsAdapter;

/**
 * Lists the user's own ads. The "archive" argument selects archived or current ads, and it is
 * false when no arguments were set.
 */
@SuppressLint("ValidFragment")
public class MyAdsFragment extends BaseResultsFragment {

  public MyAdsFragment() {
    // Passes true to the base constructor, as the favourites screens do.
    super(true);
  }

  @Override
  public ResultsAdapter createAdapter(Context context) {
    return new ListingAdapter(context, 0);
  }

  @Override
  public String getSubtitle() {
    return "auto";
  }

  @Override
  public List getAdKeywords() {
    return null;
  }

  @Override
  public boolean isSortable() {
    return false;
  }

  @Override
  public boolean hasSearchForm() {
    return false;
  }

  @Override
  public String[] getSortNames() {
    // Returns null rather than an empty array, in line with isSortable returning false.
    return null;
  }

  @Override
  public FetchSource createLoader() {
    // Items come from ListingSource. There are no ad keywords, and sorting and the search form
    // are turned off for this list.
    return new ListingSource();
  }

  @Override
  public String getEmptyMessage() {
    // Null: no message is supplied for an empty list.
    return null;
  }

  @Override
  public int getPrefetchThreshold() {
    // Prefetch threshold of 2, lower than the favourites list's 10.
    return 2;
  }

  @Override
  protected Criteria createSearch() {
    Bundle args = getArguments();
    boolean archive = false;
    if (args != null) {
      // getBoolean gives false when the key is missing, so only an explicit true shows the
      // archive.
      archive = args.getBoolean("archive");
    }
    return new MyAdsCriteria(archive);
  }

}
