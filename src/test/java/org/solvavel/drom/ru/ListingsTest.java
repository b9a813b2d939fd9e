/*
 * Checks browsing and searching end to end: the sidebar and default listing at start, paging, that
 * each search form turns its choices into an exact query and matching results, sorting, failed and
 * offline loads, a load finishing during recreation, and back and exit. Dialog helpers (twoLevel,
 * opensAt, numbers, mask) always act on ShadowAlertDialog's latest dialog, so each must run right
 * after the tap that opens it. fetchThread finds the app's live FetchThread so the timing tests
 * can wait on or release a load.
 */
package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.solvavel.drom.ru.auto.AutoResultsFragment;
import org.solvavel.drom.ru.auto.AutoSearchFragment;
import org.solvavel.drom.ru.moto.MotoResultsFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Jobs 1-5 and 15: start, browse, the search forms, sort and edit, back and exit. */
@RunWith(RobolectricTestRunner.class)
public class ListingsTest {
	/**
	 * The results list shows this text when nothing is found, and also after a load that fails.
	 */
	private static final String EMPTY = "Результаты отсутствуют. Попробуйте задать другие условия поиска.";

	@Test
	public void startShowsTheSidebarAndTheDefaultListing() throws Exception {
		MainActivity a = AppRunner.start().get();
		ExpandableListView list = (ExpandableListView) a.findViewById(R.id.list);
		ExpandableListAdapter sidebar = list.getExpandableListAdapter();
		List<String> rows = new ArrayList<String>();
		// The sidebar is flattened as each group's header text followed by its child labels. Both
		// groups must offer the same five children.
		for (int g = 0; g < sidebar.getGroupCount(); g++) {
			rows.add(((TextView) sidebar.getGroupView(g, true, null, list).findViewById(R.id.text)).getText().toString());
			for (int c = 0; c < sidebar.getChildrenCount(g); c++) {
				rows.add(sidebar.getChild(g, c).toString());
			}
		}
		assertEquals(Arrays.asList("Авто", "Войти", "Все объявления", "Поиск", "Фильтры", "Избранное",
				"Мото", "Войти", "Все объявления", "Поиск", "Фильтры", "Избранное"), rows);
		assertTrue(AppRunner.top(a) instanceof AutoResultsFragment);
		assertEquals("Продажа Авто", a.getSupportActionBar().getSubtitle());
		// Scrolling to the top and settling puts the first ad's rows in view: title, price, year,
		// engine, mileage and city.
		AppRunner.list(a).setSelection(0); // scrolled to the top
		AppRunner.settle();
		assertEquals(Arrays.asList("Toyota Camry", "1 150 000 руб.", "2012 г", "2.5 л, бензин, автомат, передний",
				"Пробег: 85 000", "Владивосток"), AppRunner.texts(a).subList(0, 6));
	}

	@Test
	public void allListingsPageThroughAndAnEmptyResultShowsItsMessage() throws Exception {
		MainActivity a = AppRunner.start().get();
		AppRunner.sidebar(a, "auto", "Все объявления");
		// Three ads a page on the site: all seven come through the next-page links.
		assertEquals(Arrays.asList("Toyota Camry", "Toyota Corolla", "Honda Civic", "Nissan Note", "Toyota Corolla",
				"Lada Granta", "Toyota Camry"), AppRunner.listed(a));
		assertFalse(AppRunner.texts(a).contains("Загрузка…"));
		// A row drawn again for the last ad, which has no photos, no longer shows the first ad's photo.
		ListView list = AppRunner.list(a);
		// A null convertView makes a new row for ad 0, and settling lets its thumbnail load.
		View row = list.getAdapter().getView(0, null, list);
		AppRunner.settle();
		assertNotNull(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable());
		// Reusing that row for position 6 must clear the thumbnail.
		assertNull(((ImageView) list.getAdapter().getView(6, row, list).findViewById(R.id.thumbnail)).getDrawable());
		AppRunner.sidebar(a, "moto", "Все объявления");
		assertTrue(AppRunner.top(a) instanceof MotoResultsFragment);
		// The moto listing begins with a count row reading 8, followed by eight ads, and listed
		// includes that row.
		assertEquals(Arrays.asList("Найдено объявлений: 8", "Suzuki Burgman 400", "Honda CBR 600RR",
				"Yamaha Drag Star 400", "Шлем AGV K3", "Polaris Sportsman 570", "Yamaha Viking VK540",
				"Глушитель для Honda CBR", "Honda Dio"), AppRunner.listed(a));
		AppRunner.sidebar(a, "moto", "Поиск");
		((EditText) a.findViewById(R.id.search_text)).setText("нетакого");
		AppRunner.tap(a, R.id.search_button);
		assertEquals(Arrays.asList(), AppRunner.listed(a));
		assertEquals(Arrays.asList(EMPTY), AppRunner.texts(a));
	}

