/*
 * Holds the asking task and an activity, and when run shows a short fixed-text toast on that
 * activity. Toast.makeText needs a thread with a Looper, which is why this runs on the UI thread.
 */
package org.solvavel.drom.ru.auto;

import android.app.Activity;
import android.widget.Toast;

/**
 * Tells the user, as a short toast on the UI thread, that the request could not be sent.
 */
class ShowNetworkErrorToast implements Runnable {
	final AskQuestionTask parent;
	final Activity activity;

	ShowNetworkErrorToast(AskQuestionTask parent, Activity activity) {
		this.parent = parent;
		this.activity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(activity, "Ошибка сети: не удалось отправить запрос", Toast.LENGTH_SHORT).show();
	}
}
