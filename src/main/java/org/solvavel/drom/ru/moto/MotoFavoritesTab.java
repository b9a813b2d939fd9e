/*
 * Configures the favourites screen for moto bulletins. It supplies the title, subtitle, empty-list
 * message, a MotoBulletinAdapter for rows and MotoCriteria for search, and its listing is read
 * from stored items rather than fetched pages.
 */
package org.solvavel.drom.ru.moto;

import android.content.Context;

import java.util.List;

import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.FavouritesFragment;
import org.solvavel.drom.ru.FetchSource;
import org.solvavel.drom.ru.ResultsAdapter;

/**
 * Favorites tab for moto bulletins. Its rows come from MotoFavoritesLoader, and it gives no ad
 * keywords.
 */
public class MotoFavoritesTab extends FavouritesFragment {

	@Override
	public String getTitle() {
		return "Мото - Избранное";
	}

	@Override
	public ResultsAdapter createAdapter(Context c) {
		return new MotoBulletinAdapter(c, 0);
	}

	@Override
	public String getSubtitle() {
		// Returns the same "moto" key used for the provider registry and the filter store type.
		return "moto";
	}

	@Override
	public List getAdKeywords() {
		return null;
	}

	@Override
	public FetchSource createLoader() {
		return new MotoFavoritesLoader();
	}

	@Override
	public String getEmptyMessage() {
		return "Список избранного пуст. Вы можете добавить объявления в избранное при просмотре объявлений, нажав на \"Звёздочку\"";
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
