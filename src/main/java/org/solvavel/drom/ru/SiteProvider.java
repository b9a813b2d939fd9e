/*
 * Contract each site section implements: it supplies sidebar rows, criteria, and pages for search,
 * results, favourites, new items, own listings and cards, plus its filter store, favourites store
 * and Authenticator. ProviderRegistry holds the instances, and LoginManager uses getKey and
 * getAuthenticator for sign-in.
 */
package org.solvavel.drom.ru;

import android.app.Activity;
import android.content.Context;

public abstract class SiteProvider {
	
	/**
	 * The first four are the states of the sidebar rows, compared by identity. They are static,
	 * so one set is shared by every provider.
	 */
	public final static Object OPEN_SEARCH = new Object();
	public final static Object SHOW_FAVOURITES = new Object();
	public final static Object SHOW_FILTERS = new Object();
	public final static Object TOGGLE_LOGIN = new Object();
	/**
	 * A single static monitor, so anything synchronized on it in one provider also excludes every
	 * other provider.
	 */
	protected final static Object cacheLock = new Object();
	
	protected final Context context;
	
	public SiteProvider(Context applicationContext) {
		this.context = applicationContext;
	}
	
	public abstract SidebarItem[] getSections();
	
	public abstract Criteria createCriteria();
	
	public abstract Object getCatalog();
	
	public abstract BaseResultsFragment createFavouritesPage(Activity activity);

	public abstract BaseResultsFragment createResultsPage(
			Activity activity,
            boolean topLevel);
	
	public abstract SearchFragment createSearchPage();
	
	public abstract String getName();
	
	public abstract SavedItemStore getFavourites();
	
	/**
	 * Must equal the provider's ProviderRegistry name, since LoginManager passes it back to
	 * getProvider to find the Authenticator.
	 */
	public abstract String getKey();
	
	public abstract CardFragment createCardPage();
	
	public abstract BaseResultsFragment createNewItemsPage(Activity activity, String filterId);
	
	public abstract StoredItem[] loadResults(Criteria criteria, boolean excludePinned,
	        boolean excludeUpped, String lastUrl);
	
	public abstract FilterStore getFilterStore();
	
	public abstract Authenticator getAuthenticator();
	
	public abstract BaseResultsFragment createOwnListingsPage(Activity activity,
	        OwnListingsTag listings);
}
