/*
 * Groups a region's cities, with a linear lookup by id that returns null on no match; toString
 * returns the name.
 */
package org.solvavel.drom.ru.moto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Region {
	public String name = null;
	public int id = 0;
	public final List<City> cities = new ArrayList<City>();

	public City findCityById(int id) {
		for (Iterator iterator = this.cities.iterator(); iterator.hasNext();) {
			City city = (City) iterator.next();
			// With duplicate ids, the city added first wins.
			if (city.id == id)
				return city;
		}
		return null;
	}

	public void addCity(City city) {
		this.cities.add(city);
	}

	@Override
	public String toString() {
		return this.name;
	}
}
