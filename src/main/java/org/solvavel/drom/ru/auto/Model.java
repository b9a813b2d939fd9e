/*
 * A car model with code, name, slug and its brand's code.
 */
package org.solvavel.drom.ru.auto;

public class Model {
	public int code;
	public int brandCode;
	public String name;
	public String slug;

	public Model() {
	}

	public String toString() {
		return name;
	}
}
