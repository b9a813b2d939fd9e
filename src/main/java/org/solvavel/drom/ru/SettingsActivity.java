/*
 * Preference screen that reacts to setting changes while it is open. A new update interval gets a
 * readable summary and, if updates are on, the alarm is rescheduled. Toggling update_enabled
 * copies the flag into the "updates" preference file that AutoStart reads, then schedules or
 * cancels the alarm. The listener is registered in onCreate and removed in onDestroy, so changes
 * made while the screen is closed are not handled here.
 */
package org.solvavel.drom.ru;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;

public class SettingsActivity extends SherlockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		getSupportActionBar().setSubtitle("Настройки");
		
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        settings.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (key.equals("update_interval")) {
	        Preference updateinterval = findPreference(key);
	        String fetchspan_str = sharedPreferences.getString(key, "10");
			int minutes = 10;
	        try {
	        	minutes = Integer.parseInt(fetchspan_str);
	        }
	        catch (NumberFormatException e) {}
	        
        	String human_interval = "";
	        
	        // Examples: "30" gives "30 минут"; "90" gives 90/60 = 1 and "1 час"; "150" gives 2 and
	        // "2 часа". Unparseable text falls back to 10 minutes.
	        if (minutes < 60) {
	        	human_interval = minutes + " минут";
	        }
	        else {
	        	int hours = minutes / 60;
	        	
	        	if (hours > 1)
	        		human_interval = hours + " часа";
	        	else
	        		human_interval = "1 час";
	        }
	        
	        updateinterval.setSummary(human_interval);
		}
		
		// false skips AutoStart's check of the copied flag, because this branch already saw
		// update_enabled set in the default preferences.
		if (key.equals("update_interval") && sharedPreferences.getBoolean("update_enabled", false)) {
			AutoStart.scheduleUpdates(this, false);
		}
		
		if (key.equals("update_enabled")) {
	        SharedPreferences settings = DromApplication.getAppContext().getSharedPreferences("updates", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putBoolean("update_enabled", sharedPreferences.getBoolean("update_enabled", false));
	        // commit writes synchronously, so the copied flag is stored before the alarm is
	        // scheduled below.
	        editor.commit();

	        if (sharedPreferences.getBoolean("update_enabled", false))
	        	AutoStart.scheduleUpdates(this, false);
	        else
	        	AutoStart.cancelAlarm(this);
		}
	}	
}
