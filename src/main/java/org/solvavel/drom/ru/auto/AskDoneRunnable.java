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
		((SimpleCallback) task.fragment.getSherlockActivity()).onDone();
	}
}