	@Test
	public void autoSearchFormSearchesExactlyItsCriteriaAndClears() throws Exception {
		MainActivity a = AppRunner.start().get();
		AppRunner.sidebar(a, "auto", "Поиск");
		// Texts of the untouched form, compared again after Очистить.
		List<String> fresh = AppRunner.texts(a);
		AppRunner.tap(a, R.id.region_button);
		twoLevel("Москва", "Москва");
		AppRunner.tap(a, R.id.brand_button);
		twoLevel("Toyota", "Corolla");
		// Reopening each two-level dialog checks that it would open at the row the form holds,
		// found from the values the form passes.
		AppRunner.tap(a, R.id.region_button);
		assertEquals("Москва", opensAt(77, "moscow"));
		AppRunner.tap(a, R.id.brand_button);
		assertEquals("Corolla", opensAt("toyota", "corolla"));
		AppRunner.tap(a, R.id.price_button);
		numbers("100000", "900000");
		AppRunner.tap(a, R.id.year_button);
		numbers("2010", "2020");
		AppRunner.tap(a, R.id.volume_button);
		// The volume dialog uses spinners. Positions 2 and 6 show as "От 1.0 л. до 2.0 л." and
		// become mv=1.0&xv=2.0.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((Spinner) d.findViewById(R.id.min_value)).setSelection(2);
		((Spinner) d.findViewById(R.id.max_value)).setSelection(6);
		AppRunner.ok(d);
		// Pairs of button id and item index in that button's single-choice dialog. For example,
		// sort item 5 shows Дорогие and becomes order=price&order_d=desc.
		int[][] choices = {{R.id.fuel_button, 1}, {R.id.kpp_button, 1}, {R.id.privod_button, 1}, {R.id.color_button, 4},
				{R.id.documents_button, 2}, {R.id.condition_button, 2}, {R.id.sort_button, 5}};
		for (int[] c : choices) {
			AppRunner.tap(a, c[0]);
			AppRunner.choose(c[1]);
		}
		// Body type and Прочее are multi-choice dialogs. Frame item 0 gives Седан and
		// frametype10=10. Other items 0 and 3 give "Только с фото, Непроданные" and ph=1&unsold=1.
		AppRunner.tap(a, R.id.frame);
		mask(0);
		AppRunner.tap(a, R.id.other);
		mask(0, 3);
		((EditText) a.findViewById(R.id.keywords)).setText("кредит");
		assertEquals(Arrays.asList("Марка и модель", "Toyota Corolla", "Регион и город", "Москва, Москва", "Цена",
				"От 100000 руб. до 900000 руб.", "Год выпуска", "С 2010 года по 2020 год", "Объём двигателя",
				"От 1.0 л. до 2.0 л.", "Топливо", "Бензин", "Коробка передач", "Механика", "Привод", "Передний",
				"Тип кузова", "Седан", "Цвет", "Красный, бордовый", "Документы", "ПТС в порядке", "Состояние",
				"Не требует ремонта", "Обмен", "Не важно", "Прочее", "Только с фото, Непроданные", "Ключевые слова",
				"кредит", "Сортировка", "Дорогие", "Искать", "Сохранить", "Очистить"), AppRunner.texts(a));
		AppRunner.tap(a, R.id.search_button);
		// Each criterion must appear in the query exactly once. Colour item 4 becomes several ids
		// in one colorid parameter.
		assertEquals("http://moscow.drom.ru/toyota/corolla/?minprice=100000&maxprice=900000&minyear=2010&maxyear=2020"
				+ "&mv=1.0&xv=2.0&fueltype=1&transmission=1&privod=1&colorid=6%7C11%7C5%7C15&pts=2&damaged=2"
				+ "&frametype10=10&ph=1&unsold=1&order=price&order_d=desc&go_search=2&keywords=%EA%F0%E5%E4%E8%F2",
				((BaseResultsFragment) AppRunner.top(a)).getCurrentSearch().getQuery());
		// Only one ad meets all the criteria, and its price of 890 000 руб. lies inside the chosen
		// range.
		assertEquals(Arrays.asList("Toyota Corolla"), AppRunner.listed(a));
		assertEquals("890 000 руб.", AppRunner.texts(a).get(1));
		// The search menu item returns to the form with its criteria kept. Clearing restores the
		// fresh texts, and an unfiltered search lists all 7 ads.
		AppRunner.menu(a, R.id.menu_item_search);
		AppRunner.settle();
		AppRunner.tap(a, R.id.clear_button);
		assertEquals(fresh, AppRunner.texts(a));
		AppRunner.tap(a, R.id.search_button);
		assertEquals(7, AppRunner.listed(a).size());
		// A colour alone, then a body type alone, leaves the ads of the others out.
		AppRunner.menu(a, R.id.menu_item_search);
		AppRunner.settle();
		// Colour item 3 on its own keeps only the Corolla and the Granta.
		AppRunner.tap(a, R.id.color_button);
		AppRunner.choose(3);
		AppRunner.tap(a, R.id.search_button);
		assertEquals(Arrays.asList("Toyota Corolla", "Lada Granta"), AppRunner.listed(a));
		AppRunner.menu(a, R.id.menu_item_search);
		AppRunner.settle();
		AppRunner.tap(a, R.id.clear_button);
		// After clearing, body type item 1 on its own keeps only the Civic and the Note.
		AppRunner.tap(a, R.id.frame);
		mask(1);
		AppRunner.tap(a, R.id.search_button);
		assertEquals(Arrays.asList("Honda Civic", "Nissan Note"), AppRunner.listed(a));
	}

