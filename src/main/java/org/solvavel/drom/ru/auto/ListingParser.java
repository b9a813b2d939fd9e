/*
 * Turns a results page into AdItem objects, one per table row with a data-bull-id attribute,
 * reading each field from a fixed cell position. When the criteria name a brand but no model, the
 * brand name is prefixed to each listing name. It also records the next-page link and stops at
 * 2000 listings.
 */
package org.solvavel.drom.ru.auto;

import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.solvavel.drom.ru.Criteria;
import org.solvavel.drom.ru.DocumentParser;
import org.solvavel.drom.ru.ProviderRegistry;
import org.solvavel.drom.ru.StoredItem;

public class ListingParser extends DocumentParser {
	@Override
	public StoredItem[] parse(Document doc, Criteria params) {
		return parseListings(doc, params);
	}
	
	public AdItem[] parseListings(Document doc, Criteria params) {
        AutoSearchFilter filter = null;
        if (params instanceof AutoSearchFilter) {
            filter = (AutoSearchFilter)params;
        }
		AdItem[] result = new AdItem[0];
		List<AdItem> matches = new ArrayList<AdItem>();
		org.jsoup.select.Elements rows = doc.select("table.newCatList tr");
        RegionBrandCatalog catalog = (RegionBrandCatalog)ProviderRegistry.getInstance().getProvider("auto").getCatalog();
        String modelPrefix = "";
        if (filter != null) {
            // E.g. a slug resolving to a Brand named "Toyota" and a cell "Camry" give "Toyota
            // Camry"; an unknown slug, no catalog or non-AutoSearchFilter criteria leave names
            // unchanged.
            if (catalog != null && filter.modelName == null && filter.brandName != null) {
                Brand brand = catalog.findBrandBySlug(filter.brandName);
                if (brand != null) {
                    modelPrefix = brand.name + " ";
                }
            }
        }
		for (Element row : rows){
			if (!row.hasAttr("data-bull-id")) continue;
			org.jsoup.select.Elements cells = row.select("td");
			if (cells.size() < 1) continue;
			
			int cellCount = cells.size();
			
			AdItem lot = new AdItem();
			if (cells.select("img.pinned").size() > 0) lot.setPinned(true);
			if (cells.select("img.upped").size() > 0) lot.setUpped(true);
			
			// Cells past index 7 are ignored, and a row with fewer cells leaves the later fields
			// unset.
			for (int i=0; i<cellCount; i++) {
				Element cell = cells.get(i);
				switch(i) {
				case 0:
					org.jsoup.select.Elements values = cell.select("nobr a");
					if (values.size() > 0){
						String date = values.get(0).text();
						String[] parts = date.split("-");
						if (parts.length == 2) {
							// Text "05-03" becomes day 5 of March in the current year, formatted
							// "d MMM" in the device locale; the day is set to 1 before the month
							// so a current date such as the 31st can't roll into the next month.
							// Non-numeric parts keep the raw text.
							try {
								Date dt = new Date();
								dt.setDate(1);
								dt.setMonth(Integer.parseInt(parts[1])-1);
								dt.setDate(Integer.parseInt(parts[0]));
								date = DateFormat.format("d MMM", dt).toString();
							} catch (NumberFormatException ex) {
								
							}
						}
						lot.setDate(date);
						lot.setUrl(values.get(0).attr("href"));
					}
					break;
				case 1:
					org.jsoup.select.Elements imgs = cell.select("img");
					if (imgs.size() > 0){
						lot.setThumbnail(imgs.get(0).attr("src"));
					}
					break;
				case 2:
					lot.setName(modelPrefix + cell.text());
					lot.setSold(cell.select("strike").size() > 0);
					break;
				case 3:
					String year = cell.text().trim();
					if (!StringUtil.isBlank(year)){
						year = year + " г";
					}
					lot.setYear(year);
					break;
				case 4:
					lot.setShortDesc(cell.text().trim());
					break;
				case 5:
					String run = cell.text().trim();
					// A blank cell or one holding only a no-break space leaves the run unset.
					if (!StringUtil.isBlank(run) && !run.equals("\u00a0")){
						lot.setRun("Пробег: " + run);
					}
					break;
				case 6:
					lot.setNoDocs(cell.select("img[src$=nodocs.png]").size() > 0);
					lot.setBroken(cell.select("img[src$=damaged.png]").size() > 0);
					break;
				case 7:
					// The first span is the price and the second, when present, the city.
					values = cell.select("span");
					if (values.size() > 0){
						lot.setPrice(values.get(0).text());
					}
					if (values.size() > 1){
						lot.setCity(values.get(1).text());
					}
					break;
				}
			}
			matches.add(lot);
			// position is not reset here, so the 2000 cap counts rows across every call on the
			// same parser.
			position++;
			if (position >= 2000) {
				break;
			}
		}
		
		org.jsoup.select.Elements links = doc.select("div.pager a.next");
		// nextPageUrl gets the next-page link, or null on the last page or at the 2000 cap.
		if (links.size() > 0 && position < 2000) {
			nextPageUrl = links.get(0).attr("href");
		} else {
			nextPageUrl = null;
		}

		
		return matches.toArray(result);
	}	
}
