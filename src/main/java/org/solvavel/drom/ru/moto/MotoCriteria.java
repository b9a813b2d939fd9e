/*
 * Holds the filters for a motorcycle listing search as public fields, where ints are ranges,
 * indexes or bitmasks and 0 means unset, plus optional model and free-text strings. parse and
 * serialize move these fields to and from a JSON object. In JSON, bodyClass is stored as "klass"
 * and bulletinType as "type". buildLabel builds a short title from the text fields and the region
 * or city name found in the moto provider's catalog, and describe extends it with price, year and
 * resource-array names. buildQuery turns the same fields into a path and query string, which
 * getQuery prefixes with the site host.
 */
package org.solvavel.drom.ru.moto;

import android.content.Context;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.solvavel.drom.ru.R;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.Criteria;

public class MotoCriteria extends Criteria {
	/**
	 * Zero means no region. In the query, cityId is sent instead whenever it is above zero.
	 */
	public int regionId = 0;
	
	public int cityId = 0;
	/**
	 * docs is saved and restored through JSON but is not read by the label, the description or the
	 * query.
	 */
	public int docs = 0;
	/**
	 * Bitmask where 1 is auction, 2 bulletin, 4 advertBulletin and 8 good; each set bit adds one
	 * type[] parameter.
	 */
	public int bulletinType = 0;
	/**
	 * Selects the URL path in buildQuery; 0 or any value outside 1 to 9 keeps the root path "/".
	 */
	public int section = 0;
	/**
	 * Read as a single index when section is 1 and as a bitmask when section is 3.
	 */
	public int subsection = 0;
	/**
	 * Bitmask where 1 is new, 2 refurbished and 4 used.
	 */
	public int condition = 0;
	public int priceMin = 0;
	public int priceMax = 0;
	public int yearMin = 0;
	public int yearMax = 0;
	public int bodyClass = 0;

	public String modelName = null;
	public String searchText = null;

	// Build label from current parameters
	private String buildLabel(boolean full) {
		// The model name wins over the search text. A found city's name is added, otherwise the
		// region's name. Example: modelName "X", a matching region and cityId 0 give "X, <region
		// name>", and with full set "Мото: X, <region name>". With nothing set, the fixed fallback
		// is returned without the prefix.
		String s = "";

		// The cast assumes the "moto" provider's catalog is a RegionRegistry. It is only
		// dereferenced when regionId > 0.
		RegionRegistry motoCatalog = (RegionRegistry) ProviderRegistry.getInstance().getProvider("moto").getCatalog();

		if (modelName != null) {
			s = modelName;
		} else if (searchText != null) {
			s = searchText;
		}

		if (regionId > 0) {
			Region region = motoCatalog.findRegionById(regionId);

			if (region != null) {
				City city = null;

				// A cityId not present in the region leaves city null, so the region name is used
				// instead.
				if (cityId > 0)
					city = region.findCityById(cityId);

				if (!s.equals(""))
					s += ", ";

				if (city == null)
					s += region.name;
				else
					s += city.name;
			}
		}

		if (s.equals("")) {
			s += "Продажа Мото";
		} else {
			if (full)
				s = "Мото: " + s;
		}

		return s;
	}
	
