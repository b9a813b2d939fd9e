/*
 * Holds one motorcycle bulletin's list and detail data and converts it to and from a JSON string
 * for storage. Search rows fill the list fields through the setters. A detail load then adds
 * images, params, phones and Q&A lines and marks the item loaded. refresh clears that detail half
 * so it can be fetched again. Images, params and Q&A entries are kept as tab-joined text, so
 * readers must split on tabs. setUrl also derives the numeric id from the page name.
 */
package org.solvavel.drom.ru.moto;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.solvavel.drom.ru.StoredItem;

public class MotoBulletin extends StoredItem {

	/**
	 * Captures the digit run just before a trailing ".html"; for example, a url ending in
	 * 12345.html yields "12345".
	 */
	static final Pattern URL_ID_PATTERN = Pattern.compile("([\\d]+)\\.html$");

	private String url, name, price, currentPrice, thumbnail, date, annotation, city;
	
	private long id;
	
	private String images = null;

	/**
	 * isDeleted reports this flag, and the adapter draws such rows as a plain text line holding
	 * only the name.
	 */
	public boolean separator = false;

	private boolean loaded = false, pinned = false, upped = false;
	
	/**
	 * Raw lists that stay null until the first add or until parsed JSON supplies them, so their
	 * getters can return null rather than an empty list.
	 */
	private List params = null, phones = null, qa = null;
	
	/**
	 * The loader sets 1 when the contacts reply is a captcha form, and 2 when phones are known or
	 * no contacts link exists; refresh resets it to 0.
	 */
	private int phoneLoaded = 0;

	/**
	 * The adapter maps 1 to a red lightning icon, 2 to a blue one, and any other value to a blank
	 * pixel.
	 */
	private int auctionType = 0;	
	
	
	@Override
	public String serialize() {
		JSONObject jo = new JSONObject();

		try {
			jo.put("id", getBulletinId());
			jo.put("url", url);
			jo.put("city", this.city);
			jo.put("name", this.name);
			jo.put("price", price);
			jo.put("currentPrice", currentPrice);
			jo.put("date", date);
			jo.put("annotation", annotation);
			jo.put("city", city);
			jo.put("thumbnail", thumbnail);
			jo.put("separator", this.separator);
			jo.put("loaded", loaded);
			jo.put("pinned", pinned);
			jo.put("upped", upped);
			jo.put("images", images);
			jo.put("phoneLoaded", phoneLoaded);
			jo.put("auction_type", auctionType);
			
			writeStringList(jo, params, "params");
			writeStringList(jo, phones, "phones");
			writeStringList(jo, qa, "qa");
		} catch (JSONException e) {			
			return null;
		}

		return jo.toString();
	}
	
	public void setPhoneLoaded(int phoneLoaded) {
		this.phoneLoaded = phoneLoaded;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	@Override
	public void parseJson(String json) throws JSONException {
		JSONObject jo = new JSONObject(json);

		if (jo.has("id")) setId(jo.getLong("id"));		
		if (jo.has("url")) this.url = jo.getString("url");
		if (jo.has("city")) this.city = jo.getString("city");
		if (jo.has("name")) this.name = jo.getString("name");
		if (jo.has("price")) this.price = jo.getString("price");
		if (jo.has("currentPrice")) this.currentPrice = jo.getString("currentPrice");
		if (jo.has("date")) this.date = jo.getString("date");
		if (jo.has("annotation")) this.annotation = jo.getString("annotation");
		if (jo.has("thumbnail")) this.thumbnail = jo.getString("thumbnail");
		if (jo.has("separator")) this.separator = jo.getBoolean("separator");
		if (jo.has("loaded")) this.loaded = jo.getBoolean("loaded");
		if (jo.has("pinned")) this.pinned = jo.getBoolean("pinned");
		if (jo.has("upped")) this.upped = jo.getBoolean("upped");
		if (jo.has("images")) this.images = jo.getString("images");
		if (jo.has("phoneLoaded")) this.phoneLoaded = jo.getInt("phoneLoaded");
		if (jo.has("auction_type")) this.auctionType = jo.getInt("auction_type");
		
		this.params = readStringList(jo, "params");
		this.phones = readStringList(jo, "phones");
		this.qa = readStringList(jo, "qa");
	}

	public void addParam(String key, String value, boolean isSummary) {
		// Encodes the param as key, value and flag joined by tabs; for example, ("Year", "2010",
		// true) becomes "Year\t2010\t1".
		if (null == params) params = new ArrayList();
		params.add(key + "\t" + value + "\t" + (isSummary ? "1" : "0"));
	}
	
	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}
	
