package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.SimpleCallback;

/**
 * Runs on the UI thread. The cast relies on the SimpleCallback check in AskQuestionTask.
 */
class AskDoneRunnable implements Runnable {
	final AskQuestionTask task;

	AskDoneRunnable(AskQuestionTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Null once the fragment has left its activity after the task posted this.
		SimpleCallback callback = (SimpleCallback) task.fragment.getSherlockActivity();
		if (callback != null) callback.onDone();
	}
}
