package org.solvavel.drom.ru;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedSearch {
	
	public boolean favourite;
	public boolean scheduled;
	public String name;
	public String id;
	public boolean updated;
	public final Criteria criteria;
	
	public SavedSearch(Criteria criteria) {
		this.criteria = criteria;
	}
	
	/**
	 * Returns the whole search serialized as JSON, not just a display name. Returns null if
	 * serialization fails.
	 */
	public String toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("favourite", favourite);
			json.put("scheduled", scheduled);
			json.put("name", name);
			json.put("id", id);
			json.put("updated", updated);
			json.put("criteria", criteria.serialize());
			return json.toString();
		}
		catch (JSONException exc) {
			return null;
		}
	}
	
	/**
	 * Reads the format written by toJson. Missing keys fall back to false or empty strings. A
	 * missing criteria key leaves the current criteria unchanged. Wrong value types throw
	 * JSONException.
	 */
	public void fromJson(String name) throws JSONException {
		JSONObject json = new JSONObject(name);
		if (json.has("favourite"))
			this.favourite = json.getBoolean("favourite");
		else
			this.favourite = false;
		if (json.has("scheduled"))
			this.scheduled = json.getBoolean("scheduled");
		else
			this.scheduled = false;
		if (json.has("name"))
			this.name = json.getString("name");
		else
			this.name = "";
		if (json.has("id"))
			this.id = json.getString("id");
		else
			this.id = "";
		if (json.has("updated"))
			this.updated = json.getBoolean("updated");
		else
			this.updated = false;
		if (json.has("criteria"))
			this.criteria.parse(json.getString("criteria"));
	}
}
