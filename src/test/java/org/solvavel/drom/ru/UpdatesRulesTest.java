/*
 * Tests the rules of the background update without screens: when boot schedules the repeating
 * alarm and how the interval is clamped, how UpdaterService trims its state files, and how it
 * waits for a network. The service keeps its state in files: updated_ids holds provider|filter
 * id|ad id lines newest first, updated_items maps an ad id to its JSON, and updated_filters lists
 * filter id|provider for filters with news. runUpdater builds and starts the service once and
 * settles, so each call is one full pass.
 */
package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.solvavel.drom.ru.auto.AutoSearchFilter;
import org.solvavel.drom.ru.moto.MotoCriteria;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the background updates rest on: the interval, the state files, the caps. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesRulesTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	@Test
	public void bootSchedulesOnlyWhenOnAndTheIntervalIsClamped() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRunner.settle();
		// The on/off flag is read from the updates preferences file, not the default one; while it
		// is false, boot schedules nothing.
		assertNull("updates off: boot schedules nothing", shadowOf(alarms).peekNextScheduledAlarm());
		app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putBoolean("update_enabled", true).commit();
		prefs.edit().putString("update_interval", "30").commit();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		AppRunner.settle();
		// Thirty minutes as the alarm interval: 1 800 000 ms.
		assertEquals(30 * 60000L, shadowOf(alarms).peekNextScheduledAlarm().interval);

		// With the settings screen open, a committed interval change updates both the summary and
		// the alarm, with no settle needed.
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		prefs.edit().putBoolean("update_enabled", true).commit();
		// Each case gives the stored value, the summary and the minutes scheduled: 5 rises to 10,
		// 240 falls to 180, a non-number counts as 10, and 150 is shown as 2 часа but scheduled as
		// 150.
		String[][] cases = {{"5", "5 минут", "10"}, {"45", "45 минут", "45"}, {"150", "2 часа", "150"},
				{"240", "4 часа", "180"}, {"soon", "10 минут", "10"}};
		for (String[] c : cases) {
			prefs.edit().putString("update_interval", c[0]).commit();
			assertEquals(c[1], settings.findPreference("update_interval").getSummary().toString());
			assertEquals(c[0], Long.parseLong(c[2]) * 60000, shadowOf(alarms).peekNextScheduledAlarm().interval);
		}
	}

	@Test
	public void stateFilesKeepFiftyNewestIdsAndDropUnwatchedOnes() throws Exception {
		AppRunner.start();
		AutoSearchFilter toyota = new AutoSearchFilter();
		toyota.brandName = "toyota";
		AppRunner.provider("auto").getFilterStore().addFilter(toyota, "Тойоты", false, true);
		AppRunner.provider("moto").getFilterStore().addFilter(new MotoCriteria(), "Мото", false, true);
		String auto = AppRunner.provider("auto").getFilterStore().getFilters()[0].id;
		String moto = AppRunner.provider("moto").getFilterStore().getFilters()[0].id;
		// Kept from earlier runs: 50 ids of the auto filter, newest first, and ids of a filter and a
		// provider no longer watched.
		StringBuilder ids = new StringBuilder("moto|gone|m1\nboats|b|b1\n");
		StringBuilder items = new StringBuilder("m1|{}\nb1|{}\n");
		// Fifty old ids fill the auto filter's cap, so every new id pushes the oldest out.
		for (int i = 0; i < 50; i++) {
			ids.append("auto|" + auto + "|old" + i + "\n");
			items.append("old" + i + "|{\"id\":" + i + "}\n");
		}
		AppRunner.write("updated_ids", ids.toString());
		AppRunner.write("updated_items", items.toString());
		prefs.edit().putBoolean("update_enabled", true).putBoolean("update_ignore_pinned", true).commit();

		runUpdater();
		List<String> autoIds = lines("updated_ids", "auto|" + auto + "|");
		// Three new ids come first and old0 to old46 follow, so old47 to old49 were dropped to
		// keep 50.
		assertEquals(50, autoIds.size());
		assertEquals("http://vladivostok.drom.ru/toyota/corolla/10001.html", autoIds.get(0));
		assertEquals("http://moscow.drom.ru/toyota/corolla/10005.html", autoIds.get(1));
		assertEquals("http://novosibirsk.drom.ru/toyota/camry/10007.html", autoIds.get(2));
		assertEquals("old46", autoIds.get(49));
		List<String> motoIds = lines("updated_ids", "moto|" + moto + "|");
		assertEquals(7, motoIds.size());
		// 5003 is a pinned bulletin and update_ignore_pinned is on, so it is left out.
		assertFalse(motoIds.toString().contains("/5003."));
		// 57 = 50 auto + 7 moto; the lines of the gone filter and of the boats provider were
		// dropped.
		assertEquals(57, AppRunner.lines("updated_ids").size());
		List<String> stored = AppRunner.lines("updated_items");
		autoIds.addAll(motoIds);
		for (String id : autoIds) {
			assertTrue(id, stored.stream().anyMatch(line -> line.startsWith(id + "|{")));
		}
		// updated_items keeps JSON only for ids still listed: old46 stays, old47 and m1 go.
		assertTrue(stored.contains("old46|{\"id\":46}"));
		assertFalse(stored.contains("old47|{\"id\":47}") || stored.contains("m1|{}"));
		assertTrue(AppRunner.lines("updated_filters").containsAll(Arrays.asList(auto + "|auto", moto + "|moto")));

		// Nothing is newer than the newest kept ads: no line changes, no filter is marked.
		AppRunner.write("updated_filters", "");
		List<String> before = AppRunner.lines("updated_ids");
		runUpdater();
		assertEquals(before, AppRunner.lines("updated_ids"));
		assertEquals(0, AppRunner.lines("updated_filters").size());
	}

	@Test
	public void withoutNetworkTheUpdaterWaitsForConnectivity() throws Exception {
		AppRunner.start();
		MotoCriteria cheap = new MotoCriteria();
		cheap.priceMax = 40000;
		AppRunner.provider("moto").getFilterStore().addFilter(cheap, "Дешёвые", false, true);
		prefs.edit().putBoolean("update_enabled", true).commit();
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The active network is kept so it can be restored after the offline pass.
		shadowOf(cm).setActiveNetworkInfo(null);

		runUpdater();
		// Without a network the pass writes no state file at all.
		assertFalse(app.getFileStreamPath("updated_ids").exists());
		shadowOf(cm).setActiveNetworkInfo(network);
		// The connectivity broadcast is what restarts the update; the cheap moto filter then gets
		// three ids.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppRunner.settle();
		assertEquals(3, AppRunner.lines("updated_ids").size());
	}

	private void runUpdater() throws Exception {
		// One pass: flags 0 and start id 1.
		Robolectric.buildService(UpdaterService.class).create().startCommand(0, 1);
		AppRunner.settle();
	}

	/**
	 * Returns what follows the prefix in each matching line, in file order.
	 */
	private List<String> lines(String name, String prefix) throws Exception {
		List<String> out = new ArrayList<String>();
		for (String line : AppRunner.lines(name)) {
			if (line.startsWith(prefix)) {
				out.add(line.substring(prefix.length()));
			}
		}
		return out;
	}
}
