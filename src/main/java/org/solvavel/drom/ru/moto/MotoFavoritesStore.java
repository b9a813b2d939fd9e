/*
 * Binds the shared saved-item store to moto listings. The base class gets a fresh MotoBulletin
 * from createItem to fill for each stored record, and gets its storage file name from getFileName.
 */
package org.solvavel.drom.ru.moto;

import android.content.Context;

import org.solvavel.drom.ru.StoredItem;
import org.solvavel.drom.ru.SavedItemStore;

/**
 * Persisted favorites store. Records are read into blank MotoBulletin objects, and the file name
 * must stay the same or existing favorites are not found.
 */
public class MotoFavoritesStore extends SavedItemStore {

	public MotoFavoritesStore(Context ctx) {
		super(ctx);
	}

	@Override
	public StoredItem createItem() {
		return new MotoBulletin();
	}

	@Override
	public String getFileName() {
		return "moto_fav";
	}	
}
