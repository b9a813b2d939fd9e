package org.solvavel.drom.ru;

/**
 * Implemented by the activity. SavedFiltersFragment calls it only after an instanceof check.
 */
public interface EditRequestListener {
	/**
	 * User wants to edit something in saved search criteria
	 * @param criteria Criteria to edit
	 */
	void onEditRequested(Criteria criteria);
}
