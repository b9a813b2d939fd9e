/*
 * Deletes one question on the server with a blocking GET that uses the shared cookie store, then
 * posts DeleteDoneRunnable to the UI thread when the host activity implements SimpleCallback.
 * Network failures are swallowed, so a failed delete gets the same done callback as a successful
 * one. fragment.card supplies the referer, so it must be set before the thread starts.
 */
package org.solvavel.drom.ru.auto;

import android.app.Activity;

import java.io.IOException;

import org.solvavel.drom.ru.CookieHolder;
import org.solvavel.drom.ru.SimpleCallback;

class DeleteQuestionTask implements Runnable {
	final AutoCardFragment fragment;
	final String questionId;

	DeleteQuestionTask(AutoCardFragment fragment, String questionId) {
		this.fragment = fragment;
		this.questionId = questionId;
	}

	@Override
	public void run() {
		String url = "https://habarovsk.drom.ru/auto/";
		org.jsoup.Connection request = org.jsoup.Jsoup.connect(url).timeout(5000);
		request.method(org.jsoup.Connection.Method.GET);
		request.data("crossdomain_ajax_request", "2");

		request.data("request", "ajax_delete_question");
		request.data("question_id", questionId);

		request.cookieStore(CookieHolder.cookieStore);
		request.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
		request.header("X-Requested-With", "XMLHttpRequest")
			.header("Referer", fragment.card.getUrl())
			.header("Accept", "application/xml, text/xml, */*; q=0.01")
			.header("Accept-Language", "ru")
			.header("Accept-Encoding", "gzip, deflate")
			.header("Host", "habarovsk.drom.ru")
			.header("DNT", "1")
			.header("Connection", "Keep-Alive");

		try {
			request.execute();
		} catch (IOException e) {
			// errors are ignored
		}

		// The fragment may detach between the two getActivity calls, hence the second null check.
		if (fragment.getActivity() instanceof SimpleCallback) {
			Activity activity = fragment.getActivity();
			if (activity != null) activity.runOnUiThread(new DeleteDoneRunnable(this));
		}
	}
}
