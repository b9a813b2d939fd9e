/*
 * Background worker run on each alarm. It reads notification and filter settings, loads the record
 * of already-seen items from three private files, and drops entries for searches that are no
 * longer scheduled. It then waits up to 45 s for a network and asks each provider for the results
 * of each scheduled search, passing the newest seen item. New results are recorded, written back
 * to the files and announced with one notification. doWork calls loadSettings, loadState,
 * loadEnabledFilters, pruneState and runUpdates in that order because each step reads what the one
 * before it filled.
 */
package org.solvavel.drom.ru;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.solvavel.drom.ru.util.NetworkUtils;

import com.worker.intent.service.WorkIntentService;

public class UpdaterService extends WorkIntentService {
	/**
	 * Refreshed from the default preferences by loadSettings on each run; an empty sound leaves
	 * the notification without a custom sound.
	 */
	private String sound;
	private boolean vibrate;
	private boolean updateEnabled;
	private boolean ignorePinned;
	private boolean ignoreUpped;
	
	public UpdaterService() {
		super("UpdaterService");
	}
	
	public UpdaterService(String name) {
		super(name);
	}
	
	private synchronized void loadSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(DromApplication.getAppContext());
        
        updateEnabled = settings.getBoolean("update_enabled", false);
        ignorePinned = settings.getBoolean("update_ignore_pinned", false);
        ignoreUpped = settings.getBoolean("update_ignore_upped", false);
        vibrate = settings.getBoolean("update_vibrate", false);
        sound = settings.getString("update_sound", "");
	}
	
	/**
	 * afterKey is the newest stored id for this search, supplied by refreshAll, or null when none
	 * is stored.
	 */
	private void processFilter(SiteProvider prov, SavedSearch search, String afterKey) {
		boolean pinned = false;
		boolean upped = false;
		
		// The flags are copied under the lock so that the network call in loadResults runs without
		// holding the monitor.
		synchronized(this) {
			pinned = ignorePinned;
			upped = ignoreUpped;
		}
		
		StoredItem[] results = prov.loadResults(search.criteria, pinned, upped, afterKey);
		
		synchronized(this) {
			boolean updated = false;

			if (!updatedIds.containsKey(prov.getKey()))
				updatedIds.put(prov.getKey(), new HashMap());
			
			HashMap idsForProv = (HashMap) updatedIds.get(prov.getKey());
			
			if (!idsForProv.containsKey(search.id))
				idsForProv.put(search.id, new ArrayList<String>());
			
			ArrayList<String> idsForSearch = (ArrayList<String>) idsForProv.get(search.id);
			
			// Results are walked from last to first and each id is inserted at the front, so
			// results[0] ends up at index 0 and becomes the next afterKey. Example: results [X, Y]
			// added to list [A] give [X, Y, A].
			for (int i=results.length - 1; i >= 0; i--) {
				StoredItem r = results[i];
			
				// keep at most 50 ids per search, dropping the oldest
				if (idsForSearch.size() >= 50) {
					// The last entry is the oldest; its serialized item is removed as well, so
					// updatedItems keeps no entries without an id.
					String id = idsForSearch.get(idsForSearch.size() - 1);
					updatedItems.remove(id);
					idsForSearch.remove(idsForSearch.size() - 1);
				}
			
				// The item title serves as the id key in both updatedIds and updatedItems.
				idsForSearch.add(0, r.getTitle());
				updatedItems.put(r.getTitle(), r.serialize());
				
				// Records that this search has new items, mapped to its provider; saveFilters
				// later adds the pair to the updated_filters file.
				if (!updatedFilters.containsKey(search.id))
					updatedFilters.put(search.id, prov.getKey());
				
				updated = true;
			}
			
			// Saving and notifying happen once per search, and only if at least one result
			// arrived.
			if (updated) {
				saveState();
				notifyNewItems();
			}
		}
	}
	
	/**
	 * Maps each provider key to its list of scheduled SavedSearch objects; loadEnabledFilters
	 * rebuilds it on every run.
	 */
	private final HashMap enabledFilters = new HashMap();
	
	private synchronized void loadEnabledFilters() {
		enabledFilters.clear();
		
		for (SiteProvider p : ProviderRegistry.getInstance().getProviders()) {
			SavedSearch searches[] = p.getFilterStore().getFilters();
			
			// A provider with no saved searches gets no entry, so pruneState drops all its stored
			// ids. A provider whose searches are all unscheduled gets an empty list, which also
			// clears their ids.
			if (searches.length < 1)
				continue;

			ArrayList<SavedSearch> al = new ArrayList<SavedSearch>();
			
			for (SavedSearch s : searches)
				if (s.scheduled)
					al.add(s);
			
			enabledFilters.put(p.getKey(), al);
		}
	}
	
	/**
	 * updatedIds maps provider key to search id to a list of item ids, newest first. updatedItems
	 * maps item id to serialized item. updatedFilters maps search id to provider key until the
	 * pair is saved.
	 */
	private final Map updatedIds = new HashMap();
	private final Map updatedItems = new HashMap();
	private final Map updatedFilters = new HashMap();
	
	/**
	 * Rebuilds the maps from the files saveState writes: updated_ids lines are provider|search|id,
	 * updated_items lines are id|item, and updated_filters lines are search|provider.
	 */
	private synchronized void loadState() {
		updatedIds.clear();
		updatedItems.clear();
		updatedFilters.clear();
		
		String line;
		
		try {
			FileInputStream fis = getApplicationContext().openFileInput("updated_ids");
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			
			while ((line = br.readLine()) != null) {
				// A limit of 3 keeps any further '|' inside the id, and shorter lines are skipped.
				// Ids are appended in file order, which keeps the newest-first order that
				// saveState wrote.
				String values[] = line.split("\\|", 3);
				
				if (values.length == 3) {
					if (!updatedIds.containsKey(values[0]))
						updatedIds.put(values[0], new HashMap());
					
					if (!((HashMap)updatedIds.get(values[0])).containsKey(values[1]))
						((HashMap)updatedIds.get(values[0])).put(values[1], new ArrayList<String>());
					
					((ArrayList<String>)((HashMap)updatedIds.get(values[0])).get(values[1])).add(values[2]);
				}
			}
			
			br.close();
			fis.close();
			
			fis = getApplicationContext().openFileInput("updated_items");
			br = new BufferedReader(new InputStreamReader(fis));
			
			while ((line = br.readLine()) != null) {
				// A limit of 2 lets the serialized item contain '|' characters.
				String values[] = line.split("\\|", 2);
				
				if (values.length == 2)
					updatedItems.put(values[0], values[1]);
			}
			
			br.close();
			fis.close();

			fis = getApplicationContext().openFileInput("updated_filters");
			br = new BufferedReader(new InputStreamReader(fis));
			
			while ((line = br.readLine()) != null) {
				String values[] = line.split("\\|", 2);
				
				if (values.length == 2)
					updatedFilters.put(values[0], values[1]);
			}
			
			br.close();
			fis.close();
		}
		catch (IOException e) {
			// A missing or unreadable file, as on a first run before any save, empties the seen
			// ids and items, so refreshAll passes a null afterKey for every search.
			updatedIds.clear();
			updatedItems.clear();
		}
	}

	/**
	 * Must run after loadEnabledFilters. It removes providers missing from enabledFilters and, for
	 * the remaining providers, searches no longer scheduled, deleting their items from
	 * updatedItems.
	 */
	private synchronized void pruneState() {
		Iterator itProv = updatedIds.keySet().iterator();

		while (itProv.hasNext()) {
			String prov = (String) itProv.next();
			
			// Removing through the iterator avoids a ConcurrentModificationException on the key
			// set.
			if (!enabledFilters.containsKey(prov)) {
				itProv.remove();
				continue;
			}
			
			List<SavedSearch> ss = (List<SavedSearch>) enabledFilters.get(prov);
				
			if (updatedIds.containsKey(prov)) {
				List<String> savedIds = new ArrayList<String>();
			
				for (SavedSearch s : ss) {
					savedIds.add(s.id);
				}

				Iterator itSearch = ((HashMap)updatedIds.get(prov)).keySet().iterator();
				
				while (itSearch.hasNext()) {
					String search = (String)itSearch.next();

					if (!savedIds.contains(search)) {
						for (String id : (ArrayList<String>)((HashMap)updatedIds.get(prov)).get(search)) {
							updatedItems.remove(id);
						}
						
						itSearch.remove();
					}
				}
			}
		}
	}
	
	/**
	 * Rewrites updated_ids and updated_items entirely from memory under exclusive file locks, then
	 * merges updatedFilters into its own file; an IOException skips the remaining writes.
	 */
	private synchronized void saveState() {
		try {
			FileOutputStream fos = getApplicationContext().openFileOutput("updated_ids", Context.MODE_PRIVATE);
			FileLock lock = fos.getChannel().lock();
			BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos));
			
			Iterator itProv = updatedIds.keySet().iterator();
			
			while (itProv.hasNext()) {
				String prov = (String) itProv.next();
				Iterator itSearch = ((HashMap)updatedIds.get(prov)).keySet().iterator();
				
				while (itSearch.hasNext()) {
					String search = (String)itSearch.next();
					Iterator itIds = ((ArrayList<String>)((HashMap)updatedIds.get(prov)).get(search)).iterator();
				
					while (itIds.hasNext())
					{
						String id = (String)itIds.next();
						bw.write(prov + "|" + search + "|" + id);
						bw.write('\n');
					}
				}
			}
			
			bw.flush();
			// Flushing before lock.release means the bytes are written while the lock is still
			// held.
			fos.flush();
			lock.release();
			bw.close();
			fos.close();
			
			fos = getApplicationContext().openFileOutput("updated_items", Context.MODE_PRIVATE);
			lock = fos.getChannel().lock();
			bw = new BufferedWriter(new OutputStreamWriter(fos));

			itProv = updatedItems.keySet().iterator();

			while (itProv.hasNext()) {
				String id = (String) itProv.next();
				bw.write(id + "|" + (String)updatedItems.get(id));
				bw.write('\n');
			}
			
			bw.flush();
			fos.flush();
			lock.release();
			bw.close();
			fos.close();
			
			saveFilters();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other two files, this one is not truncated: it is opened read-write under a lock
	 * and its existing lines are read first.
	 */
	private synchronized void saveFilters() {
		try {
			String file = DromApplication.getAppContext().getFilesDir() + File.separator + "updated_filters";
			RandomAccessFile rfile = new RandomAccessFile(new File(file), "rw");
			FileLock lock = rfile.getChannel().lock();
			rfile.seek(0);
			List<String> oldFilters = new ArrayList<String>();
			String line;
			
			// Reading to the end leaves the file pointer at the end, so the writes below are
			// appended.
			while ((line = rfile.readLine()) != null) {
				oldFilters.add(line);
			}
			
			// append only the entries not already in the file
			Iterator it = updatedFilters.keySet().iterator();
			
			while (it.hasNext()) {
				String filter = (String) it.next();
				String value = filter + "|" + (String)updatedFilters.get(filter);
				
				if (!oldFilters.contains(value)) {
					rfile.writeBytes(value);
					rfile.write('\n');
				}
			}
			
			lock.release();
			rfile.close();		
			// Cleared after writing so the next save only adds new pairs; if an IOException
			// occurs, the map is kept.
			updatedFilters.clear();
		}
		catch (IOException e)
		{
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		super.onStartCommand(intent, flags, startid);
		// START_REDELIVER_INTENT makes the system restart the service and resend the last intent
		// if the process is killed before the work finishes.
		return Service.START_REDELIVER_INTENT;
	}
	
	/**
	 * stopSelf is reached whether or not a network came up.
	 */
	private void runUpdates() {
		if (waitForNetwork())
			refreshAll();
		
		stopSelf();
	}
	
	private void refreshAll() {
		for (SiteProvider p : ProviderRegistry.getInstance().getProviders()) {
			List<SavedSearch> searches = (List<SavedSearch>) enabledFilters.get(p.getKey());
			
			if (searches == null)
				continue;
			
			for (SavedSearch search : searches) {
				// afterKey is the first (newest) stored id for this provider and search, or null
				// when nothing is stored yet.
				processFilter(p, search, (updatedIds.containsKey(p.getKey()) && ((HashMap)updatedIds.get(p.getKey())).containsKey(search.id) && ((ArrayList<String>)((HashMap)updatedIds.get(p.getKey())).get(search.id)).size() > 0) ? ((ArrayList<String>)((HashMap)updatedIds.get(p.getKey())).get(search.id)).get(0) : null);
			}
		}
	}

	private BroadcastReceiver connectivityReceiver;

	/**
	 * Returns true at once when already connected. Otherwise it waits on this object's monitor for
	 * up to 45 s, checks connectivity after each wake-up, and returns whether a network came up.
	 */
	private boolean waitForNetwork() {
		if (!NetworkUtils.isConnected(getApplicationContext())) {
			// The receiver is given this service, the object the loop below waits on; it is
			// unregistered once the loop ends.
			connectivityReceiver = new ConnectivityReceiver(this);
			IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, intentFilter);	
		
			boolean netok = false;

			// 45 seconds
			long timeout = 45000;
			long timestamp = System.currentTimeMillis() + timeout;

			do {
				synchronized(this) {
					try {
						// Once the deadline is reached the wait time is made negative, so wait throws
						// IllegalArgumentException and the loop ends (a wait of 0 would never end).
						long left = timestamp - System.currentTimeMillis();
						this.wait(left > 0 ? left : -1);
					}
					catch (InterruptedException e) {
						// continue - re-check network
					}
					catch (IllegalArgumentException e) {
						break;
					}
				}

				// A wake-up with no network, including a spurious one, repeats the wait until the
				// deadline.
				if (NetworkUtils.isConnected(getApplicationContext())) {
					netok = true;
					break;
				}
			} while (System.currentTimeMillis() < timestamp);

			unregisterReceiver(connectivityReceiver);
		
			if (netok)
				return true;
		
			return false;
		}
		
		return true;
	}
		
	
    /**
     * The fixed notification id 1 means a new alert replaces the previous one instead of stacking;
     * tapping it opens MainActivity.
     */
    private void notifyNewItems() {
		NotificationCompat.Builder b = new NotificationCompat.Builder(getApplication());
		b.setSmallIcon(R.drawable.ic_notify)
				.setAutoCancel(true)
				.setContentTitle("Drom!")
				.setTicker("Новые объявления!")
				.setContentText("Новые объявления!");

    	Intent intent = new Intent(getApplication(), MainActivity.class);
		PendingIntent pendIntent = PendingIntent.getActivity(getApplication(), 	0, intent, 0);

		b.setContentIntent(pendIntent);
    	
		NotificationManager mNM = (NotificationManager)getApplication().getSystemService(NOTIFICATION_SERVICE);
		
		if (sound != null) {
			if (!"".equals(sound)) {
				try {
					b.setSound(Uri.parse(sound));
				}
				catch (Exception e) {
					// if sound is not valid, ignore
				}
			}
		}
		
		if (vibrate) {
			try {
				// Durations in milliseconds: wait 300, vibrate 300, then pause 300.
				long[] pattern = {300, 300, 300};
				b.setVibrate(pattern);
			}
			catch (Exception e) {
				
			}
		}
		
		mNM.notify(1, b.build());
    }

	@Override
	protected void doWork(Intent intent) {
		loadSettings();
		
		// With updates disabled, nothing is loaded and doWork returns without touching the
		// network.
		if (updateEnabled) {
			loadState();
			loadEnabledFilters();
			pruneState();
			runUpdates();
		}		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the process when it ran for the service alone; an open app keeps it.
		if (MainActivity.instance == null)
			android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	@Override
	public void onLowMemory() {
	    super.onLowMemory();
	}
}
