/*
 * Keeps saved searches as JSON strings in an app-private file, one search per line, and mirrors
 * those lines in memory. Subclasses choose the file name, the criteria type used to decode each
 * line and the item type for stored updates. Mutating methods edit the in-memory lines, rewrite
 * the whole file and then notify registered FilterStoreListeners. Updated items for a filter are
 * read separately by joining two other files.
 */
package org.solvavel.drom.ru;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

public abstract class FilterStore {
    /**
     * Raw JSON strings in file order; an index into this list is the index removeAt and the
     * toggles take.
     */
    private List filters;
    protected final List listeners = new ArrayList();

    /**
     * loadFile runs inside this constructor, so getFileName is called before any subclass
     * constructor body runs and must not depend on subclass fields.
     */
    public FilterStore() {
        loadFile();
    }

    public abstract String getType();

    protected abstract String getFileName();

    protected abstract Criteria createParams();

    protected abstract StoredItem createItem();

    /**
     * Replaces filters with the file's lines; a missing file leaves the list empty, and a read
     * error keeps the lines read before it.
     */
    private void loadFile() {
        filters = new ArrayList();
        BufferedReader br = null;
        try {
            File f = DromApplication.getAppContext().getFileStreamPath(getFileName());
            br = new BufferedReader(new FileReader(f));
            String s;
            while ((s = br.readLine()) != null) {
                filters.add(s);
            }
        } catch (FileNotFoundException ex) {

        } catch (IOException ex) {

        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException ex) {

                }
            }
        }
    }

    private void saveFile() throws IOException {
        StringBuilder sb = new StringBuilder("");
        for (int i = 0; i < filters.size(); i++) {
            sb.append((String) filters.get(i)).append('\n');
        }
        writeFile(sb.toString());
    }

    /**
     * FileWriter truncates the existing file, so content must hold every search, not only changed
     * ones.
     */
    private void writeFile(String content) throws IOException {
        File f = DromApplication.getAppContext().getFileStreamPath(getFileName());
        BufferedWriter bw = new BufferedWriter(new FileWriter(f));
        try {
            bw.write(content);
        } finally {
            bw.close();
        }
    }

    /**
     * Each line is decoded into a fresh SavedSearch built on createParams(); a line that fails to
     * parse still keeps its slot, so indexes stay aligned with the list.
     */
    public final SavedSearch[] getFilters() {
        SavedSearch[] res = new SavedSearch[filters.size()];
        for (int i = 0; i < filters.size(); i++) {
            res[i] = new SavedSearch(createParams());
            try {
                res[i].fromJson((String) filters.get(i));
            } catch (JSONException ex) {

            }
        }
        return res;
    }

    public final boolean addFilter(Criteria newParams, String name, boolean favourite, boolean scheduled) {
        try {
            // With two or more stored searches and no license, a plain Exception is rethrown
            // unchecked by the outer catch: sizes 0 and 1 pass, size 2 throws.
            if (filters.size() > 1 && !MainActivity.licensed) {
                throw new Exception();
            }
            StringBuilder sb = new StringBuilder("");
            for (int i = 0; i < filters.size(); i++) {
                sb.append((String) filters.get(i)).append('\n');
            }

            SavedSearch newSearch = new SavedSearch(newParams);
            newSearch.name = name;
            // The id is "filter_" plus a random double in [0, 1), e.g. "filter_0.4173", and is
            // what setUpdated matches on.
            newSearch.id = "filter_" + new Random().nextDouble();
            newSearch.favourite = favourite;
            newSearch.scheduled = scheduled;
            try {
                writeFile(sb.append(newSearch.toJson()).toString());
                // filters was never appended to directly, so it is re-read from the file to
                // include the new search.
                loadFile();

                notifyListeners(newParams, false);
                for (FilterStoreListener l : (List<FilterStoreListener>) listeners) {
                    l.onStoreChanged(this);
                }
                return true;
            } catch (IOException ex) {

            }
        } catch (Exception ex) {
            // Anything other than an IOException from the write reaches the caller unchecked; a
            // failed write returns false instead.
            throw sneakyThrow(ex);
        }
        return false;
    }

    /**
     * Updates and saves the first line whose decoded id equals id, then notifies; unparseable
     * lines are skipped and no match changes nothing. A failed save keeps the in-memory change,
     * skips notifying and lets the scan continue.
     */
    private void setUpdated(String id, boolean updated) {
        for (int i = 0; i < filters.size(); i++) {
            SavedSearch f = new SavedSearch(createParams());
            try {
                f.fromJson((String) filters.get(i));
                if (f.id.equals(id)) {
                    f.updated = updated;
                    filters.set(i, f.toJson());
                    saveFile();

                    for (FilterStoreListener l : (List<FilterStoreListener>) listeners) {
                        l.onStoreChanged(this);
                    }
                    return;
                }
            } catch (JSONException ex) {

            } catch (IOException ex) {

            }
        }
    }

    public void markUpdated(String id) {
        setUpdated(id, true);
    }

    public void clearUpdated(String id) {
        setUpdated(id, false);
    }

    /**
     * An out-of-range index is ignored; otherwise listeners hear onStoreChanged even if the save
     * failed.
     */
    public final void removeAt(int index) {
        if (index < 0 || index >= filters.size()) {
            return;
        }
        filters.remove(index);
        try {
            saveFile();

        } catch (IOException ex) {

        }
        for (FilterStoreListener l : (List<FilterStoreListener>) listeners) {
            l.onStoreChanged(this);
        }
    }

    /**
     * Unlike toggleWatch, this notifies through onFilterChanged with null criteria instead of
     * onStoreChanged.
     */
    public final void toggleFavourite(int index) {
        if (index < 0 || index >= filters.size()) {
            return;
        }
        SavedSearch f = new SavedSearch(createParams());
        try {
            f.fromJson((String) filters.get(index));
            f.favourite = !f.favourite;
            filters.set(index, f.toJson());
            saveFile();
            loadFile();

            notifyListeners(null, false);
        } catch (JSONException ex) {

        } catch (IOException ex) {

        }
    }

    public void toggleWatch(int index) {
        if (index < 0 || index >= filters.size()) {
            return;
        }
        SavedSearch f = new SavedSearch(createParams());
        try {
            f.fromJson((String) filters.get(index));
            f.scheduled = !f.scheduled;
            filters.set(index, f.toJson());
            saveFile();
            loadFile();

            for (FilterStoreListener l : (List<FilterStoreListener>) listeners) {
                l.onStoreChanged(this);
            }
        } catch (JSONException ex) {

        } catch (IOException ex) {

        }
    }

    protected void notifyListeners(Criteria newParams, boolean isUpdate) {
        for (FilterStoreListener l : (List<FilterStoreListener>) listeners) {
            l.onFilterChanged(newParams, isUpdate);
        }
    }

    public void addListener(FilterStoreListener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(FilterStoreListener l) {
        if (l != null && listeners.contains(l)) {
            listeners.remove(l);
        }
    }

    // "updated_items" holds "itemId|json" lines, "updated_ids" holds "type|filterId|itemId" lines.
    public StoredItem[] getUpdatedItems(String filterId) {
        // Maps item ids to JSON from updated_items, then keeps each updated_ids line whose type is
        // getType(), whose filter id matches and whose item is mapped. E.g. "auto|filter_0.5|42"
        // plus "42|{...}" yields one item when getType() is "auto".
        List result = new ArrayList();
        try {
            HashMap hm = new HashMap();
            FileInputStream fs;
            fs = DromApplication.getAppContext().openFileInput("updated_items");
            BufferedReader br = new BufferedReader(new InputStreamReader(fs));
            String s;
            while ((s = br.readLine()) != null) {
                String[] u = s.split("\\|", 2);
                if (u.length == 2) {
                    hm.put(u[0], u[1]);
                }
            }
            br.close();
            fs.close();

            fs = DromApplication.getAppContext().openFileInput("updated_ids");
            br = new BufferedReader(new InputStreamReader(fs));
            while ((s = br.readLine()) != null) {
                String[] u = s.split("\\|", 3);
                // Repeated updated_ids lines yield the same item more than once; items whose JSON
                // fails to parse are dropped.
                if (u.length == 3 && u[0].equals(getType()) && u[1].equals(filterId) && hm.containsKey(u[2])) {
                    StoredItem record = createItem();
                    try {
                        record.parseJson((String) hm.get(u[2]));
                        result.add(record);
                    } catch (JSONException ex) {

                    }
                }
            }
            br.close();
            fs.close();
        } catch (IOException ex) {

            // Any read failure, including a missing file, discards items gathered so far.
            return new StoredItem[0];
        }
        return (StoredItem[]) result.toArray(new StoredItem[result.size()]);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
