/*
 * Base for per-site sign-in: login returns success as a boolean and receives a Bundle, logout
 * takes no arguments.
 */
package org.solvavel.drom.ru;

import android.os.Bundle;

public abstract class Authenticator {
	
	public Authenticator() {
		// empty superclass constructor
	}
	
	public abstract boolean login(String login, String password, Bundle bundle);
	
	public abstract void logout();
}
