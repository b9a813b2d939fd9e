/*
 * Per-account login status; the two in-progress values mark a request that is queued or running.
 */
package org.solvavel.drom.ru;

public enum LoginState {
	
	LOGGED_IN,
	LOGGED_OUT,
	IN_PROGRESS_LOGIN,
	IN_PROGRESS_LOGOUT;
}