	private String buildQuery() throws UnsupportedEncodingException {
		String city = (cityId > 0 ? String.valueOf(cityId) : String
				.valueOf(regionId));

		String params = "?city=" + city;
		String path = "/";

		switch (section) {
		case 1:
			path = "/accessories/";

			// Values outside 1 to 6 leave "/accessories/" with no subfolder.
			switch (subsection) {
			case 1:
				path += "parts/";
				break;
			case 2:
				path += "trunk/";
				break;
			case 3:
				path += "wheel/";
				break;
			case 4:
				path += "electronics/";
				break;
			case 5:
				path += "protect/";
				break;
			case 6:
				path += "misc/";
				break;
			}

			break;
		case 2:
			path = "/sale/";
			break;
		case 3:
			path = "/equipment/";

			// Each set bit adds one CP1251-encoded value; for example, subsection 5 (bits 1 and 4)
			// adds two motoEquipmentType[] parameters.
			if ((subsection & 1) != 0)
				params += "&motoEquipmentType[]="
						+ URLEncoder.encode("шлем", "CP1251");
			if ((subsection & 2) != 0)
				params += "&motoEquipmentType[]=" + URLEncoder.encode("защита", "CP1251");
			if ((subsection & 4) != 0)
				params += "&motoEquipmentType[]=" +	URLEncoder.encode("одежда", "CP1251");
			if ((subsection & 8) != 0)
				params += "&motoEquipmentType[]=" +	URLEncoder.encode("обувь", "CP1251");
			if ((subsection & 16) != 0)
				params += "&motoEquipmentType[]=" + URLEncoder.encode("перчатки", "CP1251");

			break;
		case 4:
			path = "/moped/";
			break;
		case 5:
			path = "/atv/";
			break;
		case 6:
			path = "/snow/";
			break;
		case 7:
			path = "/misc/";
			break;
		case 8:
			path = "/buy/";
			break;
		case 9:
			path = "/repair/";
			break;
		}

		String kw = "";

		// Only sections 2, 4, 5 and 6 use the model keyword and year bounds in the query; the
		// other sections ignore them.
		switch (section) {
		case 2:
		case 4:
		case 5:
		case 6:
			if (modelName != null)
				kw = modelName;
			else
				kw = "";

			if (yearMin > 0)
				params += "&year_min=" + yearMin;
			if (yearMax > 0)
				params += "&year_max=" + yearMax;
			break;
		}

		if (searchText != null) {
			if (!kw.equals(""))
				kw += " ";
			kw += searchText;
		}
		
		// Example: path "/sale/", modelName "A" and searchText "b c" give kw "A b c" and the path
		// "/sale/+/A%20b%20c/".
		if (!kw.equals("")) {
			path += "+/" + Uri.encode(kw) + "/";
		}		

		if ((condition & 1) != 0)
			params += "&condition[]=new";
		if ((condition & 2) != 0)
			params += "&condition[]=refurbished";
		if ((condition & 4) != 0)
			params += "&condition[]=used";
		if ((bodyClass & 1) != 0)
			params += "&motoBodyType[]=" + URLEncoder.encode("Спорт", "CP1251");
		if ((bodyClass & 2) != 0)
			params += "&motoBodyType[]=" + URLEncoder.encode("Дорожник", "CP1251");
		if ((bodyClass & 4) != 0)
			params += "&motoBodyType[]=" + URLEncoder.encode("Чоппер", "CP1251");
		if ((bodyClass & 8) != 0)
			params += "&motoBodyType[]=" + URLEncoder.encode("Скутер", "CP1251");
		if ((bodyClass & 16) != 0)
			params += "&motoBodyType[]=" + URLEncoder.encode("Внедорожник", "CP1251");
		if ((bodyClass & 32) != 0)
			params += "&motoBodyType[]=" + URLEncoder.encode("Трайк", "CP1251");

		if ((bulletinType & 1) != 0)
			params += "&type[]=auction";
		if ((bulletinType & 2) != 0)
			params += "&type[]=bulletin";
		if ((bulletinType & 4) != 0)
			params += "&type[]=advertBulletin";
		if ((bulletinType & 8) != 0)
			params += "&type[]=good";

		// Prices of zero or below are left out of the query.
		if (priceMin > 0)
			params += "&price_min=" + priceMin;
		if (priceMax > 0)
			params += "&price_max=" + priceMax;

		return path + params;
	}
	
	@Override
	public String describe(Context context) {
		String s = buildLabel(false);

		// Three cases: both bounds give a range, a minimum alone gives "не дешевле", and a maximum
		// alone gives "не дороже".
		if (priceMin > 0) {
			if (priceMax > 0) {
				s += ", от " + priceMin + " до " + priceMax + " руб.";
			} else {
				s += ", не дешевле " + priceMin + " руб.";
			}
		} else if (priceMax > 0) {
			s += ", не дороже " + priceMax + " руб.";
		}

		if (yearMin > 0) {
			if (yearMax > 0) {
				s += ", с " + yearMin + " по " + yearMax + " год";
			} else {
				s += ", не старше " + yearMin + " года";
			}
		} else if (yearMax > 0) {
			s += ", не новее " + yearMax + " года";
		}

		String sectionName = nameAt(context, R.array.moto_section_names, section);

		if (sectionName != null)
			s += ", " + sectionName;

		String sub = null;

		// Other sections add no subsection text.
		if (section == 3) {
			sub = joinNames(context, R.array.moto_subsection_equip_names,
					subsection);
		}

		if (section == 1) {
			sub = nameAt(context, R.array.moto_subsection_parts_names,
					subsection);
		}

		if (sub != null)
			s += ", " + sub;

		// The names variable is reused for the body class names and then the condition names.
		String names = joinNames(context, R.array.moto_class, bodyClass);

		if (names != null)
			s += ", " + names;

		names = joinNames(context, R.array.moto_condition_names, condition);

		if (names != null)
			s += ", " + names;

		return "Условия поиска : " + s;
	}

