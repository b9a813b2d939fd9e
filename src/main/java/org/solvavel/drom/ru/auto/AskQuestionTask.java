/*
 * Sends the prepared question or answer request on a worker thread, parses the XML reply and posts
 * at most one UI-thread result: ShowErrorToast for a nonzero error element, ShowNetworkErrorToast
 * on IOException, otherwise AskDoneRunnable when the activity implements SimpleCallback.
 */
package org.solvavel.drom.ru.auto;

import android.app.Activity;

import java.io.IOException;

import org.jsoup.nodes.Document;
import org.solvavel.drom.ru.SimpleCallback;

class AskQuestionTask implements Runnable {
	final org.jsoup.Connection request;
	final AutoCardFragment fragment;

	AskQuestionTask(AutoCardFragment fragment, org.jsoup.Connection request) {
		this.fragment = fragment;
		this.request = request;
	}

	@Override
	public void run() {
		try {
			Document response = request.execute().parse();
			org.jsoup.select.Elements errorElements = response.select("error");
			if (errorElements.size() > 0) {
				// An error element whose trimmed text is 0, or no error element at all, counts as
				// success and falls through to the done callback.
				if (!errorElements.text().trim().equals("0")) {
					// the server reported an error
					Activity activity = fragment.getActivity();
					if (activity != null) activity.runOnUiThread(new ShowErrorToast(this, activity, response));
					return;
				}
			}
		} catch (IOException e) {
			Activity activity = fragment.getActivity();
			if (activity != null) activity.runOnUiThread(new ShowNetworkErrorToast(this, activity));
			return;
		}
		if (fragment.getActivity() instanceof SimpleCallback) {
			Activity activity = fragment.getActivity();
			if (activity != null) activity.runOnUiThread(new AskDoneRunnable(this));
		}
	}
}
