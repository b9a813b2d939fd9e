/*
 * Sends a prepared question request off the UI thread, since Android does not allow network calls
 * on that thread.
 */
package org.solvavel.drom.ru.moto;

import android.app.Activity;

import java.io.IOException;

import org.solvavel.drom.ru.SimpleCallback;

class QuestionSender implements Runnable {
	final MotoCardFragment fragment;
	final org.jsoup.Connection request;

	QuestionSender(MotoCardFragment fragment, org.jsoup.Connection request) {
		this.fragment = fragment;
		this.request = request;
	}

	@Override
	public void run() {
		try {
			request.execute();
		} catch (IOException e) {
			// On failure, an error runnable is posted to the UI thread if the fragment still has
			// an activity.
			Activity activity = fragment.getActivity();
			if (activity != null) {
				activity.runOnUiThread(new ErrorToastRunnable(this, activity));
			}
			return;
		}
		// Success is reported only to an activity implementing SimpleCallback, through
		// ActivityRefresher.
		if (fragment.getActivity() instanceof SimpleCallback) {
			Activity activity = fragment.getActivity();
			if (activity != null) {
				activity.runOnUiThread(new ActivityRefresher(this));
			}
		}
	}
}
