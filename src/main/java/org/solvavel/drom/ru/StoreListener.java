package org.solvavel.drom.ru;

/**
 * Used to subscribe to item store events
 * @see SavedItemStore
 * 
 *
 */
public interface StoreListener{
	/**
	 * Store content was changed by adding or removing an item
	 * @param item : Stored item that was added/removed
	 * @param removed : true if the item was removed
	 */
	void onChanged(StoredItem item,boolean removed);
}