	public void addPhones(String[] phones) {
		// Skips numbers already stored, including repeats inside the same array, so a repeated
		// detail load does not double them; the array must not be null.
		if (null == this.phones) this.phones = new ArrayList();
		for (int i=0; i<phones.length; i++) if (!this.phones.contains(phones[i])) this.phones.add(phones[i]);		
	}
	
	@Override
	public void refresh() {
		currentPrice = null;
		date = null;
		images = null;
		
		loaded = false;
		phoneLoaded = 0;
		
		params = null;
		phones = null;
		qa = null;
	}
	
	public void setAuctionType(int at) {
		this.auctionType = at;
	}
	
	public void setUrl(String url) {
		this.url = url;
		
		// The id changes only on a match. A digit run too large for Integer.valueOf throws
		// NumberFormatException, which is swallowed, so the previous id stays.
		if (null != url) {
			Matcher matcher = URL_ID_PATTERN.matcher(url);		
			if (matcher.find()) {
				String idstr = matcher.group(1);
				if (null != idstr) {
					try {
						long id = Integer.valueOf(idstr);
						setId(id);
					} catch (NumberFormatException e) {						
					}
				}					
			}
		}
	}
	
	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}
		
	@Override
	public String getId() {
		return "moto";
	}
	
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	public void setUpped(boolean upped) {
		this.upped = upped;
	}
	
	@Override
	public String getTitle() {
		return this.url;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setPrice(String price) {
		this.price = price;
	}	
	
	@Override
	public boolean isDeleted() {
		return this.separator;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public String getThumbnail() {
		return this.thumbnail;
	}

	public void setAnnotation(String annotation) {
		this.annotation = annotation;
	}

	public String getHugeThumbnail() {
		// Swaps the "_thumbnail120" marker for "_hugeBlock" to address the larger picture; a url
		// without the marker comes back unchanged.
		return this.thumbnail == null ? null : this.thumbnail.replace("_thumbnail120", "_hugeBlock");
	}
	
	public void setCity(String city) {
		this.city = city;
	}
	
	public String getName() {
		return this.name;
	}

	public void addImage(String image) {
		// The first image is stored alone and later ones are appended after a tab; for example,
		// adding a and then b gives "a\tb".
		if (null == images) images = image;
		else images += "\t" + image;		
	}
	
	public String getPrice() {
		return this.price;
	}
	
	public void setCurrentPrice(String currentPrice) {
		this.currentPrice = currentPrice;
	}
	
	public String getDate() {
		return this.date;
	}
	
	public void addQa(String qa) {
		if (null == this.qa) this.qa = new ArrayList();
		this.qa.add(qa);		
	}

	public String getAnnotation() {
		return this.annotation;
	}

	public String getCity() {
		return this.city;
	}

	public boolean isLoaded() {
		return loaded;
	}
	
	public String[] getImages() {		
		// Splits the stored string anew on each call, giving a fresh array, or null if no image
		// was ever added.
		String[] images = null;
				
		if (null != this.images) {			
			images = this.images.split("\t");			
		}		
		
		return images;
	}
	
	public String[] getHugeImages() {		
		String[] images = null;
		
		// The replacements change only the fresh array from getImages, so the stored image string
		// keeps its "_bulletin" names.
		images = getImages();
		if (null != images) {
			for (int i=0; i<images.length; i++) {
				images[i] = images[i].replace("_bulletin", "_hugeBlock");
			}
		}
		
		return images;
	}

	public List getParams() {
		return params;
	}

	public List getPhones() {
		return phones;
	}
	
	public int getPhoneLoaded() {
		return phoneLoaded;
	}
	
	public int getAuctionType() {
		return auctionType;
	}
	
	public String getCurrentPrice() {
		return currentPrice;
	}
	
	public List getQa() {
		return qa;
	}
	
	public long getBulletinId() {
		return id;
	}
	
	public boolean isPinned() {
		return this.pinned;	
	}
	
	public boolean isUpped() {
		return this.upped;
	}
}
