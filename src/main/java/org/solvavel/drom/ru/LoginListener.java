package org.solvavel.drom.ru;

/**
 * Per-account login events. LoginManager calls these on its worker thread while holding its lock.
 */
public interface LoginListener {
	
	void onLoggedIn(String account);
	void onLoginStarted(String account);
	void onLoginFailed(String account);
	void onLoggedOut(String account);
}
