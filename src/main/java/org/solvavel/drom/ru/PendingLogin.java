/*
 * One queued request; a null login means logout.
 */
package org.solvavel.drom.ru;

class PendingLogin {
	
	public String accountId;
	public String login;
	public String password;
}
