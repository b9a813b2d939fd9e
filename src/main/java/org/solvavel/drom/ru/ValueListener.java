/*
 * Receives a chosen integer value; the mask dialog handlers report their bitmask through it.
 */
package org.solvavel.drom.ru;

public interface ValueListener {
	
    void onValueSelected(int newValue);
}
