package org.solvavel.drom.ru;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Functionality for storing subclasses of StoredItem to local file
 * 
 * 
 */
@SuppressLint("UseSparseArrays")
public abstract class SavedItemStore {
	/**
	 * This listeners will receive notification about a change to saved items
	 * list
	 */
	protected final List listeners = new ArrayList();

	/**
	 * Find item by hash
	 * 
	 * @param hash
	 *            Item's title hash to find
	 * @return Index of the item, or -1 if not found
	 */
	private int findIndexByHash(int hash) {
		// Scans from the end, so with duplicate hashes the last match is returned. Items are
		// identified by title hash only, so two titles with equal hashCode count as the same item.
		for (int i = savedHashes.size() - 1; i >= 0; i--) {
			if (savedHashes.get(i).equals(hash)) {
				return i;
			}
		}
		return -1;
	}

	private void writeFile(String contents) throws IOException {
		File fl = DromApplication.getAppContext().getFileStreamPath(
				getFileName());
		// FileWriter truncates the file, so contents replace it entirely.
		BufferedWriter fp = new BufferedWriter(new FileWriter(fl));

		try {
			fp.write(contents);
		} finally {
			fp.close();
		}
	}

	/**
	 * A missing or unreadable file leaves both lists empty. Lines that fail to parse are skipped
	 * in both lists, so they stay index-aligned. Skipped lines are lost at the next save.
	 */
	private void loadFile() {
		savedLines = new ArrayList();
		savedHashes = new ArrayList();
		BufferedReader fp = null;
		try {
			File fl = DromApplication.getAppContext().getFileStreamPath(
					getFileName());
			fp = new BufferedReader(new FileReader(fl));
			String str = null;
			while ((str = fp.readLine()) != null) {
				StoredItem item = createItem();
				try {
					item.parseJson(str);
					savedLines.add(str);
					savedHashes.add(item.getTitle().hashCode());

				} catch (JSONException e) {

				}
			}
		} catch (FileNotFoundException e) {

		} catch (IOException e) {

		} finally {
			if (fp != null) {
				try {
					fp.close();
				} catch (IOException e) {

				}
			}
		}

	}

	private void saveFile() throws IOException {
		StringBuilder sb = new StringBuilder("");
		for (int i = 0; i < savedLines.size(); i++) {
			sb.append(savedLines.get(i));
			sb.append('\n');
		}
		writeFile(sb.toString());
		

	}

	/**
	 * Get filename
	 * @return Filename base
	 */
	public abstract String getFileName();

	/**
	 * Create item instance
	 * @return Item
	 */
	public abstract StoredItem createItem();

	public int size() {
		return savedLines.size();
	}

	public void addListener(StoreListener listener) {
		if (listener != null) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	protected void notifyListeners(StoredItem item, boolean removed) {
		// Listeners must not add or remove listeners from inside onChanged, or this iteration
		// fails.
		for (StoreListener listener : (List<StoreListener>) listeners) {
			listener.onChanged(item, removed);
		}
	}

	/**
	 * Context the store was created with
	 */
	protected Context context;

	public SavedItemStore(Context context) {
		this.context = context;
		// Calls getFileName and createItem before any subclass constructor body runs, so they must
		// not depend on subclass fields.
		loadFile();
	}

	/**
	 * Lines saved in saved items storage file
	 */
	private List savedLines;
	/**
	 * Title hashes stored in saved items storage file
	 */
	private List savedHashes;

	/**
	 * Check if item is saved
	 * 
	 * @param item
	 *            : Item to check
	 * @return True if item is saved
	 */
	public boolean contains(StoredItem item) {
		return item != null
				&& (item.getTitle() != null)
				&& (findIndexByHash(item.getTitle().hashCode()) >= 0);
	}

	public void removeListener(StoreListener listener) {
		if (listener != null) {
			if (listeners.contains(listener)) {
				listeners.remove(listener);
			}
		}
	}

	/**
	 * Add item to saved list, or remove if already in the list
	 * 
	 * @param item
	 *            Item to add or remove
	 */
	public void toggle(StoredItem item) {
		try {
			int idx = findIndexByHash(item.getTitle().hashCode());
			if (idx >= 0) {
				// Both lists lose the same index so they stay aligned.
				savedHashes.remove(idx);
				savedLines.remove(idx);
				saveFile();
				notifyListeners(item, true);
			} else {
				// Unlicensed stores are capped at two items. With two saved, adding a third is
				// refused.
				if(savedLines.size()>1 && !MainActivity.licensed){
					throw new Exception();
				}

				try {
					StringBuilder sb = new StringBuilder("");
					for (int i = 0; i < savedLines.size(); i++) {
						sb.append(savedLines.get(i));
						sb.append('\n');
					}
					sb.append(item.serialize());

					writeFile(sb.toString());
					// Reloading re-parses the new line and computes its hash, instead of updating
					// the lists by hand.
					loadFile();
					notifyListeners(item, false);
				} catch (IOException e) {

				}
			}
		} catch (Throwable t) {
			// Refusals and write errors on removal reach the caller unchecked. An IOException
			// while adding is swallowed above.
			throw sneakyThrow(t);
		}
	}

	public StoredItem[] getAll() {
		StoredItem[] items = new StoredItem[savedLines.size()];
		for (int i = 0; i < savedLines.size(); i++) {
			items[i] = createItem();
			try {
				// A line that fails to parse leaves the blank item from createItem in its slot.
				items[i].parseJson(savedLines.get(i).toString());
			} catch (JSONException e) {

			}
		}
		return items;
	}

	/**
	 * Rethrows any exception, checked ones included, without declaring it,
	 * so callers can react to a refused save
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets a checked exception leave undeclared. The return type only lets
		// callers write "throw".
		throw (T) thrown;
	}
}