	@Test
	public void motoSearchFormSearchesExactlyItsCriteriaAndClears() throws Exception {
		MainActivity a = AppRunner.start().get();
		AppRunner.sidebar(a, "moto", "Поиск");
		List<String> fresh = AppRunner.texts(a);
		AppRunner.tap(a, R.id.region_button);
		twoLevel("Хабаровский край", "Хабаровск");
		AppRunner.tap(a, R.id.section_button);
		// Section item 2 is Мотоциклы, as the expected texts show.
		AppRunner.choose(2);
		AppRunner.tap(a, R.id.brand_button);
		twoLevel("Yamaha", "Drag Star 400");
		AppRunner.tap(a, R.id.region_button);
		// The region dialog reopens at the city from the ids 27 and 201, and 201 is also what the
		// query sends as city.
		assertEquals("Хабаровск", opensAt(27, 201));
		AppRunner.tap(a, R.id.brand_button);
		assertEquals("Drag Star 400", opensAt("Drag Star 400", "Drag Star 400"));
		AppRunner.tap(a, R.id.price_button);
		numbers("100000", "300000");
		AppRunner.tap(a, R.id.year_button);
		numbers("2000", "2005");
		// Each multi-choice dialog gets one item: Чоппер, С пробегом, С документами and Аукционы.
		int[][] masks = {{R.id.class_button, 2}, {R.id.condition_button, 2}, {R.id.docs_button, 0}, {R.id.type_button, 0}};
		for (int[] m : masks) {
			AppRunner.tap(a, m[0]);
			mask(m[1]);
		}
		((EditText) a.findViewById(R.id.search_text)).setText("ставки");
		assertEquals(Arrays.asList("Регион и город", "Хабаровский край, Хабаровск", "Раздел", "Мотоциклы",
				"Марка и модель", "Drag Star 400", "Цена", "От 100000 руб. до 300000 руб.", "Год выпуска",
				"С 2000 года по 2005 год", "Класс", "Чоппер", "Состояние", "С пробегом", "Документы", "С документами",
				"Тип объявления", "Аукционы", "Текст", "ставки", "Искать", "Сохранить", "Очистить"), AppRunner.texts(a));
		AppRunner.tap(a, R.id.search_button);
		// The moto query puts the model and the search text together in the path, and sends the
		// city, years, masks and price as parameters.
		assertEquals("http://moto.drom.ru/sale/+/Drag%20Star%20400%20%D1%81%D1%82%D0%B0%D0%B2%D0%BA%D0%B8/?city=201"
				+ "&year_min=2000&year_max=2005&condition[]=used&motoBodyType[]=%D7%EE%EF%EF%E5%F0&type[]=auction"
				+ "&price_min=100000&price_max=300000", ((BaseResultsFragment) AppRunner.top(a)).getCurrentSearch().getQuery());
		assertEquals(Arrays.asList("Найдено объявлений: 1", "Yamaha Drag Star 400"), AppRunner.listed(a));
		AppRunner.menu(a, R.id.menu_item_search);
		AppRunner.settle();
		AppRunner.tap(a, R.id.clear_button);
		assertEquals(fresh, AppRunner.texts(a));
		// After clearing, section item 1 is Запчасти и аксессуары, which brings up the subsection
		// button. Subsection item 1 is Запчасти, and the search then finds only the muffler.
		AppRunner.tap(a, R.id.section_button);
		AppRunner.choose(1);
		AppRunner.tap(a, R.id.subsection_button);
		AppRunner.choose(1);
		assertTrue(AppRunner.texts(a).containsAll(Arrays.asList("Запчасти и аксессуары", "Подраздел", "Запчасти")));
		AppRunner.tap(a, R.id.search_button);
		assertEquals(Arrays.asList("Найдено объявлений: 1", "Глушитель для Honda CBR"), AppRunner.listed(a));
	}

