/*
 * Holds a car-listing search filter as public fields and turns it into three forms: a drom.ru
 * search URL, a human-readable title or description, and a JSON string for storage. getQuery
 * builds the URL with Uri.Builder, mapping each field to a path segment or query parameter.
 * buildTitle looks up display names for brand, model, region and city in the catalog of the "auto"
 * provider; getTitle, getDescription and describe all go through it. serialize and parse use the
 * same JSON keys, and parse resets any field whose key is absent.
 */
package org.solvavel.drom.ru.auto;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.DromApplication;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.R;

public class AutoSearchFilter extends Criteria {

	/**
	 * Zero means no region; it is used in the URL only when cityName is null.
	 */
	public int regionId = 0;
	/**
	 * City slug that becomes the subdomain in getQuery, so a non-null value overrides regionId in
	 * the URL.
	 */
	public String cityName = null;
	public String brandName = null;
	public String modelName = null;
	
	/**
	 * For prices and years, zero or a negative value means no bound, and the parameter is left
	 * out.
	 */
	public int priceMin = 0;
	public int priceMax = 0;
	public int yearMin = 0;
	public int yearMax = 0;
	/**
	 * Engine volumes are kept as strings and sent unchanged; null leaves the parameter out.
	 */
	public String volumeMin = null;
	public String volumeMax = null;
	/**
	 * Index sent as-is in the URL and also looked up by describe in a resource array of names.
	 */
	public int fuelType = 0;
	public int transmission = 0;
	public int drivetype = 0;
	/**
	 * Bit set of extra flags, from 0x01 to 0x100, each mapped to its own query parameter in
	 * getQuery.
	 */
	public int otherParams = 0;
	public int colorId = 0;
	public int ptsType = 0;
	public int condition = 0;
	/**
	 * Bit set where bit i selects entry i of the auto_frame_query_param resource array.
	 */
	public int frameTypes = 0;
	public int exchange = 0;
	public String keywords = null;
	
	/**
	 * Display labels for the sort orders; the index is the value held in selection.
	 */
	private static final String[] sortNames = {
		"Новые объявления",
		"Старые объявления",
		"Новые машины",
		"Старые машины",
		"Дешевые",
		"Дорогие"
	};
	
	public static String[] getSortNames() {
		return sortNames;
	}
	
	/**
	 * Maps colorId to a pipe-separated list of site color codes, e.g. 2 gives "13|10|8"; any value
	 * outside 1 to 9 gives an empty string.
	 */
	private String colorIds() {
		String s = "";
		
		switch (colorId) {
		case  1:
			s = "12";
			break;
		case  2:
			s = "13|10|8";
			break;
		case  3:
			s = "9";
			break;
		case  4:
			s = "6|11|5|15";
			break;
		case  5:
			s = "4|16";
			break;
		case 6:
			s = "3|14";
			break;
		case  7:
			s = "7";
			break;
		case  8:
			s = "2";
			break;
		case  9:
			s = "1";
			break;
		}
		return s;
	}
	
	@Override
	public String getCode() {
		// Same key that buildTitle uses to fetch the catalog from ProviderRegistry.
		return "auto";
	}

	@Override
	public String getDescription() {
		return getTitle();
	}

	@Override
	public String getTitle() {
		return buildTitle(true);
	}

