package org.solvavel.drom.ru;

/**
 * Holds an account name fixed at construction.
 */
public class AccountName {
	
	public final String name;
	
	public AccountName(String accountName) {
		this.name = accountName;
	}
}
