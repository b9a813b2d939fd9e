/*
 * Receives the zero-based index of the item picked in a ChoiceDialog.
 */
package org.solvavel.drom.ru;

public interface ChoiceListener {
	public void onChoice(int which);
}