	@Test
	public void resultsSortFromTheActionBarAndEditTheirSearch() throws Exception {
		MainActivity a = AppRunner.start().get();
		AppRunner.menu(a, R.id.menu_item_sort);
		AppRunner.settle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Sort item 4 is Дешевые, and choosing it reorders the seven default ads by rising price.
		assertEquals("Дешевые", shadowOf(d).getItems()[4]);
		AppRunner.choose(4);
		assertEquals(Arrays.asList("Lada Granta", "Honda Civic", "Nissan Note", "Toyota Corolla", "Toyota Corolla",
				"Toyota Camry", "Toyota Camry"), AppRunner.listed(a));
		AppRunner.menu(a, R.id.menu_item_search);
		AppRunner.settle();
		assertTrue(AppRunner.top(a) instanceof AutoSearchFragment);
		// The chosen sort carries into the search form, so a search from there keeps the cheapest
		// ad first.
		assertEquals("Дешевые", ((TextView) AppRunner.top(a).getView().findViewById(R.id.sort_button)).getText().toString());
		AppRunner.tap(a, R.id.search_button);
		assertEquals("Lada Granta", AppRunner.listed(a).get(0));
	}

	@Test
	public void aLoadThatFailsOrIsCancelledOfflineEnds() throws Exception {
		MainActivity a = AppRunner.start().get();
		// Loads are set to fail. networkBack runs in finally so the rest of the test has a working
		// network even if the navigation throws.
		AppRunner.failing("/", Integer.MAX_VALUE);
		try {
			AppRunner.sidebar(a, "moto", "Все объявления");
		} finally {
			AppRunner.networkBack();
		}
		// A failed load ends on the EMPTY message, not on a loading row.
		assertEquals(Arrays.asList(EMPTY), AppRunner.texts(a));
		// Offline, a sort cancels the load that waits for the network; the sorted one comes once online.
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The real network info is kept so it can be restored later.
		NetworkInfo online = cm.getActiveNetworkInfo();
		ShadowConnectivityManager net = shadowOf(cm);
		net.setActiveNetworkInfo(null);
		AppRunner.sidebar(a, "auto", "Все объявления");
		// Taken right after navigating, while the load waits for a network.
		Thread waiting = fetchThread();
		AppRunner.menu(a, R.id.menu_item_sort);
		AppRunner.choose(4);
		// The sort must end the waiting load thread within 1 s.
		waiting.join(1000);
		assertFalse(waiting.isAlive());
		net.setActiveNetworkInfo(online);
		// The sleep gives the sorted load time to find the network back before settle shows its
		// page.
		Thread.sleep(2000);
		AppRunner.settle();
		assertEquals("Lada Granta", AppRunner.listed(a).get(0));
	}

