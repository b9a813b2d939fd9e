/*
 * Schedules or cancels a repeating wake-up alarm that broadcasts to AlarmReceiver, at the interval
 * stored in the update_interval preference. As a receiver it reschedules on any broadcast, but
 * only when the separate "updates" preference file marks updates as enabled; SettingsActivity
 * calls the static methods directly.
 */
package org.solvavel.drom.ru;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AutoStart extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		scheduleUpdates(context, true);
	}

	public static void scheduleUpdates(Context c, boolean checkenabled) {
		SharedPreferences settings = DromApplication.getAppContext().getSharedPreferences("updates", Context.MODE_PRIVATE);
		
		// Callers that already know the switch state pass false to skip this check.
		if (checkenabled && !settings.getBoolean("update_enabled", false))
			return;

		int minutes = 10;
		
		String fetchspan_str = PreferenceManager.getDefaultSharedPreferences(c).getString("update_interval", "10");
		
		try {
			minutes = Integer.parseInt(fetchspan_str);
		}
		catch (NumberFormatException e) {}
		
		// Clamped to 10..180 minutes: "5" becomes 10, "300" becomes 180, "45" stays 45;
		// non-numeric text keeps the default 10.
		if (minutes < 10)
			minutes = 10;
		
		if (minutes > 180)
			minutes = 180;
		
		PendingIntent pending = createPendingIntent(c);
		// The first trigger is now, so the alarm fires right after scheduling.
		long trigger = System.currentTimeMillis();
		// 45 minutes gives 2,700,000 ms; the largest value, 180 × 60,000 = 10,800,000, fits in an
		// int.
		long interval = minutes * 1000 * 60;
		AlarmManager alarm = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, trigger, interval, pending);
	}

	public static void cancelAlarm(Context context) {
		PendingIntent pending = createPendingIntent(context);
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pending);
	}
	
	/**
	 * The same class, intent and request code 0 are used every time, so the PendingIntent built in
	 * cancelAlarm matches the one that was scheduled.
	 */
	private static PendingIntent createPendingIntent(Context context) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
}
