/*
 * Drives the login dialog from the sidebar and checks the sidebar rows it changes. Each test
 * starts MainActivity through AppRunner, opens the dialog by tapping a group's row, fills and
 * confirms it with submit, then settles before reading rows back. Rows of AppRunner.ACCOUNTS are
 * used as group name, login and password in that order, and the restart test expects the auto
 * group to have auto-login on. The cookie test and the restart test depend on state that outlives
 * a single step: cookies in CookieHolder, and credentials saved while the first activity lived.
 */
package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.solvavel.drom.ru.auto.MyAdsFragment;

import java.time.Duration;
import java.util.List;

/** Job 11: log in and out per group from the sidebar, remembered credentials, auto-login, own ads. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Test
	public void logsInAndOutFromTheSidebar() throws Exception {
		MainActivity activity = AppRunner.start().get();
		// Each account is first tried with a wrong password, which must leave its row at Войти,
		// and then with its own password.
		for (String[] a : AppRunner.ACCOUNTS) {
			AppRunner.sidebar(activity, a[0], "Войти");
			// Both checkboxes stay unchecked here; only the restart test sets them.
			submit(a[1], "wrong", false, false);
			AppRunner.settle();
			assertEquals("Войти", AppRunner.sidebarRow(activity, a[0], 0));

			AppRunner.sidebar(activity, a[0], "Войти");
			// The stand-in answers under this lock: while it is held the login stays under way.
			synchronized (AppRunner.siteLock()) {
				submit(a[1], a[2], false, false);
				// Polls at most 100 times, each time idling the main looper for 50 ms of virtual
				// time and sleeping 20 ms of real time so the background login can post its label:
				// about 5 s of virtual time at most before the assert decides.
				for (int i = 0; i < 100 && !AppRunner.sidebarRow(activity, a[0], 0).startsWith("Вход"); i++) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
					Thread.sleep(20);
				}
				// Checked while the lock is still held, so the login cannot have finished yet and
				// replaced the progress label.
				assertEquals("Вход ... (progress)", AppRunner.sidebarRow(activity, a[0], 0));
			}
			// Leaving the synchronized block lets the answer through, and settling then lets the
			// row turn to Выйти.
			AppRunner.settle();
			assertEquals("Выйти", AppRunner.sidebarRow(activity, a[0], 0));

			// Logout needs no settle: the row must read Войти right after the tap.
			AppRunner.sidebar(activity, a[0], "Выйти");
			assertEquals("Войти", AppRunner.sidebarRow(activity, a[0], 0));
		}
	}

	@Test
	public void logoutEndsASessionWhoseCookieIsSecure() throws Exception {
		MainActivity activity = AppRunner.start().get();
		// One login page per group, in the same order as AppRunner.ACCOUNTS, so pages[g] belongs
		// to ACCOUNTS[g].
		String[] pages = {"https://www.drom.ru/myreg.php", "https://moto.drom.ru/sign"};
		for (int g = 0; g < pages.length; g++) {
			String[] a = AppRunner.ACCOUNTS[g];
			AppRunner.sidebar(activity, a[0], "Войти");
			submit(a[1], a[2], false, false);
			AppRunner.settle();
			// Marked secure, as a site sends it over https: only an https request carries it.
			String name = "auth_" + a[0];
			// Pulls the value of the group's auth cookie out of the header string the cookie
			// manager returns for the page: the regex keeps what follows name= up to the next
			// semicolon.
			String session = CookieHolder.cookieManager.getCookie(pages[g]).replaceAll(".*" + name + "=([^;]*).*", "$1");
			// The same value is written back for the page and for the bare drom.ru host, so logout
			// has to end the session even when the cookie is scoped this way.
			for (String host : new String[] {pages[g], "https://drom.ru/"}) {
				CookieHolder.cookieManager.setCookie(host, name + "=" + session + "; path=/; secure");
			}
			AppRunner.sidebar(activity, a[0], "Выйти");
			// Requests the page with the old session value; a password field in the answer means
			// the session no longer logs in, so logout ended it on the site and did not only drop
			// the cookie.
			assertFalse(Jsoup.connect(pages[g]).cookie(name, session).get().select("input[type=password]").isEmpty());
		}
	}

	@Test
	public void remembersCredentialsAndLogsInByItselfAtTheNextStart() throws Exception {
		ActivityController<MainActivity> first = AppRunner.start();
		AppRunner.sidebar(first.get(), "auto", "Войти");
		// auto is saved with remember and auto-login; moto below with remember only.
		submit("demo", "demo123", true, true);
		AppRunner.sidebar(first.get(), "moto", "Войти");
		submit("biker", "moto123", true, false);
		AppRunner.settle();
		// The first activity is destroyed before the second starts, so the second can only know
		// what was saved.
		first.pause().stop().destroy();

		MainActivity activity = AppRunner.start().get();
		// Only auto logs itself in, since only it had auto-login checked; moto stays at Войти.
		assertEquals("Выйти", AppRunner.sidebarRow(activity, "auto", 0));
		assertEquals("Войти", AppRunner.sidebarRow(activity, "moto", 0));
		// auto is logged out first so that its Войти row opens the dialog just as moto's does.
		AppRunner.sidebar(activity, "auto", "Выйти");
		for (String[] a : AppRunner.ACCOUNTS) {
			AppRunner.sidebar(activity, a[0], "Войти");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// The dialog comes prefilled with the saved login and password, remember ticked for
			// both groups and auto-login only for auto.
			assertEquals(a[1], ((EditText) dialog.findViewById(R.id.login)).getText().toString());
			assertEquals(a[2], ((EditText) dialog.findViewById(R.id.password)).getText().toString());
			assertTrue(((CheckBox) dialog.findViewById(R.id.remember)).isChecked());
			assertEquals(a[0].equals("auto"), ((CheckBox) dialog.findViewById(R.id.auto_login)).isChecked());
			// Dismissed before the next group opens its own dialog.
			dialog.dismiss();
		}
	}

	@Test
	public void ownAdsOpenFromTheSidebarWhenLoggedIn() throws Exception {
		MainActivity activity = AppRunner.start().get();
		AppRunner.sidebar(activity, "auto", "Войти");
		submit("demo", "demo123", false, false);
		AppRunner.settle();
		// After login the rows show the own-ad counts: two active and two archived for the demo
		// account.
		assertEquals("Активные 2", AppRunner.sidebarRow(activity, "auto", "Активные"));
		assertEquals("Архив 2", AppRunner.sidebarRow(activity, "auto", "Архив"));

		// Tapping Активные puts MyAdsFragment on top and sets the subtitle.
		AppRunner.sidebar(activity, "auto", "Активные");
		assertEquals("Мои актуальные объявления", activity.getSupportActionBar().getSubtitle());
		assertEquals(MyAdsFragment.class, AppRunner.top(activity).getClass());
		// Name and year come back as separate texts, so each check pairs them only loosely.
		List<String> active = AppRunner.texts(activity);
		assertTrue(active.toString(), active.contains("Toyota Corolla") && active.contains("2008 г"));
		assertTrue(active.toString(), active.contains("Honda Civic") && active.contains("2006 г"));
		// Toyota Camry heads the general listing but must not be among this account's active ads.
		assertFalse(active.toString(), active.contains("Toyota Camry"));

		AppRunner.sidebar(activity, "auto", "Архив");
		assertEquals("Архив моих объявлений", activity.getSupportActionBar().getSubtitle());
		assertEquals(MyAdsFragment.class, AppRunner.top(activity).getClass());
		List<String> archive = AppRunner.texts(activity);
		// Honda Civic is in both lists, with 2006 among the active ads and 2000 in the archive,
		// while Corolla is active only.
		assertTrue(archive.toString(), archive.contains("Honda Civic") && archive.contains("2000 г"));
		assertTrue(archive.toString(), archive.contains("Nissan Note") && archive.contains("2007 г"));
		assertFalse(archive.toString(), archive.contains("Toyota Corolla"));
	}

	/**
	 * Fills the most recently shown dialog, which has to be the one the preceding sidebar tap
	 * opened, and presses its positive button; callers settle afterwards when they need the
	 * outcome.
	 */
	private static void submit(String login, String password, boolean remember, boolean auto) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.login)).setText(login);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		((CheckBox) dialog.findViewById(R.id.remember)).setChecked(remember);
		((CheckBox) dialog.findViewById(R.id.auto_login)).setChecked(auto);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** The site's stand-in answers each request under this lock. */
}
