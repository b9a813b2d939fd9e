package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.DocumentParser;
import org.solvavel.drom.ru.StoredItem;
import org.solvavel.drom.ru.FetchSource;
import org.solvavel.drom.ru.ProviderRegistry;

/**
 * Delivers the saved favorites in a single pass, with no network and no parser.
 */
public class MotoFavoritesLoader extends FetchSource {

	private boolean loaded = false;

	/**
	 * The first pass counts non-null entries with a non-null title, and the second copies them, so
	 * the array has no null gaps. A null store result is delivered as null, not as an empty array.
	 * Every entry kept is cast to MotoBulletin.
	 */
	@Override
	public synchronized void startFetch(String url, Criteria params) {
		StoredItem[] stored = ProviderRegistry.getInstance().getProvider("moto").getFavourites().getAll();

		int count = 0;

		if (stored != null) {
			for (StoredItem b: stored) {
				if (null != b) {
					if (null != b.getTitle()) {
						count++;
					}
				}
			}			
		}

		MotoBulletin[] items = null;
		int i = 0;
		
		if (stored != null) {
			items = new MotoBulletin[count];
			for (StoredItem b: stored) {
				if (null != b) {
					if (null != b.getTitle()) {
						items[i++] = (MotoBulletin)b;
					}
				}
			}			
		}

		// After one delivery hasNextUrl turns false, so each loader instance is read only once.
		loaded = true;
		deliverItems(items);
	}

	@Override
	public boolean canFetch() {
		return false;
	}

	@Override
	protected DocumentParser createParser() {
		return null;
	}

	@Override
	public boolean hasNextUrl() {
		return !loaded;
	}
}
