/*
 * Shows a short toast on the UI thread with the text of the reply's user_message elements, after
 * AskQuestionTask found a nonzero error code.
 */
package org.solvavel.drom.ru.auto;

import android.app.Activity;
import android.widget.Toast;

import org.jsoup.nodes.Document;

class ShowErrorToast implements Runnable {
	final AskQuestionTask parent;
	final Activity activity;
	final Document response;

	ShowErrorToast(AskQuestionTask parent, Activity activity, Document response) {
		this.parent = parent;
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		Toast.makeText(activity, response.select("user_message").text(), Toast.LENGTH_SHORT).show();
	}
}
