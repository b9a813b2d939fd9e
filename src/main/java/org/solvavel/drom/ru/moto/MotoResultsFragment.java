/*
 * Configures the shared results list for moto searches. Listings are fetched by a new
 * MotoSearchSource and shown by MotoBulletinAdapter, searches start from an empty MotoCriteria,
 * and results cannot be sorted. Ad keywords are built from the current search's region, model and
 * text.
 */
package org.solvavel.drom.ru.moto;

import android.annotation.SuppressLint;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.solvavel.drom.ru.BaseResultsFragment;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.FetchSource;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.ResultsAdapter;

/**
 * Lint flags the extra constructor: a fragment the system restores loses its argument.
 */
@SuppressLint("ValidFragment")
public class MotoResultsFragment extends BaseResultsFragment {
	/**
	 * The system re-creates fragments through this constructor, so a restored one always
	 * auto-loads.
	 */
	public MotoResultsFragment() {
		super(true);
	}

	public MotoResultsFragment(boolean autoLoad) {
		super(autoLoad);
	}

	@Override
	public ResultsAdapter createAdapter(Context context) {
		return new MotoBulletinAdapter(context, 0);
	}

	@Override
	public String getSubtitle() {
		return "moto";
	}

	@Override
	public List getAdKeywords() {
		// The fixed label always comes first, then region, model and search text when each is set.
		// With no current search only the label is returned.
		List items = new ArrayList();
		items.add("мотоцикл");

		// The cast assumes the current search is a MotoCriteria, which is what createSearch
		// produces.
		MotoCriteria criteria = (MotoCriteria) getCurrentSearch();
		if (criteria != null) {
			// The moto provider's catalog must be a RegionRegistry.
			RegionRegistry regionRegistry = (RegionRegistry) ProviderRegistry.getInstance()
					.getProvider("moto").getCatalog();
			// regionId 0 means no region. An id missing from the registry adds nothing.
			if (criteria.regionId > 0) {
				Region region = regionRegistry
						.findRegionById(criteria.regionId);
				if (region != null)
					items.add(region.name);
			}
			// Unlike the filter form, which shows a blank model as unset, this adds an empty
			// modelName as a keyword.
			if (criteria.modelName != null) {
				items.add(criteria.modelName);
			}
			// The form stores "" for an empty search field, and that value also passes this check.
			if (criteria.searchText != null) {
				items.add(criteria.searchText);
			}
		}
		return items;
	}

	@Override
	public boolean isSortable() {
		// Results are not sortable, so getSortNames returns null.
		return false;
	}

	@Override
	public boolean hasSearchForm() {
		return true;
	}

	@Override
	public String[] getSortNames() {
		return null;
	}

	@Override
	public FetchSource createLoader() {
		// Each call makes a new loader; no loader is shared here.
		return new MotoSearchSource();
	}

	@Override
	public String getEmptyMessage() {
		return "Результаты отсутствуют. Попробуйте задать другие условия поиска.";
	}

	@Override
	public int getPrefetchThreshold() {
		return 25;
	}

	@Override
	protected Criteria createSearch() {
		return new MotoCriteria();
	}
}
