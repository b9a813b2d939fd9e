/*
 * Base for favourites lists. It passes true to the results-fragment base and turns off both
 * sorting and the search form.
 */
package org.solvavel.drom.ru;

public abstract class FavouritesFragment extends BaseResultsFragment {

	public FavouritesFragment() {
		super(true);
	}

	@Override
	public boolean isSortable(){
		return false;
	}
	
	@Override
	public boolean hasSearchForm() {
		return false;
	}

	@Override
	public String[] getSortNames() {
		// Returns null, not an empty array, so callers must handle null.
		return null;
	}
	
	
}
