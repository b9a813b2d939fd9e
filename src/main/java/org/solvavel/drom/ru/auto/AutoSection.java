/*
 * Provides the auto listings section to the app: it builds the sidebar entries, hands out its
 * search criteria, result fetching and page fragments, and supplies the login handler. The sidebar
 * reads its badge counts from the favourites store, the filter store and the account Bundle that
 * login fills with listing counts. The favourites and filter stores are created on first request
 * and then reused, so every caller of one section object sees the same instances.
 */
package org.solvavel.drom.ru.auto;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.solvavel.drom.ru.OwnListingsTag;
import org.solvavel.drom.ru.Authenticator;
import org.solvavel.drom.ru.BaseResultsFragment;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.FilterStore;
import org.solvavel.drom.ru.CardFragment;
import org.solvavel.drom.ru.LoginManager;
import org.solvavel.drom.ru.LoginState;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.SavedItemStore;
import org.solvavel.drom.ru.SavedSearch;
import org.solvavel.drom.ru.SearchFragment;
import org.solvavel.drom.ru.SidebarItem;
import org.solvavel.drom.ru.SiteProvider;
import org.solvavel.drom.ru.StoredItem;

public class AutoSection extends SiteProvider {
	/**
	 * Tags that mark the own-listings sidebar entries, which createOwnListingsPage tells apart by
	 * the tag name.
	 */
	public static final Object activeTag = new OwnListingsTag("active");
	public static final Object archiveTag = new OwnListingsTag("archive");
	FavouritesStorage favorites = null;
	AutoFilterStore filters = null;

	public AutoSection(Context context) {
		super(context);
	}

	@Override
	public SidebarItem[] getSections() {
		AutoSearchFilter allAds = new AutoSearchFilter();
		int favouritesCount = getFavourites().size();
		SavedSearch[] filters = getFilterStore().getFilters();
		int filtersCount = filters.length;
		int activeCount = 0;
		int archiveCount = 0;

		// Listing counts are read only while logged in. A missing or non-numeric value leaves its
		// count at 0, which hides the matching sidebar entry further down.
		if (LoginManager.getState("auto") == LoginState.LOGGED_IN) {
			android.os.Bundle account = LoginManager.getBundle("auto");
			if (account != null) {
				String count = account.getString("active_listings");
				if (count != null) {
					try {
						activeCount = Integer.parseInt(count);
					} catch (NumberFormatException _ex) {
					}
				}

				count = account.getString("archive_listings");
				if (count != null) {
					try {
						archiveCount = Integer.parseInt(count);
					} catch (NumberFormatException _ex) {
					}
				}
			}
		}

		java.util.ArrayList<SidebarItem> array = new java.util.ArrayList<SidebarItem>();

		String tmp = "";
		switch (LoginManager.getState("auto")) {
		case IN_PROGRESS_LOGIN:
			tmp = "Вход ...";
			break;
		case IN_PROGRESS_LOGOUT:
			tmp = "Выход ...";
			break;
		case LOGGED_IN:
			tmp = "Выйти";
			break;
		default:
			tmp = "Войти";
			break;
		}
		// The label of the login toggle follows the login state, so it shows an in-progress text
		// while a login or logout is running.
		array.add(new SidebarItem(5, tmp, "auto", TOGGLE_LOGIN, ""));
		array.add(new SidebarItem(1,
				"Все объявления",
				R.drawable.ic_action_doc,
				"auto",
				allAds, ""));
		// Favourite saved searches get IDs from 1114 upward: i starts at 2 and is pre-incremented,
		// so the first is 3 + 1111. A search marked updated shows "+" as its badge, and every
		// updated search, favourite or not, adds to updatedCount.
		int i = 2;
		int updatedCount = 0;
		for (SavedSearch search : filters) {
			if (search.favourite) {
				array.add(new SidebarItem(++i + 1111, search.name, R.drawable.ic_action_filter, "auto", search,
						search.updated ? "+" : ""));
			}

			if (search.updated) {
				updatedCount++;
			}
		}
		String newUpdatesCounter = "";
		// The badge shows the filter total, plus the updated count when there is one: 5 filters
		// with 2 updated gives "5/2", 5 with none updated gives "5", and no filters gives an empty
		// badge.
		if (filtersCount > 0) {
			newUpdatesCounter = String.valueOf(filtersCount);
			if (updatedCount > 0) {
				newUpdatesCounter = newUpdatesCounter + "/" + String.valueOf(updatedCount);
			}
		}
		array.add(new SidebarItem(2,
				"Поиск",
				R.drawable.ic_action_search_small,
				"auto",
				OPEN_SEARCH, ""));
		array.add(new SidebarItem(3,
				"Фильтры",
				R.drawable.ic_action_filter,
				"auto",
				SiteProvider.SHOW_FILTERS, newUpdatesCounter));
		array.add(new SidebarItem(4,
				"Избранное",
				R.drawable.ic_action_star,
				"auto",
				SHOW_FAVOURITES, favouritesCount > 0 ? String.valueOf(favouritesCount) : ""));
		if (activeCount > 0) {
			array.add(new SidebarItem(5,
					"Активные",
					R.drawable.ic_action_doc,
					"auto",
					activeTag, String.valueOf(activeCount)));
		}
		if (archiveCount > 0) {
			array.add(new SidebarItem(6,
					"Архив",
					R.drawable.ic_action_doc,
					"auto",
					archiveTag, String.valueOf(archiveCount)));
		}

		return array.toArray(new SidebarItem[0]);
	}

