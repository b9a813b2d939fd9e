package org.solvavel.drom.ru;

/**
 * Used to accept captcha answer back
 * 
 *
 */
public interface CaptchaAnswerListener {
	/**
	 * Captcha submitted
	 * @param text : Submitted text
	 */
	public void onAnswer(String text);
}
