// Stand-in for the outside worker-service library: a Service that runs each start's work on one worker thread.
package com.worker.intent.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Each onStartCommand queues doWork(intent) on a single worker thread, one start after another;
 * after the work of the latest start the service stops itself.
 */
public abstract class WorkIntentService extends Service {
	private final ExecutorService worker;

	public WorkIntentService(final String name) {
		worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, name);
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/** Starts the service named by intent, which then does the work. */
	public static void sendWork(Context c, Intent i) {
		c.startService(i);
	}

	/** The work of one start, run on the worker thread. */
	protected abstract void doWork(Intent intent);

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		worker.execute(new Runnable() {
			@Override
			public void run() {
				doWork(intent);
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		worker.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
