/*
 * Builds one shared catalog of regions with their cities and brands with their models from two
 * tab-separated asset files. It opens these through the application context. getInstance loads the
 * catalog on its first call and then returns the stored instance, and the lookup methods scan the
 * lists in order. If reading fails, the instance stays null, so getInstance returns null and tries
 * loading again on its next call.
 */
package org.solvavel.drom.ru.auto;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.solvavel.drom.ru.DromApplication;

public class RegionBrandCatalog {
	private static RegionBrandCatalog instance = null;
	public final List<Region> regions;
	public final List<Brand> brands;

	public RegionBrandCatalog() {
		this.regions = new ArrayList();
		this.brands = new ArrayList();
	}

	public static RegionBrandCatalog getInstance() {
		if (instance == null) {
			load(DromApplication.getAppContext());
		}
		return instance;

	}

	// Reads the tab-separated asset files; a city or model line belongs to the region or brand line above it
	private static void load(Context context) {
		RegionBrandCatalog catalog = new RegionBrandCatalog();
		InputStream is = null;
		try {
			is = context.getAssets().open("regions.txt");
			BufferedReader reader = new BufferedReader(new InputStreamReader(is));
			String str;
			Region region = null;
			while((str = reader.readLine()) != null) {
				final String[] tokens = str.split("\t");
				// Region lines are tag, code, slug, name; for example "r", "5", slug, name gives a
				// region with code 5.
				if (tokens[0].equals("r")) {
					region = new Region();
					// A non-numeric code throws NumberFormatException, which is not caught here,
					// so the instance stays null.
					region.code = Integer.valueOf(tokens[1]);
					region.slug = tokens[2];
					region.name = tokens[3];
					catalog.regions.add(region);
				} else if (tokens[0].equals("c")) {
					// City lines that come before any region line are dropped.
					if (region != null) {
						City city = new City();
						city.code = Integer.valueOf(tokens[1]);
						// City lines put the name before the slug, the reverse of region lines.
						city.name = tokens[2];
						city.slug = tokens[3];
						city.regionCode = region.code;
						region.addCity(city);
					}
				}
			}
			reader.close();
			is.close();

			is = context.getAssets().open("brands.txt");
			reader = new BufferedReader(new InputStreamReader(is));

			Brand brand = null;
			while((str = reader.readLine()) != null) {
				final String[] tokens = str.split("\t");
				if (tokens[0].equals("b")) {
					brand = new Brand();
					brand.code = Integer.valueOf(tokens[1]);
					brand.name = tokens[2];
					brand.slug = tokens[3];
					catalog.brands.add(brand);
				} else if (tokens[0].equals("m")) {
					// Model lines that come before any brand line are dropped.
					if (brand != null) {
						Model model = new Model();
						model.code = Integer.valueOf(tokens[1]);
						model.name = tokens[2];
						model.slug = tokens[3];
						model.brandCode = brand.code;
						brand.models.add(model);
					}
				}
			}
			reader.close();
			is.close();

			// The catalog is published only after both files are fully read, so a partial catalog
			// never becomes the instance.
			RegionBrandCatalog.instance = catalog;
		} catch (IOException e) {
			// the catalog stays unloaded
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public Brand findBrandBySlug(String slug) {
		Brand brand;
		Iterator iterator = this.brands.iterator();
		while (iterator.hasNext()) {
			brand = (Brand)iterator.next();
			if (brand.slug.equals(slug)) {
				return brand;
			}
		}
		return null;
	}

	/**
	 * Matches on the region code and returns null when no region has it.
	 */
	public Region findRegionById(int id) {
		Region region;
		Iterator iterator = this.regions.iterator();
		while (iterator.hasNext()) {
			region = (Region)iterator.next();
			if (region.code == id) {
				return region;
			}
		}
		return null;
	}
}
