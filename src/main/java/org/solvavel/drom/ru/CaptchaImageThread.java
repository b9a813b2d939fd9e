/*
 * Downloads the captcha image for the owning CaptchaDialog on a background thread. The request
 * sends the stored item's title as Referer and the shared webkit cookies for the image address.
 * The bytes are buffered, decoded from Base64 when they start like encoded PNG text, and turned
 * into a Bitmap. The Bitmap is handed to CaptchaImageUpdater on the UI thread. If building the
 * URL, opening the connection or getting the response stream fails, the thread ends with no UI
 * update.
 */
package org.solvavel.drom.ru;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Load captcha image in asynchronous thread
 * 
 */
class CaptchaImageThread extends Thread {
	final CaptchaDialog dialog;

	CaptchaImageThread(CaptchaDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void run() {
		URL url = null;
		try {
			url = dialog.getCaptchaUrl();

		} catch (MalformedURLException e) {
			return;
		}
		HttpURLConnection cn = null;
		try {
			cn = (HttpURLConnection) url.openConnection();
		} catch (IOException e2) {
			return;
		}

		// dialog.source is set by show() before any reload can start, and it must be non-null
		// here.
		cn.addRequestProperty("Referer", dialog.source.getTitle());
		cn.addRequestProperty("Cookie",
				CookieHolder.cookieManager.getCookie(url.toString()));
		cn.setConnectTimeout(30000);
		cn.setReadTimeout(30000);
		// Redirects are not followed, so the body of a redirect reply is decoded as the image; if
		// that fails, the stub image is shown.
		cn.setInstanceFollowRedirects(false);
		cn.addRequestProperty(
				"User-Agent",
				"Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");
		cn.addRequestProperty("Accept", "*/*");
		cn.addRequestProperty("Connection", "Keep-Alive");
		InputStream is = null;
		try {
			is = cn.getInputStream();
		} catch (IOException e2) {
			return;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		CaptchaDialog.copyStream(is, baos);
		// Closes the response stream with the connection.
		cn.disconnect();
		try {
			baos.close();
		} catch (IOException e1) {
			return;
		}
		byte[] imageData = baos.toByteArray();
		// Base64 encoded PNG data starts with "iVB"
		if (imageData.length > 2 && imageData[0] == (byte) 'i'
				&& imageData[1] == (byte) 'V' && imageData[2] == (byte) 'B') {
			// Only data of at least three bytes with this prefix is decoded here; raw binary
			// images pass through unchanged.
			imageData = Base64.decode(imageData, Base64.DEFAULT);
		}

		final BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// decodeByteArray returns null when the bytes are not a decodable image, and
		// CaptchaImageUpdater then shows the stub drawable.
		Bitmap img = BitmapFactory.decodeByteArray(imageData, 0,
				imageData.length, opts);

		// Views may only be touched on the UI thread, so the result is posted to the dialog's
		// activity.
		dialog.activity.runOnUiThread(new CaptchaImageUpdater(this, img));

	}

}
