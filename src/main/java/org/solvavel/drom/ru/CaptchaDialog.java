package org.solvavel.drom.ru;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.nodes.Document;

/**
 * This dialog handles captcha entry and sends the results to provider site
 * After the captcha is verified, the listener's onAnswer method is called
 * 
 * 
 */
public abstract class CaptchaDialog implements View.OnClickListener {
	protected View dialogView = null;
	/**
	 * AlertDialog to interact with
	 */
	AlertDialog dialog = null;

	/**
	 * Submitted answer listener
	 */
	CaptchaAnswerListener listener = null;
	/**
	 * Stored item whose title is sent as referer with the image request
	 */
	protected StoredItem source = null;
	/**
	 * Parent activity
	 */
	Activity activity = null;

	private boolean showReloadButton = true;

	/**
	 * Helper function to copy data from input stream to output
	 * 
	 * @param input
	 *            Input stream to read
	 * @param output
	 *            Output stream to write
	 */
	public static void copyStream(InputStream input, OutputStream output) {

		// Reads in 1 KB chunks until end of stream. Any exception ends the copy quietly, leaving
		// whatever was already written. Neither stream is closed here.
		try {
			byte[] buffer = new byte[1024];

			int bytesRead = 0;
			while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
				output.write(buffer, 0, bytesRead);
			}

		} catch (Exception ex) {
		}

	}

	/**
	 * Request checking the captcha results
	 */
	private void submitAnswer() {
		org.jsoup.Connection conn = createConnection();
		conn.ignoreContentType(true);
		// The request runs on its own thread, off the UI thread.
		new CaptchaCheckThread(this, conn).start();
	}

	/**
	 * Read and decode the captcha image, update image view
	 */
	final void reloadImage() {
		// Each call starts a new download thread, and the image is posted back to the UI thread.
		new CaptchaImageThread(this).start();
	}

	/**
	 * Get the address of the captcha image
	 * 
	 * @return Captcha image URL
	 * @exception MalformedURLException
	 *                Invalid address
	 */
	protected abstract URL getCaptchaUrl() throws MalformedURLException;

	/**
	 * Shows the captcha dialog
	 * 
	 * @param _activity
	 *            parent activity
	 * @param source
	 *            Stored item to work with
	 */
	public void show(Activity _activity, StoredItem source) {
		this.activity = _activity;
		this.source = source;
		final AlertDialog.Builder alert = new AlertDialog.Builder(activity);
		dialogView = _activity.getLayoutInflater().inflate(
				R.layout.captcha_dialog, null);
		alert.setView(dialogView);
		dialogView.findViewById(R.id.reload).setOnClickListener(this);
		dialogView.findViewById(R.id.reload).setVisibility(
				showReloadButton ? View.VISIBLE : View.GONE);

		alert.setMessage("Введите текст с картинки");
		// Null listeners only create the buttons; the handlers are attached below.
		alert.setPositiveButton("Отправить", null);
		alert.setNegativeButton("Отмена", null);
		dialog = alert.create();
		// Event handlers
		dialog.show();
		// getButton returns null until the dialog is shown, so this must follow show(). A direct
		// click listener keeps the dialog open on "ok", so a rejected answer can reload the image
		// in place.
		Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		btn.setTag("ok");
		btn.setOnClickListener(this);
		btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		btn.setTag("cancel");
		btn.setOnClickListener(this);
		// The first image load starts once the dialog and its views exist.
		activity.runOnUiThread(new ReloadImageRunnable(this));
	}

	/**
	 * Called with the returned page when the answer was not accepted
	 * 
	 * @param page
	 *            Page that was loaded
	 */
	protected void onPageLoaded(Document page) {

	}

	/**
	 * Set captcha answer listener
	 * 
	 * @param _listener
	 *            Listener to receive the answer
	 */
	public void setListener(CaptchaAnswerListener _listener) {
		this.listener = _listener;
	}

	/**
	 * Create the connection object that submits the captcha answer
	 * 
	 * @return Connection object
	 */
	protected abstract org.jsoup.Connection createConnection();

	/**
	 * Check if document is readable and captcha accepted.
	 * 
	 * @param page
	 *            Returned document
	 * @return True if captcha result was accepted by host
	 */
	protected abstract boolean isAccepted(Document page);

	/**
	 * Find captcha text element in returned document
	 * 
	 * @param page
	 *            Document to find in
	 * @return Found element that contains correct captcha text
	 */
	protected abstract org.jsoup.select.Elements selectAnswerElements(Document page);

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		final Object tag = v.getTag();
		// The reload button is matched by id and the dialog buttons by tag, and the checks are
		// independent.
		if (id == R.id.reload) {
			reloadImage();
		}
		if (tag != null) {
			if (tag.equals("cancel")) {
				dialog.dismiss();
			}
			if (tag.equals("ok")) {
				submitAnswer();
			}
		}
	}
}
