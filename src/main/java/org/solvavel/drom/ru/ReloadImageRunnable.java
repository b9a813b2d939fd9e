package org.solvavel.drom.ru;

/**
 * Run image reloading in UI thread
 * 
 */
class ReloadImageRunnable implements Runnable {
	final CaptchaDialog captchaDialog;
	ReloadImageRunnable(CaptchaDialog captchaDialog){
		this.captchaDialog = captchaDialog;
	}
	@Override
	public void run() {
		// This only starts a loader thread; the download itself runs off the UI thread.
		captchaDialog.reloadImage();
	}
}
