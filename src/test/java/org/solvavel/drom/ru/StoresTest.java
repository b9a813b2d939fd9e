/*
 * Exercises FavouritesStorage, MotoFavoritesStore and AutoFilterStore directly, without screens,
 * reading back the files they write through AppRunner.lines. Favourites are one JSON object per
 * line, matched by URL; saved filters are one JSON line each, with the criteria nested as a
 * string. Each test builds a store on the application context and then, where it matters, a second
 * fresh store to show that the file alone restores the state.
 */
package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solvavel.drom.ru.auto.AdItem;
import org.solvavel.drom.ru.auto.AutoFilterStore;
import org.solvavel.drom.ru.auto.AutoSearchFilter;
import org.solvavel.drom.ru.auto.FavouritesStorage;
import org.solvavel.drom.ru.moto.MotoBulletin;
import org.solvavel.drom.ru.moto.MotoFavoritesStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of the favourites and saved-filter stores that the screens do not reach. */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void favouritesListenerAddedTwiceIsHeardOnceAndTheFileKeepsTheRest() throws Exception {
		FavouritesStorage store = new FavouritesStorage(context);
		final List<String> heard = new ArrayList<String>();
		// The expected log shows that getTitle() of these ads yields their URL.
		StoreListener listener = (item, removed) -> heard.add(item.getTitle() + (removed ? " -" : " +"));
		store.addListener(listener);
		// Registered twice, yet the log holds one entry per toggle, so a duplicate registration is
		// ignored.
		store.addListener(listener);
		store.toggle(ad("a/1.html", "Toyota"));
		store.toggle(ad("a/2.html", "Honda"));
		// Another object with the same URL is the saved ad, and the star removes it.
		store.toggle(ad("a/1.html", null));
		// After add, add and remove, only the Honda line is left in auto_fav.
		assertEquals(1, AppRunner.lines("auto_fav").size());
		assertEquals("a/2.html", new JSONObject(AppRunner.lines("auto_fav").get(0)).getString("url"));
		assertEquals(Arrays.asList("a/1.html +", "a/2.html +", "a/1.html -"), heard);
	}

	@Test
	public void favouritesFilesAreReadBackSkippingBadLines() throws Exception {
		List<String> good = Arrays.asList(ad("a/1.html", "Toyota").serialize(), ad("a/2.html", "Honda").serialize());
		// A line that is not JSON sits between two good ones; the store has to skip it and still
		// load both.
		AppRunner.write("auto_fav", good.get(0) + "\nnot json\n" + good.get(1) + "\n");
		FavouritesStorage store = new FavouritesStorage(context);
		assertEquals(2, store.size());
		StoredItem[] items = store.getAll();
		// items[1] is Honda, so getAll keeps the order of the file.
		assertEquals("Honda", items[1].getName());
		assertEquals("1000 rub", ((AdItem) items[1]).getPrice());
		// The lines stay aligned with the ads: removing the second keeps the first.
		store.toggle(items[1]);
		// The malformed line is not written back when the file is rewritten.
		assertEquals(Arrays.asList(good.get(0)), AppRunner.lines("auto_fav"));

		// A bike starred on its card keeps its price apart from the current one.
		MotoBulletin bike = new MotoBulletin();
		bike.setUrl("m/5.html");
		bike.setPrice("250000");
		bike.setCurrentPrice("240000");
		new MotoFavoritesStore(context).toggle(bike);
		// Read through a second store instance, so both prices come from moto_fav and not from
		// memory.
		MotoBulletin read = (MotoBulletin) new MotoFavoritesStore(context).getAll()[0];
		assertEquals("m/5.html", new JSONObject(AppRunner.lines("moto_fav").get(0)).getString("url"));
		assertEquals("250000", read.getPrice());
		assertEquals("240000", read.getCurrentPrice());
	}

	@Test
	public void filtersListenerAddedTwiceIsHeardOnceAndAFreshStoreReadsTheFile() throws Exception {
		AutoFilterStore store = new AutoFilterStore();
		final List<String> heard = new ArrayList<String>();
		FilterStoreListener listener = new FilterStoreListener() {
			@Override
			public void onStoreChanged(FilterStore s) {
				heard.add("store");
			}

			@Override
			public void onFilterChanged(Criteria criteria, boolean isUpdate) {
				heard.add("filter");
			}
		};
		store.addListener(listener);
		store.addListener(listener);
		AutoSearchFilter camry = new AutoSearchFilter();
		camry.keywords = "Camry";
		// addFilter returns true and notifies the filter change before the store change, once each
		// despite the two registrations.
		assertTrue(store.addFilter(camry, "Camry", true, false));
		assertEquals(Arrays.asList("filter", "store"), heard);

		JSONObject line = new JSONObject(AppRunner.lines("auto_filters").get(0));
		assertEquals("Camry", line.getString("name"));
		assertTrue(line.getBoolean("favourite"));
		assertFalse(line.getBoolean("scheduled"));
		// The criteria sit inside the line as a JSON string, and have to be parsed a second time.
		assertEquals("Camry", new JSONObject(line.getString("criteria")).getString("keywords"));

		// toggleWatch takes a position and markUpdated an id; both have to reach the file, since a
		// fresh store reads all three flags back.
		store.toggleWatch(0);
		store.markUpdated(store.getFilters()[0].id);
		SavedSearch read = new AutoFilterStore().getFilters()[0];
		assertTrue(read.favourite && read.scheduled && read.updated);
		assertEquals("Camry", ((AutoSearchFilter) read.criteria).keywords);
	}

	/**
	 * An ad with only URL, name and price set, which is all the stores here need.
	 */
	private static AdItem ad(String url, String name) {
		AdItem ad = new AdItem();
		ad.setUrl(url);
		ad.setName(name);
		ad.setPrice("1000 rub");
		return ad;
	}
}
