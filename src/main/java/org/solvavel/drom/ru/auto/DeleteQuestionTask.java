package org.solvavel.drom.ru.auto;

import android.app.Activity;

import java.io.IOException;

import org.solvavel.drom.ru.CookieHolder;
import org.solvavel.drom.ru.SimpleCallback;

/**
 * Sends the delete request for one question off the UI thread, then tells the activity it is done.
 */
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
		org.jsoup.a_2 request = org.jsoup.h.a(url).a(5000);
		// Sent as GET, unlike the ask and answer requests, which use POST.
		request.a(org.jsoup.d.GET);
		request.a("crossdomain_ajax_request", "2");

		request.a("request", "ajax_delete_question");
		request.a("question_id", questionId);

		request.a(CookieHolder.cookieManager);
		request.b("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
		request.b("X-Requested-With", "XMLHttpRequest")
			.b("Referer", fragment.card.getUrl())
			.b("Accept", "application/xml, text/xml, */*; q=0.01")
			.b("Accept-Language", "ru")
			.b("Accept-Encoding", "gzip, deflate")
			.b("Host", "habarovsk.drom.ru")
			.b("DNT", "1")
			.b("Connection", "Keep-Alive");

		try {
			// Failures are swallowed, so onDone still fires even if nothing was deleted.
			request.a();
		} catch (IOException e) {
			// errors are ignored
		}

		// Only SimpleCallback activities are notified, and the cast in DeleteDoneRunnable relies
		// on this check.
		if (fragment.getActivity() instanceof SimpleCallback) {
			Activity activity = fragment.getActivity();
			if (activity != null) activity.runOnUiThread(new DeleteDoneRunnable(this));
		}
	}
}
