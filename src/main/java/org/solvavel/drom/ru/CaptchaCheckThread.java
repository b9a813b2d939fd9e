package org.solvavel.drom.ru;

import java.io.IOException;

import org.jsoup.nodes.Document;

/**
 * Verifies the entered captcha through host site
 * 
 */
class CaptchaCheckThread extends Thread {
	/**
	 * Link to parent captcha dialog
	 */
	final CaptchaDialog dialog;

	/**
	 * Connection object used to submit the answer
	 */
	final org.jsoup.Connection connection;

	/**
	 * Constructor of captcha check thread
	 * @param dialog Parent dialog
	 * @param conn Connection object to use for requests
	 */
	CaptchaCheckThread(CaptchaDialog dialog, org.jsoup.Connection conn) {
		this.dialog = dialog;
		this.connection = conn;
	}

	@Override
	public void run() {
		org.jsoup.Connection.Response rsp;
		try {
			rsp = connection.execute();
			rsp.body();

			Document page = rsp.parse();
			// A rejected answer gets a fresh image while the dialog stays open.
			if (!dialog.isAccepted(page)) {
				dialog.onPageLoaded(page);
				dialog.reloadImage();
			} else {
				// The listener runs on this worker thread, not the UI thread. If no answer element
				// is found it receives an empty string.
				if (dialog.listener != null) {
					org.jsoup.select.Elements answerElems = dialog
							.selectAnswerElements(page);
					String answer = "";
					if (answerElems.size() > 0) {
						answer = answerElems.text();
					}
					dialog.listener.onAnswer(answer);
				}
				// Dismissed on acceptance even when no listener is set.
				dialog.dialog.dismiss();
			}
		} catch (IOException e) {
			// Nothing else happens here, so the dialog stays open with the same image.
			e.printStackTrace();
		}
	}

}
