/*
 * Runs one background thread that works through login and logout requests per account, calling
 * each site's Authenticator and tracking per-account state, result Bundles and listeners. Callers
 * queue work through requestLogin or logout, which drop any queued request for the same account,
 * set an in-progress state and wake the thread; run takes requests one at a time, authenticates
 * outside the lock, then records the final state and notifies listeners under the lock.
 * Credentials and the auto-login flag live in the default SharedPreferences under keys built from
 * the account name. getInstance must have created the singleton before getState or getBundle are
 * called, since they lock on it.
 */
package org.solvavel.drom.ru;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LoginManager extends Thread {
	
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static LoginManager instance = null;
	
	public static LoginManager getInstance() {
		if (instance == null)
			instance = new LoginManager();
		return instance;
	}
	
	/**
	 * Accounts with no recorded state report LOGGED_OUT; the map is read under the singleton's
	 * monitor, the same lock the worker holds while updating it.
	 */
	public static LoginState getState(String account) {
		synchronized (instance) {
			return instance.states.containsKey(account) ?
					(LoginState)instance.states.get(account) : LoginState.LOGGED_OUT;
		}
	}
	
	/**
	 * Keys follow the pattern pref_<account>_login; commit writes synchronously before returning.
	 */
	public static void saveLogin(String account, String login) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				DromApplication.getAppContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pref_" + account + "_login", login);
		edit.commit();
	}
	
	public static void saveAutoLogin(String account, boolean auto) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				DromApplication.getAppContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("pref_" + account + "_auto_login", auto);
		edit.commit();
	}
	
	/**
	 * Null until the worker has begun a request for this account; after that the same Bundle is
	 * cleared and handed to the authenticator on each new attempt.
	 */
	public static Bundle getBundle(String account) {
		synchronized (instance) {
			return instance.bundles.containsKey(account) ? (Bundle)instance.bundles.get(account) : null;
		}
	}
	
	/**
	 * Starting the thread also triggers the auto-login pass at the top of run.
	 */
	public static void ensureRunning() {
		if (!LoginManager.getInstance().isAlive())
			LoginManager.getInstance().start();
	}
	
	public static void savePassword(String account, String password) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				DromApplication.getAppContext());
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pref_" + account + "_password", password);
		edit.commit();
	}
	
	/**
	 * Defaults to false when the flag was never saved.
	 */
	public static boolean loadAutoLogin(String account) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				DromApplication.getAppContext());
		return prefs.getBoolean("pref_" + account + "_auto_login", false);
	}
	
	public static String loadLogin(String account) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				DromApplication.getAppContext());
		return prefs.getString("pref_" + account + "_login", "");
	}
	
	public static String loadPassword(String account) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
				DromApplication.getAppContext());
		return prefs.getString("pref_" + account + "_password", "");
	}

	/**
	 * Raw collections: listeners holds LoginListener, states maps account to LoginState, bundles
	 * maps account to Bundle, and pendingLogins is a first-in-first-out queue of PendingLogin; all
	 * are guarded by this object's monitor.
	 */
	protected final List listeners = new ArrayList();
	protected final Map states = new HashMap();
	protected final Map bundles = new HashMap();
	final List pendingLogins = new ArrayList();
	
	/**
	 * A null login marks the request as a logout. Any queued request for the same account is
	 * removed first, so only the latest one per account waits; e.g. two quick logins for "auto"
	 * leave a single queued entry. notify wakes the worker if it is waiting.
	 */
	public synchronized void requestLogin(String accountType, String login, String password) {
		final PendingLogin request = new PendingLogin();
		request.login = login;
		request.password = password;
		request.accountId = accountType;
		for (Iterator iter = pendingLogins.iterator(); iter.hasNext();) {
			PendingLogin current = (PendingLogin)iter.next();
			if (current.accountId.equals(accountType))
				iter.remove();
		}
		states.put(accountType, login == null ? LoginState.IN_PROGRESS_LOGOUT :
			LoginState.IN_PROGRESS_LOGIN);
		pendingLogins.add(request);
		this.notify();
	}
	
	public synchronized void addListener(LoginListener listener) {
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}
	
	/**
	 * Removes by index, so only the first matching entry goes; addListener already keeps
	 * duplicates and null out.
	 */
	public synchronized void removeListener(LoginListener listener) {
		if (listeners.contains(listener)) {
			int index = listeners.indexOf(listener);
			if (index >= 0)
				listeners.remove(index);
		}
	}
	
	/**
	 * Listeners run on the calling thread while this monitor is held, so a listener that blocks
	 * stalls requestLogin and every state or Bundle query.
	 */
	protected synchronized void notifyLoggedIn(String account) {
		for (Iterator i = listeners.iterator(); i.hasNext();)
			((LoginListener)i.next()).onLoggedIn(account);
	}

	protected synchronized void notifyLoginFailed(String account) {
		for (Iterator i = listeners.iterator(); i.hasNext();)
			((LoginListener)i.next()).onLoginFailed(account);
	}

	protected synchronized void notifyLoginStarted(String account) {
		for (Iterator i = listeners.iterator(); i.hasNext();)
			((LoginListener)i.next()).onLoginStarted(account);
	}
	
	protected synchronized void notifyLoggedOut(String account) {
		for (Iterator i = listeners.iterator(); i.hasNext();)
			((LoginListener)i.next()).onLoggedOut(account);
	}
	
	/**
	 * Queued like a login with null credentials, which run treats as a logout.
	 */
	public synchronized void logout(String account) {
		requestLogin(account, null, null);
	}
	
	@Override
	public void run() {
		// Auto-login pass: each registered provider whose flag is set has its saved credentials
		// queued before the main loop begins consuming the queue.
		for (SiteProvider provider : ProviderRegistry.getInstance().getProviders()) {
			if (loadAutoLogin(provider.getKey())) {
				String login = loadLogin(provider.getKey());
				String password = loadPassword(provider.getKey());
				requestLogin(provider.getKey(), login, password);
			}
		}
		
		while (true) {
			PendingLogin pending = null;
			synchronized (this) {
				// The oldest request is taken under the lock, which is then released so
				// requestLogin can keep queuing while this one is handled.
				if (pendingLogins.size() > 0) {
					pending = (PendingLogin)pendingLogins.get(0);
					pendingLogins.remove(0);
				}
			}
			if (pending != null) {
				synchronized (this) {
					// Each account reuses one Bundle; clearing it first keeps values from an
					// earlier attempt out of this one.
					if (!bundles.containsKey(pending.accountId))
						bundles.put(pending.accountId, new Bundle());
					((Bundle)bundles.get(pending.accountId)).clear();
					notifyLoginStarted(pending.accountId);
				}
				// The account id doubles as the ProviderRegistry key. Authentication runs outside
				// the lock, so a slow authenticator does not block requestLogin or state queries.
				SiteProvider provider = ProviderRegistry.getInstance().getProvider(pending.accountId);
				Authenticator authenticator = provider.getAuthenticator();
				boolean loginResult = false;
				// A logout always counts as success; only a login's boolean result decides between
				// LOGGED_IN and failure.
				if (pending.login == null) {
					authenticator.logout();
					loginResult = true;
				}
				else {
					loginResult = authenticator.login(
							pending.login, pending.password, (Bundle)bundles.get(pending.accountId));
				}
				synchronized (this) {
					// A request queued for the account meanwhile keeps its in-progress state.
					boolean newer = false;
					// E.g. a logout queued while a login was running leaves IN_PROGRESS_LOGOUT in
					// place, yet listeners still hear this login's outcome.
					for (Iterator iter = pendingLogins.iterator(); iter.hasNext();)
						newer |= ((PendingLogin)iter.next()).accountId.equals(pending.accountId);
					if (pending.login != null) {
						if (loginResult) {
							if (!newer) states.put(pending.accountId, LoginState.LOGGED_IN);
							notifyLoggedIn(pending.accountId);
						}
						else {
							if (!newer) states.put(pending.accountId, LoginState.LOGGED_OUT);
							notifyLoginFailed(pending.accountId);
						}
					}
					else {
						if (!newer) states.put(pending.accountId, LoginState.LOGGED_OUT);
						notifyLoggedOut(pending.accountId);
					}
				}
			}
			// The queue is checked under the same lock requestLogin holds when it adds and
			// notifies, so a request added between iterations is seen and the thread does not
			// sleep past it.
			synchronized (this) {
				if (pendingLogins.size() <= 0) {
					try {
						this.wait();
					}
					catch (InterruptedException exc) {
						// Interrupting the worker while it waits ends run.
						break;
					}
				}
			}
		}
	}
}
