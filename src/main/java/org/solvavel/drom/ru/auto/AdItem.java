/*
 * Holds one car ad, which is filled piece by piece through setters and add methods while a page is
 * parsed and stored as a JSON string through serialize and parseJson. The list fields are created
 * only on the first add, so their getters return null until something is added. All image URLs sit
 * in one tab-separated string, and the full-size, thumbnail and small thumbnail arrays are derived
 * from it on each call. refresh drops the page details and load state but keeps the listing
 * fields, so a reload starts clean for the same ad.
 */
package org.solvavel.drom.ru.auto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.solvavel.drom.ru.StoredItem;

public class AdItem extends StoredItem {
  /**
   * Ad number. setUrl fills it from the URL, and getAdNumber prefers it whenever it is positive.
   */
  private long id = 0;

  /**
   * Set once the full ad page has been parsed. refresh resets it, and so does a parseJson whose
   * JSON lacks the key.
   */
  private boolean loaded = false;
  // 0 - not loaded, 1 - fetch error, 2 - loaded successfully
  private int phoneLoaded = 0;
  private boolean broken = false;
  private boolean noDocs = false;
  private boolean sold = false;
  private boolean pinned = false;
  private boolean upped = false;

  private String price = null;
  private String run = null;
  private String url = null;
  private String city = null;
  private String name = null;
  private String year = null;
  private String shortDesc = null;

  private String contactInfo = null;
  private String longDesc = null;
  private String tuning = null;
  /**
   * Entries are "label\tvalue" strings built by addParam.
   */
  private List params = null;
  /**
   * Phone strings, kept free of duplicates by addPhones.
   */
  private List phones = null;
  /**
   * Link targets collected from the page. serialize does not write this list and parseJson does
   * not touch it.
   */
  private List websites = null;
  private List qa = null;

  private String date = null;
  private String thumbnail = null;
  /**
   * Full-size image URLs joined by tab characters, in the order addImage received them.
   */
  private String images = null;

  public boolean isUpped() {
    return upped;
  }

  public int getPhoneLoaded() {
    return phoneLoaded;
  }

  public String getContactInfo() {
    return contactInfo;
  }

  public List getQa() {
    return qa;
  }

  public List getWebsites() {
    return websites;
  }

  public List getPhones() {
    return phones;
  }

  public String getTuning() {
    return tuning;
  }

  /**
   * Splitting on tab gives one URL per addImage call. Returns null when no image was added.
   */
  public String[] getImageUrls() {
    if (images != null) {
      return images.split("\t");
    }
    return null;
  }

  /**
   * Inserts "ttn_" before the file name of each URL, so "x/photo/123.jpg" becomes
   * "x/photo/ttn_123.jpg". A URL without '/' is returned unchanged.
   */
  public String[] getThumbnails() {
    if (images == null) {
      return null;
    }
    String[] split = images.split("\t");
    for (int i = 0; i < split.length; i++) {
      int pos = split[i].lastIndexOf('/');
      if (pos >= 0) {
        split[i] =
            split[i].substring(0, pos) + "/ttn_" + split[i].substring(pos + 1);
      }
    }
    return split;
  }

