/*
 * A city with its code, name, slug and its region's code.
 */
package org.solvavel.drom.ru.auto;

public class City {
	public int regionCode;
	public int code;
	public String name;
	public String slug;

	public City() {
	}

	public String toString() {
		return name;
	}
}
