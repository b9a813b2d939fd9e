package org.solvavel.drom.ru.auto;

import org.solvavel.drom.ru.SimpleCallback;

/**
 * Runs on the UI thread. The cast relies on the SimpleCallback check made before posting.
 */
class DeleteDoneRunnable implements Runnable {
	final DeleteQuestionTask task;

	DeleteDoneRunnable(DeleteQuestionTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// Null once the fragment has left its activity after the task posted this.
		SimpleCallback callback = (SimpleCallback) task.fragment.getSherlockActivity();
		if (callback != null) callback.onDone();
	}
}
