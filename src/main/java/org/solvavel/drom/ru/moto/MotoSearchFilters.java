/*
 * Binds the shared filter store to moto: it saves under the moto_filters file name and supplies
 * MotoCriteria and MotoBulletin as the types it creates.
 */
package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.StoredItem;
import org.solvavel.drom.ru.FilterStore;

public class MotoSearchFilters extends FilterStore {
	
	@Override
	public String getType() {
		return "moto";
	}
	
	@Override
	protected String getFileName() {
		return "moto_filters";
	}
	
	@Override
	protected Criteria createParams() {
		return new MotoCriteria();
	}

	@Override
	protected StoredItem createItem() {		
		return new MotoBulletin();
	}	
}
