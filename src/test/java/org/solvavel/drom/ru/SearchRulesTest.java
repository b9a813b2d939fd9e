/*
 * Checks the rules searching rests on: how AutoSearchFilter and MotoCriteria turn their fields
 * into a URL, a title and a description, how they survive serialize and parse, how the two parsers
 * read pages from site.SiteServer and report the next page, and how BaseResultsFragment pages and
 * resets its list. Queries are compared as whole strings, so the order in which parameters are
 * appended is part of the contract. The paging tests take the fragment tagged fragment0 of a
 * started MainActivity and call its methods directly instead of scrolling.
 */
package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solvavel.drom.ru.auto.AdItem;
import org.solvavel.drom.ru.auto.AutoSearchFilter;
import org.solvavel.drom.ru.auto.ListingParser;
import org.solvavel.drom.ru.moto.BulletinParser;
import org.solvavel.drom.ru.moto.MotoBulletin;
import org.solvavel.drom.ru.moto.MotoCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the listings and search forms rest on: queries and labels, parsers, paging. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {
	/**
	 * Parameters every unrestricted auto query carries, all zero. A filter that sets fuel,
	 * transmission, drive, PTS and condition sends its own values instead, as the second query
	 * shows.
	 */
	private static final String ALL = "fueltype=0&transmission=0&privod=0&pts=0&damaged=0";

	@Test
	public void autoSearchFilterQueriesAndLabels() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		AutoSearchFilter f = new AutoSearchFilter();
		// A fresh filter searches all of auto.drom.ru with these values, and go_search=2 comes
		// last.
		assertEquals("http://auto.drom.ru/all/?" + ALL + "&go_search=2", f.getQuery());
		assertEquals("Продажа Авто", f.getTitle());
		assertEquals("Условия поиска : Все автомобили", f.describe(ctx));

		// Region and brand go into the path as region25/honda/, not into parameters.
		f.regionId = 25;
		f.brandName = "honda";
		f.priceMin = 300000;
		f.yearMax = 2010;
		f.volumeMax = "2.0";
		f.fuelType = 2;
		f.transmission = 2;
		f.drivetype = 3;
		f.ptsType = 1;
		f.condition = 1;
		// colorId and exchange are not sent as they are: 1 goes out as colorid=12 and as trade=2.
		f.colorId = 1;
		f.otherParams = 0x106; // both wheel sides cancel out; hybrids
		f.exchange = 1;
		f.frameTypes = 0x80;
		// setSelection(3) adds order=year&order_d=asc, while setSelection(1) in the third case
		// adds only order_d=asc.
		f.setSelection(3);
		assertEquals("http://auto.drom.ru/region25/honda/?minprice=300000&maxyear=2010&xv=2.0&fueltype=2&transmission=2"
				+ "&privod=3&colorid=12&pts=1&damaged=1&frametype1=1&hybrid=1&trade=2&order=year&order_d=asc&go_search=2",
				f.getQuery());
		// The title capitalises the brand and names the region.
		assertEquals("Авто: Honda, Приморский край", f.getTitle());
		// The description lists only the fields that are set, in a fixed order, with a wording for
		// each bound.
		assertEquals("Условия поиска : Honda, Приморский край, не дешевле 300000 руб., не новее 2010 года, не более 2.0 л.,"
				+ " Дизель, Автомат, Полный, Без ПТС или проблемный, Требует ремонта, Чёрный", f.describe(ctx));
		AutoSearchFilter copy = new AutoSearchFilter();
		// Round trip: a filter rebuilt from serialize() has to give the identical query.
		copy.parse(f.serialize());
		assertEquals(f.getQuery(), copy.getQuery());
		// An empty JSON object resets every field to its default instead of keeping the earlier
		// values.
		copy.parse("{}");
		assertEquals(new AutoSearchFilter().getQuery(), copy.getQuery());

		f = new AutoSearchFilter();
		f.regionId = 25;
		// With a city name the host becomes the city's subdomain with the path auto/all/, and the
		// region appears in neither the URL nor the title.
		f.cityName = "vladivostok";
		f.priceMax = 500000;
		f.yearMin = 2005;
		f.volumeMin = "1.5";
		f.otherParams = 0x04;
		f.keywords = "зимняя резина";
		f.setSelection(1);
		// keywords come after go_search=2, percent-encoded with the space as +.
		assertEquals("http://vladivostok.drom.ru/auto/all/?maxprice=500000&minyear=2005&mv=1.5&" + ALL
				+ "&w=1&order_d=asc&go_search=2&keywords=%E7%E8%EC%ED%FF%FF+%F0%E5%E7%E8%ED%E0", f.getQuery());
		assertEquals("Авто: Владивосток", f.getTitle());
		assertEquals("Условия поиска : Владивосток, не дороже 500000 руб., не старше 2005 года, не менее 1.5 л.",
				f.describe(ctx));
	}

	@Test
	public void motoCriteriaQueriesAndLabels() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		MotoCriteria c = new MotoCriteria();
		// With nothing set the query holds only city=0.
		assertEquals("http://moto.drom.ru/?city=0", c.getQuery());
		assertEquals("Продажа Мото", c.getTitle());

		// Section 1 with subsection 3 gives the path accessories/wheel/.
		c.section = 1; // parts: the subsection is an index; model and years don't go into the query
		c.subsection = 3;
		c.regionId = 25;
		c.modelName = "Honda";
		c.yearMin = 2000;
		c.priceMax = 5000;
		// With no cityId the region id fills city=; in the later cases cityId wins, giving 401 and
		// 101.
		assertEquals("http://moto.drom.ru/accessories/wheel/?city=25&price_max=5000", c.getQuery());
		assertEquals("Мото: Honda, Приморский край", c.getTitle());
		// The description still names the model and the year, though the query leaves them out.
		assertEquals("Условия поиска : Honda, Приморский край, не дороже 5000 руб., не старше 2000 года,"
				+ " Запчасти и аксессуары, Колёса и шины", c.describe(ctx));

		c = new MotoCriteria();
		c.section = 3; // equipment: the subsection is a mask
		c.subsection = 5;
		c.regionId = 77;
		c.cityId = 401;
		c.condition = 1;
		c.bulletinType = 8;
		// Mask 5 has two bits set and yields two motoEquipmentType[] values, described as
		// Шлемы;Одежда; bulletinType 8 yields type[]=good.
		assertEquals("http://moto.drom.ru/equipment/?city=401&motoEquipmentType[]=%F8%EB%E5%EC"
				+ "&motoEquipmentType[]=%EE%E4%E5%E6%E4%E0&condition[]=new&type[]=good", c.getQuery());
		assertEquals("Условия поиска : Москва, Экипировка, Шлемы;Одежда, Новый", c.describe(ctx));

		c = new MotoCriteria();
		c.section = 2;
		c.modelName = "Honda";
		c.searchText = "CBR";
		c.yearMin = 2005;
		c.yearMax = 2010;
		// Condition 5 yields both new and used, where 1 above gave only new; bulletinType 3 yields
		// auction and bulletin.
		c.condition = 5;
		c.bodyClass = 1;
		c.bulletinType = 3;
		c.regionId = 25;
		c.cityId = 101;
		c.priceMin = 100000;
		// Model and search text are joined by a space into the segment after sale/+/, encoded
		// there as %20.
		assertEquals("http://moto.drom.ru/sale/+/Honda%20CBR/?city=101&year_min=2005&year_max=2010&condition[]=new"
				+ "&condition[]=used&motoBodyType[]=%D1%EF%EE%F0%F2&type[]=auction&type[]=bulletin&price_min=100000",
				c.getQuery());
		assertEquals("Мото: Honda, Владивосток", c.getTitle());
		MotoCriteria copy = new MotoCriteria();
		copy.parse(c.serialize());
		assertEquals(c.getQuery(), copy.getQuery());
		copy.parse("{}");
		// After an empty object the query is back to the default city=0.
		assertEquals("http://moto.drom.ru/?city=0", copy.getQuery());
	}

	@Test
	public void listingParsersReadTheSitesPages() throws Exception {
		// Starts the server that answers the auto.drom.ru and moto.drom.ru pages Jsoup fetches
		// below.
		site.SiteServer.start();
		ListingParser auto = new ListingParser();
		AutoSearchFilter all = new AutoSearchFilter();
		// ads() flattens each card into pipe-joined fields followed by flag words, so a whole card
		// is checked as one string; the first card of page one is pinned.
		assertEquals("Toyota Camry|2012 г|2.5 л, бензин, автомат, передний|Пробег: 85 000|1 150 000 руб.|Владивосток"
				+ "|http://vladivostok.drom.ru/toyota/camry/10002.html|10002|http://auto.drom.ru/photo/10002/ttn_1.jpg pinned",
				ads(auto.parseListings(Jsoup.connect("http://auto.drom.ru/all/").get(), all)).get(0));
		// The parser keeps the next-page link of the page it parsed last; after the third page,
		// which holds one ad, it is null.
		assertEquals("http://auto.drom.ru/all/page2/", auto.getNextPageUrl());
		List<String> page2 = ads(auto.parseListings(Jsoup.connect(auto.getNextPageUrl()).get(), all));
		assertTrue(page2.get(0).startsWith("Nissan Note|") && page2.get(0).endsWith(".jpg sold nodocs"));
		assertTrue(page2.get(1).endsWith(".jpg upped") && page2.get(2).endsWith(".jpg damaged"));
		assertEquals("http://auto.drom.ru/all/page3/", auto.getNextPageUrl());
		assertEquals(1, auto.parseListings(Jsoup.connect(auto.getNextPageUrl()).get(), all).length);
		assertNull(auto.getNextPageUrl());
		AutoSearchFilter honda = new AutoSearchFilter();
		honda.brandName = "honda"; // the site shows the model alone; the brand is put before it
		assertEquals("Honda Civic", auto.parseListings(Jsoup.connect(honda.getQuery()).get(), honda)[0].getName());

		BulletinParser moto = new BulletinParser();
		MotoCriteria any = new MotoCriteria();
		List<String> page1 = bulletins(moto.parseBulletins(Jsoup.connect(any.getQuery()).get(), any));
		// The first entry is a separator whose name carries the total count; the Burgman card has
		// no date and auction type 0, the CBR card type 2.
		assertEquals(Arrays.asList("Найдено объявлений: 8 separator",
				"Suzuki Burgman 400|280 000 р.|null|2009 г., Скутер, б/у|Москва|http://moto.drom.ru/moscow/sale/5003.html"
						+ "|http://moto.drom.ru/img/5003_1_thumbnail120.jpg|null|0 pinned",
				"Honda CBR 600RR|350 000 р.|null|2007 г., Спорт, б/у|Владивосток|http://moto.drom.ru/vladivostok/sale/5001.html"
						+ "|http://moto.drom.ru/img/5001_1_thumbnail120.jpg|14 марта|2"), page1.subList(0, 3));
		// The Drag Star shows two prices: 250 000 as the price and 210 000 as the current one.
		assertTrue(page1.get(3).startsWith("Yamaha Drag Star 400|250 000 р.|210 000 р.|")); // the bid
		assertTrue(page1.get(3).endsWith("|1")); // best offer
		// Five entries: the separator and four bulletins.
		assertEquals(5, page1.size());
		// Moto next-page URLs keep the query string after the page segment.
		assertEquals("http://moto.drom.ru/page2/?city=0", moto.getNextPageUrl());
		assertTrue(bulletins(moto.parseBulletins(Jsoup.connect(moto.getNextPageUrl()).get(), any)).get(0).endsWith(" upped"));
		assertEquals("http://moto.drom.ru/page3/?city=0", moto.getNextPageUrl());
		assertEquals(1, moto.parseBulletins(Jsoup.connect(moto.getNextPageUrl()).get(), any).length);
		assertNull(moto.getNextPageUrl());
	}

	@Test
	public void scrollingNearTheEndLoadsTheNextPageUntilTheLast() throws Exception {
		BaseResultsFragment r = (BaseResultsFragment) AppRunner.start().get().getSupportFragmentManager()
				.findFragmentByTag("fragment0");
		// With no listener, list layout cannot start loads of its own, so each load below comes
		// from a direct onScroll call.
		r.listView.setOnScrollListener(null); // only the calls below scroll the list
		r.startSearch(new AutoSearchFilter());
		AppRunner.settle();
		assertEquals(3, r.adapter.getCount());
		// After the first search: three rows, and a next URL built from the query with page2/
		// inserted after all/.
		assertEquals("http://auto.drom.ru/all/page2/?" + ALL + "&go_search=2", r.loader.getNextUrl());
		// onScroll takes first, visible and total: 0 + 3 visible of 14 leaves 11 rows below, which
		// must not load, while 0 + 4 leaves 10, which must.
		r.onScroll(r.listView, 0, 3, 14); // eleven rows below the visible ones: more than 10
		AppRunner.settle();
		assertEquals(3, r.adapter.getCount());
		// Page two adds three rows and page three one, giving 3 to 6 to 7; the third call finds no
		// next URL and the count stays 7.
		int[] counts = {6, 7, 7};
		for (int count : counts) {
			r.onScroll(r.listView, 0, 4, 14); // ten rows below
			AppRunner.settle();
			assertEquals(count, r.adapter.getCount());
		}
		assertNull(r.loader.getNextUrl());
		assertEquals(0, r.listView.getFooterViewsCount()); // the loading row is gone
	}

	@Test
	public void aNewSearchDropsTheRowsAndMessagesOfTheOldOne() throws Exception {
		BaseResultsFragment r = (BaseResultsFragment) AppRunner.start().get().getSupportFragmentManager()
				.findFragmentByTag("fragment0");
		AutoSearchFilter toyota = new AutoSearchFilter();
		toyota.brandName = "toyota";
		AutoSearchFilter honda = new AutoSearchFilter();
		honda.brandName = "honda";
		r.startSearch(toyota);
		// The second search starts while the first is still loading; reloadPending is set, and
		// after settling only the Honda rows remain.
		r.startSearch(honda); // while the first one still loads
		assertTrue(r.reloadPending);
		AppRunner.settle();
		assertEquals(Arrays.asList("Honda Civic"), names(r));
		// Rows were found, so the empty message must not be shown next to them.
		assertFalse(AppRunner.texts(r.getView()).contains(r.getEmptyMessage()));

		AutoSearchFilter none = new AutoSearchFilter();
		none.keywords = "нетакого";
		// Run twice, so that an empty result after an empty result still shows the message as the
		// only text, not twice.
		for (int i = 0; i < 2; i++) {
			r.startSearch(none);
			AppRunner.settle();
			assertEquals(Arrays.asList(r.getEmptyMessage()), AppRunner.texts(r.getView()));
		}
		// A non-empty search after an empty one has to remove the message again.
		r.startSearch(honda);
		AppRunner.settle();
		assertFalse(AppRunner.texts(r.getView()).contains(r.getEmptyMessage()));
		assertEquals(Arrays.asList("Honda Civic"), names(r));
	}

	/**
	 * Names of the adapter rows in order; every row is cast to StoredItem.
	 */
	private static List<String> names(BaseResultsFragment r) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < r.adapter.getCount(); i++) {
			names.add(((StoredItem) r.adapter.getItem(i)).getName());
		}
		return names;
	}

	/**
	 * Joins each AdItem's fields with pipes and appends a word for each flag that is set, in a
	 * fixed order.
	 */
	private static List<String> ads(AdItem[] items) {
		List<String> out = new ArrayList<String>();
		for (AdItem a : items) {
			out.add(a.getName() + "|" + a.getYear() + "|" + a.getShortDesc() + "|" + a.getRun() + "|" + a.getPrice() + "|"
					+ a.getCity() + "|" + a.getUrl() + "|" + a.getAdNumber() + "|" + a.getLargeThumbnail()
					+ (a.isPinned() ? " pinned" : "") + (a.isUpped() ? " upped" : "") + (a.isSold() ? " sold" : "")
					+ (a.isNoDocs() ? " nodocs" : "") + (a.isBroken() ? " damaged" : ""));
		}
		return out;
	}

	/**
	 * Deleted bulletins are the separator rows, and only their name is kept, marked with
	 * separator.
	 */
	private static List<String> bulletins(MotoBulletin[] items) {
		List<String> out = new ArrayList<String>();
		for (MotoBulletin b : items) {
			out.add(b.isDeleted() ? b.getName() + " separator" : b.getName() + "|" + b.getPrice() + "|"
					+ b.getCurrentPrice() + "|" + b.getAnnotation() + "|" + b.getCity() + "|" + b.getUrl() + "|"
					+ b.getThumbnail() + "|" + b.getDate() + "|" + b.getAuctionType()
					+ (b.isPinned() ? " pinned" : "") + (b.isUpped() ? " upped" : ""));
		}
		return out;
	}
}
