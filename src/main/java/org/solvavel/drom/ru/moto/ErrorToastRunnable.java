/*
 * Packs one toast call into a Runnable so code running elsewhere can post it to the UI thread;
 * every run shows the same fixed network-error message over the stored activity.
 */
package org.solvavel.drom.ru.moto;

import android.app.Activity;
import android.widget.Toast;

/**
 * Tells the user, as a short toast on the UI thread, that the question could not be sent.
 */
class ErrorToastRunnable implements Runnable {
	final QuestionSender sender;
	final Activity activity;

	ErrorToastRunnable(QuestionSender sender, Activity activity) {
		this.sender = sender;
		this.activity = activity;
	}

	@Override
	public void run() {
		Toast.makeText(activity, "Ошибка сети: не удалось отправить запрос", Toast.LENGTH_SHORT).show();
	}
}
