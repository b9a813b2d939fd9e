package org.solvavel.drom.ru;

public abstract class FavouritesFragment extends BaseResultsFragment {

	public FavouritesFragment() {
		super(true);
	}

	@Override
	public boolean isSearchEnabled(){
		return false;
	}
	
	@Override
	public boolean hasFilters() {
		return false;
	}

	@Override
	public String[] getFilterKeys() {
		// Returns null, not an empty array, so callers must handle null.
		return null;
	}
	
	
}
