/*
 * A car brand with its code, name, slug and the list of its models.
 */
package org.solvavel.drom.ru.auto;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Brand {
	public final List<Model> models;
	public int code;
	public String name;
	public String slug;

	public Brand() {
		this.models = new ArrayList();
	}

	/**
	 * Scans the models in order and returns the first whose slug equals the argument, or null if
	 * none matches.
	 */
	public Model findModelBySlug(String slug) {
		Model model;
		Iterator iterator = this.models.iterator();
		while (iterator.hasNext()) {
			model = (Model)iterator.next();
			if (model.slug.equals(slug)) {
				return model;
			}
		}
		return null;
	}

	public String toString() {
		return name;
	}
}
