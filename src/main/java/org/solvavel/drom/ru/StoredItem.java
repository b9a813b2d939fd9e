/*
 * Base for stored items decoded from JSON, carrying an arbitrary attached object and helpers for
 * reading and writing JSON string arrays.
 */
package org.solvavel.drom.ru;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class StoredItem implements Named {
    private Object data;

    public abstract boolean isDeleted();
    public abstract String getTitle();
    public abstract String getId();
    public abstract String serialize();

    /**
     * Falls back to the title unless a subclass overrides it.
     */
    public String getUrl() {
        return getTitle();
    }

    public abstract void parseJson(String json) throws JSONException;

    public void setData(Object o) {
        data = o;
    }

    public Object getData() {
        return data;
    }

    public abstract void refresh();

    /**
     * Returns null, not an empty list, when key is absent.
     */
    protected List readStringList(JSONObject jo, String key) throws JSONException {
        List l = null;
        if (jo.has(key)) {
            JSONArray ja = jo.getJSONArray(key);
            l = new ArrayList();
            for (int i = 0; i < ja.length(); i++) {
                l.add(ja.getString(i));
            }
        }
        return l;
    }

    /**
     * A null list writes no key, so reading it back gives null again and the null-versus-empty
     * difference survives a round trip.
     */
    protected void writeStringList(JSONObject jo, List l, String key) throws JSONException {
        if (l != null) {
            JSONArray ja = new JSONArray();
            for (String s : (List<String>)l) {
                ja.put(s);
            }
            jo.put(key, ja);
        }
    }
}
