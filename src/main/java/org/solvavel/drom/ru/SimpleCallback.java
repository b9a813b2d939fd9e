/*
 * Single-method callback interface with no arguments and no return value.
 */
package org.solvavel.drom.ru;

public interface SimpleCallback {
	public void onDone();
}