	@Test
	public void aPageArrivingDuringARotationIsAdded() throws Exception {
		ActivityController<MainActivity> run = AppRunner.start();
		// siteHeld reports that the helper thread holds the site lock, and release lets it go.
		final CountDownLatch siteHeld = new CountDownLatch(1), release = new CountDownLatch(1);
		final Object site = AppRunner.siteLock();
		new Thread(() -> {
			// While this thread holds AppRunner.siteLock(), no answer from the site can arrive.
			synchronized (site) { // the site is slow to answer
				siteHeld.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}
		}).start();
		// The sort is chosen only once the lock is surely held, so its load is certain to block.
		siteHeld.await();
		AppRunner.menu(run.get(), R.id.menu_item_sort);
		// Only the main looper is idled, to show the sort dialog, while the sorted load stays
		// blocked.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		final Thread loading = fetchThread();
		// The answer comes while the old activity is gone and the new one not yet made.
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			// Runs once, before the new activity is created. It unregisters itself, releases the
			// site, and waits up to 5 s for the load so that its page lands between the two
			// activities.
			public void onActivityPreCreated(Activity activity, Bundle saved) {
				RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks(this);
				release.countDown();
				try {
					loading.join(5000);
				} catch (InterruptedException e) {
				}
			}
			public void onActivityCreated(Activity activity, Bundle saved) { }
			public void onActivityStarted(Activity activity) { }
			public void onActivityResumed(Activity activity) { }
			public void onActivityPaused(Activity activity) { }
			public void onActivityStopped(Activity activity) { }
			public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
			public void onActivityDestroyed(Activity activity) { }
		});
		// The new activity must show the sorted page that arrived while it did not exist yet.
		run.recreate();
		AppRunner.settle();
		assertEquals(Arrays.asList("Lada Granta", "Honda Civic", "Nissan Note", "Toyota Corolla", "Toyota Corolla",
				"Toyota Camry", "Toyota Camry"), AppRunner.listed(run.get()));
	}

	@Test
	public void backPopsThePageAndTheFirstPageAsksBeforeExit() throws Exception {
		MainActivity a = AppRunner.start().get();
		AppRunner.sidebar(a, "auto", "Поиск");
		// Back from the search form returns to the results, and main_view holds one child, so the
		// search page was removed rather than just hidden.
		a.onBackPressed();
		AppRunner.settle();
		assertTrue(AppRunner.top(a) instanceof AutoResultsFragment);
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.main_view)).getChildCount());
		// Back on the first page only asks; the activity finishes after Да.
		a.onBackPressed();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Выйти из приложения?", shadowOf(d).getMessage());
		assertFalse(a.isFinishing());
		AppRunner.ok(d);
		assertTrue(a.isFinishing());
	}

	/** The app's one load under way. */
	private static Thread fetchThread() {
		// Scans all live threads and returns the first FetchThread, or null when no load is
		// running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof FetchThread) {
				return t;
			}
		}
		return null;
	}

	/** Picks the row in the group of the latest two-level dialog (region and city, brand and model). */
	private static void twoLevel(String group, String row) throws Exception {
		// Expands the group and taps the row in the latest dialog's expandable list.
		AppRunner.tap((ExpandableListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.list), group, row);
	}

	/**
	 * The row the latest two-level dialog opens at, found as it finds it from what the form passes
	 * (the region and city ids; the model twice); the dialog is then closed.
	 */
	private static String opensAt(Object group, Object child) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		TwoLevelAdapter adapter = (TwoLevelAdapter) ((ExpandableListView) d.findViewById(R.id.list)).getExpandableListAdapter();
		// Looks up the row through the adapter's own index lookups with the form's keys.
		// Dismissing the dialog afterwards keeps the next tap's dialog as the latest one.
		Object row = adapter.getChild(adapter.getGroupIndex(group), adapter.getChildIndex(group, child));
		d.dismiss();
		return String.valueOf(row);
	}

	private static void numbers(String min, String max) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.min_value)).setText(min);
		((EditText) d.findViewById(R.id.max_value)).setText(max);
		AppRunner.ok(d);
	}

	private static void mask(int... items) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Each clickOnItem toggles one item, and OK confirms the set.
		for (int i : items) {
			shadowOf(d).clickOnItem(i);
		}
		AppRunner.ok(d);
	}
}
