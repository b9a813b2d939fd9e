/*
 * Drives the app under Robolectric from a fresh start to check favourites, saved filters and the
 * upgrade purchase in the free version. Each test starts MainActivity through AppRunner, moves
 * through the sidebar by group and row label, clicks views, and calls AppRunner.settle() after an
 * action so that the resulting work and dialogs are done before anything is asserted. The private
 * helpers read state back from the current list and the newest dialog: ad, filterNames and
 * assertOnly walk the list rows minus the footers, while message and pressYes read the latest
 * AlertDialog. The shared activity field must be set by a test before any non-static helper runs.
 * In every test a purchase ends with the FAILED_PURCHASE message, so hitting a free limit never
 * raises it.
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
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.android.vending.billing.IInAppBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Favourites (job 9), saved filters (job 10) and the purchase (job 16), run from the start. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesFiltersTest {
	/**
	 * Only a prefix of the failed-purchase message, because every check uses startsWith and
	 * ignores whatever follows it.
	 */
	private static final String FAILED_PURCHASE = "Не удалось завершить покупку";
	/**
	 * Each test assigns this from AppRunner.start(), and the non-static helpers reach the current
	 * list and top fragment through it.
	 */
	private MainActivity activity;

	@Test
	public void favouritesStarListAndLimit() throws Exception {
		activity = AppRunner.start().get();
		// The same steps run for both groups, and each group's favourites list must start empty.
		// This shows the two groups keep separate favourites, since auto still holds one favourite
		// when the moto pass begins.
		for (String group : new String[] {"auto", "moto"}) {
			AppRunner.sidebar(activity, group, "Избранное");
			assertTrue(AppRunner.texts(activity).get(0).startsWith("Список избранного пуст."));

			AppRunner.sidebar(activity, group, "Все объявления");
			// Texts of the first ad, taken before starring it. The first row of the favourites
			// list must show the same texts later.
			List<String> shown = AppRunner.texts(ad(0));
			star(ad(0)).performClick();
			// The click is settled before the next one so the star drawable and the sidebar count
			// already reflect the first favourite.
			AppRunner.settle();
			star(ad(1)).performClick();
			AppRunner.settle();
			assertEquals(android.R.drawable.star_big_on, resId(star(ad(0))));
			assertEquals("Избранное 2", AppRunner.sidebarRow(activity, group, "Избранное"));

			// A third star goes past the free limit of 2. Pressing Да on the limit dialog starts a
			// purchase, which fails here, so the third ad's star stays off.
			star(ad(2)).performClick();
			AppRunner.settle();
			assertTrue(pressYes().startsWith("В бесплатной версии можно сохранить в избранном не более 2"));
			assertTrue(message().startsWith(FAILED_PURCHASE));
			assertEquals(android.R.drawable.star_big_off, resId(star(ad(2))));

			AppRunner.sidebar(activity, group, "Избранное");
			assertEquals(shown, AppRunner.texts(ad(0)));
			// Opens the card of the first favourite. The card's own star (R.id.star) starts on,
			// and turning it off drops the sidebar count from 2 to 1.
			AppRunner.list(activity).performItemClick(ad(0), 0, 0);
			AppRunner.settle();
			assertTrue(AppRunner.texts(activity).get(0).startsWith(shown.get(0)));
			ImageView cardStar = (ImageView) AppRunner.top(activity).getView().findViewById(R.id.star);
			assertEquals(android.R.drawable.star_big_on, resId(cardStar));
			cardStar.performClick();
			AppRunner.settle();
			assertEquals(android.R.drawable.star_big_off, resId(cardStar));
			assertEquals("Избранное 1", AppRunner.sidebarRow(activity, group, "Избранное"));
		}
	}

	@Test
	public void savedFiltersSaveOpenEditWatchFavouriteDelete() throws Exception {
		activity = AppRunner.start().get();
		// With none saved, a tap on the list's message does nothing.
		AppRunner.sidebar(activity, "auto", "Фильтры");
		AppRunner.list(activity).performItemClick(null, 0, 0);
		assertEquals(Arrays.asList(), filterNames());
		// Each case gives the group, the keyword typed into its search form, and the name the save
		// dialog must suggest for that search.
		String[][] cases = {{"auto", "Camry", "Продажа Авто"}, {"moto", "Yamaha", "Мото: Yamaha"}};
		for (String[] c : cases) {
			String group = c[0], word = c[1], name = c[2];
			AppRunner.sidebar(activity, group, "Поиск");
			keywords().setText(word);
			// The first filter keeps the suggested name and is a favourite but not watched. The
			// second is named Второй and is watched but not a favourite. The third save hits the
			// free limit of two filters, so only two are kept.
			save(name, null, true, false);
			save(name, "Второй", false, true);
			save(name, "Третий", false, false);
			assertTrue(pressYes().startsWith("В бесплатной версии можно сохранить только 2 фильтра"));
			assertTrue(message().startsWith(FAILED_PURCHASE));
			assertEquals("Фильтры 2", AppRunner.sidebarRow(activity, group, "Фильтры"));

			// Because the first filter was saved as a favourite, it has its own sidebar row, and
			// opening that row runs its search.
			AppRunner.sidebar(activity, group, name);
			assertOnly(word);
			AppRunner.sidebar(activity, group, "Фильтры");
			assertEquals(Arrays.asList(name, "Второй"), filterNames());
			// Opening the same filter from the Фильтры list must give the same keyword-only
			// results.
			AppRunner.list(activity).performItemClick(AppRunner.row(activity, 0), 0, 0);
			AppRunner.settle();
			assertOnly(word);

			AppRunner.sidebar(activity, group, "Фильтры");
			// The edit button reopens the search form with the saved keyword filled back in.
			AppRunner.row(activity, 0).findViewById(R.id.edit_button).performClick();
			AppRunner.settle();
			assertEquals(word, keywords().getText().toString());

			AppRunner.sidebar(activity, group, "Фильтры");
			// view_updates shows only on a watched filter: row 0 was saved unwatched and row 1
			// watched.
			assertEquals(View.GONE, AppRunner.row(activity, 0).findViewById(R.id.view_updates).getVisibility());
			assertEquals(View.VISIBLE, AppRunner.row(activity, 1).findViewById(R.id.view_updates).getVisibility());
			// Unticking watch on Второй hides its view_updates. Until it is starred, Второй has no
			// sidebar row.
			AppRunner.row(activity, 1).findViewById(R.id.watch_button).performClick();
			AppRunner.settle();
			assertFalse(((CheckBox) AppRunner.row(activity, 1).findViewById(R.id.watch_button)).isChecked());
			assertEquals(View.GONE, AppRunner.row(activity, 1).findViewById(R.id.view_updates).getVisibility());
			assertNull(AppRunner.sidebarRow(activity, group, "Второй"));
			AppRunner.row(activity, 1).findViewById(R.id.fav_button).performClick();
			AppRunner.settle();
			// The row is looked up again after settle, because the list may have rebuilt its
			// views.
			ImageView fav = (ImageView) AppRunner.row(activity, 1).findViewById(R.id.fav_button);
			assertEquals(android.R.drawable.star_big_on, resId(fav));
			assertEquals("Второй", AppRunner.sidebarRow(activity, group, "Второй"));

			// Deleting the first filter removes it from the list, lowers the count to 1 and
			// removes its sidebar row.
			AppRunner.row(activity, 0).findViewById(R.id.delete_button).performClick();
			AppRunner.settle();
			assertEquals(Arrays.asList("Второй"), filterNames());
			assertEquals("Фильтры 1", AppRunner.sidebarRow(activity, group, "Фильтры"));
			assertNull(AppRunner.sidebarRow(activity, group, name));
		}
	}

	@Test
	public void buyFromMenuFailsAndLicenceStays() throws Exception {
		activity = AppRunner.start().get();
		MenuBuilder menu = menu();
		// The menu item starts the purchase directly, without a limit dialog first.
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_item_upgrade));
		AppRunner.settle();
		assertTrue(message().startsWith(FAILED_PURCHASE));
		// After the failed purchase the static licensed flag is still false, and a freshly built
		// menu still offers the upgrade.
		assertFalse(MainActivity.licensed);
		assertNotNull(menu().findItem(R.id.menu_item_upgrade));
	}

	@Test
	public void forgedPurchasesDoNotPassLicenceCheck() throws Exception {
		activity = AppRunner.start().get();
		// Purchase data naming the upgrade product, used both in the owned-purchases answer and in
		// the purchase result.
		final String data = "{\"productId\":\"upgrade\",\"purchaseState\":0}";
		final String signature = android.util.Base64.encodeToString(new byte[256], 0);
		// The store reports the upgrade as owned, with a signature the app's key did not make.
		activity.billingConnection.onServiceConnected(null, new IInAppBillingService.Stub() {
			@Override
			public Bundle getPurchases(int api, String pkg, String type, String token) {
				Bundle b = new Bundle();
				b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(Arrays.asList("upgrade")));
				b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(Arrays.asList(data)));
				b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(Arrays.asList(signature)));
				return b;
			}

			@Override
			public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
				return new Bundle();
			}
		});
		// Settling lets the app handle the connected service and its owned purchases. licensed
		// stays false because the signature does not check out.
		AppRunner.settle();
		assertFalse(MainActivity.licensed);
		// A purchase flow that ends with a forged result.
		activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl"));
		AppRunner.settle();
		assertFalse(MainActivity.licensed);
		assertNotNull(menu().findItem(R.id.menu_item_upgrade));
		// The third star still brings up the free-limit dialog, so the app acts unlicensed as well
		// as reporting it.
		star(ad(0)).performClick();
		star(ad(1)).performClick();
		star(ad(2)).performClick();
		AppRunner.settle();
		assertTrue(pressYes().startsWith("В бесплатной версии"));
	}

	/** The n-th row of the list that shows an ad (with its star). */
	private View ad(int n) {
		// Rows without a star (R.id.favorite), such as headers, are skipped, and n is decremented
		// only on star rows. For example, with rows [header, A, B] and n=1, the header is skipped,
		// A turns n from 1 to 0 without matching, and B matches at 0. The result is null when
		// there are fewer star rows than n+1.
		ListView list = AppRunner.list(activity);
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			View row = AppRunner.row(activity, i);
			if (star(row) != null && n-- == 0) {
				return row;
			}
		}
		return null;
	}

	private static ImageView star(View row) {
		return (ImageView) row.findViewById(R.id.favorite);
	}

	private static int resId(ImageView view) {
		// The shadow reports which resource the drawable came from, so star_big_on and
		// star_big_off are compared by resource id.
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private EditText keywords() {
		View form = AppRunner.top(activity).getView();
		// The auto form's text field is R.id.keywords and the moto form's is R.id.search_text, so
		// whichever one exists is used.
		return (EditText) form.findViewById(form.findViewById(R.id.keywords) != null ? R.id.keywords : R.id.search_text);
	}

	/** Сохранить in the search form, then in its dialog: the name suggested, the name typed, the two boxes. */
	private void save(String suggested, String name, boolean favourite, boolean watched) throws Exception {
		AppRunner.tap(activity, R.id.save_button);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText nameField = (EditText) dialog.findViewById(R.id.filter_name);
		// The suggested name is asserted before it is overwritten. A null name keeps the
		// suggestion.
		assertEquals(suggested, nameField.getText().toString());
		if (name != null) {
			nameField.setText(name);
		}
		((CheckBox) dialog.findViewById(R.id.favorite)).setChecked(favourite);
		((CheckBox) dialog.findViewById(R.id.scheduled)).setChecked(watched);
		AppRunner.ok(dialog);
	}

	private List<String> filterNames() {
		List<String> names = new ArrayList<String>();
		ListView list = AppRunner.list(activity);
		// Every non-footer row must have a filter_name view, otherwise the cast result is null and
		// getText throws.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			names.add(((TextView) AppRunner.row(activity, i).findViewById(R.id.filter_name)).getText().toString());
		}
		return names;
	}

	/** The shown results are those of the search word only (and there are some). */
	private void assertOnly(String word) {
		int n = 0;
		ListView list = AppRunner.list(activity);
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			TextView name = (TextView) AppRunner.row(activity, i).findViewById(R.id.item_name);
			// Rows without item_name, such as a count header, are skipped. The assert message
			// shows the title that failed.
			if (name != null) {
				assertTrue(name.getText().toString(), name.getText().toString().contains(word));
				n++;
			}
		}
		// Requires at least one result, so an empty list cannot pass vacuously.
		assertTrue(n > 0);
	}

	private MenuBuilder menu() {
		// A new menu is built on each call, so it reflects the licence state at that moment.
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private static String message() {
		// Reads the newest dialog's message without pressing anything.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses Да on the latest dialog and returns its message. */
	private static String pressYes() throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message is read before the button is pressed.
		String text = shadowOf(dialog).getMessage().toString();
		AppRunner.ok(dialog);
		return text;
	}
}