	@Override
	public void parse(String json) throws JSONException {
		// Every field is reset, so a key missing from the JSON sets its field back to 0 or null
		// rather than keeping an earlier value. A non-numeric value makes getInt throw, and the
		// fields assigned before that point keep their new values.
		JSONObject obj = new JSONObject(json);
		
		if (obj.has("regionId")) {
			regionId = obj.getInt("regionId");
		} else
			regionId = 0;

		if (obj.has("cityId")) {
			cityId = obj.getInt("cityId");
		} else
			cityId = 0;

		if (obj.has("section")) {
			section = obj.getInt("section");
		} else
			section = 0;
		
		if (obj.has("subsection")) {
			subsection = obj.getInt("subsection");
		} else
			subsection = 0;
		
		if (obj.has("modelName"))
			modelName = obj.getString("modelName");
		else
			modelName = null;

		if (obj.has("searchText"))
			searchText = obj.getString("searchText");
		else
			searchText = null;

		if (obj.has("priceMin"))
			priceMin = obj.getInt("priceMin");
		else
			priceMin = 0;

		if (obj.has("priceMax"))
			priceMax = obj.getInt("priceMax");
		else
			priceMax = 0;

		if (obj.has("yearMin"))
			yearMin = obj.getInt("yearMin");
		else
			yearMin = 0;

		if (obj.has("yearMax"))
			yearMax = obj.getInt("yearMax");
		else
			yearMax = 0;

		if (obj.has("condition"))
			condition = obj.getInt("condition");
		else
			condition = 0;

		if (obj.has("klass"))
			bodyClass = obj.getInt("klass");
		else
			bodyClass = 0;

		if (obj.has("docs"))
			docs = obj.getInt("docs");
		else
			docs = 0;

		if (obj.has("type"))
			bulletinType = obj.getInt("type");
		else
			bulletinType = 0;
	}

	@Override
	public String getQuery() {
		// If CP1251 is unsupported, the exception is swallowed and the fallback URL below carries
		// only the city parameter.
		try {
			return "http://moto.drom.ru" + buildQuery();
		} catch (UnsupportedEncodingException e) {
		}
		
		// Fallback
		
		String city = (cityId > 0 ? String.valueOf(cityId) : String.valueOf(regionId));

		return "http://moto.drom.ru/set/?city=" + city;
	}

	@Override
	public String getCode() {
		return "moto";
	}

	@Override
	public String getTitle() {
		// The full label adds the "Мото: " prefix when the label is not the fallback.
		return buildLabel(true);
	}

	@Override
	public String getDescription() {
		return getTitle();
	}

	@Override
	public String serialize() {
		// Returns null if a JSONException occurs. A null modelName or searchText is not stored,
		// because put with a null value removes the key, and parse then restores null.
		String result = null;

		JSONObject q = new JSONObject();

		try {
			q.put("regionId", regionId);
			q.put("cityId", cityId);
			q.put("modelName", modelName);
			q.put("priceMin", priceMin);
			q.put("priceMax", priceMax);
			q.put("yearMin", yearMin);
			q.put("yearMax", yearMax);
			q.put("condition", condition);
			q.put("section", section);
			q.put("subsection", subsection);
			q.put("searchText", searchText);
			q.put("klass", bodyClass);
			q.put("docs", docs);
			q.put("type", bulletinType);
			result = q.toString();
		} catch (JSONException e) {
		}

		return result;
	}
}