	@Override
	public Criteria createCriteria() {
		return new AutoSearchFilter();
	}

	@Override
	public Authenticator getAuthenticator() {
		// Returns a new instance on every call; the login session is carried by the shared cookie
		// store, not by this object.
		return new AccountSession();
	}

	@Override
	public SavedItemStore getFavourites() {
		// Created once and then kept, so listeners such as ListingAdapter stay attached to the
		// same store whose size the sidebar shows.
		if (favorites == null) {
			favorites = new FavouritesStorage(context);
		}
		return favorites;
	}

	@Override
	public FilterStore getFilterStore() {
		if (filters == null) {
			filters = new AutoFilterStore();
		}
		return filters;
	}

	@Override
	public Object getCatalog() {
		return RegionBrandCatalog.getInstance();
	}

	@Override
	public CardFragment createCardPage() {
		return new AutoCardFragment();
	}

	@Override
	public String getName() {
		return "Авто";
	}

	@Override
	public String getKey() {
		return "auto";
	}

	@Override
	public SearchFragment createSearchPage() {
		return new AutoSearchFragment();
	}

	@Override
	public StoredItem[] loadResults(Criteria criteria, boolean excludePinned, boolean excludeUpped, String lastUrl) {
		// The cast assumes the criteria came from createCriteria; any other Criteria type throws
		// ClassCastException.
		ListingFetcher fetcher = new ListingFetcher((AutoSearchFilter) criteria, excludePinned, excludeUpped);
		return fetcher.fetchListings(lastUrl);
	}

	@Override
	public BaseResultsFragment createFavouritesPage(Activity activity) {
		return new AutoFavouritesFragment();
	}

	@Override
	public BaseResultsFragment createNewItemsPage(Activity activity, String filterId) {
		return new NewListingsFragment(filterId);
	}

	@Override
	public BaseResultsFragment createResultsPage(Activity instance, boolean largeThumb) {
		return new AutoResultsFragment(largeThumb);
	}

	@Override
	public BaseResultsFragment createOwnListingsPage(Activity instance, OwnListingsTag tag) {
		MyAdsFragment fragment = new MyAdsFragment();
		Bundle bundle = new Bundle();
		// Only a tag named "archive" opens the archived list; activeTag and any other name open
		// the active one.
		bundle.putBoolean("archive", tag.name.equals("archive"));
		fragment.setArguments(bundle);
		return fragment;
	}

}