	@Override
	public String getQuery() {
		String path = "";
		String query = "all/";
		
		Uri.Builder b = new Uri.Builder();
		b.scheme("http");
		
		if (cityName != null) {
			b.authority(cityName + ".drom.ru");
			path = "auto/";
		} else {
			b.authority("auto.drom.ru");
			if (regionId != 0) {
				path = "region" + regionId + "/"; 
			}
		}
		
		if (brandName != null) {
			if (path.equals("auto/")) {
				path = "";
			}
			query = brandName + "/";
			if (modelName != null) {
				query += modelName + "/";
			}
		}
		
		b.path(path + query);
		if (priceMin > 0) {
			b.appendQueryParameter("minprice", String.valueOf(priceMin));
		}
		if (priceMax > 0) {
			b.appendQueryParameter("maxprice", String.valueOf(priceMax));
		}
		if (yearMin > 0) {
			b.appendQueryParameter("minyear", String.valueOf(yearMin));
		}
		if (yearMax > 0) {
			b.appendQueryParameter("maxyear", String.valueOf(yearMax));
		}
		if (volumeMin != null) {
			b.appendQueryParameter("mv", volumeMin);
		}
		if (volumeMax != null) {
			b.appendQueryParameter("xv", volumeMax);
		}
		
		// These three, like pts and damaged, are sent even when zero.
		b.appendQueryParameter("fueltype", String.valueOf(fuelType));
		b.appendQueryParameter("transmission", String.valueOf(transmission));
		b.appendQueryParameter("privod", String.valueOf(drivetype));
		
		if (colorId != 0) {
			b.appendQueryParameter("colorid", colorIds());
		}
		
		b.appendQueryParameter("pts", String.valueOf(ptsType));
		b.appendQueryParameter("damaged", String.valueOf(condition));

		Context ctx = DromApplication.getAppContext();
		// The array length limits which bits of frameTypes are read; higher bits are ignored.
		int[] ft = ctx.getResources().getIntArray(R.array.auto_frame_query_param);
		
		// each bit of frameTypes selects the frame type at the same index
		int mask = 0x01;
		// For example frameTypes 5 sets bits 0 and 2, adding parameters for ft[0] and ft[2].
		for (int i = 0; i < ft.length; i++) {
			if ((frameTypes & mask) != 0) {
				b.appendQueryParameter("frametype" + ft[i], String.valueOf(ft[i]));
			}
			mask <<= 1;
		}
		
		if ((otherParams & 0x01) != 0) {
			b.appendQueryParameter("ph", "1");
		}
		// With otherParams 0x06 both are set, so no w parameter is sent.
		boolean ww = (otherParams & 0x02) != 0;
		boolean wn = (otherParams & 0x04) != 0;
		// the parameter is sent only when exactly one of the two options is set
		if (ww ^ wn) {
			if (ww) {
				b.appendQueryParameter("w", "2");
			}
			if (wn) {
				b.appendQueryParameter("w", "1");
			}
		}
		if ((otherParams & 0x08) != 0) {
			b.appendQueryParameter("unsold", "1");
		}
		if ((otherParams & 0x10) != 0) {
			b.appendQueryParameter("bezpr", "1");
		}
		if ((otherParams & 0x20) != 0) {
			b.appendQueryParameter("inomarka", "1");
		}
		if ((otherParams & 0x40) != 0) {
			b.appendQueryParameter("new", "1");
		}
		if ((otherParams & 0x80) != 0) {
			b.appendQueryParameter("gtcars", "1");
		}
		if ((otherParams & 0x100) != 0) {
			b.appendQueryParameter("hybrid", "1");
		}
		
		// The value is doubled before sending, so exchange 1 sends trade=2.
		if (exchange != 0) {
			b.appendQueryParameter("trade", "" + (exchange << 1));
		}

		// Selection 0 or any value outside 1 to 5 adds no sort parameters; 1 sends only the
		// direction.
		switch (selection) {
		case 1:
			b.appendQueryParameter("order_d", "asc");
			break;
		case 2:
			b.appendQueryParameter("order", "year");
			b.appendQueryParameter("order_d", "desc");
			break;
		case 3:
			b.appendQueryParameter("order", "year");
			b.appendQueryParameter("order_d", "asc");
			break;
		case 4:
			b.appendQueryParameter("order", "price");
			b.appendQueryParameter("order_d", "asc");
			break;
		case 5:
			b.appendQueryParameter("order", "price");
			b.appendQueryParameter("order_d", "desc");
			break;
		}
		
		b.appendQueryParameter("go_search", "2");

		// Keywords are appended to the finished string, not through the builder, so URLEncoder's
		// CP1251 encoding is used; go_search is always present, so a leading '&' is valid.
		String url = b.toString();
		try {
			if (keywords != null) {
				url += "&keywords" +
					   "=" + URLEncoder.encode(keywords, "CP1251");
			}
		} catch (UnsupportedEncodingException e) {
		}
		Log.d("AutoSearchFilter", url);
		return url;
	}
	
