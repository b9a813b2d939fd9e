/*
 * Tests LoginManager's worker thread and per-account states directly, without screens. Requests
 * are queued before start(), so states can be read while nothing runs. The worker is then started,
 * polled for up to 200 × 25 ms until the expected events arrive, and interrupted. Callbacks come
 * from the worker thread, so the listener records them in a synchronized list.
 */
package org.solvavel.drom.ru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules logging in rests on: LoginManager's queue and states. */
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
		// Five requests in all. Auto's password attempts collapse to the newest one, and moto's
		// login is replaced by its logout. Moto is handled first because its newest request came
		// before auto's newest.
		manager.requestLogin("auto", "demo", "wrong");
		manager.requestLogin("moto", "biker", "moto123");
		manager.requestLogin("auto", "demo", "demo123");
		manager.logout("moto");
		manager.requestLogin("auto", "demo", "wrong");
		// States change as soon as a request is queued, before the worker runs, and auto has no
		// bundle yet.
		assertEquals(LoginState.IN_PROGRESS_LOGIN, LoginManager.getState("auto"));
		assertEquals(LoginState.IN_PROGRESS_LOGOUT, LoginManager.getState("moto"));
		assertEquals(LoginState.LOGGED_OUT, LoginManager.getState("other"));
		assertNull(LoginManager.getBundle("auto"));

		manager.start();
		for (int i = 0; i < 200 && events.size() < 4; i++) {
			Thread.sleep(25);
		}
		manager.interrupt();
		// demo123 is never tried: auto fails with the newest, wrong password and ends logged out.
		assertEquals("[start moto, out moto, start auto, failed auto]", events.toString());
		assertEquals(LoginState.LOGGED_OUT, LoginManager.getState("auto"));
		assertEquals(LoginState.LOGGED_OUT, LoginManager.getState("moto"));
	}

	@Test
	public void aLogoutOrAScreenComingDuringAnAttemptIsKept() throws Exception {
		final LoginManager manager = fresh();
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final LoginListener screen = new LoginListener() {
			public void onLoggedIn(String account) { }
			public void onLoginStarted(String account) { }
			public void onLoginFailed(String account) { }
			public void onLoggedOut(String account) { events.add("screen: out"); }
		};
		manager.addListener(new LoginListener() {
			public void onLoginStarted(String account) {
				events.add("start");
				// Only on the first start, a logout is requested from inside the callback, while
				// the attempt is still running.
				if (events.size() == 1) {
					manager.logout(account); // Выйти, pressed while logging in
				}
			}
			public void onLoggedIn(String account) {
				// The login succeeds but already reads IN_PROGRESS_LOGOUT, because the logout is
				// queued.
				events.add("in, now " + LoginManager.getState(account));
				// A listener is added from another thread during the callback, with a wait of up
				// to 500 ms. The final "screen: out" shows that it is kept and receives the later
				// logout.
				Thread opening = new Thread(() -> manager.addListener(screen));
				opening.start();
				try {
					opening.join(500);
				} catch (InterruptedException e) {
				}
			}
			public void onLoginFailed(String account) { events.add("failed"); }
			public void onLoggedOut(String account) { events.add("out"); }
		});
		manager.requestLogin("auto", "demo", "demo123");
		manager.start();
		for (int i = 0; i < 200 && events.size() < 6; i++) {
			Thread.sleep(25);
		}
		manager.interrupt();
		// The second start is the queued logout, which both listeners see.
		assertEquals("[start, in, now IN_PROGRESS_LOGOUT, start, out, screen: out]", events.toString());
		assertEquals(LoginState.LOGGED_OUT, LoginManager.getState("auto"));
	}

	/** A new, idle LoginManager and registry, no cookies, the site's stand-in up. */
	private static LoginManager fresh() throws Exception {
		AppRunner.fresh();
		// The registry gets the application context before LoginManager is obtained.
		ProviderRegistry.setAppContext(RuntimeEnvironment.getApplication());
		return LoginManager.getInstance();
	}
}