  /**
   * Works like getThumbnails but uses the "tn_" prefix, so "x/photo/123.jpg" becomes
   * "x/photo/tn_123.jpg".
   */
  public String[] getSmallThumbnails() {
    if (images == null) {
      return null;
    }
    String[] split = images.split("\t");
    for (int i = 0; i < split.length; i++) {
      int pos = split[i].lastIndexOf('/');
      if (pos >= 0) {
        split[i] =
            split[i].substring(0, pos) + "/tn_" + split[i].substring(pos + 1);
      }
    }
    return split;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public String getDate() {
    return date;
  }

  public String getName() {
    return name;
  }

  public String getThumbnail() {
    return thumbnail;
  }

  /**
   * Turns a "/ttn_140_" thumbnail path into the plain "/ttn_" form. A thumbnail without that
   * segment is returned unchanged.
   */
  public String getLargeThumbnail() {
    if (thumbnail == null) {
      return null;
    }
    return thumbnail.replace("/ttn_140_", "/ttn_");
  }

  public boolean isNoDocs() {
    return noDocs;
  }

  public boolean isBroken() {
    return broken;
  }

  public boolean isSold() {
    return sold;
  }

  public boolean isPinned() {
    return pinned;
  }

  /**
   * Writes the persisted fields into one JSON object, and the list fields go through the inherited
   * writeStringList. If a JSONException occurs, str stays null, so the caller gets null instead of
   * an exception.
   */
  @Override
  public String serialize() {
    JSONObject obj = new JSONObject();
    String str = null;
    try {
      obj.put("id", id);
      obj.put("loaded", loaded);
      obj.put("phoneLoaded", phoneLoaded);
      obj.put("broken", broken);
      obj.put("nodocs", noDocs);
      obj.put("sold", sold);
      obj.put("pinned", pinned);
      obj.put("upped", upped);
      obj.put("price", price);
      obj.put("run", run);
      obj.put("url", url);
      obj.put("city", city);
      obj.put("name", name);
      obj.put("year", year);
      obj.put("shortDesc", shortDesc);
      obj.put("contactInfo", contactInfo);
      obj.put("longDesc", longDesc);
      obj.put("tuning", tuning);
      obj.put("images", images);
      writeStringList(obj, params, "params");
      writeStringList(obj, phones, "phones");
      writeStringList(obj, qa, "qa");
      obj.put("date", date);
      obj.put("thumbnail", thumbnail);
      str = obj.toString();
    } catch (JSONException e) {
    }

    return str;
  }

  public void setPhoneLoaded(int phoneLoaded) {
    this.phoneLoaded = phoneLoaded;
  }

  /**
   * A field is overwritten only when its key is present, so a missing key keeps the current value.
   * The exceptions are loaded and phoneLoaded, which fall back to false and 0. The three lists are
   * always replaced by whatever readStringList returns for their keys.
   */
  @Override
  public void parseJson(String json) throws JSONException {
    JSONObject obj = new JSONObject(json);

    if (obj.has("id")) {
      id = obj.getLong("id");
    }
    if (obj.has("loaded")) {
      loaded = obj.getBoolean("loaded");
    } else {
      loaded = false;
    }
    if (obj.has("phoneLoaded")) {
      phoneLoaded = obj.getInt("phoneLoaded");
    } else {
      phoneLoaded = 0;
    }
    if (obj.has("broken")) {
      broken = obj.getBoolean("broken");
    }
    if (obj.has("nodocs")) {
      noDocs = obj.getBoolean("nodocs");
    }
    if (obj.has("sold")) {
      sold = obj.getBoolean("sold");
    }
    if (obj.has("pinned")) {
      pinned = obj.getBoolean("pinned");
    }
    if (obj.has("upped")) {
      upped = obj.getBoolean("upped");
    }
    if (obj.has("price")) {
      price = obj.getString("price");
    }
    if (obj.has("run")) {
      run = obj.getString("run");
    }
    if (obj.has("url")) {
      url = obj.getString("url");
    }
    if (obj.has("city")) {
      city = obj.getString("city");
    }
    if (obj.has("year")) {
      year = obj.getString("year");
    }
    if (obj.has("name")) {
      name = obj.getString("name");
    }
    if (obj.has("shortDesc")) {
      shortDesc = obj.getString("shortDesc");
    }

    if (obj.has("longDesc")) {
      longDesc = obj.getString("longDesc");
    }
    if (obj.has("contactInfo")) {
      contactInfo = obj.getString("contactInfo");
    }
    if (obj.has("tuning")) {
      tuning = obj.getString("tuning");
    }
    if (obj.has("images")) {
      images = obj.getString("images");
    }

    if (obj.has("date")) {
      date = obj.getString("date");
    }
    if (obj.has("thumbnail")) {
      thumbnail = obj.getString("thumbnail");
    }

    params = readStringList(obj, "params");
    phones = readStringList(obj, "phones");
    qa = readStringList(obj, "qa");

  }

  public void addParam(String name, String value) {
    if (params == null) {
      params = new ArrayList();
    }
    params.add(name + "\t" + value);
  }

  /**
   * Appends every site as given, without the duplicate check that addPhones does.
   */
  public void addWebsites(List sites) {
    if (websites == null) {
      websites = new ArrayList();
    }
    websites.addAll(sites);
  }

  public void setLoaded(boolean loadingFinished) {
    loaded = loadingFinished;
  }

  /**
   * Each phone is checked against the stored list first, so a number found under several labels
   * and again in the contacts reply is stored only once.
   */
  public void addPhones(String[] phones) {
    if (this.phones == null) {
      this.phones = new ArrayList();
    }
    for (int i = 0; i < phones.length; i++) {
      if (!this.phones.contains(phones[i])) {
        this.phones.add(phones[i]);
      }
    }
  }

  /**
   * Clears the page details and load state so the next load fetches them again. id, url, name,
   * year, city, run, shortDesc, date, thumbnail and the broken, noDocs, pinned and upped flags are
   * kept.
   */
  @Override
  public void refresh() {
    loaded = false;
    phoneLoaded = 0;
    sold = false;

    price = null;
    contactInfo = null;
    longDesc = null;
    tuning = null;
    params = null;
    phones = null;
    websites = null;
    qa = null;
    images = null;
  }

  public void setYear(String year) {
    this.year = year;
  }

  public void setNoDocs(boolean noDocs) {
    this.noDocs = noDocs;
  }

  /**
   * Returns the section code, not the ad number. The ad number is getAdNumber.
   */
  @Override
  public String getId() {
    return "auto";
  }

  public void setShortDesc(String shortDesc) {
    this.shortDesc = shortDesc;
  }

  public void setBroken(boolean broken) {
    this.broken = broken;
  }

  /**
   * The ad URL serves as the title. AdLoadTask fetches this URL, and FavouritesLoader skips items
   * where it is null.
   */
  @Override
  public String getTitle() {
    return url;
  }

  @Override
  public boolean isDeleted() {
    return false;
  }

  public void setPrice(String price) {
    this.price = price;
  }

  public void setSold(boolean sold) {
    this.sold = sold;
  }

  public void setRun(String run) {
    this.run = run;
  }

  public void setPinned(boolean pinned) {
    this.pinned = pinned;
  }

  public void setCity(String city) {
    this.city = city;
  }

  public void setUpped(boolean upped) {
    this.upped = upped;
  }

  public String getYear() {
    return year;
  }

  public void setLongDesc(String longDesc) {
    this.longDesc = longDesc;
  }

  public String getShortDesc() {
    return shortDesc;
  }

  /**
   * Each call appends one URL, separated from the earlier ones by a tab.
   */
  public void addImage(String image) {
    if (this.images == null) {
      this.images = image;
    } else {
      this.images += "\t" + image;
    }
  }

  /**
   * Prefers a positive id. Otherwise it parses the text between the last '/' and the last '.' of
   * the URL, so ".../auto/12345.html" gives 12345. It returns 0 when the URL is null, has '/' only
   * at index 0 or not at all, has no '.' after its last '/', or holds a non-numeric name.
   */
  public long getAdNumber() {
    long number = 0;
    if (id > 0) {
      number = id;
    } else if (url != null) {
      int s = url.lastIndexOf('/');
      int e = url.lastIndexOf('.');
      if (s > e || s <= 0) {
        return number;
      }
      try {
        number = Long.valueOf(url.substring(s + 1, e));
      } catch (NumberFormatException nfe) {
      }
    }
    return number;
  }

  public void setDate(String date) {
    this.date = date;
  }

  public String getPrice() {
    return price;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getRun() {
    return run;
  }

  public void setThumbnail(String thumbnail) {
    this.thumbnail = thumbnail;
  }

  public String getCity() {
    return city;
  }

  /**
   * Also derives id from the URL, the same way getAdNumber does. When parsing fails, id keeps its
   * previous value.
   */
  public void setUrl(String url) {
    this.url = url;
    if (url == null) {
      return;
    }
    int s = url.lastIndexOf('/');
    if (s <= 0) {
      return;
    }
    int e = url.lastIndexOf('.');
    // This also catches a URL with no '.' at all, since e is then -1.
    if (e <= s) {
      return;
    }
    try {
      id = Long.valueOf(url.substring(s + 1, e));
    } catch (NumberFormatException nfe) {
    }
  }

  public String getLongDesc() {
    return longDesc;
  }

  public void setContactInfo(String contactInfo) {
    this.contactInfo = contactInfo;
  }

  public List getParams() {
    return params;
  }

  /**
   * Entries arrive already formatted. AdLoadTask builds them as id, type letter, stamp and text
   * joined by tabs.
   */
  public void addQa(String qa) {
    if (this.qa == null) {
      this.qa = new ArrayList();
    }
    this.qa.add(qa);
  }

  public void setTuning(String tuning) {
    this.tuning = tuning;
  }

}
