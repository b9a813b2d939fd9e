/*
 * Callback that is handed a Criteria whose contents changed.
 */
package org.solvavel.drom.ru;

public interface CriteriaListener {
	
	void onCriteriaChanged(Criteria line);
}
