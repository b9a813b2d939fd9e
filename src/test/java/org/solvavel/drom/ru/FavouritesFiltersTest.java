package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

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
	private static final String FAILED_PURCHASE = "Не удалось завершить покупку";
	private MainActivity activity;

	@Test
	public void favouritesStarListAndLimit() throws Exception {
		activity = AppRunner.start().get();
		for (String group : new String[] {"auto", "moto"}) {
			sidebar(group, "Избранное");
			assertTrue(AppRunner.texts(top().getView()).get(0).startsWith("Список избранного пуст."));

			sidebar(group, "Все объявления");
			List<String> shown = texts(ad(0));
			star(ad(0)).performClick();
			AppRunner.settle();
			star(ad(1)).performClick();
			AppRunner.settle();
			assertEquals(android.R.drawable.star_big_on, resId(star(ad(0))));
			assertEquals("2", count(group, "Избранное"));

			star(ad(2)).performClick();
			AppRunner.settle();
			assertTrue(pressYes().startsWith("В бесплатной версии можно сохранить в избранном не более 2"));
			assertTrue(message().startsWith(FAILED_PURCHASE));
			assertEquals(android.R.drawable.star_big_off, resId(star(ad(2))));

			sidebar(group, "Избранное");
			assertEquals(shown, texts(ad(0)));
			list().performItemClick(ad(0), 0, 0);
			AppRunner.settle();
			assertTrue(AppRunner.texts(top().getView()).get(0).startsWith(shown.get(0)));
			ImageView cardStar = (ImageView) top().getView().findViewById(R.id.star);
			assertEquals(android.R.drawable.star_big_on, resId(cardStar));
			cardStar.performClick();
			AppRunner.settle();
			assertEquals(android.R.drawable.star_big_off, resId(cardStar));
			assertEquals("1", count(group, "Избранное"));
		}
	}

	@Test
	public void savedFiltersSaveOpenEditWatchFavouriteDelete() throws Exception {
		activity = AppRunner.start().get();
		String[][] cases = {{"auto", "Camry", "Продажа Авто"}, {"moto", "Yamaha", "Мото: Yamaha"}};
		for (String[] c : cases) {
			String group = c[0], word = c[1], name = c[2];
			sidebar(group, "Поиск");
			keywords().setText(word);
			save(name, null, true, false);
			save(name, "Второй", false, true);
			save(name, "Третий", false, false);
			assertTrue(pressYes().startsWith("В бесплатной версии можно сохранить только 2 фильтра"));
			assertTrue(message().startsWith(FAILED_PURCHASE));
			assertEquals("2", count(group, "Фильтры"));

			sidebar(group, name);
			assertOnly(word);
			sidebar(group, "Фильтры");
			assertEquals(Arrays.asList(name, "Второй"), filterNames());
			list().performItemClick(row(0), 0, 0);
			AppRunner.settle();
			assertOnly(word);

			sidebar(group, "Фильтры");
			row(0).findViewById(R.id.edit_button).performClick();
			AppRunner.settle();
			assertEquals(word, keywords().getText().toString());

			sidebar(group, "Фильтры");
			assertEquals(View.GONE, row(0).findViewById(R.id.view_updates).getVisibility());
			assertEquals(View.VISIBLE, row(1).findViewById(R.id.view_updates).getVisibility());
			row(1).findViewById(R.id.watch_button).performClick();
			AppRunner.settle();
			assertFalse(((CheckBox) row(1).findViewById(R.id.watch_button)).isChecked());
			assertEquals(View.GONE, row(1).findViewById(R.id.view_updates).getVisibility());
			assertNull(count(group, "Второй"));
			row(1).findViewById(R.id.fav_button).performClick();
			AppRunner.settle();
			assertEquals(android.R.drawable.star_big_on, resId((ImageView) row(1).findViewById(R.id.fav_button)));
			assertEquals("", count(group, "Второй"));

			row(0).findViewById(R.id.delete_button).performClick();
			AppRunner.settle();
			assertEquals(Arrays.asList("Второй"), filterNames());
			assertEquals("1", count(group, "Фильтры"));
			assertNull(count(group, name));
		}
	}

	@Test
	public void buyFromMenuFailsAndLicenceStays() throws Exception {
		activity = AppRunner.start().get();
		MenuBuilder menu = menu();
		activity.onOptionsItemSelected(menu.findItem(R.id.menu_item_upgrade));
		AppRunner.settle();
		assertTrue(message().startsWith(FAILED_PURCHASE));
		assertFalse(MainActivity.licensed);
		assertNotNull(menu().findItem(R.id.menu_item_upgrade));
	}

	@Test
	public void forgedPurchasesDoNotPassLicenceCheck() throws Exception {
		activity = AppRunner.start().get();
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
		AppRunner.settle();
		assertFalse(MainActivity.licensed);
		// A purchase flow that ends with a forged result.
		activity.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "bm90IGEgc2lnbmF0dXJl"));
		AppRunner.settle();
		assertFalse(MainActivity.licensed);
		assertNotNull(menu().findItem(R.id.menu_item_upgrade));
		star(ad(0)).performClick();
		star(ad(1)).performClick();
		star(ad(2)).performClick();
		AppRunner.settle();
		assertTrue(pressYes().startsWith("В бесплатной версии"));
	}

	private Fragment top() {
		int n = ((ViewFlipper) activity.findViewById(R.id.main_view)).getChildCount();
		return activity.getSupportFragmentManager().findFragmentByTag("fragment" + (n - 1));
	}

	private ListView list() {
		return (ListView) top().getView().findViewById(R.id.gridview);
	}

	/** Row i of the page's list as the list draws it, wherever the list is scrolled to. */
	private View row(int i) {
		ListView list = list();
		return list.getAdapter().getView(i, null, list);
	}

	/** The n-th row of the list that shows an ad (with its star). */
	private View ad(int n) {
		for (int i = 0; i < list().getAdapter().getCount() - list().getFooterViewsCount(); i++) {
			View row = row(i);
			if (star(row) != null && n-- == 0) {
				return row;
			}
		}
		return null;
	}

	private static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		for (int i = 0; view.getVisibility() == View.VISIBLE && view instanceof ViewGroup
				&& i < ((ViewGroup) view).getChildCount(); i++) {
			out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		}
		return out;
	}

	private static ImageView star(View row) {
		return (ImageView) row.findViewById(R.id.favorite);
	}

	private static int resId(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	private EditText keywords() {
		View form = top().getView();
		return (EditText) form.findViewById(form.findViewById(R.id.keywords) != null ? R.id.keywords : R.id.search_text);
	}

	/** Taps a sidebar row by its group's key and its title. */
	private void sidebar(String group, String title) throws Exception {
		ExpandableListView sidebar = (ExpandableListView) activity.findViewById(R.id.list);
		int[] at = find(group, title);
		sidebar.expandGroup(at[0]);
		sidebar.performItemClick(null,
				sidebar.getFlatListPosition(ExpandableListView.getPackedPositionForChild(at[0], at[1])), 0);
		AppRunner.settle();
	}

	/** The count shown on a sidebar row, or null when there is no such row. */
	private String count(String group, String title) {
		ExpandableListView sidebar = (ExpandableListView) activity.findViewById(R.id.list);
		int[] at = find(group, title);
		if (at == null) {
			return null;
		}
		View row = sidebar.getExpandableListAdapter().getChildView(at[0], at[1], false, null, sidebar);
		return ((TextView) row.findViewById(R.id.count)).getText().toString();
	}

	private int[] find(String group, String title) {
		ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.list)).getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			for (int c = 0; group.equals(adapter.getGroup(g)) && c < adapter.getChildrenCount(g); c++) {
				if (adapter.getChild(g, c).toString().equals(title)) {
					return new int[] {g, c};
				}
			}
		}
		return null;
	}

	/** Сохранить in the search form, then in its dialog: the name suggested, the name typed, the two boxes. */
	private void save(String suggested, String name, boolean favourite, boolean watched) throws Exception {
		top().getView().findViewById(R.id.save_button).performClick();
		AppRunner.settle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText nameField = (EditText) dialog.findViewById(R.id.filter_name);
		assertEquals(suggested, nameField.getText().toString());
		if (name != null) {
			nameField.setText(name);
		}
		((CheckBox) dialog.findViewById(R.id.favorite)).setChecked(favourite);
		((CheckBox) dialog.findViewById(R.id.scheduled)).setChecked(watched);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle();
	}

	private List<String> filterNames() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount() - list().getFooterViewsCount(); i++) {
			names.add(((TextView) row(i).findViewById(R.id.filter_name)).getText().toString());
		}
		return names;
	}

	/** The shown results are those of the search word only (and there are some). */
	private void assertOnly(String word) {
		int n = 0;
		for (int i = 0; i < list().getAdapter().getCount() - list().getFooterViewsCount(); i++) {
			TextView name = (TextView) row(i).findViewById(R.id.item_name);
			if (name != null) {
				assertTrue(name.getText().toString(), name.getText().toString().contains(word));
				n++;
			}
		}
		assertTrue(n > 0);
	}

	private MenuBuilder menu() {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	private static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Presses Да on the latest dialog and returns its message. */
	private static String pressYes() throws Exception {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String text = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.settle();
		return text;
	}
}
