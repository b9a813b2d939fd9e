package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules logging in rests on: LoginManager's queue and states, the authenticators' success checks. */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

	@Test
	public void theWorkerRunsTheNewestRequestOfEachAccountInTurn() throws Exception {
		LoginManager manager = fresh();
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		manager.addListener(new LoginListener() {
			public void onLoggedIn(String account) { events.add("in " + account); }
			public void onLoginStarted(String account) { events.add("start " + account); }
			public void onLoginFailed(String account) { events.add("failed " + account); }
			public void onLoggedOut(String account) { events.add("out " + account); }
		});
		manager.requestLogin("auto", "demo", "wrong");
		manager.requestLogin("moto", "biker", "moto123");
		manager.requestLogin("auto", "demo", "demo123");
		manager.logout("moto");
		manager.requestLogin("auto", "demo", "wrong");
		assertEquals(LoginState.IN_PROGRESS_LOGIN, LoginManager.getState("auto"));
		assertEquals(LoginState.IN_PROGRESS_LOGOUT, LoginManager.getState("moto"));
		assertEquals(LoginState.LOGGED_OUT, LoginManager.getState("other"));
		assertNull(LoginManager.getBundle("auto"));

		manager.start();
		for (int i = 0; i < 200 && events.size() < 4; i++) {
			Thread.sleep(25);
		}
		manager.interrupt();
		assertEquals("[start moto, out moto, start auto, failed auto]", events.toString());
		assertEquals(LoginState.LOGGED_OUT, LoginManager.getState("auto"));
		assertEquals(LoginState.LOGGED_OUT, LoginManager.getState("moto"));
	}

	@Test
	public void authenticatorsSucceedOnlyOnTheAccountPageAndShareItsCookies() throws Exception {
		fresh();
		for (String[] a : AppRunner.ACCOUNTS) {
			Authenticator session = AppRunner.provider(a[0]).getAuthenticator();
			Bundle counts = new Bundle();
			assertFalse(session.login(a[1], "wrong", counts));
			assertFalse(session.login("nobody", a[2], counts));
			assertTrue(counts.isEmpty());
			assertTrue(session.login(a[1], a[2], counts));
			if (a[0].equals("auto")) {
				// The profile page's counts of the user's active and archived ads.
				assertEquals("2", counts.getString("active_listings"));
				assertEquals("2", counts.getString("archive_listings"));
			}
			// The site sets the session for its whole domain: every host below it sends it.
			assertTrue(cookies("http://vladivostok.drom.ru/").contains("auth_" + a[0]));
			session.logout();
			assertFalse(cookies("http://auto.drom.ru/").contains("auth_" + a[0]));
		}
	}

	private static String cookies(String url) {
		List<String> names = new ArrayList<String>();
		for (HttpCookie cookie : CookieHolder.cookieStore.get(URI.create(url))) {
			if (!cookie.getValue().isEmpty()) {
				names.add(cookie.getName());
			}
		}
		return names.toString();
	}

	/** A new, idle LoginManager and registry, no cookies, the site's stand-in up. */
	private static LoginManager fresh() throws Exception {
		AppRunner.fresh();
		ProviderRegistry.setAppContext(RuntimeEnvironment.getApplication());
		return LoginManager.getInstance();
	}
}
