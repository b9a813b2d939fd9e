/*
 * Walks the Settings screen and the full background update through the real UI. settingsScreen
 * toggles preferences by clicking their rows and checks the alarm, the summaries and their effect
 * on the main activity. watchedFiltersGetNewListings saves one watched filter per provider, fires
 * the scheduled alarm, runs the service it started, then follows the notification and the sidebar
 * marks into the new listings. tapPreference finds a row by its key, so the tests depend on keys
 * and not on row order.
 */
package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.FileObserver;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.solvavel.drom.ru.auto.AutoSearchFilter;
import org.solvavel.drom.ru.moto.MotoCriteria;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Jobs 13 and 14: the Settings screen, and watched filters checked in the background. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

	@Test
	public void settingsScreen() throws Exception {
		MainActivity main = AppRunner.start().get();
		AppRunner.menu(main, R.id.action_settings);
		// The menu item only starts an intent; the test builds SettingsActivity from that intent
		// itself.
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
		AppRunner.settle();

		tapPreference(settings, "update_enabled");
		assertTrue(app.getSharedPreferences("updates", Context.MODE_PRIVATE).getBoolean("update_enabled", false));
		// Turning updates on schedules the default interval of 10 minutes.
		assertEquals(10 * 60000L, shadowOf(alarms).peekNextScheduledAlarm().interval);

		tapPreference(settings, "update_interval");
		// The third entry of the interval list is one hour.
		AppRunner.choose(2);
		assertEquals("1 час", settings.findPreference("update_interval").getSummary().toString());
		assertEquals(60 * 60000L, shadowOf(alarms).peekNextScheduledAlarm().interval);

		tapPreference(settings, "update_enabled");
		assertFalse(app.getSharedPreferences("updates", Context.MODE_PRIVATE).getBoolean("update_enabled", true));
		// Turning updates off cancels the alarm.
		assertNull(shadowOf(alarms).peekNextScheduledAlarm());

		tapPreference(settings, "pref_traffic");
		AppRunner.choose(2);
		assertEquals("Никогда", settings.findPreference("pref_traffic").getSummary().toString());
		AppRunner.sidebar(main, "auto", "Все объявления");
		View row = AppRunner.row(main, 0);
		// With traffic set to Никогда, rows ask for the ttn_140_ thumbnail, which the image view
		// holds as its tag.
		assertTrue(row.findViewById(R.id.thumbnail).getTag().toString().contains("/ttn_140_"));

		tapPreference(settings, "pref_confirm_exit");
		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		main.onBackPressed();
		assertTrue(main.isFinishing());
		// With exit confirmation now off, back finishes the activity at once, and the latest
		// dialog is still the one shown before.
		assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void watchedFiltersGetNewListings() throws Exception {
		MainActivity main = AppRunner.start().get();
		AutoSearchFilter toyota = new AutoSearchFilter();
		toyota.brandName = "toyota";
		AppRunner.provider("auto").getFilterStore().addFilter(toyota, "Тойоты", false, true);
		MotoCriteria cheap = new MotoCriteria();
		cheap.priceMax = 40000;
		AppRunner.provider("moto").getFilterStore().addFilter(cheap, "Дешёвые", true, true);
		AppRunner.menu(main, R.id.action_settings);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		tapPreference(settings, "update_enabled");
		tapPreference(settings, "update_ignore_upped");
		tapPreference(settings, "update_vibrate");
		settings.finish();

		// Fires the alarm's PendingIntent by hand; other services may have been started first, so
		// the queue is drained up to the UpdaterService intent.
		shadowOf(alarms).peekNextScheduledAlarm().operation.send();
		AppRunner.settle();
		Intent service;
		do {
			service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		} while (!service.filterEquals(new Intent(app, UpdaterService.class)));
		ServiceController<UpdaterService> run = Robolectric.buildService(UpdaterService.class, service).create()
				.startCommand(0, 1);
		AppRunner.settle();
		// The service stops itself at the end of its pass.
		assertTrue(shadowOf(run.get()).isStoppedBySelf());
		// As the system does then; the open app's process lives on.
		run.destroy();
		// Ending the service leaves the process alive.
		assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(nm).getNotification(1);
		assertEquals("Новые объявления!", note.extras.getString(Notification.EXTRA_TEXT));
		// Three values in the vibration pattern, because update_vibrate was switched on.
		assertEquals(3, note.vibrate.length);
		// Tapping the notification opens MainActivity.
		Intent opened = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
		// The system tells the sidebar that updated_filters was written (Robolectric's FileObserver
		// passes on no CLOSE_WRITE).
		Field watcher = SidebarFragment.class.getDeclaredField("watcher");
		watcher.setAccessible(true);
		Fragment sidebarFragment = main.getSupportFragmentManager().findFragmentByTag("Sidebar");
		((FileObserver) watcher.get(sidebarFragment)).onEvent(FileObserver.CLOSE_WRITE, "updated_filters");
		AppRunner.settle();

		// The + marks a filter with news and 1/1 counts updated saved filters; updated_filters is
		// emptied once read.
		assertEquals("Дешёвые +", AppRunner.sidebarRow(main, "moto", "Дешёвые"));
		assertEquals("Фильтры 1/1", AppRunner.sidebarRow(main, "moto", "Фильтры"));
		assertEquals(0, app.getFileStreamPath("updated_filters").length());
		AppRunner.sidebar(main, "moto", "Дешёвые");
		// Opening the filter shows its new listings and clears its mark, leaving Фильтры 1.
		assertEquals("Новые объявления", main.getSupportActionBar().getSubtitle());
		assertEquals(Arrays.asList("Шлем AGV K3", "Глушитель для Honda CBR", "Honda Dio"), AppRunner.listed(main));
		assertEquals("Дешёвые", AppRunner.sidebarRow(main, "moto", "Дешёвые"));
		assertEquals("Фильтры 1", AppRunner.sidebarRow(main, "moto", "Фильтры"));

		AppRunner.sidebar(main, "auto", "Фильтры");
		View row = AppRunner.row(main, 0);
		TextView name = (TextView) row.findViewById(R.id.filter_name);
		assertEquals("Тойоты", name.getText().toString());
		// The auto filter is marked updated without being opened: a bold name and a visible
		// view_updates button.
		assertTrue((name.getPaintFlags() & Paint.FAKE_BOLD_TEXT_FLAG) != 0);
		assertTrue(row.findViewById(R.id.view_updates).getVisibility() == View.VISIBLE);
		row.findViewById(R.id.view_updates).performClick();
		AppRunner.settle();
		// The upped Corolla of 2015 is skipped as set.
		assertEquals(Arrays.asList("Toyota Camry", "Toyota Corolla", "Toyota Camry"), AppRunner.listed(main));
		// Viewing the updates clears the updated flag in the store.
		assertFalse(AppRunner.provider("auto").getFilterStore().getFilters()[0].updated);
	}

	/**
	 * Clicks every row whose preference has the key, then settles; a key that matches nothing
	 * clicks nothing, and only the later asserts fail.
	 */
	private static void tapPreference(SettingsActivity settings, String key) throws Exception {
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, adapter.getItemId(i));
			}
		}
		AppRunner.settle();
	}
}
