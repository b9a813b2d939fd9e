package org.solvavel.drom.ru;

/**
 * Receives a result code, a string array toClear and an error message.
 */
public interface ResultCallback {
	public void onResult(int result, String[] toClear, String error);
}
