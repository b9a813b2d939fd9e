package org.solvavel.drom.ru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Alarm target. Each broadcast queues one UpdaterService run through WorkIntentService.sendWork.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context c, Intent i) {
		// Hand the intent off to the service base class's static starter
		com.worker.intent.service.WorkIntentService.sendWork(c, new Intent(c, UpdaterService.class));
	}
}
