/*
 * Broadcast receiver that holds one UpdaterService and uses that service object itself as the
 * monitor to signal on.
 */
package org.solvavel.drom.ru;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Wakes UpdaterService.waitForNetwork when the network changes, so it re-checks the connection.
 */
public class ConnectivityReceiver extends BroadcastReceiver {
	private final UpdaterService service;

	public ConnectivityReceiver(UpdaterService service) {
		this.service = service;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// notifyAll must be called while holding the service's monitor, or it throws
		// IllegalMonitorStateException. Every thread waiting on the service is woken, not just
		// one.
		synchronized (service) {
			service.notifyAll();
		}
	}
}
