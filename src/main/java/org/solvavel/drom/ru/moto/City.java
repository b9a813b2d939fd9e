/*
 * Holds a city's name, id and region id; toString returns the name.
 */
package org.solvavel.drom.ru.moto;

public class City {
	public String name = null;
	public int id = 0;
	public int regionId = 0;

	@Override
	public String toString() {
		return this.name;
	}
}
