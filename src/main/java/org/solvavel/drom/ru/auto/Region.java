/*
 * A region with code, name, slug and the cities added to it, in insertion order.
 */
package org.solvavel.drom.ru.auto;

import java.util.ArrayList;
import java.util.List;

public class Region {
	public int code;
	public String name;
	public String slug;
	public final List<City> cities;

	public Region() {
		this.cities = new ArrayList();
	}
	
	/**
	 * Returns the first city whose slug equals the argument, or null if none matches.
	 */
	public City findCityBySlug(String slug) {
		for (int i = 0; i < this.cities.size(); i++) {
			City city = this.cities.get(i);
			if (city.slug.equals(slug)) {
				return city;
			}
		}
		return null;
	}

	public void addCity(City city) {
		this.cities.add(city);
	}

	public String toString() {
		return name;
	}
}
