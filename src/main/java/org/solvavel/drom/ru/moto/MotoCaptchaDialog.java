/*
 * Handles the captcha that guards a listing's contacts. onPageLoaded stores the contacts form's
 * action, image path and captchaCrypt token in a Bundle on the source. getCaptchaUrl and
 * createConnection cast the source data back to that Bundle, so the page must load first. The
 * reply counts as accepted once it contains phone spans.
 */
package org.solvavel.drom.ru.moto;

import android.os.Bundle;
import android.widget.EditText;

import java.net.MalformedURLException;
import java.net.URL;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.solvavel.drom.ru.CaptchaDialog;
import org.solvavel.drom.ru.CookieHolder;
import org.solvavel.drom.ru.R;

public class MotoCaptchaDialog extends CaptchaDialog {
	@Override
	protected void onPageLoaded(Document doc) {
		// If no contacts form is found, the stored bundle is empty, and its later getString calls
		// give null.
		Elements formSet = doc.select("form");
		Bundle bundle = extractCaptchaBundle(formSet);
		this.source.setData(bundle);
	}

	// Reads the contacts form's action, captcha image and captchaCrypt token.
	public static Bundle extractCaptchaBundle(Elements formSet) {
		Element form = null;
		// Only the first form whose action contains ajax_contacts is used.
		for (Element e : formSet) {
			if (e.attr("action").contains("ajax_contacts")) {
				form = e;
				break;
			}
		}
		// A Bundle is returned even when no form matched, so callers always get a non-null object
		// to store.
		Bundle bundle = new Bundle();
		if (form != null) {
			bundle.putString("action", form.attr("action"));
			// Jsoup's Elements.attr reads the first matching element that has the attribute, or
			// gives an empty string.
			bundle.putString("imgSrc", form.select("img").attr("src"));
			bundle.putString("captchaCrypt", form.select(
					"input[name=captchaCrypt]").attr("value"));
		}
		return bundle;
	}

	@Override
	protected boolean isAccepted(Document doc) {
		// Uses the same selector as selectAnswerElements, so keep the two in step.
		return doc.select("div.contacts span.phone").size() > 0;
	}

	@Override
	protected Elements selectAnswerElements(Document doc) {
		return doc.select("div.contacts span.phone");
	}

	@Override
	protected org.jsoup.Connection createConnection() {
		Bundle bundle = (Bundle) this.source.getData();
		EditText answer = (EditText) this.dialogView
				.findViewById(R.id.editText1);
		// The answer is read when the request is built and is sent as the code field, next to the
		// token taken from the page.
		String text_code = answer.getText().toString();
		String baseUrl = "moto.drom.ru";
		// Falls back to the fixed default host when the source URL is malformed.
		try {
			URL uri = new URL(this.source.getUrl());
			baseUrl = uri.getHost();
		} catch (MalformedURLException e) {
		}
		// action is appended directly to the host, so it must be a path starting with a slash.
		org.jsoup.Connection conn = org.jsoup.Jsoup.connect("http://" + baseUrl
				+ bundle.getString("action")).timeout(30000);
		conn.data("code", text_code);
		conn.data("captchaCrypt", bundle.getString("captchaCrypt"));
		conn.method(org.jsoup.Connection.Method.POST);
		// Uses the same static cookie store as every other request that references CookieHolder,
		// so cookies are shared between those requests.
		conn.cookieStore(CookieHolder.cookieStore);
		conn.userAgent("Mozilla/5.0 (X11; U; Linux i686; ru; rv:1.9.0.15) Gecko/2009102815 Firefox/3.0.6 (Debian-3.0.6-3)");

		conn.header("Referer", this.source.getUrl());
		conn.header("Accept", "application/xml, text/xml, */*; q=0.01");
		conn.header("Accept-Language", "ru");
		conn.header("Accept-Encoding", "gzip, deflate");
		// The Host header carries the same host as the request URL.
		conn.header("Host", baseUrl);
		conn.header("DNT", "1");
		conn.header("Connection", "Keep-Alive");
		return conn;
	}

	@Override
	protected URL getCaptchaUrl() throws MalformedURLException {
		Bundle bundle = (Bundle) this.source.getData();
		URL uri = new URL(source.getUrl());

		// imgSrc is treated as a path on the page's own host and scheme.
		return new URL(uri.getProtocol() + "://" + uri.getHost()
				+ bundle.getString("imgSrc"));
	}
}
