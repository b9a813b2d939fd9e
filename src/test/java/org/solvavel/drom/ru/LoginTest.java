package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.solvavel.drom.ru.auto.AutoFragment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

/** Job 11: log in and out per group from the sidebar, remembered credentials, auto-login, own ads. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static final String[][] ACCOUNTS = {{"auto", "demo", "demo123"}, {"moto", "biker", "moto123"}};

	@Test
	public void logsInAndOutFromTheSidebar() throws Exception {
		MainActivity activity = AppRunner.start().get();
		for (String[] a : ACCOUNTS) {
			tap(activity, a[0], "Войти");
			submit(a[1], "wrong", false, false);
			AppRunner.settle();
			assertEquals("Войти", row(activity, a[0], 0));

			tap(activity, a[0], "Войти");
			// The stand-in answers under this lock: while it is held the login stays under way.
			synchronized (siteLock()) {
				submit(a[1], a[2], false, false);
				for (int i = 0; i < 100 && !row(activity, a[0], 0).startsWith("Вход"); i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					Thread.sleep(20);
				}
				assertEquals("Вход ... (progress)", row(activity, a[0], 0));
			}
			AppRunner.settle();
			assertEquals("Выйти", row(activity, a[0], 0));

			tap(activity, a[0], "Выйти");
			assertEquals("Войти", row(activity, a[0], 0));
		}
	}

	@Test
	public void remembersCredentialsAndLogsInByItselfAtTheNextStart() throws Exception {
		ActivityController<MainActivity> first = AppRunner.start();
		tap(first.get(), "auto", "Войти");
		submit("demo", "demo123", true, true);
		tap(first.get(), "moto", "Войти");
		submit("biker", "moto123", true, false);
		AppRunner.settle();
		first.pause().stop().destroy();

		MainActivity activity = AppRunner.start().get();
		assertEquals("Выйти", row(activity, "auto", 0));
		assertEquals("Войти", row(activity, "moto", 0));
		tap(activity, "auto", "Выйти");
		for (String[] a : ACCOUNTS) {
			tap(activity, a[0], "Войти");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(a[1], ((EditText) dialog.findViewById(R.id.login)).getText().toString());
			assertEquals(a[2], ((EditText) dialog.findViewById(R.id.password)).getText().toString());
			assertTrue(((CheckBox) dialog.findViewById(R.id.remember)).isChecked());
			assertEquals(a[0].equals("auto"), ((CheckBox) dialog.findViewById(R.id.auto_login)).isChecked());
			dialog.dismiss();
		}
	}

	@Test
	public void ownAdsOpenFromTheSidebarWhenLoggedIn() throws Exception {
		MainActivity activity = AppRunner.start().get();
		tap(activity, "auto", "Войти");
		submit("demo", "demo123", false, false);
		AppRunner.settle();
		assertEquals("Активные 2", row(activity, "auto", "Активные"));
		assertEquals("Архив 2", row(activity, "auto", "Архив"));

		tap(activity, "auto", "Активные");
		assertEquals("Мои актуальные объявления", activity.getSupportActionBar().getSubtitle());
		List<String> active = AppRunner.texts(top(activity, AutoFragment.class).getView());
		assertTrue(active.toString(), active.contains("Toyota Corolla") && active.contains("2008 г"));
		assertTrue(active.toString(), active.contains("Honda Civic") && active.contains("2006 г"));
		assertFalse(active.toString(), active.contains("Toyota Camry"));

		tap(activity, "auto", "Архив");
		assertEquals("Архив моих объявлений", activity.getSupportActionBar().getSubtitle());
		List<String> archive = AppRunner.texts(top(activity, AutoFragment.class).getView());
		assertTrue(archive.toString(), archive.contains("Honda Civic") && archive.contains("2000 г"));
		assertTrue(archive.toString(), archive.contains("Nissan Note") && archive.contains("2007 г"));
		assertFalse(archive.toString(), archive.contains("Toyota Corolla"));
	}

	private static void submit(String login, String password, boolean remember, boolean auto) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.login)).setText(login);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		((CheckBox) dialog.findViewById(R.id.remember)).setChecked(remember);
		((CheckBox) dialog.findViewById(R.id.auto_login)).setChecked(auto);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The site's stand-in answers each request under this lock. */
	private static Object siteLock() throws Exception {
		Field recs = site.SiteServer.class.getDeclaredField("recs");
		recs.setAccessible(true);
		return recs.get(null);
	}

	private static <T extends Fragment> T top(MainActivity activity, Class<T> type) {
		ViewGroup pages = (ViewGroup) activity.findViewById(R.id.main_view);
		Fragment top = activity.getSupportFragmentManager().findFragmentByTag("fragment" + (pages.getChildCount() - 1));
		assertEquals(type, top.getClass());
		return type.cast(top);
	}

	/** Taps the group's sidebar row that shows the text. */
	private static void tap(MainActivity activity, String group, String text) throws Exception {
		ExpandableListView list = sidebar(activity);
		long row = ExpandableListView.getPackedPositionForChild(group(list, group), child(list, group, text));
		list.performItemClick(null, list.getFlatListPosition(row), 0);
		AppRunner.settle();
	}

	private static String row(MainActivity activity, String group, String text) {
		return row(activity, group, child(sidebar(activity), group, text));
	}

	/** The group's row as the sidebar draws it: its text, then its count or "(progress)" while its bar spins. */
	private static String row(MainActivity activity, String group, int child) {
		ExpandableListView list = sidebar(activity);
		View row = list.getExpandableListAdapter().getChildView(group(list, group), child, false, null, list);
		String text = ((TextView) row.findViewById(R.id.text)).getText().toString();
		TextView count = (TextView) row.findViewById(R.id.count);
		if (count.getVisibility() == View.VISIBLE && count.getText().length() > 0) {
			text += " " + count.getText();
		}
		return row.findViewById(R.id.login_progress).getVisibility() == View.VISIBLE ? text + " (progress)" : text;
	}

	private static int group(ExpandableListView list, String group) {
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			if (list.getExpandableListAdapter().getGroup(g).equals(group)) {
				return g;
			}
		}
		throw new AssertionError(group);
	}

	private static int child(ExpandableListView list, String group, String text) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		int g = group(list, group);
		for (int c = 0; c < adapter.getChildrenCount(g); c++) {
			if (adapter.getChild(g, c).toString().equals(text)) {
				return c;
			}
		}
		throw new AssertionError(text + " not in " + group);
	}

	private static ExpandableListView sidebar(MainActivity activity) {
		((DrawerLayout) activity.findViewById(R.id.layout_wrapper_with_drawer)).openDrawer(Gravity.START);
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.list);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			list.expandGroup(g);
		}
		return list;
	}
}
