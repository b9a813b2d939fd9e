/*
 * Lazily builds one shared registry of regions with their cities, plus moto, snow and atv brand
 * lists, all read from tab-separated asset files through the application context. The first
 * getInstance call triggers the load, and later lookups scan the lists linearly. If the region
 * file fails to open or read, instance stays null, getInstance returns null, and the next call
 * retries. Brand file errors are swallowed inside loadBrands, so the registry is still published
 * with that list empty or partial.
 */
package org.solvavel.drom.ru.moto;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.solvavel.drom.ru.DromApplication;

public class RegionRegistry {
  /**
   * Assigned only at the end of a successful region load.
   */
  private static RegionRegistry instance = null;
  public final List<Region> regions = new ArrayList<Region>();
  /**
   * Raw lists of Brand objects, filled by loadBrands.
   */
  public final List motoBrands = new ArrayList();
  public final List snowBrands = new ArrayList();
  public final List atvBrands = new ArrayList();

  /**
   * Returns null while the region asset cannot be loaded.
   */
  public static RegionRegistry getInstance() {
    if (instance == null) {
      loadRegions(DromApplication.getAppContext());
    }
    return instance;
  }

  // Tab-separated asset: "r" lines start a region, the "c" lines after it are its cities.
  private static void loadRegions(Context ctx) {
    // Filled privately and published only at the end, so a region-file failure midway never
    // exposes a half-read registry.
    RegionRegistry registry = new RegionRegistry();

    InputStream is = null;
    try {
      is = ctx.getAssets().open("moto_regions.txt");
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String line;
      Region lastRegion = null;
      while ((line = reader.readLine()) != null) {
        // Example: the line r, 5, Name joined by tabs splits into three parts. Each r or c line
        // needs at least three fields with a numeric id, or an unchecked exception escapes this
        // method.
        String[] parts = line.split("\t");
        if (parts[0].equals("r")) {
          lastRegion = new Region();
          lastRegion.id = Integer.valueOf(parts[1]).intValue();
          lastRegion.name = parts[2];
          registry.regions.add(lastRegion);
        } else if ((parts[0].equals("c")) && (lastRegion != null)) {
          City city = new City();
          city.id = Integer.valueOf(parts[1]).intValue();
          city.name = parts[2];
          // The city keeps the id of the region line that most recently preceded it.
          city.regionId = lastRegion.id;
          lastRegion.addCity(city);
        }

      }

      reader.close();
      is.close();
      // Brands load only after every region line has been read; this ordering ties brand loading
      // to region-file success.
      loadBrands(registry.motoBrands, "moto_brands.txt", ctx);
      loadBrands(registry.snowBrands, "snow_brands.txt", ctx);
      loadBrands(registry.atvBrands, "atv_brands.txt", ctx);
      instance = registry;
    } catch (IOException e) {
    } finally {
      // Closes the stream when reading failed partway; after success it runs a second close, whose
      // IOException is ignored.
      if (is != null)
        try {
          is.close();
        } catch (IOException e) {
        } 
    }
  }

  // Tab-separated asset: "b" lines start a brand, the "m" lines after it are its models.
  private static void loadBrands(List brands, String filename, Context ctx) {
    InputStream is = null;
    try {
      is = ctx.getAssets().open(filename);
      BufferedReader reader = new BufferedReader(new InputStreamReader(is));
      String line;
      Brand lastBrand = null;
      while ((line = reader.readLine()) != null) {
        String[] parts = line.split("\t");
        // Each b line needs a second field holding the brand name.
        if (parts[0].equals("b")) {
          lastBrand = new Brand();
          lastBrand.name = parts[1];
          brands.add(lastBrand);
        } else if ((parts[0].equals("m")) && (lastBrand != null)) {
          lastBrand.models.add(parts[1]);
        }

      }

      reader.close();
      is.close();
    } catch (IOException e) {
    } finally {
      if (is != null)
        try {
          is.close();
        } catch (IOException e) {
        } 
    }
  }

  public Region findRegionById(int id) {
    // Linear scan that returns the first region with this id, or null.
    for (Iterator iterator = this.regions.iterator(); iterator.hasNext();) {
      Region r = (Region) iterator.next();
      if (r.id == id)
        return r;
    }
    return null;
  }
}
