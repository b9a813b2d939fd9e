/*
 * Callback contract that takes a whole array of untyped arguments in one call.
 */
package org.solvavel.drom.ru;

public interface ArrayCallback {

	void apply(Object[] args);
}