	/**
	 * With full set, a non-empty title gets the "Авто: " prefix; otherwise no prefix is added, and
	 * each flag has its own fallback for an empty title.
	 */
	private String buildTitle(boolean full) {
		String s = "";
		RegionBrandCatalog catalog = (RegionBrandCatalog)ProviderRegistry.getInstance()
				.getProvider("auto")
				.getCatalog();
		Brand brand;
		Model model;
		Region region;
		City city;

		// Slugs not found in the catalog add nothing, and a model is looked up only when its brand
		// was found.
		if (brandName != null) {
			brand = catalog.findBrandBySlug(brandName);
			if (brand != null) {
				s = brand.name;
				if (modelName != null) {
					model = brand.findModelBySlug(modelName);
					if (model != null) {
						s += " " + model.name;
					}
				}
			}
		}
		
		// The city is named only when regionId is non-zero and the region is found; a cityName
		// with regionId 0 adds nothing. Brand "A" and a found city give "A, <city name>".
		if (regionId != 0) {
			region = catalog.findRegionById(regionId);
			if (region != null) {
				city = null;
				if (cityName != null) {
					city = region.findCityBySlug(cityName);
				}
				if (!s.equals("")) {
					s += ", ";
				}
				if (city == null) {
					s += region.name;
				} else {
					s += city.name;
				}
			}
		}
		
		// The fallback is used only when nothing was found in the catalog.
		if (s.equals("")) {
			if (full) {
				s = "Продажа Авто";
			} else {
				s = "Все автомобили";
			}
		} else if (full) {
			s = "Авто: " + s;
		}
		
		return s;
	}

	@Override
	public String describe(Context ctx) {
		String s = buildTitle(false);
		String q;
		
		// For example priceMin 0 and priceMax 500000 adds ", не дороже 500000 руб.".
		if ((priceMin > 0) && (priceMax > 0)) {
			s += ", от " + priceMin + " до " + priceMax + " руб.";
		} else if (priceMax > 0) {
			s += ", не дороже " + priceMax + " руб.";
		} else if (priceMin > 0) {
			s += ", не дешевле " + priceMin + " руб.";
		}
		
		if ((yearMin > 0) && (yearMax > 0)) {
			s += ", с " + yearMin + " по " + yearMax + " год";
		} else if (yearMax > 0) {
			s += ", не новее " + yearMax + " года";
		} else if (yearMin > 0) {
			s += ", не старше " + yearMin + " года";
		}
		
		// Empty volume strings are treated as absent here, although getQuery still sends them.
		if (volumeMin != null && !volumeMin.equals("") && volumeMax != null && !volumeMax.equals("")) {
			s += ", от " + volumeMin + " до " + volumeMax + " л.";
		} else if (volumeMax != null && !volumeMax.equals("")) {
			s += ", не более " + volumeMax + " л.";
		} else if (volumeMin != null && !volumeMin.equals("")) {
			s += ", не менее " + volumeMin + " л.";
		}
		
		// Each option is added only when nameAt returns a non-null name for its index.
		q = nameAt(ctx, R.array.fuel, fuelType);
		if (q != null) {
			s += ", " + q;
		}
		q = nameAt(ctx, R.array.kpp, transmission);
		if (q != null) {
			s += ", " + q;
		}
		q = nameAt(ctx, R.array.privod, drivetype);
		if (q != null) {
			s += ", " + q;
		}
		q = nameAt(ctx, R.array.pts, ptsType);
		if (q != null) {
			s += ", " + q;
		}
		q = nameAt(ctx, R.array.condition, condition);
		if (q != null) {
			s += ", " + q;
		}
		q = nameAt(ctx, R.array.color, colorId);
		if (q != null) {
			s += ", " + q;
		}
		s = "Условия поиска : " + s;	
		return s;
	}
	
