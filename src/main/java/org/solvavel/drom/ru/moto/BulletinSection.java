/*
 * Supplies the motorcycle section keyed moto: criteria and fragment factories, the search call,
 * the region catalog, an authenticator and the sidebar menu model. Favourites and saved filters
 * live in fields that are created on first use and also read by getSections, so the sidebar counts
 * come from the same stores the pages use. loadResults builds a new ListingFetcher on each call
 * from the criteria and the two exclusion flags.
 */
package org.solvavel.drom.ru.moto;

import android.app.Activity;
import android.content.Context;

import org.solvavel.drom.ru.OwnListingsTag;
import org.solvavel.drom.ru.Authenticator;
import org.solvavel.drom.ru.BaseResultsFragment;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.StoredItem;
import org.solvavel.drom.ru.FilterStore;
import org.solvavel.drom.ru.CardFragment;
import org.solvavel.drom.ru.LoginManager;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.SavedItemStore;
import org.solvavel.drom.ru.SavedSearch;
import org.solvavel.drom.ru.SearchFragment;
import org.solvavel.drom.ru.SidebarItem;
import org.solvavel.drom.ru.SiteProvider;

public class BulletinSection extends SiteProvider {
    public BulletinSection(Context env) {
        super(env);
    }
    /** для какого типа объектов делаем поиск */
    @Override
    public Criteria createCriteria() {
        return new MotoCriteria();
    }
    @Override
    public BaseResultsFragment createFavouritesPage(Activity activity) {
        return new MotoFavoritesTab();
    }
    @Override
    public BaseResultsFragment createNewItemsPage(Activity activity, String title) {
        return new FilteredBulletinFragment(title);
    }
    @Override
    public BaseResultsFragment createOwnListingsPage(Activity activity, OwnListingsTag account) {
        // This section has no own listings page and returns null, so callers must cope with the
        // missing page.
        return null;
    }
    @Override
    public BaseResultsFragment createResultsPage(Activity activity, boolean flag) {
        return new MotoResultsFragment(flag);
    }
    /** выполняет поиск по заданному запросу */
    @Override
    public StoredItem[] loadResults(Criteria search, boolean excludePinned, boolean excludeUpped, String lastUrl) {
        // The criteria must be MotoCriteria or the cast throws; lastUrl is passed straight to
        // fetchListings.
        return new ListingFetcher((MotoCriteria)search, excludePinned, excludeUpped).fetchListings(lastUrl);
    }
    @Override
    public CardFragment createCardPage() {
        return new MotoCardFragment();
    }
    @Override
    public SearchFragment createSearchPage() {
        return new MotoFilterFragment();
    }
    
    /**
     * The region picker's adapter casts this value to RegionRegistry, so it must stay that type.
     */
    @Override
    public Object getCatalog() { return RegionRegistry.getInstance(); }
    
    /** предоставляем модель для боковой панели c наборов доступных операций */
    @Override
    public SidebarItem[] getSections() {
        // Empty criteria, used by the all listings entry to search without filters.
        MotoCriteria query = new MotoCriteria();
        int favouritesCount = getFavourites().size();
        SavedSearch[] filters = getFilterStore().getFilters();
        int size = filters.length;
        int marked = 0;
        for (SavedSearch f : filters)
            if (f.favourite)
                ++marked;
        // Sized for the login, all listings, search, filters and favourites entries plus one slot
        // per favourite filter, so marked + 5 fills the array exactly.
        SidebarItem[] options = new SidebarItem[marked + 5];
        // пункт "Вход/Выход"
        String tag = "Войти";
        // Any state not listed here keeps the login label.
        switch (LoginManager.getState("moto")) {
        case LOGGED_IN:
            tag = "Выйти";
            break;
        case IN_PROGRESS_LOGIN:
            tag = "Вход ...";
            break;
        case IN_PROGRESS_LOGOUT:
            tag = "Выход ...";
            break;
        }
        options[0] = new SidebarItem(5, tag, "moto", TOGGLE_LOGIN, "");
        // пункт для поиска всех объявлений
        options[1] = new SidebarItem(1, "Все объявления", R.drawable.ic_action_doc, "moto", query, "");
        int index = 2;
        int notifyCount = 0;
        for (SavedSearch s : filters) {
            // The slot index is taken and incremented before the right side runs, so the id uses
            // the new index: the first favourite goes to slot 2 with id 3 + 1111 = 1114. Updated
            // filters get a plus badge.
            if (s.favourite)
                options[index++] = new SidebarItem(index + 1111, s.name, R.drawable.ic_action_filter,
                        "moto", s, s.updated ? "+" : "");
            // Updated filters are counted whether or not they are favourites.
            if (s.updated)
                ++notifyCount;
        }
        // счетчик для пункта фильтров
        tag = "";
        // The badge shows the total number of filters, followed by the updated count after a slash
        // when there is one: 4 filters with 1 updated give 4/1, and no filters give an empty
        // badge.
        if (size > 0) {
            tag = String.valueOf(size);
            if (notifyCount > 0)
                tag += "/" + String.valueOf(notifyCount);
        }
        // пункт для быстрого поиска
        options[index++] = new SidebarItem(2, "Поиск", R.drawable.ic_action_search_small, "moto",
                OPEN_SEARCH, "");
        // пункт для отображения фильтров поиска
        options[index++] = new SidebarItem(3, "Фильтры", R.drawable.ic_action_filter, "moto", SHOW_FILTERS,
                tag);
        // пункт для отображения избранных объявлений
        options[index++] = new SidebarItem(4, "Избранное", R.drawable.ic_action_star, "moto", SHOW_FAVOURITES,
                favouritesCount > 0 ? String.valueOf(favouritesCount) : "");
        return options;
    }
    /** данные избранного */
    private MotoFavoritesStore favourites = null;
    @Override
    public SavedItemStore getFavourites() { 
        // Created on first call with the provider context and reused afterwards.
        if (favourites == null)
            favourites = new MotoFavoritesStore(context);
        return favourites; 
    }
    /** данные поисков */
    private MotoSearchFilters filterProvider = null;
    @Override
    public FilterStore getFilterStore() { 
        if (filterProvider == null)
            filterProvider = new MotoSearchFilters(); 
        return filterProvider;
    }
    @Override
    public String getName() { return "Мото"; }
    @Override
    public String getKey() { return "moto"; }
    @Override
    public Authenticator getAuthenticator() {
        // Returns a new MotoSession on every call; no session is cached here.
        return new MotoSession();
    }
}
