package org.solvavel.drom.ru.moto;

import org.solvavel.drom.ru.SimpleCallback;

/**
 * Tells the host activity the question was sent. It is only posted for a SimpleCallback.
 */
class ActivityRefresher implements Runnable {
	final QuestionSender sender;

	ActivityRefresher(QuestionSender sender) {
		this.sender = sender;
	}

	@Override
	public void run() {
		// Null once the fragment has left its activity after the sender posted this.
		SimpleCallback callback = (SimpleCallback) sender.fragment.getSherlockActivity();
		if (callback != null) callback.onDone();
	}
}