	@Override
	public String serialize() {
		JSONObject json = new JSONObject();
		try {
			json.put("sortOrder", selection);
			json.put("regionId", regionId);
			json.put("cityIdName", cityName);
			json.put("brandIdName", brandName);
			json.put("modelIdName", modelName);
			json.put("priceMin", priceMin);
			json.put("priceMax", priceMax);
			json.put("yearMin", yearMin);
			json.put("yearMax", yearMax);
			json.put("volumeMin", volumeMin);
			json.put("volumeMax", volumeMax);
			json.put("fuel", fuelType);
			json.put("kpp", transmission);
			json.put("privod", drivetype);
			json.put("other_params", otherParams);
			json.put("color", colorId);
			json.put("pts", ptsType);
			json.put("condition", condition);
			json.put("frameTypes", frameTypes);
			json.put("exchange", exchange);
			json.put("keywords", keywords);
		} catch (JSONException e) {
			return null;
		}
		return json.toString();
	}

	@Override
	public void parse(String s) throws JSONException {
		JSONObject json = new JSONObject(s);
		
		if (json.has("sortOrder")) {
			selection = json.getInt("sortOrder");
		} else {
			selection = 0;
		}
		if (json.has("regionId")) {
			regionId = json.getInt("regionId");
		} else {
			regionId = 0;
		}
		if (json.has("cityIdName")) {
			cityName = json.getString("cityIdName");
		} else {
			cityName = null;
		}
		if (json.has("brandIdName")) {
			brandName = json.getString("brandIdName");
		} else {
			brandName = null;
		}
		if (json.has("modelIdName")) {
			modelName = json.getString("modelIdName");
		} else {
			modelName = null;
		}
		if (json.has("priceMin")) {
			priceMin = json.getInt("priceMin");
		} else {
			priceMin = 0;
		}
		if (json.has("priceMax")) {
			priceMax = json.getInt("priceMax");
		} else {
			priceMax = 0;
		}
		if (json.has("yearMin")) {
			yearMin = json.getInt("yearMin");
		} else {
			yearMin = 0;
		}
		if (json.has("yearMax")) {
			yearMax = json.getInt("yearMax");
		} else {
			yearMax = 0;
		}
		if (json.has("volumeMin")) {
			volumeMin = json.getString("volumeMin");
		} else {
			volumeMin = null;
		}
		if (json.has("volumeMax")) {
			volumeMax = json.getString("volumeMax");
		} else {
			volumeMax = null;
		}
		if (json.has("fuel")) {
			fuelType = json.getInt("fuel");
		} else {
			fuelType = 0;
		}
		if (json.has("kpp")) {
			transmission = json.getInt("kpp");
		} else {
			transmission = 0;
		}
		if (json.has("privod")) {
			drivetype = json.getInt("privod");
		} else {
			drivetype = 0;
		}
		if (json.has("other_params")) {
			otherParams = json.getInt("other_params");
		} else {
			otherParams = 0;
		}
		if (json.has("color")) {
			colorId = json.getInt("color");
		} else {
			colorId = 0;
		}
		if (json.has("pts")) {
			ptsType = json.getInt("pts");
		} else {
			ptsType = 0;
		}
		if (json.has("condition")) {
			condition = json.getInt("condition");
		} else {
			condition = 0;
		}
		if (json.has("frameTypes")) {
			frameTypes = json.getInt("frameTypes");
		} else {
			frameTypes = 0;
		}
		if (json.has("exchange")) {
			exchange = json.getInt("exchange");
		} else {
			exchange = 0;
		}
		if (json.has("keywords")) {
			keywords = json.getString("keywords");
		} else {
			keywords = null;
		}
	}
}
