/*
 * Supplies the car-specific parts that BaseResultsFragment plugs into its results screen: a
 * ListingAdapter for rows, a ListingSource to load them, an AutoSearchFilter as the search object,
 * the sort names, an empty-results message and a prefetch threshold. getAdKeywords reads the
 * current search and turns its region id and brand and model slugs into display names, using the
 * catalog of the provider registered as "auto".
 */
package org.solvavel.drom.ru.auto;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.solvavel.drom.ru.BaseResultsFragment;
import org.solvavel.drom.ru.FetchSource;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.ResultsAdapter;

/**
 * The lint warning is suppressed because the class has a constructor with arguments; when the
 * no-argument constructor is used, tab is passed to the base as true.
 */
@SuppressLint("ValidFragment")
public class AutoResultsFragment extends BaseResultsFragment {
	public AutoResultsFragment() {
		super(true);
	}
	public AutoResultsFragment(boolean tab) {
		super(tab);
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
		// The fixed keyword always comes first. Region, brand and model names follow in that
		// order, and each one is added only if its lookup finds a match.
		List items = new ArrayList<String>();
		items.add("автомобиль");
		AutoSearchFilter search = (AutoSearchFilter) getCurrentSearch();
		if (search != null) {
			RegionBrandCatalog catalog = (RegionBrandCatalog) ProviderRegistry.getInstance().getProvider("auto").getCatalog();
			if (search.regionId > 0) {
				Region region = catalog.findRegionById(search.regionId);
				if (region != null) {
					items.add(region.name);
				}
			}
			if (search.brandName != null) {
				Brand brand = catalog.findBrandBySlug(search.brandName);
				if (brand != null) {
					items.add(brand.name);
					// The model slug is looked up only inside a brand that was found, so a model
					// with an unknown brand adds nothing.
					if (search.modelName != null) {
						Model model = brand.findModelBySlug(search.modelName);
						if (model != null) {
							items.add(model.name);
						}
					}
				}
			}
		}
		return items;
	}

	@Override
	public boolean isSortable() {
		return true;
	}

	@Override
	public boolean hasSearchForm() {
		return true;
	}

	@Override
	public String[] getSortNames() {
		// The same sort names as the search form's sort dialog shows.
		return AutoSearchFilter.getSortNames();
	}

	@Override
	protected Criteria createSearch() {
		return new AutoSearchFilter();
	}

	@Override
	public FetchSource createLoader() {
		return new ListingSource();
	}

	@Override
	public String getEmptyMessage() {return "Результаты отсутствуют. Попробуйте задать другие условия поиска.";};

	@Override
	public int getPrefetchThreshold() {
		return 10;
	}
}
