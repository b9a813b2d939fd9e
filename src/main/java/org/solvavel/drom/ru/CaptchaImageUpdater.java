/*
 * Runs on the UI thread after a captcha download. It shows the new bitmap, or the stub drawable
 * when decoding gave null, and always empties the answer field for the new picture.
 */
package org.solvavel.drom.ru;

import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Update captcha image in specified dialog. Should be executed in UI thread
 * 
 * 
 */
class CaptchaImageUpdater implements Runnable {
	final CaptchaImageThread loader;
	final Bitmap bitmap;

	CaptchaImageUpdater(CaptchaImageThread loader, Bitmap bmp) {
		this.loader = loader;
		bitmap = bmp;

	}

	@Override
	public void run() {
		ImageView imgView = (ImageView) loader.dialog.dialogView
				.findViewById(R.id.captcha);
		if (bitmap != null)
			imgView.setImageBitmap(bitmap);
		else
			imgView.setImageResource(R.drawable.stub);
		EditText edittext = (EditText) loader.dialog.dialogView
				.findViewById(R.id.editText1);
		edittext.setText("");
	}
}
